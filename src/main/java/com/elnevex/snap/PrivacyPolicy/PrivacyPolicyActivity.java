/*
 * Shows the privacy policy page in a WebView. loadPage runs on every resume. When offline it shows
 * a message and checks again each second, until it finds a connection or the activity pauses.
 * isActive is set in onResume and cleared in onPause, and it ends that retry chain.
 */
package com.elnevex.snap.PrivacyPolicy;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.utils.GeneralUtils;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private boolean isActive;

    private WebView webView;

    private TextView tvNoInternet;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_privacy_policy);

        // init ui
        webView = (WebView) findViewById(R.id.webView);
        tvNoInternet = (TextView) findViewById(R.id.tvNoInternet);

    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Set on every resume; each call replaces the previous listener.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadPage();

    }

    private void loadPage(){

        // A retry posted before onPause lands here and stops, which ends the one-second loop.
        if (!isActive) {
            return;
        }

        if (GeneralUtils.isOnline(this)) {
            webView.loadUrl(GeneralUtils.getLinkToPrivacyPolicy());

            tvNoInternet.setVisibility(View.GONE);

            // The progress bar hides 300 ms after loading starts, whether or not the page has
            // finished.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }, 300);

        } else {
            tvNoInternet.setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);


            // Calls loadPage again after one second. If it is still offline, loadPage posts
            // another retry.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPage();
                }
            }, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActive = false;

    }
}
