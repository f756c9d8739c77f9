/*
 * Loads a tile map from two resources and draws its visible part. loadResource skips fixed header
 * fields and a padded name, then reads little-endian 16-bit column and row counts. After them come
 * three column-by-row byte layers, each padded to a multiple of 4, and the image resource is cut
 * into 16x16 tiles. The cell getters read the third layer and paint draws the first, so
 * loadResource must succeed before painting.
 */
import com.cyreria.GameMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap extends Widget {
    public Image[] tileImages;

    public int columns;

    public int rows;

    public byte[] cellTiles;

    public byte[] cellFlags;

    /**
     * Row-major and unsigned. Returns 0 until a map has been loaded.
     */
    public final int getCellData(int cellX, int cellY) {
        if (cellData != null)
            return cellData[cellY * columns + cellX] & 0xff;
        else return 0;
    }

    /**
     * Returns a cell's pixel centre as index % columns * 16 + 8. With columns 10, cell (3, 2) has
     * index 23, giving x 56, and getCellY gives 40. The result matches cellX only while cellX <
     * columns.
     */
    public final int getCellX(int cellX, int cellY) {
        return ((cellY * columns + cellX) % columns << 4) + 8;
    }

    public final int getCellY(int cellX, int cellY) {
        return ((cellY * columns + cellX) / columns << 4) + 8;
    }

    public final void reset() {
    }

    public byte[] cellData;
    private int imageResourceId;
    private int dataResourceId;

    /**
     * Reads the resource named by the low 12 bits of dataResourceId. Returns false on any
     * exception, but true even when the tile image is not found.
     */
    public final boolean loadResource(int id) {
        DataInputStream inputStream = new DataInputStream(GameMIDlet
                .getMIDletResourceAsStream("/" + (dataResourceId & 0xfff)));
        try {
            int tileCount;
            // fixed header fields that are not needed here
            inputStream.skip(4L);
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.skip(2L);
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.skip(8L);
            // zero-terminated name, padded to a multiple of 4 bytes
            int nameLength = 0;
            // nameLength includes the terminator: two characters plus the zero count 3, so one pad
            // byte is skipped.
            do
                nameLength++;
            while (inputStream.read() != 0);
            inputStream.skip((nameLength + 3 & ~3) - nameLength);
            inputStream.skip(2L);
            inputStream.read();
            inputStream.read();
            // Low byte first.
            columns = inputStream.read() & 0xff;
            columns += (inputStream.read() & 0xff) << 8;
            rows = inputStream.read() & 0xff;
            rows += (inputStream.read() & 0xff) << 8;
            inputStream.skip(12L);
            tileCount = columns * rows;
            // Counts the bytes up to the next multiple of 4: 10 cells give padding 2.
            int padding = (tileCount + 3 & ~3) - tileCount;
            cellTiles = new byte[tileCount];
            inputStream.readFully(cellTiles);
            inputStream.skip(padding);
            cellFlags = new byte[tileCount];
            inputStream.readFully(cellFlags);
            inputStream.skip(padding);
            cellData = new byte[tileCount];
            inputStream.readFully(cellData);
            inputStream.skip(padding);
            inputStream.close();
            Image origImage;
            if ((origImage = GameMIDlet
                    .createMIDletImage("/" + (imageResourceId & 0xfff))) != null) {
                // Size in pixels, shifted left by 12 for the Widget size.
                super.width = columns << 4 << 12;
                super.height = rows << 4 << 12;
                updateBounds();
                // the tile sheet is one row of 16x16 tiles
                tileImages = new Image[origImage.getWidth() >> 4];
                for (tileCount = tileImages.length; --tileCount >= 0;)
                    tileImages[tileCount] = Image.createImage(origImage,
                            tileCount << 4, 0, 16, 16, 0);
                return true;
            } else
                return true;
        } catch (java.lang.Exception exception) {
            return false;
        }
    }

    public LevelMap(int dataId, int imageId) {
        imageResourceId = imageId;
        dataResourceId = dataId;
    }

    /**
     * width and height act as the left and top of the destination area, areaWidth and areaHeight
     * as its size, and x and y as the map pixel shown at its corner.
     */
    public final void paint(Graphics graphics,
                            int width, int height,
                            int areaWidth, int areaHeight,
                            int x, int y) {
        int right = width + areaWidth;
        int bottom = height + areaHeight;
        int tileX;
        // The first tile starts startX pixels left of the area, and the clip hides that part: x 37
        // gives startX 5 and column 2.
        int startX = x & 0xf;
        int startY = y & 0xf;
        int tileRow = ((y - startY) >> 4) * columns;
        int cellX;
        int originX = ((x - startX) >> 4);
        int graphicsClipX = graphics.getClipX();
        int graphicsClipY = graphics.getClipY();
        int graphicsClipWidth = graphics.getClipWidth();
        int graphicsClipHeight = graphics.getClipHeight();
        int tileGroup = -1, currentY = -1, cellY;
        graphics.setClip(width, height, areaWidth, areaHeight);
        for (cellY = height - startY; cellY < bottom; cellY += 16, tileRow += columns) {
            cellX = originX;
            for (tileX = width - startX; tileX < right;
                 tileX += 16, cellX++) {
                int tile;
                // Stored value 0 wraps to 255 after subtracting 1, so value n draws tileImages[n -
                // 1]. Both branches draw the same image, and tileGroup only remembers the last
                // tile.
                if ((tile = (cellTiles[tileRow +
                        cellX] - 1) & 0xff) != tileGroup)
                    graphics.drawImage(tileImages[currentY = (tileGroup = tile)],
                            tileX, cellY, 20);
                else graphics.drawImage(tileImages[currentY], tileX, cellY, 20);
            }
        }
        // Restores the caller's clip saved above.
        graphics.setClip(graphicsClipX, graphicsClipY,
                graphicsClipWidth, graphicsClipHeight);
    }
}
