/*
 * Provides a base drawing target that keeps an origin offset and an absolute clip rectangle, and
 * tracks up to three dirty rectangles for redrawing. setRelativeClip, paintClipped and paintTiled
 * take coordinates relative to the origin and add it before testing against the clip. paintTiled
 * clips the whole area once, then sets skipClip so that each tile piece sent through paintClipped
 * skips the per-call intersection before reaching the abstract paintRect. Subclasses supply the
 * pixel operations, images and frame data. The region arrays and mergeTolerance used by
 * addDirtyRegion are created by the dims constructor.
 */
import javax.microedition.lcdui.Image;

public abstract class Surface {
    /**
     * Offset added to relative coordinates; translate accumulates it.
     */
    public short originX;
    public short originY;
    /**
     * The clip is stored in absolute coordinates, with the origin already included.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    /**
     * paintTiled sets this to true while drawing, so paintClipped skips its own clip test.
     */
    public boolean skipClip;
    public byte[] buffer;

    public final void setRelativeClip(short x, short y, short w, short h) {
        // Example: origin (10, 5) and x, y of (2, 3) put the clip at (12, 8); width and height are
        // unchanged.
        setClip((short) (x + this.originX), (short) (y + this.originY), w, h);
    }

    // Keeps at most three dirty rectangles; merges the new one where that wastes the least area.
    public final void addDirtyRegion(short x, short y, short w, short h) {
        // Rectangles with zero or negative size are ignored.
        if (w <= 0 || h <= 0) return;

        int bestCost = 2000000;
        short bx = 0, by = 0, bw = 0, bh = 0;
        int bi = 0;
        int bk = 1;

        int areaNew = w * h;
        int[] areas = this.regionAreas;
        int count = this.regionCount;

        // The first stored region whose union with the new one wastes no more than mergeTolerance
        // absorbs it. Example: stored (0,0,10,10) and new (5,0,10,10) unite to (0,0,15,10), area
        // 150, waste 150 - 200 = -50, so they merge whenever mergeTolerance is -50 or more.
        for (int k = 0; k < count; k++) {
            short ex = regionX[k];
            short ey = regionY[k];
            short ew = regionWidth[k];
            short eh = regionHeight[k];

            // Union edges are computed in shorts, so coordinates beyond the short range wrap.
            short uX1 = (ex < x) ? ex : x;
            short uY1 = (ey < y) ? ey : y;
            short uX2 = (short) (ex + ew);
            if (uX2 <= (short) (x + w)) uX2 = (short) (x + w);
            short uY2 = (short) (ey + eh);
            if (uY2 <= (short) (y + h)) uY2 = (short) (y + h);

            short uw = (short) (uX2 - uX1);
            short uh = (short) (uY2 - uY1);
            int areaU = uw * uh;
            int areaOld = this.regionAreas[k];

            int waste = areaU - (areaNew + areaOld);
            if (waste <= mergeTolerance) {
                regionX[k] = uX1;
                regionY[k] = uY1;
                regionWidth[k] = uw;
                regionHeight[k] = uh;
                areas[k] = areaU;
                return;
            }

            // Otherwise the region giving the smallest union area is remembered; it is used only
            // when all three slots are full.
            if (areaU < bestCost) {
                bestCost = areaU;
                bx = uX1; by = uY1; bw = uw; bh = uh;
                bi = k;
            }
        }

        // While a slot is free, the new rectangle is appended without merging.
        if (count < 3) {
            regionX[count] = x;
            regionY[count] = y;
            regionWidth[count] = w;
            regionHeight[count] = h;
            regionAreas[count] = w * h;
            this.regionCount++;
            return;
        }

        boolean pendingShift = false;

        // With all three slots full, the union of each pair of stored regions is compared with the
        // best union of the new rectangle, and whichever union is smaller is kept.
        for (int i2 = 0; i2 < 2; i2++) {
            for (int j2 = i2 + 1; j2 < 3; j2++) {
                short ax1 = regionX[i2];
                short ay1 = regionY[i2];
                short aw = regionWidth[i2];
                short ah = regionHeight[i2];
                short bx1 = regionX[j2];
                short by1 = regionY[j2];
                short bw2 = regionWidth[j2];
                short bh2 = regionHeight[j2];

                short iX1 = bx1;
                if (ax1 < bx1) iX1 = ax1;
                short iY1 = ay1;
                if (by1 < ay1) iY1 = by1;
                short iX2 = (short) (ax1 + aw);
                if (iX2 <= (short) (bx1 + bw2)) iX2 = (short) (bx1 + bw2);
                short iY2 = (short) (ay1 + ah);
                if (iY2 <= (short) (by1 + bh2)) iY2 = (short) (by1 + bh2);

                short iw = (short) (iX2 - iX1);
                short ih = (short) (iY2 - iY1);
                int mergedArea = iw * ih;

                if (mergedArea < bestCost) {
                    pendingShift = true;
                    bestCost = mergedArea;
                    bx = iX1;
                    by = iY1;
                    bw = iw;
                    bh = ih;
                    bi = i2;
                    bk = j2;
                }
            }
        }

        // The chosen union goes to slot bi. If a stored pair won, slot bk receives the new
        // rectangle, so three regions remain either way.
        regionX[bi] = bx;
        regionY[bi] = by;
        regionWidth[bi] = bw;
        regionHeight[bi] = bh;
        regionAreas[bi] = bestCost;

        if (pendingShift) {
            regionX[bk] = x;
            regionY[bk] = y;
            regionWidth[bk] = w;
            regionHeight[bk] = h;
            regionAreas[bk] = w * h;
        }
    }

