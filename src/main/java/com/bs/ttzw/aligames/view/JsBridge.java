package com.bs.ttzw.aligames.view;

import android.webkit.JavascriptInterface;

import com.bs.ttzw.aligames.GameWebActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The object the page calls, registered by both web views under {@link #NAME}. A call with data
 * passes one JSON object string.
 */
public class JsBridge {
    public static final String NAME = "android";
    GameWebActivity activity;
    boolean login = false;

    @JavascriptInterface
    public void login() {
        if (!login) {
            login = true;
            activity.login();
        }
    }

    @JavascriptInterface
    public void pay(String json) {
        activity.megatronPay(toMap(json));
    }

    @JavascriptInterface
    public void savePlayerInfo(String json) {
        activity.savePlayerInfo(toMap(json));
    }

    private static Map<String, String> toMap(String json) {
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }
}
