// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Checks location settings against LocationManager: the check succeeds when the gps or network
 * provider is enabled, and otherwise fails with a ResolvableApiException whose resolution opens
 * the system's location settings.
 */
public class SettingsClient
{
    private final Context context;

    SettingsClient(Context context) { this.context = context; }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationSettingsStates states = new LocationSettingsStates((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        if (states.isLocationUsable())
            return new Task<>(new LocationSettingsResponse(states), null);
        // Play services' resolution shows a dialog that turns location on; here it only opens the
        // system settings screen.
        PendingIntent resolution = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return new Task<>(null, new ResolvableApiException("No location provider is enabled", resolution));
    }
}
