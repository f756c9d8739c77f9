package com.cyreria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The selector's text font: lcdui's bold system font in white with a dark
 * shadow, so it reads on any background. drawString takes the anchor of
 * Graphics.drawString; a missing vertical part means TOP and a missing
 * horizontal part means LEFT.
 */
public class BundlerFont {

    private static final int COLOR = 0xFFFFFF;
    private static final int SHADOW = 0x000000;

    private Font font;

    public BundlerFont() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null || font == null) {
            return;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(font);
        g.setColor(SHADOW);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(COLOR);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public void destroyFont() {
        font = null;
    }
}
