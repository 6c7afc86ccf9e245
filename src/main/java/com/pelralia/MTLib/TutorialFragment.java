/*
 * Fragment base that wraps a subclass's layout in a FrameLayout stacking the content, a processing
 * overlay and, until dismissed, a paged help view on top. Subclasses set layoutRes,
 * processingLayoutRes and helpLayoutRes before onCreateView, and the context kept from onAttach is
 * used for inflation, animations and preferences. Help pages flip by swipe or by the indicator
 * radio buttons, and the two paths keep each other in step. Tapping the got-it text stores a
 * per-class preference so later views skip the help, and onDestroyView drops every view reference
 * so the next onCreateView starts fresh.
 */
package com.pelralia.MTLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

public class TutorialFragment extends android.support.v4.app.Fragment {
    private FrameLayout rootLayout;
    private FrameLayout processingOverlay;
    protected View contentView;
    protected View helpView;
    private ProgressBar progressBar;
    private RadioGroup pageIndicator;
    private TextView gotItButton;
    /**
     * First ViewAnimator child of the help layout; null when there is no help or no such child.
     */
    private ViewAnimator pageFlipper;

    protected Context context;
    protected android.support.v4.app.FragmentActivity activity;
    /**
     * Must be positive for onCreateView to build anything.
     */
    protected int layoutRes;
    /**
     * 0 selects the library's mt_processing layout.
     */
    protected int processingLayoutRes;
    /**
     * Help is built only when this is positive.
     */
    protected int helpLayoutRes;

    /**
     * Subclass simple name, the suffix of the preference key that records a dismissed help.
     */
    private String simpleName;
    private Animation slideInLeft;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Animation slideOutRight;
    /**
     * X of the last ACTION_DOWN on the page flipper, compared on ACTION_UP.
     */
    private int touchStartX;

    public static void setUpDefaults() {}

    /**
     * Removes the help view only once the fade-out has finished, so the fade is seen before the
     * view goes.
     */
    private final Animation.AnimationListener hideHelpListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            rootLayout.removeView(helpView);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {super.onResume();}
    @Override
    public void onPause() {super.onPause();}
    @Override
    public void onDestroy() {super.onDestroy();}
    @Override
    public final void onDestroyOptionsMenu() {}
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {return super.onOptionsItemSelected(item);}

    /**
     * Keeps the context used by view creation and the listeners; onDetach() clears it again.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        this.context = context;
    }

    @Override
    public final void onDetach() {
        activity = null;
        context = null;
        super.onDetach();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    // Back hook: returning true consumes the key.
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Not consulted by onCreateView, which decides from helpLayoutRes and the stored preference.
     */
    public boolean isHelpEnabled() {
        return false;
    }

