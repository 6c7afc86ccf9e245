/*
 * Location service built on the Google API base. onCreate sets defaults, registers the location
 * API and restores the stored updatesEnabled flag. Once the client connects, onConnected builds a
 * LocationRequest and checks device location settings. When those report location present and
 * usable, the fused provider's last known location is fetched. Locations from that listener and
 * from locationCallback both go through broadcastLocation, which stores the value in lastLocation
 * and sends it in an Intent named by actionName. A failed settings check with an Activity context
 * starts the resolution dialog. lastLocation also feeds getCountryCode, and onDestroy unregisters
 * the callback before clearing references.
 */
package com.pelralia.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelralia.MTLib.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LocationService extends GoogleApiService
{
    /**
     * Only replaced by a non-null location, so it keeps the newest fix until onDestroy clears it.
     */
    protected Location lastLocation;
    /**
     * Milliseconds copied into the request in onConnected; onCreate sets 5000 and 10000, and a
     * subclass can change them before the client connects.
     */
    protected long fastestIntervalMs, intervalMs;
    protected int priority;
    /**
     * Created in the settings success listener, so it stays null until location settings have been
     * reported as present and usable.
     */
    public FusedLocationProviderClient locationClient;
    public LocationRequest locationRequest;
    /**
     * Mirrors the stored preference: written by setUpdatingLocation and read back in onCreate,
     * defaulting to false.
     */
    public boolean updatesEnabled;

    ///--- Events ---
    private final OnSuccessListener<Location> lastLocationListener = new OnSuccessListener<Location>() {
        // The last known location can be null when none is available; broadcastLocation then
        // stores and broadcasts nothing.
        @Override public final void onSuccess(Location location) { broadcastLocation(location, "MTGApiLocationService_ExtraLocation"); }
    };
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override public final void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                // A result can carry several fixes; only its most recent one is broadcast.
                Location location = locationResult.getLastLocation();
                broadcastLocation(location, "MTGApiLocationService_ExtraLocation");
            }
        }
    };
    private final OnFailureListener settingsFailureListener = new OnFailureListener() {
        @Override public final void onFailure(Exception exception) {
            // Only a resolvable failure with an Activity context shows the settings dialog, using
            // request code 61698, the same code the connection-failure path uses; other failures
            // are dropped.
            if (context != null && exception instanceof ResolvableApiException)
                if (context instanceof Activity)
                    try {
                        ((ResolvableApiException)exception).startResolutionForResult((Activity) context, 61698);
                    } catch (IntentSender.SendIntentException se) { se.printStackTrace(); }
        }
    };
    private final OnSuccessListener<LocationSettingsResponse> settingsSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {
        @Override public final void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            // Both checks must pass before the fused client is created; for example, location
            // present but not usable fetches nothing.
            LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();
            if (locationSettingsStates != null) {
                boolean ok = locationSettingsStates.isLocationPresent();
                if (ok) {
                    ok = locationSettingsStates.isLocationUsable();
                    if (ok) {
                        locationClient = LocationServices.getFusedLocationProviderClient(context);
                        if (locationClient != null)
                            try {
                                // Without location permission this throws SecurityException, which
                                // is printed, and no location is fetched.
                                Task<Location> task = locationClient.getLastLocation();
                                if (task != null)
                                    task.addOnSuccessListener(lastLocationListener);
                            } catch (SecurityException se) { se.printStackTrace(); }
                    }
                }
            }
        }
    };

    ///--- Actions ---
    private void removeLocationUpdates() {
        // Unregistering matches on the same locationCallback instance; with a null client there is
        // nothing to remove.
        if (locationClient != null) {

            ///--- Unregister The Location Callback ---
            locationClient.removeLocationUpdates(locationCallback);
        }
        String.valueOf(updatesEnabled);
    }

    ///--- Getters ---
    public final String getCountryCode(Context context) {
        // Null when no location has been stored, when geocoding throws, or when no address is
        // found.
        String result = null;

        ///--- Get Location ---
        if (lastLocation != null) {

            ///--- Geocode It ---
            android.location.Geocoder geocoder = new android.location.Geocoder(context, Locale.getDefault());
            try {
                // Asks for at most one address; getFromLocation throws IOException when the lookup
                // backend or network fails and IllegalArgumentException for out-of-range
                // coordinates.
                List<android.location.Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                if (addresses != null) { if (!addresses.isEmpty()) {
                    android.location.Address address = addresses.get(0);
                    if (address != null)
                        result = address.getCountryCode();
                } }
            } catch (IllegalArgumentException | IndexOutOfBoundsException | IOException e) { e.printStackTrace(); }
        }

        ///--- Return Result ---
        return result;
    }

    ///--- Events ---
    @Override public final void requestExtraOperation() {
        // Location updates are stopped before the base handles the extra operation.
        removeLocationUpdates();
        super.requestExtraOperation();
    }

    ///--- Operations ---
    public final void broadcastLocation(Location value, String extra) {
        // When a timer is set, any call, even with a null value, first removes updates and cancels
        // the timer.
        boolean timerOn = timer != null;
        if (timerOn) {
            removeLocationUpdates();
            cancelTimer();
        }

        ///--- Check Value ---
        if (value != null) {

            ///--- Save It, And Broadcast It ---
            lastLocation = value;
            // With a null actionName the broadcast is skipped, though lastLocation has already
            // been updated.
            if (actionName != null) {
                Intent intent = new Intent(actionName);
                intent.putExtra(extra, lastLocation);
                AppUtils.sendBroadcast(this, intent);
            }
        }

        ///--- Build Log Message ---
        new StringBuilder("Latitude......: ")
                .append(lastLocation == null ? "<null>" : String.valueOf(lastLocation.getLatitude()))
                .append("\n* Longitude.....: ")
                .append(lastLocation == null ? "<null>" : String.valueOf(lastLocation.getLongitude()))
                .append("\n* BroadcastExtra: ").append(extra);
    }
    /**
     * Builds the request from fastestIntervalMs, intervalMs and priority, then checks location
     * settings; the success listener fetches a location only when those settings allow it.
     */
    @Override public final void onConnected(Bundle connectionHint) {
        locationRequest = LocationRequest.create();
        if (locationRequest != null) {

            ///--- Set Intervals And Priority ---
            locationRequest.setFastestInterval(fastestIntervalMs);
            locationRequest.setInterval(intervalMs);
            // Only these four priority values pass; any other priority throws
            // IllegalArgumentException out of this method.
            locationRequest.setPriority(priority);

            ///--- Add The Request, And Check Status ---
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            if (locationRequest != null)
                builder.addLocationRequest(locationRequest);
            // This service is the context for the settings client; both listeners are attached,
            // and the one matching the task outcome runs.
            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            LocationSettingsRequest locationSettingsRequest = builder.build();
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
            if (task != null) {
                task.addOnFailureListener(settingsFailureListener);
                task.addOnSuccessListener(settingsSuccessListener);
            }
        }
    }

    ///--- Setters ---
    public final void setUpdatingLocation(boolean value) {
        // The flag changes in memory even if preferences are unavailable; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        updatesEnabled = value;
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("MTGApiLocationService_PrefUpdateLocation", updatesEnabled);
                editor.apply();
                new StringBuilder("UpdateLocation: ").append(String.valueOf(updatesEnabled));
            }
        }
    }

    ///--- Accessors ---
    public final Location getLastLocation() { return lastLocation; }

    ///--- Events ---
    @Override public void onCreate() {
        super.onCreate();

        ///--- Initialize Properties ---
        fastestIntervalMs = 5000;
        intervalMs = 10000;
        // priority must stay one of the four values accepted when the request is built.
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        // The list must exist before connect runs, because the base builds its client only when
        // apis is non-null.
        apis = new ArrayList<>();

        ///--- Add The Location Services API ---
        if (apis != null) try {
            apis.add(LocationServices.API);
        } catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException ce) { ce.printStackTrace(); }

        ///--- Load Preferences ---
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null)
            try {
                // getBoolean throws ClassCastException if the key holds a non-boolean;
                // updatesEnabled then keeps its previous value, false on a fresh instance.
                updatesEnabled = prefs.getBoolean("MTGApiLocationService_PrefUpdateLocation", false);
            } catch (ClassCastException ce) { ce.printStackTrace(); }
    }
    @Override public void onDestroy() {
        // Updates are removed while locationClient is still set; clearing the reference first
        // would leave the callback registered.
        removeLocationUpdates();

        ///--- Clean Object References ---
        lastLocation = null;
        locationClient = null;
        locationRequest = null;

        ///--- Inherited Behavior ---
        super.onDestroy();
    }
}
