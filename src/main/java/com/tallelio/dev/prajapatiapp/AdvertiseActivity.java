/*
 * Loads one server page into the activity's WebView, but only when the device reports a
 * connection; otherwise the WebView stays blank. getPage names the page, so a subclass such as
 * PrivacyPolicyActivity reuses this screen for another page.
 */
package com.tallelio.dev.prajapatiapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the server's advertise page in a WebView, when connected.
 */
public class AdvertiseActivity extends AppCompatActivity {
    ConnectionDetector netConnection;
    WebView webpage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);
        netConnection = new ConnectionDetector(getApplicationContext());
        webpage = (WebView) findViewById(R.id.webv_page);
        if (netConnection.isConnectedToInternet()) {
            // Links open inside this WebView.
            webpage.setWebViewClient(new WebViewClient());
            webpage.getSettings().setJavaScriptEnabled(true);
            // The address is getWebPath() + "AppPages/" + getPage(), so setting the system
            // property that moves getWebPath also moves this page.
            webpage.loadUrl(new SomeMethods().getWebPath() + "AppPages/" + getPage());
        }
    }

    String getPage() { return "advertise.php"; }
}
