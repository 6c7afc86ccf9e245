// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices
{
    public static final Api<Object> API = new Api<>();

    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return new FusedLocationProviderClient(context); }
    public static SettingsClient getSettingsClient(Context context) { return new SettingsClient(context); }
}
