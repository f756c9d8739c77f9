/*
 * Runs the game as a MIDlet. Platform lifecycle callbacks become events in a small packed queue,
 * and one background thread, started on the first startApp, owns the game loop. On each pass the
 * loop sleeps 10 ms and drains queued key, pause and resume events into the shared GameScene under
 * GameObject.lock. It then advances the scene clock with key repeat, repaints when the shared
 * surface reports any regions, and loads queued bundles in order. Pausing freezes the game clock
 * at pauseTime, and startApp later moves startTime forward by the paused span.
 */
import com.cyreria.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class SimsBowling extends GameMIDlet implements Runnable
{
    public boolean startPending;
    public boolean resumePending;
    public boolean initializing;
    public boolean hidden;
    /**
     * Game-clock origin as a truncated int of the system millis; only differences against it are
     * used, so the truncation cancels out.
     */
    public int startTime;
    public boolean quitRequested;
    public Thread gameThread;
    public boolean restored;
    public boolean soundEnabled;
    /**
     * Volatile because the loop thread writes it in event handlers while platform callback threads
     * read it in pauseApp and postEvent.
     */
    public volatile boolean suspended;
    public String platformUrl;
    public boolean platformRequested;
    /**
     * Holds up to eight pending events, each packed as type in the high 32 bits and key code in
     * the low 32 bits, oldest at index 0; guarded by locking the array itself.
     */
    public long[] eventQueue;
    public int lastEvent;
    public int eventCount;
    /**
     * Millis at which the app was paused, or -1 while running; the loop uses it to freeze the
     * clock.
     */
    public int pauseTime;
    /**
     * Set once shutdown starts; the loop tests it each pass and returns, so it must be visible
     * across threads.
     */
    public volatile boolean finished;

    /**
     * Maps the MoreGames_Impl property, case-insensitively, to 0 (off), 1 (static), 2 (wap) or 3
     * (wap with static). A wap mode needs a non-blank MoreGames_WAP_URI: "WAP" with no URI gives
     * 0, and "wapstatic" with a blank URI drops back to 1.
     */
    public final int getMoreGamesMode()
    {
        String s = getAppProperty("MoreGames_Impl");

        if (s == null)
        {
            return 0;
        }

        s = s.toLowerCase();

        if (s.equals("static") || s.equals("wap") || s.equals("wapstatic"))
        {
            if (s.equals("static"))
            {
                return 1;
            }

            // Only "wap" and "wapstatic" reach here, since "static" has already returned.
            String wapUri = getAppProperty("MoreGames_WAP_URI");

            if (s.equals("wap") && (wapUri == null || wapUri.trim().equals("")))
            {
                return 0;
            }

            if (s.equals("wapstatic"))
            {
                return wapUri != null && !wapUri.trim().equals("") ? 3 : 1;
            }

            return 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Publishes this MIDlet through GameObject's static fields before anything else runs;
     * initializing starts true so the first startOrResume builds the game thread.
     */
    public SimsBowling()
    {
        startTime = (int)System.currentTimeMillis();
        eventQueue = new long[8];
        pauseTime = -1;
        platformRequested = false;
        platformUrl = "";
        restored = false;
        startPending = false;
        lastEvent = -1;
        initializing = true;
        GameObject.host = this;
        GameObject.activeMidlet = this;
    }

    public final void startApp()
    {
        // Shifts the clock origin by the paused span so game time skips the pause, e.g. paused at
        // 10000, resumed at 13000, startTime grows by 3000.
        if (pauseTime != -1)
        {
            startTime += (int)System.currentTimeMillis() - pauseTime;
            pauseTime = -1;
        }

        startOrResume();
    }

    /**
     * The first call, with no thread yet, builds the shared GameObject, surface and scene before
     * starting the thread, so run finds them ready. Later calls only post a resume (type 4) if a
     * pause was recorded.
     */
    public final void startOrResume()
    {
        if (gameThread == null && initializing)
        {
            gameThread = new Thread(this);
            GameObject.instance = new GameObject(28);
            GameObject.instance.midlet = this;
            GameObject.sharedImage = null;
            GameObject.sharedImage = new ScreenSurface(new int[] {240, 320, 16});
            GameObject.sharedEngine = new GameScene(2);
            gameThread.start();
        }
        else if (hidden || suspended)
        {
            postEvent(-1, 4);
        }
    }

    /**
     * Records only the first pause time, so repeated pauses don't shrink the span later added
     * back. A pause event (type 2) is posted only after run has finished setup and only if not
     * already suspended or closing.
     */
    public final void pauseApp()
    {
        int i = (int)System.currentTimeMillis();

        if (pauseTime == -1)
        {
            pauseTime = i;
        }

        if (!suspended && !initializing && !finished)
        {
            resumePending = true;
            postEvent(-1, 2);
        }
    }

    /**
     * The finished check makes scene shutdown happen once even if destroyApp follows close or is
     * called twice.
     */
    public final void destroyApp(boolean flag)
    {
        if (!finished)
        {
            finished = true;
            GameObject.sharedEngine.shutdown();
        }
    }

    /**
     * Shuts down scene and audio, then, if a platform request was queued in platformUrl, issues it
     * just before notifyDestroyed, ignoring any failure so exit still happens.
     */
    public final void close()
    {
        finished = true;
        GameObject.sharedEngine.shutdown();
        GameObject.getAudioSystem().updateChildren();
        System.gc();

        if (platformRequested)
        {
            try
            {
                platformRequest(platformUrl);
            }
            catch (Exception exception) {}
        }

        notifyDestroyed();
    }

    /**
     * Turns the first i byte codes into two-letter tags (3 to 17 have fixed tags; anything else is
     * en), then applies Force-Locale. Absent or "auto" uses the device locale, or "menu" if it is
     * unknown. A value starting "auto-" uses the device locale only if it is in the list, else
     * characters 5 and 6, e.g. "auto-de" gives "de"; such a value needs at least seven characters.
     * Any other value is returned unchanged.
     */
    public final String resolveLocale(byte[] abyte0, int i)
    {
        String[] locales = new String[i];

        for (int k = 0; k < i; k++)
        {
            switch (abyte0[k])
            {
                case 3:
                    locales[k] = "en";
                    break;

                case 4:
                    locales[k] = "es";
                    break;

                case 5:
                    locales[k] = "fr";
                    break;

                case 6:
                    locales[k] = "da";
                    break;

                case 7:
                    locales[k] = "de";
                    break;

                case 8:
                    locales[k] = "it";
                    break;

                case 9:
                    locales[k] = "pt";
                    break;

                case 10:
                    locales[k] = "nl";
                    break;

                case 11:
                    locales[k] = "zh";
                    break;

                case 12:
                    locales[k] = "ja";
                    break;

                case 13:
                    locales[k] = "no";
                    break;

                case 14:
                    locales[k] = "sv";
                    break;

                case 15:
                    locales[k] = "fi";
                    break;

                case 16:
                    locales[k] = "sc";
                    break;

                case 17:
                    locales[k] = "tc";
                    break;

                default:
                    locales[k] = "en";
                    break;
            }
        }

        String s = getAppProperty("Force-Locale");

        if (s != null && !s.equals("auto"))
        {
            if (s.startsWith("auto-"))
            {
                String picked = pickLocale(locales);

                if (picked.equals("fail"))
                {
                    return s.substring(5, 7);
                }

                for (int l = 0; l < locales.length; l++)
                {
                    if (locales[l].equals(picked))
                    {
                        return picked;
                    }
                }

                // the device locale is not supported, fall back to the forced one
                return s.substring(5, 7);
            }
            else
            {
                return s;
            }
        }

        // In this path the device tag is returned even when it is not among the listed locales.
        String picked = pickLocale(locales);

        if (picked.equals("fail"))
        {
            return "menu";
        }
        else
        {
            return picked;
        }
    }

    /**
     * Reduces the device locale to a tag comparable with the list. zh-CN and zh-HK become sc and
     * tc only when the list holds two or more sc/tc entries; otherwise the first two characters
     * are kept, then ae, cf, xl and pb are renamed to en, fr, es and pt. Each list entry is also
     * printed to standard output.
     */
    public final String pickLocale(String[] as)
    {
        String s = System.getProperty("microedition.locale");

        if (s == null)
        {
            return "fail";
        }

        if (s.length() < 2)
        {
            return "fail";      // an empty locale (MicroEmulator with no user.language) is as unknown as none
        }

        int i = 0;

        for (int j = 0; j < as.length; j++)
        {
            System.out.println(as[j]);

            if (as[j].equals("sc") || as[j].equals("tc"))
            {
                i++;
            }
        }

        if (i > 1 && s.equals("zh-CN"))
        {
            s = "sc";
        }
        else if (i > 1 && s.equals("zh-HK"))
        {
            s = "tc";
        }
        else
        {
            s = s.substring(0, 2);
        }

        if (s.equals("ae"))
        {
            s = "en";
        }
        else if (s.equals("cf"))
        {
            s = "fr";
        }
        else if (s.equals("xl"))
        {
            s = "es";
        }
        else if (s.equals("pb"))
        {
            s = "pt";
        }

        return s;
    }

    /**
     * Game thread body. It shows the canvas, then clears initializing so pauseApp may post events,
     * and loops until finished.
     */
    public void run()
    {
        GameObject.canvas = new MainCanvas();
        GameObject.enabled = true;
        Display display = getMIDletDisplay(this);
        setCurrentDisplayable(GameObject.canvas);
        initializing = false;

        while (!finished)
        {
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception exception) { }

            synchronized (GameObject.lock)
            {
                // Events are drained only while GameObject.initialized is false, and the flag is
                // cleared after each drain, so a set flag postpones the queue by one pass.
                while (eventCount > 0 && !GameObject.initialized)
                {
                    int j;
                    int k;
                    synchronized (eventQueue)
                    {
                        if (eventCount <= 0)
                        {
                            break;      // a pause emptied the queue after the count was read
                        }
                        long l = eventQueue[0];
                        j = (int)(l & 0xffffffffL);
                        k = (int)(l >> 32);
                        if (eventCount > 1)
                        {
                            // Shifts the remaining seven slots down one so index 0 is always the
                            // oldest event.
                            System.arraycopy(eventQueue, 1, eventQueue, 0, 7);
                        }
                        eventCount--;
                    }
                    // Type 0 maps the key and calls onKey with false unless the scene already
                    // holds that key; type 1 calls onKey with true. Type 2 marks the app
                    // suspended, resets and pauses the scene, and arms resumePending. Type 4
                    // clears quitRequested and, if suspended, resets and unpauses the scene and
                    // restores the sound setting saved in postEvent.
                    switch (k)
                    {
                        default:
                            break;

                        case 0:
                        {
                            int gameKey = GameObject.canvas.mapKey(j);

                            if (GameObject.sharedEngine.heldKey != gameKey)
                            {
                                GameObject.sharedEngine.onKey(gameKey, false);
                            }

                            break;
                        }

                        case 1:
                        {
                            int gameKey = GameObject.canvas.mapKey(j);
                            GameObject.sharedEngine.onKey(gameKey, true);
                            break;
                        }

                        case 2:
                        {
                            hidden = false;
                            suspended = true;
                            GameScene engine = GameObject.instance.engine;
                            engine.reset();
                            engine.setPaused(true);
                            resumePending = true;
                            break;
                        }

                        case 4:
                        {
                            quitRequested = false;

                            if (suspended)
                            {
                                GameScene engine = GameObject.instance.engine;
                                engine.reset();
                                engine = GameObject.instance.engine;
                                engine.reset();
                                engine.setPaused(false);
                                GameObject.getAudioSystem();
                                SoundSystem.setSoundEnabled(soundEnabled);

                                try
                                {
                                    Thread.sleep(1L);
                                }
                                catch (InterruptedException interruptedexception) { }

                                suspended = false;
                                restored = true;
                            }

                            break;
                        }
                    }
                }
                GameObject.initialized = false;
            }

            // While suspended the frame is skipped entirely; a pending start is replayed through
            // startApp once the canvas is actually shown.
            if (suspended)
            {
                if (startPending && ((Displayable)GameObject.canvas).isShown())
                {
                    startPending = false;
                    startApp();
                }
                continue;
            }

            synchronized (GameObject.lock)
            {
                MainCanvas mainCanvas = GameObject.canvas;
                // Time since startTime, frozen at the pause moment while pauseTime is set.
                int now = pauseTime != -1 ? pauseTime - startTime : (int)System.currentTimeMillis() - startTime;
                GameScene engine = GameObject.instance.engine;
                int elapsed = now - mainCanvas.lastTime;
                int heldCode;
                // key repeat: first after 350 ms, then every 150 ms while the key is held
                if ((heldCode = engine.heldKey) != 0)
                {
                    if (engine.timeout == 0x7fffffff)
                    {
                        // Starting at -200 means the first repeat waits 350 ms of accumulated
                        // elapsed time.
                        engine.timeout = -200;
                    }
                    else if ((engine.timeout += elapsed) > 150)
                    {
                        // Sends the held key's entry from pointBuf when it is non-zero, otherwise
                        // the raw held code.
                        engine.inputTarget.sendEvent(engine.inputTarget, -120, engine.pointBuf[heldCode] != 0 ? engine.pointBuf[heldCode] : heldCode);
                        engine.timeout = 0;
                    }
                }
                engine.rootClock.advance(now, elapsed);
                mainCanvas.lastTime = now;
                GameObject.enabled = true;
            }

            if (finished)
            {
                return;
            }

            // Repaints only when the shared surface reports at least one region; serviceRepaints
            // blocks until painting is done so the next frame doesn't overlap it.
            if (GameObject.enabled && GameObject.sharedImage.regionCount > 0)
            {
                ((Canvas)GameObject.canvas).repaint();

                try
                {
                    ((Canvas)GameObject.canvas).serviceRepaints();
                }
                catch (Exception exception1) { }
            }

            synchronized (GameObject.lock)
            {
                GameObject instance = GameObject.instance;
                Vector vector = instance.events;
                // Loads bundles strictly in queue order: the head is removed only once it reports
                // loaded, so an unfinished one blocks the rest until a later pass.
                do
                {
                    if (vector.isEmpty())
                    {
                        break;
                    }

                    Bundle task = (Bundle)vector.elementAt(0);
                    task.load();

                    if (!task.isLoaded())
                    {
                        break;
                    }

                    vector.removeElement(task);
                }
                while (true);
            }
        }
    }

    /**
     * Queues event type j with key code i. While hidden or suspended only type 4 gets through, and
     * after a type 4 every event is dropped until the loop handles it and clears quitRequested.
     */
    public final void postEvent(int i, int j)
    {
        if ((hidden || suspended) && j != 4)
        {
            return;
        }

        if (quitRequested)
        {
            return;
        }

        switch (j)
        {
            default:
                break;

            case 0:
            case 1:
                // The first key event after a pause clears resumePending; a type 1 is then
                // swallowed unless the previous event was type 0, so a lone type 1 left over from
                // before the pause is not delivered.
                if (resumePending)
                {
                    resumePending = false;

                    if (j == 1 && lastEvent != 0)
                    {
                        lastEvent = j;
                        return;
                    }
                }
                break;

            case 2:
            {
                // Stops sound on the first audio child, closes and re-realizes each of the four
                // cached players under the lock, saves the silenced flag into soundEnabled for
                // restoring on resume, and stops vibration. It then empties the queue so stale key
                // events are dropped before this pause is queued.
                hidden = true;
                SoundSystem handles = GameObject.getAudioSystem().playerCache;
                GameObject.acquireLock();

                for (int k = 0; k < 1; k++)
                {
                    GameObject slot = GameObject.getAudioSystem().children[k];

                    if (slot.currentSound != null)
                    {
                        slot.stopFeedback();
                    }
                }

                for (int l = 0; l < 4; l++)
                {
                    SoundClip player = handles.players[l];

                    if (player != null)
                    {
                        GameObject.acquireLock();
                        player.close();
                        player.realize();
                        GameObject.releaseLock();
                    }
                }

                GameObject.releaseLock();
                GameObject.getAudioSystem();
                soundEnabled = GameObject.getAudioSystem().silenced;
                GameObject.getAudioSystem();
                SoundSystem.setSoundEnabled(true);
                GameObject.getVibrator().stopFeedback();
                synchronized (eventQueue)
                {
                    eventCount = 0;
                }
                break;
            }

            case 4:
                GameObject.getAudioSystem();
                // Sound stays off until the loop handles this event and restores the saved
                // setting.
                SoundSystem.setSoundEnabled(false);
                quitRequested = true;
                break;
        }

        synchronized (eventQueue)
        {
            // Caps keep room for system events: type 0 is refused at five queued, other key types
            // at six, while types 2 and 4 may fill all eight slots.
            switch (j)
            {
                default:
                    if (eventCount >= 6)
                    {
                        return;
                    }
                    break;

                case 0:
                    if (eventCount >= 5)
                    {
                        return;
                    }
                    break;

                case 2:
                case 4:
                    if (eventCount >= 8)
                    {
                        return;
                    }
                    break;
            }
            // low 32 bits hold the key code, high 32 bits the event type
            eventQueue[eventCount++] = i & 0xffffffffL | (long)j << 32;
        }
        // Also updated for events refused by a full queue, so the type 1 check above sees the
        // latest event that was posted.
        lastEvent = j;
    }
}
