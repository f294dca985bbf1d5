/*
 * Runs a login flow in a WebView and returns an auth token to the calling activity. onCreate trims
 * the API_KEY extra and finishes with result code 2 if it is missing or blank; otherwise it
 * creates apiClient from the key and hands a new a_2 to apiClient.a. The static helpers act on the
 * instance they are given: loadLoginPage opens the auth page for a ticket, requestAuthToken asks
 * apiClient for the token, and deliverAuthToken ends the activity with result code 1.
 */
package com.box.androidlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.pridatia.TitaniumBackup.R;

public class BoxAuthentication extends Activity {

	WebView webView;
	com.box.androidlib.a_2 apiClient;
	private String apiKey;
	/**
	 * Set on the first delivery, so later tokens neither overwrite the result nor call finish
	 * again.
	 */
	boolean tokenDelivered = false;

	static void cancelAuthentication(BoxAuthentication authentication) {
		authentication.setResult(2);
		authentication.finish();
	}

	static void loadLoginPage(BoxAuthentication authentication, String ticket) {
		String url = "https://m.box.net/api/1.0/auth/" + ticket;
		authentication.webView = (WebView) authentication.findViewById(R.id.loginWebView);
		authentication.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		authentication.webView.getSettings().setJavaScriptEnabled(true);
		authentication.webView.setWebViewClient(new b(authentication, ticket));
		authentication.webView.loadUrl(url);
	}

	/**
	 * Asks for the auth token of the given ticket; gives up after five attempts.
	 */
	static void requestAuthToken(BoxAuthentication authentication, String ticket, int attempt) {
		if (attempt < 5) {
			// Created on the calling thread and passed to c together with the ticket and the
			// attempt number.
			Handler handler = new Handler();
			authentication.apiClient.a(ticket, new c(authentication, handler, ticket, attempt));
		}
	}

	/**
	 * Returns the auth token to the caller, only the first time it arrives.
	 */
	static void deliverAuthToken(BoxAuthentication authentication, String authToken) {
		if (!authentication.tokenDelivered) {
			authentication.tokenDelivered = true;
			Intent intent = new Intent();
			intent.putExtra("AUTH_TOKEN", authToken);
			authentication.setResult(1, intent);
			authentication.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String apiKeyExtra = intent.getStringExtra("API_KEY");
		apiKey = apiKeyExtra != null ? apiKeyExtra.trim() : null;
		if (apiKey == null || apiKey.length() == 0) {
			setResult(2);
			finish();
		}
		else {
			setContentView(R.layout.box_authentication);
	
			apiClient = com.box.androidlib.a_2.a(apiKey);
	
			apiClient.a(new a_2(this));
		}
	}
}
