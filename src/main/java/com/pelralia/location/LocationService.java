package com.pelralia.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.be;
import com.google.android.gms.common.api.internal.bv;
import com.google.android.gms.common.internal.ab;
import com.google.android.gms.common.internal.ah;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.e;
import com.google.android.gms.location.g;
import com.google.android.gms.location.h;
import com.google.android.gms.location.t;
import com.pelralia.MTLib.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the latest known location and broadcasts each new fix as an Intent extra when an action
 * name is set. Intervals and priority are read when the request is built, so they must be set
 * before that.
 */
public abstract class LocationService extends GoogleApiService
{
    protected Location lastLocation;
    protected long intervalMs, fastestIntervalMs;
    protected int priority2;
    public com.google.android.gms.location.b locationClient;
    public LocationRequest locationRequest;
    public boolean updatesEnabled;

    ///--- Events ---
    private final com.google.android.gms.c.d<Location> lastLocationListener = new com.google.android.gms.c.d<Location>() {
        @Override public final void a(Location location) { broadcastLocation(location, "MTGApiLocationService_ExtraLocation"); }
    };
    public final com.google.android.gms.location.d locationCallback = new com.google.android.gms.location.d() {
        @Override public final void a(LocationResult locationResult) {
            if (locationResult != null) {
                // Only the last entry is used; an empty result passes null, which keeps the
                // previous location but still stops a running timer.
                int count = locationResult.b.size();
                Location location = count == 0 ? null : locationResult.b.get(count - 1);
                broadcastLocation(location, "MTGApiLocationService_ExtraLocation");
            }
        }
    };
    private final com.google.android.gms.c.c connectionFailedListener2 = new com.google.android.gms.c.c() {
        @Override public final void a(Exception exception) {
            if (context != null && exception instanceof com.google.android.gms.common.api.i)
                if (context instanceof Activity)
                    try {
                        ((com.google.android.gms.common.api.i)exception).a((Activity) context);
                    } catch (IntentSender.SendIntentException se) { se.printStackTrace(); }
        }
    };
    private final com.google.android.gms.c.d<g> settingsSuccessListener = new com.google.android.gms.c.d<g>() {
        @Override public final void a(g locationSettingsResponse) {
            com.google.android.gms.location.i locationSettingsStates = ((h) locationSettingsResponse.a).a;
            if (locationSettingsStates != null) {
                // Both pairs of flags need at least one set before a client is fetched; otherwise
                // the listener returns with no location.
                boolean ok = locationSettingsStates.c || locationSettingsStates.d_3;
                if (ok) {
                    ok = locationSettingsStates.a || locationSettingsStates.b;
                    if (ok) {
                        locationClient = com.google.android.gms.location.e.b(context);
                        if (locationClient != null)
                            try {
                                com.google.android.gms.c.f task = locationClient.a(new t());
                                if (task != null)
                                    task.a(lastLocationListener);
                            } catch (SecurityException se) { se.printStackTrace(); }
                    }
                }
            }
        }
    };

    ///--- Actions ---
    private void removeLocationUpdates() {
        // No-op until the settings check has succeeded, since only that path assigns the client.
        if (locationClient != null) {

            ///--- Unregister The Location Callback ---
            com.google.android.gms.common.api.e client = locationClient;
            String listenerType = com.google.android.gms.location.d.class.getSimpleName();
            ah.a(locationCallback, "Listener must not be null");
            ah.a((Object) listenerType, "Listener type must not be null");
            ah.a(listenerType, "Listener type must not be empty");
            client.a(new be(locationCallback, listenerType)).a(new bv());
        }
        String.valueOf(updatesEnabled);
    }

