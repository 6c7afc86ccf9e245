// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * The fixes delivered to a LocationCallback at one time, oldest first.
 */
public final class LocationResult
{
    private final List<Location> locations;

    LocationResult(List<Location> locations) { this.locations = locations; }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        int count = locations.size();
        return count == 0 ? null : locations.get(count - 1);
    }
}
