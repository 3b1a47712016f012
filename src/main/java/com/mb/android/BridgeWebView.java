package com.mb.android;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The web view in the form the danmaku bridge reaches by reflection.
 */
public class BridgeWebView extends WebView {

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public String getURL() {
        return getUrl();
    }

    public void sendJavaScript(String script) {
        evaluateJavascript(script, null);
    }

    public View getView() {
        return this;
    }
}
