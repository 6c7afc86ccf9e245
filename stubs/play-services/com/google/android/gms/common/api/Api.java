// Stand-in for Google Play services' client, written for this project; it hands location on to
// Android's LocationManager.
package com.google.android.gms.common.api;

/**
 * Names an API to add to a GoogleApiClient; the stand-in client needs nothing from it.
 */
public final class Api<O>
{
}
