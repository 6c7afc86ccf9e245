// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * Whether the gps and network providers are present, and whether they are enabled (usable).
 */
public final class LocationSettingsStates
{
    private final boolean gpsPresent, networkPresent, gpsUsable, networkUsable;

    LocationSettingsStates(LocationManager manager) {
        gpsPresent = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        networkPresent = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkUsable = networkPresent && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isLocationPresent() { return gpsPresent || networkPresent; }
    public boolean isLocationUsable() { return gpsUsable || networkUsable; }
}
