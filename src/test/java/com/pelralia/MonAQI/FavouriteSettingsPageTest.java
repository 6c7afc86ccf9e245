/*
 * Swipes to pager item 2 and opens that favourite's settings from the list icon, which replaces
 * the pager with Central's settings page. It flips show-on-widget and presses OK, after which the
 * pager returns on item 2 and the second saved favourite has showOnWidget set. Opening the
 * settings again and pressing Back returns to Central's details page.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's settings icon opens the settings of the favourite shown as a full page; OK or Back returns. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSettingsPageTest {
    @Test
    public void settingsIconOpensTheShownFavouritesSettings() throws Exception {
        final Phone phone = FavouritesScreen.launchWithTwoFavourites();

        phone.swipeTo(2);
        phone.click(R.id.imgvDashboardList);
        assertNull(phone.view(R.id.vpgrDashboard));
        assertEquals(View.VISIBLE, phone.view(R.id.llayFavSettingsHeader).getVisibility());
        assertEquals("Central", ((TextView) phone.view(R.id.txtvFavSettingsSite)).getText().toString());
        phone.click(R.id.swchFavSettingsShowOnWidget);
        phone.click(R.id.imgvFavSettingsOK);
        assertEquals(2, ((ViewPager) phone.view(R.id.vpgrDashboard)).getCurrentItem());
        // Index 1 of the saved list is the favourite shown on pager item 2.
        assertTrue(FavouritesScreen.saved(phone.app).get(1).showOnWidget);

        phone.click(R.id.imgvDashboardList);
        assertNotNull(phone.view(R.id.txtvFavSettingsSite));
        phone.back();
        assertEquals("Central", phone.pageText(R.id.txtvDetailsSite));
    }
}
