/*
 * Holds a list of child widgets and drives them as one screen. animate advances each child and
 * moves the ones flagged removed into a separate list, while update and paint walk the children in
 * list order. onClose resets and drops everything in both lists. Children are kept in ascending
 * layer order by an in-place quicksort that runs only after addChild has set needsSort. Geometry
 * is held in 20.12 fixed point and shifted right by 12 to get pixels when painting, with each
 * child clipped to this container's bounds.
 */
import javax.microedition.lcdui.Graphics;

public class Scene extends Widget {
	
	////////////////////////////////////////////////////////////////
	// sort algorithm ///////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	
    public final void sortChildren() {
		// With zero or one child there is nothing to order, and needsSort is left unchanged in
		// that case.
		if (children.size <= 1)
			return;
		// needsSort is set only by addChild, so frames with no new child skip the sort.
		if (needsSort) {
			// it needs to be sorted, so use quickSort
			quickSort(0, children.size - 1, children);
			needsSort = false;
		}
    }

    /**
     * Sorts the range origin to pivot inclusive by ascending layer; pivot is the last index of the
     * range, not the pivot value. Widgets with equal layers may end up in any order.
     */
    public final void quickSort( int origin, int pivot, ObjectList elements )
    {
        int start      = origin;
        int end        = pivot;

        // check the base cases--list of zero or one elements is sorted
        if( start >= end )
            return;
        // A two-element range needs one compare and swap, e.g. layers 7 and 3 become 3 and 7.
        if( start == end - 1 )
        {
            if( ((Widget)elements.elements[start]).layer >
					((Widget)elements.elements[end]).layer )
            {
                Object temp = elements.elements[start];
                elements.elements[start] = elements.elements[end];
                elements.elements[end] = temp;
            }
            return;
        }

        // rearrange elements in subvector such that all elements less than or
        // equal to the pivot are in the first part of the sub-vector and the
        // remaining elements are in the second part
		Object pivotItem;

        // The middle element is the pivot, parked at the range end so the scans never move it;
        // e.g. range 2..6 takes index 4.
        pivotItem = elements.elements[( start + end ) >> 1];

        elements.elements[( start + end ) >> 1] = elements.elements[end];
        elements.elements[end] = pivotItem;

        while( start < end )
        {
            // The start < end tests stop the two scans from crossing.
            while( ((Widget)elements.elements[start]).layer <= ((Widget)pivotItem).layer && start < end ) // compare the sort field of two elements
                ++start;

            while( ((Widget)pivotItem).layer <= ((Widget)elements.elements[end]).layer && start < end ) // compare the sort field of two elements
                --end;

            if( start < end )
            {
                // swap elements
                Object temp = elements.elements[start];
                elements.elements[start] = elements.elements[end];
                elements.elements[end] = temp;
            }
        }

        // swap pivot item with first element of the second part
        elements.elements[pivot] = elements.elements[end];
        // The scans stop with start equal to end, so the pivot lands at that meeting index, which
        // is its final place.
        elements.elements[end] = pivotItem;

        // sort each part recursively
        quickSort( origin, start - 1, elements );
        // Both halves exclude the meeting index; empty or single ranges return at the start >= end
        // check.
        quickSort( end + 1, pivot, elements );
    }
	
	////////////////////////////////////////////////////////////////
	// basic container functions ////////////////////////////////////
	////////////////////////////////////////////////////////////////
	
    public final void addChild(Widget child) {
        children.add(child);
        child.parent = this;
        needsSort = true;
    }

    public final void updateChildren() {
        int k;
        int removeIndex;
		Widget c;
		
		// dispose every child, dropping it from the removal list first
		for (k = 0; k < children.size; k++) {
			// A child still listed in removed is dropped from that list first, so the second loop
			// does not reset it twice.
			if ((removeIndex =
					removed.indexOfFrom((c = (Widget)children.elements[k]), 0)) != -1) {
				removed.removeAt(removeIndex);
			}
			c.reset();
		}
		children.clear();
		for (k = 0; k < removed.size; k++) {
			(c = (Widget)removed.elements[k]).reset();
		}
        removed.clear();
    }
	
	////////////////////////////////////////////////////////////////
	// public fields ////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	
	public int height;
	public int width;
	
	/**
	 * Takes corners in 20.12 fixed point. Width and height are the corner differences, and
	 * screenBounds is that size placed at posX, posY; e.g. x2 983040 gives width 983040, which is
	 * 240 pixels.
	 */
	public final void setBounds(int x1, int y1, int x2, int y2) {
		bounds[0] = x1;
		bounds[1] = y1;
		bounds[2] = x2;
		bounds[3] = y2;
		width = x2 - x1;
		height = y2 - y1;
		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + width;
		screenBounds[3] = screenBounds[1] + height;
	}

