package com.prinevia.toy.GrouponChecker;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of one coupon, given by the extra buy_url of the intent that starts it.
 */
public class WebViewer extends Activity {
	/**
	 * The URL arrives only through this extra, from a tapped list row or from a coupon
	 * notification.
	 */
	private static final String COUPON_URL = "buy_url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(COUPON_URL));
	}
}
