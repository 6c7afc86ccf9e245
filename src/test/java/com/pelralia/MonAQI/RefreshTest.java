/*
 * Checks that the refresh icon on a details page reads the readings again. The readings change
 * after launch, and after the click both the refreshed favourite page and the current-location
 * page show the new values.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The refresh icon reads again: a changed readings file shows the new value, on the page refreshed
 * and on the current-location page of the same station, which shares the reading.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @Test
    public void refreshShowsTheNewReading() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=4; PM10=28; PM2.5=15");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        // These coordinates make Sha Tin the current-location station, which page 0 shows below.
        phone.locate(22.3770, 114.1900);
        phone.launch();
        phone.swipeTo(1);
        assertEquals("4", phone.pageText(R.id.txtvDetailsAQIValue));

        // Replacing the readings by itself changes nothing on screen until the click.
        Phone.readings("HK; Sha Tin; AQHI=9; PM10=80; PM2.5=61");
        phone.clickOnPage(R.id.imgvDetailsRefresh);
        assertEquals("9", phone.pageText(R.id.txtvDetailsAQIValue));
        assertEquals("61.0", phone.pageText(R.id.txtvDetailsPM25Value));
        phone.swipeTo(0);
        assertEquals("Sha Tin", phone.pageText(R.id.txtvDetailsSite));
        assertEquals("9", phone.pageText(R.id.txtvDetailsAQIValue));
    }
}
