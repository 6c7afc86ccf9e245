/*
 * Frame layout base for carousel pages that holds a ViewPager, title, counter and dots views,
 * fade-in and fade-out animators, an update task and an auto-scroll timer. Its recycle method
 * tears these down in order: it cancels the timer and animators, drops the header and listener
 * references, and recycles each zoom image page still attached to the pager before emptying it.
 */
package com.pelralia.MTLib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;

/**
 * Frame layout hosting a ViewPager of pages.
 */
public class CarouselFrame extends FrameLayout
{
    protected ItemCallback listener;
    ViewPager viewPager;

    private LinearLayout titleLayout;
    private TextView titleView;
    private TextView counterView;
    LinearLayout dotsLayout;

    private ViewPropertyAnimator fadeInAnimator;
    private ViewPropertyAnimator fadeOutAnimator;

    Runnable updateTask;

    private Timer autoScrollTimer;

    /**
     * Callback interface for this frame.
     */
    public interface ItemCallback
    {
    }

    /**
     * Ensures all in-use resources are properly released.
     */
    public void recycle()
    {
        if(autoScrollTimer != null)
        {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
        if(fadeInAnimator != null)
        {
            fadeInAnimator.cancel();
            fadeInAnimator = null;
        }
        if(fadeOutAnimator != null)
        {
            fadeOutAnimator.cancel();
            fadeOutAnimator = null;
        }

        titleLayout = null;
        titleView = null;
        counterView = null;
        dotsLayout = null;
        listener = null;

        if(viewPager != null)
        {
            int i;
            View page;

            // Walks the pager's children from last to first and recycles only ZoomImagePage
            // children, so their load tasks and animators are cancelled; other child views are
            // skipped.
            for(i = viewPager.getChildCount() - 1; i >= 0; --i)
            {
                page = viewPager.getChildAt(i);
                if(page == null || !(page instanceof ZoomImagePage)) continue;
                ((ZoomImagePage)page).recycle();
            }

            // Runs after the page loop, because removing the views first would leave no attached
            // pages to recycle.
            viewPager.removeAllViews();
            viewPager = null;
        }

        // Asks for a garbage collection once every reference above has been cleared.
        System.gc();
    }

    /**
     * Creates a new instance.
     */
    protected CarouselFrame(final Context context)
    {
        super(context);
    }
}
