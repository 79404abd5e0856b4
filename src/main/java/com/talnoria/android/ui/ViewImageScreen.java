/*
 * Shows a remote image full-screen in one WebView while a second WebView displays a local loading
 * animation until the image page finishes. onCreate reads the image URL and title from intent
 * extras and wires the back button to finish the activity. It then starts both loads, and the
 * WebViewClient's onPageFinished hides the loader.
 */
package com.talnoria.android.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;

public class ViewImageScreen extends BaseActivity {

	/**
	 * Stays empty when the launching intent has no "imageUrl" extra.
	 */
	private String imageUrl = "";
	private String imageName = "";
	private Button backButton;
	private TextView actionLabel;
	private WebView loader;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);
		
		actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_action_bar_sub);
		
		
		backButton = (Button)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(getIntent().hasExtra("imageUrl"))
			imageUrl = getIntent().getStringExtra("imageUrl");
		
		if(getIntent().hasExtra("imageName"))
			imageName = getIntent().getStringExtra("imageName");
		
		actionLabel = (TextView)findViewById(R.id.action_label);
		actionLabel.setText(imageName);
		
		loader = (WebView)findViewById(R.id.loader);
		String html = "<html><head><title>Example</title></head>";
		html += ("<body><img width=\"100%\" src=\"loading.gif\" /></body></html>");
		loader.getSettings().setBuiltInZoomControls(false);
		loader.getSettings().setDisplayZoomControls(false);
		loader.getSettings().setLoadWithOverviewMode(true);
		loader.getSettings().setUseWideViewPort(true);
		// The asset base URL lets the relative "loading.gif" src resolve against the app's assets
		// folder.
		loader.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		
		webView = (WebView)findViewById(R.id.image_view);
		// Only webView gets this client, so only the image page finishing hides the loader; the
		// loader's own page load does not.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				loader.setVisibility(View.GONE);
			}
			
		});
		// Zoom is enabled on the image view but disabled on the loader, so only the image can be
		// zoomed.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl(imageUrl);
	}
}
