/*
 * Checks that the location button's progress overlay ends when no new fix comes. The only fix is
 * given before launch. After the button starts the wait, 16 real seconds pass, more than the 15 s
 * timeout. The overlay must then be gone, and the page must still show Sha Tin.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without a new fix the location button's wait ends after its 15 s timeout instead of hanging. */
@RunWith(RobolectricTestRunner.class)
public class LocationTimeoutTest {
    @Test
    public void theProgressEndsWhenNoFixComes() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=5");
        final Phone phone = new Phone();
        phone.locate(22.3770, 114.1900);
        phone.launch();
        phone.clickOnPage(R.id.imgvDetailsLocation);
        assertTrue(phone.busy());

        // These are real seconds, since the app's Timer tasks are not driven by the looper clock.
        phone.wait(16);
        assertFalse(phone.busy());
        assertEquals("Sha Tin", phone.pageText(R.id.txtvDetailsSite));
    }
}
