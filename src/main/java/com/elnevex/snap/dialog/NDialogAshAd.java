package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.elnevex.snap.R;
import com.elnevex.snap.utils.GeneralUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The house ad: shows the ad page of the house-ad server. checkIfAdAvailable asks the server
 * first, on a worker thread.
 */
public class NDialogAshAd extends Dialog {
	
	/**
	 * The same address serves the availability check and the page, with the language code appended
	 * to both.
	 */
	private static final String ASH_AD_URL = "http://linktarget.vendor.example/linktarget/?product=1324&target=ashad&lang=";
	private Button btnClose;
	private WebView webView;
	
	public NDialogAshAd(Context context)
	{
		super(context);
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A tap outside the dialog dismisses it, like the close button does.
		setCanceledOnTouchOutside(true);
		// The title has to be dropped before setContentView, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ash_ad_dialog);
		webView = (WebView)findViewById(R.id.web_view_ash_ad);
		btnClose = (Button)findViewById(R.id.btn_ash_ad_close);
		
		// Without a WebViewClient a tapped link opens in the browser.
		webView.loadUrl(ASH_AD_URL + GeneralUtils.getLocale());
		
		btnClose.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				dismiss();
			}
		});
	}
	
	/**
	 * True only when the server answers the ad page with HTTP 200; any failure gives false. Does
	 * network work, so it must run off the UI thread.
	 */
	public static boolean checkIfAdAvailable()
	{
		HttpURLConnection connection = null;
		try
		{
			// Built the same way as in onCreate, so the check asks for exactly the page the dialog
			// will load.
			URL url = new URL(ASH_AD_URL + GeneralUtils.getLocale());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Each wait is capped at 10 seconds, so an unreachable server gives false instead of
			// blocking the worker.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(false);
			// Only the status line is read. Any status other than 200 gives false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on both return paths, so the connection is released on success and on failure.
			if(connection != null)
				connection.disconnect();
		}
	}
}
