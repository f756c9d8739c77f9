import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Draws the game's zero-terminated Latin-1 texts with the device font.
 * Text is white, or bold yellow with flag 0x10. Flags: 1 left, 2 right,
 * 4 centred (also vertically), 0x100 wrap at spaces into lines. Byte 10 breaks a line, byte 31 is a
 * visible space and '~' the currency sign.
 */
public final class TextRenderer
{
	public int lineHeight;
	// size of the text measured or drawn last
	public int textWidth;
	public int textHeight;
	// the index of a character in; where it was drawn out
	public int cursorIndex;
	public int cursorX;
	public int cursorY;

	private Font plain;
	private Font bold;
	private char[] chars = new char[256];
	// start, end and width of each line drawn
	private int[] breaks = new int[771];

	public final void load(int resourceId)
	{
		plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = plain.getHeight();
	}

	private static char toChar(byte b)
	{
		switch (b)
		{
			case 31: return '_';
			case '~': return '\u00a7';
		}
		return (char)(b & 0xFF);
	}

	// Draws text[start..] in the box (or only measures it) and returns the index
	// of the first character that did not fit, or the end of the text.
	public final int drawText(Graphics g, int x, int y, int w, int h, int flags, byte[] text,
			int start, int unused, int length, boolean measureOnly, Object unusedToo)
	{
		Font font = (flags & 0x10) != 0 ? bold : plain;
		int end = start;
		if (text != null)
		{
			if (length < 0)
			{
				while (end < text.length && text[end] != 0)
					end++;
			}
			else
				end = start + length;
		}
		if (chars.length < end - start)
		{
			chars = new char[end - start];
			breaks = new int[3 * (end - start + 1)];
		}
		for (int i = start; i < end; i++)
			chars[i - start] = toChar(text[i]);

		// break into lines: [lineStart, lineEnd) drawn, next line at lineNext
		int lines = 0;
		int pos = start;
		textWidth = 0;
		while (pos < end || lines == 0)
		{
			int lineEnd;
			int next = pos;
			int lastSpace = -1;
			while (next < end && text[next] != 10)
			{
				if (text[next] == ' ')
					lastSpace = next;
				if ((flags & 0x100) != 0 && next > pos
						&& font.charsWidth(chars, pos - start, next + 1 - pos) > w)
					break;
				next++;
			}
			lineEnd = next;
			if (next < end && text[next] != 10 && lastSpace > pos)
			{
				lineEnd = lastSpace;
				next = lastSpace + 1;
			}
			else if (next < end && text[next] == 10)
				next++;
			if ((lines + 1) * font.getHeight() > h && lines > 0)
				break;
			int lw = font.charsWidth(chars, pos - start, lineEnd - pos);
			breaks[3 * lines] = pos;
			breaks[3 * lines + 1] = lineEnd;
			breaks[3 * lines + 2] = lw;
			if (lw > textWidth)
				textWidth = lw;
			lines++;
			pos = next;
			if (pos >= end)
				break;
		}
		textHeight = lines * font.getHeight();

		int top = y;
		if ((flags & 4) != 0 && textHeight < h)
			top = y + ((h - textHeight) >> 1);
		cursorX = x;
		cursorY = top;
		for (int l = 0; l < lines; l++)
		{
			int s = breaks[3 * l];
			int e = breaks[3 * l + 1];
			int lw = breaks[3 * l + 2];
			int lx = x;
			if ((flags & 4) != 0)
				lx = x + ((w - lw) >> 1);
			else if ((flags & 2) != 0)
				lx = x + w - lw;
			int ly = top + l * font.getHeight();
			if (cursorIndex >= s && (cursorIndex <= e || l == lines - 1))
			{
				cursorX = lx + font.charsWidth(chars, s - start, Math.min(cursorIndex, e) - s);
				cursorY = ly;
			}
			if (!measureOnly && g != null && e > s)
			{
				g.setFont(font);
				g.setColor((flags & 0x10) != 0 ? 0xFFE080 : 0xFFFFFF);
				g.drawChars(chars, s - start, e - s, lx, ly, Graphics.TOP | Graphics.LEFT);
			}
		}
		return pos < end ? pos : end;
	}
}
