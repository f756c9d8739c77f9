package testsupport;

import com.cyreria.GameMIDlet;

/** A game for the selector to start: counts the startApp calls it gets. */
public class ProbeGame extends GameMIDlet {

    /**
     * Static, so every instance adds to one count; nothing here resets it.
     */
    public static int started;

    public void startApp() {
        started++;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
