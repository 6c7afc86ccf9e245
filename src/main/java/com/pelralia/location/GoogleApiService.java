/*
 * Base service that owns one GoogleApiClient, built from the apis list a subclass fills in.
 * connect builds the client once, when context and apis exist, and registers this class for
 * connection callbacks and a private listener for failures. It then starts connecting only if the
 * client is idle. On failure with an Activity context, the listener launches the resolution flow
 * once per connect attempt, guarded by resolving, and otherwise shows an exit dialog. onDestroy
 * disconnects and drops both the client and the list, so a later connect needs apis assigned
 * again.
 */
package com.pelralia.location;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.BaseService;

public abstract class GoogleApiService extends BaseService implements GoogleApiClient.ConnectionCallbacks
{
    protected GoogleApiClient apiClient;
    /**
     * Set when a failure is first handled and cleared by each connect call that starts a
     * connection, so a second failure in the same attempt shows the error dialog instead of
     * starting another resolution.
     */
    protected boolean resolving;

    /**
     * Read only while the client is first built; changing it afterwards has no effect on
     * apiClient.
     */
    protected java.util.List<Api<?>> apis;

    ///--- Events ---
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override public final void onConnectionFailed(ConnectionResult connectionResult) {
            boolean error;

            ///--- Check UI Resource ---
            error = context == null;
            // Without an Activity there is nothing to start a resolution from or show a dialog on,
            // so the failure is ignored.
            if (!error)
                if (!(context instanceof Activity))
                    error = true;

            ///--- Check Google Error ---
            if (!error) {
                // From here error means the exit dialog is shown: a null result, a repeat failure
                // while resolving, or a result that has no resolution.
                Activity activity = (Activity)context;

                ///--- Check If We Should Fix The Problem ---
                if (!resolving && connectionResult != null) {
                    resolving = true;
                    if (connectionResult.hasResolution())
                        try {
                            // 61698 is the request code of the resolution activity
                            connectionResult.startResolutionForResult(activity, 61698);
                        } catch (IntentSender.SendIntentException se) {
                            // If the resolution cannot be sent, the client retries connecting
                            // directly; resolving stays true, so the next failure goes to the
                            // error dialog.
                            se.printStackTrace();
                            if (apiClient != null)
                                apiClient.connect();
                        }
                    else
                        error = true;
                } else
                    error = true;

                ///--- Notify Error ---
                if (error)
                    AppUtils.showExitDialog(activity, getString(ResourceIds.StringIds._ErrorNoGoogleServices), connectionResult == null ? null : connectionResult.getErrorMessage());
            }
        }
    };

    ///--- Actions ---
    @Override public final void onConnectionSuspended(int cause) {
        new StringBuilder("Cause: ").append(String.valueOf(cause));
    }

    ///--- Operations ---
    @Override public boolean connect() {
        super.connect();

        ///--- Set Up API Client ---
        if (context != null && apiClient == null && apis != null) {
            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(context);
            for (Api<?> api : apis) {
                clientBuilder.addApi(api);
            }
            clientBuilder.addConnectionCallbacks(this);
            clientBuilder.addOnConnectionFailedListener(connectionFailedListener);
            apiClient = clientBuilder.build();
        }

        ///--- Connect It ---
        boolean result = apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting();
        // True only for an existing idle client, so calling connect while connected or connecting
        // does nothing and returns false; resetting resolving lets this new attempt try resolution
        // once more.
        if (result) {
            resolving = false;
            apiClient.connect();
            result = true;
        }

        ///--- Return Result ---
        return result;
    }

    ///--- Events ---
    @Override public void onDestroy() {
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
        if (apis != null) {
            try {
                // clear throws UnsupportedOperationException for a fixed-size or read-only list a
                // subclass assigned; that is printed and the field is dropped either way.
                apis.clear();
            } catch (UnsupportedOperationException ue) { ue.printStackTrace(); }
            apis = null;
        }
        // Base teardown runs last, after the client has been released.
        super.onDestroy();
    }
}
