// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * A failure the user can mend; its resolution opens the activity that does it.
 */
public class ResolvableApiException extends Exception
{
    private final PendingIntent resolution;

    /**
     * Unlike Play services, this takes no Status and is no ApiException.
     */
    public ResolvableApiException(String message, PendingIntent resolution) {
        super(message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
