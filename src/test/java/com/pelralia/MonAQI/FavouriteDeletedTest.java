/*
 * Swipes to pager item 1, opens that favourite's settings from the list icon, deletes it, and
 * confirms through the shared answer helper. The pager then drops to 2 pages, and the saved
 * favourites keep only Central's key.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A favourite deleted from the dashboard's settings page is gone at the next start. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteDeletedTest {
    @Test
    public void aDeletedFavouriteIsGoneAfterARestart() throws Exception {
        final Phone phone = FavouritesScreen.launchWithTwoFavourites();

        phone.swipeTo(1);
        phone.click(R.id.imgvDashboardList);
        phone.click(R.id.txtvFavSettingsDelete);
        FavouriteDeleteTest.answer(phone, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ((ViewPager) phone.view(R.id.vpgrDashboard)).getAdapter().getCount());
        // Reading the saved list back shows that the deletion reached storage, so it outlasts the
        // running screen.
        assertEquals(Arrays.asList("1_HongKong_Central"), FavouritesScreen.keys(FavouritesScreen.saved(phone.app)));
    }
}
