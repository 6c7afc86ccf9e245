package com.pelralia.location;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.a_2;
import com.google.android.gms.common.internal.ah;
import com.pelralia.MTLib.AppUtils;
import com.pelralia.MTLib.BaseService;

import java.util.Collections;
import java.util.List;

/**
 * Builds one API client from the apis list on first connect, and shows an exit dialog when a
 * connection failure cannot be resolved from an Activity.
 */
public abstract class GoogleApiService extends BaseService implements com.google.android.gms.common.api.f.b
{
    protected com.google.android.gms.common.api.f apiClient;
    protected boolean resolving;

    /**
     * Must be filled before the first connect(); the client is built from it only once.
     */
    protected java.util.List<com.google.android.gms.common.api.a<Object>> apis;

    ///--- Events ---
    private final com.google.android.gms.common.api.f.c connectionFailedListener = new com.google.android.gms.common.api.f.c() {
        @Override public final void a(a_2 connectionResult) {
            boolean error;

            ///--- Check UI Resource ---
            error = context == null;
            if (!error)
                if (!(context instanceof Activity))
                    error = true;

            ///--- Check Google Error ---
            if (!error) {
                Activity activity = (Activity)context;

                ///--- Check If We Should Fix The Problem ---
                if (!resolving && connectionResult != null) {
                    resolving = true;
                    if (connectionResult.a())
                        try {
                            // 61698 is the request code of the resolution activity
                            if (connectionResult.a())
                                activity.startIntentSenderForResult(connectionResult.c.getIntentSender(), 61698, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException se) {
                            se.printStackTrace();
                            // After a failed send no dialog is shown.
                            if (apiClient != null)
                                apiClient.b();
                        }
                    else
                        error = true;
                } else
                    error = true;

                ///--- Notify Error ---
                if (error)
                    AppUtils.showExitDialog(activity, getString(ResourceIds.StringIds._ErrorNoGoogleServices), connectionResult == null ? null : connectionResult.d_3);
            }
        }
    };

    ///--- Actions ---
    @Override public final void a(int cause) {
        new StringBuilder("Cause: ").append(String.valueOf(cause));
    }

    ///--- Operations ---
    @Override public boolean connect() {
        super.connect();

        ///--- Set Up API Client ---
        if (context != null && apiClient == null && apis != null) {
            com.google.android.gms.common.api.f.a clientBuilder = new com.google.android.gms.common.api.f.a(context);
            for (com.google.android.gms.common.api.a<Object> api : apis) {
                ah.a(api, "Api must not be null");
                clientBuilder.c_3.put(api, null);
                List emptyList = Collections.emptyList();
                clientBuilder.b.addAll(emptyList);
                clientBuilder.a.addAll(emptyList);
            }
            ah.a(this, "Listener must not be null");
            clientBuilder.d.add(this);
            ah.a(connectionFailedListener, "Listener must not be null");
            clientBuilder.e.add(connectionFailedListener);
            apiClient = clientBuilder.a();
        }

        ///--- Connect It ---
        boolean result = apiClient != null && !apiClient.d() && !apiClient.e();
        if (result) {
            resolving = false;
            apiClient.b();
            result = true;
        }

        ///--- Return Result ---
        return result;
    }

    ///--- Events ---
    @Override public void onDestroy() {
        if (apiClient != null) {
            apiClient.c();
            apiClient = null;
        }
        if (apis != null) {
            // clear() throws UnsupportedOperationException on an unmodifiable list; it is caught
            // so teardown continues and apis is still cleared to null.
            try {
                apis.clear();
            } catch (UnsupportedOperationException ue) { ue.printStackTrace(); }
            apis = null;
        }
        super.onDestroy();
    }
}
