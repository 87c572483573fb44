/*
 * Shows the help pages in a WebView. On first creation it loads the URL from the help_url string
 * resource; after recreation it restores the WebView's saved history instead. Links open inside
 * the same WebView, and the back key steps through its history before leaving the activity.
 */
package com.ixnelin.muse.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixnelin.muse.R;

/**
 * Shows the help pages in a WebView.
 */
public class HelpActivity extends Activity {
	
	private WebView mHelpWV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_layout);
		setActionBar();
		initViews();
		loadWebView(savedInstanceState);
	}

	private void initViews() {
		mHelpWV = (WebView) findViewById(R.id.helpWV);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void loadWebView(Bundle savedInstanceState) {
		// The custom client keeps link navigation inside this WebView and handles certificate
		// errors.
		mHelpWV.setWebViewClient(new MyBrowser());
		mHelpWV.getSettings().setLoadsImagesAutomatically(true);
		// JavaScript and DOM storage are turned on for the help pages.
		mHelpWV.getSettings().setJavaScriptEnabled(true);
		mHelpWV.getSettings().setDomStorageEnabled(true);
		mHelpWV.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// A saved bundle holds the state written by onSaveInstanceState, which restores the page
		// history without reloading the start URL.
		if(savedInstanceState != null){
			mHelpWV.restoreState(savedInstanceState);
		} else{
			mHelpWV.loadUrl(getString(R.string.help_url));
		}
	}

	private class MyBrowser extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every clicked link in this WebView
			// rather than passing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) { // refuse pages with invalid SSL certificates
			handler.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the WebView's history first; only when no earlier page exists does the
		// activity close.
		if (mHelpWV.canGoBack()) {
			mHelpWV.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the WebView history into the bundle that loadWebView restores from after
		// recreation.
		mHelpWV.saveState(outState);
	}
	
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
		getActionBar().setCustomView(R.layout.action_bar_layout);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setIcon(R.drawable.ac_ic_launcher);
		getActionBar().setLogo(R.drawable.ac_ic_launcher);
		getActionBar().setTitle(getString(R.string.label_help));
		((TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview)).setText(getString(R.string.label_help));
	}
	
}
