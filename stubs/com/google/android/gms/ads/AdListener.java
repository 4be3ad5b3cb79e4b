// Stand-in for the ad SDK's AdListener: the ad service is not rebuilt here (see README).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
