import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite extends Widget
{
    public SequenceSet sequenceSet;
    public SpriteFrame currentSequence;


    public Image frameImage;
    public boolean mirrored;

    public int loadedSequenceId;
    public int frameIndex=0;
    public int frameTicks;
    public short loadFlags = -1;
    public int loadPriority;
    public boolean reversed;


    public final SpriteFrame findSequence(int id)
    {
        int i = 0;
        SpriteFrame seq = null;

        if (sequenceSet != null)
        {
            for (i = 0; i < sequenceSet.frameCount; i++)
            {
                if (sequenceSet.frames[i].sheetWidth == id)
                {
                    seq = sequenceSet.frames[i];

                    break;
                }
            }

            if (seq == null && id > 0 &&
                id >= sequenceSet.frames.length)
            {
                seq = sequenceSet.frames[sequenceSet.frames.length - 1];
            }

            if (seq == null)
            {
                seq = sequenceSet.frames[0];
            }
        }
        
        return seq;
    }

    public final void setSequence(int id, int frameIndex, boolean mirror)
    {
        currentSequence = findSequence(id);

        if (currentSequence != null)
        {
            if (frameIndex == -1)
            {
                if (reversed)
                {
                    frameIndex = 0;
                }
                else
                {
                    frameIndex = currentSequence.layerCount - 1;
                }
            }

            if (loadedSequenceId != currentSequence.sheetWidth || mirrored != mirror)
            {
                frameImage = null;
            }

            if (frameImage == null)
            {
                if (mirror)
                {
                    frameImage = Image.createImage(currentSequence.image, 0, 0, currentSequence.image.getWidth(), currentSequence.image.getHeight(),
                        Sprite.TRANS_MIRROR);
                }
                else
                {
                    frameImage = currentSequence.image;
                }
            }

            loadedSequenceId = currentSequence.sheetWidth;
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
            if (frameIndex >= currentSequence.layerCount)
            {
                frameIndex = currentSequence.layerCount - 1;
            }
            else if (frameIndex < 0)
            {
                frameIndex = 0;
            }

            int m = currentSequence.layers[frameIndex].index;

            frameTicks = currentSequence.layers[frameIndex].size;

            width = currentSequence.tiles[m].cellX << 12;
            height = currentSequence.tiles[m].cellY << 12;
        }
        
        updateBounds();
    }

    public boolean isLooping() { return true; }
    public final int getWidth() { return currentSequence.originX; }
    public final int getHeight() { return currentSequence.originY; }
    public final int getAnchorX() { return currentSequence.cellWidth; }
    public final int getAnchorY() { return currentSequence.cellHeight; }

    public final int getTotalDuration()
    {
        int i = 0;
        int delay = 0;

        if (currentSequence != null)
        {
            for (i = 0; i < currentSequence.layerCount; i++)
            {
                delay += currentSequence.layers[i].size;
            }
        }

        return delay;
    }

    public final void getFrameOffset(int index, int[] offset)
    {
        if (currentSequence != null)
        {
            if (index < currentSequence.padding)
            {
                offset[0] = currentSequence.layers[frameIndex].children[index].cellX;
                offset[1] = currentSequence.layers[frameIndex].children[index].cellY;

                if (mirrored)
                {
                    offset[0] = currentSequence.originX - offset[0];
                }
            }
        }
    }

    public final int getFrameCount()
    {
        if (currentSequence != null)
        {
            return currentSequence.padding;
        }

        return 0;
    }

    public boolean loadResource(int resourceId)
    {
        SequenceSet imgs = null;

        anchorY = resourceId;

        if ((imgs = SequenceSet.acquire(resourceId, loadPriority, false, loadFlags)) != null)
        {
            sequenceSet = imgs;

            setSequence(0, 0, false);
        }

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
        
        SequenceSet.release(sequenceSet);

        sequenceSet = null;
    }

    public void animate(int ticks)
    {
        if (currentSequence != null)
        {
            frameTicks -= ticks;
           
            if (frameTicks <= 0)
            {
                if (reversed)
                {
                    if (frameIndex < currentSequence.layerCount - 1)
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
                        setFrame(currentSequence.layerCount - 1);
                    }
                }
            }
        }
    }

    public void updateBounds()
    {
        if (currentSequence != null)
        {
            int m = currentSequence.layers[frameIndex].index;

            short offX = currentSequence.layers[frameIndex].parent.cellX;
            short offY = currentSequence.layers[frameIndex].parent.cellY;


            if (mirrored)
            {
                screenX = posX - ((currentSequence.tiles[m].cellX - (currentSequence.cellWidth - currentSequence.slots[m].cellX + offX)) << 12);
            }
            else
            {
                screenX = posX - ((currentSequence.cellWidth - currentSequence.slots[m].cellX + offX) << 12);
            }

            screenY = posY - ((currentSequence.cellHeight - currentSequence.slots[m].cellY + offY) << 12);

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
            int m = currentSequence.layers[frameIndex].index;

            if (mirrored)
            {
                offsetX = frameImage.getWidth() - currentSequence.keyframes[m].cellX - currentSequence.tiles[m].cellX;
            }
            else
            {
                offsetX = currentSequence.keyframes[m].cellX;
            }

            offsetY = currentSequence.keyframes[m].cellY;
            offsetX += originX;
            offsetY += originY;

            if (clipWidth == -1)
            {
                clipWidth = currentSequence.tiles[m].cellX;
            }

            if (clipHeight == -1)
            {
                clipHeight = currentSequence.tiles[m].cellY;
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

            g.drawImage(frameImage, clipX - offsetX, clipY - offsetY, Graphics.LEFT | Graphics.TOP);

            g.setClip(oldX, oldY, oldW, oldH);
        }

        super.paint(g, clipX, clipY, clipWidth, clipHeight, originX, originY);
    }
}
