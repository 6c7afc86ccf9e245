/*
 * Checks the share icon end to end. It starts a chooser that wraps an ACTION_SEND intent carrying
 * the app's subject and message. The attached image can be opened through the content resolver and
 * starts as a JPEG.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share icon writes the details area as a JPEG and offers it through an ACTION_SEND chooser, readable by the receiver. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void shareSendsTheDetailsImage() throws Exception {
        Phone.readings("HK; Sha Tin; AQHI=5; PM10=28; PM2.5=15");
        final Phone phone = new Phone();
        phone.locate(22.3770, 114.1900);
        final AppMain main = (AppMain) phone.launch();
        phone.click(R.id.imgvDashboardShare);

        // The chooser is the next activity the main activity started after the click.
        final Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.Share_Subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.Share_Message), send.getStringExtra(Intent.EXTRA_TEXT));
        // The receiver reads the image through the app's file provider, which lets it in.
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final byte[] image = new byte[4096];
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            // A full 4096-byte read shows the image is at least that long and not an empty file.
            assertEquals(image.length, in.read(image));
        }
        // 0xFF 0xD8 is the start-of-image marker that every JPEG file begins with.
        assertTrue(image[0] == (byte) 0xFF && image[1] == (byte) 0xD8);
    }
}
