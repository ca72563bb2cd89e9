/*
 * Stand-in for the Aligames/UC game SDK, which no registry serves: only the members the app calls.
 */
package cn.gundam.sdk.shell.open;

/**
 * The game's parameters for init.
 */
public class ParamInfo {
    private int gameId;
    private UCOrientation orientation;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "gameId=" + gameId + " orientation=" + orientation;
    }
}