    /**
     * Finds the index of the checked button, slides the flipper toward it and shows the got-it
     * text only on the last page. When the swipe handler checks a button, the flipper already
     * shows that page, so this listener does nothing further.
     */
    private final RadioGroup.OnCheckedChangeListener pageChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
            if (pageFlipper != null && group != null) {
                final int pages = group.getChildCount();
                for (int page = 0; page < pages; page++) {
                    RadioButton select = (RadioButton) group.getChildAt(page);
                    if (select != null && select.getId() == checkedId) {
                        final int whichPage = pageFlipper.getDisplayedChild();
                        if (page != whichPage) {
                            if (page > whichPage) {
                                pageFlipper.setInAnimation(slideInRight); pageFlipper.setOutAnimation(slideOutLeft);
                            } else {
                                pageFlipper.setInAnimation(slideInLeft); pageFlipper.setOutAnimation(slideOutRight);
                            }
                            pageFlipper.setDisplayedChild(page);
                            if (gotItButton != null) gotItButton.setVisibility(page == pages - 1 ? View.VISIBLE : View.GONE);
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Records the dismissal under the preference key onCreateView checks, using commit so the
     * write has finished before the help is hidden; if commit fails, the help stays. Without the
     * platform fade-out animation, the view is removed at once.
     */
    private final View.OnClickListener gotItClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (rootLayout != null && helpView != null) {
                // Relies on the context stored in onAttach(Context).
                final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("MTFragment_PrefHelpEnable_" + simpleName, true);
                        if (editor.commit()) {
                            Animation hideAnim = null;
                            try {
                                hideAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                            if (hideAnim != null) {
                                hideAnim.setAnimationListener(hideHelpListener);
                                helpView.startAnimation(hideAnim);
                            } else rootLayout.removeView(helpView);
                        }
                    }
                }
            }
        }
    };

    /**
     * A rightward swipe, end X above start X, goes back one page and a leftward one goes forward,
     * staying within the first and last page; equal X changes nothing. Example: down at 300 and up
     * at 120 on page 0 of 3 moves to page 1. Returning true consumes ACTION_DOWN, which is needed
     * for ACTION_UP to arrive here.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            if (pageFlipper != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        int whichPage = pageFlipper.getDisplayedChild();
                        final int maxPages = pageFlipper.getChildCount() - 1;
                        final int touchEndX = (int) event.getX();
                        boolean pageChanged = false;
                        if (touchEndX > touchStartX) {
                            if (whichPage > 0) {
                                whichPage--;
                                pageFlipper.setInAnimation(slideInLeft); pageFlipper.setOutAnimation(slideOutRight);
                                pageChanged = true;
                            }
                        } else if (touchEndX < touchStartX) {
                            if (whichPage < maxPages) {
                                whichPage++;
                                pageFlipper.setInAnimation(slideInRight); pageFlipper.setOutAnimation(slideOutLeft);
                                pageChanged = true;
                            }
                        }

                        if (pageChanged) {
                            pageFlipper.setDisplayedChild(whichPage);
                            if (gotItButton != null) gotItButton.setVisibility(whichPage == maxPages ? View.VISIBLE : View.GONE);
                            // Checking the matching button keeps the indicator in step;
                            // pageChangeListener then finds the page already shown.
                            if (pageIndicator != null) {
                                final RadioButton pageSelector = (RadioButton) pageIndicator.getChildAt(whichPage);
                                if (pageSelector != null && !pageSelector.isChecked()) pageSelector.setChecked(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without the activity instance, a layout, an inflater or a container, it builds nothing
        // and returns rootLayout as it stands, which is null unless an earlier view is still held.
        if (MainActivityBase.instance == null || layoutRes <= 0 || inflater == null || container == null) return rootLayout;
        // Inflated with no parent; the FrameLayout made below becomes its parent.
        contentView = inflater.inflate(layoutRes, null);
        if (contentView != null) {
            rootLayout = new FrameLayout(context);
            if (rootLayout != null) {
                // Children are added content first, overlay next and help last, so the FrameLayout
                // draws the help above the rest.
                rootLayout.addView(contentView);
                processingOverlay = (FrameLayout) inflater.inflate(processingLayoutRes == 0 ? R.layout.mt_processing : processingLayoutRes, null);
                if (processingOverlay != null) {
                    progressBar = (ProgressBar) processingOverlay.findViewById(R.id._prgbMsgProcessing);
                    if (progressBar != null) progressBar.setOnLongClickListener(MainActivityBase.instance.deselectLongClick);
                    rootLayout.addView(processingOverlay);
                }
                if (helpLayoutRes > 0) {
                    simpleName = null; boolean skipHelp = false;
                    final Class<? extends TutorialFragment> subClass = getClass();
                    if (subClass != null) {
                        simpleName = subClass.getSimpleName();
                        if (simpleName != null) {
                            final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                            if (prefs != null) {
                                try {
                                    // A stored true means the help was dismissed earlier; a value
                                    // of another type counts as not dismissed.
                                    skipHelp = prefs.getBoolean("MTFragment_PrefHelpEnable_" + simpleName, false);
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                    skipHelp = false;
                                }
                            }
                        }
                    }

                    if (!skipHelp) {
                        helpView = inflater.inflate(helpLayoutRes, null);
                        if (helpView != null) {
                            // Paging needs a LinearLayout root; any other help view is still
                            // shown, but without flipper, indicator or got-it text.
                            if (helpView instanceof LinearLayout) {
                                pageFlipper = null;
                                LinearLayout parent = (LinearLayout) helpView;
                                final int childCount = parent.getChildCount();
                                for (int index = 0; index < childCount; index++) {
                                    final View child = parent.getChildAt(index);
                                    if (child != null && child instanceof ViewAnimator) {
                                        pageFlipper = (ViewAnimator) child;
                                        break;
                                    }
                                }
                                if (pageFlipper != null) {
                                    final int pages = pageFlipper.getChildCount();
                                    pageFlipper.setOnTouchListener(touchListener);
                                    // If an animation is missing, the ones loaded before it are
                                    // kept and the rest are not loaded.
                                    try {
                                        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_left);
                                        slideInRight = AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_right);
                                        slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.mt_slide_out_left);
                                        slideOutRight = AnimationUtils.loadAnimation(context, R.anim.mt_slide_out_right);
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // A half-transparent black bar, padded 20 density-scaled units
                                    // on each side, holding the indicator in the centre and the
                                    // got-it text at the end.
                                    final FrameLayout indicatorBar = new FrameLayout(context);
                                    final int sidePadding = (int) (AppUtils.density * 20);
                                    indicatorBar.setBackgroundColor(0x80000000); indicatorBar.setPadding(sidePadding, 0, sidePadding, 0);
                                    pageIndicator = new RadioGroup(context);
                                    if (pageIndicator != null) {
                                        pageIndicator.setOrientation(LinearLayout.HORIZONTAL);
                                        // One button per page with only the first checked; the
                                        // listener is attached after the loop, so these initial
                                        // checks trigger no page change.
                                        for (int page = 0; page < pages; page++) {
                                            RadioButton rb = new RadioButton(context);
                                            rb.setButtonDrawable(R.drawable.mt_page_indicator);
                                            pageIndicator.addView(rb);
                                            rb.setChecked(page == 0);
                                        }
                                        pageIndicator.setOnCheckedChangeListener(pageChangeListener);
                                        final FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                                        indicatorBar.addView(pageIndicator, indicatorParams);
                                        gotItButton = new TextView(context);
                                        if (gotItButton != null) {
                                            gotItButton.setOnClickListener(gotItClickListener); gotItButton.setText(R.string._GotIt); gotItButton.setTextColor(0xFFFFFFFF);
                                            // Hidden until the last page is reached; a single page
                                            // is the last one, so it shows at once.
                                            gotItButton.setTextSize(20); gotItButton.setVisibility(pages > 1 ? View.GONE : View.VISIBLE);
                                            final FrameLayout.LayoutParams gotItParams = new FrameLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END|Gravity.CENTER_VERTICAL);
                                            indicatorBar.addView(gotItButton, gotItParams);
                                        }
                                    }
                                    // Appended after the flipper, full width and 40 density-scaled
                                    // units high.
                                    parent.addView(indicatorBar, ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * AppUtils.density));
                                }
                            }
                            rootLayout.addView(helpView);
                        }
                    }
                }
            }
        }

        return rootLayout;
    }

    /**
     * Passes this fragment's overlay and progress bar to the activity instance; nothing happens
     * when there is no instance.
     */
    public final void showProgress() {if (MainActivityBase.instance != null) MainActivityBase.instance.showProgress(processingOverlay, progressBar, true);}
    public final void showContent() {if (contentView != null) contentView.setVisibility(View.VISIBLE);}
    /**
     * INVISIBLE keeps the content's space in the layout, unlike GONE.
     */
    public final void hideContent() {if (contentView != null) contentView.setVisibility(View.INVISIBLE);}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Content is shown again only for a null configuration, while the overlay is handed to
        // hideProgress on every change.
        if (newConfig == null) showContent();
        if (MainActivityBase.instance != null) MainActivityBase.instance.hideProgress(processingOverlay, progressBar, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // Detaching rootLayout from its parent lets the next onCreateView attach a fresh tree; the
        // nulls that follow release the help views and animations with it.
        if (rootLayout != null) {
            final ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) parent.removeView(rootLayout);
            rootLayout = null;
        }

        processingOverlay = null; pageIndicator = null; gotItButton = null; pageFlipper = null; helpView = null;
        contentView = null; slideInLeft = slideInRight = slideOutLeft = slideOutRight = null;
        simpleName = null;
        super.onDestroyView();
    }
}
