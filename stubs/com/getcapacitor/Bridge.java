// Stand-in for Capacitor's com.getcapacitor.Bridge: only the members that this app calls. It makes
// the WebView and loads the start URL, server.url of the app's assets/capacitor.config.json.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {
    private final WebView webView;

    Bridge(Context context) {
        webView = new WebView(context);
        try (InputStream config = context.getAssets().open("capacitor.config.json")) {
            String json = new String(config.readAllBytes(), StandardCharsets.UTF_8);
            webView.loadUrl(new JSONObject(json).getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }

    public WebView getWebView() {
        return webView;
    }
}
