/*
 * Shows the contact page in a WebView when a connection is available; otherwise the view stays
 * blank and no message appears.
 */
package com.tallelio.dev.prajapatiapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ContactActivity extends AppCompatActivity {
    ConnectionDetector netConnection;WebView webhelp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        netConnection = new ConnectionDetector(getApplicationContext());
        webhelp    = (WebView) findViewById(R.id.webv_contact);

        if (netConnection.isConnectedToInternet()) {
            startWebView("https://www.directory.example/PrajapatiApp/AppPages/contact.php");
        }
    }

    private void startWebView(String url) {

        webhelp.setWebViewClient(new WebViewClient() {

            // Every link is loaded inside this WebView instead of being handed to another app, and
            // returning true marks the navigation as handled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        // Javascript inabled on webview
        webhelp.getSettings().setJavaScriptEnabled(true);

        webhelp.loadUrl(url);
    }


}
