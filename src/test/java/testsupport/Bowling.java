package testsupport;

import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * Sims Bowling as a user reaches it: the bundle starts with the run's JAD attributes, Sims Bowling
 * is picked on the selector's game menu and its canvas comes up. Its classes belong to the
 * MIDlet's class loader: objects are read by name (Pets' get, num, set, call, hidden). The game's
 * thread does its work holding GameObject.lock: code run holding it ({@link #locked}) comes
 * between two of its ticks.
 */
public final class Bowling {

    /**
     * Key codes for Midp.press; they are negative, unlike the character codes of number keys such
     * as '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    /** BowlingScreen modes: screens. */
    public static final int HOME = 3, LANGUAGE = 7, DIALOG = 9, OPPONENT = 11, GAME = 13, TITLE = 14, PROFILE = 20;

    private Bowling() {
    }

    /** run/bundle.jad, with the attributes the lines given set replaced by them. */
    static List<String> jad(String... extra) throws Exception {
        // Each extra line has the form "Name: value"; the name before the first colon picks the
        // JAD line it replaces.
        List<String> keys = new ArrayList<>();
        for (String e : extra) {
            keys.add(e.substring(0, e.indexOf(':')));
        }
        List<String> r = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("run/bundle.jad"))) {
            // Lines with no colon, or one at the start, are dropped, and so are lines whose names
            // are given; the given lines go at the end.
            if (line.indexOf(':') > 0 && !keys.contains(line.substring(0, line.indexOf(':')))) {
                r.add(line);
            }
        }
        r.addAll(List.of(extra));
        return r;
    }

    /**
     * Starts the bundle with that device locale (null: none) and picks Sims Bowling (English on
     * the selector's own language screen when it shows); with fresh, its saves are deleted
     * before. Returns the SimsBowling once its canvas is shown.
     */
    public static Object pick(String locale, boolean fresh, String... jadLines) throws Exception {
        // The locale is set before the bundle starts so that the game reads it at start-up.
        Midp.property("microedition.locale", locale);
        Midp.start("com.cyreria.Selector", jad(jadLines).toArray(new String[0]));
        if (fresh) {
            // The saves are deleted after the start but before the game is picked, so the game
            // finds none.
            forget();
        }
        // With no locale, or one outside en, fr, it, de and es, the selector shows its language
        // screen, and FIRE there takes English.
        if (locale == null || !locale.matches("(en|fr|it|de|es).*")) {
            Midp.key(FIRE);
        }
        Midp.key(FIRE);
        if (!Midp.await(() -> canvas() != null && Midp.current() == canvas(), 10000)) {
            throw new AssertionError("SimsBowling's canvas did not come up");
        }
        return host();
    }

    /** A first run (no saves) with the device in English, up to the sound prompt. */
    public static Object firstRun(String... jadLines) throws Exception {
        pick("en", true, jadLines);
        return screen(DIALOG);
    }

    /**
     * A player of that name with the Sim 1, as the New player screen leaves the profile (setMode
     * is its Sim choice), saved by the game's saveOptions.
     */
    public static void player(String name) {
        locked(() -> {
            // All three steps run under one hold of the lock, so no tick ever sees the new name
            // without its Sim or the save.
            Pets.set(get(engine(), "profile"), "storeName", statCall("GameObject", "textOf", name));
            Pets.call(get(engine(), "profile"), "setMode", 1);
            return Pets.call(get(engine(), "stateStore"), "saveOptions");
        });
    }

    /** The profile's name. */
    public static String name() {
        return text(get(get(engine(), "profile"), "storeName"));
    }

    /** Deletes the game's saves. */
    public static void forget() {
        // Each store is deleted separately, so a missing first store does not stop the second from
        // being deleted.
        for (String s : new String[] {"option.bin0", "state.bin0"}) {
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Exception none) {
                // not there
            }
        }
    }

    /** The only record of a store (null if there is none). */
    public static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // With a single record the next id is 2, and 2 - 1 = 1 is that record's id.
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Whether a save's first int is the CRC32 of the rest, as the game checks it. */
    public static boolean crcOk(byte[] r) {
        CRC32 crc = new CRC32();
        // The CRC covers byte 4 to the end and skips the int it is compared with; ByteBuffer reads
        // that int big-endian.
        crc.update(r, 4, r.length - 4);
        // The cast keeps the low 32 bits of the long from getValue, so it can be compared with a
        // signed int.
        return ByteBuffer.wrap(r).getInt() == (int) crc.getValue();
    }

    /** The record with its CRC made right again. */
    public static byte[] withCrc(byte[] r) {
        CRC32 crc = new CRC32();
        crc.update(r, 4, r.length - 4);
        // The array is changed in place; only its first 4 bytes change.
        ByteBuffer.wrap(r).putInt(0, (int) crc.getValue());
        return r;
    }

    /** Replaces a store's record. */
    public static void write(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---------------------------------------------------------------- the game's objects

    public static Class<?> type(String name) {
        try {
            return Midp.midletClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a class of the game's. */
    public static Object stat(String className, String field) {
        try {
            return type(className).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of a class of the game's (by name and number of arguments). */
    public static Object statCall(String className, String method, Object... args) {
        try {
            return Pets.method(type(className).getMethods(), method, args.length).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of any access (by name and number of arguments) on an object of the game's. */
    public static Object invoke(Object o, String method, Object... args) {
        // getDeclaredMethods finds only the class's own methods, private ones included, and
        // setAccessible lets them be called.
        java.lang.reflect.Method m = Pets.method(o.getClass().getDeclaredMethods(), method, args.length);
        try {
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The game's own exception is unwrapped so that it shows as the cause.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new object of a class of the game's, by its constructor's arguments. */
    public static Object make(String className, Object... args) {
        for (java.lang.reflect.Constructor<?> c : type(className).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                try {
                    return c.newInstance(args);
                } catch (IllegalArgumentException other) {
                    // another constructor of as many arguments
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no constructor of " + className);
    }

    /** GameObject.host: the SimsBowling running (null before it starts). */
    public static Object host() {
        return stat("GameObject", "host");
    }

    /** GameObject.canvas: the MainCanvas (null until the game thread made it). */
    public static Object canvas() {
        return stat("GameObject", "canvas");
    }

    /** The engine (GameScene mode 2). */
    public static Object engine() {
        return get(stat("GameObject", "instance"), "engine");
    }

    /**
     * The threads are daemons, so one left stuck waiting for the lock does not keep the JVM
     * running.
     */
    private static final ExecutorService LOCKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Bowling.locked");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs code between two of the game's ticks (holding GameObject.lock), on a thread of its own
     * so that a game thread stuck holding the lock fails the test instead of hanging it.
     */
    public static <T> T locked(Callable<T> code) {
        Object lock = stat("GameObject", "lock");
        Future<T> f = LOCKER.submit(() -> {
            synchronized (lock) {
                return code.call();
            }
        });
        try {
            // After 10 s the code is given up on; its thread may still be waiting for the lock.
            return f.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new AssertionError("the game's thread keeps its lock");
        } catch (ExecutionException e) {
            // An AssertionError from the code is rethrown as it is, so its message stays the
            // test's failure.
            throw e.getCause() instanceof AssertionError ? (AssertionError) e.getCause() : new AssertionError(e.getCause());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen shown (engine.currentScreen, a BowlingScreen), or null. */
    public static Object current() {
        return get(engine(), "currentScreen");
    }

    /**
     * Waits until a screen of that BowlingScreen mode is shown and ready for keys (subState 3; the
     * title, which takes none, once it is there); returns it.
     */
    public static Object screen(int mode) {
        if (!Midp.await(() -> ready(mode), 15000)) {
            Object c = current();
            throw new AssertionError("expected screen mode " + mode + ", found "
                    + (c == null ? "none" : "mode " + get(c, "mode") + " subState " + get(c, "subState")));
        }
        return current();
    }

    private static boolean ready(int mode) {
        return locked(() -> {
            Object c = current();
            // The title screen is accepted in any subState, because it takes no keys.
            return c != null && num(c, "mode") == mode && (num(c, "subState") == 3 || mode == TITLE);
        });
    }

    /** As {@link #screen}, the game's clock hurried on (100 ms a tick) meanwhile: for screens that take time. */
    public static Object hurry(int mode) {
        // The clock is stopped first so that only the 100 ms steps move it, and it runs again in
        // finally even on failure; 300 steps give up to 30 s of game time.
        freeze();
        try {
            for (int i = 0; i < 300 && !ready(mode); i++) {
                advance(100);
            }
        } finally {
            thaw();
        }
        return screen(mode);
    }

    /** Waits for a condition checked between two of the game's ticks. */
    public static boolean await(BooleanSupplier condition, long ms) {
        // The condition runs under the lock, so it never reads the game halfway through a tick.
        return Midp.await(() -> locked(condition::getAsBoolean), ms);
    }

    /** Waits until the game's thread took every key and pause event queued. */
    public static void taken() {
        Object host = host();
        Thread t = (Thread) get(host, "gameThread");
        // A dead game thread also ends the wait, so a game that has ended does not hang here.
        if (!Midp.await(() -> num(host, "eventCount") == 0 || !t.isAlive(), 10000)) {
            throw new AssertionError("the game does not take its events");
        }
        locked(() -> null); // the events taken are handled once the game lets go of the lock
    }

    /** Presses a key and waits until the game has handled it. */
    public static void press(int key) {
        Midp.press(key);
        taken();
    }

    /** Releases a key and waits until the game has handled it. */
    public static void release(int key) {
        Midp.release(key);
        taken();
    }

    /** Keys pressed and released one after another, each handled by the game. */
    public static void key(int... keys) {
        for (int k : keys) {
            press(k);
            release(k);
        }
    }

    /** The bundle's Display. */
    public static Display display() {
        return (Display) stat("com.cyreria.Selector", "display");
    }

    /** Hides the game's canvas (another Displayable shown, as a call would) and waits until the game took it. */
    public static void hide() {
        display().setCurrent(new Form("call"));
        Midp.settle();
        taken();
    }

    /** Shows the game's canvas again and waits until the game took it. */
    public static void show() {
        display().setCurrent((Displayable) canvas());
        Midp.settle();
        taken();
    }

    /** Stops the game's clock (SimsBowling.pauseTime set): its time stands still until {@link #advance}d. */
    public static void freeze() {
        Object host = host();
        locked(() -> {
            // pauseTime becomes the absolute time of the last tick: startTime 1000 with lastTime
            // 500 gives 1500.
            Pets.set(host, "pauseTime", num(host, "startTime") + num(canvas(), "lastTime"));
            return null;
        });
    }

    /** Lets the game's clock run again from the time it stood at. */
    public static void thaw() {
        Object host = host();
        locked(() -> {
            // The cast keeps the low 32 bits, so this time is comparable with the game's int
            // times.
            int now = (int) System.currentTimeMillis();
            // The game time that had passed is kept: pauseTime 1500 and startTime 1000 give
            // startTime = now - 500.
            Pets.set(host, "startTime", now - (num(host, "pauseTime") - num(host, "startTime")));
            Pets.set(host, "pauseTime", -1);
            return null;
        });
    }

    /** Moves the stopped clock (stopped again if it runs) on by ms and waits for the game's tick at the new time. */
    public static void advance(int ms) {
        Object host = host();
        int time = locked(() -> {
            if (num(host, "pauseTime") == -1) { // the game's own pause and resume let it run again
                Pets.set(host, "pauseTime", num(host, "startTime") + num(canvas(), "lastTime"));
            }
            // Moving startTime back moves the game time on: pauseTime 1500 and startTime 1000 give
            // 500; with ms 100, startTime 900 gives 600.
            Pets.set(host, "startTime", num(host, "startTime") - ms);
            return num(host, "pauseTime") - num(host, "startTime");
        });
        // The wait ends when the canvas has ticked at exactly the new game time.
        if (!Midp.await(() -> num(canvas(), "lastTime") == time, 10000)) {
            throw new AssertionError("the game's loop stands still");
        }
    }

    // ---------------------------------------------------------------- what screens show

    /** A text of tools/bowling/texts/<lang>.txt by its key (English where the language lacks it). */
    public static String source(String lang, String key) throws Exception {
        // The file of the language is searched first, then English; a key found in neither throws.
        for (String l : new String[] {lang, "en"}) {
            for (String line : Files.readAllLines(Path.of("tools/bowling/texts", l + ".txt"), StandardCharsets.UTF_8)) {
                if (line.startsWith(key + "\t")) {
                    // A backslash-n written in the file stands for a line break and is compared as
                    // \r.
                    return line.substring(key.length() + 1).replace("\\n", "\r");
                }
            }
        }
        throw new AssertionError("no text " + key);
    }

    /** An entry of a screen's own bundle (its sceneData). */
    public static Object entry(Object screen, int index) {
        return Pets.call(get(screen, "sceneData"), "getEntry", index);
    }

    /** The text a Label shows. */
    public static String shown(Object label) {
        return text(get(label, "text"));
    }

    /** A zero-terminated game text (Text.bytes) as a String. */
    public static String text(Object t) {
        if (t == null) {
            return null;
        }
        byte[] b = (byte[]) get(t, "bytes");
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        // ISO-8859-1 maps each byte to exactly one char, so bytes above 127 are kept rather than
        // lost.
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    /** The texts the Labels of a widget and its shown children show, in order. */
    public static List<String> texts(Object widget) {
        List<String> r = new ArrayList<>();
        collect(widget, r);
        return r;
    }

    private static void collect(Object w, List<String> r) {
        // A hidden widget is skipped together with all its children.
        if (w == null || !(Boolean) get(w, "visible")) {
            return;
        }
        // Only the exact class Label counts, and empty texts are left out.
        if (w.getClass().getName().equals("Label") && get(w, "text") != null && !shown(w).isEmpty()) {
            r.add(shown(w));
        }
        if (type("WidgetGroup").isInstance(w)) {
            for (Object c = get(w, "firstChild"); c != null; c = get(c, "next")) {
                collect(c, r);
            }
        }
    }

    /** The list of a menu screen (its currentNode). */
    public static Object list(Object screen) {
        return get(screen, "currentNode");
    }

    /** The action ids the items of a list carry, in order. */
    public static List<Integer> actions(Object list) {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < num(list, "count"); i++) {
            r.add(num(Pets.call(list, "item", i), "action"));
        }
        return r;
    }

    /** Moves a menu's selection down (round) to the item carrying that action. */
    public static void choose(Object list, int action) {
        // At most count DOWNs are pressed: one full round of a list that wraps.
        for (int i = 0; i < num(list, "count") && selected(list) != action; i++) {
            key(DOWN);
        }
        if (selected(list) != action) {
            throw new AssertionError("no item " + action + " in " + actions(list));
        }
    }

    /** The action of a list's selected item. */
    public static int selected(Object list) {
        return num(Pets.call(list, "item", num(list, "selected")), "action");
    }

    // ---------------------------------------------------------------- a game

    /** The game (engine.match): its phase, meters (capacity) and match (battle). */
    public static Object game() {
        return get(engine(), "match");
    }

    /** The score card of player i of the match played. */
    public static Object card(int i) {
        return get(((Object[]) get(get(game(), "battle"), "players"))[i], "battle");
    }

    /** From home: Play, the opponent's Play, "Get ready"'s Play; the game screen, its clock stopped. */
    public static Object play(Object home) {
        choose(list(home), 101);
        key(FIRE);
        screen(OPPONENT);
        key(SOFT_LEFT);
        screen(18);
        key(SOFT_LEFT);
        Object screen = screen(GAME);
        // The clock is stopped so that the game moves only as advance moves it.
        freeze();
        return screen;
    }

    /**
     * Indexed by game phase; index 0 is unused, and phase 1's animation is the lane position that
     * bowl reads.
     */
    private static final String[] METERS = {null, "powerAnimation", "statusAnimation", "ballAnimation", "sideAnimation"};

    /**
     * Steps the clock until the game waits in that phase (1-4: its meter running), fire pressed on the way
     * as a player skips the fly-over, a strike's replay and the results shown.
     */
    public static void await(int phase) {
        for (int i = 0; i < 600; i++) {
            // Phase 5 during a replay is reported as -5, so it can be told from phase 5 without
            // one.
            int p = locked(() -> num(game(), "phase") == 5 && (Boolean) get(game(), "replay") ? -5 : num(game(), "phase"));
            // For phases 1 to 4, the meter's own phase must also be 3; later phases need only the
            // game phase.
            if (p == phase && (phase > 4 || locked(() -> num(get(current(), METERS[phase]), "phase")) == 3)) {
                return;
            }
            // FIRE every fourth step (200 ms of game time) in phases 0, above 7, or a replay; the
            // wanted phase returns first, so FIRE is never pressed in it.
            if (i % 4 == 3 && (p > 7 || p == 0 || p == -5)) {
                key(FIRE);
            }
            // 600 steps of 50 ms: up to 30 s of game time.
            advance(50);
        }
        throw new AssertionError("phase " + phase + " never came, phase " + num(game(), "phase"));
    }

    /**
     * A ball: the lane position moved with LEFT and RIGHT to within 6 of the value wanted, then power, aim and
     * spin each fired as its meter, watched, comes within 8 of the value wanted (meter values 0-255); returns
     * once the pins settled and the throw is recorded.
     */
    public static void bowl(int position, int power, int aim, int spin) {
        bowl(position, power, aim, spin, false);
    }

    /** Waits for the meter of a phase (2 power, 3 aim, 4 spin) and lets it run until it is within 8 of value. */
    public static void meterAt(int phase, int value) {
        await(phase);
        Object meter = get(current(), METERS[phase]);
        // Up to 400 steps of 10 ms; the meter stops within 8 either side of the value.
        for (int i = 0; i < 400 && Math.abs(locked(() -> (Integer) call(meter, "getValue")) - value) > 8; i++) {
            advance(10);
        }
    }

    /** As {@link #bowl}; with skip, fire is pressed while the ball rolls, as a player skips to its end. */
    public static void bowl(int position, int power, int aim, int spin, boolean skip) {
        await(1);
        Object lane = get(current(), METERS[1]);
        for (int i = 0; i < 50; i++) {
            // A positive offset means the position is left of the one wanted, so RIGHT is pressed;
            // at most 50 presses.
            int off = position - locked(() -> (Integer) call(lane, "getValue"));
            if (Math.abs(off) <= 6) {
                break;
            }
            key(off > 0 ? RIGHT : LEFT);
        }
        // FIRE fixes the lane position and starts the power meter.
        key(FIRE);
        int[] wanted = {power, aim, spin};
        for (int phase = 2; phase <= 4; phase++) {
            // wanted[phase - 2] maps phase 2 to power, phase 3 to aim and phase 4 to spin.
            meterAt(phase, wanted[phase - 2]);
            key(FIRE);
        }
        if (skip) {
            // 10 steps of 50 ms let the ball roll for 500 ms before FIRE.
            for (int i = 0; i < 10; i++) {
                advance(50); // the ball on its way down the lane
            }
            key(FIRE);
        }
        // The loop waits while the phase is 5 or lower, for at most 200 steps of 50 ms (10 s of
        // game time).
        for (int i = 0; i < 200 && locked(() -> num(game(), "phase")) <= 5; i++) {
            advance(50);
        }
    }

    // ---------------------------------------------------------------- score cards

    /** The player of a new one-player match (Sim 1, the AI's Sim 6 not in play); its card is its battle. */
    public static Object newPlayer() {
        Object match = locked(() -> make("Match", 0, 0, 1, new int[] {1, 6}, null, new int[] {0, 0}, 0));
        return ((Object[]) get(match, "players"))[0];
    }

    /** Balls of a player knocking down that many of the pins standing (foul: -1; gutter ball: -2). */
    public static void roll(Object player, int... balls) {
        for (int n : balls) {
            short pins = (short) num(player, "previousPins");
            // Bit i set means pin i is down; the lowest standing pins are knocked first:
            // previousPins 0b111 with n 2 gives 0b11111. A foul or gutter ball (n below 0) adds no
            // pins.
            for (int pin = 0, left = n; pin < 10 && left > 0; pin++) {
                if ((pins >> pin & 1) == 0) {
                    pins |= 1 << pin;
                    left--;
                }
            }
            ball(player, pins, n == -2, n == -1);
        }
    }

    /**
     * A ball leaving those pins down, recorded by GameObject.recordThrow; the pins carried to the player's next
     * ball as GameObject.update and Match.advance carry them.
     */
    public static void ball(Object player, short down, boolean gutter, boolean foul) {
        locked(() -> invoke(player, "recordThrow", down, gutter, foul));
        Object card = get(player, "battle");
        boolean done = (Boolean) get(card, "frameDone");
        // 1023 has all ten bits set, so every pin is down and the next ball starts at a full rack;
        // after a foul it does too.
        boolean keep = !done && num(card, "ball") != 0 && !foul && down != 1023;
        Pets.set(player, "previousPins", keep ? down : (short) 0);
        // frameDone is cleared only while the card is still bowling; a finished card keeps it.
        if (done && (Boolean) get(card, "bowling")) {
            Pets.set(card, "frameDone", false);
        }
    }
}
