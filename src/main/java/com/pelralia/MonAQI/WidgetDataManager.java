/*
 * Keeps the app's list of favorite air-quality items, refreshes each item, posts threshold alerts
 * and schedules the next widget update. readData hands this object to AppUtils.initStorage as its
 * StorageListener; onReady creates the item table and, if a read was requested, runs
 * refreshWidget. refreshWidget rebuilds aqiItems through addEntry, which passes this object to
 * AppUtils.queryRows as the RowReader whose canRead empties the list and whose readRow adds one
 * FavoriteItem per cursor row. refreshWidget then refreshes each item, alerts through notifyAlert,
 * sets an alarm from getUpdateDelay and scheduleAlarm, and stores per-item alert times in
 * preferences as "mac_seconds" strings. The instance state is shared across these calls, and
 * release ends its use.
 */
package com.pelralia.MonAQI;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.AppUtils.RowReader;
import com.pelralia.MTLib.AppUtils.StorageListener;
import com.pelralia.MTLib.Device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts as both the row reader and the storage listener for the AppUtils storage calls, so the list
 * it fills and the flags it keeps stay on one object.
 */
public final class WidgetDataManager implements RowReader, StorageListener
{
    /**
     * Set to null by release, after which every instance method that checks it does nothing.
     */
    private Context context;
    /**
     * Items read from storage, sorted by sequence. It is emptied and refilled on each refresh, and
     * in widget mode it is pruned to the items shown on the widget.
     */
    List<Device> aqiItems;

    /**
     * Set by readData and read by onReady, so that storage becoming ready only triggers a refresh
     * when one was asked for. widgetMode carries the widget flag across that step.
     */
    private boolean readRequested, widgetMode;
    /**
     * Written by the location listener and by requestLocation, which polls it while it waits for a
     * fix.
     */
    private Location lastLocation;

    public WidgetDataManager(final Context context)
    {
        this.context = context;
        aqiItems = new ArrayList<>();
    }

    /**
     * Orders devices by ascending sequence. Every element must be a FavoriteItem, or the cast
     * throws ClassCastException.
     */
    private final static Comparator<Device> sequenceOrder = new Comparator<Device>()
    {
        @Override
        public int compare(final Device lhs, final Device rhs)
        {
            // A pair where either side is null counts as equal. Otherwise the left side sorts
            // first only when its sequence is strictly lower, so sequences 2 and 5 give -1, and 5
            // and 2 give 1.
            return ((lhs != null) && (rhs != null)) ? ((((FavoriteItem)rhs).sequence > ((FavoriteItem)lhs).sequence) ? -1 : 1) : 0;
        }
    };

