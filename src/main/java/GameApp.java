/*
 * Runs a MIDP game on its own thread: startApp sets up the canvas, reads screen properties and
 * starts run, which calls initGame once and then loops update, sound tick, paint and flush until
 * quit is set. Scenes live on a stack whose top scene receives keys and animation. queueScene and
 * closeScene only list scenes, and update applies one listed change per call, loading each new
 * scene step by step. Key callbacks turn key codes into bits in keyState and pressedKeys, which
 * update hands to the top scene and then clears. Static helpers cover 20.12 fixed-point math,
 * numbered resources and zero-terminated byte strings, read the static instance set in startApp,
 * and rely on subclasses to supply initGame, onStart and openPendingScreen.
 */
import com.cyreria.GameMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameApp extends GameMIDlet implements Runnable, GameHandler {
    /**
     * Shared by every caller of nextRandom through the static instance.
     */
    private Random random = new Random();
    public boolean started;
    public boolean quit;
    /**
     * Scenes from bottom to top; the last element is the top scene that gets keys and animation,
     * and all of them are drawn when repaintAll is set.
     */
    public ObjectList sceneStack = new ObjectList();
    /**
     * Scene most recently pushed by update and still stepping through loadStep; while set, update
     * opens no further pending scene and paint calls its paintLoading instead of paint.
     */
    public Scene loadingScene;
    /**
     * Value last returned by the loading scene's loadStep; 100 or more finishes the load, below
     * zero abandons it.
     */
    public int loadProgress;
    /**
     * -1 means none; any other value makes the next update call openPendingScreen once and reset
     * it to -1, and keeps update from quitting when the stack empties.
     */
    public int pendingAction = -1;
    /**
     * Scenes waiting to be pushed, one per update call, in the order queued.
     */
    public ObjectList pendingScenes = new ObjectList();
    /**
     * Scenes waiting for onClose, one per update call; update handles these before anything else.
     */
    public ObjectList closingScenes = new ObjectList();
    // bit mask of keys currently held down
    public int keyState;
    // bit mask of keys pressed since the last dispatch to the top scene
    public int pressedKeys;
    /**
     * When set, the next drawn frame paints every stacked scene from the bottom up instead of only
     * the top one.
     */
    public boolean repaintAll = true;
    /**
     * When set, the next paint call draws nothing and clears it; update sets it after each stack
     * change.
     */
    public boolean skipFrame;
    public TextRenderer textFont;
    /**
     * Filled by loadStrings; each entry keeps its zero terminator.
     */
    public byte[][] strings;
    /**
     * Byte sizes of resources indexed by 12-bit id; readResource returns null until this is set.
     */
    public int[] resourceSizes;
    public boolean paused;
    public SoundManager soundManager;
    public byte[][] smsStrings = new byte[11][];
    public int screenWidth;
    public int screenHeight;
    public boolean showFps;
    public boolean showMemory;
    public boolean enabled = true;
    /**
     * Set in startApp and cleared when the loop ends; the static helpers read it, so they need
     * startApp to have run.
     */
    public static GameApp instance;
    /**
     * Canvas graphics taken once in startApp and drawn on each frame.
     */
    public static Graphics g;
    private GameScreen gc = null;
    private Thread gameThread = null;
    /**
     * Milliseconds between the starts of the last two loop iterations, passed to update and the
     * sound manager.
     */
    public int frameTime = 0;
    private long lastTime = 0L;
    public boolean debug = false;
    public boolean clipping = false;
    /**
     * Milliseconds spent in the last paint, measured only while showFps is set.
     */
    public long frameDuration;

    /**
     * Returns the smaller argument whatever the parameter names suggest.
     */
    public static int min(int min, int max) {
        return min < max ? min : max;
    }

    public static int abs(int v) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return 0 > v ? -v : v;
    }

    // 20.12 fixed-point multiplication
    public static final int fixedMul(int a, int b) {
        // The long product keeps all bits before the 12 fraction bits are dropped, e.g. 6144 (1.5)
        // times 8192 (2.0) gives 50331648 >> 12 = 12288 (3.0).
        return (int)((long)a * (long)b >> 12);
    }

    // 20.12 fixed-point division
    public static final int fixedDiv(int a, int b) {
        // Shifting the dividend up first keeps the fraction, e.g. 12288 / 8192 gives 6144 (1.5); a
        // zero divisor throws ArithmeticException.
        return (int)(((long)a << 12) / (long)b);
    }

    // bitwise square root yielding a 20.12 fixed-point result
    public static int sqrt(int r) {
        // The loop takes two input bits per pass for 22 passes, so after r's 32 bits run out
        // twelve zero bits follow and the result is the square root of r * 4096, which keeps 12
        // fraction bits; e.g. 16384 (4.0) yields 8192 (2.0). The remainder v1 is compared unsigned
        // so bits shifted into its top are not read as a sign.
        int t = 0;
        int v1 = 0;
        int v0 = r;

        for (int i = 21; i >= 0; --i) {
            v1 = v1 << 2 | v0 >> 30 & 3;
            v0 <<= 2;
            t <<= 1;
            int s = (t << 1) + 1;
            if ((v1 & 0xffffffffL) >= (s & 0xffffffffL)) {
                v1 -= s;
                ++t;
            }
        }

        return t;
    }

    // normalizes the fixed-point vector s into d and returns its length
    public static int normalize(int[] d, int[] s) {
        // Squared length in 20.12, e.g. (12288, 16384, 0), that is (3.0, 4.0, 0), gives 36864 +
        // 65536 = 102400 (25.0).
        int l = (int)((long)s[0] * (long)s[0] >> 12) + (int)((long)s[1] * (long)s[1] >> 12) + (int)((long)s[2] * (long)s[2] >> 12);
        // For a squared length of 0 or exactly 1.0 the square equals the length, so l is returned
        // as it is and d is not written.
        if (l != 0 && l != 4096) {
            l = sqrt(l);
            // One reciprocal replaces three divisions: continuing the example, sqrt gives 20480
            // (5.0), inv is 819 and d becomes (2457, 3276, 0), about (0.6, 0.8, 0).
            int inv = fixedDiv(4096, l);
            d[0] = (int)((long)s[0] * (long)inv >> 12);
            d[1] = (int)((long)s[1] * (long)inv >> 12);
            d[2] = (int)((long)s[2] * (long)inv >> 12);
        }

        return l;
    }

    public static int nextRandom() {
        return ((GameApp)instance).random.nextInt();
    }

    public static GameApp getInstance() {
        return instance;
    }

    public static Graphics getScreenGraphics() {
        return g;
    }

    public final Scene popScene() {
        // Returns the top scene without removing it, or null when the stack is empty.
        return this.sceneStack.size > 0 ? (Scene)this.sceneStack.last() : null;
    }

    public final void queueScene(Scene scene) {
        // The scene is only queued; update pushes it onto the stack on a later call once no other
        // scene is loading.
        this.pendingScenes.add(scene);
    }

    public final void closeScene(Scene scene) {
        // A scene listed twice would get onClose twice from update, so duplicates are ignored.
        if (this.closingScenes.indexOf(scene) == -1) {
            this.closingScenes.add(scene);
        }

        // Presses gathered so far are dropped so the scene that ends up on top does not receive
        // them.
        this.pressedKeys = 0;
    }

    public final void closeAll() {
        // Stacked scenes are listed from the top down, so update closes the top scene first.
        for(int i = this.sceneStack.size - 1; i >= 0; --i) {
            Object item = this.sceneStack.elements[i];
            if (this.closingScenes.indexOf(item) == -1) {
                this.closingScenes.add(item);
            }
        }

        // Pending scenes never reached the stack; update still calls their onClose but finds
        // nothing to remove.
        for(int i = this.pendingScenes.size - 1; i >= 0; --i) {
            Object item = this.pendingScenes.elements[i];
            if (this.closingScenes.indexOf(item) == -1) {
                this.closingScenes.add(item);
            }
        }

        this.pendingScenes.clear();
        // Cancels any load in progress; the loading scene is already on the stack and was listed
        // above.
        this.loadingScene = null;
    }

    public static Image loadImage(int id) {
        // Resources are named by the low 12 bits of the id, e.g. id 4097 loads "/1"; a failed load
        // yields null.
        String str = "/" + (id & 4095);
        Image img = null;

        try {
            img = GameMIDlet.createMIDletImage(str);
        } catch (Exception e) {
        }

        return img;
    }

    // string table: little-endian count, then zero-terminated strings
    public final void loadStrings(int id) {
        // A negative id leaves strings unchanged, as does a resource shorter than the 4-byte
        // count.
        if (id >= 0) {
            byte[] data = readResource(id);
            if (data != null && data.length >= 4) {
                int count = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
                // count + 1 strings are read: with data 01 00 00 00 'A' 0 'B' 'C' 0, count is 1,
                // strings[0] is 'A',0 and strings[1] is 'B','C',0.
                this.strings = new byte[count + 1][];
                int i = 4;

                for(int j = 0; j <= count; ++j) {
                    int e;
                    for(e = i; e < data.length && data[e] != 0; ++e) {
                    }

                    // s includes the terminator, so i lands on the first byte of the next string.
                    int s = e - i + 1;
                    this.strings[j] = new byte[s];

                    for(int k = 0; k < s; ++k) {
                        this.strings[j][k] = data[i + k];
                    }

                    i += s;
                }
            }

        }
    }

    public static byte[] getString(int index) {
        // Callers get a fresh copy, so changing it leaves the table intact; an out-of-range index
        // gives null.
        return index >= 0 && index < instance.strings.length ? copyBytes(instance.strings[index]) : null;
    }

    public static byte[] getVersionBytes() {
        String s = GameMIDlet.getAppProperty("MIDlet-Version");
        // Unlike the other byte strings here, the result carries no zero terminator.
        return s != null ? s.getBytes() : null;
    }

    public static byte[] readResource(int id) {
        id &= 4095;
        // Without the size table no buffer can be sized, so nothing is read.
        if (instance.resourceSizes == null) {
            return null;
        } else {
            String name = "/" + id;
            // The buffer length comes from the size table, not the stream, and readFully fills
            // exactly that many bytes.
            byte[] data = new byte[instance.resourceSizes[id]];

            // Read errors are swallowed and the buffer is returned anyway, holding whatever was
            // read and zeros after it.
            try {
                InputStream str = GameMIDlet.getMIDletResourceAsStream(name);
                new DataInputStream(str).readFully(data);
                str.close();
            } catch (Exception e) {
            }

            return data;
        }
    }

    public static byte[] newBytes(int size) {
        return new byte[size];
    }

    public static int byteLength(byte[] buffer) {
        int i = 0;
        if (buffer != null) {
            // The buffer must contain a zero byte; a null buffer counts as length 0.
            for(; buffer[i] != 0; ++i) {
            }
        }

        return i;
    }

    // zero-terminated decimal representation
    public static byte[] intToBytes(int value) {
        byte[] data = null;
        int length = 0;
        int divisor = 1;
        int temp = value;
        // The sign takes one character and the digits are counted on the magnitude.
        if (value < 0) {
            ++length;
            temp = -value;
        }

        // Each pass adds one digit: for -305 the divisor goes 1, 10, 100, 1000 and length ends at
        // 4 including the minus sign.
        while(temp / divisor != 0) {
            divisor *= 10;
            ++length;
        }

        // Zero counts no digits, so it gets the fixed string '0' and a terminator.
        if (length == 0) {
            data = newBytes(2);
            data[0] = 48;
            data[1] = 0;
        } else {
            data = newBytes(length + 1);
            int start = 0;
            if (value < 0) {
                data[0] = 45;
                start = 1;
                value = -value;
            }

            // Digits are written from the end backwards, so -305 puts '5', '0', '3' into slots 3,
            // 2, 1 after the '-' in slot 0.
            for(int i = length; --i >= start; value /= 10) {
                data[i] = (byte)(48 + (value - 10 * (value / 10)));
            }

            data[length] = 0;
        }

        return data;
    }

    public static byte[] copyBytes(byte[] source) {
        byte[] data = null;
        int length = 0;

        // The source must hold a zero byte; the copy keeps it and nothing after it.
        while(source[length] != 0) {
            ++length;
        }

        ++length;
        data = newBytes(length);

        int i;
        for(i = 0; source[i] != 0; ++i) {
            data[i] = source[i];
        }

        data[i] = 0;
        return data;
    }

    // replaces %1..%9 in format with the matching zero-terminated args
    public static byte[] formatString(byte[] format, byte[][] args, int n) {
        byte[] data = null;
        int c = 0;
        int length = 0;
        // n is clamped to 0..9 because only the single digits 1 to 9 can name an argument.
        if (n < 0) {
            n = 0;
        }

        if (n > 9) {
            n = 9;
        }

        if (format != null) {
            int i;
            // First pass measures the output; a placeholder counts its argument's length, and a
            // '%' with an out-of-range digit counts as a plain character.
            for(i = 0; format[i] != 0; ++i) {
                if (format[i] == 37 && format[i + 1] != 0) {
                    // '%1' selects args[0] and '%9' selects args[8].
                    c = format[i + 1] - 49;
                    if (0 <= c && c < n) {
                        length += byteLength(args[c]);
                        continue;
                    }
                }

                ++length;
            }

            data = newBytes(length + 1);
            length = 0;

            // Second pass copies; e.g. format "Score %1" with args[0] = "42" and n = 1 yields
            // "Score 42" and a terminator.
            for(i = 0; format[i] != 0; ++i) {
                int j;
                if (format[i] == 37 && format[i + 1] != 0) {
                    c = format[i + 1] - 49;
                    if (0 <= c && c < n) {
                        j = byteLength(args[c]);

                        for(int k = 0; k < j; ++k) {
                            data[length++] = args[c][k];
                        }

                        // Skips the digit after '%' so it is not copied.
                        ++i;
                        continue;
                    }
                }

                data[length++] = format[i];
            }

            data[length] = 0;
        }

        return data;
    }

    public static void writeInt(int v, byte[] buffer, int i) {
        // Big-endian: 0x01020304 is stored as 01 02 03 04 from buffer[i] on.
        for(int n = 4; --n >= 0; v >>= 8) {
            buffer[i + n] = (byte)(v & 255);
        }

    }

    public static int readInt(byte[] buffer, int i) {
        int v = 0;

        // Inverse of writeInt: bytes are read big-endian and masked with 255 so sign bits do not
        // spread.
        for(int n = 4; --n >= 0; ++i) {
            v <<= 8;
            v |= buffer[i] & 255;
        }

        return v;
    }

    public static int readIntLE(byte[] buffer, int i) {
        int v = 0;

        // The for's update clause ORs in each byte after the shift, taking buffer[i + 3] first, so
        // 04 03 02 01 reads as 0x01020304.
        for(int n = 4; --n >= 0; v |= buffer[i + n] & 255) {
            v <<= 8;
        }

        return v;
    }

    public static int readShortLE(byte[] buffer, int i) {
        int v = 0;

        // Two bytes in the same little-endian order, giving an unsigned value from 0 to 65535.
        for(int n = 2; --n >= 0; v |= buffer[i + n] & 255) {
            v <<= 8;
        }

        return v;
    }

    public final void openUrl(String urlString) {
        if (urlString != null) {
            try {
                // After handing the URL to the platform the MIDlet asks to be destroyed; if the
                // request throws, that step is skipped and the app keeps running.
                GameMIDlet.platformRequest(urlString);
                GameMIDlet.notifyDestroyed();
            } catch (Exception e) {
            }

        }
    }

    public final void flushScreen() {
        // Draws the current frame into the shared graphics and pushes it to the display outside
        // the loop, as startApp does before the thread starts.
        this.paint(getScreenGraphics());
        ((GameCanvas)this.gc).flushGraphics();
    }

    /**
     * Called once on the game thread before the loop; returning 0 or throwing ends the app.
     */
    public abstract int initGame();

    /**
     * Called by update while pendingAction is above -1, after which update resets it.
     */
    public abstract void openPendingScreen();

    /**
     * Called once from startApp after the screen is set up and before the game thread starts.
     */
    public abstract void onStart();

    public void startApp() {
        // Only the first call builds the screen and thread; later calls just clear paused.
        if (!this.started) {
            this.started = true;
            // instance is set first because the static helpers and later steps read it.
            instance = this;
            this.gc = new GameScreen();
            GameMIDlet.getMIDletDisplay(this);
            GameMIDlet.setCurrentDisplayable(this.gc);
            this.soundManager = new SoundManager();
            // The Fullscreen property selects full-screen mode only when it parses to 1; without
            // the property full screen is used.
            String Fullscreen = GameMIDlet.getAppProperty("Fullscreen");
            if (Fullscreen != null) {
                this.gc.setFullScreenMode(Integer.parseInt(Fullscreen) == 1);
            } else {
                this.gc.setFullScreenMode(true);
            }
            // Graphics are taken after the screen mode is set.
            g = this.gc.getGraphics();

            // The ScreenHeight and ScreenWidth properties override the canvas size used for layout
            // and clipping.
            String cScreenHeight = GameMIDlet.getAppProperty("ScreenHeight");
            if (cScreenHeight != null) {
                this.screenHeight = Integer.parseInt(cScreenHeight);
            } else {
                this.screenHeight = this.gc.getHeight();
            }

            String cScreenWidth = GameMIDlet.getAppProperty("ScreenWidth");
            if (cScreenWidth != null) {
                this.screenWidth = Integer.parseInt(cScreenWidth);
            } else {
                this.screenWidth = this.gc.getWidth();
            }

            this.flushScreen();
            this.onStart();
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } else {
            this.resumeApp();
        }

    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void pauseApp() {
        // Sets paused, so the loop stops updating and painting.
        this.suspendScenes();

        // Every stacked scene, top first, is told to reset.
        for(int i = this.sceneStack.size; --i >= 0; ) {
            Scene t = (Scene)this.sceneStack.elements[i];
            if (t != null) {
                t.onReset();
            }
        }

        // Each update call with closing scenes handles exactly one and returns, so this loop
        // drains the list; paused does not block these direct calls.
        while(this.closingScenes.size > 0) {
            this.update(0);
        }

        System.gc();
    }

    public void run() {
        this.lastTime = System.currentTimeMillis();
        int initV = 0;

        try {
            initV = this.initGame();
            // A zero result or an exception skips the loop and goes straight to shutdown.
            if (initV == 0) {
                this.quit = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.quit = true;
        }

        long startTime = 0L;

        while(!this.quit) {
            try {
                // Yielding each iteration lets the key callbacks and other threads run.
                Thread.yield();
                // Elapsed time runs from the start of the previous iteration, so it includes
                // update, paint and flush.
                this.frameTime = (int)(System.currentTimeMillis() - this.lastTime);
                this.lastTime = System.currentTimeMillis();
                // Game state and sound advance only after startApp and while not paused.
                if (this.started && !this.paused) {
                    this.update(this.frameTime);
                    this.soundManager.tick(this.frameTime);
                }

                if (this.showFps) {
                    // The timer starts just before paint, so frameDuration covers paint alone.
                    startTime = System.currentTimeMillis();
                }

                if (!this.paused) {
                    this.paint(g);
                    int memory;
                    int len;
                    if (this.showFps) {
                        this.frameDuration = System.currentTimeMillis() - startTime;
                        // A 25 ms paint shows 40; a paint under 1 ms shows 0 instead of dividing
                        // by zero.
                        memory = this.frameDuration != 0L ? 1000 / (int)this.frameDuration : 0;
                        g.setColor(0);
                        g.fillRect(0, 0, 20, 20);
                        g.setColor(-1);
                        // Anchor 20 is TOP | LEFT.
                        g.drawString(Integer.toString(memory), 0, 0, 20);
                    }

                    if (this.showMemory) {
                        // An 80-pixel box at the top right; anchor 24 is TOP | RIGHT so the text
                        // ends at the screen edge.
                        len = this.screenWidth - 80;
                        memory = (int)Runtime.getRuntime().freeMemory();
                        g.setColor(0);
                        g.fillRect(len, 0, 80, 20);
                        g.setColor(-1);
                        g.drawString(Integer.toString(memory), this.screenWidth, 0, 24);
                    }

                    ((GameCanvas)this.gc).flushGraphics();
                }
            } catch (Exception e) {
                // An exception in one frame is logged and the loop goes on with the next.
                System.out.println("exception on run");
                e.printStackTrace();
            }
        }

        try {
            // After the loop ends the app is torn down and instance cleared, so static helpers
            // cannot work after this.
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameMIDlet.notifyDestroyed();
        instance = null;
    }

    public void suspendScenes() {
        // paused is set before the callback, so the loop stops even if onCovered fails.
        this.paused = true;

        try {
            if (this.sceneStack.size > 0) {
                Scene top = (Scene)this.sceneStack.last();
                top.onCovered();
            }
        } catch (Exception e) {
            if (this.debug) {
                System.err.println("### app: " + e.toString() + " thrown from GameApp.onSuspend()");
            }

            // A failing onCovered ends the app.
            this.quit = true;
        }

    }

    public void resumeApp() {
        // Scenes get no onUncovered here; clearing the flag only lets the loop update and paint
        // again.
        this.paused = false;
    }

    public final boolean keyPressed(int keyCode) {
        // Digit keys map to bits 1 ('0') to 512 ('9'), '*' to 1024 and '#' to 2048; each press
        // sets the bit in both the held mask and the pressed mask.
        switch(keyCode) {
        case 35:
            this.keyState |= 2048;
            this.pressedKeys |= 2048;
            break;
        case 42:
            this.keyState |= 1024;
            this.pressedKeys |= 1024;
            break;
        case 48:
            this.keyState |= 1;
            this.pressedKeys |= 1;
            break;
        case 49:
            this.keyState |= 2;
            this.pressedKeys |= 2;
            break;
        case 50:
            this.keyState |= 4;
            this.pressedKeys |= 4;
            break;
        case 51:
            this.keyState |= 8;
            this.pressedKeys |= 8;
            break;
        case 52:
            this.keyState |= 16;
            this.pressedKeys |= 16;
            break;
        case 53:
            this.keyState |= 32;
            this.pressedKeys |= 32;
            break;
        case 54:
            this.keyState |= 64;
            this.pressedKeys |= 64;
            break;
        case 55:
            this.keyState |= 128;
            this.pressedKeys |= 128;
            break;
        case 56:
            this.keyState |= 256;
            this.pressedKeys |= 256;
            break;
        case 57:
            this.keyState |= 512;
            this.pressedKeys |= 512;
            break;
        default:
            // These key codes are tested before game actions and map to the three highest bits,
            // 524288, 262144 and 131072.
            if (keyCode == -6) {
                this.keyState |= 524288;
                this.pressedKeys |= 524288;
                break;
            }

            if (keyCode == -7) {
                this.keyState |= 262144;
                this.pressedKeys |= 262144;
                break;
            }

            if (keyCode == -8) {
                this.keyState |= 131072;
                this.pressedKeys |= 131072;
                break;
            }

            // Other keys go through the canvas game action: UP, DOWN, LEFT, RIGHT and FIRE set
            // 4096, 8192, 16384, 32768 and 65536; other actions set nothing.
            switch(((Canvas)this.gc).getGameAction(keyCode)) {
                case 1:
                    this.keyState |= 4096;
                    this.pressedKeys |= 4096;
                    break;
                case 2:
                    this.keyState |= 16384;
                    this.pressedKeys |= 16384;
                    break;
                case 5:
                    this.keyState |= 32768;
                    this.pressedKeys |= 32768;
                    break;
                case 6:
                    this.keyState |= 8192;
                    this.pressedKeys |= 8192;
                    break;
                case 8:
                    this.keyState |= 65536;
                    this.pressedKeys |= 65536;
            }
        }

        // Scene.isDragging is reported only when nothing waits to be pushed and the top scene is
        // not queued for closing; otherwise the result is false.
        if (this.sceneStack.size > 0 && this.pendingScenes.size == 0) {
            Scene top = (Scene)this.sceneStack.last();
            if (this.closingScenes.indexOfFrom(top, 0) == -1) {
                return Scene.isDragging();
            }
        }

        return false;
    }

    public final boolean keyReleased(int keyCode) {
        // Each mask is the complement of the bit set on press, e.g. -2049 is ~2048; only keyState
        // is cleared, so a press released before the next update still reaches the scene through
        // pressedKeys.
        switch(keyCode) {
        case 35:
            this.keyState &= -2049;
            break;
        case 42:
            this.keyState &= -1025;
            break;
        case 48:
            this.keyState &= -2;
            break;
        case 49:
            this.keyState &= -3;
            break;
        case 50:
            this.keyState &= -5;
            break;
        case 51:
            this.keyState &= -9;
            break;
        case 52:
            this.keyState &= -17;
            break;
        case 53:
            this.keyState &= -33;
            break;
        case 54:
            this.keyState &= -65;
            break;
        case 55:
            this.keyState &= -129;
            break;
        case 56:
            this.keyState &= -257;
            break;
        case 57:
            this.keyState &= -513;
            break;
        default:
            // Releases accept 6 and 7 as well as -6 and -7, and -8; 6 and -6 fall through to clear
            // bit 524288.
            if (keyCode != -6 && keyCode != 6) {
                if (keyCode == 7 || keyCode == -7) {
                    this.keyState &= -262145;
                    break;
                }

                if (keyCode == -8) {
                    this.keyState &= -131073;
                    break;
                }

                // Game action releases clear the same bits the press set.
                switch(((Canvas)this.gc).getGameAction(keyCode)) {
                    case 1:
                        this.keyState &= -4097;
                        break;
                    case 2:
                        this.keyState &= -16385;
                        break;
                    case 5:
                        this.keyState &= -32769;
                        break;
                    case 6:
                        this.keyState &= -8193;
                        break;
                    case 8:
                        this.keyState &= -65537;
                }

                break;
            }

            this.keyState &= -524289;
        }

        // Unlike keyPressed this does not wait for pending scenes; Scene.isPaused is reported
        // while the top scene is not queued for closing.
        if (this.sceneStack.size > 0) {
            Scene top = (Scene)this.sceneStack.last();
            if (this.closingScenes.indexOfFrom(top, 0) == -1) {
                return Scene.isPaused();
            }
        }

        return false;
    }

    /**
     * Each call does at most one kind of work, in this priority: close one scene (returns 1), push
     * one pending scene (returns 2), run the pending action, or advance the top scene by one load
     * step or one idle frame (returns 0, or -1 if loading fails).
     */
    public int update(int delta) {
        boolean done = true;
        int idx;
        Scene scene;
        if (this.closingScenes.size > 0) {
            // Scenes close in the order they were listed; onClose runs before the scene leaves the
            // stack.
            scene = (Scene)this.closingScenes.elements[0];
            this.closingScenes.removeAt(0);
            idx = this.sceneStack.indexOfFrom(scene, 0);
            scene.onClose();
            if (idx != -1) {
                this.sceneStack.removeAt(idx);
            }

            // The new top is uncovered only if it is not about to close too, so a chain of closes
            // uncovers just the survivor.
            if (this.sceneStack.size > 0) {
                Scene top = (Scene)this.sceneStack.last();
                if (this.closingScenes.indexOfFrom(top, 0) == -1) {
                    top.onUncovered();
                }
            } else if (this.closingScenes.size == 0 && this.pendingScenes.size == 0 && this.pendingAction == -1) {
                if (this.debug) {
                    System.err.println("### app: No more scenes. Killing app.");
                }

                this.quit = true;
            }

            // Stack changes skip the next paint and force a full repaint after that.
            this.skipFrame = true;
            this.repaintAll = true;
            return 1;
        } else {
            // A new scene is taken only when none is loading, so scenes load one at a time.
            if (this.pendingScenes.size > 0 && this.loadingScene == null) {
                scene = (Scene)this.pendingScenes.elements[0];
                this.pendingScenes.removeAt(0);
                if (this.sceneStack.size > 0) {
                    Scene top = (Scene)this.sceneStack.last();
                    top.onCovered();
                }

                this.loadingScene = scene;
                this.loadProgress = 0;
                this.skipFrame = true;
                this.repaintAll = true;
                // The scene is on the stack at once, so paint draws its loading view while
                // loadStep runs on later calls.
                this.sceneStack.add(scene);
                return 2;
            } else {
                if (this.pendingAction > -1) {
                    this.openPendingScreen();
                    this.pendingAction = -1;
                } else if (this.sceneStack.size > 0) {
                    if (this.loadingScene != null) {
                        if (this.debug) {
                            System.err.println("### app: dispatching onLoad");
                        }

                        // loadStep gets the previous progress and returns the next, e.g. 0, 40,
                        // 80, 100; at 100 or more onLoaded runs, and a nonzero result makes update
                        // return -1 with the scene left on the stack.
                        this.loadProgress = this.loadingScene.loadStep(this.loadProgress);
                        if (this.loadProgress >= 100) {
                            scene = this.loadingScene;
                            this.loadingScene = null;
                            this.loadProgress = 100;
                            if (scene.onLoaded() != 0) {
                                return -1;
                            }

                            this.skipFrame = true;
                        } else if (this.loadProgress < 0) {
                            this.loadingScene = null;
                            return -1;
                        }
                    } else {
                        if (this.debug) {
                            System.err.println("### app: dispatching onIdle");
                        }

                        scene = (Scene)this.sceneStack.last();
                        // pressedKeys is saved before handleKeys because keyPressed can add bits
                        // from another thread while it runs.
                        if (this.pressedKeys != 0) {
                            idx = this.pressedKeys;
                            scene.handleKeys();
                            if (idx == this.pressedKeys) {
                                done = true;
                            } else {
                                // keep only keys pressed while the scene handled input
                                this.pressedKeys = ~idx & this.pressedKeys;
                                // E.g. with '2' (4) saved and '5' (32) pressed during handling,
                                // pressedKeys becomes 36 and then 32, which is kept for the next
                                // frame.
                                done = false;
                            }
                        }
                        else {
                            // no key was waiting: keep one pressed while this frame runs
                            done = false;
                        }

                        // Animation runs every idle frame, with or without keys.
                        scene.animate(delta);
                        scene.sortChildren();
                    }
                }

                // Also reached after openPendingScreen, a load step or an empty stack, so those
                // frames drop any presses.
                if (done) {
                    this.pressedKeys = 0;
                }

                return 0;
            }
        }
    }

    public void paint(Graphics g) {
        Scene top = null;
        // One frame is dropped after each stack change.
        if (this.skipFrame) {
            this.skipFrame = false;
        } else {
            if (this.sceneStack.size > 0) {
                int i;
                if (this.repaintAll) {
                    // Bottom to top, so upper scenes draw over lower ones.
                    for(i = 0; i < this.sceneStack.size; ++i) {
                        top = (Scene)this.sceneStack.elements[i];
                        if (top != null) {
                            if (top == this.loadingScene) {
                                top.paintLoading(g, this.loadProgress);
                            } else {
                                top.paint(g);
                            }
                        }
                    }

                    this.repaintAll = false;
                } else {
                    top = (Scene)this.sceneStack.last();
                    if (top != null) {
                        if (top == this.loadingScene) {
                            top.paintLoading(g, this.loadProgress);
                        } else {
                            top.paint(g);
                        }
                    }
                }

                // After the top scene, its left and right key labels are drawn again, mirrored,
                // but only while they are still children of the top scene.
                if (top != null && top != this.loadingScene) {
                    for(i = 0; i < 2; ++i) {
                        Widget s = null;
                        switch(i) {
                        case 0:
                            s = top.leftKeyLabel;
                            break;
                        case 1:
                            s = top.rightKeyLabel;
                        }

                        if (s != null && s.parent == top) {
                            // draw the sprite mirrored around the screen's horizontal center, then restore it
                            s.parent = null;
                            int posX = s.posX;
                            int posY = s.posY;
                            int xOff = s.screenX + (s.width >> 1);
                            int dX = posX - xOff;
                            // center is half the screen width in 20.12; the label moves by 2 *
                            // (center - xOff), e.g. on a 240-pixel screen a label centred at x 30
                            // moves right by 180 pixels to centre at 210.
                            int center = this.screenWidth << 12 >> 1;
                            s.setPosition(center + (center - xOff) + dX, posY);
                            this.clipping = true;
                            int l = s.screenX;
                            int t = s.screenY;
                            int r = s.right;
                            int b = s.bottom;
                            int l0 = l;
                            int t0 = t;
                            // The bounds are clamped to the screen in 20.12 before converting to
                            // pixels.
                            if (l < 0) {
                                l = 0;
                            }

                            if (t < 0) {
                                t = 0;
                            }

                            if (r > this.screenWidth << 12) {
                                r = this.screenWidth << 12;
                            }

                            if (b > this.screenHeight << 12) {
                                b = this.screenHeight << 12;
                            }

                            // The last two arguments are the pixels cut off at the left and top,
                            // e.g. a label starting at x -8 is drawn from 0 with offset 8.
                            if (l < r && t < b) {
                                s.paint(g, l >> 12, t >> 12, r - l >> 12, b - t >> 12, l - l0 >> 12, t - t0 >> 12);
                            }

                            this.clipping = false;
                            // Position and parent are restored so the label's normal layout is
                            // unchanged.
                            s.setPosition(posX, posY);
                            s.parent = top;
                        }
                    }
                }
            }

        }
    }

}
