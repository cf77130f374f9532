/*
 * Opens a caller-given page in an embedded WebView under a title bar with its own back arrow. The
 * hardware back key steps back through the pages visited here before it leaves the screen.
 */
package com.fw.gps.lhyk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

/**
 * Shows a web page (FAQ, terms, pay links, nearby search) inside the app. Extras: "url", the page,
 * and "title", the text over it.
 */
public class Web extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);

		((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.web_view);
		// Scripts on the loaded pages only run because JavaScript is switched on here.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another app
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Example: after following two links, back goes to the second page, then to the first, and
		// only after that closes the screen.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
