/*
 * Draws onto a MIDP Graphics within the surface's clip rectangle and origin offset. Rectangles are
 * intersected with the clip before filling, and images are drawn through a clip set to their
 * destination. The methods that read from a surface do nothing or return null or 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenSurface extends Surface {
    public Graphics graphics;

    /**
     * Intersects the rectangle with the clip and sets the Graphics clip to the result. A clip
     * spanning 0..100 and a rectangle at 90 of width 20 fill only 90..100.
     */
    private void fillClipped(short startX, short startY, short width, short height) {
        int endX = clipX + clipWidth;
        int width1 = startX + width;
        int endY = clipY + clipHeight;
        int height1 = startY + height;
        if (clipX > startX) {
            startX = clipX;
        }
        if (clipY > startY) {
            startY = clipY;
        }
        if (endX < width1) {
            width1 = endX;
        }
        if (endY < height1) {
            height1 = endY;
        }
        graphics.setClip(startX, startY, (short) (width1 - startX), (short) (height1 - startY));
        graphics.fillRect(startX, startY, (short) (width1 - startX), (short) (height1 - startY));
    }

    /**
     * Sets the colour and draws a rectangle shifted by originX and originY: an outline when blend
     * is false, a fill otherwise.
     */
    public final void configure(short destX, short destY, short width, short height,
                                boolean blend, int r, int g, int b) {
        graphics.setColor(r, g, b);
        short x = (short) (destX + originX);
        short y = (short) (destY + originY);
        if (!blend) {
            // outline only: draw the edges that lie inside the clip area
            if (clipY <= y) {
                fillClipped(x, y, width, (short) 1);
            }
            if (clipX <= x) {
                fillClipped(x, y, (short) 1, height);
            }
            if (clipY + clipHeight >= y + height) {
                fillClipped(x, (short) (y + height - 1), width, (short) 1);
            }
            if (clipX + clipWidth >= x + width) {
                fillClipped((short) (x + width - 1), y, (short) 1, height);
                return;
            }
            return;
        }
        fillClipped(x, y, width, height);
    }

    public final void paintRect(Surface source, int destX, int destY,
                                int srcX, int srcY, int width, int height, byte mode) {
        Image img = source.getImage();
        graphics.setClip(destX, destY, width, height);
        // A non-zero mode is passed to drawRegion as its transform, and anchor 20 is TOP | LEFT.
        if (mode != 0) {
            graphics.drawRegion(img, srcX, srcY, width, height, mode, destX, destY, 20);
            return;
        }
        // Shifts the whole image so (srcX, srcY) lands at (destX, destY), and the clip set above
        // hides the rest.
        graphics.drawImage(img, destX - srcX, destY - srcY, 20);
    }

    public final void update() {
        // Resets the Graphics clip to the surface clip, which fillClipped and paintRect leave
        // changed.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public ScreenSurface(int[] data) {
        super(data, 1);
    }

    public final void paintAt(Surface source, int destX, int destY) {
        Image img = source.getImage();
        graphics.drawImage(img, destX, destY, 20);
    }

    // the screen is only drawn on, never drawn from: the source-side methods have nothing to do
    public final void blitPart(int id, Surface target, short x, short y, short w, short h, boolean tileX, boolean tileY) {
    }

    public final void blit(int id, Surface target, short x, short y) {
    }

    public final Image getImage() {
        return null;
    }

    public final short getTileSize(int id) {
        return 0;
    }

    public final short getFrameValue(int id) {
        return 0;
    }

    public final int getFrameCount() {
        return 0;
    }

    public final void load(byte[] data) {
    }
}
