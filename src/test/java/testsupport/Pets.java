package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.rms.RecordStore;

/**
 * The Pets game as a user reaches it: the bundle starts, English is chosen, the Pets game is
 * picked on the game menu and its splash screens are skipped. The game's classes belong to the
 * MIDlet's class loader, so its objects are reached by name: public fields with {@link #get},
 * public methods with {@link #call}, private fields with {@link #hidden}.
 */
public final class Pets {

    /**
     * Key codes as the device sends them; each must match the device's mapping.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    /** The run's JAD attributes. */
    private static final List<String> BUNDLE = List.of("MIDlet-Version: 1.26.54",
            "Game-1: Sims Bowling, , SimsBowling", "Game-2: Sims Pets, , PetsApp", "Fullscreen: 1",
            "ScreenWidth: 240", "ScreenHeight: 320");

    private Pets() {
    }

    // ---------------------------------------------------------------- starting

    /**
     * Starts the bundle in English with the run's JAD attributes plus the lines given (the game
     * before ends first, saving as it does) and picks the Pets game; with noSave the store
     * "simpets" is deleted before. Returns GameApp.instance as the game starts, on its splash screens.
     */
    public static Object pick(boolean noSave, String... jadLines) throws Exception {
        // A copy, since List.of lists cannot be added to.
        List<String> jad = new ArrayList<>(BUNDLE);
        jad.addAll(List.of(jadLines));
        // Set before start so that the MIDlet reads the English locale as it starts.
        Midp.property("microedition.locale", "en");
        Midp.start("com.cyreria.Selector", jad.toArray(new String[0]));
        // After start: start ends the game before, which saves as it ends, so an earlier delete
        // would be undone.
        if (noSave) {
            forget();
        }
        // Picks the second entry of the game menu, Game-2 (PetsApp).
        Midp.key(DOWN, FIRE);
        // GameApp.instance is set before its canvas is made and shown: keys go nowhere until then
        if (!Midp.await(() -> app() != null && Midp.current() == hidden(app(), "gc"), 5000)) {
            throw new AssertionError("PetsApp did not start");
        }
        // Lets the events of the switch to the game's canvas run before keys come.
        Midp.settle();
        return app();
    }

    /** Opens the Pets game with the save the game before left; returns it once its first scene is up. */
    public static Object start(String... jadLines) throws Exception {
        return skipSplashes(pick(false, jadLines));
    }

    /** Opens the Pets game with no save: a first run, the language list up. */
    public static Object firstRun(String... jadLines) throws Exception {
        skipSplashes(pick(true, jadLines));
        return waitTop("ListMenuScreen");
    }

    private static Object skipSplashes(Object app) {
        Midp.press(FIRE); // held, it ends each splash screen
        // A scene on the stack means the splash screens are over.
        boolean up = Midp.await(() -> num(app, "sceneStack.size") > 0, 10000);
        // Released before any failure is thrown, so the key is never left down.
        Midp.release(FIRE);
        if (!up) {
            throw new AssertionError("no scene after the splash screens");
        }
        // Any scene on top, once idle.
        waitTop(null);
        return app;
    }

    /** A first run in English, sound on or off, up to the main menu. */
    public static Object mainMenu(boolean sound, String... jadLines) throws Exception {
        firstRun(jadLines);
        key(FIRE);
        waitTop("MessageBox");
        // FIRE takes the first option of the sound prompt (sound on), DOWN FIRE the second (off).
        key(sound ? new int[] {FIRE} : new int[] {DOWN, FIRE});
        return waitTop("MainMenuScreen");
    }

    /** A Sim and a pet of those names as Sim creation and adoption leave them, made by PetsApp's own methods. */
    public static void adopt(String sim, String pet) {
        // Names are zero-terminated bytes, one byte per character, as text reads them back.
        Object app = app();
        set(app, "newSimName", (sim + "\0").getBytes(StandardCharsets.ISO_8859_1));
        set(app, "petName", (pet + "\0").getBytes(StandardCharsets.ISO_8859_1));
        // Between frames, so that the game thread never sees the names and pet data half set.
        between("resetPetData", app);
    }

    /** The main menu (sound off) of a game with a new, saved pet: the Sim "rex", the pet "fido". */
    public static Object petGame() throws Exception {
        mainMenu(false);
        adopt("rex", "fido");
        // Writes the store "simpets" that record reads.
        call(app(), "saveGame");
        return app();
    }

    /**
     * A first run (English, sound on) with a pet rex (the Sim rex) made at the sound prompt, which
     * then leads into the home; returns the in-game screen (its event messages stay up).
     */
    public static Object roomGame() throws Exception {
        firstRun();
        key(FIRE);
        waitTop("MessageBox");
        adopt("rex", "rex");
        key(FIRE);
        return room();
    }

    /** The in-game screen (GameplayScreen, at the bottom of the stack) once nothing is opening or closing. */
    public static Object room() {
        // The bottom scene is checked, not the top, because event messages stay above the in-game
        // screen.
        return settled(() -> idle() && "GameplayScreen".equals(name(bottom())), 15000, "the in-game screen", Pets::bottom);
    }

