/*
 * Runnable that toggles the soft keyboard for one view through the given InputMethodManager. The
 * only constructor fixes showKeyboard to false, so run always hides the keyboard using the view's
 * window token and then clears the view's focus.
 */
package com.pelralia.MTLib;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class KeyboardToggle implements Runnable {

    final boolean showKeyboard;
    final View view;
    final InputMethodManager manager;

    KeyboardToggle(final View view, final InputMethodManager manager) {
        this.showKeyboard = false;
        this.view = view;
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (showKeyboard) {
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }
}
