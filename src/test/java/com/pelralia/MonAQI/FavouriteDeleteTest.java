/*
 * Opens the favourites screen from the dashboard's info icon, taps Central's row to open its
 * settings, and presses Delete twice. The negative answer closes the dialog and leaves the
 * settings open on Central. The positive answer closes the settings and removes Central's row. OK
 * on the favourites screen then rebuilds the pager with 2 pages, and only Sha Tin's key stays
 * saved.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Delete in a favourite's settings asks first; "No" keeps the favourite, "Yes" removes it. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteDeleteTest {
    @Test
    public void deleteAsksThenRemovesTheFavourite() throws Exception {
        final Phone phone = FavouritesScreen.launchWithTwoFavourites();
        final AppMain main = (AppMain) phone.activity();
        phone.click(R.id.imgvDashboardInfo);
        FavouritesScreen.tapRow(phone, "Central", 1);

        phone.click(R.id.txtvFavSettingsDelete);
        assertTrue(phone.texts().contains(main.getString(R.string._ConfirmToDelete)));
        answer(phone, DialogInterface.BUTTON_NEGATIVE);
        assertNull(phone.dialog());
        assertEquals("Central", FavouritesScreen.texts(phone.view(R.id.txtvFavSettingsSite)).get(0));

        phone.click(R.id.txtvFavSettingsDelete);
        answer(phone, DialogInterface.BUTTON_POSITIVE);
        assertNull(phone.view(R.id.txtvFavSettingsSite));
        assertNull(FavouritesScreen.row(phone, "Central"));
        assertNotNull(FavouritesScreen.row(phone, "Sha Tin"));
        // The deletion is a pending change, which is why the favourites screen's OK button is
        // visible.
        assertEquals(View.VISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
        phone.click(R.id.imgvFavDashboardOK);
        assertEquals(2, ((ViewPager) phone.view(R.id.vpgrDashboard)).getAdapter().getCount());
        assertEquals(Arrays.asList("1_NewTerritories_ShaTin"), FavouritesScreen.keys(FavouritesScreen.saved(phone.app)));
    }

    /**
     * Shared with FavouriteDeletedTest: presses one button of the open AlertDialog, then settles
     * the phone so the dialog's effects are done before the next check.
     */
    static void answer(Phone phone, int button) {
        ((AlertDialog) phone.dialog()).getButton(button).performClick();
        phone.settle();
    }
}
