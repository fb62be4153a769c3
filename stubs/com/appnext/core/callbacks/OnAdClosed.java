// Stand-in for the ad SDK's callback (the SDK is not served).
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
