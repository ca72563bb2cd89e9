package com.bs.ttzw.aligames.utils;

/**
 * The login result the page gets, as JSON: {"sid":…,"gameId":…}.
 */
public class UserInfo {
    private String sid;
    private int gameId;

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }
}
