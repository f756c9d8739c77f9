import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Sims Bowling's screen: the full-screen lcdui Canvas the game thread repaints.
 * Key presses and releases go to the MIDlet's event queue (SimsBowling.postEvent,
 * kind 0 press / 1 release; SimsBowling.run maps them with mapKey), hiding and
 * showing pause and resume the game, and paint draws the engine's widget tree
 * over the screen surface's dirty regions.
 */
public class MainCanvas extends Canvas {

    /** Game time (ms since start) of the last tick; SimsBowling.run keeps it. */
    public int lastTime;

    public MainCanvas() {
        // Full-screen mode lets the soft keys reach keyPressed and makes getWidth and getHeight
        // cover the whole display.
        setFullScreenMode(true);
    }

    /**
     * Device key code to the game's key code, which indexes the engine's keyMap
     * (0 = no key): 1..4 up/down/left/right, 7..16 the digits 0..9, 17 '*',
     * 18 '#', 20 left soft key, 22 right soft key, 23 clear, 24 fire.
     */
    public int mapKey(int keyCode) {
        // Negative codes are device-specific navigation and soft keys, and each soft key accepts
        // two codes.
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 24;
            case -6:
            case -21:
                return 20;
            case -7:
            case -22:
                return 22;
            case -8:
                return 23;
            case KEY_STAR:
                return 17;
            case KEY_POUND:
                return 18;
        }
        // Digits are matched before getGameAction, which on many phones reports 2, 4, 6 and 8 as
        // directions.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 7 + keyCode - KEY_NUM0;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code the device does not know, and
        // such keys map to 0.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {}
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 24;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        GameObject.host.postEvent(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        GameObject.host.postEvent(keyCode, 1);
    }

    protected void hideNotify() {
        GameObject.host.pauseApp();
    }

    /**
     * The whole screen is marked dirty under the lock so the first paint after being hidden
     * redraws everything before the game resumes.
     */
    protected void showNotify() {
        Surface screen = GameObject.sharedImage;
        if (screen != null) {
            synchronized (GameObject.lock) {
                screen.addDirtyRegion((short) 0, (short) 0, (short) getWidth(), (short) getHeight());
            }
        }
        GameObject.host.startApp();
    }

    /**
     * Holding the lock keeps the regions from changing while they are drawn. The engine paints the
     * whole tree once per dirty region, clipped to it, and clearing regionCount means each region
     * is drawn once. screen.graphics is only valid during this call.
     */
    protected void paint(Graphics g) {
        synchronized (GameObject.lock) {
            ScreenSurface screen = (ScreenSurface) GameObject.sharedImage;
            GameScene engine = GameObject.instance.engine;
            if (screen == null || engine == null) {
                return;
            }
            screen.graphics = g;
            for (int i = 0; i < screen.regionCount; i++) {
                screen.setClip(screen.regionX[i], screen.regionY[i], screen.regionWidth[i], screen.regionHeight[i]);
                screen.update();
                engine.paint(screen);
            }
            screen.regionCount = 0;
        }
    }
}
