/*
 * Launches the app through Phone with one served reading and a located phone, then checks the
 * state at start. AppService is the first service started, and the activity is bound to it. Item 0
 * of the service is read-only. The dashboard pager shows item 0, with one page per service item,
 * the location icon selected, the package's version name shown and no dialog open.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as a phone starts it and shows its dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheServiceAndShowsTheDashboard() throws Exception {
        Phone.readings("HK; Central; AQHI=4");
        final Phone phone = new Phone();
        phone.locate(22.2820, 114.1588);
        final AppMain main = (AppMain) phone.launch();

        assertEquals(AppService.class.getName(), phone.startedServices.get(0).getComponent().getClassName());
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().contains(main));
        assertTrue(main.service.getAt(0).isReadOnly());

        final ViewPager pager = phone.view(R.id.vpgrDashboard);
        assertTrue(pager.isShown());
        assertEquals(0, pager.getCurrentItem());
        // The adapter count equals the service's size, so every service item has a page.
        assertEquals(main.service.size(), pager.getAdapter().getCount());
        assertTrue(phone.view(R.id.imgvDetailsLocation).isSelected());
        // The version label shows the versionName that the package manager reports for the app's
        // own package.
        assertEquals(phone.app.getPackageManager().getPackageInfo(phone.app.getPackageName(), 0).versionName,
                ((TextView) phone.view(R.id.txtvDashboardVersion)).getText().toString());
        assertNull(phone.dialog());
    }
}