    ///--- Getters ---
    public final String getCountryCode(Context context) {
        // Stays null when no location is known yet, when nothing is found, or when the geocoder
        // throws, e.g. IllegalArgumentException for an out-of-range coordinate or IOException when
        // the lookup fails.
        String result = null;

        ///--- Get Location ---
        if (lastLocation != null) {

            ///--- Geocode It ---
            android.location.Geocoder geocoder = new android.location.Geocoder(context, Locale.getDefault());
            try {
                // Asks for at most one address.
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
        // Updates are removed before the base operation runs.
        removeLocationUpdates();
        super.requestExtraOperation();
    }

    ///--- Operations ---
    public final void broadcastLocation(Location value, String extra) {
        // A running timer means a fix was awaited; the first call, even with a null value, ends
        // updates and cancels the timer.
        boolean timerOn = timer != null;
        if (timerOn) {
            removeLocationUpdates();
            cancelTimer();
        }

        ///--- Check Value ---
        if (value != null) {

            ///--- Save It, And Broadcast It ---
            lastLocation = value;
            // Without an action name the location is stored but nothing is sent.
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
     * Builds the request from intervalMs, fastestIntervalMs and priority2, then checks location
     * settings; the success listener fetches a location only when those settings allow it.
     */
    @Override public final void a(Bundle connectionHint) {
        locationRequest = new LocationRequest();
        if (locationRequest != null) {

            ///--- Set Intervals And Priority ---
            LocationRequest.a(intervalMs);
            locationRequest.d_3 = true;
            locationRequest.c = intervalMs;
            LocationRequest.a(fastestIntervalMs);
            locationRequest.b = fastestIntervalMs;
            if (!locationRequest.d_3)
                locationRequest.c = (long) (locationRequest.b / 6.0);
            // Only these four priority values pass; any other priority2 throws
            // IllegalArgumentException out of this method.
            switch (priority2) {
                case 100:
                case 102:
                case 104:
                case 105:
                    locationRequest.a = priority2;
                    break;
                default:
                    throw new IllegalArgumentException("invalid quality: " + priority2);
            }

            ///--- Add The Request, And Check Status ---
            com.google.android.gms.location.f.a builder = new com.google.android.gms.location.f.a();
            if (locationRequest != null)
                builder.a.add(locationRequest);
            com.google.android.gms.common.api.e settingsClient = e.a(this);
            com.google.android.gms.location.f locationSettingsRequest = new com.google.android.gms.location.f(builder.a, builder.b, builder.c, null);
            com.google.android.gms.c.f task = ab.a(e.d.a(settingsClient.e_3, locationSettingsRequest), new g());
            if (task != null) {
                task.a(connectionFailedListener2);
                task.a(settingsSuccessListener);
            }
        }
    }

    ///--- Setters ---
    public final void setUpdatingLocation(boolean value) {
        updatesEnabled = value;
        // Same file and key as read in onCreate. The field changes even when the preference cannot
        // be written, and apply() saves asynchronously.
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
        intervalMs = 5000;
        fastestIntervalMs = 10000;
        // priority2 must stay one of the four values accepted when the request is built.
        priority2 = LocationRequest.PRIORITY_HIGH_ACCURACY;
        apis = new ArrayList<>();

        ///--- Add The Location Services API ---
        if (apis != null) try {
            apis.add(e.a);
        } catch (ClassCastException | IllegalArgumentException | UnsupportedOperationException ce) { ce.printStackTrace(); }

        ///--- Load Preferences ---
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null)
            try {
                // Defaults to false when nothing is stored; a non-boolean under this key throws
                // ClassCastException, which leaves the flag false.
                updatesEnabled = prefs.getBoolean("MTGApiLocationService_PrefUpdateLocation", false);
            } catch (ClassCastException ce) { ce.printStackTrace(); }
    }
    @Override public void onDestroy() {
        // Runs before the client is cleared below; once it is null, removeLocationUpdates does
        // nothing.
        removeLocationUpdates();

        ///--- Clean Object References ---
        lastLocation = null;
        locationClient = null;
        locationRequest = null;

        ///--- Inherited Behavior ---
        super.onDestroy();
    }
}
