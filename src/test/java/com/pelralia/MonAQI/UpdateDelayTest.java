/*
 * Pins down the three cases of WidgetDataManager.getUpdateDelay. The method takes whether the
 * reading is fresh and the reading's timestamp in seconds, and returns a delay in milliseconds.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The wait until the next refresh (WidgetDataManager.getUpdateDelay). */
public class UpdateDelayTest {
    @Test
    public void aFreshReadingWaitsForTwoMinutesPastTheNextHour() {
        final Calendar next = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        final long now = next.getTimeInMillis();
        next.set(Calendar.MILLISECOND, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MINUTE, 2);
        // For example, at 14:37 in UTC+8 the expected moment is 15:02:00, a delay of about 25
        // minutes.
        next.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(next.getTimeInMillis() - now, WidgetDataManager.getUpdateDelay(true, now / 1000L - 600L), 1000L);
    }

    @Test
    public void aReadingStampedAheadWaitsForTwoMinutesPastItsStamp() {
        // A stamp 10 minutes ahead plus 2 minutes gives 12 minutes.
        assertEquals(12L * 60L * 1000L, WidgetDataManager.getUpdateDelay(true, System.currentTimeMillis() / 1000L + 600L), 1000L);
    }

    @Test
    public void aStaleReadingRetriesInTenMinutes() {
        assertEquals(10L * 60L * 1000L, WidgetDataManager.getUpdateDelay(false, System.currentTimeMillis() / 1000L));
    }
}
