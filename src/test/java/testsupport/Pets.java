package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The Pets game as a user reaches it: the bundle starts, English is chosen, the Pets game is
 * picked on the game menu and its splash screens are skipped. The game's classes belong to the
 * MIDlet's class loader, so its objects are reached by name: public fields with {@link #get},
 * public methods with {@link #call}.
 */
public final class Pets {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    private Pets() {
    }

    /** Starts the bundle with the run's JAD attributes plus the lines given, and opens the Pets game. */
    public static Object start(String... jadLines) throws Exception {
        List<String> jad = new ArrayList<>(List.of("MIDlet-Version: 1.26.54", "Game-1: Sims Bowling, , SimsBowling",
                "Game-2: Sims Pets, , PetsApp", "Fullscreen: 1", "ScreenWidth: 240", "ScreenHeight: 320"));
        jad.addAll(List.of(jadLines));
        Midp.property("microedition.locale", "en");
        Midp.start("com.cyreria.Selector", jad.toArray(new String[0]));
        Midp.key(DOWN, FIRE);
        if (!Midp.await(() -> app() != null, 5000)) {
            throw new AssertionError("PetsApp did not start");
        }
        // fire skips each splash screen
        if (!Midp.await(() -> {
            if (((Number) get(app(), "sceneStack.size")).intValue() > 0) {
                return true;
            }
            key(FIRE);
            return false;
        }, 10000)) {
            throw new AssertionError("no scene after the splash screens");
        }
        return app();
    }

    /** GameApp.instance, or null. */
    public static Object app() {
        try {
            return Midp.midletClass("GameApp").getField("instance").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The scene on top of the game's stack. */
    public static Object top() {
        return call(get(app(), "sceneStack"), "last");
    }

    /** Whether no scene is loading, opening or closing. */
    public static boolean idle() {
        Object a = app();
        return get(a, "loadingScene") == null && ((Number) get(a, "pendingScenes.size")).intValue() == 0
                && ((Number) get(a, "activeScenes.size")).intValue() == 0
                && ((Number) get(a, "pendingAction")).intValue() == -1;
    }

    /** Waits until the game is idle with a scene of that class (simple name) on top; returns it. */
    public static Object waitTop(String className) throws InterruptedException {
        if (!Midp.await(() -> idle() && top() != null && top().getClass().getName().equals(className), 5000)) {
            throw new AssertionError("expected " + className + " on top, found "
                    + (top() == null ? null : top().getClass().getName()));
        }
        return top();
    }

    /** A key as the device sends it: pressed, held until the game has handled it, released. */
    public static void key(int... keyCodes) {
        for (int k : keyCodes) {
            DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
            d.keyPressed(k);
            try {
                Midp.await(() -> ((Number) get(app(), "pressedKeys")).intValue() == 0, 2000);
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            d.keyReleased(k);
        }
    }

    /** A public field, or a dotted path of them ("sceneStack.size"). */
    public static Object get(Object o, String path) {
        try {
            for (String name : path.split("\\.")) {
                Field f = o.getClass().getField(name);
                o = f.get(o);
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a public method by name and number of arguments (int arguments as Integer). */
    public static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A zero-terminated game text as a String (null stays null). */
    public static String text(Object bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] b = (byte[]) bytes;
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
