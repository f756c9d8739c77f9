/*
 * A MIDlet that first shows a selection canvas and then loads one of the games named in its
 * application attributes and passes lifecycle calls to it. The constructor builds the canvas. The
 * first startApp reads the "Game-1" and "Game-2" attributes into the info array, initialises the
 * canvas and shows it. When a game is picked, the canvas starts a thread on this object. Its run
 * loop takes the chosen class name, frees the selector data, creates the class by reflection and
 * starts it. After that, startApp, pauseApp and destroyApp forward to the game; the canvas and
 * this class share state through the public static fields.
 */
package com.cyreria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Selector extends MIDlet implements Runnable {

    private int mcount = 0;
    /**
     * Static guard, so a startApp that follows a pause does not read the attributes or initialise
     * the canvas a second time.
     */
    private static boolean selectorStarted = false;
    public static SelectorCanvas canvas;
    /**
     * Index of the highlighted menu row, changed by the canvas, and also the index into the info
     * array of the game to launch.
     */
    public static int selectedMIDlet = 0;    
    public static boolean gameStarted = false;
    /**
     * Volatile because the key-event thread writes it and the launch thread polls it; the canvas
     * clears it at the start of each key press and sets it again at the end.
     */
    public static volatile boolean startAppThreadReady = false;
    public static Selector midlet;
    public static Display display;
    private static GameMIDletInfo[] minfo;
    private GameMIDlet gameMIDlet;

    public Selector() {
        // Room for two entries; addMIDlet grows the array if more are added.
        minfo = new GameMIDletInfo[2];
        selectedMIDlet = 0;               
        gameStarted = false;         
        canvas = new SelectorCanvas(false);
        
    }
    
    protected void startApp() {                
        midlet = this;        
        display = Display.getDisplay(this);  
        // Once a game runs, a resume goes to the game instead of showing the selector again.
        if(gameStarted){
            gameMIDlet.startApp();            
        }else{
            if(!selectorStarted) {
                readMIDletInfo();                
                // The canvas reads attributes through Selector.midlet, so init must come after
                // midlet is assigned above.
                canvas.init();                
                display.setCurrent(canvas);
                selectorStarted=true;
            }
        }
    }
    
    protected void pauseApp() {
        if ( gameStarted ){
            try {
                gameMIDlet.pauseApp();
            } catch (Exception ex) {
                ex.printStackTrace();
            }            
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        
        if (gameStarted)
        {
            try { 
                gameMIDlet.destroyApp(unconditional);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if ( canvas != null ){
            canvas.destroy();
        }
    }

    /**
     * Keeps the instance in gameMIDlet so the lifecycle methods can forward to it, and returns
     * null if the class cannot be loaded or created, or is not a GameMIDlet.
     */
    public GameMIDlet createGameMIDlet(String className) {
        try {
            Object obj = Class.forName(className).newInstance();
            if (obj instanceof GameMIDlet) {
                gameMIDlet = (GameMIDlet)obj;                
                return gameMIDlet;                
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public void runGameMidlet(GameMIDlet gameMIDlet) {        
        try {
            gameMIDlet.startApp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }
    
    public void destroyGameMIDlet() {
        display.setCurrent(canvas);
        gameMIDlet = null;
    }
    
    private void readMIDletInfo() {
        for (int i = 0; i < 2; i++) {
            // Reads "Game-1" then "Game-2" and stops at the first missing or empty one, so
            // "Game-2" is ignored when "Game-1" is absent.
            String attr = this.getAppProperty("Game-" + (i + 1));//get jad property            
            if (attr == null || attr.length() == 0) {
                break;
            }
            addMIDlet(new GameMIDletInfo(attr));
        }
    }
    
    private void destroyMIDletInfo() {
        // Clears each entry's fields and then its slot, so the selector data can be collected
        // before the game is loaded.
        for (int i = 0; i < mcount; i++){
            try{
                minfo[i].name = null;
                minfo[i].icon = null;  
                minfo[i].classname = null;
                minfo[i] = null;
            } catch(Exception e) {
             e.printStackTrace();
            }
        }
        System.gc();
    }
    
    private void addMIDlet(GameMIDletInfo gameMIDletInfo) { 
        // Grows by four past the current count; a full array of 2 becomes 6, with both entries
        // copied.
        if (mcount >= minfo.length) {
            GameMIDletInfo[] temp = new GameMIDletInfo[mcount + 4];
            System.arraycopy(minfo, 0, temp, 0, mcount);
            minfo = temp;
        } 
            minfo[mcount++] = gameMIDletInfo;        
    }
    
    public void run() {
        // waits until the canvas signals that a game was chosen, then starts it
        while ( !gameStarted ){
            // Checks the flag again and again until the key handler that launched the game has
            // finished.
            if ( startAppThreadReady ){
                // The class name must be read before destroyMIDletInfo clears the entries.
                String classname = minfo[selectedMIDlet].classname;
                destroyMIDletInfo();
                canvas = null;
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                GameMIDlet gm;
                try {                            
                    gm= createGameMIDlet(classname);                            
                    runGameMidlet(gm);
                    // runGameMidlet catches its own exceptions, so the flag is set whenever this
                    // line is reached, and that ends the loop.
                    gameStarted = true;
                } catch (Exception ex) {
                }                        
            }            
        }
    }
    
    public String getJadAttribute(String attr) {
        // Used by the canvas to read the MG_BUYURI_ attributes.
        return (this.getAppProperty(attr));
    }         
    
}
