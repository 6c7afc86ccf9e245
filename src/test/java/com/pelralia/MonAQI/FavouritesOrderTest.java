/*
 * Checks that a drag in the favourites manager sets the saved order. Sha Tin is dragged from first
 * to last among three Hong Kong favourites and OK is pressed. The dashboard's first favourite page
 * must then show Central. A fresh read of storage must give the new order, with sequences
 * renumbered from 1.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order a user drags the favourites into is the order saved, and read back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesOrderTest {
    @Test
    public void theDraggedOrderIsSaved() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4", "HK; Central; AQHI=7", "HK; Eastern; AQHI=2");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(1, "HongKong", "Central");
        phone.favourite(1, "HongKong", "Eastern");
        phone.locate(22.3770, 114.1900);
        phone.launch();

        phone.click(R.id.imgvDashboardInfo);
        FavouritesScreen.drag(phone, "Sha Tin", 2.2f);
        phone.click(R.id.imgvFavDashboardOK);
        // Page 0 is not a favourite's: the dashboard has one more page than there are favourites,
        // so page 1 holds the first.
        phone.swipeTo(1);
        assertEquals("Central", phone.pageText(R.id.txtvDetailsSite));

        final List<FavoriteItem> saved = FavouritesScreen.saved(phone.app);
        assertEquals(Arrays.asList("1_HongKong_Central", "1_HongKong_Eastern", "1_NewTerritories_ShaTin"), FavouritesScreen.keys(saved));
        // The sequences follow the new order, so Central, saved second, now has 1.
        assertEquals("1 2 3", saved.get(0).sequence + " " + saved.get(1).sequence + " " + saved.get(2).sequence);
    }
}
