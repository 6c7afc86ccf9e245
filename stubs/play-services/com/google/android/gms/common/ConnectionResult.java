// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Why a connection failed. The stand-in client always connects, so it never makes one.
 */
public class ConnectionResult
{
    private final PendingIntent resolution;
    private final String errorMessage;

    /**
     * Takes no error code, unlike Play services, where every ConnectionResult carries one that
     * getErrorCode returns.
     */
    public ConnectionResult(PendingIntent resolution, String errorMessage) {
        this.resolution = resolution;
        this.errorMessage = errorMessage;
    }

    public boolean hasResolution() { return resolution != null; }
    public PendingIntent getResolution() { return resolution; }
    public String getErrorMessage() { return errorMessage; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution())
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
