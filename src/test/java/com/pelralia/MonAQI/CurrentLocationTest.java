/*
 * Launches with three served readings and a location near Sha Tin, then checks that the
 * current-location page shows that station and its AQHI. It then taps the location icon, moves the
 * phone to Taiwan, and checks that the page switches to Shilin, with Taipei City's district text
 * and an AQI of 42.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The current-location page shows the nearest station's reading; the location button locates again. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    @Test
    public void showsTheNearestStationAndLocatesAgain() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=5", "HK; Tai Po; AQHI=2", "TW; 臺北市; 士林; AQI=42");
        final Phone phone = new Phone();
        phone.locate(22.3770, 114.1900);
        phone.launch();
        assertEquals("Sha Tin", phone.pageText(R.id.txtvDetailsSite));
        assertEquals("5", phone.pageText(R.id.txtvDetailsAQIValue));

        phone.clickOnPage(R.id.imgvDetailsLocation);
        phone.locate(25.1000, 121.5200);
        // Settling after the new location lets the lookup and the reading finish before the page
        // text is read.
        phone.settle();
        assertEquals("Shilin", phone.pageText(R.id.txtvDetailsSite));
        assertEquals("Taipei City, Taiwan", phone.pageText(R.id.txtvDetailsDistrict));
        assertEquals("42", phone.pageText(R.id.txtvDetailsAQIValue));
    }
}
