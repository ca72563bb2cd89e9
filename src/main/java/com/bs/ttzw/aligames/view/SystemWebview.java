/*
 * Hosts the game page in a system WebView that adds itself to the given parent at full size, turns
 * on JavaScript and registers a JsBridge for the page. Page-finished and progress events go to the
 * activity stored in that bridge, so setGameWebActivity has to run before a page loads, or both
 * callbacks meet a null activity. The onPause and onResume of IWebView are met by WebView's own
 * methods.
 */
package com.bs.ttzw.aligames.view;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bs.ttzw.aligames.GameWebActivity;

/**
 * The game's web view on the system's WebView (API 15 and up).
 */
public class SystemWebview extends WebView implements IWebView {
    private final JsBridge bridge = new JsBridge();

    public SystemWebview(Context context, ViewGroup parent) {
        super(context);
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, JsBridge.NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                bridge.activity.hideGameBg();
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                bridge.activity.loadProgressBar.setProgress(newProgress);
            }
        });
    }

    @Override
    public void setGameWebActivity(GameWebActivity activity) {
        bridge.activity = activity;
    }

    @Override
    public void loadGameUrl(String url) {
        loadUrl(url);
    }

    @Override
    public void setLogin(boolean login) {
        // Clearing the flag lets the page's next login call reach the activity again.
        bridge.login = login;
    }

    @Override
    public void onDestroy() {
        destroy();
    }
}
