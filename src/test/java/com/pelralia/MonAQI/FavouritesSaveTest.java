/*
 * Checks the manager's OK and Cancel with two saved favourites. Selecting a third on the Hong Kong
 * page shows OK; Cancel then returns to a dashboard that still has three pages. Reopened, the
 * manager shows that station unselected with OK hidden. Selecting it again and pressing OK returns
 * to a dashboard of four pages, whose last shows the new favourite. Storage then lists it after
 * the two saved before.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manager's OK shows only while something changed; Cancel drops the changes; OK saves the list
 * and returns to the dashboard, whose pages follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesSaveTest {
    @Test
    public void okSavesTheListAndCancelDropsIt() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4", "HK; Central; AQHI=7", "HK; Eastern; AQHI=2");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(1, "HongKong", "Central");
        phone.locate(22.3770, 114.1900);
        phone.launch();

        phone.click(R.id.imgvDashboardInfo);
        FavouritesScreen.showPage(phone, "Hong Kong");
        FavouritesScreen.tapRow(phone, "Eastern", 0.5f);
        assertEquals(View.VISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
        phone.click(R.id.imgvFavDashboardCancel);
        assertNull(phone.view(R.id.vpgrFavDashboard));
        // Three pages for two favourites: the dashboard has one page besides those of the
        // favourites.
        assertEquals(3, ((ViewPager) phone.view(R.id.vpgrDashboard)).getAdapter().getCount());

        phone.click(R.id.imgvDashboardInfo);
        // Nothing is pending after Cancel, so a reopened manager starts with OK hidden.
        assertEquals(View.INVISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
        FavouritesScreen.showPage(phone, "Hong Kong");
        assertFalse(FavouritesScreen.row(phone, "Eastern").isSelected());
        FavouritesScreen.tapRow(phone, "Eastern", 0.5f);
        phone.click(R.id.imgvFavDashboardOK);
        assertNull(phone.view(R.id.vpgrFavDashboard));
        // Four pages now, so the new favourite's page is page 3, the last one.
        assertEquals(4, ((ViewPager) phone.view(R.id.vpgrDashboard)).getAdapter().getCount());
        phone.swipeTo(3);
        assertEquals("Eastern", phone.pageText(R.id.txtvDetailsSite));
        assertEquals(Arrays.asList("1_NewTerritories_ShaTin", "1_HongKong_Central", "1_HongKong_Eastern"),
                FavouritesScreen.keys(FavouritesScreen.saved(phone.app)));
    }
}