    /**
     * Returns milliseconds until the next update. lastUpdate is the earliest provider time across
     * the items, in seconds since the epoch.
     */
    public static long getUpdateDelay(final boolean isAQIDataUpdated, final long lastUpdate)
    {
        long updateDelay;
        if(isAQIDataUpdated)
        {
            // lastUpdate is turned into milliseconds before it is compared with the clock. A
            // positive nextUpdate means that time still lies ahead.
            final long time = System.currentTimeMillis(), nextUpdate = (lastUpdate * 1000L) - time;
            if(nextUpdate > 0L)
            {
                // Waits two minutes past the provider time. If that time is 20 minutes away, the
                // delay is 22 minutes.
                updateDelay = nextUpdate + (120L * 1000L);
            }
            else
            {
                // This 30-minute default only stays in effect if the calendar cannot give a time.
                updateDelay = (30L * 60L * 1000L);

                // The calendar is taken in the GMT+8 zone and truncated to the start of the
                // current hour there.
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                if(calendar != null)
                {
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);

                    try
                    {
                        // Aims at two minutes past the next full hour. At 10:25:00 the start of
                        // the hour is 25 minutes back, so the delay is -25 + 2 + 60 = 37 minutes
                        // and the update falls at 11:02.
                        updateDelay = (calendar.getTimeInMillis() - time) + (120L * 1000L) + (60L * 60L * 1000L);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        else
        {
            // Not every item is up to date, so the next check comes in ten minutes.
            updateDelay = (10L * 60L * 1000L);
        }

        return updateDelay;
    }

    /**
     * The delay decides what happens. A positive delay sets a repeating alarm, zero cancels the
     * alarm, and a negative delay cancels it and runs an update at once. Except for the negative
     * case, the app service is also told the delay.
     */
    public static void scheduleAlarm(final Context context, final long delay)
    {
        if(context != null)
        {
            // The alarm is delivered to AppWidgetMain as a widget update broadcast. The extra flag
            // marks the update as one requested by this code.
            final Intent intent = new Intent(context, AppWidgetMain.class);
            intent.putExtra("AppWidgetMain_ExtraUpdate", true);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code, so
            // only one update alarm is active at a time.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if(pendingIntent != null)
            {
                final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                if(alarmManager != null)
                {
                    boolean notifyService;
                    if(delay > 0L)
                    {
                        notifyService = true;
                        // First fires delay milliseconds from now and then repeats every minute,
                        // waking the device, until it is cancelled or replaced.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, 60L * 1000L, pendingIntent);
                    }
                    else
                    {
                        alarmManager.cancel(pendingIntent);

                        // A negative delay sends the same update broadcast right away instead of
                        // waiting for the alarm.
                        if(delay < 0L)
                        {
                            notifyService = false;
                            context.sendBroadcast(intent);
                        }
                        else
                        {
                            notifyService = true;
                        }
                    }

                    if(notifyService)
                    {
                        // Command 1 carries the delay to the service, including a delay of zero
                        // after a cancel.
                        final Intent service = new Intent("AppService_Action");
                        service.putExtra("MTService_ExtraCommand", 1);
                        service.putExtra("MTService_ExtraLong1", delay);

                        AppUtils.sendBroadcast(context, service);
                    }
                }
            }
        }
    }

    /**
     * Clears the keys of each entry and then empties the list. A null list is ignored. If the list
     * cannot be modified, the entries keep their place but their keys are already cleared.
     */
    public static void releaseAll(final List<RegionEntry> entries)
    {
        if(entries != null)
        {
            //noinspection ResultOfMethodCallIgnored
            entries.size();
        }

        if(entries != null)
        {
            for(final RegionEntry entry : entries)
            {
                entry.clearKeys();
            }

            try
            {
                entries.clear();
            }
            catch(UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }
        }

        if(entries != null)
        {
            //noinspection ResultOfMethodCallIgnored
            entries.size();
        }
    }

    /**
     * Tells every AppWidgetMain instance to reload its list view. Returns true only when at least
     * one widget instance exists.
     */
    public static boolean notifyWidgetDataChanged(final Context context)
    {
        boolean isDataChanged = false;
        if(context != null)
        {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if(appWidgetManager != null)
            {
                // Widget ids are looked up by provider, so each placed instance of the widget is
                // refreshed.
                final int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetMain.class));
                if((ids != null) && (ids.length > 0))
                {
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.lstvWidget);
                    isDataChanged = true;
                }
            }
        }

        return isDataChanged;
    }

