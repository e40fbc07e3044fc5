/*
 * Builds a screen that is a single WebView created in code, with no layout, and loads the address
 * from the launching intent's contentUrl extra.
 */
package tech.welridex.tuner.tuner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * In-app web page: shows the intent's "contentUrl" in a WebView.
 */
public class WA extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("contentUrl"));
    }
}
