// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.location;

/**
 * What updates to ask for. The stand-in client passes the interval to LocationManager as the
 * minimum time between fixes; the fastest interval and the priority are only kept.
 */
public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    int priority;
    long interval, fastestInterval;

    private LocationRequest() { }

    /**
     * Starts with a zero interval, fastest interval and priority, unlike Play services, whose
     * defaults are balanced power accuracy and an hour's interval.
     */
    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) {
        checkInterval(millis);
        interval = millis;
        return this;
    }
    public LocationRequest setFastestInterval(long millis) {
        checkInterval(millis);
        fastestInterval = millis;
        return this;
    }
    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    private static void checkInterval(long millis) {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
    }
}
