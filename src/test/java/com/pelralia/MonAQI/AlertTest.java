/*
 * Drives the whole app through Phone. Three readings are served, the phone is located, and two
 * favourites are saved. A preferences stamp marks the second favourite as already alerted this
 * hour. Showing pager item 1 then raises exactly one notification, for Central only, with the high
 * sound and vibration on its channel. Both stamps are then checked in the preferences XML file.
 * Showing the page again after cancelAll posts nothing, because this hour's stamp for Central now
 * exists.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A favourite with alerts on whose reading of this hour is above its limit raises one notification. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private static final String SOUND = "content://media/internal/audio/media/7";

    @Test
    public void aReadingAboveTheLimitAlertsOnce() throws Exception {
        Phone.readings("HK; Central; AQHI=8; NO2=90; O3=12; SO2=5; CO=80; PM10=60; PM2.5=40",
                "HK; Central/Western; AQHI=3; NO2=40; O3=30; SO2=3; CO=50; PM10=35; PM2.5=20",
                "HK; Sha Tin; AQHI=4; NO2=30; O3=45; SO2=2; CO=40; PM10=28; PM2.5=15");
        final Phone phone = new Phone();
        phone.locate(22.3763, 114.1845);
        final FavoriteItem central = phone.favourite(1, "HongKong", "Central");
        // The sequence values order the favourites, so Central ends up as service item 1, which is
        // checked after the pager moves to it.
        central.sequence = 1;
        central.alertEnable = true;
        central.alertLow = 1;
        // Central's served AQHI of 8 is above alertHigh 6, so the alert uses alertSoundHigh.
        central.alertHigh = 6;
        central.alertSoundHigh = SOUND;
        central.alertVibrate = true;
        central.save(false);
        final FavoriteItem other = phone.favourite(1, "HongKong", "CentralWestern");
        other.sequence = 2;
        // The second favourite is saved without any alert settings.
        other.save(false);
        // The other favourite alerted on this hour's reading before.
        final long hour = System.currentTimeMillis() / 3600000L * 3600L;
        // A stamp is the favourite's key, an underscore and that hour; commit writes it
        // synchronously before the app is launched.
        phone.app.getSharedPreferences(phone.app.getPackageName(), Context.MODE_PRIVATE).edit().putStringSet("AppMain_PrefTimeStamps", Collections.singleton("1_HongKong_CentralWestern_" + hour)).commit();

        final AppMain main = (AppMain) phone.launch();
        final ViewPager pager = phone.view(R.id.vpgrDashboard);
        // The alert is expected once Central's page is shown and the phone has settled.
        pager.setCurrentItem(1);
        phone.settle();
        assertEquals("1_HongKong_Central", main.service.getAt(1).getMac());

        final NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        final Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Central", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(phone.app.getString(R.string.AppUtil_AlertExceed, "AQHI"), alert.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertNotNull(alert.getLargeIcon());
        final NotificationChannel channel = manager.getNotificationChannel(alert.getChannelId());
        assertEquals(Uri.parse(SOUND), channel.getSound());
        assertTrue(channel.shouldVibrate());
        // Both stamps are written to the preferences file, which outlives the app's process.
        final String saved = new String(Files.readAllBytes(new File(phone.app.getDataDir(), "shared_prefs/" + phone.app.getPackageName() + ".xml").toPath()), StandardCharsets.UTF_8);
        // Each stamp appears as the text of one string element, hence the > and < around it.
        assertTrue(saved.contains(">1_HongKong_Central_" + hour + "<"));
        assertTrue(saved.contains(">1_HongKong_CentralWestern_" + hour + "<"));

        // The same reading shown again does not alert again.
        manager.cancelAll();
        pager.setCurrentItem(0);
        phone.settle();
        pager.setCurrentItem(1);
        phone.settle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
