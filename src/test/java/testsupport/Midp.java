package testsupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * MicroEmulator's runtime without a window, for tests. Booted once per JVM on the 240x320
 * device of run/device; each {@link #start} loads the MIDlet through a new MicroEmulator MIDlet
 * class loader over the class-path directories (target/classes, target/test-classes), as the
 * emulator does: classes are instrumented, resources, getAppProperty and
 * System.getProperty answer as in the emulator, and statics start afresh.
 */
public final class Midp {

    /** The durations of the vibrations the MIDlets asked for (Display.vibrate), in order. */
    public static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<>());

    /** The device, whose vibrator the tests watch. */
    public static class Device extends J2SEDevice {
        /**
         * Records the duration instead of vibrating; true reports that the vibrator ran, as
         * Display.vibrate does on a device that has one.
         */
        @Override
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    /** URLs the MIDlets passed to platformRequest since the last start. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Made once by host() and kept for the JVM, while loader is replaced by each start.
     */
    private static Host host;
    private static ClassLoader loader;
    /**
     * Set on the MIDlet's thread and read on the test's, hence volatile.
     */
    private static volatile boolean destroyed;

    private Midp() {
    }

    private static final class Host extends Common {
        Host(EmulatorContext context) {
            super(context);
        }

        /**
         * The attributes the next started MIDlet reads; start sets them before it makes that
         * MIDlet.
         */
        void jad(JadProperties properties) {
            jad = properties;
        }

        @Override
        public void notifyDestroyed(MIDletContext context) {
            destroyed = true; // the next start destroys it; no launcher racing the test meanwhile
        }
    }

    /**
     * Synchronized so that two first calls boot one host only.
     */
    private static synchronized Host host() {
        if (host == null) {
            EmulatorContext context = new EmulatorContext() {
                private final NoUiDisplayComponent dc = new NoUiDisplayComponent();
                private final InputMethod im = new J2SEInputMethod();
                private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
                private final FontManager fm = new J2SEFontManager();
                public NoUiDisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                // Recorded, not opened; false tells the MIDlet it need not exit for the request to
                // be handled.
                public boolean platformRequest(String url) { requests.add(url); return false; }
            };
            host = new Host(context);
            // Record stores live in memory and end with the JVM; "run" on the class path is where
            // device/device.xml is found.
            List<String> args = new ArrayList<>(List.of("--rms", "memory", "--logCallLocation", "false",
                    "--classpath", new File("run").toURI().toString(), "--device", "device/device.xml"));
            // Only directories (target/classes, target/test-classes) go to the MIDlet class
            // loader; jar entries stay with the test's.
            for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (new File(e).isDirectory()) {
                    args.addAll(List.of("--appclasspath", e));
                }
            }
            // Device.class puts the vibration-recording device in place of the plain J2SE one.
            host.initParams(args, null, Device.class);
        }
        return host;
    }

    /** Sets (or with null clears) a system property as the MIDlet's System.getProperty sees it. */
    public static void property(String key, String value) {
        // Boots the host even when no start came yet.
        host();
        if (value == null) {
            MIDletSystemProperties.clearProperty(key);
        } else {
            MIDletSystemProperties.setProperty(key, value);
        }
    }

    /**
     * Ends the running MIDlet and starts className with the JAD lines ("Key: value") given. A game
     * of the bundle runs its GameApp loop on its own thread, which outlives its destroyed MIDlet:
     * it is ended first (its quit set, until GameApp.run cleared GameApp.instance), so that loops
     * do not pile up and what it does as it ends (destroyApp, notifyDestroyed) precedes the start;
     * a running Sims Bowling is ended too ({@link #endBowling}).
     */
    public static MIDlet start(String className, String... jadLines) throws Exception {
        Host h = host();
        if (loader != null) {
            // Reads through the previous loader, so this is the last MIDlet's GameApp, not a fresh
            // class; on the first start loader is null and there is nothing to end.
            Field instance = Class.forName("GameApp", true, loader).getField("instance");
            Object app = instance.get(null);
            if (app != null) {
                // Set through the object's own class, which the test's loader does not see.
                app.getClass().getField("quit").setBoolean(app, true);
                if (!await(() -> get(instance) == null, 10000)) {
                    throw new AssertionError("the game before did not end");
                }
            }
            // Runs whether or not a GameApp was running.
            endBowling();
        }
        JadProperties jad = new JadProperties();
        // Lines joined with a trailing newline: ("A: 1", "B: 2") reads as "A: 1\nB: 2\n"; no lines
        // give an empty JAD.
        jad.read(new ByteArrayInputStream((String.join("\n", jadLines) + "\n").getBytes(StandardCharsets.UTF_8)));
        h.jad(jad);
        // Cleared only once the game before has ended, so what it recorded as it ended does not
        // count for the new MIDlet.
        requests.clear();
        vibrations.clear();
        destroyed = false; // after the loop before ended: its notifyDestroyed is not this MIDlet's
        // A new loader on each start, so the MIDlet's statics start afresh.
        loader = (ClassLoader) call(h, "createMIDletClassLoader", new Class<?>[] {boolean.class}, false);
        Class<?> c = loader.loadClass(className);
        // A null context means the MIDlet could not be started.
        MIDletContext context = (MIDletContext) call(h, "startMidlet",
                new Class<?>[] {Class.class, MIDletAccess.class}, c, MIDletBridge.getMIDletAccess());
        if (context == null) {
            throw new AssertionError(className + " did not start");
        }
        // Lets what startApp queued (setCurrent) run before the test goes on.
        settle();
        return context.getMIDlet();
    }

    /**
     * Sims Bowling's game thread outlives its MIDlet too: it is destroyed as the emulator does it
     * (destroyApp, which saves), between two of its ticks, and its thread waited for. A thread that
     * does not end (stuck holding its lock) is stopped, so that the tests after it still run.
     */
    @SuppressWarnings("removal")
    public static void endBowling() throws Exception {
        // Uses the last start's loader: start calls this before replacing it.
        Class<?> g = Class.forName("GameObject", true, loader);
        Object game = g.getField("host").get(null);
        Thread t = game == null ? null : (Thread) game.getClass().getField("gameThread").get(game);
        if (t != null && t.isAlive()) {
            Object lock = g.getField("lock").get(null);
            Method destroy = game.getClass().getMethod("destroyApp", boolean.class);
            Throwable[] failed = new Throwable[1];
            // destroyApp runs holding the game's lock, so it falls between two ticks of the game
            // thread. As a daemon, an ender that never gets the lock does not keep the JVM up.
            Thread ender = new Thread(() -> {
                synchronized (lock) {
                    try {
                        destroy.invoke(game, true);
                    } catch (ReflectiveOperationException e) {
                        // The exception destroyApp itself threw, unwrapped from
                        // InvocationTargetException.
                        failed[0] = e.getCause();
                    }
                }
            });
            ender.setDaemon(true);
            ender.start();
            // Each join waits up to 10 s, so up to 20 s in all.
            ender.join(10000);
            t.join(10000);
            if (t.isAlive()) {
                t.stop();
                throw new AssertionError("Sims Bowling before did not end");
            }
            if (failed[0] != null) {
                throw new AssertionError("Sims Bowling's destroyApp failed", failed[0]);
            }
        }
    }

    private static Object get(Field staticField) {
        try {
            return staticField.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only methods Common itself declares; name and parameter types must match exactly.
     * setAccessible reaches the non-public ones.
     */
    private static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Common.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    /** A class as the running MIDlet sees it (its statics are the MIDlet's). */
    public static Class<?> midletClass(String name) throws ClassNotFoundException {
        // Before the first start loader is null and only bootstrap classes are found.
        return Class.forName(name, true, loader);
    }

    /** A public field of an object of the MIDlet's (its classes are not the test's). */
    public static Object field(Object o, String name) throws ReflectiveOperationException {
        return o.getClass().getField(name).get(o);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases each key as the device does, and waits until the MIDlet has handled it. */
    public static void key(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
            release(k);
        }
    }

    /** Presses a key and waits until the MIDlet received it (display events run in turn). */
    public static void press(int keyCode) {
        DisplayAccess d = display();
        d.keyPressed(keyCode);
        settle(d);
    }

    /** Releases a key and waits until the MIDlet received it; nothing once the MIDlet has ended. */
    public static void release(int keyCode) {
        // After the MIDlet ended, MIDletAccess is null; a key that ended it must not fail its own
        // release.
        if (MIDletBridge.getMIDletAccess() != null) {
            DisplayAccess d = display();
            d.keyReleased(keyCode);
            settle(d);
        }
    }

    /** Waits until the display's event queue has run what was queued so far (keys, setCurrent). */
    public static void settle() {
        settle(display());
    }

    private static void settle(DisplayAccess d) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch counting down means
        // they all ran.
        d.getDisplay().callSerially(done::countDown);
        long end = System.currentTimeMillis() + 10000;
        try {
            // Polls every 5 ms so that a MIDlet ending meanwhile is noticed, since the callback
            // may then never run.
            while (!done.await(5, TimeUnit.MILLISECONDS)) {
                if (MIDletBridge.getMIDletAccess() == null) {
                    return; // the MIDlet ended meanwhile (a key may end it): nothing to wait for
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the display's event queue is stuck");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the current Displayable paints on the 240x320 screen. */
    public static Image screen() {
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
        return img;
    }

    /** The RGB colour (no alpha) of one pixel of an Image. */
    public static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte: 0xFF336699 gives 0x336699.
        return p[0] & 0xFFFFFF;
    }

    /** Whether the MIDlet called notifyDestroyed since the last start. */
    public static boolean destroyed() {
        return destroyed;
    }

    /** Waits up to ms milliseconds for the condition. */
    public static boolean await(BooleanSupplier condition, long ms) {
        // With ms zero or negative the condition is still checked once.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
