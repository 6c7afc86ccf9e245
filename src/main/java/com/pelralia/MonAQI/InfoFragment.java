/*
 * Builds the info screen. onCreateView picks the layout and delegates to the TutorialFragment
 * base. It then pads the content for the system bars, wires the back image to the same handler the
 * system back key uses, fills the privacy text from an HTML string resource and slides its scroll
 * view in. onBackPressed returns to item 101 through the shared AppMain instance, and the
 * back-image click listener goes through it too.
 */
package com.pelralia.MonAQI;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.TutorialFragment;

@SuppressWarnings("WeakerAccess")
public final class InfoFragment extends TutorialFragment
{
    /**
     * Kept in a field so one listener instance serves the back image; a click routes into
     * onBackPressed and ignores its boolean result.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override public final void onClick(View view) { onBackPressed(); }
    };

    ///--- Public Methods ---
    @Override public final boolean onBackPressed() {
        boolean result = false;

        ///--- Go Back ---
        if (AppMain.instance != null) {
            // Asks the shared main instance to show item 101 with no data; the method reports true
            // only when that instance exists, and false with nothing shown otherwise.
            AppMain.instance.showItem(null, 101);
            result = true;
        }

        ///--- Return Result ---
        return result;
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before delegating so the base onCreateView runs with the info layout already in
        // layoutRes.
        layoutRes = R.layout.info;
        // All setup below runs only when context, contentView and the returned root view are
        // non-null. On Lollipop and newer the content is padded top and bottom by the status and
        // navigation bar heights.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        ///--- Check Resources ---
        if (context != null && contentView != null && result != null) {

            ///--- Adjust Padding ---
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                contentView.setPadding(0, AppUtils.statusBarHeight, 0, AppUtils.navBarHeight);

            ///--- Adjust Back ---
            ImageView imgvBack = result.findViewById(R.id.imgvInfoBack);
            if (imgvBack != null)
                imgvBack.setOnClickListener(backClickListener);

            ///--- Check Privacy Policy View ---
            ScrollView scrvPrivacy= result.findViewById(R.id.scrvInfoPrivacy);
            if (scrvPrivacy != null) {

                ///--- Set Privacy Policy ---
                TextView txtvPrivacy = scrvPrivacy.findViewById(R.id.txtvInfoPrivacy);
                if (txtvPrivacy != null) {
                    android.text.Spanned html;
                    String privacy = getString(R.string._PrivacyPolicyHtml);
                    if (privacy != null) {
                        // The fromHtml overload taking a mode flag exists only from Android N, so
                        // older versions use the single-argument form; a null string skips the
                        // text entirely.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                            html = android.text.Html.fromHtml(privacy, android.text.Html.FROM_HTML_MODE_LEGACY);
                        else
                            html = android.text.Html.fromHtml(privacy);
                        if (html != null)
                            txtvPrivacy.setText(html);
                    }
                }

                ///--- Animate It ---
                try {
                    // A missing animation resource throws NotFoundException, which is caught and
                    // printed so the screen still shows, just without the slide-in.
                    android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.mt_slide_in_up_alpha);
                    if (animation != null)
                        scrvPrivacy.startAnimation(animation);
                } catch (Resources.NotFoundException exception) { exception.printStackTrace(); }
            }
        }

        // Null when the base created no view, in which case none of the setup above ran.
        return result;
    }
}
