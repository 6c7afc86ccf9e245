/*
 * Checks a start without external storage. The app must show its no-storage message and finish
 * once the dialog's positive button is pressed. It must also tear down without unbinding a service
 * it never bound. The Phone constructor mounts storage, so the unmounted state is set after it.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Without external storage the app says so and closes, without binding its service. */
@RunWith(RobolectricTestRunner.class)
public class NoStorageTest {
    @Test
    public void theAppClosesWithoutStorage() throws Exception {
        final Phone phone = new Phone();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // As on a phone, unbinding a connection that was never bound is refused.
        shadowOf(phone.app).setUnbindServiceShouldThrowIllegalArgument(true);
        final AppMain main = (AppMain) phone.launch();
        assertTrue(phone.texts().contains(main.getString(R.string._ErrorNoStorage)));

        ((AlertDialog) phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        // isFinishing only shows that the activity was asked to finish; the teardown below must
        // still run.
        assertTrue(main.isFinishing());
        // The teardown reaches the app's unbind step; with the shadow set to throw, unbinding a
        // connection that was never bound fails the test here.
        phone.controller.pause().stop().destroy();
    }
}
