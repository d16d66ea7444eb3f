/*
 * Opens InfoActivity with HTML in the "infoContentIntent" extra and checks the HTML is loaded with
 * the assets folder as the base URL, so relative links point at bundled files. The web view client
 * claims link clicks and loads them in the same view.
 */
package com.selmeza.liedetector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selmeza.liedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsHtmlOverAssetsAndKeepsLinksInside() {
        String html = "<p>About <a href=\"more.html\">more</a></p>";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("infoContentIntent", html);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertEquals(html, loaded.data);
        assertEquals("text/html", loaded.mimeType);

        // A true return means the client took the link. The last loaded URL then shows the page
        // was reloaded in place.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/more.html"));
        assertEquals("file:///android_asset/more.html", shadowOf(webView).getLastLoadedUrl());
    }
}