    /**
     * Checks an item's reading against its alert limits and posts a notification, at most once an
     * hour per item unless forceAlert is set. aqiAlerts holds "mac_seconds" entries and is updated
     * in place. The return value tells only whether the throttle let the reading through; it is
     * still true when alerts are off or the value lies within the limits.
     */
    public static boolean notifyAlert(final Context context, final FavoriteItem aqiItem, final AirQualityReading aqiReading, Set<String> aqiAlerts, final boolean forceAlert)
    {
        final String aqiMac;

        boolean showAlert;
        if((context != null) && (aqiItem != null) && (aqiReading != null))
        {
            long lastAlertTime = 0L, ts = aqiReading.timestamp;
            String tsMatched = null;

            String aqiValue;

            final int limit = 60 * 60;/* SECONDS */
            boolean isDirty = false;

            aqiMac = aqiItem.getMac();
            // loadTimeStamps never returns null, so a null set from the caller is always replaced
            // by the stored one here. isDirty marks that set as loaded by this method; it is
            // written back only on the path where an alert text was chosen.
            if((aqiAlerts == null) && ((aqiAlerts = loadTimeStamps(context)) != null))
            {
                isDirty = true;
            }

            //noinspection UnnecessaryLocalVariable
            final int delta = limit;
            if((aqiAlerts != null) && !aqiAlerts.isEmpty() && (aqiMac != null))
            {
                loop: for(final Iterator<String> iterator = aqiAlerts.iterator(); iterator != null;)
                {
                    try
                    {
                        if(!iterator.hasNext())
                        {
                            break;
                        }

                        final String entry = iterator.next();
                        // Matches by prefix: the first entry starting with the mac and its
                        // underscore is taken, and the text after them is parsed as seconds.
                        if((entry != null) && entry.startsWith(aqiMac + "_"))
                        {
                            tsMatched = entry;
                            aqiValue = tsMatched.substring(aqiMac.length() + 1);
                            if(aqiValue != null)
                            {
                                lastAlertTime = Long.valueOf(aqiValue);
                            }

                            break loop;
                        }
                    }
                    catch(final IndexOutOfBoundsException|NoSuchElementException|NullPointerException|NumberFormatException|UnsupportedOperationException ex)
                    {
                        // A failure stops the search. tsMatched may already hold the entry while
                        // lastAlertTime stays 0: "AA_x1" fails to parse, so any ts of 3600 or more
                        // passes and that entry is then replaced.
                        ex.printStackTrace();

                        break loop;
                    }
                }
            }

            // Throttles to one alert per hour per item. A stored 1000 and a ts of 4600 differ by
            // 3600, which passes. With no stored entry lastAlertTime stays 0, so any ts of 3600 or
            // more passes.
            if(forceAlert || ((ts - lastAlertTime) >= delta))
            {
                // Replaces the item's old entry with one for this reading's timestamp, so the next
                // alert is measured from it.
                if(aqiAlerts != null)
                {
                    // Without an entry of this mac, removing null leaves the set as it is.
                    try
                    {
                        aqiAlerts.remove(tsMatched);
                    }
                    catch(UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }

                    try
                    {
                       aqiAlerts.add(aqiMac + "_" + String.valueOf(ts));
                    }
                    catch(final ClassCastException|IllegalArgumentException|UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Even a forced alert is gated below by the item's alert switch and by its limits.
                showAlert = true;
            }
            else
            {
                showAlert = false;
            }

            if(showAlert && aqiItem.alertEnable)
            {
                final int aqi;
                final String sound;
                final int resId;

                // Both limits are strict. With a low limit of 50 and a high limit of 150, a value
                // of 150 gives no alert and 151 gives the exceed text with the high sound.
                if((aqi = aqiReading.aqi) < aqiItem.alertLow)
                {
                    sound = aqiItem.alertSoundLow;
                    resId = R.string.AppUtil_AlertBelow;
                }
                else if(aqi > aqiItem.alertHigh)
                {
                    sound = aqiItem.alertSoundHigh;
                    resId = R.string.AppUtil_AlertExceed;
                }
                else
                {
                    sound = null;
                    resId = -1;
                }

                // Resource ids are positive, and -1 marks a reading within the limits, so no
                // notification is built for it.
                if(resId > 0)
                {
                    String message;

                    // Density is loaded on demand, because this can run from a widget or alarm
                    // path before any activity has set it.
                    if(AppUtils.density <= 0.0f)
                    {
                        AppUtils.loadDeviceMetrics(context);
                    }

                    final int width_dp = 50, margin_dp = 3, arc_degrees = 288;

                    final float density = AppUtils.density;
                    message = null;

                    // At a density of 2.0 the 50 dp icon becomes a 100 px bitmap with a 6 px
                    // margin.
                    final int width_px = (int)((float)width_dp * density), margin_px = (int)((float)margin_dp * density);

                    final Bitmap bitmap = Bitmap.createBitmap(width_px, width_px, Bitmap.Config.ARGB_8888);
                    if(bitmap != null)
                    {
                        final Canvas canvas = new Canvas(bitmap);

                        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        final int[] colors = aqiItem.getColors();
                        if(colors != null)
                        {
                            final Shader shader;
                            // A vertical gradient from the first to the second item color, top to
                            // bottom. getColors must return at least two entries.
                            shader = new LinearGradient(0.0f, 0.0f, 0.0f, width_px, colors[0], colors[1], Shader.TileMode.CLAMP);
                            paint.setShader(shader);
                        }

                        paint.setStyle(Paint.Style.FILL);
                        // Fills a circle that spans the whole bitmap, as the background of the
                        // large icon.
                        canvas.drawCircle(width_px / 2, width_px / 2, width_px / 2, paint);

                        // The gauge arcs are inset by the margin so that they stay inside the
                        // filled circle.
                        final RectF arcRect = new RectF(margin_px, margin_px, width_px - margin_px, width_px - margin_px);

                        final Paint arcGuide = new Paint(Paint.ANTI_ALIAS_FLAG), arcValue = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // Canvas angles run clockwise from three o'clock. A start of 126 degrees
                        // and a 288-degree sweep end at 54 degrees, leaving a 72-degree gap
                        // centered at the bottom.
                        final float arcTop = 126.0f;
                        final int aqiMaxValue = aqiItem.getDefaultAlertHigh();
                        // The default high limit divides by itself here, so the faint guide arc
                        // always spans the full 288 degrees.
                        float arcSweep = ((float)aqiMaxValue * (float)arc_degrees / (float)aqiMaxValue);

                        arcGuide.setColor(0x66FFFFFF);
                        arcGuide.setStrokeWidth(density);
                        arcGuide.setStyle(Paint.Style.STROKE);
                        canvas.drawArc(arcRect, arcTop, arcSweep, false, arcGuide);

                        // The value arc is scaled to the default high limit. With a limit of 300,
                        // an index of 150 sweeps 144 degrees.
                        arcSweep = ((float)aqi * (float)arc_degrees / (float)aqiMaxValue);

                        arcValue.setColor(0xFFFFFFFF);
                        arcValue.setShadowLayer(2.0f, 0.0f, 1.2f, 0x80000000);

                        arcValue.setStrokeWidth(2.0f * density);
                        arcValue.setStyle(Paint.Style.STROKE);
                        canvas.drawArc(arcRect, arcTop, arcSweep, false, arcValue);

                        final Paint paintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paintValue.setColor(0xFFFFFFFF);
                        paintValue.setShadowLayer(2.0f, 0.0f, 1.2f, 0x80000000);

                        paintValue.setStyle(Paint.Style.FILL);
                        paintValue.setTextAlign(Paint.Align.CENTER);
                        final float valueSize = 18.0f * density;
                        paintValue.setTextSize(valueSize);

                        // Falls back to the unknown-value string when the item has no level text.
                        if((aqiValue = aqiItem.getLevelText()) == null)
                        {
                            aqiValue = context.getString(R.string._ValueUnknown);
                        }

                        // The baseline is moved down by half the text size to center the text
                        // roughly. At density 2.0 that is 50 - 6 + 18 = 62 px.
                        canvas.drawText(aqiValue, width_px / 2, (width_px / 2) - margin_px + (valueSize / 2.0f), paintValue);

                        final String aqiLabel = context.getString(aqiItem.getLabelRes());

                        final String labelText = aqiLabel;
                        if(labelText != null)
                        {
                            final Paint paintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paintLabel.setColor(0xFFFFFFFF);
                            paintLabel.setShadowLayer(2.0f, 0.0f, 1.2f, 0x80000000);

                            paintLabel.setStyle(Paint.Style.FILL);
                            paintLabel.setTextAlign(Paint.Align.CENTER);
                            paintLabel.setTextSize(8.0f * density);
                            // The label sits on the bottom margin line, at 94 px in a 100 px icon,
                            // inside the gap left at the bottom of the gauge.
                            canvas.drawText(labelText, width_px / 2, width_px - margin_px, paintLabel);
                        }

                        final String messageTemplate = context.getString(resId);
                        if(messageTemplate != null)
                        {
                            try
                            {
                                // The template takes the index label as its only argument.
                                message = String.format(messageTemplate, aqiLabel);
                            }
                            catch(IllegalFormatException|NullPointerException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }

                    final NotificationCompat.Builder mainNotification;
                    final Intent clickIntent = new Intent(context, AppMain.class);
                    // Tapping the alert brings the existing AppMain to the front, clearing
                    // activities above it, rather than stacking a new copy.
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The item builds the notification's content. If it returns null, nothing is
                    // posted, but the bitmap is still recycled and the stored alert times are
                    // still saved.
                    if((mainNotification = aqiItem.buildNotification(clickIntent)) != null)
                    {
                        Uri alertSound = null;
                        if(sound != null)
                        {
                            try
                            {
                                alertSound = Uri.parse(sound);
                            }
                            catch(NullPointerException ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        if(message != null)
                        {
                            mainNotification.setSubText(message);
                        }

                        mainNotification.setSound(alertSound);
                        // In the pattern, the first value is the wait before vibrating and the
                        // second is how long to vibrate, so the phone waits 1 s and then vibrates
                        // for 0.5 s.
                        mainNotification.setVibrate(aqiItem.alertVibrate ? new long[]{1000L, 500L} : null);
                        // With no defaults, only the sound and vibration set just above are used.
                        mainNotification.setDefaults(0);
                        // From O on the channel plays the sound and vibration, and it keeps them once
                        // created, so each choice of them has a channel of its own.
                        final String channelId = context.getPackageName() + "_" + alertSound + "_" + aqiItem.alertVibrate;
                        mainNotification.setChannelId(channelId);

                        mainNotification.setLargeIcon(bitmap);

                        mainNotification.setLights(0xFFFF0000, 500, 500);
                        mainNotification.setPriority(NotificationCompat.PRIORITY_HIGH);
                        mainNotification.setSmallIcon(R.mipmap.ic_stat_notification);
                        mainNotification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                        final Notification notification;
                        if((notification = mainNotification.build()) != null)
                        {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                // Creating an existing channel again leaves it in place, so this can
                                // run on every alert.
                                final NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.AppName), NotificationManager.IMPORTANCE_HIGH);
                                channel.setSound(alertSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                                channel.enableVibration(aqiItem.alertVibrate);
                                channel.setVibrationPattern(aqiItem.alertVibrate ? new long[]{1000L, 500L} : null);
                                final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                                if(notificationManager != null)
                                {
                                    notificationManager.createNotificationChannel(channel);
                                    // The row id serves as the notification id, so a newer alert
                                    // for the same item replaces its earlier one.
                                    notificationManager.notify((int)aqiItem.getRowId(), notification);
                                }
                            }
                            else
                            {
                                NotificationManagerCompat.from(context).notify((int)aqiItem.getRowId(), notification);
                            }
                        }
                    }

                    // Only a set loaded by this method is saved here. A set passed in by the
                    // caller is left for the caller to write.
                    if(isDirty)
                    {
                        saveTimeStamps(context, aqiAlerts);
                    }

                    // The bitmap is recycled once the notification has been built and handed to
                    // the manager.
                    if(bitmap != null)
                    {
                        bitmap.recycle();
                    }
                }
            }
        }
        else
        {
            showAlert = false;
        }

        return showAlert;
    }

    /**
     * Fills entries through callback and appends one item, then sorts by sequence. With refresh
     * set, a freshly built item is always appended, so false results only when context or entries
     * is null, or when nothing could be added.
     */
    public static boolean addEntry(final Context context, final List<Device> entries, final String action, final String stationCountry, final boolean refresh, final RowReader callback)
    {
        FavoriteItem aqiItem = null;

        if((context != null) && (entries != null))
        {
            // On refresh or with an empty list, a new item is built from action and country;
            // otherwise the current first element is taken.
            if(refresh || entries.isEmpty())
            {
                aqiItem = null;
            }
            else
            {
                try
                {
                    aqiItem = (FavoriteItem)entries.get(0);
                }
                catch(IndexOutOfBoundsException ex)
                {
                    ex.printStackTrace();

                    aqiItem = null;
                }
            }

            if(aqiItem == null)
            {
                // The built item takes the action string and the country's index, so null for both
                // gives an item with no station set.
                aqiItem = new FavoriteItem(context, action, FavoriteItem.indexOfCountry(stationCountry), null, null);
            }

            // The rows are read by the callback into its own list. refreshWidget passes this
            // object with aqiItems, so the rows land in the same list that entries refers to.
            AppUtils.queryRows(context, FavoriteItem.selectAllSql(), callback);
            try
            {
                if(aqiItem != null)
                {
                    entries.add(aqiItem);
                }

                // Sorting needs every element to be a FavoriteItem. A ClassCastException from a
                // mixed list is caught and leaves the list unsorted.
                Collections.sort(entries, sequenceOrder);
            }
            catch(final ClassCastException|IllegalArgumentException|UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }
        }

        if(entries != null)
        {
            //noinspection ResultOfMethodCallIgnored
            entries.size();
        }

        // The result tells whether the list ends up with any item, whether or not the add and the
        // sort succeeded.
        return ((entries != null) && !entries.isEmpty());
    }

    /**
     * Stores the alert set under one key in the preferences named after the package. An empty set
     * deletes the key instead. Returns the result of the synchronous commit, and false when
     * context or the set is null.
     */
    private static boolean saveTimeStamps(final Context context, final Set<String> aqiAlerts)
    {
        boolean isUpdated = false;
        if(aqiAlerts != null)
        {
            //noinspection ResultOfMethodCallIgnored
            aqiAlerts.toString();
        }

        if((context != null) && (aqiAlerts != null))
        {
            SharedPreferences preferences;

            final String prefName = context.getPackageName();
            if(prefName != null)
            {
                preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            }
            else
            {
                preferences = null;
            }

            if(preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    if(aqiAlerts.isEmpty())
                    {
                        editor.remove("AppMain_PrefTimeStamps");
                    }
                    else
                    {
                        editor.putStringSet("AppMain_PrefTimeStamps", aqiAlerts);
                    }

                    isUpdated = editor.commit();
                }
            }
        }

        return isUpdated;
    }

    /**
     * Empties target through releaseAll, which clears each old entry's keys, then appends every
     * source entry. Returns true when target then holds anything, and false on null input or a
     * failed add.
     */
    public static boolean replaceContents(final List<RegionEntry> target, final List<RegionEntry> source)
    {
        boolean isUpdated = false;
        if((target != null) && (source != null))
        {
            try
            {
                releaseAll(target);
                target.addAll(source);

                isUpdated = !target.isEmpty();
            }
            catch(final ClassCastException|IllegalArgumentException|NullPointerException|UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }
        }

        return isUpdated;
    }

    /**
     * Never returns null. A null context, missing preferences or a stored value of the wrong type
     * all give an empty mutable set, so callers can add to the result at once.
     */
    private static Set<String> loadTimeStamps(final Context context)
    {
        Set<String> aqiAlerts;
        if(context != null)
        {
            SharedPreferences preferences;

            final String prefName = context.getPackageName();
            if(prefName != null)
            {
                preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            }
            else
            {
                preferences = null;
            }

            if(preferences != null)
            {
                try
                {
                    // A copy: a change to the set that preferences hand out is never written.
                    aqiAlerts = new HashSet<>(preferences.getStringSet("AppMain_PrefTimeStamps", new HashSet<String>()));
                }
                catch(ClassCastException ex)
                {
                    ex.printStackTrace();

                    aqiAlerts = null;
                }
            }
            else
            {
                aqiAlerts = null;
            }
        }
        else
        {
            aqiAlerts = null;
        }

        if(aqiAlerts == null)
        {
            aqiAlerts = new HashSet<>();
        }

        if(aqiAlerts != null)
        {
            //noinspection ResultOfMethodCallIgnored
            aqiAlerts.size();
        }

        return aqiAlerts;
    }

    /**
     * Receives the single update asked for by requestLocation, on the main looper. Each fix only
     * replaces lastLocation.
     */
    private final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(final Location location)
        {
            // requestLocation polls this field, so setting it ends its wait loop.
            lastLocation = location;

            String logText = "\n";

            logText += "* Latitude.: "+String.valueOf(lastLocation.getLatitude())+"\n";
            logText += "* Longitude: "+String.valueOf(lastLocation.getLongitude())+"\n";
            logText += "* Time.....: "+String.valueOf(lastLocation.getTime());
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras)
        {
            String logText = "Provider: ";
            logText += ((provider != null) ? provider : "<null>");
            logText += "Status..: "+String.valueOf(status);
            logText += "Bundle..: "+((extras != null) ? extras.toString() : "<null>");
        }

        @Override
        public void onProviderEnabled(final String provider)
        {
        }

        @Override
        public void onProviderDisabled(final String provider)
        {
        }
    };

    /**
     * Tries for a device location and reports whether lastLocation ends up set. GPS is preferred
     * and the network provider is the fallback. A missing location permission raises
     * SecurityException, which is caught and gives false.
     */
    private boolean requestLocation(final Context context)
    {
        boolean isUpdated = false;
        if(context != null)
        {
            final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null)
            {
                lastLocation = null;

                // If neither provider is enabled, no update is requested and the result stays
                // false.
                String provider = LocationManager.GPS_PROVIDER;
                try
                {
                    boolean isProviderEnabled = locationManager.isProviderEnabled(provider);
                    if(!isProviderEnabled)
                    {
                        isProviderEnabled = locationManager.isProviderEnabled(provider = LocationManager.NETWORK_PROVIDER);
                    }

                    if(isProviderEnabled)
                    {
                        locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
                        // A cached fix is used at once. The single update is left pending then,
                        // and it can replace lastLocation later through the listener.
                        lastLocation = locationManager.getLastKnownLocation(provider);

                        if(lastLocation == null)
                        {
                            // Wait up to 15 seconds for the listener to deliver a fix.
                            for(int i=0, count=15; (i < count) && (lastLocation == null); i++)
                            {
                                AppUtils.sleep(1000L);
                            }
                            // Without a fix, the pending single update is withdrawn.
                            if(lastLocation == null)
                            {
                                locationManager.removeUpdates(locationListener);
                            }
                        }

                        // A fix here comes either from the cache or from the listener during the
                        // wait.
                        if(lastLocation != null)
                        {
                            isUpdated = true;

                            String logText = "Provider.: "+provider+"\n";
                            logText += "* Latitude.: "+String.valueOf(lastLocation.getLatitude())+"\n";
                            logText += "* Longitude: "+String.valueOf(lastLocation.getLongitude())+"\n";
                            logText += "* Time.....: "+String.valueOf(lastLocation.getTime());
                        }
                    }
                }
                catch(final IllegalArgumentException|SecurityException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return isUpdated;
    }

    /**
     * Ends this instance. Each item is released and the list is dropped, so getRowCount then
     * returns -1 and later reads add nothing.
     */
    public void release()
    {
        context = null;
        if(aqiItems != null)
        {
            for(Device aqiItem : aqiItems)
            {
                aqiItem.release();
            }

            try
            {
                aqiItems.clear();
            }
            catch(UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }

            aqiItems = null;
        }
    }

    @Override
    public void readRow(final Object data)
    {
        if((context != null) && (aqiItems != null) && (data != null) && (data instanceof Cursor))
        {
            // Builds one item from the row the cursor is at. Data that is not a Cursor is ignored.
            final FavoriteItem aqiItem = new FavoriteItem(context, null, (Cursor)data);
            try
            {
                aqiItems.add(aqiItem);
            }
            catch(final ClassCastException|IllegalArgumentException|UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 after release, to tell a dropped list from an empty one.
     */
    @Override
    public int getRowCount()
    {
        return (aqiItems == null) ? -1 : aqiItems.size();
    }

    /**
     * Empties aqiItems so that the rows that follow replace the old items instead of adding to
     * them. Returns true only when the list was cleared.
     */
    @Override
    public boolean canRead()
    {
        boolean isUpdated = false;
        if(aqiItems != null)
        {
            try
            {
                aqiItems.clear();
                isUpdated = true;
            }
            catch(UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }
        }

        return isUpdated;
    }

    /**
     * Storage readiness arrives later through onReady, which uses the two flags stored here.
     * Refresh is false unless the caller asks for it.
     */
    public void readData(final boolean refresh, final boolean isWidget)
    {
        readRequested = refresh;
        widgetMode = isWidget;

        AppUtils.initStorage(context, this);
    }

    /**
     * Proceeds only on Boolean true. The item table is created before any read, and a refresh runs
     * only when readData asked for one. It passes retry as false, so a failed read does not loop
     * back into readData.
     */
    @Override
    public void onReady(final Object data)
    {
        if((data instanceof Boolean) && ((Boolean)data))
        {
            final boolean isStored = AppUtils.createTable(context, FavoriteItem.createTableSql(), false, false);
            if(isStored && readRequested)
            {
                refreshWidget(widgetMode, false);
            }
        }
    }

    /**
     * Rebuilds the item list, refreshes each item, alerts and saves alert times, then schedules
     * the next run. With retry, a failed rebuild re-inits storage instead of scheduling.
     */
    public void refreshWidget(final boolean isWidget, final boolean retry)
    {
        long updateInterval = 0L;
        // Cleared first, so that a later onReady does not start a second refresh.
        readRequested = false;
        widgetMode = isWidget;

        if(addEntry(context, aqiItems, null, null, true, this))
        {
            final Set<String> aqiAlerts = loadTimeStamps(context);
            final Set<String> aqiUpdates = new HashSet<>();

            if(aqiAlerts != null)
            {
                // allUpdated stays true only if every item has a reading and is up to date.
                // anyUpdated turns true as soon as any item is up to date.
                boolean allUpdated = true, anyUpdated = false;
                final int aqiCount = aqiItems.size();

                FavoriteItem aqiItem;

                long criticalUpdate, lastUpdate, currentTime;
                // The earliest provider time starts one hour after now, in seconds, and is lowered
                // by each item. At now = 1,000,000 s with items at 1,002,000 and 1,005,000,
                // lastUpdate becomes 1,002,000, and getUpdateDelay gives 2,000 s plus 2 minutes.
                lastUpdate = ((currentTime = System.currentTimeMillis()) / 1000L) + (60L * 60L);

                // Walks from the end so that remove(i) below only shifts items that have already
                // been visited.
                for(int i=aqiCount-1; i>=0; i--)
                {
                    try
                    {
                        aqiItem = (FavoriteItem)aqiItems.get(i);
                        if(aqiItem != null)
                        {
                            // A read-only item gets its station from the device location, which
                            // can block for up to 15 seconds per item while requestLocation waits.
                            if(aqiItem.isReadOnly())
                            {
                                if(requestLocation(context) && (lastLocation != null))
                                {
                                    aqiItem.locateStation(null, lastLocation);
                                }
                            }

                            // Only an item that is not up to date is set to connect.
                            aqiItem.setAutoConnect(!aqiItem.isUpToDate());
                            // An item that is not up to date reads its data here, as the app's pages do.
                            if(aqiItem.isAutoConnecting())
                            {
                                aqiItem.dispatch(null);
                            }
                            // The provider time is treated as seconds, the unit getUpdateDelay
                            // expects.
                            if((criticalUpdate = aqiItem.getProviderTimestamp()) < lastUpdate)
                            {
                                lastUpdate = criticalUpdate;
                            }

                            final AirQualityReading aqiReading = aqiItem.getReading();
                            if(aqiReading != null)
                            {
                                if(aqiItem.isUpToDate())
                                {
                                    anyUpdated = true;

                                    // The shared alert set is passed in, so notifyAlert updates it
                                    // but leaves saving to the code after this loop.
                                    if(notifyAlert(context, aqiItem, aqiReading, aqiAlerts, false))
                                    {
                                        anyUpdated = true;
                                    }
                                }
                                else
                                {
                                    allUpdated = false;
                                }

                                final String aqiMac;
                                if((aqiMac = aqiItem.getMac()) != null)
                                {
                                    // Records each reading's own timestamp. When these are saved,
                                    // the same reading cannot alert again, because ts minus the
                                    // stored ts is 0, and a newer one alerts once it is 3600 s
                                    // later.
                                    aqiUpdates.add(aqiMac + "_" + String.valueOf(aqiReading.timestamp));
                                }
                            }
                            else
                            {
                                allUpdated = false;
                            }

                            // In widget mode, the list keeps only the items marked for the widget
                            // plus read-only items.
                            if(widgetMode && !aqiItem.showOnWidget && !aqiItem.isReadOnly())
                            {
                                aqiItems.remove(i);
                            }
                        }
                    }
                    catch(final ClassCastException|IllegalArgumentException|IndexOutOfBoundsException|UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Update 4 to the service's UI is sent only when at least one item is up to date.
                if(aqiCount > 0)
                {
                    updateInterval = getUpdateDelay(allUpdated, lastUpdate);
                    // When allUpdated holds, the stored set is replaced by one fresh mac_timestamp
                    // entry per item. Otherwise the alert set changed by notifyAlert is written only
                    // if anyUpdated is set.
                    if(allUpdated)
                    {
                        saveTimeStamps(context, aqiUpdates);
                    }
                    else if(anyUpdated)
                    {
                        saveTimeStamps(context, aqiAlerts);
                    }

                    if(anyUpdated)
                    {
                        final Intent serviceIntent = new Intent("AppService_Action");
                        serviceIntent.putExtra("MTService_ExtraUI", 4);
                        AppUtils.sendBroadcast(context, serviceIntent);
                    }
                }

                String logText = "\n";
                logText += "* CurrentTime...: "+AppUtils.formatTimestamp(currentTime, null, TimeZone.getTimeZone("GMT+8"))+"\n";
                logText += "* LastUpdate....: "+AppUtils.formatTimestamp(lastUpdate * 1000L, null, TimeZone.getTimeZone("GMT+8"))+"\n";
                logText += "* UpdateInterval: "+AppUtils.formatDuration(updateInterval / 1000L)+" ("+String.valueOf(updateInterval)+")"+"\n";
                logText += "* b1............: "+String.valueOf(allUpdated)+"\n";
                logText += "* b2............: "+String.valueOf(anyUpdated);
            }
        }
        else if(retry)
        {
            // A negative interval skips the alarm below. readData leads back here through onReady
            // with retry off, once storage is ready and the table is created.
            updateInterval = -1L;
            readData(true, isWidget);
        }

        // Zero, the value when nothing was read and no retry was asked, cancels the alarm and
        // tells the service the delay is 0.
        if(updateInterval >= 0L)
        {
            scheduleAlarm(context, updateInterval);
        }
    }
}
