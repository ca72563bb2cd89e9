package com.bs.ttzw.aligames.view;

import com.bs.ttzw.aligames.GameWebActivity;

/**
 * The game's web view, whichever engine draws it.
 */
public interface IWebView {
    void setGameWebActivity(GameWebActivity activity);

    void loadGameUrl(String url);

    /** Sets or ends the flag of a login under way. */
    void setLogin(boolean login);

    void onPause();

    void onResume();

    void onDestroy();
}
