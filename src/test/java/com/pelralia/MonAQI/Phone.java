/*
 * Stands in for the device that MonAQI runs on in Robolectric tests, and drives the app as a user
 * would. A test sets up readings, favourites and a location fix before launch, because the app
 * reads them as it starts. Every later action (click, back, swipeTo, touch) ends in settle. settle
 * is the one clock: it hands started-service intents to the AppService built in the constructor,
 * advances the main looper, draws frames and waits for the AsyncTask pool. The readings server and
 * its file are static, shared by every Phone in the test process.
 */
package com.pelralia.MonAQI;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import com.pelralia.MTLib.AppUtils;

import dataserver.DataServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the phone that MonAQI runs on, inside Robolectric: mounted external storage, the runtime
 * permissions the app asks for granted as a user would, the location providers on (with a fix when
 * one is given), the system's side of starting and binding a service, and the launcher's start of
 * the activity that the manifest names. settle() runs the main looper and the background tasks
 * until the screen is still.
 */
public final class Phone {
    /**
     * Storage, permissions, location and service binding are all set up on this application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch, or built and assigned by a test itself as LeaveDuringStartTest does; every
     * window helper reads from it, so it must be set first.
     */
    public ActivityController<? extends Activity> controller;
    /**
     * The services that settle can hand started intents to; only the AppService built in the
     * constructor is added.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Every intent the app passed to startService, in order, as settle records them.
     */
    public final List<Intent> startedServices = new ArrayList<>();

    /**
     * Static, so the server starts once per test process; later calls to readings only rewrite its
     * file.
     */
    private static DataServer dataServer;
    private static File readingsFile;

