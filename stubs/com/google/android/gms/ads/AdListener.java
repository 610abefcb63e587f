/*
 * Ad stand-in (stubs/): no ads library is served. Callbacks of the stand-in AdView.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
