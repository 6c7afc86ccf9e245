/*
 * Checks the refresh cycle. After the app launches and reads the readings, the next refresh waits
 * in an alarm whose broadcast goes to AppWidgetMain. Firing that alarm refreshes every favourite,
 * raises an alert and sets a new alarm. The expected trigger time comes from
 * WidgetDataManager.getUpdateDelay applied to the current-location item's provider timestamp, so
 * the test follows whatever rule that method applies.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** After the readings are read, the next refresh waits in an alarm, and the alarm's broadcast refreshes. */
@RunWith(RobolectricTestRunner.class)
public class RefreshScheduleTest {
    @Test
    public void theNextRefreshIsAnAlarmThatRefreshes() throws Exception {
        Phone.readings("HK; Central; AQHI=3; NO2=40; O3=30; SO2=3; CO=50; PM10=35; PM2.5=20",
                "HK; Sha Tin; AQHI=8; NO2=90; O3=12; SO2=5; CO=80; PM10=60; PM2.5=40");
        final Phone phone = new Phone();
        phone.locate(22.2818, 114.1581);
        // A favourite with alerts on whose page is not shown: only a refresh looks at its reading.
        final FavoriteItem shaTin = phone.favourite(1, "NewTerritories", "ShaTin");
        shaTin.alertEnable = true;
        // Sha Tin's AQHI of 8 is above this limit of 6, so a refresh must alert on it.
        shaTin.alertHigh = 6;
        shaTin.save(false);
        final AppMain main = (AppMain) phone.launch();

        final AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        final ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Item 0 is the current-location item, and its timestamp sets the alarm delay.
        final FavoriteItem current = (FavoriteItem) main.service.getAt(0);
        assertTrue(current.isUpToDate());
        final long delay = WidgetDataManager.getUpdateDelay(true, current.getProviderTimestamp());
        // Ten seconds of slack covers the time between scheduling the alarm and this check.
        assertEquals(System.currentTimeMillis() + delay, alarm.triggerAtTime, 10000);
        final Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppWidgetMain.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, broadcast.getAction());
        final NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification yet, the alert checked below can only come from the alarm's refresh
        // and not from the launch.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        shadowOf(alarms).fireAlarm(alarm);
        phone.settle();
        // The refresh went over every favourite (Sha Tin alerts) and set the next alarm.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Sha Tin", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        final ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        // A different PendingIntent shows that the refresh scheduled a new alarm rather than
        // leaving the fired one in place.
        assertNotSame(alarm.operation, next.operation);
        assertEquals(System.currentTimeMillis() + WidgetDataManager.getUpdateDelay(true, current.getProviderTimestamp()), next.triggerAtTime, 10000);
    }
}
