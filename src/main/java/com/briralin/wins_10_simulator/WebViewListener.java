/*
 * Holds one Id's state for AndroidWebView: its view, its container, its load flags, and the values
 * last read on the UI thread.
 */
package com.briralin.wins_10_simulator;

import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebViewListener {
    public WebView webView;
    public LinearLayout webLayout;
    public boolean pageStarted;
    public boolean pageFinished;
    public boolean canGoBack;
    public boolean canGoForward;
    public String Id;
    public String title;
    public String url;
}
