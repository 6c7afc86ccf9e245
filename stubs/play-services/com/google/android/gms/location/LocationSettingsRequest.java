// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.location;

/**
 * The requests whose settings are to be checked. The stand-in check asks only whether the gps or
 * network provider is enabled, so the requests are not kept.
 */
public final class LocationSettingsRequest
{
    private LocationSettingsRequest() { }

    public static final class Builder
    {
        public Builder addLocationRequest(LocationRequest request) { return this; }
        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
