/*
 * Checks that swiping the dashboard to a favourite fills its details page from that station's
 * reading, once for a Hong Kong station with an AQHI and once for a Taiwan station with an AQI and
 * a named pollutant. The readings, the two favourites and the launch are set up in that order
 * before any page is read. Each assertion then reads text views of the page just swiped to, or the
 * first dashboard colour, which changes with the page shown.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard page of an HK favourite and of a Taiwan favourite shows that station's reading. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsPageTest {
    @Test
    public void favouritePagesShowTheirStationsReadings() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=8; NO2=31; O3=45; SO2=2; CO=41; PM10=28; PM2.5=15",
                "TW; 臺北市; 士林; AQI=160; Pollutant=臭氧; PM10=70; PM2.5=38; CO=0.6; NO2=22; O3=95; SO2=3.1");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.favourite(2, "TaipeiCity", "Shilin");
        final AppMain main = (AppMain) phone.launch();

        // Page 0 holds the current location, so the first favourite is page 1 and the second is
        // page 2.
        phone.swipeTo(1);
        assertEquals("Sha Tin", phone.pageText(R.id.txtvDetailsSite));
        assertEquals("New Territories, Hong Kong", phone.pageText(R.id.txtvDetailsDistrict));
        assertEquals("8", phone.pageText(R.id.txtvDetailsAQIValue));
        assertEquals("Very High", phone.pageText(R.id.txtvDetailsAQIDescription));
        assertEquals(main.getString(R.string.HK_AQI3_Impact), phone.pageText(R.id.txtvDetailsMessage));
        // Pollutant values are shown with one decimal, so the reading's 28 becomes "28.0".
        assertEquals("28.0", phone.pageText(R.id.txtvDetailsPM10Value));
        assertEquals("15.0", phone.pageText(R.id.txtvDetailsPM25Value));
        assertEquals("45.0 41.0 2.0 31.0", phone.pageText(R.id.txtvDetailsO3Value) + " " + phone.pageText(R.id.txtvDetailsCOValue)
                + " " + phone.pageText(R.id.txtvDetailsSO2Value) + " " + phone.pageText(R.id.txtvDetailsNO2Value));
        assertEquals(main.getString(R.string.HK_Share_DataSource), phone.pageText(R.id.txtvDetailsDataSource));
        // Only the ending is fixed: the update time falls on the hour in UTC+8, while the date and
        // hour depend on when the test runs.
        assertTrue(phone.pageText(R.id.txtvDetailsLastUpdate).endsWith(":00:00 +0800"));
        assertEquals(0xFF40241A, main.dashboard.colors[0]);

        phone.swipeTo(2);
        assertEquals("Shilin", phone.pageText(R.id.txtvDetailsSite));
        assertEquals("160", phone.pageText(R.id.txtvDetailsAQIValue));
        assertEquals("Unhealthy", phone.pageText(R.id.txtvDetailsAQIDescription));
        assertTrue(phone.pageText(R.id.txtvDetailsPollutant).endsWith("O3 ozone"));
        assertEquals("70.0 38.0 95.0 0.6 3.1 22.0", phone.pageText(R.id.txtvDetailsPM10Value) + " " + phone.pageText(R.id.txtvDetailsPM25Value)
                + " " + phone.pageText(R.id.txtvDetailsO3Value) + " " + phone.pageText(R.id.txtvDetailsCOValue)
                + " " + phone.pageText(R.id.txtvDetailsSO2Value) + " " + phone.pageText(R.id.txtvDetailsNO2Value));
        assertEquals(main.getString(R.string.TW_Share_DataSource), phone.pageText(R.id.txtvDetailsDataSource));
        assertEquals(0xFF9B0000, main.dashboard.colors[0]);
    }
}
