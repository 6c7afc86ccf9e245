/*
 * Carousel page for one image: it holds the image view, its transform matrix and values, scale and
 * gesture detectors, a bitmap loading task and a value animator. Its recycle override cancels the
 * task and animator, then drops every view, detector and matrix reference.
 */
package com.pelralia.MTLib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Carousel page showing a zoomable image.
 */
public final class ZoomImagePage extends CarouselFrame
{
    /**
     * 30 dp and 60 dp converted to pixels from the app density.
     */
    private static final float
            thirtyDp = AppUtils.density * 30,
            sixtyDp = thirtyDp * 2;

    private float[] bounds;

    /* ImageView states and detectors */

    private Matrix imageMatrix;
    private float[] matrixValues;
    private ImageView imageView;

    private ScaleGestureDetector scaleDetector;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    private AsyncTask<Object, Bitmap, Object> loadTask;

    private ValueAnimator animator;

    /**
     * Ensures all in-use resources are properly released.
     */
    @Override
    public void recycle()
    {
        if(loadTask != null)
        {
            // cancel(true) lets a load that is already running be interrupted, not only one still
            // queued.
            loadTask.cancel(true);
            loadTask = null;
        }

        if(animator != null)
        {
            animator.cancel();
            animator = null;
        }

        // Clearing the references after the cancels keeps the page from holding views or bitmaps
        // once recycled.
        imageView = null;
        progressBar = null;
        scaleDetector = null;
        gestureDetector = null;

        imageMatrix = null;
        matrixValues = null;
        bounds = null;
    }

    private ProgressBar progressBar;

    public ZoomImagePage(final Context context)
    {
        super(context);
    }
}
