/*
 * Checks the page of a favourite with no reading. The served line names "Shatin", which does not
 * match the saved Sha Tin. Its dashboard page must still show the site's name, with the
 * unknown-value text and the no-data message in place of a reading.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A favourite whose station the page does not name (misspelt) has no reading: its page says so. */
@RunWith(RobolectricTestRunner.class)
public class NoDataPageTest {
    @Test
    public void pageSaysThereIsNoData() throws Exception {
        Phone.readings("HK; Shatin; AQHI=5", "HK; Tai Po; AQHI=2");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        final AppMain main = (AppMain) phone.launch();
        phone.swipeTo(1);
        assertEquals("Sha Tin", phone.pageText(R.id.txtvDetailsSite));
        assertEquals(main.getString(R.string._ValueUnknown), phone.pageText(R.id.txtvDetailsAQIValue));
        assertEquals(main.getString(R.string._ErrorNoData), phone.pageText(R.id.txtvDetailsPollutant));
    }
}
