/*
 * Runs one long session with a single favourite, Sha Tin, and three alert sounds on the phone. It
 * opens the current location's settings and checks that the upper limit reads 10+. It then checks
 * that picking a sound shows OK, and that two Cancels drop the pick. On the favourites screen, a
 * show-on-widget change is cancelled and not saved. Then every setting is changed and confirmed,
 * and the saved favourite read back holds them all, with the high sound set to Chime's URI and the
 * low sound empty.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A favourite's settings: show on the widget, alerts, the two thresholds, a sound for the upper one
 * chosen from the phone's alert sounds with a preview, vibration. Cancel drops them; OK saves them
 * for the next start. The current location's upper limit starts at the top of its scale.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSettingsTest {
    @Test
    public void settingsAreSavedByOkAndDroppedByCancel() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.alertSounds("Bell", "Chime", "Harp");
        phone.locate(22.3770, 114.1900);
        phone.launch();
        phone.click(R.id.imgvDashboardList);
        phone.click(R.id.swchFavSettingsNotifications);
        // The current location's upper limit starts at the top of its scale, shown as 10+.
        assertEquals("current location's default", "10+", text(phone, R.id.txtvFavSettingsHigh));
        phone.click(R.id.imgvFavSettingsOK);
        // It has no alert sound: one picked for it is a change to keep.
        phone.click(R.id.imgvDashboardList);
        phone.click(R.id.imgvFavSettingsHighSound);
        phone.click(R.id.swchFavSettingsSound);
        // OK stays hidden until a sound is picked, so switching sound on alone is not a change to
        // save.
        assertEquals(View.INVISIBLE, phone.view(R.id.imgvFavSettingsOK).getVisibility());
        FavouritesScreen.tapRow(phone, "Bell", 0.5f);
        assertEquals(View.VISIBLE, phone.view(R.id.imgvFavSettingsOK).getVisibility());
        // The first Cancel closes the sound list and the second closes the settings, so the pick
        // is dropped.
        phone.click(R.id.imgvFavSettingsCancel);
        phone.click(R.id.imgvFavSettingsCancel);
        phone.click(R.id.imgvDashboardInfo);

        FavouritesScreen.tapRow(phone, "Sha Tin", 1);
        phone.click(R.id.swchFavSettingsShowOnWidget);
        assertEquals(View.VISIBLE, phone.view(R.id.imgvFavDashboardOK).getVisibility());
        // Cancel on the favourites screen drops the widget change, so the saved favourite still
        // has showOnWidget false.
        phone.click(R.id.imgvFavDashboardCancel);
        assertFalse(FavouritesScreen.saved(phone.app).get(0).showOnWidget);

        FavouritesScreen.tapRow(phone, "Sha Tin", 1);
        phone.click(R.id.swchFavSettingsShowOnWidget);
        phone.click(R.id.swchFavSettingsNotifications);
        assertEquals("10+", ((TextView) phone.view(R.id.txtvFavSettingsHigh)).getText().toString());
        // Slides the low threshold to 3 and the high one to 8, and the labels then show "3 8".
        FavouritesScreen.slide(phone, phone.view(R.id.seekFavSettingsLow), 3);
        FavouritesScreen.slide(phone, phone.view(R.id.seekFavSettingsHigh), 8);
        assertEquals("3 8", text(phone, R.id.txtvFavSettingsLow) + " " + text(phone, R.id.txtvFavSettingsHigh));
        phone.click(R.id.imgvFavSettingsHighSound);
        phone.click(R.id.swchFavSettingsSound);
        assertTrue(phone.texts().containsAll(Arrays.asList("Bell", "Chime", "Harp")));
        FavouritesScreen.tapRow(phone, "Chime", 0.5f);
        final Uri chime = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "2");
        // Tapping a sound previews it; phone.soundPlaying holds the URI being played, here the
        // internal audio content URI with "2" appended.
        assertEquals(chime, phone.soundPlaying);
        phone.click(R.id.imgvFavDashboardOK);
        // Confirming the pick stops the preview and marks the high-sound icon as selected.
        assertNull(phone.soundPlaying);
        assertTrue(phone.view(R.id.imgvFavSettingsHighSound).isSelected());
        phone.click(R.id.swchFavSettingsVibration);
        phone.click(R.id.imgvFavDashboardOK);
        assertNull(phone.view(R.id.txtvFavSettingsSite));

        final FavoriteItem saved = FavouritesScreen.saved(phone.app).get(0);
        assertEquals("true true 3 8 true", saved.showOnWidget + " " + saved.alertEnable + " " + saved.alertLow + " " + saved.alertHigh + " " + saved.alertVibrate);
        // The low sound was never picked, so it saves as an empty string: nothing follows the bar,
        // whereas a null would print "null".
        assertEquals(chime.toString() + "|", saved.alertSoundHigh + "|" + saved.alertSoundLow);
    }

    private static String text(Phone phone, int id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
