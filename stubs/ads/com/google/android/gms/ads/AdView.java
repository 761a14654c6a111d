/*
 * Stand-in for the ad service's banner view (the ad service cannot be had here; it is not
 * rebuilt). It shows the text the layout gives it and never loads an ad; a tap on it stands for
 * a tap that leaves the app through the banner, so it calls the listener's onAdLeftApplication.
 * A destroyed banner is done with: it no longer reacts.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
