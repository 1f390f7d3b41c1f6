package com.tallelio.dev.prajapatiapp;

/**
 * Shows the server's privacy policy page, in the same WebView screen as AdvertiseActivity.
 */
public class PrivacyPolicyActivity extends AdvertiseActivity {
    @Override
    String getPage() { return "privacypolicy.php"; }
}
