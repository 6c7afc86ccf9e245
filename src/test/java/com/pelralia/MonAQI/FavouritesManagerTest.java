/*
 * Checks what the dashboard's favourites icon opens. The dashboard pager leaves the window and the
 * manager's pager takes its place, with three titled pages, starting on "My favourites". With one
 * favourite saved and nothing changed yet, the saved site is on screen and OK is hidden.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's favourites icon opens the favourites manager: three pages, "my favourites" first. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesManagerTest {
    @Test
    public void favouritesIconOpensTheManager() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.launch();

        phone.click(R.id.imgvDashboardInfo);
        // view returns null for an id not in the window, so the dashboard was replaced, not only
        // covered.
        assertNull(phone.view(R.id.vpgrDashboard));
        final ViewPager pager = phone.view(R.id.vpgrFavDashboard);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("My favourites|Hong Kong|Taiwan", pager.getAdapter().getPageTitle(0) + "|" + pager.getAdapter().getPageTitle(1)
                + "|" + pager.getAdapter().getPageTitle(2));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(phone.texts().containsAll(java.util.Arrays.asList("My favourites", "Hong Kong", "Sha Tin")));
        assertEquals(View.INVISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
    }
}
