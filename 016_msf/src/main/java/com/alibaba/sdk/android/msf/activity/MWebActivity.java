/*
 * Shows a web page inside a WebView under a title bar. The default title and URL are replaced by
 * the "title" and "url" intent extras when those are non-blank. back only finishes the activity.
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.sdk.android.util.ResourceUtils;

public class MWebActivity extends BaseActivity {

	private WebView webview;

	private String url = "https://pages.tmall.com/wh/tmall/jz/act/miaomaster?spm=a312d.7832034.0.0.oUsLKW";
	/**
	 * Default title, used unless a non-blank "title" extra is supplied.
	 */
	private String title = "用户协议";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("msf_activity_sdkmmweb"));
		Intent intent = getIntent();
		if (intent != null) {
			String titleExtra = intent.getStringExtra("title");
			// An extra made only of whitespace keeps the default; a non-blank extra is stored
			// untrimmed.
			if (null != titleExtra && !titleExtra.trim().equals("")) {
				this.title = titleExtra;
			}
			String stringExtra = intent.getStringExtra("url");
			if (null != stringExtra && !stringExtra.trim().equals("")) {
				this.url = stringExtra;
			}
		}
		initProgressDialog();
		initTitleView();
		initBodyView();
	}

	private void initTitleView() {
		Button leftBtn = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		TextView titleView = (TextView) findViewById(ResourceUtils.getRId("msf_top_title"));
		titleView.setText(title);

	}

	private void initBodyView() {
		webview = (WebView) findViewById(ResourceUtils.getRId("web_show"));
		// JavaScript is enabled for the loaded page, and the WebView is told not to save form
		// passwords.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSavePassword(false);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.loadUrl(url);
	}

	/**
	 * Overridden to do nothing but finish, so both the back button and the base class's back()
	 * callers just close this screen.
	 */
	@Override
	public void back() {
		finish();
	}
}