    private static Object bottom() {
        return ((Object[]) get(app(), "sceneStack.elements"))[0];
    }

    /** Deletes the save, the store "simpets". */
    public static void forget() {
        try {
            // Any failure is taken as there being no save.
            RecordStore.deleteRecordStore("simpets");
        } catch (Exception none) {
            // no save
        }
    }

    /** The saved record. */
    public static byte[] record() throws Exception {
        // false opens an existing store only and throws when there is no save; record 1 is the
        // first record added.
        RecordStore rs = RecordStore.openRecordStore("simpets", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---------------------------------------------------------------- the game's state and keys

    /** GameApp.instance, or null. */
    public static Object app() {
        try {
            // Looked up through the current loader on each call; null before the game starts or
            // once GameApp.run has ended.
            return Midp.midletClass("GameApp").getField("instance").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The scene on top of the game's stack. */
    public static Object top() {
        return call(get(app(), "sceneStack"), "last");
    }

    /** The class name of an object (null stays null). */
    public static String name(Object o) {
        return o == null ? null : o.getClass().getName();
    }

    /** Whether no scene is loading, opening or closing. */
    public static boolean idle() {
        Object a = app();
        return get(a, "loadingScene") == null && num(a, "pendingScenes.size") == 0 && num(a, "closingScenes.size") == 0
                && num(a, "pendingAction") == -1;
    }

    /**
     * Waits until the game is idle with a scene of that class (any with null) on top, then for the
     * next frame: the frame that ended a load drops keys pressed while it runs. Returns the scene.
     */
    public static Object waitTop(String className) {
        return settled(() -> idle() && top() != null && (className == null || name(top()).equals(className)), 10000,
                className + " on top", Pets::top);
    }

    /**
     * Waits until the condition holds, and still holds once the game's loop began the next frame
     * (a scene moving between the game's lists looks idle for a moment); returns what it then gives.
     */
    private static Object settled(BooleanSupplier condition, long ms, String what, Supplier<Object> result) {
        long end = System.currentTimeMillis() + ms;
        // Each wait gets only the time left until end; once that is negative, await still checks
        // once.
        while (Midp.await(condition, end - System.currentTimeMillis())) {
            Object r = result.get();
            nextFrame();
            // The same object still answers after a frame has begun, so it was not caught while
            // moving between the game's lists.
            if (condition.getAsBoolean() && result.get() == r) {
                return r;
            }
            if (System.currentTimeMillis() > end) {
                break;
            }
        }
        // Reports the top scene even when the bottom one was waited for.
        throw new AssertionError("expected " + what + ", found " + name(top()) + " on top");
    }

    /** Waits until the game's loop began a frame after this call (GameApp.lastTime is set as one begins). */
    public static void nextFrame() {
        Object app = app();
        long now = System.currentTimeMillis();
        // Strictly later than now: a frame that began in the same millisecond as this call does
        // not count.
        if (!Midp.await(() -> (Long) hidden(app, "lastTime") > now, 5000)) {
            throw new AssertionError("the game's loop stands still");
        }
    }

    /** Holds the game's frames (GameApp.paused) and waits until its loop turned twice: no frame runs. */
    private static void hold(Object app) {
        set(app, "paused", true);
        // Two turns: the first change can be the frame that was already running when paused was
        // set; after the second, the loop has seen paused.
        for (int turn = 0; turn < 2; turn++) {
            long t = (Long) hidden(app, "lastTime");
            if (!Midp.await(() -> (Long) hidden(app, "lastTime") != t, 5000)) {
                throw new AssertionError("the game's loop stands still");
            }
        }
    }

    /** Calls a public method of the game's between two of its frames. */
    public static Object between(String method, Object on, Object... args) {
        return between(() -> call(on, method, args));
    }

    /** Runs the code between two of the game's frames (its thread stands still meanwhile). */
    public static <T> T between(Supplier<T> code) {
        Object app = app();
        hold(app);
        try {
            return code.get();
        } finally {
            set(app, "paused", false);
        }
    }

    /**
     * Keys as the device sends them, each held until the game has handled it, then released. A key
     * goes down while the game's frames are held, so it comes between two frames and no time passes
     * meanwhile (multi-tap letters count it); it is released once a frame took it (pressedKeys back to 0),
     * having been held in that frame (scenes read keyState). Sim creation ignores keys for two frames
     * after it draws a page (pendingStep): a key waits for that, as a person's pace would.
     */
    public static void key(int... keyCodes) {
        for (int k : keyCodes) {
            Object app = app();
            // No game (the selector runs, or the game ended): a plain device key.
            if (app == null) {
                Midp.key(k);
                continue;
            }
            Object top = top();
            // The top is taken before the wait, so the wait stays on the same scene.
            if ("SimCreationScreen".equals(name(top)) && !Midp.await(() -> (Integer) hidden(top, "pendingStep") == 0, 5000)) {
                throw new AssertionError("Sim creation does not draw its page");
            }
            // Pressed while frames are held: the key comes between two frames, and no time passes
            // meanwhile.
            hold(app);
            Midp.press(k);
            set(app, "paused", false);
            // A null app means the key ended the game.
            if (!Midp.await(() -> app() == null || num(app, "pressedKeys") == 0, 10000)) {
                throw new AssertionError("key " + k + " not taken");
            }
            // Released only after a frame took it, so the key was down during that frame.
            Midp.release(k);
        }
    }

    // ---------------------------------------------------------------- reading the game's objects

    /** A public field, or a dotted path of them ("sceneStack.size"). */
    public static Object get(Object o, String path) {
        try {
            // A null partway along the path throws NullPointerException, not AssertionError.
            for (String name : path.split("\\.")) {
                o = o.getClass().getField(name).get(o);
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A public field, or a dotted path of them, as an int. */
    public static int num(Object o, String path) {
        // Any Number field works; a long is cut to an int.
        return ((Number) get(o, path)).intValue();
    }

    /** Sets a public field. */
    public static void set(Object o, String field, Object value) {
        try {
            // A primitive field takes the boxed value, e.g. true for paused.
            o.getClass().getField(field).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of any access, declared by the object's class or a superclass. */
    public static Object hidden(Object o, String name) {
        // The first declaration found from the object's class upward wins, so a subclass field
        // hides a superclass field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException next) {
                // up the hierarchy
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a public method by name and number of arguments (int arguments as Integer). */
    public static Object call(Object o, String name, Object... args) {
        try {
            // Overloads with the same number of arguments are not told apart, and getMethods gives
            // them in no set order.
            return method(o.getClass().getMethods(), name, args.length).invoke(o, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first of the methods with this name and number of arguments. */
    public static Method method(Method[] methods, String name, int arguments) {
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getParameterCount() == arguments) {
                return m;
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** What a PetsApp method returns, as an int. */
    public static int number(String method, Object... args) {
        return ((Number) call(app(), method, args)).intValue();
    }

    /** Whether the game has that settings flag (1 sound, 2 vibration). */
    public static boolean flag(int mask) {
        return (Boolean) call(app(), "hasFlag", mask);
    }

    /** A zero-terminated game text as a String (null stays null). */
    public static String text(Object bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] b = (byte[]) bytes;
        int n = 0;
        // Stops at the first zero byte, or at the end when there is none: {'a', 'b', 0, 'c'} gives
        // "ab".
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    /** The game's string of that id in the language in use. */
    public static String str(int id) {
        return text(call(app(), "getString", id));
    }

    /** A child of a scene by its layout anchor. */
    public static Object child(Object scene, int anchor) {
        Object[] e = (Object[]) get(scene, "children.elements");
        // Bounded by size, not by the array's length: the elements array can be longer than the
        // count.
        for (int i = 0; i < num(scene, "children.size"); i++) {
            if (num(e[i], "layoutId") == anchor) {
                return e[i];
            }
        }
        throw new AssertionError("no child " + anchor + " in " + name(scene));
    }

    /** The text a scene's child shows. */
    public static String shown(Object scene, int anchor) {
        return text(get(child(scene, anchor), "text"));
    }

    /** The text the top scene's child shows. */
    public static String shown(int anchor) {
        return shown(top(), anchor);
    }

    public static boolean enabled(Object scene, int anchor) {
        return (Boolean) get(child(scene, anchor), "enabled");
    }

    public static boolean enabled(int anchor) {
        return enabled(top(), anchor);
    }

    /** The actions of a list's items, in list order. */
    public static List<Integer> items(Object list) {
        Object[] e = (Object[]) get(list, "itemList.elements");
        List<Integer> r = new ArrayList<>();
        // Bounded by size, as in child.
        for (int i = 0; i < num(list, "itemList.size"); i++) {
            r.add(num(e[i], "tag"));
        }
        return r;
    }

    /** The action of a list's current item. */
    public static int current(Object list) {
        return num(list, "currentItem.tag");
    }

    /**
     * Each language's file is read once and kept for the JVM.
     */
    private static final Map<String, Map<Integer, String>> SOURCES = new HashMap<>();

    /** tools/pets/strings/<lang>.txt: id to text, escapes undone. */
    public static Map<Integer, String> table(String lang) throws Exception {
        if (!SOURCES.containsKey(lang)) {
            Map<Integer, String> t = new HashMap<>();
            for (String line : Files.readAllLines(Path.of("tools/pets/strings", lang + ".txt"))) {
                int tab = line.indexOf('\t');
                // Lines starting with "#" and lines with no tab, or a tab first, are skipped; the
                // id is trimmed.
                if (tab > 0 && !line.startsWith("#")) {
                    t.put(Integer.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1).replace("\\\\", "\0")
                            .replace("\\n", "\n").replace("\\t", "\u001f").replace('\0', '\\'));
                }
            }
            SOURCES.put(lang, t);
        }
        return SOURCES.get(lang);
    }

    /** A text as the game shows it in that language (English where the language lacks it). */
    public static String source(String lang, int id) throws Exception {
        // Falls back to English when lang lacks the id; null when English lacks it too.
        return table(lang).containsKey(id) ? table(lang).get(id) : table("en").get(id);
    }
}
