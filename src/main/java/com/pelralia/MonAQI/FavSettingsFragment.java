/*
 * Edits the AQI alert settings of one stored item: whether it shows on the widget, an alerts
 * switch that opens a panel with high and low threshold bars over a tick scale, vibration, a
 * separate alert sound for each threshold, and deletion. The item comes from the service's visible
 * list at the index in the arguments, or is the service's current item when that index is -1. A
 * view flipper shows either the settings pane or a sound pane that the high and low sounds share.
 * The sound pane loads device ringtones on a pool thread through LoadSoundsTask, previews a tapped
 * one, and writes the choice into a working field only when OK is pressed. Each control change
 * reruns refreshStateRunnable, which compares the controls with the stored item to show OK and
 * mark Cancel. Saving first copies the control values into fields on the UI thread;
 * SaveSettingsTask then writes them into the item in the background and leaves through the back
 * path.
 */
package com.pelralia.MonAQI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.Device;
import com.pelralia.MTLib.MTList;
import com.pelralia.MTLib.PageAdapter;
import com.pelralia.MTLib.TutorialFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds on TutorialFragment and uses its inherited context, contentView and layoutRes fields.
 * onCreate resolves the item and the working values, onCreateView wires the controls and posts the
 * measuring step, and the listeners below keep the OK and Cancel state current.
 */
public final class FavSettingsFragment extends TutorialFragment
{
    //---- Inner classes ------------------------------------------------------
    //
    // Draws the tick scale behind the alert threshold seek bars
    private final class AlertBarView extends View
    {
        //---- Fields ---------------------------------------------------------
        //
        private int maxAqi;
        /**
         * Number of gaps between ticks, half of the tickCount passed in. A gauge maximum of 100
         * gives 50 gaps and 51 ticks.
         */
        private int halfTickCount;
        /**
         * Every tickInterval-th tick is drawn as a major tick.
         */
        private int tickInterval;

        /**
         * The minor paint is white with the lower alpha and draws the short inner ticks. The major
         * paint is a more opaque white and draws the end ticks, the major ticks and the baseline.
         */
        Paint minorTickPaint;
        Paint majorTickPaint;

        //---- Methods --------------------------------------------------------
        //
        //-------- Class initializer and constructor(s) -----------------------
        //
        public AlertBarView(Context context, int aqiMax, int tickCount)
        {
            super(context);

            maxAqi = aqiMax;
            halfTickCount = tickCount / 2;
            // With maxAqi under 100 this is 100 / 20 = 5, so every fifth tick is major. Otherwise
            // it is 100 / 10 = 10.
            tickInterval = 100 / (maxAqi < 100 ? 20 : 10);
            minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            if (minorTickPaint != null)
            {
                minorTickPaint.setColor(0x66FFFFFF);
                // Strokes are one density unit wide. density is the enclosing fragment's field,
                // which onCreate sets before any view is built.
                minorTickPaint.setStrokeWidth(density);
                minorTickPaint.setStyle(Paint.Style.STROKE);
            }

            majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            if (majorTickPaint != null)
            {
                majorTickPaint.setColor(0xCCFFFFFF);
                majorTickPaint.setStrokeWidth(density);
                majorTickPaint.setStyle(Paint.Style.STROKE);
            }
        }

