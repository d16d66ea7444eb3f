/*
 * Shows an HTML string passed in the launching intent in a full-screen WebView. Relative
 * references in that HTML resolve against the app's asset folder, and clicked links open inside
 * the same WebView.
 */
package com.selmeza.liedetector.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmeza.liedetector.R;

public class InfoActivity extends AppCompatActivity {
    /**
     * Extra key under which the caller must put the HTML text to display.
     */
    private static final String infoContentIntent = "infoContentIntent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the framework rejects the
        // request, so this order is fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_info);

        Intent intent = getIntent();
        String infoContent = intent.getStringExtra(infoContentIntent);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new CustomWebViewClient());
        // The asset base URL lets relative paths in the HTML, such as images or stylesheets, load
        // from files bundled in assets.
        webView.loadDataWithBaseURL("file:///android_asset/", infoContent, "text/html", "utf-8", null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps navigation in this WebView instead
            // of handing the link to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