    /** Serves these readings lines (see DataServer) from a loopback port, and points the app at it. */
    public static void readings(String... lines) throws IOException {
        // Only on the first call: creates the file, starts the server on it, and sets the system
        // properties that point the app at the Hong Kong and Taiwan sources.
        if (dataServer == null) {
            readingsFile = File.createTempFile("readings", ".txt");
            readingsFile.deleteOnExit();
            dataServer = DataServer.start(readingsFile, 0);
            System.setProperty("monaqi.hk.url", dataServer.hkUrl());
            System.setProperty("monaqi.tw.url", dataServer.twUrl());
        }
        // The lines are joined with newlines and written as UTF-8, so non-ASCII site names reach
        // the server as written.
        Files.write(readingsFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts the favourites saved through this Phone, so their sequence numbers run 1, 2, 3 in
     * call order.
     */
    private int favourites;

    /**
     * A favourite saved earlier, as the favourites manager saves it (numbered in order, reading on
     * its own): country 1 for Hong Kong, 2 for Taiwan, with the site's keys.
     */
    public FavoriteItem favourite(int country, String district, String site) {
        // Storage and the table are set up on every call, so the first insert finds them.
        AppUtils.initStorage(app, null);
        AppUtils.createTable(app, FavoriteItem.createTableSql(), false, false);
        final FavoriteItem item = new FavoriteItem(app, "AppService_Action", country, district, site);
        item.sequence = ++favourites;
        item.setAutoConnect(true);
        item.insert();
        item.disconnectSession();
        return item;
    }

    public Phone() {
        // Storage is mounted by default; a test that needs it unmounted sets that after
        // construction.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granting these before launch means the app finds them already held and asks the user
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is on both system-wide and for each provider, so requests for updates succeed;
        // a fix only arrives through locate.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The system creates AppService when the app starts or binds it, and hands its binder on.
        final Intent serviceIntent = new Intent(app, AppService.class);
        // One instance is created here, and the binder from its onBind is registered, so the app's
        // bindService for this intent connects to this same instance. settle delivers startService
        // intents to it as well.
        final ServiceController<AppService> service = Robolectric.buildService(AppService.class, serviceIntent).create();
        services.add(service);
        final IBinder binder = service.get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, new ComponentName(app, AppService.class), binder);
    }

    /** A location fix at the given place, from the GPS provider. */
    public void locate(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Starts the activity that the manifest names for the launcher, and waits for the screen. */
    @SuppressWarnings("unchecked")
    public Activity launch() throws ClassNotFoundException {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // The activity class comes from the manifest's launcher entry, not from a fixed name, so
        // the test starts what a launcher would.
        final Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start and resume before settle lets the start's work finish.
        controller = Robolectric.buildActivity(launcher, main).setup();
        settle();
        return controller.get();
    }

    public Activity activity() {
        return controller.get();
    }

    /** Runs the main looper, the started services and the background tasks until all is still. */
    public void settle() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Each step advances the looper clock by 100 ms. The loop ends after 30 steps in a row
        // that end idle with no pool task running, or after 600 steps, about 60 s of looper time.
        for (int step = 0; step < 600 && quiet < 30; step++) {
            Intent started;
            // ArrayList.add always returns true, so the add in the condition only records the
            // intent; the loop ends when no started intent is left.
            while ((started = shadowOf(app).getNextStartedService()) != null && startedServices.add(started))
                for (ServiceController<?> service : services)
                    if (started.getComponent() != null && started.getComponent().getClassName().equals(service.get().getClass().getName()))
                        service.startCommand(0, step + 1);
            looper.idleFor(Duration.ofMillis(100));
            frame();
            // Background tasks run on real threads, so this waits in real time, up to 10 s per
            // step, until the pool has nothing active or queued.
            final long deadline = System.currentTimeMillis() + 10000;
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline)
                pause(5);
            // Then idle runs what those tasks posted back to the main thread.
            looper.idle();
            quiet = looper.isIdle() && pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    private Bitmap frameBitmap;

    /** Draws the window as the display does each frame, so that scrolls and view animations advance. */
    private void frame() {
        // There is nothing to draw before an activity is set or before its window has a size.
        if (controller == null || root().getWidth() <= 0 || root().getHeight() <= 0) return;
        // The bitmap is reused for each frame and only made again when the window's size changes.
        if (frameBitmap == null || frameBitmap.getWidth() != root().getWidth() || frameBitmap.getHeight() != root().getHeight())
            frameBitmap = Bitmap.createBitmap(root().getWidth(), root().getHeight(), Bitmap.Config.ARGB_8888);
        root().draw(new Canvas(frameBitmap));
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // sleep clears the interrupt flag, so it is set again for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    /** Moves the dashboard to the page given, as a swipe does. */
    public void swipeTo(int page) {
        ((android.support.v4.view.ViewPager) view(R.id.vpgrDashboard)).setCurrentItem(page);
        settle();
    }

    /** The dashboard page on screen. */
    public DetailsFragment page() {
        final AppMain main = (AppMain) activity();
        // getAt with the pager's index gives the device on screen; the page's fragment is the one
        // whose dataModel is that same object.
        final com.pelralia.MTLib.Device shown = main.service.getAt(((android.support.v4.view.ViewPager) view(R.id.vpgrDashboard)).getCurrentItem());
        // Pages are child fragments of the top-level fragments, so both levels are searched.
        for (android.support.v4.app.Fragment dashboard : main.getSupportFragmentManager().getFragments())
            for (android.support.v4.app.Fragment fragment : dashboard.getChildFragmentManager().getFragments())
                if (fragment instanceof DetailsFragment && ((DetailsFragment) fragment).dataModel == shown) return (DetailsFragment) fragment;
        // With no matching fragment this is null, and pageText and clickOnPage fail on it.
        return null;
    }

    /** The text of a view on the dashboard page on screen. */
    public String pageText(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    public void clickOnPage(int id) {
        page().getView().findViewById(id).performClick();
        settle();
    }

    /** True while a progress overlay is on screen. */
    public boolean busy() {
        return busy(root());
    }

    private static boolean busy(View view) {
        // The bar is found by its MTLib id anywhere in the tree, and counts only while its parent
        // and that parent's ancestors are visible.
        if (view.getId() == com.pelralia.MTLib.R.id._prgbMsgProcessing && ((View) view.getParent()).isShown()) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (busy(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** Lets the given real time pass (the app's java.util.Timer tasks run in real time), then settles. */
    public void wait(int seconds) {
        // wait(16) sleeps in 200 ms slices, about 80 of them, and idles the main looper after
        // each, so what the timer threads post runs in turn; settle then finishes the rest.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            pause(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    public View root() {
        return activity().getWindow().getDecorView();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment; an id not in the window gives null, which tests use to check that a screen
        // has gone.
        return (T) activity().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        settle();
    }

    public void back() {
        activity().onBackPressed();
        settle();
    }

    public Dialog dialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and only while it is showing, so a dismissed dialog
        // reads as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts on screen (not those scrolled out of it), in layout order: the window's, then a showing dialog's. */
    public List<String> texts() {
        final List<String> texts = new ArrayList<>();
        collect(root(), texts);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is hidden, or has no part inside the window, is skipped along with its
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are left out.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the window into a PNG (native graphics). */
    public void screenshot(File file) throws IOException {
        final View root = root();
        // Width and height are at least 1 because createBitmap rejects a zero size, which the
        // window has before layout.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The phone's alert sounds: its media store holds these titles (in this order) as ringtones in
     * the internal volume, and the media player can play each of them.
     */
    public void alertSounds(String... titles) {
        // Static, because Robolectric constructs the provider itself; it must be set before the
        // provider is created.
        AlertSounds.titles = titles;
        // Registered under the media store's authority, so the app's MediaStore queries reach it.
        Robolectric.buildContentProvider(AlertSounds.class).create(android.provider.MediaStore.AUTHORITY);
        // Row i gets id i + 1, as the provider numbers them. Each gets media info with a 2000 ms
        // duration, so the shadow media player can prepare and play it.
        for (int i = 0; i < titles.length; i++)
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                    android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, i + 1)),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        // The system's ringtone player, which plays a Ringtone once its own player is gone.
        final Object audio = org.robolectric.util.ReflectionHelpers.callStaticMethod(android.media.AudioManager.class, "getService");
        final android.media.IRingtonePlayer player = (android.media.IRingtonePlayer) java.lang.reflect.Proxy.newProxyInstance(
                android.media.IRingtonePlayer.class.getClassLoader(), new Class<?>[] {android.media.IRingtonePlayer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // play's second argument is the sound's Uri, which is recorded; stop
                        // clears it, and isPlaying reports whether one is recorded.
                        case "play": case "playWithVolumeShaping": soundPlaying = (android.net.Uri) args[1]; return null;
                        case "stop": soundPlaying = null; return null;
                        case "isPlaying": return soundPlaying != null;
                        // Other methods do nothing; a boolean result is answered with false,
                        // because a proxy returning null for a primitive result throws.
                        default: return method.getReturnType() == boolean.class ? (Object) false : null;
                    }
                });
        // AudioManager keeps its service in the static sService, so replacing it makes
        // AudioManager hand out the fake ringtone player while every other call reaches the real
        // service.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.media.AudioManager.class, "sService", java.lang.reflect.Proxy.newProxyInstance(
                android.media.IAudioService.class.getClassLoader(), new Class<?>[] {android.media.IAudioService.class},
                (proxy, method, args) -> method.getName().equals("getRingtonePlayer") ? player : method.invoke(audio, args)));
    }

    /** The sound that the system's ringtone player plays now, or null. */
    public android.net.Uri soundPlaying;

    /** A finger tapping the view at (x, y) of the view. */
    public void tap(View view, float x, float y) {
        touch(view, x, y, 0, 0, 0);
    }

    /**
     * A finger on the screen: down at (x, y) of the view, held for holdMs, then moved by (dx, dy)
     * in small steps, and lifted; then the screen settles.
     */
    public void touch(View view, float x, float y, long holdMs, float dx, float dy) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        // In window coordinates: the view's place in the window plus the point within the view.
        final float startX = at[0] + x, startY = at[1] + y;
        // All events of the gesture share this down time, as one gesture's events do.
        final long down = android.os.SystemClock.uptimeMillis();
        activity().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, startX, startY, 0));
        // Holding advances the looper clock by holdMs with the finger down, so a long-press
        // timeout can fire; with 0, none fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // Twenty moves, each a twentieth of the way and 20 ms apart, or none when dx and dy are
        // both 0: with dy 240, y grows by 12 px each move.
        for (int step = 1; (dx != 0 || dy != 0) && step <= 20; step++) {
            activity().dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, startX + dx * step / 20, startY + dy * step / 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The finger lifts exactly at the end point.
        activity().dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, startX + dx, startY + dy, 0));
        settle();
    }

    /** The media store part that answers for the alert sounds (rows numbered 1..n in the internal volume). */
    public static final class AlertSounds extends android.content.ContentProvider {
        static String[] titles = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Without a projection, the cursor has the _id and title columns.
            final android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection == null ? new String[] {"_id", "title"} : projection);
            final String internal = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
            // Any uri outside the internal audio table gets an empty cursor.
            if (!uri.toString().startsWith(internal)) return cursor;
            // The table's own uri lists every row; a longer uri selects the row whose id is its
            // last segment.
            final String one = uri.toString().equals(internal) ? null : uri.getLastPathSegment();
            for (int i = 0; i < titles.length; i++) {
                // With two titles, a uri ending in 2 yields only the second title, with _id 2.
                if (one != null && !one.equals(String.valueOf(i + 1))) continue;
                final Object[] row = new Object[cursor.getColumnCount()];
                for (int c = 0; c < row.length; c++) {
                    final String column = cursor.getColumnName(c);
                    // Columns are filled by name: _id as a long, title, title_key as the
                    // lower-cased title, any is_ flag as 1, and null for all others.
                    row[c] = column.equals("_id") ? (Object) (long) (i + 1) : column.equals("title") ? titles[i]
                            : column.equals("title_key") ? titles[i].toLowerCase() : column.startsWith("is_") ? (Object) 1 : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "audio/ogg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
