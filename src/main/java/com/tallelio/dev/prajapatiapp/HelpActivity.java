package com.tallelio.dev.prajapatiapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity {

    ConnectionDetector netConnection;
    WebView webhelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        netConnection = new ConnectionDetector(getApplicationContext());
        webhelp = (WebView) findViewById(R.id.webv_help);
        // Loads the help page bundled with the app's assets, so it shows without any network
        // connection.
        webhelp.loadUrl("file:///android_asset/help.htm");
    }
}
