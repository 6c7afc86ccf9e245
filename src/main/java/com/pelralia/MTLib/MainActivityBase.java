/*
 * Runs an app's startup, main screen chrome and exit sequence as an abstract AppCompat activity
 * that subclasses configure through protected fields. Many of those fields are read in onCreate,
 * so they must be set before it runs. onCreate applies window flags, defaults and a splash layout.
 * onPostCreate either requests missing runtime permissions or schedules setupMainLayout, which
 * swaps the splash for the main layout and wires the toolbar, drawer, side menu and processing
 * overlay. Exit goes through runStage: stage 1 starts StepTask and a splash fade, stage 2 runs on
 * a worker thread, and stage 3 finishes once taskCount reaches zero.
 */
package com.pelralia.MTLib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public abstract class MainActivityBase extends android.support.v7.app.AppCompatActivity {
    // Each setupMainLayout call decrements initCounter, and only the call that brings it to zero
    // builds the layout; with the default of 3 from onCreate, the third call does the work.
    // taskCount is the number of stage 3 calls runStage needs before finish(). Its default of 2
    // covers StepTask's onPostExecute and the end of the splash fade.
    protected int initCounter,
        taskCount;

    // A startDelay of 0 makes scheduleSetup wait 3000 ms, and a splashDuration of 0 gives a 1500
    // ms fade. currentId is persisted by savePreferences and restored in setupMainLayout, reading
    // -1 when it was never saved.
    protected long startDelay,
        splashDuration,
        currentId;

    // confirmExit routes exit through a dialog. started lets stage 1 run only once. startOnBoot
    // comes from the start intent and is persisted. hideBars turns on the app bar offset handling.
    // menuMinimized picks the side menu width and is persisted. canMoveToBack is what
    // shouldMoveToBack returns unless overridden. noStatusPadding keeps setFullScreen from padding
    // around transparent bars.
    protected boolean confirmExit,
        started,
        startOnBoot,
        hideBars,
        menuMinimized,
        canMoveToBack,
        noStatusPadding;

    protected int backgroundColor,
        navBarColor;              // Set this as the color you want the nav bar to appear on above Lollipop.

    // onCreate overwrites primaryColor from the app primary color resource. menuResId,
    // navHeaderResId and navMenuResId are inflated only when greater than 0. expandedMenuWidth and
    // minimizedMenuWidth are computed in setupMainLayout and onCreate, so values set beforehand
    // are replaced.
    protected int primaryColor,
        titleLayoutId,           // When 0, the mt_app_title layout is used; a negative value disables the custom title.
        splashLayoutId,          // When 0, the mt_app_splash layout is used.
        processingLayoutId,      // When 0, the mt_processing layout is used.
        mainLayoutRes,           // When 0, the master/detail or the navigation drawer layout is used.
        menuResId,
        navHeaderResId,
        navMenuResId,

        taskIconId,             // Resource ID of the Icon (in 'drawable') to be displayed in the TaskList View.
        expandedMenuWidth,
        minimizedMenuWidth;

    private int bottomBarBackground;

    // onPostCreate requests only the entries not yet granted; null or empty lets setup be
    // scheduled at once.
    protected String[] permissions; // Permissions requested on Android M and later.

    // Set in onCreate and cleared in onDestroy only while it still points at the activity being
    // destroyed. It serves as the context for dialogs, the drawer toggle and permission checks.
    public static MainActivityBase instance;

    private AppBarLayout appBar;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    FrameLayout contentLayout;
    private FrameLayout menuContainer,
        bottomBar;
    TextView subtitleView;
    private ViewGroup.LayoutParams bottomBarParams;
    private LinearLayout.LayoutParams menuLayoutParams;
    // Gets the first say on back presses and is hidden while the side menu width animates; it has
    // package visibility, so other classes in this package can set it.
    TutorialFragment activeFragment;

    // Becomes true near the end of onCreate; onConfigurationChanged re-expands the app bar only
    // after that.
    private boolean initialized;
    private int activeLayout;
    private FrameLayout progressContainer,
        processingView;
    // Tracks onResume and onPause; stage 1 of runStage shows the splash fade only while this is
    // true.
    boolean resumed;
    private ProgressBar progressBar,
        processingBar;
    private LinearLayout splashLogo;
    // While transitionView is set, back fades it out instead of leaving. transitionFadeListener
    // then removes it and clears the field, and configuration changes refresh it when it is a
    // CarouselFrame.
    private View pendingView,
        transitionView;
    private Rect splashBounds;

    //  PRIVATE AND PROTECTED MEMBERS
    //  -----------------------------

    protected final Handler handler = new Handler();

    // The offset is 0 when the app bar is fully expanded and falls to minus its scroll range when
    // collapsed. With hideBars and an action bar height of 168, an offset of -84 gives a content
    // bottom padding of 84 and a toolbar alpha of 0.5. At -168 the padding is 0 and the toolbar is
    // fully transparent.
    private final AppBarLayout.OnOffsetChangedListener offsetChangeListener = new AppBarLayout.OnOffsetChangedListener()
    {
        @Override public final void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffSet)
        {
            if (hideBars && contentLayout != null && toolbar != null) {
                final int fullPadding = AppUtils.actionBarHeight,
                    contentPadding = fullPadding + verticalOffSet;

                contentLayout.setPadding(0, 0, 0, contentPadding);
                toolbar.setAlpha((float) contentPadding / fullPadding);
            }
        }
    };

    // Bars become transparent when fullScreen or transparentSysBars is set, but never at KitKat
    // and below. Opaque bars get navBarColor on the navigation bar. Only transparent,
    // non-fullscreen bars take backgroundColor and inset padding. For example, false/true on
    // Lollipop+ gives the app bar top padding of the status bar height and the content bottom
    // padding of the nav bar height. false/false resets all these paddings to 0. A null window
    // falls back to getWindow().
    @SuppressWarnings("deprecation")
    public final void setFullScreen(final boolean fullScreen, final boolean transparentSysBars, android.view.Window window)
    {
        new StringBuilder("FullScreen........: ").append(String.valueOf(fullScreen)).append("\n").append(// DEBUG ONLY
            "* TransparentSysBars: ").append(String.valueOf(transparentSysBars)).append("\n").append(// DEBUG ONLY
            "* HasWindow.........: ").append(String.valueOf(window != null));                         // DEBUG ONLY
        if (window == null)
            window = getWindow();
        if (window != null)
        {
            boolean transparentBars = fullScreen;

            if (!transparentBars)
                transparentBars = transparentSysBars;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                transparentBars = false;

            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // The mask limits the change to these two flags, so other window flags stay set, such
            // as the lock-screen flags from onCreate.
            window.setFlags((transparentBars ? android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0) | (fullScreen ? android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN : 0), android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final View decorView = window.getDecorView();

                if (decorView != null) {
                    decorView.setBackgroundColor(backgroundColor);
                    // setSystemUiVisibility replaces the whole value, so the non-fullscreen branch
                    // also drops the hide and immersive flags left by an earlier fullscreen call.
                    decorView.setSystemUiVisibility(fullScreen
                        ? (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The bar color starts as navBarColor and the sizes at 0. Only the
                    // transparent, non-fullscreen branch changes them, so every other case removes
                    // padding added by an earlier call.
                    int statusBarColor = navBarColor;
                    int statusBarHeight = 0;
                    int navBarHeight = 0;
                    int navBarWidth = 0;

                    if (!transparentBars)
                        window.setNavigationBarColor(navBarColor);
                    else {
                        if (!fullScreen) {
                            statusBarColor = backgroundColor;
                            if (!noStatusPadding) {
                                statusBarHeight = AppUtils.statusBarHeight;
                                navBarWidth = AppUtils.navBarWidth;
                                navBarHeight = AppUtils.navBarHeight;
                            }
                        }
                    }
                    new StringBuilder("SetFullScreen:").append("\n* StatusBarHeight....: ").append(String.valueOf(statusBarHeight)).append("\n* " + "NavigationBarHeight: ").append(String.valueOf(navBarHeight)).append("\n* " + "NavigationBarWidth.: ").append(String.valueOf(navBarWidth)); // DEBUG ONLY
                    // The top padding moves the app bar content below the status bar area that the
                    // window draws under.
                    if (appBar != null) {
                        appBar.setBackgroundColor(statusBarColor);
                        appBar.setPadding(0, statusBarHeight, navBarWidth, 0);
                    }
                    if (toolbar != null)
                        toolbar.setBackgroundColor(statusBarColor);
                    // offsetChangeListener also writes the content bottom padding, so whichever
                    // runs last decides it.
                    if (contentLayout != null)
                        contentLayout.setPadding(0, 0, navBarWidth, navBarHeight);
                    if (bottomBar != null)
                        bottomBar.setPadding(0, 0, navBarWidth, navBarHeight);
                }
            }
        }
    }

    // Writes to the preferences file named after the package using commit, which blocks the
    // calling thread and reports success. Returns false when the preferences or the editor are
    // unavailable. Stage 2 calls it on StepTask's worker thread. The keys must match those read in
    // setupMainLayout.
    public final boolean savePreferences()
    {
        boolean result = false;
        final SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putLong("MTAppMain_PrefCurrentID", currentId);
                editor.putBoolean("MTAppMain_PrefMinimizeMenu", menuMinimized);
                editor.putBoolean("MTAppMain_PrefStartOnBoot", startOnBoot);
                result = editor.commit();
                new StringBuilder("\n* StartOnBoot: ").append(String.valueOf(startOnBoot));               // DEBUG ONLY
            }
        }
        return result;
    }

    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("\n* RequestCode: ").append(String.valueOf(requestCode)).append(" (0x").append(Integer.toHexString(requestCode)).append(")").append("\n" + "* ResultCode.: ").append(String.valueOf(resultCode));
    }

    // Back is handled in order. An open drawer closes first. Next, a transition overlay fades out.
    // Then the active fragment may consume the press by returning true. Otherwise the task moves
    // to the back, a confirm dialog appears, or the default finish runs. A null fragment counts as
    // not consuming the press.
    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return;
        }
        // Opaque, non-fullscreen bars are restored before the overlay starts fading.
        if (transitionView != null) {
            //noinspection deprecation
            setFullScreen(false, false, null);

            final ViewPropertyAnimator animator = transitionView.animate();

            if (animator != null) {
                animator.setDuration(300);
                animator.setListener(transitionFadeListener);
                animator.alpha(0.0f);
            }
            return;
        }
        if (activeFragment != null ? !activeFragment.onBackPressed() : true) {
            if (shouldMoveToBack())
                moveTaskToBack(true);
            else {
                // Confirming the dialog runs stage 1 through exitDialogListener instead of the
                // default back action.
                if (confirmExit)
                    AppUtils.showConfirmDialog(instance, getString(R.string._ConfirmToExit), 0, 0, exitDialogListener);
                else
                    super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The app bar is expanded in portrait and collapsed in landscape, with animation.
        if (initialized) {
            final boolean isPortrait = AppUtils.isPortrait(this);

            if (appBar != null) {
                appBar.clearAnimation();
                appBar.setExpanded(isPortrait, true);
            }
        }
        // Device sizes are refreshed before the progress re-centering below reads them.
        AppUtils.loadDeviceMetrics(this);
        closeDrawer();
        // In portrait, a carousel overlay gives its dots a bottom padding equal to the nav bar
        // height; otherwise the padding is 0. Its update task runs 200 ms later.
        if (transitionView != null && transitionView instanceof CarouselFrame) {
            final CarouselFrame carousel = (CarouselFrame) transitionView;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && carousel.dotsLayout != null && newConfig != null)
                carousel.dotsLayout.setPadding(0, 0, 0, newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? AppUtils.navBarHeight : 0);
            if (carousel.viewPager != null)
                carousel.viewPager.postDelayed(carousel.updateTask, 200);
        }
        // A non-null runnable is passed, so the stored progressContainer and progressBar are kept.
        // If the processing overlay is visible, its bar is hidden, and 300 ms later the last
        // stored container is re-centered for the new screen size and its bar scaled back in.
        hideProgress(processingView, processingBar, progressRunnable);

    }

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            animateProgress(progressContainer, progressBar);
        }
    };

    // Centers the progress container vertically on screen and scales the progress bar in.
    private static void animateProgress(final FrameLayout container, final ProgressBar bar)
    {
        // The top padding is half the space left below the container's top edge after the bar's
        // minimum height. With a screen height of 1920, a container top at 240 and a minimum
        // height of 120, the padding is (1920 - 240 - 120) / 2 = 780. The bar then grows from 10%
        // scale to full size in 250 ms.
        if (container != null && bar != null) {
            int[] pt = new int[2];
            int contentHeight = AppUtils.screenHeight;

            container.getLocationOnScreen(pt);
            new StringBuilder("ContentHeight: ").append(String.valueOf(contentHeight)).append("\n" +
                "* pt[]: ").append(pt[0]).append(", ").append(pt[1]);
            container.setPadding(0, (contentHeight - pt[1] - AppUtils.progressMinHeight) / 2, 0, 0);
            final android.view.ViewPropertyAnimator animator = bar.animate();
            if (animator != null) {
                bar.setScaleX(0.1f);
                bar.setScaleY(0.1f);
                bar.setVisibility(View.VISIBLE);
                animator.scaleX(1.0f);
                animator.scaleY(1.0f);
                animator.setDuration(250);
                animator.start();
            }
        }
    }

    // Does nothing unless the layout is visible and a bar is given. It makes the bar invisible at
    // once and runs the runnable 300 ms later. A null runnable becomes progressRunnable, with the
    // layout and bar stored first, so the same bar is re-centered and scaled back in rather than
    // left hidden.
    public final void hideProgress(final FrameLayout layout, final ProgressBar bar, Runnable runnable)
    {
        if (layout != null && layout.getVisibility() == View.VISIBLE && bar != null) {
            bar.setVisibility(View.INVISIBLE);
            if (runnable == null) {
                runnable = progressRunnable;
                progressContainer = layout;
                progressBar = bar;
            }
            layout.postDelayed(runnable, 300);
        }
    }

    // Null arguments fall back to the processing overlay built in setupMainLayout. With animate
    // true, the layout becomes visible and the bar is marked selected, then centered and scaled in
    // 150 ms later. With false, the layout is set GONE and the bar left invisible. If the overlay
    // was never built, nothing is shown.
    public final void showProgress(FrameLayout layout, ProgressBar bar, final boolean animate)
    {
        if (layout == null)
            layout = processingView;
        if (bar == null)
            bar = processingBar;
        if (layout != null)
            layout.setVisibility(animate ? View.VISIBLE : View.GONE);
        if (bar != null) {
            bar.setSelected(animate);
            bar.setVisibility(View.INVISIBLE);
        }
        if (animate && layout != null && bar != null) {
            progressContainer = layout;
            progressBar = bar;
            progressContainer.postDelayed(progressRunnable, 150);
        }
    }

    // Posted 100 ms after setup. With hideBars it reapplies transparent, non-fullscreen bars so
    // the inset padding is set, then requests a layout so the new padding takes effect.
    private final Runnable contentLayoutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (hideBars)
                setFullScreen(false, hideBars, null);
            if (contentLayout != null)
                contentLayout.requestLayout();
        }
    };

    // Counting down from the last index keeps indices valid while removing. Every child except the
    // one at index 0 is dropped, so the bar ends up with its first child plus the new view.
    // Nothing happens when the view or the bar is null.
    public void setBottomBarView(final View view)
    {
        if (bottomBar != null && view != null) {
            for (int i = bottomBar.getChildCount() - 1; i > 0; i--)
                bottomBar.removeViewAt(i);
            bottomBar.addView(view);
        }
    }

    // VIRTUAL HANDLERS
    // ----------------

    protected void onDrawerOpened(View drawer) {}
    // Returning true makes back send the task to the background instead of confirming or
    // finishing.
    protected boolean shouldMoveToBack()
    {
        return canMoveToBack;
    }

    // Each post leads to one setupMainLayout call, so calling this twice uses up two counts of
    // initCounter. onDestroy removes any post still waiting.
    protected void scheduleSetup()
    {
        if (handler != null)
            handler.postDelayed(setupRunnable, startDelay == 0 ? 3000 : startDelay);
    }

    public final void closeDrawer()
    {
        final DrawerLayout drawerLayout = this.drawerLayout;

        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }
    // Returning true consumes the long press; this clears the selected state that showProgress
    // sets on the processing bar.
    public final View.OnLongClickListener deselectLongClick = new View.OnLongClickListener()
    {
        @Override public final boolean onLongClick(final View v)
        {
            if (v != null)
                v.setSelected(false);
            return true;
        }
    };

    private final Runnable setupRunnable = new Runnable() {
        @Override
        public final void run() {
            setupMainLayout();
        }
    };

    // Once initCounter reaches zero, this replaces the splash with activeLayout and restores saved
    // preferences. It then looks up and wires the app bar, toolbar, title view, drawer, side menu,
    // content frame, bottom bar and processing overlay. Further calls drive the counter negative
    // and do nothing.
    protected void setupMainLayout()
    {
        if (--initCounter == 0)
        {
            //noinspection deprecation
            setFullScreen(false, false, null);
            // This must come before every findViewById below, since those look up views in the new
            // main layout.
            setContentView(activeLayout);

            final LayoutInflater inflater = getLayoutInflater();
            final SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

            if (preferences != null)
            {
                try
                {
                    // A ClassCastException from a key stored with another type stops the reads at
                    // that point, leaving the remaining fields as they were.
                    currentId = preferences.getLong("MTAppMain_PrefCurrentID", -1);
                    menuMinimized = preferences.getBoolean("MTAppMain_PrefMinimizeMenu", false);
                }
                catch (ClassCastException ex)
                {
                    ex.printStackTrace();
                }
            }

            appBar = (AppBarLayout) findViewById(R.id._alayMain);
            // Lets offsetChangeListener adjust the content padding and toolbar alpha while the bar
            // collapses.
            if (appBar != null)
                appBar.addOnOffsetChangedListener(offsetChangeListener);

            toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id._tlbrMain);
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    // Positive ids are used as given, 0 selects mt_app_title, and a negative id
                    // maps to -1, which skips the custom title and keeps the standard one.
                    final int titleLayoutResId = titleLayoutId > 0
                        ? titleLayoutId
                        : titleLayoutId == 0
                        ? R.layout.mt_app_title
                        : -1;

                    if (titleLayoutResId > 0 && inflater != null) {
                        final View titleView = inflater.inflate(titleLayoutResId, null);

                        if (titleView != null) {
                            subtitleView = (TextView) titleView.findViewById(R.id._txtvAppSubTitle);
                            actionBar.setCustomView(titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
                            actionBar.setDisplayShowCustomEnabled(true);
                            actionBar.setDisplayShowTitleEnabled(false);
                        }
                    }
                    // On tablets the home button shows a menu icon. Its presses arrive as
                    // android.R.id.home, which onOptionsItemSelected handles by toggling the side
                    // menu width.
                    if (AppUtils.isTablet(this)) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.mt_menu);
                    }
                }

                // The drawer is looked up only when a toolbar exists. Without a toolbar,
                // drawerLayout stays null and the processing overlay is attached to another parent
                // below.
                drawerLayout = (DrawerLayout) findViewById(R.id._dlayMain);
                if (drawerLayout != null) {
                    // The toggle's onDrawerOpened forwards to the overridable onDrawerOpened hook
                    // of the activity.
                    final android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(instance, drawerLayout, toolbar, R.string._Open, R.string._Close) {

                        @Override
                        public final void onDrawerOpened(final View drawer) {
                            MainActivityBase.this.onDrawerOpened(drawer);
                        }
                    };

                    drawerLayout.addDrawerListener(drawerToggle);
                    // Sync the toggle indicator with the current drawer state
                    drawerToggle.syncState();
                }
            }

            menuContainer = (FrameLayout) findViewById(R.id._flayMenu);
            if (menuContainer != null){
                menuLayoutParams = (LinearLayout.LayoutParams) menuContainer.getLayoutParams();
                if (menuLayoutParams != null){
                    // The expanded width is the shorter screen side minus 1080 px, clamped to
                    // 260–320 dp. At density 3 with a 1440 px shorter side, 1440 - 1080 = 360 is
                    // below the 780 px minimum, giving 780. At density 2 with 2160 px, 1080
                    // exceeds the 640 px maximum, giving 640.
                    final int minWidth = (int)(260 * AppUtils.density),
                        maxWidth = (int)(320 * AppUtils.density);

                    expandedMenuWidth = Math.min(AppUtils.screenHeight, AppUtils.screenWidth) - 1080;
                    if (expandedMenuWidth > maxWidth)
                        expandedMenuWidth = maxWidth;
                    else
                        if (expandedMenuWidth < minWidth)
                            expandedMenuWidth = minWidth;

                    // The restored menuMinimized flag picks the starting width; minimizedMenuWidth
                    // equals the action bar height set in onCreate.
                    menuLayoutParams.width = menuMinimized ? minimizedMenuWidth : expandedMenuWidth;
                    menuContainer.requestLayout();
                }
            }
            NavigationView menuLayout = (NavigationView) findViewById(R.id._navvMenuList);
            if (menuLayout != null) {
                if (navHeaderResId > 0) {
                    menuLayout.inflateHeaderView(navHeaderResId);
                    menuLayout.findViewById(R.id._llayMenuListHeader);
                }
                if (navMenuResId > 0)
                    menuLayout.inflateMenu(navMenuResId);
            }
            contentLayout = (FrameLayout)findViewById(R.id._flayMain);

            // contentLayoutRunnable runs 100 ms later on the handler, so onDestroy can still
            // cancel it.
            if (contentLayout != null && handler != null)
                handler.postDelayed(contentLayoutRunnable, 100);
            bottomBar = (FrameLayout)findViewById(R.id._flayBottomBar);
            if (bottomBar != null)
                bottomBarParams = bottomBar.getLayoutParams();
            // Without an inflater the processing overlay is not built, and showProgress with null
            // arguments then has nothing to show.
            if (inflater == null)
                return;
            processingView = (FrameLayout) inflater.inflate(processingLayoutId == 0 ? R.layout.mt_processing : processingLayoutId, null);
            if (processingView != null) {
                processingBar = (ProgressBar) processingView.findViewById(R.id._prgbMsgProcessing);
                if (processingBar != null)
                    processingBar.setOnLongClickListener(deselectLongClick);
                // The overlay goes into the drawer layout when there is one, otherwise into the
                // master/detail frame, otherwise into the content frame's parent.
                if (drawerLayout != null)
                    drawerLayout.addView(processingView);
                else {
                    FrameLayout parentView = (FrameLayout) findViewById(R.id._flayMasterDetail);

                    if (parentView == null && contentLayout != null)
                        parentView = (FrameLayout) contentLayout.getParent();
                    if (parentView != null)
                        parentView.addView(processingView);
                }
            }
        }
    }

    // Reads the boot extra and removes it from the intent, so later calls on the same intent
    // return false. A true extra sets startOnBoot, while a false one leaves the field as it was.
    // Preferences are saved in every case, and the result is true only when the extra was set.
    protected final boolean checkStartOnBoot()
    {
        boolean result;
        final Intent startIntent = getIntent();

        if (startIntent != null) {
            if (startIntent.getBooleanExtra("MTAppMain_ExtraStartOnBoot", false))
                result = startOnBoot = true;
            else
                result = false;
            startIntent.removeExtra("MTAppMain_ExtraStartOnBoot");
        } else
            result = false;
        savePreferences();
        new StringBuilder("Result: ").append(String.valueOf(result));                                // DEBUG ONLY
        return result;
    }

    // Its onAnimationEnd supplies one of the two stage 3 calls that taskCount waits for.
    private final Animation.AnimationListener splashEndListener = new Animation.AnimationListener()
    {
        @Override public final void onAnimationStart(final Animation animation)
        {
        }
        @Override public final void onAnimationRepeat(final Animation animation)
        {
        }
        @Override public final void onAnimationEnd(final Animation animation)
        {
            runStage(3);
        }
    };

    // Stage 1 starts the exit, guarded by started. Stage 2 runs on StepTask's worker thread and
    // clears startOnBoot. Stage 3 runs on the main thread and finishes the activity when taskCount
    // hits zero. With taskCount 2 and the splash shown, onPostExecute drops it to 1 and the fade
    // end to 0, which finishes. Stage 1 returns true only when the task started; any other stage
    // value returns false.
    public boolean runStage(int stage)
    {
        if (stage == 1)
        {  // SHOW SPLASH
            boolean result = false;

            if (!started) {
                started = true;

                StepTask task = new StepTask(this);

                try {
                    // If executeOnExecutor throws IllegalStateException, result stays false and
                    // the block below finishes at once.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    result = true;

                    boolean splashStarted = false;

                    // While paused, the splash is skipped, and only StepTask counts toward
                    // finishing.
                    if (resumed) {
                        //noinspection deprecation
                        setFullScreen(true, true, null);
                        setContentView(splashLayoutId == 0 ? R.layout.mt_app_splash : splashLayoutId);

                        final LinearLayout logoLayout = (LinearLayout) findViewById(R.id._llaySplashLogo);

                        if (logoLayout != null) {
                            try {
                                final Animation fadeOutAnimation = AnimationUtils.loadAnimation(instance, android.R.anim.fade_out);

                                if (fadeOutAnimation != null) {
                                    fadeOutAnimation.setAnimationListener(splashEndListener);
                                    // A splashDuration of 0 means 1500 ms; setFillAfter keeps the
                                    // logo in its faded state until finish.
                                    fadeOutAnimation.setDuration(splashDuration == 0 ? 1500 : splashDuration);
                                    fadeOutAnimation.setFillAfter(true);
                                    fadeOutAnimation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                                    logoLayout.startAnimation(fadeOutAnimation);
                                    splashStarted = true;
                                }
                            } catch (Resources.NotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Without a splash fade only StepTask's stage 3 will arrive, so one count is
                    // removed here: 2 becomes 1, and that single call finishes.
                    if (!splashStarted)
                        --taskCount;
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                // Reached only when the task could not start; startOnBoot is cleared and saved
                // before finishing, as stage 2 would have done.
                if (!result) {

                    startOnBoot = false;
                    savePreferences();
                    finish();
                }
            }
            new StringBuilder("PreExecute: ").append(String.valueOf(taskCount)).append(" (").append(String.valueOf(started)).append(")");
            return result;
        }
        if (stage == 2)
        {
            // This runs off the main thread, so the blocking commit in savePreferences does not
            // hold up the UI.
            startOnBoot = false;
            savePreferences();
            new StringBuilder("DoInBackground: ").append(String.valueOf(taskCount));
            return true;
        }
        boolean result = false;

        if (stage == 3)
        {  // FINISH ONCE ALL PENDING STEPS ARE DONE
            // The pre-decrement means finish() runs only on the call that brings the count to
            // exactly zero; later calls go negative and return false.
            if (--taskCount == 0) {
                finish();
                result = true;
            }
            new StringBuilder("PostExecute: ").append(String.valueOf(taskCount));
            return result;
        }
        return result;
    }

    // Holds the activity weakly, so both stages are skipped once it has been collected.
    // doInBackground runs stage 2 on a pool thread, and onPostExecute then runs stage 3 on the
    // main thread.
    private static final class StepTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<MainActivityBase> activityRef;

        public StepTask(final MainActivityBase instance)
        {
            super();
            activityRef = new WeakReference<>(instance);
        }

        @Override
        protected final Void doInBackground(final Void... params) {
            if (activityRef != null)
            {
                final MainActivityBase instance = activityRef.get();

                if (instance != null)
                    instance.runStage(2);
            }
            return null;
        }
        @Override
        protected final void onPostExecute(Void result)
        {
            if (activityRef != null) {
                final MainActivityBase instance = activityRef.get();

                if (instance != null)
                    instance.runStage(3);
            }
        }
    }

    // Order matters: window flags and full screen come before any content, defaults are filled
    // before super.onCreate, and the splash is shown right after it. Colors and the task
    // description come last.
    @Override public void onCreate(final Bundle savedState)
    {
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        final Window window = getWindow();

        if (window != null) {
            final int lockScreenFlags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

            // Lets the activity appear over the lock screen, turn the screen on and dismiss the
            // keyguard.
            window.setFlags(lockScreenFlags, lockScreenFlags);
            //noinspection deprecation
            setFullScreen(true, true, window);
        }
        instance = this;
        // The defaults apply only when a subclass left the counters at 0.
        if (initCounter == 0)
            initCounter = 3;
        if (taskCount == 0)
            taskCount = 2;
        activeLayout = mainLayoutRes == 0 ? (AppUtils.isTablet(this) ? R.layout.mt_app_main_master_detail : R.layout.mt_app_main_nav_drawer) : mainLayoutRes;

        super.onCreate(savedState);
        // The default splash fades in two images. The first fades over 1200 ms; the second fades
        // over 1000 ms after a 500 ms offset, so they finish at 1200 ms and 1500 ms. setFillAfter
        // keeps both visible afterwards.
        if (splashLayoutId == 0) {
            setContentView(R.layout.mt_app_splash);
            try {
                final ImageView mobileView = (ImageView) findViewById(R.id._imgvSplashMobile);
                if (mobileView != null) {
                    final Animation mobileViewAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

                    if (mobileViewAnimation != null) {
                        mobileViewAnimation.setDuration(1200);
                        mobileViewAnimation.setFillAfter(true);
                        mobileViewAnimation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                        mobileView.startAnimation(mobileViewAnimation);
                    }
                }
                final ImageView boxView = (ImageView) findViewById(R.id._imgvSplashToolbox);
                if (boxView != null) {
                    final Animation boxViewAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

                    if (boxViewAnimation != null) {
                        boxViewAnimation.setDuration(1000);
                        boxViewAnimation.setFillAfter(true);
                        boxViewAnimation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                        boxViewAnimation.setStartOffset(500);
                        boxView.startAnimation(boxViewAnimation);
                    }
                }
            } catch (Resources.NotFoundException ex) {
                ex.printStackTrace();
            }
        } else
            setContentView(splashLayoutId);
        minimizedMenuWidth = AppUtils.actionBarHeight;
        initialized = true;

        try {
            bottomBarBackground = ContextCompat.getColor(this, R.color._AppBottomBarBackground);
            primaryColor = ContextCompat.getColor(this, R.color._AppPrimary);
            // The copy into backgroundColor happens first, so with both colors left 0,
            // backgroundColor stays 0 while navBarColor becomes primaryColor.
            if (backgroundColor == 0)
                backgroundColor = navBarColor;
            if (navBarColor == 0)
                navBarColor = primaryColor;
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Resources resources = getResources();

            if (resources != null) {
                // The icon is decoded only for a positive taskIconId and recycled right after
                // setTaskDescription. A missing color resource skips the description, but the
                // bitmap is still recycled.
                Bitmap resIcon = taskIconId > 0 ? BitmapFactory.decodeResource(resources, taskIconId) : null;

                try {
                    setTaskDescription(new ActivityManager.TaskDescription(null, resIcon, ContextCompat.getColor(this, R.color._AppPrimaryDark)));
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }
                if (resIcon != null)
                    resIcon.recycle();
            }
        }
        if (savedState != null) { savedState.toString();
        }
    }

    // Returns true only when menuResId was inflated, which decides whether the options menu is
    // shown. It then tints toolbar children by type. A menu view holding exactly one item gets
    // that icon tinted. Image views get a color filter. Text views are centered and stretched to
    // full width.
    @Override public boolean onCreateOptionsMenu(final android.view.Menu menu)
    {
        boolean result = false;
        MenuInflater inflater;

        if (menuResId > 0 && (inflater = getMenuInflater()) != null) {
            inflater.inflate(menuResId, menu);
            result = true;
        }
        if (toolbar != null) {
            final int childCount = toolbar.getChildCount();

            if (childCount > 0) {
                try {
                    final int tintColor = ContextCompat.getColor(this, R.color._AppHeaderTint);

                    for (int i = 0; i < childCount; i++) {
                        final View view = toolbar.getChildAt(i);

                        if (view != null) {
                            if (view instanceof android.support.v7.widget.ActionMenuView) {
                                final android.support.v7.widget.ActionMenuView menuView = (android.support.v7.widget.ActionMenuView) view;

                                if (menuView != null) {
                                    final Menu toolBarMenu = menuView.getMenu();

                                    if (toolBarMenu != null) {
                                        // Only a one-item menu is tinted; a null icon or a missing
                                        // item is caught and logged.
                                        switch (toolBarMenu.size()) {
                                            case 1:
                                                try {
                                                    toolBarMenu.getItem(0)
                                                            .getIcon()
                                                            .setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                                                } catch (IndexOutOfBoundsException | NullPointerException ex) {
                                                    ex.printStackTrace();
                                                }
                                                break;
                                        }
                                    }
                                }
                            } else
                                if (view instanceof ImageView) {
                            final ImageView imageView = (ImageView) view;

                            if (imageView != null)
                                imageView.setColorFilter(tintColor);
                        } else
                            if (view instanceof android.widget.TextView) {
                            final android.widget.TextView textView = (android.widget.TextView) view;

                            if (textView != null) {
                                textView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                                final Toolbar.LayoutParams textParams = (Toolbar.LayoutParams) textView.getLayoutParams();
                                if (textParams != null)
                                    textParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                        }
                        }
                    }
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override public void onDestroy()
    {
        // A setup still waiting for its delay must not run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        permissions = null;
        if (appBar != null) {
            appBar.removeOnOffsetChangedListener(offsetChangeListener);
            appBar = null;
        }
        drawerLayout = null;
        contentLayout = null;
        toolbar = null;
        subtitleView = null;
        menuContainer = null;
        menuLayoutParams = null;
        bottomBar = null;
        bottomBarParams = null;
        activeFragment = null;
        transitionView = null;
        pendingView = null;
        splashBounds = null;
        splashLogo = null;
        progressContainer = null;
        progressBar = null;
        super.onDestroy();
        // Cleared only while it still points here, so an activity created later that took over the
        // field keeps it.
        if (instance == this)
            instance = null;
    }
    public final View.OnClickListener drawerCloseClick = new View.OnClickListener()
    {
        @Override
        public final void onClick(final View view)
        {
            closeDrawer();
        }
    };

    // Every item first schedules hiding the soft keyboard 100 ms later over the content frame. The
    // exit item starts stage 1 or the confirm dialog, home toggles the side menu width, and
    // anything else goes to super.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        if (item != null) {
            final View fragmentLayout = contentLayout;

            if (this != null && fragmentLayout != null) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    // Hide the soft keyboard shortly after the menu action
                    fragmentLayout.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            imm.hideSoftInputFromWindow(fragmentLayout.getWindowToken(), 0);
                        }
                    }, 100);
                }
            }
            final int id = item.getItemId();

            if (id == R.id._menuExit) {
                result = true;
                if (confirmExit)
                    AppUtils.showConfirmDialog(instance, getString(R.string._ConfirmToExit), 0, 0, exitDialogListener);
                else
                    runStage(1);
            }
            else
                if (id == android.R.id.home) {
                    result = true;
                    if (menuLayoutParams != null) {
                        ValueAnimator animator;
                        int from, to;

                        // A width equal to the minimized width expands; any other width, including
                        // one mid-animation, collapses. The flag flips now but is saved only by a
                        // later savePreferences call.
                        if (menuLayoutParams.width == minimizedMenuWidth) {
                            menuMinimized = false;
                            from = minimizedMenuWidth;
                            to = expandedMenuWidth;
                        } else {
                            menuMinimized = true;
                            from = expandedMenuWidth;
                            to = minimizedMenuWidth;
                        }
                        animator = ValueAnimator.ofInt(from, to);
                        if (animator != null) {
                            animator.addListener(menuToggleListener);
                            animator.addUpdateListener(menuWidthListener);
                            animator.setDuration(150);
                            animator.start();
                        }
                    }
                }
        }
        return !result ? super.onOptionsItemSelected(item) : result;
    }
    // Any button dismisses the dialog; only the positive one starts the exit stages.
    private final DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener()
     {
         @Override
         public final void onClick(final DialogInterface dialog, final int which)
         {
             if (dialog != null)
                 dialog.dismiss();
             if (which == DialogInterface.BUTTON_POSITIVE)
                 runStage(1);
         }
     };

    // Runs after the back-triggered fade. It removes the overlay from its parent, recycles a
    // carousel and clears transitionView, so the next back press takes the normal path.
    private final AnimatorListenerAdapter transitionFadeListener = new AnimatorListenerAdapter()
    {
        @Override
        public final void onAnimationEnd(final Animator animator)
        {
            super.onAnimationEnd(animator);
            if (transitionView != null)
            {
                AppUtils.removeFromParent(transitionView);
                if (transitionView instanceof CarouselFrame)
                    ((CarouselFrame)transitionView).recycle();
                transitionView = null;
            }
        }
    };

    // Hides the fragment's content when the menu width animation starts and shows it again when it
    // ends.
    private final AnimatorListenerAdapter menuToggleListener = new AnimatorListenerAdapter()
    {
        @Override
        public final void onAnimationStart(final Animator animation)
        {
            super.onAnimationStart(animation);
            if (activeFragment != null)
                activeFragment.hideContent();
        }

        @Override
        public final void onAnimationEnd(final Animator animation)
        {
            super.onAnimationEnd(animation);
            if (activeFragment != null)
                activeFragment.showContent();
        }
    };

    private final AnimatorListenerAdapter splashLogoListener = new AnimatorListenerAdapter()
    {
        @Override
        public final void onAnimationEnd(final Animator animator)
        {
            super.onAnimationEnd(animator);
            if (pendingView != null && splashBounds != null) {
                pendingView.postDelayed(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        addContentView(pendingView, layoutParams);
                        transitionView = pendingView;
                        pendingView = null;

                        final AnimatorSet transitionAnimator = new AnimatorSet();
                        final float scaleX = (float) splashBounds.width() / AppUtils.screenWidth,
                            scaleY = (float) splashBounds.height() / AppUtils.screenHeight;

                        transitionView.setPivotX(0);
                        transitionView.setPivotY(0);
                        transitionAnimator.addListener(contentRevealListener);
                        transitionAnimator.play(ObjectAnimator.ofFloat(transitionView, View.X, splashBounds.left, 0))
                            .with(ObjectAnimator.ofFloat(transitionView, View.Y, splashBounds.top, 0))
                            .with(ObjectAnimator.ofFloat(transitionView, View.SCALE_X, scaleX, 1.0f))
                            .with(ObjectAnimator.ofFloat(transitionView, View.SCALE_Y, scaleY, 1.0f));
                        transitionAnimator.setDuration(300);
                        transitionAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
                        transitionAnimator.start();
                    }
                }, 500);
            }
        }
    };

    // ValueAnimator.ofInt supplies Integer values. Each frame writes the width into the held
    // layout params and requests a layout, so the container resizes step by step.
    private final ValueAnimator.AnimatorUpdateListener menuWidthListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public final void onAnimationUpdate(final ValueAnimator animator)
        {
            if (menuContainer != null && menuLayoutParams != null) {
                final Object animationValue = animator.getAnimatedValue();

                if (animationValue != null) {
                    menuLayoutParams.width = (Integer) animationValue;
                    menuContainer.requestLayout();
                }
            }
        }
    };

    private final ValueAnimator.AnimatorUpdateListener bottomBarPaddingListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public final void onAnimationUpdate(final ValueAnimator animator)
        {
            if (contentLayout != null && bottomBar != null && bottomBarParams != null && animator != null) {
                final Object animationValue = animator.getAnimatedValue();

                if (animationValue != null) {
                    final int height = (Integer) animationValue;

                    contentLayout.setPadding(0, 0, 0, height);
                    bottomBarParams.height = height;
                    bottomBar.requestLayout();
                }
            }
        }
    };

    private final Animator.AnimatorListener contentRevealListener = new Animator.AnimatorListener()
    {
        @Override
        public final void onAnimationStart(final Animator animator)
        {
        }

        @Override
        public final void onAnimationCancel(final Animator animator)
        {
            onAnimationEnd(animator);
        }

        @Override
        public final void onAnimationRepeat(final Animator animator)
        {
        }

        @Override
        public final void onAnimationEnd(final Animator animator)
        {
            AppUtils.removeFromParent(splashLogo);
            splashLogo = null;
            //noinspection deprecation
            setFullScreen(false, true, null);
        }
    };

    // Cleared before super.onPause, so a stage 1 run while paused skips the splash.
    @Override
    public void onPause()
    {
        resumed = false;
        System.gc();
        super.onPause();
    }

    // On Android M and later, permissions not yet granted are requested, and setup waits for
    // onRequestPermissionsResult. When every listed permission is already held, or on older
    // versions, setup is scheduled right away.
    @Override
    protected void onPostCreate(final Bundle savedState)
    {
        super.onPostCreate(savedState);

        boolean runNow = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length > 0) {
            final List<String> permissionList = new ArrayList<>();

            for (String permission : permissions)
                if (ContextCompat.checkSelfPermission(instance, permission)
                    != PackageManager.PERMISSION_GRANTED)
                    try {
                        permissionList.add(permission);
                    } catch (ClassCastException | IllegalArgumentException | NullPointerException | UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }

            if (!permissionList.isEmpty()) {
                final String[] permissionStrings = new String[permissionList.size()];

                try {
                    // This value must match the permissionsRequestCode case in
                    // onRequestPermissionsResult.
                    final int permissionsRequestCode = 0x03e8;

                    permissionList.toArray(permissionStrings);
                    if (permissionStrings.length > 0) {
                        try {
                            ActivityCompat.requestPermissions(instance, permissionStrings, permissionsRequestCode);
                            runNow = false;
                        } catch (ArrayStoreException | NullPointerException ex2) {
                            runNow = false;
                            ex2.printStackTrace();
                        }
                    }
                } catch (ArrayStoreException | NullPointerException ex1) {
                    ex1.printStackTrace();
                }

                try {
                    permissionList.clear();
                } catch (final UnsupportedOperationException ex) { ex.printStackTrace(); }
            }
        }
        if (runNow)
            scheduleSetup();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    // Setup continues only when every result is granted; an empty grantResults array leaves the
    // flag true. The permissions code schedules setup or shows an exit dialog. The storage code
    // initializes storage or shows an exit dialog. Other codes and null arrays are ignored.
    @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        boolean continueIfGranted = permissions != null && grantResults != null;

        if (continueIfGranted) {
            final int permissionsRequestCode = 0x03e8,
                storageRequestCode = 0x03e9;
            int j,
                length = grantResults.length;

            for (j = 0; j < length; j++)
                if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                    continueIfGranted = false;
                    break;
                }
            switch (requestCode) {

                case permissionsRequestCode:
                    if (continueIfGranted) {
                        scheduleSetup();
                    }
                    else
                        AppUtils.showExitDialog(this, getString(R.string._ErrorNoPermissions), getString(R.string._PleaseGrantPermissions));
                    break;
                case storageRequestCode:
                    if (continueIfGranted) {
                        AppUtils.initStorage(this, null);
                    }
                    else
                        AppUtils.showExitDialog(this, getString(R.string._ErrorNoStorage), getString(R.string._PleaseTryAgainLater));
                    break;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    // Set before super.onResume, so stage 1 can show the splash once the activity is in front.
    @Override
    protected void onResume()
    {
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
