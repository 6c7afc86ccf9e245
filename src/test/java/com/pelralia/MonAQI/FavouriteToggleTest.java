/*
 * Checks that a tap on a station row on a country page selects that station as a favourite, and
 * that a second tap deselects it. Each change is checked in three places: the row's selected
 * state, the manager's OK button, and the "My favourites" page. OK shows while the selection
 * differs from what was saved and hides again once it matches.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping a station on a country page makes it a favourite; tapping it again makes it no longer one. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteToggleTest {
    @Test
    public void tappingAStationTogglesItAsFavourite() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4", "HK; Central; AQHI=7");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.locate(22.3770, 114.1900);
        phone.launch();
        phone.click(R.id.imgvDashboardInfo);
        FavouritesScreen.showPage(phone, "Hong Kong");

        FavouritesScreen.tapRow(phone, "Central", 0.5f);
        assertTrue(FavouritesScreen.row(phone, "Central").isSelected());
        // OK shows because Central now differs from the saved set, which held only Sha Tin.
        assertEquals(View.VISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
        FavouritesScreen.showPage(phone, "My favourites");
        assertNotNull(FavouritesScreen.row(phone, "Central"));
        assertNotNull(FavouritesScreen.row(phone, "Sha Tin"));

        FavouritesScreen.showPage(phone, "Hong Kong");
        FavouritesScreen.tapRow(phone, "Central", 0.5f);
        assertFalse(FavouritesScreen.row(phone, "Central").isSelected());
        // Deselecting brings the set back to what was saved, so OK hides again.
        assertEquals(View.INVISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
        FavouritesScreen.showPage(phone, "My favourites");
        // row gives null when no on-screen row shows the text, so this proves Central has left the
        // list.
        assertNull(FavouritesScreen.row(phone, "Central"));
    }
}
