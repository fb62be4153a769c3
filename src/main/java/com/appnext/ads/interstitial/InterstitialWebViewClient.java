/*
 * Keeps web links inside the interstitial's WebView and, once a page finishes loading, clears
 * everything queued on the activity's eP before calling its innerErrorHandler.
 */
package com.appnext.ads.interstitial;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The webviewclient for interstitial
 */
final class InterstitialWebViewClient extends WebViewClient {

    final InterstitialActivity activity;

    InterstitialWebViewClient(final InterstitialActivity parent) {
        this.activity = parent;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView,
                                            final String url) {
        boolean result = false;
        // A null URL returns false, so the WebView loads it itself.
        if (url == null) {
            result = false;
        } else if (url.startsWith("http")) {
            // The prefix also matches https; returning true stops the default handling.
            webView.loadUrl(url);
            result = true;
        } else {
            result = super.shouldOverrideUrlLoading(webView, url);
        }
        return result;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // Passing null removes every pending callback and message on eP.
        activity.eP.removeCallbacksAndMessages(null);
        activity.innerErrorHandler();
    }
}
