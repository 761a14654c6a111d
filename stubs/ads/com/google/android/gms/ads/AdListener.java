/*
 * Stand-in for the ad service's AdListener (the ad service cannot be had here; it is not rebuilt).
 * Only the callbacks that BodyActivity overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }
}