    public final void setClip(short x, short y, short w, short h) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = w;
        this.clipHeight = h;
    }

    public abstract void blitPart(int id, Surface src,
        short srcX, short srcY, short w, short h, boolean flipH, boolean flipV);

    public abstract void blit(int id, Surface src, short x, short y);

    // Tiles src over the given area, limited to the current clip rectangle.
    public final void paintTiled(Surface src, short tileW, short tileH,
            short pivotX, short pivotY, short offX, short offY,
            short innerW, short innerH,
            short areaX, short areaY, short areaW, short areaH) {
        // The area is relative; adding the origin and intersecting with the clip gives the region
        // to draw. If that region is empty nothing is drawn and skipClip is left as it was.
        short adjX = (short) (areaX + this.originX);
        short adjY = (short) (areaY + this.originY);

        int curClipEndX = this.clipX + this.clipWidth;
        int newClipEndX = adjX + areaW;
        int curClipEndY = this.clipY + this.clipHeight;
        int newClipEndY = adjY + areaH;

        if (this.clipX > adjX) adjX = this.clipX;
        if (this.clipY > adjY) adjY = this.clipY;
        if (curClipEndX < newClipEndX) newClipEndX = curClipEndX;
        if (curClipEndY < newClipEndY) newClipEndY = curClipEndY;

        short drawW = (short) (newClipEndX - adjX);
        short drawH = (short) (newClipEndY - adjY);
        if (drawW <= 0 || drawH <= 0) return;

        // The loop bounds are converted back to relative coordinates. Because the start was
        // clamped up to the area, y - areaY and x - areaX are never negative, so the modulo gives
        // a position within the tile.
        int y = adjY - this.originY;
        int firstX = adjX - this.originX;
        int maxX = firstX + drawW;
        int maxY = (adjY + drawH) - this.originY;

        while (y < maxY) {
            int sliceY = y - areaY;
            // Example: tileH 16, pivotY 4, innerH 8, starting at row 0 of a tile gives offset 0,
            // segH 16, startY 4, shiftY 0 and visibleH 12 capped to 8, so 8 rows are drawn 4 below
            // y. Starting 10 rows in after clipping gives startY 0, shiftY 6 and segHFinal 8 - 6 =
            // 2.
            int offset = sliceY % tileH;
            int sliceEnd = offset + (maxY - y);
            if (sliceEnd > tileH) sliceEnd = tileH;
            int segH = sliceEnd - offset;

            int startY = pivotY - offset;
            if (startY < 0) startY = 0;
            int shiftY = offset - pivotY;
            if (shiftY < 0) shiftY = 0;
            int visibleH = sliceEnd - pivotY;
            if (innerH < visibleH) visibleH = innerH;
            int segHFinal = (visibleH - shiftY);
            if (segHFinal < 0) segHFinal = 0;

            int x = firstX;
            while (x < maxX) {
                // Columns use the same arithmetic with tileW, pivotX, innerW and offX.
                int sliceX = x - areaX;
                int offsetX = sliceX % tileW;
                int sliceEndX = offsetX + (maxX - x);
                if (sliceEndX > tileW) sliceEndX = tileW;
                int segW = sliceEndX - offsetX;

                int startX = pivotX - offsetX;
                if (startX < 0) startX = 0;
                int shiftX = offsetX - pivotX;
                if (shiftX < 0) shiftX = 0;
                int visibleW = sliceEndX - pivotX;
                if (innerW < visibleW) visibleW = innerW;
                int segWFinal = (visibleW - shiftX);
                if (segWFinal < 0) segWFinal = 0;

                // Set before each piece because the whole area already lies inside the clip.
                this.skipClip = true;
                paintClipped(src,
                    (short) (x + startX), (short) (y + startY),
                    (short) (offX + shiftX), (short) (offY + shiftY),
                    (short) segWFinal, (short) segHFinal);

                // Steps by the tile slice (segW), not by the drawn width, so the parts of a tile
                // outside its inner rectangle stay undrawn.
                x += segW;
            }

            y += segH;
        }

        // Restored once every piece is drawn, so later paintClipped calls clip normally.
        this.skipClip = false;
    }


    public void paintAt(Surface src, int x, int y) {

        // Here x and y are absolute, because paintClipped adds back the origin subtracted here.
        short adjX = (short) (x - this.originX);
        short adjY = (short) (y - this.originY);
        paintClipped(src,
            adjX, adjY,
            (short) 0, (short) 0,
            src.clipY, src.clipWidth);

    }

    public final void paintClipped(Surface src, short dx, short dy,
            short sx, short sy, short w, short h) {
        // dx and dy are relative to the origin. Unless skipClip is set, the rectangle is
        // intersected with the clip and the source start moves by the amount trimmed from the left
        // and top. Example: startX 5, w 20, clip starting at 10 and 100 wide gives drawX 10, drawW
        // 15 and a source offset of 5.
        short startX = (short) (dx + this.originX);
        short startY = (short) (dy + this.originY);

        short drawX = startX;
        short drawY = startY;
        short drawW = w;
        short drawH = h;

        if (!this.skipClip) {
            short clipStartX = this.clipX;
            short clipStartY = this.clipY;

            int clipEndX = clipStartX + this.clipWidth;
            int liveEndX = startX + w;
            int clipEndY = clipStartY + this.clipHeight;
            int liveEndY = startY + h;

            if (clipStartX > startX) drawX = clipStartX;
            if (clipStartY > startY) drawY = clipStartY;

            if (clipEndX < liveEndX) liveEndX = clipEndX;
            if (clipEndY < liveEndY) liveEndY = clipEndY;

            drawW = (short) (liveEndX - drawX);
            drawH = (short) (liveEndY - drawY);
        }

        // An empty intersection draws nothing.
        if (drawW <= 0 || drawH <= 0) return;

        int srcOffsetX = drawX - startX;
        int srcOffsetY = drawY - startY;

        // Flags are always 0 on this path.
        paintRect(src, drawX, drawY, sx + srcOffsetX, sy + srcOffsetY, drawW, drawH, (byte) 0);
    }

    public abstract void paintRect(Surface src, int dx, int dy, int sx, int sy, int w, int h, byte flags);

    public abstract Image getImage();

    public abstract short getTileSize(int id);

    public abstract short getFrameValue(int id);

    public abstract int getFrameCount();

    public abstract void load(byte[] data);

    public abstract void configure(short lw, short baseY, short w, short h,
        boolean isWide, int colPad, int rowPad, int lw2);

    public Surface(int lw) {
        if (lw != 2) {
            this.buffer = null;
        }
    }

    public Surface(int[] dims, int id) {
        // dims needs at least three entries; the first two size bounds. The three-slot region
        // arrays match addDirtyRegion's limit, and mergeTolerance takes dims[0].
        this.regionX = new short[3];
        this.regionY = new short[3];
        this.regionWidth = new short[3];
        this.regionHeight = new short[3];
        this.regionAreas = new int[3];

        this.index = -1;
        this.dirty = true;

        this.dimensions = new int[] { dims[0], dims[1], dims[2] };
        this.bounds = GameObject.makeRect((short) 0, (short) 0, (short) dims[0], (short) dims[1]);
        this.mergeTolerance = dims[0];
    }

    public void update() {
    }

    public final void translate(short dx, short dy) {
        // Offsets add up across calls; short arithmetic wraps past 32767.
        this.originX = (short) (this.originX + dx);
        this.originY = (short) (this.originY + dy);
    }

    public short[] regionX;
    public short[] regionY;
    public short[] regionWidth;
    public short[] regionHeight;
    public int[] regionAreas;
    public int regionCount;
    public int mergeTolerance;
    public int index;
    public short[] bounds;
    public boolean dirty;
    public int[] dimensions;
}
