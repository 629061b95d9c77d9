/*
 * Stand-in for AdRequest of the Google Mobile Ads SDK (play-services-ads), written for this
 * project: an empty request object; the stand-in ad service has no targeting to pass on.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
