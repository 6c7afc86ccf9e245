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
        Phone.readings("HK; Sha Tin; AQHI=4", "HK; Central; AQHI=7");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(1, "HongKong", "Central");
        phone.locate(22.3770, 114.1900);
        phone.launch();

        phone.swipeTo(1);
        phone.click(R.id.imgvDashboardList);
        phone.click(R.id.txtvFavSettingsDelete);
        FavouriteDeleteTest.answer(phone, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ((ViewPager) phone.view(R.id.vpgrDashboard)).getAdapter().getCount());
        assertEquals(Arrays.asList("1_HongKong_Central"), FavouritesScreen.keys(FavouritesScreen.saved(phone.app)));
    }
}
