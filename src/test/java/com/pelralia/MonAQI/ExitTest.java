/*
 * Presses Back on the launched dashboard and checks that the confirm-to-exit text is shown while
 * the activity is not finishing. It then presses the dialog's positive button and, once the phone
 * has settled, checks that the activity is finishing.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back on the dashboard asks to confirm the exit; confirming finishes the app. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void backAsksThenFinishes() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=5");
        final Phone phone = new Phone();
        phone.locate(22.3770, 114.1900);
        final AppMain main = (AppMain) phone.launch();

        phone.back();
        assertTrue(phone.texts().contains(main.getString(R.string._ConfirmToExit)));
        // Back alone only opens the dialog, and the activity keeps running until the exit is
        // confirmed.
        assertFalse(main.isFinishing());
        ((AlertDialog) phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(main.isFinishing());
    }
}
