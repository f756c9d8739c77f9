package com.cyreria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.io.ConnectionNotFoundException;

/*
 * Base of the games in the bundle. Selector is the real MIDlet: it creates the
 * chosen game by class name and passes the MIDlet calls on; the games reach the
 * MIDlet and its display through the statics here.
 */
public abstract class GameMIDlet {

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    public static String getAppProperty(String key) {
        return Selector.midlet.getAppProperty(key);
    }

    public static InputStream getMIDletResourceAsStream(String name) {
        return Selector.midlet.getClass().getResourceAsStream(name);
    }

    public static Image createMIDletImage(String name) throws IOException {
        return Image.createImage(name);
    }

    public static boolean platformRequest(String url) throws ConnectionNotFoundException {
        return Selector.midlet.platformRequest(url);
    }

    public static void notifyDestroyed() {
        Selector.midlet.notifyDestroyed();
    }

    public static Display getMIDletDisplay(Object game) {
        return Selector.display;
    }

    public static void setCurrentDisplayable(Displayable d) {
        Selector.display.setCurrent(d);
    }
}
