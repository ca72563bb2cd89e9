/*
 * Wires Tencent's X5 WebView class the same way as SystemWebview. The view fills the given parent,
 * runs JavaScript and exposes a JsBridge to the page. Page-finished and progress events go to the
 * activity that setGameWebActivity stored in the bridge, which has to be set before loading. The
 * onPause and onResume of IWebView come from the X5 WebView base class.
 */
package com.bs.ttzw.aligames.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bs.ttzw.aligames.GameWebActivity;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The game's web view on Tencent's X5 (TBS) engine, used below API 15.
 */
public class X5WebView extends WebView implements IWebView {
    private final JsBridge bridge = new JsBridge();

    /**
     * attrs goes to the X5 base constructor, and the view joins the parent before any setting is
     * applied.
     */
    public X5WebView(Context context, AttributeSet attrs, ViewGroup parent) {
        super(context, attrs);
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
        bridge.login = login;
    }

    @Override
    public void onDestroy() {
        destroy();
    }
}
