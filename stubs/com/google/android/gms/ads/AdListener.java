// Stand-in for Google Mobile Ads (ad services are not rebuilt).
package com.google.android.gms.ads;

/**
 * Only the failed-load callback exists here; the SDK's AdListener also has loaded, opened, closed
 * and clicked callbacks.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) { }
}
