package com.xiaomi.mitv.phone.tvassistant.search;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Another app store's search page (extra "url"), in a web view; the store's "script" runs on it
 * once loaded (it fills in the keyword, extra "name").
 */
public class OtherAppStoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String name = getIntent().getStringExtra("name");
        final String script = getIntent().getStringExtra("script");
        String url = getIntent().getStringExtra("url");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                if (script != null && script.length() > 0) {
                    view.loadUrl("javascript:" + script.replace("%s", name == null ? "" : name));
                }
            }
        });
        setContentView(webView);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
