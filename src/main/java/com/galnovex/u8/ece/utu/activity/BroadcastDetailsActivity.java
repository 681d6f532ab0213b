/*
 * Shows a broadcast's title and loads its URL from the launching Intent in a WebView, with a
 * progress bar shown until loading completes.
 */
package com.galnovex.u8.ece.utu.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;

public class BroadcastDetailsActivity extends BaseActivity {
	private TextView tvTitle;
	private ProgressBar pbLoading;
	private WebView wvDetails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broadcast_details_activity);
		tvTitle = (TextView) findViewById(R.id.broadcast_details_title);
		pbLoading = (ProgressBar) findViewById(R.id.broadcast_details_progress);
		wvDetails = (WebView) findViewById(R.id.broadcast_details_view);
		tvTitle.setText(getIntent().getStringExtra("broadcast_title"));
		wvDetails.setWebViewClient(new WebViewClient() {
			
			// Loads every followed link in this WebView instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wvDetails.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pbLoading.setProgress(newProgress);
				// Progress runs from 0 to 100, so the bar disappears only when a page reports it
				// is fully loaded.
				pbLoading.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		wvDetails.loadUrl(getIntent().getStringExtra("broadcast_url"));
	}
}
