package com.cyreria;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The selector's "more games" page: the products named by MG_PRODUCTS
 * (SelectorCanvas.idMoreGames, numBuffMG), in the chosen language
 * (SelectorCanvas.localText: line 0 title, 1..3 the names of TET, SM2, HPP,
 * 4 "Back", 5 "Buy", 6..8 the buy URIs MG_BUYURI_<id> of the listed products).
 * Up/down move, fire or the left soft key open the chosen product's URI with
 * platformRequest, the right soft key goes back (keyPressed returns true).
 */
public class MoreGamesScreen {

    private static final int TEXT_TITLE = 0;
    private static final int TEXT_NAMES = 1;
    private static final int TEXT_BACK = 4;
    private static final int TEXT_BUY = 5;
    private static final int TEXT_URIS = 6;

    private SelectorCanvas canvas;
    private BundlerFont font;
    private int[] rows = new int[0]; // indexes into idMoreGames of the listed products
    private int selected;

    public MoreGamesScreen(SelectorCanvas canvas, BundlerFont font) {
        this.canvas = canvas;
        this.font = font;
    }

    public void init() {
        selected = 0;
        int n = 0;
        int[] tmp = new int[canvas.numBuffMG.length];
        if (SelectorCanvas.haveMoreGames != 0 && canvas.idMoreGames != null) {
            for (int i = 0; i < canvas.idMoreGames.length && i < tmp.length; i++) {
                if (canvas.numBuffMG[i] >= 0) {
                    tmp[n++] = i;
                }
            }
        }
        rows = new int[n];
        System.arraycopy(tmp, 0, rows, 0, n);
    }

    private String text(int line) {
        String[] t = canvas.localText;
        if (t == null || t[line] == null) {
            return "";
        }
        return t[line];
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x4D8F);
        g.fillRect(0, 0, 240, 320);
        int y = 10;
        font.drawString(g, text(TEXT_TITLE), 120, y, Graphics.HCENTER);
        y += font.getHeight() + 10;
        Image row = SelectorCanvas.getImage(23);
        for (int i = 0; i < rows.length; i++) {
            g.drawImage(row, 120, y, Graphics.HCENTER | Graphics.TOP);
            if (i == selected) {
                g.drawImage(SelectorCanvas.getImage(24), 120, y, Graphics.HCENTER | Graphics.TOP);
            }
            font.drawString(g, text(TEXT_NAMES + canvas.numBuffMG[rows[i]]), 120,
                    y + (row.getHeight() - font.getHeight()) / 2, Graphics.HCENTER);
            y += row.getHeight() + 10;
        }
        Image bar = SelectorCanvas.getImage(2);
        g.drawImage(bar, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        int yKey = 320 - (bar.getHeight() + font.getHeight()) / 2;
        if (rows.length > 0) {
            font.drawString(g, text(TEXT_BUY), 4, yKey, Graphics.LEFT);
        }
        font.drawString(g, text(TEXT_BACK), 236, yKey, Graphics.RIGHT);
    }

    // key codes as SelectorCanvas passes them (2/4/5/6/8 already mapped to navigation)
    public boolean keyPressed(int keyCode) {
        switch (keyCode) {
        case -7:
            return true;
        case -1:
            if (rows.length > 0) {
                selected = (selected + rows.length - 1) % rows.length;
            }
            break;
        case -2:
            if (rows.length > 0) {
                selected = (selected + 1) % rows.length;
            }
            break;
        case -5:
        case -6:
            if (rows.length > 0) {
                openBuyUri(text(TEXT_URIS + rows[selected]));
            }
            break;
        default:
            break;
        }
        canvas.repaint();
        return false;
    }

    private void openBuyUri(String uri) {
        if (uri.length() == 0) {
            return;
        }
        try {
            // true: the platform handles the request only once the MIDlet has exited
            if (Selector.midlet.platformRequest(uri)) {
                Selector.midlet.notifyDestroyed();
            }
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public void destroy() {
        rows = null;
        canvas = null;
        font = null;
    }
}
