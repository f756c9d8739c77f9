/*
 * Holds a zero-terminated byte string, loaded by string id or set directly, and draws it with the
 * app's TextRenderer over an optional fill, border, outline and rounded end caps. textLength
 * tracks buffer capacity including the terminator, while countChars counts the bytes before the
 * first zero. The editing methods change that buffer in place or grow it, and clear textId so
 * update stops reloading. handleKeyRepeat does multi-tap entry: a first press inserts a character
 * at the cursor and repeats of the same key cycle it. The holdTimer that animate counts down then
 * commits it by moving the cursor past it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextWidget extends Widget
{
    public byte[] text;
    public int textLength;
    public int textId = -1;


    public int fillColor;
    public int borderColor;
    public int outlineColor;
    
    public int alignment;
    public int styleMode;
    public int highlightColor;


    
    public boolean visible;
    public boolean outlined;
    public boolean bordered;    
    public boolean focused;
    public boolean showEdgeMarks;



    public TextRenderer renderer = GameApp.instance.textFont;


    
    public int holdTimer;
    public int cursorPos;
    public int repeatLimit;
    public int repeatKey;
    public int repeatIndex;



    private void resetText()
    {
        if (text != null)
        {
            text = null;
        }

        textLength = 0;
        // textId -1 stops update from reloading a string.
        textId = -1;
    }

    // Draws a rounded cap of the given height one scan line at a time, in 12-bit fixed point
    private static void drawRuledLine(Graphics g, int x, int y, int height)
    {
        // hh is half of height - 1 in 12-bit fixed point (<< 11 is half of << 12), vy2 is the
        // vertical centre, and vx1/vy1 are the first pixel's centre. Each row spans vx1 ± vdx,
        // with vdx derived from hh² - dy², so rows narrow away from the centre. For height 9, hh
        // is 4 << 12 = 16384 and the loop draws nine rows, y to y + 8, centred on y + 4.
        int hh = (height - 1) << 11;
        int hh2 = GameApp.fixedMul(hh, hh);
        int vx1 = (x << 12) + 2048;
        int vy1 = (y << 12) + 2048;
        int vy2 = vy1 + hh;
        int vy3 = vy1 + ((height - 1) << 12);

        for (int vy = vy1; vy <= vy3; vy += 4096)
        {
            int dy = vy2 - vy;
            int dy2 = GameApp.fixedMul(dy, dy);
            int vdx2 = hh2 - dy2;
            int vdx = GameApp.sqrt(vdx2);
            int vx2 = (vx1 - vdx) >> 12;
            int vx3 = (vx1 + vdx) >> 12;
            int vy4 = vy >> 12;

            g.drawLine(vx2, vy4, vx3, vy4);
        }
    }

    public final void resizeToText()
    {
        width = 0;
        height = 0;

        if (text != null && renderer != null)
        {
            int flags;

            // Alignment 1 maps to renderer flag 4, 2 to 2, and anything else to 1; styleMode 1
            // adds 0x10. Unlike in paint, the clipping setting does not swap 1 and 2 here.
            switch (alignment)
            {
                case 1:
                {
                    flags = 4;
                    break;
                }

                case 2:
                {
                    flags = 2;
                    break;
                }

                default:
                {
                    flags = 1;
                    break;
                }
            }

            switch (styleMode)
            {
                case 1:
                {
                    flags |= 0x10;
                    break;
                }
            }

            // Measure only: the renderer reports the text size without drawing
            renderer.drawText(GameApp.getScreenGraphics(), 0, 0, GameApp.instance.screenWidth, GameApp.instance.screenHeight,
                flags | 0x100, text, 0, 0, -1, true, null);

            // The renderer's pixel measurements become 12-bit fixed point sizes; with no text or
            // no renderer the size stays 0.
            width = renderer.textWidth << 12;
            height = renderer.textHeight << 12;
        }
    }

    /**
     * Returns the index of the first zero byte, or the array length if there is none: {65, 66, 0,
     * 67} gives 2, and null or empty gives 0.
     */
    private static int countChars(byte[] text)
    {
        int i = 0;

        if (text != null && text.length != 0)
        {
            for (i = 0; i < text.length; i++)
            {
                if (text[i] == 0)
                {
                    break;
                }
            }
        }

        return i;
    }

    public final int getTextLength()
    {
        if (text != null)
        {
            return countChars(this.text);
        }

        return 0;
    }

    public final void loadText(int index)
    {
        resetText();

        // A negative index leaves text null but is still stored in textId. With a loaded string
        // textLength counts the terminator, so three characters give 4.
        if (index > -1)
        {
            this.text = GameApp.getString(index);
        }

        textId = index;

        if (text != null)
        {
            this.textLength = countChars(text) + 1;
        }
    }

    public final void setText(byte[] text, boolean allocate)
    {
        resetText();

        // With allocate false the bytes go through GameApp.copyBytes; with allocate true the
        // caller's own array is kept, so later edits here write into it.
        if (!allocate && text != null)
        {
            this.text = GameApp.copyBytes(text);
        }
        else
        {
            this.text = text;
        }

        if (this.text != null)
        {
            this.textLength = countChars(this.text) + 1;
        }
        else
        {
            this.textLength = 0;
        }
    }

    public final void setTextByIndex(int value)
    {
        setTextFromCodes(value, false);
    }

    public final void setTextFromCodes(int value, boolean format1000)
    {
        setText(GameApp.intToBytes(value), true);

        if (format1000)
        {
            // Insert a thousands separator every three digits, counting back from the end
            int start = value < 0 ? 1 : 0;
            // Inserting right to left keeps earlier positions fixed. A seven-character result has
            // textLength 8, giving inserts at 4 then 1, so 1234567 becomes 1,234,567. start is 1
            // for negatives so no comma follows the minus sign: -123 stops at once and -1234
            // becomes -1,234.
            int pos = textLength - 1;

            while (true)
            {
                pos -= 3;

                if (pos <= start)
                {
                    return;
                }

                insertChar(pos, (byte) ',');
            }
        }
    }

    public final void setCursor(int position)
    {
        // Clamps to 0..character count, so the cursor can sit after the last character but not
        // beyond it.
        cursorPos = position;

        if (cursorPos < 0)
        {
            cursorPos = 0;
            return;
        }

        int length = 0;

        if (text != null)
        {
            length = countChars(text);
        }

        if (cursorPos > length)
        {
            cursorPos = length;
        }
    }

    public final void insertChar(int position, byte c)
    {
        int i;

        // Clearing textId keeps update from reloading the string over the edit.
        textId = -1;

        if (text != null)
        {
            int len = countChars(text);

            if (position < 0)
            {
                position = 0;
            }

            if (position > len)
            {
                position = len;
            }

            // The in-place shift needs len + 2 bytes, room for the new byte and the terminator, so
            // two characters in a 3-byte buffer trigger a new 4-byte one. The position was clamped
            // to 0..len first, so inserting past the end appends.
            if (len + 2 > textLength)
            {
                byte[] temp = GameApp.newBytes(len + 2);

                if (position > 0)
                {
                    System.arraycopy(text, 0, temp, 0, position);
                }

                temp[position] = c;
                temp[position + 1] = 0;

                if (position < len)
                {
                    System.arraycopy(text, position, temp, position + 1, len - position);
                }

                text = temp;
                textLength = len + 2;

                return;
            }

            // Shifting starts at the terminator at index len, so it moves along with the text.
            for (i = len; i >= position; i--)
            {
                text[i + 1] = text[i];
            }

            text[position] = c;
        }
        else
        {
            // With no text, a 2-byte buffer holds the character and its terminator.
            int d = 2;

            text = GameApp.newBytes(d);
            text[0] = c;
            text[1] = (byte) 0;
            textLength = d;
        }
    }

    private void replaceChar(int position, byte c)
    {
        textId = -1;

        if (text != null)
        {
            int length = countChars(text);

            if (position < 0)
            {
                position = 0;
            }

            if (position >= length)
            {
                // Positions past the end overwrite the last character; on empty text position
                // becomes -1 and nothing is written.
                position = length - 1;
            }

            if (position >= 0)
            {
                text[position] = c;
            }
        }
    }

    public final void deleteChar(int position)
    {
        int i = 0;

        textId = -1;

        if (text != null)
        {
            int length = countChars(text);

            // With zero or one character the string is emptied by writing the terminator at index
            // 0, whatever the position.
            if (length <= 1)
            {
                text[0] = 0;

                return;
            }

            if (position < 0)
            {
                position = 0;
            }

            if (position >= length)
            {
                position = length - 1;
            }

            for (i = position + 1; i < length; i++)
            {
                text[i - 1] = text[i];
            }

            // After the loop i equals length, so this zeroes the old last character's slot and
            // keeps the string terminated.
            text[i - 1] = (byte) 0;
        }
    }

    // Multi-tap input: each key bit selects one of the app's character smsStrings
    public final void handleKeyRepeat(int mask)
    {
        if (focused)
        {
            GameApp app = GameApp.instance;
            byte[] keyData = null;
            int keys = mask;
            int length = 0;
            int endOfText = 0;

            // Only the first matching bit in this order is handled. Bits 0x1 to 0x200 and 0x800
            // pick smsStrings[0] to [10], and keys records that single bit so repeated presses can
            // be compared.
            if ((mask & 0x1) != 0)
            {
                keys = 1;
                keyData = app.smsStrings[0];
            }
            else if ((mask & 0x2) != 0)
            {
                keys = 2;
                keyData = app.smsStrings[1];
            }
            else if ((mask & 0x4) != 0)
            {
                keys = 4;
                keyData = app.smsStrings[2];
            }
            else if ((mask & 0x8) != 0)
            {
                keys = 8;
                keyData = app.smsStrings[3];
            }
            else if ((mask & 0x10) != 0)
            {
                keys = 16;
                keyData = app.smsStrings[4];
            }
            else if ((mask & 0x20) != 0)
            {
                keys = 32;
                keyData = app.smsStrings[5];
            }
            else if ((mask & 0x40) != 0)
            {
                keys = 64;
                keyData = app.smsStrings[6];
            }
            else if ((mask & 0x80) != 0)
            {
                keys = 128;
                keyData = app.smsStrings[7];
            }
            else if ((mask & 0x100) != 0)
            {
                keys = 256;
                keyData = app.smsStrings[8];
            }
            else if ((mask & 0x200) != 0)
            {
                keys = 512;
                keyData = app.smsStrings[9];
            }
            else if ((mask & 0x800) != 0)
            {
                keys = 2048;
                keyData = app.smsStrings[10];
            }
            else if ((mask & 0x20000) != 0)
            {
                // Backspace first commits a character still cycling by stepping past it, then
                // deletes the character before the cursor.
                if (holdTimer > 0)
                {
                    setCursor(cursorPos + 1);
                    repeatIndex = 0;
                    repeatKey = 0;
                    holdTimer = 0;
                }

                if (cursorPos > 0)
                {
                    setCursor(cursorPos - 1);
                    deleteChar(cursorPos);
                }

                keys = 131072;
            }
            else if ((mask & 0x1000) != 0)
            {
                // These bits carry no character string, so they fall to the branch below that
                // commits any pending character.
                keys = 4096;
            }
            else if ((mask & 0x2000) != 0)
            {
                keys = 8192;
            }
            else if ((mask & 0x4000) != 0)
            {
                // Moving the cursor ends the current tap sequence; the character already inserted
                // stays in the text.
                setCursor(cursorPos - 1);

                repeatKey = 0;
                repeatIndex = 0;
                holdTimer = 0;

                keys = 16384;
            }
            else if ((mask & 0x8000) != 0)
            {
                setCursor(cursorPos + 1);

                repeatKey = 0;
                repeatIndex = 0;
                holdTimer = 0;

                keys = 32768;
            }
           
            if (keyData != null)
            {
                length = countChars(keyData);
            }

            if (text != null)
            {
                endOfText = countChars(text);
            }

            if (length > 0)
            {
                // A different key starts a new character when repeatLimit is 0 or less (no limit)
                // or the text is still shorter than it. A previous character, if any, is committed
                // by moving past it. Then the key string's first byte is inserted and the cursor
                // stays on it.
                if (repeatKey != keys)
                {
                    if (repeatLimit <= 0 || endOfText < repeatLimit)
                    {
                        if (repeatKey != 0)
                        {
                            setCursor(cursorPos + 1);
                        }

                        repeatKey = keys;
                        repeatIndex = 0;

                        insertChar(cursorPos, keyData[repeatIndex]);

                        setCursor(cursorPos);
                    }
                }
                else
                {
                    // The same key cycles through its string and wraps, replacing the byte at the
                    // cursor each time: with "abc", presses give a, b, c, then a again.
                    repeatIndex++;

                    if (repeatIndex >= length)
                    {
                        repeatIndex = 0;
                    }

                    replaceChar(cursorPos, keyData[repeatIndex]);
                }

                // Each key with a character string restarts the 2000-tick commit countdown that
                // animate runs.
                holdTimer = 2000;
            }
            else
            {
                if (repeatKey != 0)
                {
                    setCursor(cursorPos + 1);
                }

                repeatIndex = 0;
                repeatKey = 0;
                holdTimer = 0;

            }
        }
    }


    
    public final void reset()
    {
        resetText();
        super.reset();
    }

    public final void update()
    {
        // Only strings loaded by id are reloaded; edits and setText leave textId at -1.
        if (textId >= 0)
        {
            loadText(textId);
        }
    }

    public final void animate(int delta)
    {
        if (holdTimer > 0)
        {
            // holdTimer counts down in delta's units: from 2000 with delta 50, the pending
            // character is committed on the 40th call.
            holdTimer -= delta;

            if (holdTimer <= 0)
            {
                setCursor(cursorPos + 1);
                repeatIndex = 0;
                repeatKey = 0;
                holdTimer = 0;
            }
        }

        super.animate(delta);
    }

    public final void paint(Graphics g, int originX, int originY, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        int flags = 0;
        int x = this.screenX >> 12; 
        int y = this.screenY >> 12; 
        int w = this.width >> 12;
        int h = this.height >> 12;
  
        // Coordinates are made relative to the parent's position, in pixels.
        if (parent != null)
        {
            x -= (parent.posX >> 12);
            y -= (parent.posY >> 12);
        }

        if (visible)
        {
            g.setColor(fillColor);

            // The end caps use the fill colour at both ends of the box, and the border is skipped
            // while they are on.
            if (showEdgeMarks)
            {
                drawRuledLine(g, x + 1, y, h);
                drawRuledLine(g, x + w - 1, y, h);
            }
  
            g.fillRect(x, y, w, h);
        }

        if (bordered && !showEdgeMarks)
        {
            g.setColor(borderColor);

            g.drawRect(x, y, w - 1, h - 1);

            if (outlined)
            {
                g.setColor(outlineColor);

                // The outline is drawn one pixel inside and one pixel outside the border.
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
            }
        }  

        if (renderer != null)
        {
            switch (alignment)
            {
                case 1:
                {
                    flags = 4;

                    break;
                }

                case 2:
                {
                    // With GameApp.instance.clipping set, flags 1 and 2 swap for alignment 2 and
                    // for the default case.
                    flags = GameApp.instance.clipping ? 1 : 2;
                   
                    break;
                }

                default:
                {
                    flags = GameApp.instance.clipping ? 2 : 1;

                    break;
                }
            }

            switch (styleMode)
            {
                case 1:
                {
                    flags |= 0x10;
                    break;
                }
            }

            flags |= 0x100;

            // Set before drawing so the renderer can report cursorX and cursorY, which the caret
            // line below uses.
            renderer.cursorIndex = cursorPos;

            renderer.drawText(g, x, y, w, h, flags, text, 0, 0, -1, false, null);

            if (focused)
            {
                // The caret appears only for a focused widget with a parent. It is drawn one pixel
                // left of the reported cursor and extends one pixel above and below a line of
                // lineHeight.
                if (parent != null)
                {
                    g.setColor(highlightColor);

                    int vertX = renderer.cursorX - 1;
                    int vertY = renderer.cursorY;
                  
                    g.drawLine(vertX, vertY - 1, vertX, vertY + renderer.lineHeight);
                }
            }
        }  

        super.paint(g, originX, originY, clipX, clipY, clipWidth, clipHeight);
    }
}
