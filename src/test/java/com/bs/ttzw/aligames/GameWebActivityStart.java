package com.bs.ttzw.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the phone, launches the app and prints the page the game's web view
 * loaded. Not a test; README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class GameWebActivityStart {
    @Test
    public void start() {
        GameWebActivity activity = Robolectric.buildActivity(GameWebActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.web_view)).getChildAt(0);
        System.out.println("game page: " + shadowOf(webView).getLastLoadedUrl());
    }
}