        //-------- Overrides --------------------------------------------------
        //
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if (canvas != null)
            {
                int width = getWidth();
                int height = getHeight();
                // Vertical insets start from 12 dp. End ticks run from vpad down to height - vpad,
                // inner major ticks are shortened by another 6 dp at each end, and minor ticks by
                // another 12 dp at each end.
                float vpad = 12.0f * density;
                float vmid = vpad / 2.0f;
                float tickTop = vpad;
                float tickBottom = (float)height - tickTop;
                float majorTickTop = tickTop + vmid;
                float majorTickBottom = tickBottom - vmid;
                float minorTickTop = tickTop + vpad;
                float minorTickBottom = tickBottom - vpad;
                // The scale is inset 16.5 dp on both sides, and the ticks are spread evenly over
                // the remaining width in halfTickCount steps.
                float tickLeft = 16.5f * density;
                float tickRight = (float)width - tickLeft;
                float tickWidth = (tickRight - tickLeft) / (float)halfTickCount;
                float midy = (float)height / 2.0f;
                float tickX;

                // The inclusive bound draws halfTickCount + 1 ticks, so both ends get one.
                // Example: halfTickCount 50 with tickInterval 5 gives major ticks at 0, 5, ...,
                // 50, where 0 and 50 are full height, plus 40 minor ticks.
                for (int i = 0; i <= halfTickCount; i += 1)
                {
                    tickX = tickLeft + ((float)i * tickWidth);

                    if ((i % tickInterval) == 0)
                    {
                        if ((i == 0) || (i == halfTickCount))
                            canvas.drawLine(tickX, tickTop, tickX, tickBottom, majorTickPaint);
                        else
                            canvas.drawLine(tickX, majorTickTop, tickX, majorTickBottom, majorTickPaint);
                    }
                    else
                        canvas.drawLine(tickX, minorTickTop, tickX, minorTickBottom, minorTickPaint);
                }

                // A horizontal line is drawn through the vertical middle after the ticks, spanning
                // the same inset as the ticks.
                canvas.drawLine(tickLeft, midy, tickRight, midy, majorTickPaint);
            }
        }
    }

    /**
     * Row holder for the ringtone list, created by soundItemFactory. It reads the fragment's
     * selectedSoundUri and currentRingtone each time a row is bound, so a row shows changes to
     * them only when it is bound again.
     */
    private final class SoundItemHolder extends PageAdapter.PageViewHolder
    {
        //---- Fields ---------------------------------------------------------
        //
        private TextView nameLabel;
        private ImageView alertIcon;

        //---- Methods --------------------------------------------------------
        //
        //-------- Class initializer and constructor(s) -----------------------
        //
        public SoundItemHolder(View view)
        {
            super(view);

            if ((context != null) && (view != null))
            {
                nameLabel = (TextView)view.findViewById(R.id.txtvFavSettingsSoundItemName);
                alertIcon = (ImageView)view.findViewById(R.id.imgvFavSettingsSoundItemAlert);
            }
        }

        //-------- Overrides --------------------------------------------------
        //
        @Override
        public void bindItem(int index, Object item, int page)
        {
            if ((context != null) && (ringtoneManager != null) && (itemView != null))
            {
                // The id is the list position, and soundList.getIdAt reads it back on a tap. That
                // same number indexes shownRingtones and is also the RingtoneManager cursor
                // position, so ringtones must hold one entry per cursor row, in cursor order.
                itemView.setId(index);

                try
                {
                    if (item != null)
                    {
                        Ringtone ringtone = (Ringtone)item;

                        if (ringtone != null)
                        {
                            // The URI is looked up by list position in the manager's cursor, not
                            // taken from the Ringtone. It is then compared as a string with the
                            // pending choice in selectedSoundUri.
                            Uri ringtoneUri = ringtoneManager.getRingtoneUri(index);
                            String ringtoneStr = (ringtoneUri == null) ? null : ringtoneUri.toString();
                            boolean selected = ((ringtoneStr != null) && (selectedSoundUri != null) && (ringtoneStr.compareTo(selectedSoundUri) == 0));
                            int visibility = (selected ? View.VISIBLE : View.INVISIBLE);
                            boolean current = ((currentRingtone != null) && currentRingtone.equals(ringtone));

                            // A row is selected while its ringtone is the one previewing. It is
                            // activated when it matches the chosen URI but is not previewing, and
                            // is neither otherwise. The alert icon follows the URI match alone.
                            itemView.setActivated(!current && selected);
                            itemView.setSelected(current);

                            if (nameLabel != null)
                            {
                                String title = ringtone.getTitle(context);
                                nameLabel.setText((title == null) ? "" : title);
                            }

                            if (alertIcon != null)
                                alertIcon.setVisibility(visibility);
                        }
                    }
                }
                catch (ClassCastException | NullPointerException ex)
                {
                    // A wrong item type or a null reference is only logged, and the row keeps
                    // whatever text and icon it had.
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void recycle()
        {
            // Drops the view references when the list recycles this holder. bindItem null-checks
            // both of them before use.
            nameLabel = null;
            alertIcon = null;
        }
    }

    //---- Fields -------------------------------------------------------------
    //
    private static final int PANE_SETTINGS = 0;
    /**
     * Pane ids. Both alert panes use the second flipper child and differ only in which working
     * sound they edit.
     */
    private static final int PANE_ALERT_OVER = 1;
    private static final int PANE_ALERT_BELOW = 2;
    /**
     * Codes passed as the first argument of appService.sendUi. INIT_UI is sent after each state
     * refresh of a listed item, and SAVE_SETTINGS when a listed item leaves the settings pane.
     */
    private static final int INIT_UI = 1;
    private static final int SAVE_SETTINGS = 3;

    /**
     * Taken in onCreate from AppMain.instance.service. It supplies the item, the visible list and
     * the sendUi channel.
     */
    private AppService appService;
    /**
     * The item being edited. It holds the stored values that refreshStateRunnable compares
     * against, and SaveSettingsTask overwrites them.
     */
    private FavoriteItem favorite;
    /**
     * Created in onCreate. Its cursor order gives both the positions of the list rows and the URIs
     * looked up by position.
     */
    private RingtoneManager ringtoneManager;
    /**
     * The ringtone now previewing, or null. stopPreview, pane switches and onPause stop it.
     */
    private Ringtone currentRingtone;
    /**
     * Filled in the background by loadSounds. An empty list makes switchPane start a load; null
     * after onDestroy makes switchPane and the tap listener skip their work.
     */
    private List<Ringtone> ringtones;
    // The rows on screen: loadSounds fills ringtones on a pool thread, and state 3 copies them
    // here on the UI thread.
    private final List<Ringtone> shownRingtones = new ArrayList<Ringtone>();
    /**
     * Slide animations loaded in onCreate. switchPane pairs slide-in-right with slide-out-left
     * when moving to a higher pane id, and the other two when moving back.
     */
    private Animation slideInLeftAnim;
    private Animation slideInRightAnim;
    private Animation slideOutLeftAnim;

    private Animation slideOutRightAnim;
    /**
     * Working sound URIs for the high and low alerts. They start as the stored values and change
     * only when OK is pressed on a sound pane; null means no sound was ever saved.
     */
    private String alertSoundHigh;
    private String alertSoundLow;
    /**
     * Text from the item that replaces the number whenever a threshold label sits at aqiMax.
     */
    private String aqiMaxLabel;
    /**
     * Pending choice on the open sound pane. It is set from the working URI on entry, from a
     * tapped row, or to an empty string when the sound switch is turned off; null and empty both
     * mean no sound.
     */
    private String selectedSoundUri;
    /**
     * Pixel heights measured by showSoundListRunnable. The sound list and the notification panel
     * animate between 0 and these values, which stay 0 until that measurement runs.
     */
    private int soundListHeight;
    private int notificationsHeight;
    /**
     * Upper end of both threshold bars and of the tick scale, taken from the item's default high
     * alert level.
     */
    private int aqiMax;
    private float density;
    /**
     * -1 edits the service's current item; 0 or more indexes appService.visibleItems.
     */
    private int favoriteIndex;

    /**
     * True while any control or working sound differs from the stored item. refreshStateRunnable
     * recomputes it, a delete forces it true, and a finished save clears it.
     */
    boolean settingsChanged;
    /**
     * These value fields are copied from the controls on the UI thread by onSaveClick.
     * SaveSettingsTask then reads these plain fields on its pool thread rather than touching the
     * views.
     */
    private boolean showOnWidgetValue;
    private boolean notificationsValue;
    private int highThresholdValue;
    private int lowThresholdValue;
    private boolean vibrationValue;
    /**
     * Current pane id. It starts at 0 (settings), so the first switchPane(PANE_SETTINGS) changes
     * the child without animation.
     */
    private int pane;

    //
    //-------- Views --------------------------------------------------
    //
    private ImageView cancelButton;
    private ImageView okButton;
    private TextView districtLabel;
    private TextView siteLabel;
    private ViewAnimator paneFlipper;
    private SwitchCompat showOnWidgetSwitch;
    private SwitchCompat notificationsSwitch;
    private LinearLayout notificationsLayout1;
    private LinearLayout notificationsLayout2;
    private TextView highLabel;
    private TextView lowLabel;
    private TextView maxLabel;
    private ImageView highSoundButton;
    private ImageView lowSoundButton;
    private SeekBar highSeekBar;
    private SeekBar lowSeekBar;
    private SwitchCompat vibrationSwitch;
    private AlertBarView alertBar;
    private TextView soundLabel;
    private SwitchCompat soundSwitch;
    private MTList soundList;

    //---- Methods ------------------------------------------------------------
    //
    //-------- Private methods ------------------------------------------------
    //
    private void stopPreview()
    {
        // Stops and forgets the preview. Rows drop their selected state the next time they are
        // bound.
        if (currentRingtone != null)
        {
            if (currentRingtone.isPlaying())
                currentRingtone.stop();

            currentRingtone = null;
        }
    }

    // 1: start loading in background, 2: load ringtones, 3: show the loaded list
    private boolean loadSounds(int state)
    {
        // The result is true when state 1 started the task, and always true for state 3.
        // loadSoundsRunnable shows the no-records message when state 1 returns false.
        boolean async = false;

        switch (state)
        {
        case 1:
            // The task runs state 2 on a pool thread and state 3 back on the UI thread.
            LoadSoundsTask task = new LoadSoundsTask(this);

            try
            {
                // executeOnExecutor throws IllegalStateException for a task that has already run.
                // It is caught and logged, and async stays false.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                async = true;
            }
            catch (IllegalStateException ex)
            {
                ex.printStackTrace();
            }

            break;

        case 2:
            // Runs on the pool thread and writes only ringtones, which the list adapter does not
            // read.
            if ((context != null) && (ringtoneManager != null) && (ringtones != null))
            {
                Cursor cursor = ringtoneManager.getCursor();

                if (cursor != null)
                {
                    // Each cursor position is asked for its Ringtone, and a null result adds no
                    // entry.
                    int count = cursor.getCount();

                    try
                    {
                        ringtones.clear();

                        for (int index = 0; index < count; index += 1)
                        {
                            Ringtone ringtone = ringtoneManager.getRingtone(index);

                            if (ringtone != null)
                                ringtones.add(ringtone);
                        }
                    }
                    catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            break;

        case 3:
            if (soundList != null)
            {
                // The adapter reads shownRingtones, so its contents are replaced only here, on the
                // UI thread, once the background fill has finished.
                shownRingtones.clear();
                if (ringtones != null)
                    shownRingtones.addAll(ringtones);
                updateSoundList();
                // Ends the spinner and sets the list message after 1.5 s when nothing loaded, or
                // after 0.1 s otherwise.
                soundList.postDelayed(showNoRecordsRunnable, (ringtones == null) || ringtones.isEmpty() ? 1500 : 100);
            }

            async = true;
            break;
        }

        return async;
    }

    private void updateSoundList()
    {
        if (soundList != null)
        {
            // A sound counts as on when the pending URI is non-empty. The list is then opened to
            // its measured height at once; otherwise it collapses to 0.
            boolean soundSelected = (selectedSoundUri != null) && (!selectedSoundUri.isEmpty());
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)soundList.getLayoutParams();

            if (lp != null)
            {
                lp.height = (soundSelected ? soundListHeight : 0);
                soundList.requestLayout();
            }

            // setChecked fires soundSwitchListener only when the checked state changes. That
            // listener also animates the height and resets selectedSoundUri from the working
            // sound, or to empty.
            if (soundSwitch != null)
                soundSwitch.setChecked(soundSelected);

            // The scroll to the chosen ringtone is posted 200 ms later, after the requestLayout
            // above.
            soundList.postDelayed(selectSoundRunnable, 200);
        }
    }

    private void switchPane(int index)
    {
        if (paneFlipper != null)
        {
            // Stays -1 for an unknown pane id, in which case the flipper is left as it is.
            int displayedPane = -1;

            // Any preview stops on every switch, including a switch to the pane already shown.
            stopPreview();

            // Switching to the pane already shown, as the first call from onCreateView does,
            // clears both animations so the child changes without sliding.
            if (pane == index)
            {
                paneFlipper.setInAnimation(null);
                paneFlipper.setOutAnimation(null);
            }
            else
            {
                // A higher id slides forward. Settings (0) to alert-over (1) slides in from the
                // right, while alert-below (2) back to settings slides in from the left.
                if (pane < index)
                {
                    paneFlipper.setInAnimation(slideInRightAnim);
                    paneFlipper.setOutAnimation(slideOutLeftAnim);
                }
                else
                {
                    paneFlipper.setInAnimation(slideInLeftAnim);
                    paneFlipper.setOutAnimation(slideOutRightAnim);
                }

                pane = index;
            }

            switch (pane)
            {
            case PANE_SETTINGS:
                if (favorite != null)
                {
                    if (highSoundButton != null)
                        highSoundButton.setSelected((alertSoundHigh != null) && (!alertSoundHigh.isEmpty()));

                    if (lowSoundButton != null)
                        lowSoundButton.setSelected((alertSoundLow != null) && (!alertSoundLow.isEmpty()));

                    // Re-evaluates the OK and Cancel state, because a sound may have just been
                    // committed by onSaveClick.
                    refreshStateRunnable.run();
                }

                displayedPane = 0;
                break;

            case PANE_ALERT_OVER:
            case PANE_ALERT_BELOW:
                if (soundList != null)
                {
                    int labelRes;

                    if (pane == PANE_ALERT_OVER)
                    {
                        // The pane edits a pending copy. The working sound is replaced only by
                        // onSaveClick on this pane, and Back discards the pending choice.
                        selectedSoundUri = alertSoundHigh;
                        labelRes = R.string.FavSettings_AlertOverSound;
                    }
                    else
                    {
                        selectedSoundUri = alertSoundLow;
                        labelRes = R.string.FavSettings_AlertBelowSound;
                    }

                    if (soundLabel != null)
                        soundLabel.setText(labelRes);

                    // An empty list, on a first visit or after a load that found nothing, shows
                    // the loading spinner and message and starts a load 100 ms later. Otherwise
                    // the list is refreshed for the new pending URI.
                    if (ringtones != null)
                    {
                        if (ringtones.isEmpty())
                        {
                            AppMain.instance.showProgress(null, null, true);
                            soundList.setMessageRes(R.string._Loading);
                            soundList.postDelayed(loadSoundsRunnable, 100);
                        }
                        else
                            soundList.postDelayed(updateSoundListRunnable, 100);
                    }
                }

                // Both alert panes share the second flipper child.
                displayedPane = 1;
                break;
            }

            if (displayedPane >= 0)
                paneFlipper.setDisplayedChild(displayedPane);
        }
    }

    //-------- Overrides ------------------------------------------------------
    //
    @Override
    public boolean onBackPressed()
    {
        // System Back goes through the same handler with a null view, which onBackClick treats
        // differently from a tap on the Cancel button.
        onBackClick.onClick(null);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout id is set before super.onCreateView, whose returned view is wired below.
        layoutRes = R.layout.fav_settings;
        View favSettingsView = super.onCreateView(inflater, container, savedInstanceState);

        // Without an item, content view or inflated view, nothing is wired and the view is
        // returned as built.
        if ((context != null) && (contentView != null) && (favorite != null) && (favSettingsView != null))
        {
            // A listed item hides the header and drops the content background. The current item
            // keeps the header and, from Lollipop on, is padded clear of the status and navigation
            // bars.
            if (favoriteIndex >= 0)
            {
                contentView.setBackground(null);
                LinearLayout headerLayout = (LinearLayout)favSettingsView.findViewById(R.id.llayFavSettingsHeader);

                if (headerLayout != null)
                    headerLayout.setVisibility(View.GONE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                contentView.setPadding(0, AppUtils.statusBarHeight, 0, AppUtils.navBarHeight);

            cancelButton = (ImageView)favSettingsView.findViewById(R.id.imgvFavSettingsCancel);

            if (cancelButton != null)
                cancelButton.setOnClickListener(onBackClick);

            okButton = (ImageView)favSettingsView.findViewById(R.id.imgvFavSettingsOK);

            if (okButton != null)
                okButton.setOnClickListener(onSaveClick);

            siteLabel = (TextView)favSettingsView.findViewById(R.id.txtvFavSettingsSite);
            districtLabel = (TextView)favSettingsView.findViewById(R.id.txtvFavSettingsDistrict);

            //
            //-------- Flipper         --------------------------------------------------
            //
            paneFlipper = (ViewAnimator)favSettingsView.findViewById(R.id.vaniFavSettings);

            if (paneFlipper != null)
            {
                showOnWidgetSwitch = (SwitchCompat)paneFlipper.findViewById(R.id.swchFavSettingsShowOnWidget);

                if (showOnWidgetSwitch != null)
                    showOnWidgetSwitch.setOnCheckedChangeListener(showOnWidgetListener);

                notificationsSwitch = (SwitchCompat)paneFlipper.findViewById(R.id.swchFavSettingsNotifications);

                if (notificationsSwitch != null)
                    notificationsSwitch.setOnCheckedChangeListener(notificationsListener);

                notificationsLayout1 = (LinearLayout)paneFlipper.findViewById(R.id.llayFavSettingsNotifications1);

                if (notificationsLayout1 != null)
                {
                    notificationsLayout2 = (LinearLayout)notificationsLayout1.findViewById(R.id.llayFavSettingsNotifications2);

                    if (notificationsLayout2 != null)
                    {
                        highLabel = (TextView)notificationsLayout2.findViewById(R.id.txtvFavSettingsHigh);
                        lowLabel = (TextView)notificationsLayout2.findViewById(R.id.txtvFavSettingsLow);
                        maxLabel = (TextView)notificationsLayout2.findViewById(R.id.txtvFavSettingsMax);
                        highSoundButton = (ImageView)notificationsLayout2.findViewById(R.id.imgvFavSettingsHighSound);

                        if (highSoundButton != null)
                            highSoundButton.setOnClickListener(onHighSoundClick);

                        lowSoundButton = (ImageView)notificationsLayout2.findViewById(R.id.imgvFavSettingsLowSound);

                        if (lowSoundButton != null)
                            lowSoundButton.setOnClickListener(onLowSoundClick);

                        FrameLayout alertBarFrame = (FrameLayout)notificationsLayout2.findViewById(R.id.flayFavSettingsAlertBar);

                        if (alertBarFrame != null)
                        {
                            highSeekBar = (SeekBar)alertBarFrame.findViewById(R.id.seekFavSettingsHigh);

                            if (highSeekBar != null)
                            {
                                highSeekBar.setOnSeekBarChangeListener(highSeekListener);

                                // The high bar gets a down-pointing thumb and the low bar an
                                // up-pointing one, both tinted white. Wrapping with DrawableCompat
                                // lets the tint apply on older platform versions.
                                Drawable thumb = ContextCompat.getDrawable(context, R.drawable.mt_seekbar_pointer_down);

                                if (thumb != null)
                                {
                                    Drawable wrappedThumb = DrawableCompat.wrap(thumb);

                                    if (wrappedThumb != null)
                                    {
                                        DrawableCompat.setTint(wrappedThumb, Color.WHITE);
                                        highSeekBar.setThumb(wrappedThumb);
                                    }
                                }
                            }

                            lowSeekBar = (SeekBar)alertBarFrame.findViewById(R.id.seekFavSettingsLow);

                            if (lowSeekBar != null)
                            {
                                lowSeekBar.setOnSeekBarChangeListener(lowSeekListener);

                                Drawable thumb = ContextCompat.getDrawable(context, R.drawable.mt_seekbar_pointer_up);

                                if (thumb != null)
                                {
                                    Drawable wrappedThumb = DrawableCompat.wrap(thumb);

                                    if (wrappedThumb != null)
                                    {
                                        DrawableCompat.setTint(wrappedThumb, Color.WHITE);
                                        lowSeekBar.setThumb(wrappedThumb);
                                    }
                                }
                            }

                            // The tick scale is sized from aqiMax and the item's gauge maximum. It
                            // is added at index 0, so the FrameLayout draws it beneath both seek
                            // bars.
                            alertBar = new AlertBarView(context, aqiMax, favorite.getGaugeMax());

                            if (alertBar != null)
                                alertBarFrame.addView(alertBar, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }

                        vibrationSwitch = (SwitchCompat)notificationsLayout2.findViewById(R.id.swchFavSettingsVibration);

                        if (vibrationSwitch != null)
                            vibrationSwitch.setOnCheckedChangeListener(vibrationListener);

                        if (siteLabel != null)
                        {
                            String siteName = favorite.getSiteLabel();
                            siteLabel.setText((siteName == null) ? "" : siteName);
                        }

                        if (districtLabel != null)
                        {
                            String district = favorite.getDistrictDescription();
                            districtLabel.setText((district == null) ? "" : district);
                        }

                        // An unset upper limit (-1 on an item built without a source, such as
                        // the current location) shows and saves as the top of the shown scale.
                        int high = (favorite.alertHigh < 0) ? aqiMax : favorite.alertHigh;
                        int low = favorite.alertLow;
                        String highText = String.valueOf(high);
                        String lowText = String.valueOf(low);
                        String maxText = String.valueOf(aqiMax);
                        String unknownText = getString(R.string._ValueUnknown);

                        // The item's max label replaces a number equal to aqiMax; for example, a
                        // high of aqiMax shows aqiMaxLabel. When the label exists, maxLabel always
                        // shows it.
                        if (aqiMaxLabel != null)
                        {
                            maxText = aqiMaxLabel;

                            if (high == aqiMax)
                                highText = aqiMaxLabel;

                            if (low == aqiMax)
                                lowText = aqiMaxLabel;
                        }

                        if (showOnWidgetSwitch != null)
                            showOnWidgetSwitch.setChecked(favorite.showOnWidget);

                        if (highLabel != null)
                            highLabel.setText((highText == null) ? unknownText : highText);

                        if (lowLabel != null)
                            lowLabel.setText((lowText == null) ? unknownText : lowText);

                        if (maxLabel != null)
                            maxLabel.setText((maxText != null) ? maxText : unknownText);

                        // Both bars use the range 0 to aqiMax. Progress set in code arrives with
                        // fromUser false, so the seek listeners neither clamp nor relabel here.
                        if (highSeekBar != null)
                        {
                            highSeekBar.setMax(aqiMax);
                            highSeekBar.setProgress(high);
                        }

                        if (lowSeekBar != null)
                        {
                            lowSeekBar.setMax(aqiMax);
                            lowSeekBar.setProgress(low);
                        }

                        if (vibrationSwitch != null)
                            vibrationSwitch.setChecked(favorite.alertVibrate);
                    }
                }

                TextView deleteButton = (TextView)paneFlipper.findViewById(R.id.txtvFavSettingsDelete);

                if (deleteButton != null)
                    deleteButton.setOnClickListener(onDeleteClick);

                LinearLayout soundLayout = (LinearLayout)paneFlipper.findViewById(R.id.llayFavSettingsSound);

                if (soundLayout != null)
                {
                    soundLabel = (TextView)soundLayout.findViewById(R.id.txtvFavSettingsSound);
                    soundSwitch = (SwitchCompat)soundLayout.findViewById(R.id.swchFavSettingsSound);

                    if (soundSwitch != null)
                        soundSwitch.setOnCheckedChangeListener(soundSwitchListener);

                    // The list adapter reads the copy of the ringtones list that loadSounds fills.
                    soundList = new MTList(context, -1, R.layout.fav_settings_sound_item, (int)density, (int)density, shownRingtones, soundItemFactory, soundGestureListener);

                    if (soundList != null)
                    {
                        soundList.resetTextColor();
                        soundList.resetDecoration();

                        // The list first fills its parent. showSoundListRunnable later reads its
                        // measured height, and updateSoundList then sets it to that height or to
                        // 0.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                        int margin = (int)(5 * density);
                        lp.setMargins(margin, 0, margin, margin);
                        soundLayout.addView(soundList, lp);
                    }
                }

                // Posted 200 ms later so the sound list has been measured before its height sizes
                // both panels. The first switchPane runs at once and only refreshes the settings
                // pane.
                paneFlipper.postDelayed(showSoundListRunnable, 200);
                switchPane(PANE_SETTINGS);
            }
        }

        return favSettingsView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without the app's main instance there is no service, so no item is loaded and
        // onCreateView leaves the view unwired.
        if (AppMain.instance != null)
            appService = AppMain.instance.service;

        // The index comes from newInstance. Missing arguments give -1, which selects the current
        // item.
        favoriteIndex = (getArguments() == null) ? -1 : getArguments().getInt("FavSettings_FavoritesIndex", -1);
        // Starts empty so the first visit to a sound pane triggers a load.
        ringtones = new ArrayList<Ringtone>();
        density = AppUtils.density;

        if (context != null)
        {
            ringtoneManager = new RingtoneManager(context);

            try
            {
                slideInLeftAnim = AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_left);
                slideInRightAnim = AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_right);
                slideOutLeftAnim = AnimationUtils.loadAnimation(context, R.anim.mt_slide_out_left);
                slideOutRightAnim = AnimationUtils.loadAnimation(context, R.anim.mt_slide_out_right);
            }
            catch (Resources.NotFoundException ex)
            {
                ex.printStackTrace();
            }
        }

        if (appService != null)
        {
            // -1 selects the service's current item. Any other index is looked up in visibleItems,
            // and an out-of-range index leaves favorite null.
            if (favoriteIndex < 0)
                favorite = (FavoriteItem)appService.getCurrent();
            else
            {
                List<Device> favorites = appService.visibleItems;

                if (favorites != null)
                {
                    try
                    {
                        favorite = (FavoriteItem)favorites.get(favoriteIndex);
                    }
                    catch (IndexOutOfBoundsException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            if (favorite != null)
            {
                // Working sounds start equal to the stored ones, so refreshStateRunnable finds no
                // sound change until one is committed.
                alertSoundHigh = favorite.alertSoundHigh;
                alertSoundLow = favorite.alertSoundLow;
                aqiMaxLabel = favorite.getMaxAqiText();
                // aqiMax sets the top of both threshold bars and of the tick scale drawn behind
                // them.
                aqiMax = favorite.getDefaultAlertHigh();

                StringBuilder strbld = new StringBuilder();
                strbld.append("AlertSoundHigh: ").append((alertSoundHigh == null) ? "<null>" : alertSoundHigh);
                strbld.append("\n* AlertSoundLow.: ").append((alertSoundLow == null) ? "<null>" : alertSoundLow);
                strbld.append("\n* AQIMaxLabel...: ").append((aqiMaxLabel == null) ? "<null>" : aqiMaxLabel);
                strbld.append("\n* AQIMax........: ").append(String.valueOf(aqiMax));
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Drops every view reference. Later runnables and listeners null-check these fields and
        // then do nothing.
        cancelButton = null;
        okButton = null;
        districtLabel = null;
        siteLabel = null;
        paneFlipper = null;
        showOnWidgetSwitch = null;
        notificationsSwitch = null;
        notificationsLayout1 = null;
        notificationsLayout2 = null;
        highLabel = null;
        lowLabel = null;
        highSoundButton = null;
        lowSoundButton = null;
        highSeekBar = null;
        lowSeekBar = null;
        maxLabel = null;
        vibrationSwitch = null;

        if (alertBar != null)
        {
            alertBar.minorTickPaint = null;
            alertBar.majorTickPaint = null;
            alertBar = null;
        }

        soundLabel = null;
        soundSwitch = null;

        if (soundList != null)
        {
            soundList.release();
            soundList = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        // Stops any ringtone preview when the fragment leaves the foreground.
        stopPreview();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Drops non-view state. ringtones becomes null, which switchPane and the tap listener
        // check before using it.
        ringtoneManager = null;
        currentRingtone = null;
        slideInLeftAnim = null;
        slideInRightAnim = null;
        slideOutLeftAnim = null;
        slideOutRightAnim = null;
        alertSoundHigh = null;
        alertSoundLow = null;
        aqiMaxLabel = null;
        selectedSoundUri = null;
        favorite = null;
        appService = null;

        if (ringtones != null)
        {
            try
            {
                ringtones.clear();
            }
            catch (UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }

            ringtones = null;
        }

        super.onDestroy();
    }

    //-------- Class factories and constructor(s) -----------------------------
    //
    public static FavSettingsFragment newInstance(int favoriteIndex)
    {
        // Pass -1 to edit the current item. The argument key must match the one onCreate reads.
        FavSettingsFragment favSettingsFrag = new FavSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("FavSettings_FavoritesIndex", favoriteIndex);
        favSettingsFrag.setArguments(args);
        return favSettingsFrag;
    }

    //---- Listeners ------------------------------------------------------------
    //
    private final PageAdapter.ViewHolderFactory soundItemFactory = new PageAdapter.ViewHolderFactory()
    {
        @Override
        public PageAdapter.PageViewHolder createHolder(View view)
        {
            // One holder is created per row view; a null view yields no holder.
            return (view == null) ? null : new SoundItemHolder(view);
        }
    };

    public final View.OnClickListener onBackClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // On a sound pane, Back returns to settings and drops the pending choice. On settings,
            // it leaves the screen.
            if (pane == PANE_SETTINGS)
            {
                // The current item leaves through AppMain.showItem. A listed item sends
                // SAVE_SETTINGS with 1 only when there are changes and the call passed a null
                // view, as from system Back or after a delete. It sends 0 from the Cancel button
                // or after a save, which clears settingsChanged first.
                if ((appService == null) || (favoriteIndex < 0))
                {
                    if (AppMain.instance != null)
                        AppMain.instance.showItem(null, 101);
                }
                else
                    appService.sendUi(SAVE_SETTINGS, (settingsChanged && (view == null)) ? 1 : 0);
            }
            else
                switchPane(PANE_SETTINGS);
        }
    };

    public final View.OnClickListener onSaveClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // On settings, OK saves. On a sound pane, OK commits the pending sound to the high or
            // low working field and returns to settings.
            if (pane == PANE_SETTINGS)
            {
                SaveSettingsTask task = new SaveSettingsTask(FavSettingsFragment.this);

                try
                {
                    // Values are read from the controls here, on the UI thread, before the task
                    // starts. A missing control leaves its field's previous value.
                    if (showOnWidgetSwitch != null)
                        showOnWidgetValue = showOnWidgetSwitch.isChecked();

                    if (notificationsSwitch != null)
                        notificationsValue = notificationsSwitch.isChecked();

                    if (highSeekBar != null)
                        highThresholdValue = highSeekBar.getProgress();

                    if (lowSeekBar != null)
                        lowThresholdValue = lowSeekBar.getProgress();

                    if (vibrationSwitch != null)
                        vibrationValue = vibrationSwitch.isChecked();

                    // The task saves in the background, and its onPostExecute leaves the screen.
                    // The progress indicator is shown only if starting the task did not throw.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    showProgress();
                }
                catch (IllegalStateException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // Committing with the sound switched off stores the empty string. TextUtils.equals
                // in refreshStateRunnable treats that as different from a stored null.
                if (pane == PANE_ALERT_OVER)
                    alertSoundHigh = selectedSoundUri;
                else
                    alertSoundLow = selectedSoundUri;

                switchPane(PANE_SETTINGS);
            }
        }
    };

    private final View.OnClickListener onDeleteClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Only asks for confirmation; onDeleteConfirm performs the removal.
            AppUtils.showConfirmDialog(context, getString(R.string._ConfirmToDelete), -1, -1, onDeleteConfirm);
        }
    };

    private final View.OnClickListener onHighSoundClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switchPane(PANE_ALERT_OVER);
        }
    };

    private final View.OnClickListener onLowSoundClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switchPane(PANE_ALERT_BELOW);
        }
    };

    private final DialogInterface.OnClickListener onDeleteConfirm = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the positive button deletes, and only when the item is found in visibleItems
            // and removed from it.
            if ((which == DialogInterface.BUTTON_POSITIVE) && (appService != null) && (favorite != null))
            {
                List<Device> favorites = appService.visibleItems;

                if (favorites != null)
                {
                    try
                    {
                        if (favorites.remove(favorite))
                        {
                            // The current item saves the list here. A listed item is not saved
                            // here; the back call below sends SAVE_SETTINGS with 1, because
                            // settingsChanged is true and the view is null.
                            if (favoriteIndex < 0)
                                appService.saveItems();

                            settingsChanged = true;
                            onBackClick.onClick(null);
                        }
                    }
                    catch (UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            // The dialog is dismissed whichever button was pressed.
            if (dialog != null)
                dialog.dismiss();
        }
    };

    private final SeekBar.OnSeekBarChangeListener highSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags are clamped, and high may not go below low. For example, with low at
            // 50, a drag of high to 30 snaps high back to 50 and the label shows 50.
            if (fromUser && (lowSeekBar != null))
            {
                int minProgress = lowSeekBar.getProgress();

                if (progress < minProgress)
                {
                    seekBar.setProgress(minProgress);
                    progress = minProgress;
                }

                // At or above aqiMax, the label shows aqiMaxLabel when there is one.
                if (highLabel != null)
                    highLabel.setText((progress >= aqiMax) && (aqiMaxLabel != null) ? aqiMaxLabel : String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // State is recomputed once per drag, when the finger lifts, rather than on every step.
            refreshStateRunnable.run();
        }
    };

    private final SeekBar.OnSeekBarChangeListener lowSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser && (highSeekBar != null))
            {
                // Mirrors the high bar: low may not rise above the current high value.
                int maxProgress = highSeekBar.getProgress();

                if (progress > maxProgress)
                {
                    seekBar.setProgress(maxProgress);
                    progress = maxProgress;
                }

                if (lowLabel != null)
                    lowLabel.setText((progress >= aqiMax) && (aqiMaxLabel != null) ? aqiMaxLabel : String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            refreshStateRunnable.run();
        }
    };

    private final CompoundButton.OnCheckedChangeListener notificationsListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Animates the threshold panel's height over 250 ms, from 0 to notificationsHeight
            // when turned on or back to 0 when turned off.
            int valueEnd = (isChecked ? notificationsHeight : 0);
            int valueStart = (isChecked ? 0 : notificationsHeight);
            ValueAnimator animator = ValueAnimator.ofInt(valueStart, valueEnd);

            if (animator != null)
            {
                animator.addUpdateListener(notificationsAnimListener);
                animator.setDuration(250);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }

            refreshStateRunnable.run();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener notificationsAnimListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // Alpha follows the animated fraction, rising while the switch is on and falling while
            // it is off. The height tracks the animated value.
            if ((notificationsLayout2 != null) && (notificationsSwitch != null) && (animation != null))
            {
                Integer value = (Integer)animation.getAnimatedValue();

                if (value != null)
                {
                    float fraction = animation.getAnimatedFraction();
                    notificationsLayout2.setAlpha(notificationsSwitch.isChecked() ? fraction : 1.0f - fraction);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)notificationsLayout2.getLayoutParams();

                    if (lp != null)
                    {
                        lp.height = value;
                        notificationsLayout2.requestLayout();
                    }
                }
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener showOnWidgetListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Any change of this switch re-evaluates the OK and Cancel state.
            refreshStateRunnable.run();
        }
    };

    private final CompoundButton.OnCheckedChangeListener vibrationListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            refreshStateRunnable.run();
        }
    };

    private final GestureDetector.SimpleOnGestureListener soundGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Taps are ignored once onDestroy has set ringtones to null.
            if ((appService != null) && (ringtoneManager != null) && (soundList != null) && (ringtones != null) && (e != null))
            {
                // The row id set in bindItem is the list position. It indexes shownRingtones and
                // is also the RingtoneManager position below.
                int index = soundList.getIdAt(e);

                try
                {
                    Ringtone ringtone = shownRingtones.get(index);

                    if (ringtone != null)
                    {
                        // Any preview is stopped first, so at most one ringtone plays.
                        if ((currentRingtone != null) && currentRingtone.isPlaying())
                            currentRingtone.stop();

                        // Tapping the ringtone already previewing only stops it and leaves the
                        // pending choice unchanged.
                        if ((currentRingtone != null) && (currentRingtone.equals(ringtone)))
                            currentRingtone = null;
                        else
                        {
                            // A different ringtone starts playing and becomes the pending choice,
                            // through the URI at the same cursor position.
                            currentRingtone = ringtone;
                            currentRingtone.play();

                            Uri soundUri = ringtoneManager.getRingtoneUri(index);

                            if (soundUri != null)
                                selectedSoundUri = soundUri.toString();

                            refreshStateRunnable.run();
                        }

                        soundList.scrollTo(-1);
                    }
                }
                catch (ClassCastException | IllegalArgumentException | IndexOutOfBoundsException | UnsupportedOperationException ex)
                {
                    ex.printStackTrace();
                }
            }

            // Returns false, so the tap is not reported as consumed.
            return false;
        }
    };

    private final CompoundButton.OnCheckedChangeListener soundSwitchListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int valueStart;
            int valueEnd;

            // Turning the sound on restores the open pane's working URI. Turning it off sets the
            // empty string, which OK then commits as no sound.
            if (isChecked)
            {
                selectedSoundUri = ((pane == PANE_ALERT_OVER) ? alertSoundHigh : alertSoundLow);
                valueStart = 0;
                valueEnd = soundListHeight;
            }
            else
            {
                selectedSoundUri = "";
                valueStart = soundListHeight;
                valueEnd = 0;
            }

            // Animates the list between 0 and soundListHeight over 250 ms, with the same curve as
            // the notification panel.
            ValueAnimator animator = ValueAnimator.ofInt(valueStart, valueEnd);

            if (animator != null)
            {
                animator.addUpdateListener(soundListAnimListener);
                animator.setDuration(250);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }

            refreshStateRunnable.run();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener soundListAnimListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // Same fade and height update as notificationsAnimListener, applied to the sound list
            // and driven by the sound switch.
            if ((soundList != null) && (soundSwitch != null) && (animation != null))
            {
                Integer value = (Integer)animation.getAnimatedValue();

                if (value != null)
                {
                    float fraction = animation.getAnimatedFraction();
                    soundList.setAlpha(soundSwitch.isChecked() ? fraction : 1.0f - fraction);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)soundList.getLayoutParams();

                    if (lp != null)
                    {
                        lp.height = value;
                        soundList.requestLayout();
                    }
                }
            }
        }
    };

    private final Runnable loadSoundsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // If the load task could not start, the no-records message shows at once.
            if (!loadSounds(1))
                showNoRecordsRunnable.run();
        }
    };

    private final Runnable showNoRecordsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Ends the loading spinner started by switchPane, then gives the list its background
            // and the no-records message.
            if (AppMain.instance != null)
                AppMain.instance.showProgress(null, null, false);

            if (soundList != null)
            {
                soundList.setBackgroundResource(R.drawable.fav_settings_item_bg);
                soundList.setMessageRes(R.string._ErrorNoRecords);
            }
        }
    };

    private final Runnable showSoundListRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Needs the item and every panel view; without them the notification panel keeps its
            // layout height and visibility.
            if ((favorite != null) && (paneFlipper != null) && (notificationsSwitch != null) && (notificationsLayout1 != null) && (notificationsLayout2 != null) && (soundList != null))
            {
                // The panel height is the measured sound list height less two action bar heights
                // and a margin: 20 dp from Lollipop on, otherwise the status bar height plus 10
                // dp. Example: a 1200 px list, 168 px action bar and density 3 give 1200 - 336 -
                // 60 = 804 px.
                soundListHeight = soundList.getMeasuredHeight();
                notificationsHeight = AppUtils.actionBarHeight * 2;
                notificationsHeight = soundListHeight - notificationsHeight;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    notificationsHeight -= AppUtils.statusBarHeight + (int)(10 * density);
                else
                    notificationsHeight -= (int)(20 * density);
                // If this changes the switch, notificationsListener also animates the panel; the
                // height for the stored state is set directly below as well.
                notificationsSwitch.setChecked(favorite.alertEnable);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)notificationsLayout2.getLayoutParams();

                if (lp != null)
                {
                    lp.height = (notificationsSwitch.isChecked()) ? notificationsHeight : 0;
                    notificationsLayout2.requestLayout();
                }

                // The outer panel is made visible only once the inner height is set.
                notificationsLayout1.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable selectSoundRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (soundList != null)
            {
                // Scrolls to the cursor position of the pending URI. It scrolls to the top instead
                // when there is no sound, when getRingtonePosition returns -1, or when parsing
                // throws.
                int selected = 0;

                if ((ringtoneManager != null) && (selectedSoundUri != null) && (!selectedSoundUri.isEmpty()))
                {
                    try
                    {
                        Uri uri = Uri.parse(selectedSoundUri);

                        if (uri != null)
                        {
                            selected = ringtoneManager.getRingtonePosition(uri);

                            if (selected < 0)
                                selected = 0;
                        }
                    }
                    catch (NullPointerException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                soundList.scrollTo(selected);
            }
        }
    };

    private final Runnable updateSoundListRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateSoundList();
        }
    };

    private final Runnable refreshStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (favorite != null)
            {
                // Starts from no change and stops checking at the first difference. The order is
                // widget, alerts, high, low, high sound, low sound, vibration, then the pending
                // sound choice.
                settingsChanged = false;

                if ((showOnWidgetSwitch != null) && (favorite.showOnWidget != showOnWidgetSwitch.isChecked()))
                    settingsChanged = true;

                if (!settingsChanged && (notificationsSwitch != null) && (favorite.alertEnable != notificationsSwitch.isChecked()))
                    settingsChanged = true;

                if (!settingsChanged && (highSeekBar != null) && (favorite.alertHigh != highSeekBar.getProgress()))
                    settingsChanged = true;

                if (!settingsChanged && (lowSeekBar != null) && (favorite.alertLow != lowSeekBar.getProgress()))
                    settingsChanged = true;

                if (!settingsChanged)
                {
                    String savedSound = favorite.alertSoundHigh;

                    // A sound counts as changed when the saved and the working URI differ; a
                    // favourite without a saved sound holds null.
                    if (!TextUtils.equals(savedSound, alertSoundHigh))
                        settingsChanged = true;
                }

                if (!settingsChanged)
                {
                    String savedSound = favorite.alertSoundLow;

                    if (!TextUtils.equals(savedSound, alertSoundLow))
                        settingsChanged = true;
                }

                if (!settingsChanged && (vibrationSwitch != null) && (favorite.alertVibrate != vibrationSwitch.isChecked()))
                    settingsChanged = true;

                // On a sound pane, a pending choice that differs from that pane's working sound
                // also counts, so OK appears to commit it.
                if (!settingsChanged && (context != null) && (pane != PANE_SETTINGS))
                {
                    String alertSound = (pane == PANE_ALERT_OVER) ? alertSoundHigh : alertSoundLow;

                    if (!TextUtils.equals(alertSound, selectedSoundUri))
                        settingsChanged = true;
                }
            }

            // Cancel is marked and OK shown only while something differs; otherwise OK is hidden
            // but still holds its place in the layout.
            if (cancelButton != null)
                cancelButton.setSelected(settingsChanged);

            if (okButton != null)
                okButton.setVisibility(settingsChanged ? View.VISIBLE : View.INVISIBLE);

            // Listed items also notify the service with INIT_UI after each refresh; the current
            // item does not.
            if ((appService != null) && (favoriteIndex >= 0))
                appService.sendUi(INIT_UI, -1);
        }
    };

    //-------- Tasks ------------------------------------------------------
    //
    private static final class LoadSoundsTask extends AsyncTask
    {
        //---- Fields ---------------------------------------------------------
        //
        private WeakReference<FavSettingsFragment> fragmentRef;

        //---- Methods --------------------------------------------------------
        //
        //-------- AsyncTask methods ----------------------------------------------
        //
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on the pool thread. If the fragment has been garbage collected, get returns
            // null and neither step runs.
            if (fragmentRef != null)
            {
                FavSettingsFragment fragment = fragmentRef.get();

                if (fragment != null)
                    fragment.loadSounds(2);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread, where state 3 hands the loaded ringtones to the adapter.
            if (fragmentRef != null)
            {
                FavSettingsFragment fragment = fragmentRef.get();

                if (fragment != null)
                    fragment.loadSounds(3);
            }
        }

        //-------- Constructor(s) -------------------------------------------------
        //
        public LoadSoundsTask(FavSettingsFragment fragment)
        {
            fragmentRef = new WeakReference<FavSettingsFragment>(fragment);
        }
    }

    private static final class SaveSettingsTask extends AsyncTask
    {
        //---- Fields ---------------------------------------------------------
        //
        private WeakReference<FavSettingsFragment> fragmentRef;

        //---- Methods --------------------------------------------------------
        //
        //-------- AsyncTask methods ----------------------------------------------
        //
        @Override
        protected Object doInBackground(Object[] params)
        {
            if (fragmentRef != null)
            {
                FavSettingsFragment fragment = fragmentRef.get();

                // Skips the save when the fragment, the service, the item or the visible list is
                // gone.
                if ((fragment != null) && (fragment.appService != null) && (fragment.favorite != null) && (fragment.appService.visibleItems != null))
                {
                    FavoriteItem favItem = fragment.favorite;

                    // Values from before the save, kept to decide whether an alert check is due.
                    int prevHigh = favItem.alertHigh;
                    int prevLow = favItem.alertLow;
                    boolean prevNotifications = favItem.alertEnable;

                    // Writes the captured fields and the working sounds into the shared item
                    // object from the pool thread.
                    favItem.showOnWidget = fragment.showOnWidgetValue;
                    favItem.alertEnable = fragment.notificationsValue;
                    favItem.alertHigh = fragment.highThresholdValue;
                    favItem.alertLow = fragment.lowThresholdValue;
                    favItem.alertSoundHigh = fragment.alertSoundHigh;
                    favItem.alertSoundLow = fragment.alertSoundLow;
                    favItem.alertVibrate = fragment.vibrationValue;

                    favItem.save(false);

                    // An alert is raised against the current reading only when alerts end up on
                    // and were just turned on or a threshold moved. For example, changing only
                    // vibration or a sound raises none.
                    if (favItem.alertEnable && ((!prevNotifications) || (prevHigh != favItem.alertHigh) || (prevLow != favItem.alertLow)))
                        WidgetDataManager.notifyAlert(fragment.context, favItem, favItem.getReading(), null, true);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (fragmentRef != null)
            {
                FavSettingsFragment fragment = fragmentRef.get();

                if (fragment != null)
                {
                    // Clearing settingsChanged first makes the back call send SAVE_SETTINGS with 0
                    // for a listed item. For the current item, the call leaves through showItem.
                    fragment.settingsChanged = false;
                    fragment.onBackClick.onClick(null);
                }
            }
        }

        //-------- Constructor(s) -------------------------------------------------
        //
        public SaveSettingsTask(FavSettingsFragment fragment)
        {
            fragmentRef = new WeakReference<FavSettingsFragment>(fragment);
        }
    }
}
