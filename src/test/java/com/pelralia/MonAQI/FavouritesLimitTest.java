/*
 * Checks the cap on favourites. Ten are saved: nine in district NewTerritories and one in district
 * HongKong. One more is then tapped on the Hong Kong page. The app must show its limit message,
 * leave the row unselected, keep the service's list at ten and keep OK hidden, since nothing
 * changed.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With ten favourites, tapping another station says so and adds nothing. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesLimitTest {
    @Test
    public void anEleventhFavouriteIsRefused() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4");
        final Phone phone = new Phone();
        for (String site : new String[] {"KwaiChung", "ShaTin", "TaiPo", "TapMun", "TseungKwanO", "TsuenWan", "TuenMun", "TungChung", "YuenLong"})
            phone.favourite(1, "NewTerritories", site);
        phone.favourite(1, "HongKong", "Eastern");
        final AppMain main = (AppMain) phone.launch();
        phone.click(R.id.imgvDashboardInfo);
        FavouritesScreen.showPage(phone, "Hong Kong");

        FavouritesScreen.tapRow(phone, "Causeway Bay", 0.5f);
        // The message is looked for among all on-screen texts, a showing dialog's included.
        assertTrue(phone.texts().contains(main.getString(R.string._ErrorMaxSelectionsExceeded)));
        assertFalse(FavouritesScreen.row(phone, "Causeway Bay").isSelected());
        assertEquals(10, main.service.visibleItems.size());
        assertEquals(View.INVISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
    }
}
