/*
 * Checks the info page that a favourite page's location button opens. The dashboard pager leaves
 * the window, and the privacy text equals the app's HTML string as rendered text. The back arrow
 * brings the dashboard back with the favourite's site on screen. When the page is opened again,
 * the Back key closes it the same way, and no dialog is left showing.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A favourite's location button opens the info page; its back arrow and the Back key return. */
@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {
    @Test
    public void infoPageOpensAndReturnsToTheDashboard() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=5");
        final Phone phone = new Phone();
        phone.favourite(1, "NewTerritories", "ShaTin");
        phone.locate(22.3770, 114.1900);
        final AppMain main = (AppMain) phone.launch();
        // The expected text is the string resource rendered by Html.fromHtml and read back as
        // plain text, which is the form the TextView holds.
        final String privacy = android.text.Html.fromHtml(main.getString(R.string._PrivacyPolicyHtml), 0).toString();

        phone.swipeTo(1);
        phone.clickOnPage(R.id.imgvDetailsLocation);
        assertNull(phone.view(R.id.vpgrDashboard));
        assertEquals(privacy, ((TextView) phone.view(R.id.txtvInfoPrivacy)).getText().toString());
        phone.click(R.id.imgvInfoBack);
        assertNotNull(phone.view(R.id.vpgrDashboard));
        assertTrue(phone.texts().contains("Sha Tin"));

        phone.clickOnPage(R.id.imgvDetailsLocation);
        assertNotNull(phone.view(R.id.txtvInfoPrivacy));
        phone.back();
        assertNotNull(phone.view(R.id.vpgrDashboard));
        assertNull(phone.view(R.id.txtvInfoPrivacy));
        // The Back key must only close the info page, without raising a dialog over the dashboard.
        assertNull(phone.dialog());
    }
}
