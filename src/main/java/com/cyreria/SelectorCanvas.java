/*
 * Full-screen canvas that runs the selector: a language list, a menu of two games with an optional
 * more-games row, the more-games screen and a waiting screen. init parses the MG_PRODUCTS and
 * MG_Impl attributes, loads all images from one resource and the font, and lays out the menu. It
 * then picks the language from the device locale when it matches one of five prefixes, and starts
 * a repaint thread. Key presses switch state through setState and move Selector.selectedMIDlet.
 * Choosing a game calls runGame, which frees resources and starts a thread on the Selector MIDlet.
 * getImage decodes images lazily from static byte arrays, so loadImages must run before any
 * drawing.
 */
package com.cyreria;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SelectorCanvas extends GameCanvas implements Constants, Runnable {
    

    /**
     * Top of the first menu row and the gap between rows, both set by initSelectionMenu.
     */
    private int IMAGE_Y_POS;
    private int IMAGE_Y_GAP;
    private int state;
    // states
    public static final int STATE_LANGUAGE_SCREEN = 0;
    public static final int STATE_SELECT_SCREEN = 1;
    public static final int STATE_MOREGAMES_SCREEN = 2;
    /**
     * Key presses are ignored in this state.
     */
    public static final int STATE_WAITING_SCREEN = 5; 
    
    /**
     * Same order as LANGUAGE_BINARIES; selectedLanguage indexes both arrays and also the
     * per-language images and the waiting text.
     */
    private final String[] LANGUAGE_MENU = { "English","Français","Italiano","Deutsch","Español" };    
    
    private final String[] LANGUAGE_BINARIES = {"/en.txt", "/fr.txt", "/it.txt", "/de.txt", "/es.txt" };   
    
    /**
     * A code's position here is the value stored in numBuffMG, and each code forms the attribute
     * name "MG_BUYURI_" plus the code.
     */
    private final String[] MG_PRODUCTS_GAMENAMES = new String[]{
        "TET",
        "SM2",
        "HPP"
    };
    
    private final String IMAGE_BIN = "/image.bin";
    
    public int selectedLanguage = 0;
    public String[] localText;
    /**
     * One slot for each entry in image.bin, filled the first time getImage asks for it.
     */
    private static Image[] images;//decoded images of image.bin
    private BundlerFont font;
    private boolean isAnimated = false;
    private int animatedTextPosision;
    
    private boolean animTmp = false;
    
    /**
     * Two game rows, plus one when more-games is enabled.
     */
    private int menuLength;
    
    private MoreGamesScreen moreGamesScreen;
    public boolean isRunning = false;
    public static int barHeight;
    public static String strLocale;
    /**
     * 0 means more-games is off; 1 to 3 come from the MG_Impl attribute.
     */
    public static int haveMoreGames = 0;

    public String[] idMoreGames;
    /**
     * For each entry of idMoreGames, its index in MG_PRODUCTS_GAMENAMES, or -1.
     */
    public int[] numBuffMG = new int[] { -1,-1,-1 };
    public int cntBuffMG = 3;
    
    /**
     * Row position and heights saved while the items are drawn and used later to draw the
     * selection frame.
     */
    int frameY;
    int hMore;
    int frameHeight;
    
    protected SelectorCanvas(boolean suppressKeyEvents) {
        
        super(suppressKeyEvents);
        this.setFullScreenMode(true);
        
    }


    public void init() {        
        // The order matters: idMoreGames must exist before makeNumBuffMG and
        // moreGames_Impl_Definition read it, and images must be loaded before initSelectionMenu
        // measures them.
        moreGames_Products_Definition();
        makeNumBuffMG();        
        haveMoreGames = moreGames_Impl_Definition();
        state = STATE_LANGUAGE_SCREEN;
        try {
            loadImages();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadFont();
        menuLength = 2;
        if ( haveMoreGames != 0 ) menuLength++;
        moreGamesScreen = new MoreGamesScreen(this, font);
        initSelectionMenu();
        // May call loadText, which needs numBuffMG to be filled in already.
        localeDefinition();
        isRunning = true;
        (new Thread(this)).start();
        barHeight = getImage(2).getHeight();
    }
        
    public void setState( int newState ) {
        state = newState;
        if(state == STATE_MOREGAMES_SCREEN){
            // Entering the more-games screen resets it each time.
            moreGamesScreen.init();            
        }
    }


    public void initSelectionMenu() {
        
        // space left above the soft key bar, shared out as gaps between menu items
        int temp = 320 - getImage(2).getHeight();
        for ( int i = 0; i < menuLength; i++ ) {
            if ( i == 2 ){
                // The third row is measured with image 10 plus 6 pixels of padding.
                temp -=  getImage( 4 + i + 4 ).getHeight() + 3 + 3;
                
            } else {
                temp -=  getImage( 4 + i ).getHeight();
            }
        }
        // Integer division, so any remainder is left as extra space at the bottom.
        IMAGE_Y_GAP = temp / (menuLength + 1);
        IMAGE_Y_POS = IMAGE_Y_GAP;      
    }


    private void drawSoftKeyBar(Graphics g) {
        g.drawImage(getImage(2), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(getImage(0), 0, 320 - (barHeight / 2), Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(getImage(1), 240, 320 - (barHeight / 2), Graphics.VCENTER | Graphics.RIGHT);
    }


    private void drawLanguageScreen( Graphics g ) {
        g.setClip(0, 0, 240, 320);
        g.setColor( 0x4D8F );
        g.fillRect( 0, 0, 240, 320 );
        
        // Only the left soft key is drawn here, over the bar image.
        g.drawImage(getImage(2), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(getImage(0), 0, 320 - (barHeight / 2), Graphics.VCENTER | Graphics.LEFT);
        
        int h_item = getImage( 23 ).getHeight();
        // Five rows of image 23 with equal gaps above, between and below them; a 30-pixel bar and
        // 40-pixel rows give (320 - 30 - 200) / 6 = 15. The gap is clamped to 1 when the rows do
        // not fit.
        int yy =  (320 - getImage(2).getHeight() - h_item * 5) / 6;
        if ( yy <= 0 ) yy = 1;
        int y = 0 + yy;
        for ( int i = 0; i < 5; i++ ){
            g.drawImage(getImage( 23 ), 120, y, Graphics.HCENTER | Graphics.TOP);
            if ( selectedLanguage == i ){
                // The highlight image 24 is drawn over the selected row, and the label is then
                // centred vertically in the row.
                g.drawImage(getImage( 24 ), 120, y, Graphics.HCENTER | Graphics.TOP);
            }
            font.drawString(g, LANGUAGE_MENU[i], 120, y + (h_item - font.getHeight()) / 2, Graphics.HCENTER);
            y += yy + h_item;
        }
        
        
    }
    
    private void drawSelectionMenu( Graphics g ) {
        
        g.setClip(0, 0, 240, 320);
        g.setColor( 0x4D8F );
        g.fillRect( 0, 0, 240, 320 );
        
        int left_language;
        int middle_language;
        int right_language;
        
        // Three consecutive images per language, starting at 26; French (1) uses 29, 30 and 31.
        left_language = 26 + selectedLanguage * 3;
        middle_language = 27 + selectedLanguage * 3;
        right_language = 28 + selectedLanguage * 3;
        Image img_1 = getImage(left_language);
        Image img_2 = getImage(middle_language);   
        Image img_3 = getImage(right_language);
        int y = IMAGE_Y_POS + 1;
        
        for ( int i = 0; i < this.menuLength; i++ ) {
            int di=0;
            // The third row's image depends on the language: image 4 + language + 2, so Italian
            // (2) uses image 8.
            if ( i == 2 ) {
                di=selectedLanguage;
            }
                Image img = getImage(4 + di + i); 
                int hA=img.getHeight();
                
                int x = (240 - img.getWidth()) / 2;
                hMore=0;
                if (i==2) {
                    // the last item fills the rest of the screen above the soft key bar
                    hMore=(320 - barHeight - y);
                    g.setColor( 0xFFFFFF );
                    g.fillRect( 0, y,240,320-y);
                    // Centred vertically within the white area that runs to the bottom of the
                    // screen.
                    g.drawImage(img, x, y+ (hMore >> 1), Graphics.VCENTER | Graphics.LEFT );
                }
                else {
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                }
                    if (i == 0) {
                        // Overlay positions are offsets from the item image's left edge.
                        g.drawImage(img_1, x+195, y + 69, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(img_2, x+63, y + 77, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (i == 1) {
                        g.drawImage(img_3, x+70, y + 69, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if ( Selector.selectedMIDlet == i ){
                        // Saved because the frame is drawn only after the soft key bar, so that it
                        // stays on top.
                        frameY = y;
                        frameHeight = hA;
                    }
                    y += hA + IMAGE_Y_GAP;
        }
            
        drawSoftKeyBar(g); 

        // frame around the selected item
        for ( int i = 0; i < this.menuLength; i++ ) {
            if ( Selector.selectedMIDlet == i ) {
                 
                    // Three nested rectangles one pixel apart form a 3-pixel border; for rows 0
                    // and 1 it sits just outside the image, and for row 2 it sits inside the
                    // filled area.
                    g.setColor( 0xFFA825 );
                    if ( i == 0) {
                        g.drawRect( 0,   frameY-3,  239, frameHeight+5);
                        g.drawRect( 1,   frameY-2,  237, frameHeight+3);
                        g.drawRect( 2,   frameY-1,  235, frameHeight+1);
                    } else if ( i == 1) {
                        g.drawRect( 0,   frameY-3,  239, frameHeight+5);
                        g.drawRect( 1,   frameY-2,  237, frameHeight+3);
                        g.drawRect( 2,   frameY-1,  235, frameHeight+1);
                    } else {
                        g.drawRect( 0,   frameY,  239, hMore-1);
                        g.drawRect( 1,   frameY+1,  237, hMore-3);
                        g.drawRect( 2,   frameY+2,  235, hMore-5);
                    }    
            }
        }
        
    }
    
    public void paint( Graphics g ) {   
        g.setClip(0, 0, 240, 320);
        switch( state ) {
        case STATE_LANGUAGE_SCREEN: drawLanguageScreen(g); break;
        case STATE_SELECT_SCREEN: drawSelectionMenu(g); break;
        case STATE_MOREGAMES_SCREEN: moreGamesScreen.paint(g); break;
        case STATE_WAITING_SCREEN :
            // Only a fill and text are drawn in this state, so it still works after destroy has
            // released the images.
            g.setColor(0x10, 0x10, 0x10);
            g.fillRect(0, 0, 240, 320);
            String s = "Please wait";
            switch (selectedLanguage) {
                case 0: s = "Please wait"; break;
                case 1: s = "Veuillez patienter"; break;
                case 2: s = "Attendi..."; break;
                case 3: s = "Bitte warte."; break;
                case 4: s = "Por favor, espera"; break;
                default: break;
            }
            g.setColor(0, 0, 0);
            // Drawn first in black with a 2-pixel offset and then in white, which gives a drop
            // shadow.
            g.drawString(s, 120 + 2, 160 + 2, Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.drawString(s, 120, 160, Graphics.BASELINE | Graphics.HCENTER);
            break;
      }
        
    }
    
    /**
     * Once set, every later key press is ignored, so a game can be launched only once.
     */
    private boolean runGamePressed = false;
    
    protected void keyPressed( int keyCode ) {
        
        if ( runGamePressed ) return;
        // The launch thread waits until this is true again at the end of the handler, so it cannot
        // start loading while this method is still running.
        Selector.startAppThreadReady = false;
        
        switch( state ) {
        case STATE_LANGUAGE_SCREEN:
            switch ( keyCode ) {
            case -1:
            case 50: 
                selectedLanguage--;
                // Moving up from the first of the five languages wraps to the last, and moving
                // down from the last wraps to the first.
                if ( selectedLanguage < 0 ) selectedLanguage = 4;                
                break;
            case -2:
            case 56: 
                selectedLanguage++;
                if ( selectedLanguage > 4 ) selectedLanguage = 0;                
                break;
            case -5:
            case -6:
            case 53:
                // Confirming loads the strings for the chosen language before the menu is shown.
                loadText(selectedLanguage);
                setState(STATE_SELECT_SCREEN);
                break;
            default:break;
            }
            repaint();
            serviceRepaints();
            
            break;
        case STATE_SELECT_SCREEN: 
            switch ( keyCode ) {
            case -7:{
                    // Ends the MIDlet at once from the menu.
                    Selector.midlet.notifyDestroyed();
                break;                
            }
            case -5:
            case -6:
            case 53:
                // With more-games enabled, the last row opens that screen; any other confirmed row
                // launches the game with that index.
                if( haveMoreGames != 0 && Selector.selectedMIDlet == this.menuLength - 1 ) {
                    setState(STATE_MOREGAMES_SCREEN);
                    break;                    
                }                 
                // Set before runGame so that any further key press is ignored from here on.
                runGamePressed = true;
                runGame();
                break;
            case -1:
            case 50: 
                Selector.selectedMIDlet--;
                if ( Selector.selectedMIDlet < 0 ){
                    Selector.selectedMIDlet = menuLength - 1;
                }
                break;                
            case -2:
            case 56: 
                Selector.selectedMIDlet++;
                if ( Selector.selectedMIDlet > menuLength - 1 ){
                    Selector.selectedMIDlet = 0;
                }
                break;
            default:break;
            }
            
            // After a launch, runGame has already painted the waiting screen and released the
            // images, so no repaint is made here.
            if ( !runGamePressed ){
                repaint();
                serviceRepaints();
            }
            
            break;
        case  STATE_MOREGAMES_SCREEN: {
                // number keys are mapped to the matching navigation key codes
                switch (keyCode) {
                        case 50:
                                keyCode = -1;
                                break;
                        case 52:
                                keyCode = -3;
                                break;
                        case 53:
                                keyCode = -5;
                                break;
                        case 54:
                                keyCode = -4;
                                break;
                        case 56:
                                keyCode = -2;
                                break;
                        default:
                                break;
                        }
                        // A true result returns to the selection menu.
                        if (moreGamesScreen.keyPressed(keyCode)) {
                            setState(STATE_SELECT_SCREEN);
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    }
           case SelectorCanvas.STATE_WAITING_SCREEN :
               // Returns before the flag is set again, so it stays as it was.
               return;
            default:break;
        }
        Selector.startAppThreadReady = true;
    }
     
    private void runGame() {
        // The waiting state is set before destroy so that the next paint needs no images.
        setState(STATE_WAITING_SCREEN);//Please wait...
        destroy();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }        
        repaint();
        serviceRepaints();
        // runGame starts the thread while startAppThreadReady is still false, and keyPressed sets
        // it true once it returns, which lets the loop load the game.
        if( !Selector.gameStarted )
            (new Thread ( Selector.midlet )).start();
    }
    
    public void destroy() {
        // Clearing isRunning ends the repaint thread's loop.
        isRunning = false;
        isAnimated = false;
        if ( images != null ){
            for ( int i = 0; i < images.length; i++ ) {
                images[i] = null;
            }
            images = null;
        }
        System.gc();
        // Drops the raw image bytes as well, so any getImage call after this point fails.
        imageFlatData = null;
        imageSizeData = null;
        System.gc();
        moreGamesScreen.destroy();
        moreGamesScreen = null;      
        if ( localText != null ){
            // Clears ten slots, the size loadText gives the array.
            for(int i = 0; i < 10; i++) localText[i] = null;
            localText = null;
        }
        if ( font != null ){
            font.destroyFont();
            font = null;
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch(Exception e) { }
    }




    //=========================================
    
    private void loadText(int LanguageId) {
        
        // Slots 0 to 5 hold lines of the file and slots 6 to 8 hold purchase links; the array is
        // ten long.
        localText = new String[10];
        // The file is chosen from the selectedLanguage field.
        String fileName = LANGUAGE_BINARIES[selectedLanguage];
        switch (LanguageId) {
        default: {
                String buff = "";
                int i = 0;
                InputStream stream = null;
                try {
                    stream = "".getClass().getResourceAsStream(fileName);
                    DataInputStream inp = new DataInputStream(stream);
                    char b;
                    // readChar reads two bytes as one big-endian UTF-16 character, and the first
                    // character of the file is dropped.
                    b = inp.readChar(); // skip byte-order mark
                    while (true) {
                        b = inp.readChar();
                        // Each line ends in "\r\n": the '\r' stores the line and the '\n' after it
                        // is read and discarded.
                        if (b != '\r') {
                            buff = buff + b;
                        } else {
                            localText[i] = buff;
                            i++;
                            buff = "";
                            b = inp.readChar();// skip '\n'
                        }			
                    }
                } catch (EOFException e) {
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (stream != null) stream.close();
                    } catch (IOException e) { }
                }
                // The end of the stream arrives as an EOFException, so the last line, which has no
                // "\r\n", is stored here.
                localText[i] = buff;
                for ( int cur = 0; cur < numBuffMG.length; cur++ )
                    if ( numBuffMG[cur] >= 0 ) {
                        // Worked example: with numBuffMG {1, -1, -1}, slot 6 gets the
                        // "MG_BUYURI_SM2" attribute; a value that is blank after trimming is
                        // stored as null.
                        localText[6 + cur] = Selector.midlet.getJadAttribute("MG_BUYURI_" + 
                                                 MG_PRODUCTS_GAMENAMES[numBuffMG[cur]]);
                        if ( localText[6 + cur] != null && localText[6 + cur].trim().equals("") )                      
                            localText[6 + cur] = null;
                    }
               }
                break;
        }

    }
    
    private void loadFont() {
        font = new BundlerFont();
    }
    //=========================================
    
    public static Image getImage(int id) {
        // Decodes an entry on first use and caches it. loadImages must have run and destroy must
        // not have run, because both static arrays are read here.
        if ( images[id] == null ) {
            images[id] = Image.createImage(imageFlatData[id], 0, imageSizeData[id]);
            return images[id];
        }
        return images[id];
        
    }
    private static int imageSizeData[];
    private static byte imageFlatData[][];
    
   
    private void loadImages() throws IOException {
        // Layout of image.bin: an int count N, then N int sizes, then the bytes of each image with
        // size greater than zero, back to back.
        InputStream stream = "".getClass().getResourceAsStream(IMAGE_BIN);
        DataInputStream inp = new DataInputStream(stream);
        try {
        
        int imgLength = inp.readInt();
        imageSizeData = new int[imgLength];
        imageFlatData = new byte[imgLength][];
        
        for(int i=0; i<imgLength; i++) {
            imageSizeData[i] = inp.readInt();
        }
        
        images = new Image[imgLength];
        
        for(int i=0; i<imgLength; i++) {                    
            int imgSize = imageSizeData[i];
            
            // An entry of size 0 has no bytes in the stream, and its slot in imageFlatData stays
            // null.
            if(imgSize > 0)
            {
                byte data[] = new byte[imgSize];
                
                for(int offset = 0; offset<imgSize; offset++) {
                    data[offset] = inp.readByte();
                }
                
                imageFlatData[i] = new byte[imgSize];
                System.arraycopy(data, 0, imageFlatData[i], 0, imgSize);
                
            }
        }
        } finally {
            inp.close();
        }
    }
    
    
    

    public void run() {
        
        try {

            // The base tick is 50 ms. The more-games screen repaints about every 550 ms, and the
            // selection menu repaints only while isAnimated is set.
            while ( isRunning ){
                if ( state == STATE_SELECT_SCREEN ) {
                    
                    if ( isAnimated ) {
                        if ( animTmp ){
                            Thread.sleep(1000);
                            animTmp = false;
                        }
                        repaint();

                    }

                } else if ( state == SelectorCanvas.STATE_MOREGAMES_SCREEN ) {
                    repaint();
                    Thread.sleep(500);
                }
                
                Thread.sleep(50);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

           

    void localeDefinition() 
    {
        // language definition by locale
        strLocale = System.getProperty("microedition.locale");
        
        if (strLocale == null) {
            state = STATE_LANGUAGE_SCREEN;
        }
        else {
            // A matching prefix such as "fr-FR" gives 1 and goes straight to the menu; a null or
            // unmatched locale shows the language list.
            if (strLocale.startsWith("en"))
            {
                selectedLanguage = 0;
                goToSelScrn();
            } else if (strLocale.startsWith("fr"))
            {
                selectedLanguage = 1;
                goToSelScrn();
            } else if (strLocale.startsWith("it")) {
                selectedLanguage = 2;
                goToSelScrn();
            } else if (strLocale.startsWith("de")) {
                selectedLanguage = 3;
                goToSelScrn();
            } else if (strLocale.startsWith("es")) {
                selectedLanguage = 4;
                goToSelScrn();
            } else {
                state = STATE_LANGUAGE_SCREEN;
            }
        }
        
    }
    
    
    private void goToSelScrn() {
        
        loadText(selectedLanguage);
        setState(STATE_SELECT_SCREEN);
    }
    
    //MoreGames
    
    public int moreGames_Impl_Definition() {
        // Maps MG_Impl, trimmed and in lower case, to off 0, wap 1, static 2 and wapstatic 3. It
        // returns 0 when no known products were found, for any other value, and when the attribute
        // is missing, because trim on null throws into the catch.
        try {
            if (idMoreGames == null) {
                return 0;
            }
            String property = Selector.midlet.getAppProperty("MG_Impl").trim().toLowerCase();
            if (property == null) {
                return 0;
            } else if (property.equals("off")) {
                return 0;
            } else if (property.equals("wap")) {
                return 1;
            } else if (property.equals("static")) {
                return 2;
            } else if (property.equals("wapstatic")) {
                return 3;
            } else {
                return 0;
            }
        } catch(Exception e) {
            return 0;
        }
    }   

   
    public void moreGames_Products_Definition(){
        String res = Selector.midlet.getAppProperty("MG_PRODUCTS");
        // Splits MG_PRODUCTS on commas and keeps the known codes in order; "TET,XYZ,HPP" gives
        // {"TET", "HPP"}. The pieces are not trimmed, so " HPP" after a space does not match.
        if (res==null || res.equals("")) return;
        res = res.trim();
        String[] tmp = new String[3];
        int k=0;
        // comma-separated list of product ids
        while (res != null) {
            if (res.indexOf(',')!=-1)
            {
                String productId = res.substring(0, res.indexOf(','));
                for ( int i = 0; i < MG_PRODUCTS_GAMENAMES.length; i++ )
                if (productId.equals(MG_PRODUCTS_GAMENAMES[i])) {
                    tmp[k]=MG_PRODUCTS_GAMENAMES[i];
                    k++;
                    break;
                }
                res=res.substring(res.indexOf(',')+1);
            }
            else{   
                String productId = res;
               for ( int i = 0; i < MG_PRODUCTS_GAMENAMES.length; i++ )
                if (productId.equals(MG_PRODUCTS_GAMENAMES[i])) {
                    tmp[k]=MG_PRODUCTS_GAMENAMES[i];
                    k++;
                }
                res=null;
                }
        }        
        // idMoreGames stays null when no code matched.
        if (k!=0) {
            idMoreGames = new String[k];
            for (int i = 0; i < k; i++){
                if (tmp[i] == null) continue;
                idMoreGames[i]=tmp[i];
            }
        }
        else
            idMoreGames=null;
    }


    public void makeNumBuffMG() {
        // Worked example: {"TET", "HPP"} gives numBuffMG {0, 2, -1} and cntBuffMG 2; slots beyond
        // idMoreGames keep their earlier value.
        cntBuffMG = 0;
        if ( idMoreGames != null )
        for ( int i = 0; i < idMoreGames.length; i++ ) {
                numBuffMG[i] = -1;
                for ( int j = 0; j < MG_PRODUCTS_GAMENAMES.length; j++ ) {
                   if ( ( idMoreGames[i]).equals( MG_PRODUCTS_GAMENAMES[j] ) ) {
                        numBuffMG[i] = j;
                        cntBuffMG++;
                    }
            }
        }
    }    
}
