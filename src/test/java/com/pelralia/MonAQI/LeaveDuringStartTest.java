/*
 * Checks that a dashboard loaded while the app is in the background shows when the user comes
 * back. The activity is built directly and stopped before any settle, so the work its start left
 * pending runs while it is stopped. After restart and resume, the dashboard pager must be shown.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user leaves the app while it starts; back in it, the dashboard is there. */
@RunWith(RobolectricTestRunner.class)
public class LeaveDuringStartTest {
    @Test
    public void theDashboardLoadedMeanwhileIsShownOnReturn() throws Exception {
        Phone.readings("HK; Central; AQHI=4");
        final Phone phone = new Phone();
        phone.locate(22.2820, 114.1588);
        phone.controller = Robolectric.buildActivity(AppMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Pause, state save and stop come in the order Android uses when the user leaves.
        phone.controller.pause().saveInstanceState(new Bundle()).stop();
        phone.settle();

        phone.controller.restart().start().resume();
        phone.settle();
        assertTrue(phone.view(R.id.vpgrDashboard).isShown());
    }
}
