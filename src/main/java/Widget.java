/*
 * Holds a fixed-point position and size for a scene element, and keeps the derived edges in step
 * through setPosition. It marks its parent for re-sorting when its layer changes, and most of its
 * methods are empty hooks for subclasses.
 */
import javax.microedition.lcdui.Graphics;

public class Widget 
{
        public int posX;
	public int posY;
	public boolean enabled = true;
	public int right;
	public int bottom;
	public int layer;
	public boolean removed;
	public int screenX;
	public int screenY;
	public int tag;
	public int layoutId;
	public int spriteId;
	public int width;
	public int height;
	public Scene parent;
	public boolean showBounds;

	public void update()
	{
	}

	public void paint(Graphics g, int v, int x, int y, int w, int v2, int v3)
	{
		if(showBounds)
		{
			// coordinates are fixed-point with 12 fractional bits
			int left = screenX >> 12;
			int top = screenY >> 12;
			if(parent != null)
			{
				// Subtracting the parent's position draws relative to the parent; screenX 40960
				// with parent posX 8192 gives 10 - 2 = 8.
				left -= parent.posX >> 12;
				top -= parent.posY >> 12;
			}
			g.setColor(16711935);
			g.drawRect(left, top, (width >> 12) - 1, (height >> 12) - 1);
		}
	}

	public final void setLayer( int req )
	{
		// The parent is flagged only when the layer actually changes.
		if( parent != null && layer != req )
			parent.needsSort = true;
		layer = req;
	}

	public final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
		updateBounds();
	}

	public void updateBounds()
	{
		screenX = posX;
		screenY = posY;
		right = posX + width;
		bottom = posY + height;
	}

	public void animate( int x )
	{
	}

	public void reset()
	{

	}

	public boolean loadResource( int x )
	{
		return true;
	}
}
