/**
 * Draws frames cut from a shared sheet surface. Each frame is eight consecutive shorts in
 * frameData: four source-region values, an x/y draw offset, and two values that are passed to
 * tiled painting. blit hands off to blitPart, which paints the frame onto the target surface
 * either tiled or clipped.
 */
public final class BitmapFont extends Surface
{
	public Surface image;
	public short[] frameData;

	public BitmapFont()
	{
		super(2);
	}

	public final short getTileSize(int frameIndex)
	{
		return frameData[(frameIndex << 3) + 6];
	}

	public final short getFrameValue(int frameIndex)
	{
		return frameData[(frameIndex << 3) + 7];
	}

	public final int getFrameCount()
	{
		// Any trailing values short of a full record are dropped, so 20 shorts give 2 frames.
		return frameData.length >> 3;
	}

	public final void blitPart(int frame, Surface graphics, short x, short y, short width, short height, boolean wrapX, boolean wrapY)
	{
		// A record starts at frame times eight, so frame 2 starts at index 16.
		int i = frame << 3;
		short drawX = (short)(x + frameData[i + 4]);
		short drawY = (short)(y + frameData[i + 5]);
		if (wrapX || wrapY)
		{
			// The offset argument works out to the frame's stored x/y offset, cut to a short. The
			// caller's x, y, width and height bound the tiled area.
			graphics.paintTiled(image, frameData[i + 6], frameData[i + 7], (short)(drawX - x), (short)(drawY - y), frameData[i + 0], frameData[i + 1], frameData[i + 2], frameData[i + 3], x, y, width, height);
			return;
		}
		else
		{
			graphics.paintClipped(image, drawX, drawY, frameData[i + 0], frameData[i + 1], frameData[i + 2], frameData[i + 3]);
			return;
		}
	}

	public final void blit(int frame, Surface graphics, short x, short y)
	{
		// Width and height of zero go unused here, because both wrap flags are false and the
		// clipped path ignores them.
		blitPart(frame, graphics, x, y, (short)0, (short)0, false, false);
	}

	// a sheet is drawn from, not on: paintRect and configure have nothing to do
	public final void paintRect(Surface src, int dx, int dy, int sx, int sy, int w, int h, byte flags)
	{
	}

	public final void configure(short x, short y, short w, short h, boolean fill, int r, int g, int b)
	{
	}

	public final javax.microedition.lcdui.Image getImage()
	{
		return image.getImage();
	}

	// new palette for the sheet's image
	public final void load(byte[] data)
	{
		image.load(data);
	}
}
