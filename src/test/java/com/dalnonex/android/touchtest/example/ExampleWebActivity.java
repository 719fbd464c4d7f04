package com.dalnonex.android.touchtest.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The example app's web screen: a WebView with the app's own client, loading the app's page.
 * Woven with the driver's aspects at test-compile, as ExampleActivity is.
 */
public class ExampleWebActivity extends Activity {

    public static final String PAGE = "https://app.example/page.html";

    public WebView webView;
    public int pagesFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pagesFinished++;
            }
        });
        setContentView(webView);
        webView.loadUrl(PAGE);
    }
}