	public Widget leftKeyLabel;
	public Widget rightKeyLabel;

	public ObjectList children;
	public int[] bounds;
	public int screenBounds[];
	public boolean needsSort;
	public ObjectList removed;
	
	/*
	 * Creates a container covering the whole screen, in 20.12 fixed point.
	 */
	public Scene() {
		children = new ObjectList();
		removed = new ObjectList();
		bounds = new int[4];
		screenBounds = new int[4];
		// Shifting the screen size left by 12 turns pixels into 20.12 values, e.g. 176 becomes
		// 720896.
		setBounds(0, 0, (GameApp.instance.screenWidth << 12), (GameApp.instance.screenHeight << 12));
		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + width;
		screenBounds[3] = screenBounds[1] + height;
	}

	////////////////////////////////////////////////////////////////
	// override //////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////

	public void update() {
		int k;
		Widget c;
		
		for (k = 0; k < children.size; k++)
			(c = (Widget)children.elements[k]).update();
	}

	public int onClose() {
		updateChildren();
		return 0;
	}

	public int onLoaded() {
		return 0;
	}

	public void onUncovered() {
	}

	public int loadStep(int pass) {
		return 100;
	}

	public void onCovered() {
	}

	public void onReset() {
	}

	public void paint(Graphics g) {
		int k;
		int drawX;
		int drawY;
		int drawWidth;
		int drawHeight;
		int sourceX;
		int sourceY;
		int _mod_;
		Widget c;
		
		for (k = 0; k < children.size; k++) {
			if (!(c = (Widget)children.elements[k]).enabled)
				continue;
			// The child's edges screenX..right and screenY..bottom are turned into pixels and made
			// relative to this scene's position.
			sourceX = c.screenX;
			sourceY = c.screenY;
			drawWidth = c.right;
			drawHeight = c.bottom;
			sourceX >>= 12;
			sourceY >>= 12;
			drawWidth >>= 12;
			drawHeight >>= 12;
			_mod_ = posX >> 12;
			sourceX -= _mod_;
			drawWidth -= _mod_;
			_mod_ = posY >> 12;
			sourceY -= _mod_;
			drawHeight -= _mod_;
			// Clipping raises the left and top edges or lowers the right and bottom ones. A child
			// spanning -5 to 30 pixels with bounds starting at 0 is drawn from 0 with a source
			// offset of 5.
			drawX = sourceX;
			drawY = sourceY;
			// clip the child to this container's bounds
			if (drawX < (bounds[0] >> 12))
				drawX = bounds[0] >> 12;
			if (drawY < (bounds[1] >> 12))
				drawY = bounds[1] >> 12;
			if (drawWidth > (bounds[2] >> 12))
				drawWidth = bounds[2] >> 12;
			if (drawHeight > (bounds[3] >> 12))
				drawHeight = bounds[3] >> 12;
			// A child wholly outside the bounds has no area left and is skipped.
			if (!(drawX < drawWidth && drawY < drawHeight))
				continue;
			c.paint(g, drawX, drawY, drawWidth - drawX, drawHeight - drawY,
					drawX - sourceX, drawY - sourceY);
		}
	}

	public void paintLoading(Graphics g, int layer) {
	}
	
	public static boolean isPaused() {
		return false;
	}	

	public static boolean isDragging() {
		return false;
	}

	public void handleKeys() {
	}

	public void animate(int delta) {
		int k;
		Widget c;
		
		screenBounds[0] = posX;
		screenBounds[1] = posY;
		screenBounds[2] = screenBounds[0] + width;
		screenBounds[3] = screenBounds[1] + height;
		// Children animate before the removal scan, so a child that flags itself removed this
		// frame leaves the list in the same call.
		for (k = 0; k < children.size; k++)
			(c = (Widget)children.elements[k]).animate(delta);
		// move children marked for removal to the removal list
		for (k = children.size - 1; k >= 0; k--) {
			// Scanning from the end keeps removeAt from shifting unvisited entries. The flag is
			// cleared and the widget waits in removed until updateChildren resets it.
			if ((c = (Widget)children.elements[k]).removed) {
				c.removed = false;
				children.removeAt(k);
				removed.add(c);
			}
		}
	}
	
	public final void paint(Graphics g, int x, int y, int w, int h,
			int offsetX, int offsetY) {
	}
}
