// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once: connect() posts onConnected(null) to the main looper. There is no service
 * to lose, so the failure and suspension callbacks are never called.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) { }

        public Builder addApi(Api<?> api) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }
        /**
         * The listener is dropped, so unlike Play services no failure is ever reported to it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(callbacks); }
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connecting, connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) { this.callbacks = new ArrayList<>(callbacks); }

    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        // Connects without any service and gives every callback a null hint; in Play services
        // connecting can fail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // disconnect() before this runs cancels the connection.
                if (!connecting)
                    return;
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks)
                    callback.onConnected(null);
            }
        });
    }
    public void disconnect() { connecting = connected = false; }
    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return connecting; }
}
