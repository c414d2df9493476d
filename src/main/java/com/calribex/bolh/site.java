/*
 * Shows a WebView that fills the activity, then loads into it the URL passed as the string extra
 * "key" of the intent that started the activity.
 */
package com.calribex.bolh;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class site extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		// ссылки и перенаправления сервера открываются здесь же
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("key"));
	}
}
