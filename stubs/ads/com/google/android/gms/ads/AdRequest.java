/*
 * Stand-in for the ad service's AdRequest (the ad service cannot be had here; it is not rebuilt).
 * A request carries nothing: no ad is ever loaded.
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
