/*
 * Shows one business page in a WebView by loading the full address passed in the pid extra, which
 * the list screen builds from the web path and the business id. Nothing loads if the device is
 * offline at creation.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class BusinessDetailActivity extends AppCompatActivity {
    WebView webvbiz;
    ConnectionDetector netConnection;
    String path;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_detail);
        Intent intent = getIntent();
        path = intent.getStringExtra("pid");
        context = getApplicationContext();
        netConnection = new ConnectionDetector(getApplicationContext());

        webvbiz = (WebView) findViewById(R.id.webv_business);
        if (netConnection.isConnectedToInternet()) { startWebView(path); }
    }
    private void startWebView(String url) {
        webvbiz.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                Toast.makeText(context, "Loading content...", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webvbiz.getSettings().setJavaScriptEnabled(true);
        webvbiz.loadUrl(url);
    }
}
