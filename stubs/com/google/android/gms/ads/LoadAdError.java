/*
 * Stand-in for LoadAdError of the Google Mobile Ads SDK (play-services-ads), written for this
 * project: the error type of RewardedAdLoadCallback.onAdFailedToLoad. The stand-in ad service
 * always loads an ad, so it never makes one itself.
 */
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
