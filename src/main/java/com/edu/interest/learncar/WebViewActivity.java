/*
 * Displays caller-supplied HTML in a WebView; a missing extras bundle or key leaves the title and
 * the page empty.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the HTML passed in the "data" extra under the title passed in the "title" extra.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		String title = "";
		String data = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("title", "");
			data = bundle.getString("data", "");
		}

		((TextView) findViewById(R.id.tv_top_title)).setText(title);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webview = (WebView) findViewById(R.id.webview);
		// loadDataWithBaseURL takes the HTML as it is, unlike loadData, which expects encoded
		// data; with a null base URL, relative links and images have nothing to resolve against.
		webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
	}
}
