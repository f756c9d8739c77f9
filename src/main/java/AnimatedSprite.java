/*
 * Plays frame animations from a shared SequenceSet as a Widget. loadResource acquires the set and
 * selects sequence 0. setSequence picks a sequence and caches its sheet image, mirrored if asked,
 * and setFrame loads a frame's duration and cell size. animate counts ticks down to step through
 * frames. Positions and sizes are 12-bit fixed point (pixels << 12); updateBounds turns posX/posY
 * and the frame's anchors into screen bounds, and paint clips to the current cell and draws the
 * whole sheet offset so only that cell shows. animate and the cell drawing in paint do nothing
 * until a sequence is selected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite extends Widget
{
    public SequenceSet sequenceSet;
    public AnimationSequence currentSequence;


    public Image frameImage;
    public boolean mirrored;

    public int loadedSequenceId;
    public int frameIndex=0;
    public int frameTicks;
    public short loadFlags = -1;
    public int loadPriority;
    public boolean reversed;


    /**
     * Searches linearly by sequenceId, not by array position. A miss falls back by range: an id
     * past the array's length gets the last sequence, and any other miss gets the first. For
     * example, with 4 sequences a missing id 9 yields sequences[3] and a missing id 2 yields
     * sequences[0]. Returns null only when no set is loaded.
     */
    public final AnimationSequence findSequence(int id)
    {
        int i = 0;
        AnimationSequence seq = null;

        if (sequenceSet != null)
        {
            for (i = 0; i < sequenceSet.sequenceCount; i++)
            {
                if (sequenceSet.sequences[i].sequenceId == id)
                {
                    seq = sequenceSet.sequences[i];

                    break;
                }
            }

            if (seq == null && id > 0 &&
                id >= sequenceSet.sequences.length)
            {
                seq = sequenceSet.sequences[sequenceSet.sequences.length - 1];
            }

            if (seq == null)
            {
                seq = sequenceSet.sequences[0];
            }
        }
        
        return seq;
    }

    public final void setSequence(int id, int frameIndex, boolean mirror)
    {
        currentSequence = findSequence(id);

        if (currentSequence != null)
        {
            // -1 means the frame that playback starts from. animate steps upward when reversed is
            // set and downward otherwise, so reversed starts at 0 and the default starts at the
            // last frame.
            if (frameIndex == -1)
            {
                if (reversed)
                {
                    frameIndex = 0;
                }
                else
                {
                    frameIndex = currentSequence.numFrames - 1;
                }
            }

            // The sheet image is rebuilt only when the sequence or the mirror flag changes, so
            // reselecting the same sequence keeps the existing, possibly mirrored, copy.
            if (loadedSequenceId != currentSequence.sequenceId || mirrored != mirror)
            {
                frameImage = null;
            }

            if (frameImage == null)
            {
                if (mirror)
                {
                    // Builds a horizontally mirrored copy of the whole sheet; paint then measures
                    // cell positions from the sheet's right edge.
                    frameImage = Image.createImage(currentSequence.image, 0, 0, currentSequence.image.getWidth(), currentSequence.image.getHeight(),
                        Sprite.TRANS_MIRROR);
                }
                else
                {
                    frameImage = currentSequence.image;
                }
            }

            loadedSequenceId = currentSequence.sequenceId;
            this.frameIndex = -1;
            mirrored = mirror;

            setFrame(frameIndex);
        }
    }

    public final void setFrame(int index)
    {
        frameIndex = index;

        if (currentSequence != null)
        {
            // Clamps the index into 0..numFrames-1, so callers may pass an out-of-range value such
            // as numFrames or -1.
            if (frameIndex >= currentSequence.numFrames)
            {
                frameIndex = currentSequence.numFrames - 1;
            }
            else if (frameIndex < 0)
            {
                frameIndex = 0;
            }

            int m = currentSequence.frameList[frameIndex].cellIndex;

            // Restarts the frame's countdown from its full duration; animate subtracts elapsed
            // ticks from this.
            frameTicks = currentSequence.frameList[frameIndex].durationMs;

            // A 16-pixel-wide cell gives width 16 << 12 = 65536.
            width = currentSequence.cellSizes[m].cellX << 12;
            height = currentSequence.cellSizes[m].cellY << 12;
        }
        
        updateBounds();
    }

    public boolean isLooping() { return true; }
    public final int getWidth() { return currentSequence.boxWidth; }
    public final int getHeight() { return currentSequence.boxHeight; }
    public final int getAnchorX() { return currentSequence.boxAnchorX; }
    public final int getAnchorY() { return currentSequence.boxAnchorY; }

    public final int getTotalDuration()
    {
        int i = 0;
        int delay = 0;

        if (currentSequence != null)
        {
            for (i = 0; i < currentSequence.numFrames; i++)
            {
                delay += currentSequence.frameList[i].durationMs;
            }
        }

        return delay;
    }

    public final void getFrameOffset(int index, int[] offset)
    {
        if (currentSequence != null)
        {
            // With no sequence, or an index not below pointCount, offset keeps whatever the caller
            // put there.
            if (index < currentSequence.pointCount)
            {
                offset[0] = currentSequence.frameList[frameIndex].attachPoints[index].cellX;
                offset[1] = currentSequence.frameList[frameIndex].attachPoints[index].cellY;

                // Mirroring reflects the point across the frame box: with boxWidth 40, an x of 10
                // becomes 30.
                if (mirrored)
                {
                    offset[0] = currentSequence.boxWidth - offset[0];
                }
            }
        }
    }

    public final int getFrameCount()
    {
        if (currentSequence != null)
        {
            return currentSequence.pointCount;
        }

        return 0;
    }

    public boolean loadResource(int resourceId)
    {
        SequenceSet imgs = null;

        spriteId = resourceId;

        if ((imgs = SequenceSet.acquire(resourceId, loadPriority, false, loadFlags)) != null)
        {
            sequenceSet = imgs;

            setSequence(0, 0, false);
        }

        // A failed acquire keeps the previous sequenceSet, so this still returns true when an
        // earlier load succeeded.
        if (sequenceSet != null)
        {
            return true;
        }

        return false;
    }

    public final void reset()
    {
        if (sequenceSet == null)
        {
            return;
        }
        
        // Hands the set back to SequenceSet; currentSequence and frameImage are not cleared here.
        SequenceSet.release(sequenceSet);

        sequenceSet = null;
    }

    public void animate(int ticks)
    {
        if (currentSequence != null)
        {
            frameTicks -= ticks;
           
            // Overshoot is dropped because setFrame reloads the full duration: with 30 ticks left,
            // animate(50) still gives the next frame its whole duration, not 20 less. At the last
            // frame of a non-looping sequence, frameTicks stays at or below zero and the frame
            // holds.
            if (frameTicks <= 0)
            {
                if (reversed)
                {
                    if (frameIndex < currentSequence.numFrames - 1)
                    {
                        setFrame(frameIndex + 1);
                    }
                    else if (isLooping())
                    {
                        setFrame(0);
                    }
                }
                else
                {
                    if (frameIndex > 0)
                    {
                        setFrame(frameIndex - 1);
                    }
                    else if (isLooping())
                    {
                        setFrame(currentSequence.numFrames - 1);
                    }
                }
            }
        }
    }

    public void updateBounds()
    {
        if (currentSequence != null)
        {
            int m = currentSequence.frameList[frameIndex].cellIndex;

            short offX = currentSequence.frameList[frameIndex].drawOffset.cellX;
            short offY = currentSequence.frameList[frameIndex].drawOffset.cellY;


            // Places the frame so its anchor lands on posX/posY. The unmirrored shift is
            // boxAnchorX - cellAnchor.x + drawOffset.x pixels, e.g. 20 - 5 + 2 = 17, so screenX =
            // posX - (17 << 12). When mirrored, the shift is taken from the cell's other edge:
            // with a 30-pixel cell, 30 - 17 = 13.
            if (mirrored)
            {
                screenX = posX - ((currentSequence.cellSizes[m].cellX - (currentSequence.boxAnchorX - currentSequence.cellAnchors[m].cellX + offX)) << 12);
            }
            else
            {
                screenX = posX - ((currentSequence.boxAnchorX - currentSequence.cellAnchors[m].cellX + offX) << 12);
            }

            screenY = posY - ((currentSequence.boxAnchorY - currentSequence.cellAnchors[m].cellY + offY) << 12);

            this.right = screenX + width;
            this.bottom = screenY + height;
        }
        else
        {
            super.updateBounds();
        }
    }

    public final void paint(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY)
    {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();

        int offsetX = 0;
        int offsetY = 0;

        if (currentSequence != null && frameImage != null)
        {
            int m = currentSequence.frameList[frameIndex].cellIndex;

            // In the mirrored sheet a cell's left edge moves to sheetWidth - x - cellWidth: a
            // 20-pixel cell at x 10 on a 100-pixel sheet starts at 70.
            if (mirrored)
            {
                offsetX = frameImage.getWidth() - currentSequence.cellPositions[m].cellX - currentSequence.cellSizes[m].cellX;
            }
            else
            {
                offsetX = currentSequence.cellPositions[m].cellX;
            }

            offsetY = currentSequence.cellPositions[m].cellY;
            offsetX += originX;
            offsetY += originY;

            // -1 for either clip size means the current cell's size is used.
            if (clipWidth == -1)
            {
                clipWidth = currentSequence.cellSizes[m].cellX;
            }

            if (clipHeight == -1)
            {
                clipHeight = currentSequence.cellSizes[m].cellY;
            }

            int vx = clipX;
            int vy = clipY;
            int vw = clipWidth;
            int vh = clipHeight;

            if (originY < 0)
            {
                vh += originY;
            }

            g.setClip(vx, vy, vw, vh);

            // The cell's top-left lands at (clipX - originX, clipY - originY) while the clip
            // window starts at (clipX, clipY), so origin values shift the cell up and left under
            // that window. The saved clip is restored right after.
            g.drawImage(frameImage, clipX - offsetX, clipY - offsetY, Graphics.LEFT | Graphics.TOP);

            g.setClip(oldX, oldY, oldW, oldH);
        }

        super.paint(g, clipX, clipY, clipWidth, clipHeight, originX, originY);
    }
}
