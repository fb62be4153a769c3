// Stand-in for the ad SDK's interstitial (the SDK is not served): no ad exists here, so showAd
// reports the ad closed at once and the caller goes on as after a real ad.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClosed;

public class Interstitial {
    private OnAdClosed onAdClosed;

    public Interstitial(Context context, String placementId) {
    }

    public void setMute(boolean mute) {
    }

    public void loadAd() {
    }

    public void setOnAdClosedCallback(OnAdClosed onAdClosed) {
        this.onAdClosed = onAdClosed;
    }

    public void showAd() {
        if (onAdClosed != null) {
            onAdClosed.onAdClosed();
        }
    }
}
