/*
 * Calls WidgetDataManager.notifyAlert directly with a favourite whose limits are 2 and 6, then
 * reads the notifications recorded by Robolectric's shadow NotificationManager. A value equal to
 * either limit posts nothing, and neither does any value while alerts are off. A value below the
 * low limit posts one notification: its sub text names AQHI as below the limit, and its channel
 * uses the low sound.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When a reading raises an alert (WidgetDataManager.notifyAlert). */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A favourite with alerts between 2 and 6, and a reading of this hour at the value given. */
    private void alert(boolean alertEnable, int aqi) {
        final FavoriteItem item = new FavoriteItem(app, "AppService_Action", 1, "HongKong", "Central");
        item.alertEnable = alertEnable;
        // Both limits count as inside the range: the first test shows that readings of exactly 2
        // and 6 post nothing, while 1 posts an alert.
        item.alertLow = 2;
        item.alertHigh = 6;
        // Only the low sound is set, so the channel sound checked in the second test can come only
        // from it.
        item.alertSoundLow = "content://media/internal/audio/media/3";
        final AirQualityReading reading = new AirQualityReading("HongKong", "Central", aqi, 0, 0, 0, 0, 0, 0, "2025-01-01 10:00");
        WidgetDataManager.notifyAlert(app, item, reading, null, false);
    }

    @Test
    public void noAlertWhenAlertsAreOffOrTheValueIsInsideTheLimits() {
        // With alerts off, even 9, which is above the high limit, posts nothing.
        alert(false, 9);
        alert(true, 6);
        alert(true, 2);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aValueBelowTheLowLimitAlertsWithTheLowSound() {
        alert(true, 1);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        final Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.AppUtil_AlertBelow, "AQHI"), alert.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The channel made for the alert carries the low sound set on the favourite.
        assertEquals(Uri.parse("content://media/internal/audio/media/3"), manager.getNotificationChannel(alert.getChannelId()).getSound());
    }
}
