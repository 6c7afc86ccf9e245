/*
 * Checks that the favourite settings' two seek bars hold each other back. The high bar cannot be
 * slid below the low one, the low cannot be slid above the high, and each bar's label shows the
 * value it is held at. One Taiwan station is served and saved as the only favourite, and its
 * settings are reached from its dashboard page.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The high threshold never goes below the low one, nor the low above the high. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteThresholdsTest {
    @Test
    public void thresholdsCannotCross() throws Exception {
        Phone.readings("TW; 臺北市; 士林; AQI=55");
        final Phone phone = new Phone();
        phone.favourite(2, "TaipeiCity", "Shilin");
        phone.locate(25.0930, 121.5260);
        phone.launch();
        phone.swipeTo(1);
        phone.click(R.id.imgvDashboardList);
        phone.click(R.id.swchFavSettingsNotifications);
        final SeekBar high = phone.view(R.id.seekFavSettingsHigh);
        final SeekBar low = phone.view(R.id.seekFavSettingsLow);

        FavouritesScreen.slide(phone, low, 200);
        // The value is read back rather than taken as 200, because where the thumb lands depends
        // on the bar's max and on pixel rounding.
        final int lowValue = low.getProgress();
        FavouritesScreen.slide(phone, high, 100);
        // Progress and label are joined into one string, so a failure shows both of them.
        assertEquals(lowValue + " " + lowValue, high.getProgress() + " " + ((TextView) phone.view(R.id.txtvFavSettingsHigh)).getText());
        FavouritesScreen.slide(phone, high, 300);
        final int highValue = high.getProgress();
        FavouritesScreen.slide(phone, low, 400);
        assertEquals(highValue + " " + highValue, low.getProgress() + " " + ((TextView) phone.view(R.id.txtvFavSettingsLow)).getText());
    }
}
