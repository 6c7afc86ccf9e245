/*
 * Static helpers shared across the app: screen and bar measurements, external storage folders, an
 * SQLite database, modal dialogs, local broadcasts, and lenient parsing and formatting of numbers,
 * dates and JSON fields. Most state sits in static fields that loadDeviceMetrics, initStorage and
 * createDatabase fill and that later calls read. Database access depends on call order:
 * initStorage must confirm the app folder, then createTable creates the file and records where it
 * is, and only after that can the record methods open it. Failures are printed and turned into
 * defaults such as 0, null, false or -1, and, when the context is an Activity, often into a modal
 * dialog.
 */
package com.pelralia.MTLib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    /**
     * Set by loadDeviceMetrics from the system navigation bar size: navBarHeight in portrait and
     * navBarWidth in landscape, with the other set to 0; both stay 0 on devices with a menu or
     * back key.
     */
    public static int navBarHeight;
    /**
     * Pixel height of the theme's actionBarSize attribute, or 0 when the theme defines none.
     */
    public static int actionBarHeight;

    /**
     * Display scale factor from DisplayMetrics, e.g. 3.0 on a 480 dpi screen; it stays 0 until
     * loadDeviceMetrics runs.
     */
    public static float density;
    public static int statusBarHeight;
    /**
     * Path of the .cache folder under the app's external data folder, ending in a separator; it is
     * empty when storage isn't mounted and null until initStorage gets past the permission check.
     */
    public static String cachePath;

    /**
     * Pixel sizes filled by loadDeviceMetrics; screenHeight and screenWidth include the navigation
     * bar along the side where it sits.
     */
    static int progressMinHeight;
    static int screenHeight;
    static int screenWidth;
    static int navBarWidth;
    /**
     * 0 means metrics haven't been loaded yet, and isTablet uses that to call loadDeviceMetrics
     * first.
     */
    private static int densityDpi;
    /**
     * Reset to false at the start of every initStorage call and set true only once the app data
     * folder exists; createDatabase does nothing while it is false.
     */
    private static boolean hasAppDataPath;
    /**
     * Kept across initStorage calls, so a listener given while permission is still pending is
     * notified by a later call, then cleared after that one notification.
     */
    private static StorageListener storageListener;
    private static String appDataPath;
    private static String appPackagePath;
    /**
     * Set by createDatabase; openDatabase falls back to this path whenever it gets no name.
     */
    private static File databaseFile;
    private static File externalDir;
    private static String publicMoviesPath;
    private static String publicPicturesPath;
    private static int toolbarHeight;
    private static int toolbarButtonSize;
    /**
     * Thumbnail grid defaults computed at the end of loadDeviceMetrics.
     */
    private static int defaultThumbnailSize;
    private static int defaultGridSpanCount;
    private static int defaultThumbnailMargin;

    /**
     * Runs the task once, 15 seconds from now, on a new Timer's thread; interval is 0, so the
     * repeating branch is not taken. The Timer is returned so the caller can cancel it, and it is
     * returned even when scheduling threw.
     */
    public static Timer scheduleTimer(TimerTask task) {
        final long initialDelay = 15000L;
        final long interval = 0L;
        final Timer timer = new Timer();
        try {
            if (interval > 0) {
                timer.schedule(task, initialDelay, interval);
            } else {
                timer.schedule(task, initialDelay);
            }
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
        return timer;
    }

    /**
     * Returns 0 for null or unparsable text, so a real 0 and a bad value look the same: "2.5"
     * gives 2.5f and "abc" gives 0f.
     */
    public static float parseFloat(final String value) {
        float floatValue = 0f;
        if (value != null) {
            try {
                floatValue = Float.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return floatValue;
    }

    /**
     * Same contract as parseFloat: null, empty, decimal or out-of-range text such as "3.0" or
     * "99999999999" all yield 0.
     */
    public static int parseInt(final String value) {
        int integerValue = 0;
        if (value != null) {
            try {
                integerValue = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return integerValue;
    }

    /**
     * Parses with the given pattern, or "yyyy-MM-dd HH:mm:ss Z" when the pattern is null or blank,
     * and returns epoch milliseconds, or 0 for null or unparsable text. A null zone means the
     * device zone; an offset in the text, as the default pattern's Z reads, overrides the zone. A
     * new SimpleDateFormat is made per call because that class can't be shared across threads.
     */
    public static long parseTimestamp(final String timestamp, final String dateFormat, final TimeZone timeZone) {
        long milliseconds = 0;
        if (timestamp != null) {
            try {
                String format = dateFormat != null && dateFormat.trim().length() > 0 ? dateFormat : "yyyy-MM-dd HH:mm:ss Z";
                final SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.getDefault());
                dateFormatter.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
                final Date date = dateFormatter.parse(timestamp);
                if (date != null) {
                    milliseconds = date.getTime();
                }
            } catch (IllegalArgumentException | NullPointerException | ParseException e) {
                e.printStackTrace();
            }
        }
        return milliseconds;
    }

    /**
     * Fills the static size fields from the theme, platform dimension resources and
     * DisplayMetrics. Each lookup is guarded on its own, so a missing resource leaves only its own
     * fields unchanged. The navigation bar is counted into height or width by the orientation at
     * call time.
     */
    public static void loadDeviceMetrics(final Context context) {
        if (context != null) {
            final Resources resources = context.getResources();
            if (resources != null) {
                int navigationBarHeight = 0;
                final boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
                final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                TypedArray actionBarSize = null;
                try {
                    // The TypedArray is recycled below whether or not this read succeeded.
                    actionBarSize = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                    if (actionBarSize != null) {
                        actionBarHeight = actionBarSize.getDimensionPixelSize(0, 0);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Recycling outside the read's try block still releases the array when
                // getDimensionPixelSize threw.
                if (actionBarSize != null) {
                    try {
                        actionBarSize.recycle();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Only devices without hardware keys show an on-screen navigation bar
                if (!hasMenuKey && !hasBackKey) {
                    // Looks the platform dimen up by name; 0 means this Android build doesn't
                    // define it, and the bar height stays 0.
                    final int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                    if (resId > 0) {
                        try {
                            navigationBarHeight = resources.getDimensionPixelSize(resId);
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Same name lookup for the status bar; a missing resource keeps the previous
                // value, 0 at first.
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    try {
                        statusBarHeight = resources.getDimensionPixelSize(resourceId);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // If the first lookup throws, toolbarHeight isn't read either.
                    // getDimensionPixelSize rounds while getDimensionPixelOffset truncates, so 2.6
                    // px gives a button size of 3 but a height of 2.
                    toolbarButtonSize = resources.getDimensionPixelSize(R.dimen._ToolbarButtonSize);
                    toolbarHeight = resources.getDimensionPixelOffset(R.dimen._ToolbarHeight);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                TypedArray progresBarSize = null;
                try {
                    // Minimum height declared by the platform's large progress bar style, 0 if
                    // that style sets none.
                    progresBarSize = context.obtainStyledAttributes(android.R.style.Widget_ProgressBar_Large, new int[]{android.R.attr.minHeight});
                    if (progresBarSize != null) {
                        progressMinHeight = progresBarSize.getDimensionPixelSize(0, 0);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (progresBarSize != null) {
                    try {
                        progresBarSize.recycle();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                final DisplayMetrics metrics = resources.getDisplayMetrics();
                if (metrics != null) {
                    densityDpi = metrics.densityDpi;
                    screenHeight = metrics.heightPixels;
                    screenWidth = metrics.widthPixels;
                    density = metrics.density;
                    // isPortrait is false for square or undefined orientation, which takes the
                    // landscape branch. E.g. heightPixels 1794 plus a 126 px bar gives
                    // screenHeight 1920.
                    if (isPortrait(context)) {
                        navBarWidth = 0;
                        navBarHeight = navigationBarHeight;
                        screenHeight += navBarHeight;
                    } else {
                        navBarHeight = 0;
                        navBarWidth = navigationBarHeight;
                        screenWidth += navBarWidth;
                    }
                    // Tablets get 6 columns and reserve the action bar height; phones get 4 and
                    // reserve nothing. isTablet reads the densityDpi and screen sizes stored just
                    // above.
                    final int spanCount, actionHeight;
                    if (isTablet(context)) {
                        spanCount = 6;
                        actionHeight = actionBarHeight;
                    } else {
                        spanCount = 4;
                        actionHeight = 0;
                    }
                    // One dp in whole pixels, truncated: density 2.625 gives a 2 px margin.
                    final int margin = (int) density;
                    defaultGridSpanCount = spanCount;
                    defaultThumbnailMargin = margin;
                    // Cell size is the shorter screen side minus both outer margins and the
                    // reserved height, split across the columns, minus each cell's own two
                    // margins. E.g. a 1080x1920 phone at density 3: (1080 - 6 - 0) / 4 = 268 after
                    // integer division, minus 6 gives 262 px.
                    defaultThumbnailSize = (Math.min(screenHeight, screenWidth) - 2 * margin - actionHeight) / defaultGridSpanCount - 2 * defaultThumbnailMargin;
                }
            }
        }
    }

    /**
     * Formats a count of seconds as HH:MM:SS with each field padded to two digits: 3725 gives
     * 01:02:05, and 360000 gives 100:00:00 since hours aren't capped. In locales with their own
     * digits, those digits are used.
     */
    public static String formatDuration(final long total) {
        final int hours = (int) (total / 3600L);
        final long remainder = total - hours * 3600;
        final int mins = (int) (remainder / 60L);
        final int secs = (int) (remainder - mins * 60);
        String duration = null;
        try {
            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, secs);
        } catch (IllegalFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * Formats epoch milliseconds with the given pattern; a null zone means UTC here, while
     * parseTimestamp and formatDate fall back to the device zone. Returns null when the pattern is
     * invalid.
     */
    public static String formatTimestamp(long milliseconds, final String dateFormat, final TimeZone timeZone) {
        return formatDate(new Date(milliseconds), dateFormat, timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone);
    }

    /**
     * Builds the app's folder tree on external storage and reports through the listener whether
     * the data folder is usable. A later call made after permission is granted, even with a null
     * listener, notifies the listener stored by an earlier call.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
    public static void initStorage(final Context context, final StorageListener listener) {
        // Cleared first so a pending or failed call never leaves an earlier success in place.
        hasAppDataPath = false;
        if (context != null) {
            if (listener != null) {
                storageListener = listener;
            }
            boolean success = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    // The context must be an Activity here or the cast throws. Read and write
                    // permission are requested with code 1001, and until a later call nothing is
                    // created and the listener isn't notified.
                    android.support.v4.app.ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                }
            }
            if (success) {
                externalDir = Environment.getExternalStorageDirectory();
                try {
                    // The public movie and picture folders are made whether or not storage is
                    // mounted, and their paths are kept even when the app paths are cleared below.
                    File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    if (publicDirectory != null) {
                        publicMoviesPath = publicDirectory.getAbsolutePath();
                        if (!publicDirectory.exists()) {
                            publicDirectory.mkdirs();
                        }
                    }
                    publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (publicDirectory != null) {
                        publicPicturesPath = publicDirectory.getAbsolutePath();
                        if (!publicDirectory.exists()) {
                            publicDirectory.mkdirs();
                        }
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                boolean hasSdCard = false;
                if (externalDir != null) {
                    String state = Environment.getExternalStorageState();
                    if (state != null) {
                        hasSdCard = state.equals(Environment.MEDIA_MOUNTED);
                    }
                    if (hasSdCard) {
                        final String absolutePath = externalDir.getPath();
                        if (absolutePath != null) {
                            final String sdCardPath = absolutePath + File.separator;
                            // The layout is <storage>/Android/data/<package>/ with a .cache
                            // subfolder, each holding an empty .nomedia file, which tells the
                            // media scanner to skip that folder.
                            appPackagePath = sdCardPath + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
                            cachePath = appPackagePath + ".cache" + File.separator;
                            appDataPath = appPackagePath;
                            try {
                                File directory = new File(appPackagePath);
                                if (!directory.exists()) {
                                    directory.mkdirs();
                                }
                                if (directory.exists()) {
                                    directory = new File(appPackagePath + ".nomedia");
                                    if (!directory.exists()) {
                                        directory.createNewFile();
                                    }
                                    directory = new File(cachePath);
                                    if (!directory.exists()) {
                                        directory.mkdirs();
                                    }
                                    if (directory.exists()) {
                                        directory = new File(cachePath + ".nomedia");
                                        if (!directory.exists()) {
                                            directory.createNewFile();
                                        }
                                    }
                                }
                                // appDataPath equals appPackagePath, so this checks the same
                                // folder again; hasAppDataPath is set only here, and stays false
                                // when the folder couldn't be made.
                                directory = new File(appDataPath);
                                if (!directory.exists()) {
                                    directory.mkdirs();
                                }
                                if (directory.exists()) {
                                    hasAppDataPath = true;
                                    directory = new File(appDataPath + ".nomedia");
                                    if (!directory.exists()) {
                                        directory.createNewFile();
                                    }
                                }
                            } catch (IOException | NullPointerException | SecurityException e) {
                                e.printStackTrace();
                            }
                        } else {
                            hasSdCard = false;
                        }
                    }
                }
                // Empty strings rather than null, so the length checks in createDatabase and
                // openDatabase treat storage as absent.
                if (!hasSdCard) {
                    externalDir = null;
                    appPackagePath = cachePath = appDataPath = "";
                }
                // The listener receives a Boolean and is then dropped, so each notification needs
                // a listener passed in again.
                if (storageListener != null) {
                    storageListener.onReady(hasAppDataPath);
                    storageListener = null;
                }
            }
        }
    }

    /**
     * A screen counts as a tablet when its longer side exceeds 800 dp, taken as screen pixels,
     * navigation bar included, divided by density. E.g. 2560x1600 at density 2 gives 1280 dp, a
     * tablet; 1920x1080 at density 3 gives 640 dp, a phone.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge;
        if (densityDpi == 0) {
            loadDeviceMetrics(context);
        }
        if ((densityDpi > 0 ? Math.max(screenHeight, screenWidth) / density : 0) > 800) {
            xlarge = true;
        } else {
            xlarge = false;
        }
        return xlarge;
    }

    /**
     * Shows a modal dialog with one Cancel button; an explicit message wins over messageId, and
     * with neither the dialog shows no text.
     */
    public static void showMessage(final Activity activity, String message, final int messageId) {
        if (activity != null) {
            if (message == null) {
                if (messageId > 0) {
                    message = activity.getString(messageId);
                } else {
                    message = null;
                }
            }
            showDialog(activity, null, message, -1, null);
        }
    }

    /**
     * Modal dialog whose Exit button calls runStage(1) on a MainActivityBase and finishes any
     * other activity.
     */
    public static void showExitDialog(final Activity activity, final String title, final String message) {
        if (activity != null) {
            showDialog(activity, title, message, R.string._Exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity instanceof MainActivityBase) {
                        ((MainActivityBase) activity).runStage(1);
                    } else {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Runs one SQL statement against the app database, creating the file if needed; this is the
     * only public method reaching createDatabase. On failure with an Activity, showExit wins over
     * showError, and the text is the SQLite message or the _ErrorTableCreate string. If the
     * database can't be created and showError is set, createDatabase shows its own dialog as well.
     */
    public static boolean createTable(final Context context, final String sql, final boolean showError, final boolean showExit) {
        boolean success = false;
        if (context != null && sql != null) {
            final SQLiteDatabase database = createDatabase(context, null, showError);
            String error = null;
            if (database != null) {
                try {
                    database.execSQL(sql);
                    success = true;
                } catch (SQLiteException e) {
                    success = false;
                    e.printStackTrace();
                    error = e.getLocalizedMessage();
                }
                // Each helper opens and closes its own connection per call, so no connection is
                // kept between calls.
                database.close();
            } else {
                success = false;
            }
            if (!success && context instanceof Activity) {
                final Activity activity = (Activity) context;
                if (showExit) {
                    showExitDialog(activity, error == null ? context.getString(R.string._ErrorTableCreate) : error, null);
                } else if (showError) {
                    showMessage(activity, error, R.string._ErrorTableCreate);
                }
            }
        }
        return success;
    }

    /**
     * Inserts one row and returns its row id, or -1 on failure; SQLiteDatabase.insert reports its
     * own errors as -1 instead of throwing. An Activity sees a dialog for a failed open and
     * another for the failed insert, so a failed open shows two.
     */
    public static long insertRecord(final Context context, final String table, final ContentValues contentValues) {
        long id = -1;
        if (context != null && table != null && contentValues != null) {
            final SQLiteDatabase database = openDatabase(context, null, 0, true);
            String error = null;
            if (database != null) {
                try {
                    id = database.insert(table, null, contentValues);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    error = e.getLocalizedMessage();
                }
                database.close();
            }
            if (id <= 0 && context instanceof Activity) {
                showMessage((Activity) context, error, R.string._ErrorRecordInsert);
            }
        }
        return id;
    }

    /**
     * Inflates with root's context, so the view gets root's theme and layout params; returns null
     * for a non-positive id, a null root or an inflate error. With attachToRoot true,
     * LayoutInflater returns root rather than the new view.
     */
    public static View inflateView(final int resource, final ViewGroup root, final boolean attachToRoot) {
        View resourceView = null;
        if (resource > 0 && root != null) {
            final Context context = root.getContext();
            if (context != null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                if (inflater != null) {
                    try {
                        resourceView = inflater.inflate(resource, root, attachToRoot);
                    } catch (InflateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return resourceView;
    }

    /**
     * The parent must be a ViewGroup or the cast throws; a view without a parent is left alone.
     */
    public static void removeFromParent(final View view) {
        if (view != null) {
            final ViewGroup group = (ViewGroup) view.getParent();
            if (group != null) {
                group.removeView(view);
            }
        }
    }

    /**
     * Returns the manifest's versionName for this package, or null when it can't be read or isn't
     * set.
     */
    public static String getAppVersion(final Context context) {
        String appVersion = null;
        if (context != null) {
            final PackageManager manager = context.getPackageManager();
            if (manager != null) {
                final String appPackage = context.getPackageName();
                if (appPackage != null) {
                    try {
                        final PackageInfo packageInfo = manager.getPackageInfo(appPackage, 0);
                        if (packageInfo != null) {
                            appVersion = packageInfo.versionName;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return appVersion;
    }

    /**
     * Finds a string resource by its name in the app's package; an unknown name gives id 0 and a
     * null result.
     */
    public static String getStringResource(final Context context, final String resourceName) {
        String resourceValue = null;
        if (context != null && resourceName != null) {
            final Resources resources = context.getResources();
            if (resources != null) {
                final int resourceId = resources.getIdentifier(resourceName, "string", context.getPackageName());
                if (resourceId > 0) {
                    resourceValue = context.getString(resourceId);
                }
            }
        }
        return resourceValue;
    }

    /**
     * id is fixed at -1, so the first branch runs and every row of the table is deleted. Returns
     * true only if at least one row was removed, so an already empty table gives false.
     */
    public static boolean deleteRecords(final Context context, final String table) {
        final long id = -1;
        boolean success = false;
        if (context != null && table != null) {
            final SQLiteDatabase database = openDatabase(context, null, 0, false);
            if (database != null) {
                try {
                    if (id < 0) {
                        success = database.delete(table, null, null) > 0;
                    } else {
                        success = database.delete(table, "ID=?", new String[]{String.valueOf(id)}) > 0;
                    }
                } catch (SQLiteException e) {
                    success = false;
                    e.printStackTrace();
                }
                database.close();
            }
        }
        return success;
    }

    /**
     * Updates the row whose ID column equals id, so the table needs a column named ID. Returns
     * true only when a row changed, so an unknown id gives false. The dialog shows only with
     * showError and an Activity, and openDatabase may already have shown its own.
     */
    public static boolean updateRecord(final Context context, final String table, final ContentValues contentValues, final long id, final boolean showError) {
        if (context != null && table != null && contentValues != null) {
            final SQLiteDatabase database = openDatabase(context, null, 0, showError);
            boolean success = false;
            String error = null;
            if (database != null) {
                try {
                    success = database.update(table, contentValues, "ID=?", new String[]{String.valueOf(id)}) > 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    error = e.getLocalizedMessage();
                }
                database.close();
            }
            if (showError && !success && context instanceof Activity) {
                showMessage((Activity) context, error, R.string._ErrorRecordUpdate);
            }
            return success;
        }
        return false;
    }

    /**
     * Returns the field as trimmed text, or null when data is null or the field is missing;
     * org.json's getString turns numbers and booleans into text, so 5 gives "5".
     */
    public static String getString(final JSONObject data, final String name) {
        String value = null;
        if (data != null) {
            try {
                final String temp = data.getString(name);
                if (temp != null) {
                    value = temp.trim();
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Used by formatTimestamp; a null or blank pattern means "yyyy-MM-dd HH:mm:ss Z", a null zone
     * means the device zone, and an invalid pattern gives null.
     */
    private static String formatDate(final Date date, final String dateFormat, final TimeZone timeZone) {
        String dateString = null;
        try {
            String format = dateFormat == null || dateFormat.trim().length() == 0 ? "yyyy-MM-dd HH:mm:ss Z" : dateFormat;
            final SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.getDefault());
            dateFormatter.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
            dateString = dateFormatter.format(date);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Reads the field as text and parses it as a whole number, so 42 and "42" both give 42, while
     * 4.2, text or a missing field give 0.
     */
    public static int getInt(final JSONObject data, final String name) {
        int value = 0;
        if (data != null) {
            try {
                final String temp = data.getString(name);
                if (temp != null) {
                    value = Integer.valueOf(temp);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Opens or creates the app database under appPackagePath once initStorage has confirmed the
     * folder. The name argument is replaced by the package name from its last dot on, dot
     * included: package "a.b.notes" gives ".notes", so the file is <appPackagePath>.notes.db.
     */
    private static SQLiteDatabase createDatabase(final Context context, String name, final boolean showError) {
        SQLiteDatabase database = null;
        if (context != null) {
            String error = null;
            if (hasAppDataPath && appPackagePath != null && appPackagePath.length() > 0) {
                try {
                    final String packageName = context.getPackageName();
                    if (packageName != null) {
                        // Database is named after the last segment of the package name
                        final int dotIndex = packageName.lastIndexOf('.');
                        name = dotIndex >= 0 ? packageName.substring(dotIndex) : packageName;
                        error = null;
                    }
                    if (name != null) {
                        database = openDatabase(context, name, SQLiteDatabase.CREATE_IF_NECESSARY, showError);
                        // Recorded even when the open failed, so later name-less opens try the
                        // same path.
                        databaseFile = new File(appPackagePath, name + ".db");
                    }
                } catch (IndexOutOfBoundsException | NullPointerException e) {
                    e.printStackTrace();
                    error = e.getLocalizedMessage();
                }
            }
            if (showError && database == null && context instanceof Activity) {
                showMessage((Activity) context, error, R.string._ErrorDatabaseCreate);
            }
        }
        return database;
    }

    /**
     * Resolves the path from a name, as <appPackagePath><name>.db once storage is ready or the
     * bare name otherwise, or else from databaseFile; with neither, nothing is opened. Flags 0
     * opens an existing file read-write, so callers passing 0 fail until createDatabase has made
     * the file.
     */
    private static SQLiteDatabase openDatabase(final Context context, String name, int flags, final boolean showError) {
        String error = null;
        SQLiteDatabase database = null;
        if (context != null) {
            String databasePath = null;
            if (name != null) {
                name = name.trim();
                databasePath = name;
                if (hasAppDataPath && appPackagePath != null && appPackagePath.length() > 0 && name != null && name.length() > 0) {
                    databasePath = appPackagePath + name + ".db";
                }
            } else if (databaseFile != null) {
                databasePath = databaseFile.getPath();
            }
            if (databasePath != null) {
                // Localized collators are skipped on every open, and write-ahead logging is added
                // from Jelly Bean on, which lets reads run alongside a write.
                flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    flags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
                }
                try {
                    database = SQLiteDatabase.openDatabase(databasePath, null, flags);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    error = e.getLocalizedMessage();
                }
            }
            if (showError && database == null && context instanceof Activity) {
                showMessage((Activity) context, error, R.string._ErrorDatabaseOpen);
            }
        }
        return database;
    }

    /**
     * A null title shows empty text. A non-positive buttonTextId uses _Cancel, and without a
     * listener the button only dismisses the dialog.
     */
    private static void showDialog(final Activity activity, final String title, final String message, final int buttonTextId, final DialogInterface.OnClickListener onButtonClick) {
        if (activity != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            try {
                if (message != null && message.length() > 0) {
                    builder.setMessage(message);
                }
                // Not cancelable, so the back key and outside taps are ignored and the single
                // button is the only way out.
                builder.setCancelable(false);
                builder.setTitle(title == null ? "" : title);
                builder.setPositiveButton(buttonTextId > 0 ? buttonTextId : R.string._Cancel, onButtonClick == null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                } : onButtonClick);
                // The builder is filled on the calling thread but shown on the activity's UI
                // thread, so showMessage and showExitDialog can be called from background threads.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a raw query on the app database and hands each row's Cursor, typed as Object, to
     * rowReader.readRow in order. The Cursor is closed afterward, so the reader must copy values
     * out. The result is the reader's own count, so a failed query still returns it; -1 means null
     * inputs or canRead returned false.
     */
    public static int queryRows(final Context context, final String query, final RowReader rowReader) {
        int rowCount = -1;
        if (context != null && query != null && rowReader != null && rowReader.canRead()) {
            final SQLiteDatabase database = openDatabase(context, null, 0, false);
            if (database != null) {
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(query, null);
                    // moveToNext starts before the first row, so every row is read, and an empty
                    // result never calls readRow.
                    while (cursor.moveToNext()) {
                        rowReader.readRow(cursor);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
            rowCount = rowReader.getRowCount();
        }
        return rowCount;
    }

    /**
     * Modal yes/no dialog with the message as its title; both buttons call the same listener,
     * which tells them apart by its which argument, BUTTON_NEGATIVE or BUTTON_POSITIVE.
     * Non-positive ids fall back to _No and _Yes, and unlike showDialog it shows on the calling
     * thread.
     */
    public static void showConfirmDialog(final Context context, final String message,
                                         final int noTitle, final int yesTitle, final DialogInterface.OnClickListener onCallback) {
        if (context != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            try {
                builder.setTitle(message == null ? "" : message);
                builder.setCancelable(false);
                builder.setNegativeButton(noTitle > 0 ? noTitle : R.string._No, onCallback);
                builder.setPositiveButton(yesTitle > 0 ? yesTitle : R.string._Yes, onCallback);
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the current drawable so the tint list works on every API level, then puts the wrapper
     * back on the view, since the view draws whatever drawable it holds.
     */
    public static void tintImage(final ImageView imageView, final ColorStateList colors) {
        if (imageView != null && colors != null) {
            final Drawable drawable = DrawableCompat.wrap(imageView.getDrawable());
            if (drawable != null) {
                DrawableCompat.setTintList(drawable, colors);
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Works only on the app-local LocalBroadcastManager; unregistering a receiver that was never
     * registered there does nothing.
     */
    public static void unregisterReceiver(Context context, final BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            if (manager != null) {
                // Drop every registration of the receiver and any action left without receivers
                manager.unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Registers for one action on the in-process LocalBroadcastManager, so only sendBroadcast
     * calls in this app reach it; registering the same receiver twice delivers each broadcast
     * twice, and one unregisterReceiver call removes both.
     */
    public static void registerReceiver(Context context, final BroadcastReceiver receiver, final String action) {
        if (context != null && receiver != null && action != null) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            if (manager != null) {
                manager.registerReceiver(receiver, new IntentFilter(action));
            }
        }
    }

    /**
     * Queues the intent for receivers added through registerReceiver; they run later on the main
     * thread, not inside this call.
     */
    public static void sendBroadcast(Context context, final Intent intent) {
        if (context != null) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            if (manager != null) {
                manager.sendBroadcast(intent);
            }
        }
    }

    /**
     * An interrupt ends the sleep early; the exception is printed and the method returns normally,
     * with the thread's interrupt status cleared.
     */
    public static void sleep(final long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for ORIENTATION_PORTRAIT; landscape, square or undefined orientation and a null
     * context all give false.
     */
    public static boolean isPortrait(final Context context) {
        boolean isPortrait = false;
        if (context != null) {
            final Resources resources = context.getResources();
            if (resources != null) {
                final Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
                }
            }
        }
        return isPortrait;
    }

    /**
     * Same lookup as getInt but parsed as a float, so 4.2 gives 4.2f, while text or a missing
     * field give 0.
     */
    public static float getFloat(final JSONObject data, final String name) {
        float value = 0f;
        if (data != null) {
            try {
                final String temp = data.getString(name);
                if (temp != null) {
                    value = Float.valueOf(temp);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Callback for initStorage; result is a Boolean that is true when the app data folder exists.
     */
    public interface StorageListener {
        void onReady(Object result);
    }

    /**
     * Used by queryRows: canRead gates the query, readRow receives each row's Cursor, and
     * getRowCount supplies queryRows' return value.
     */
    public interface RowReader {
        boolean canRead();

        void readRow(Object row);

        int getRowCount();
    }

}
