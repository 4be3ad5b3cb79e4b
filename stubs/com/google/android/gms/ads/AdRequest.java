// Stand-in for the ad SDK's AdRequest: it carries nothing, as no ad service is reached (see README).
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
