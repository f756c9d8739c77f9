/**
 * Container widget whose behaviour is chosen by the kind stored in flags: a selectable list, a
 * button, a plain group, or a scroller for any other value. Children form a singly linked list
 * through next, which paint walks in order. List and scroller kinds also hold an items array, a
 * cursor frame whose offset is moved to bring items into view, and optional prev/next arrow
 * buttons that updateArrows enables. Bundle reads must follow the stream order: readBase reads the
 * frame and children, and readBody adds the scrolling parts, then calls relayout. Movement keys go
 * through handleKey to scroll, then selectIndex, then cursor.centerOn and updateArrows, and state
 * changes are broadcast through sendEvent with negative codes.
 */
public class WidgetGroup extends BaseWidget
{
	public static final byte KIND_LIST               =0;
	public static final byte KIND_BUTTON             =1;
	public static final byte KIND_GROUP              =2;
	public static final byte KIND_SCROLLER           =3;
	
	//geometry
	public WidgetGroup cursor;
	/**
	 * The arrow buttons, if present, are always read and used as a pair, and code checks only
	 * prevButton for null.
	 */
	public WidgetGroup nextButton,prevButton;
	
	//geometry editors
	public short offsetX,offsetY;
	/**
	 * When set, paint limits children to this frame's visible area.
	 */
	public boolean clipped;
	public byte anchor;
	
	//state
	public int count,capacity;
	/**
	 * items has room for capacity entries, and only the first count of them are filled.
	 */
	public boolean vertical,enabled,looping,wrap;
	
	//scrollable mode
	public BaseWidget[] items;
	public BaseWidget firstChild;
	public BaseWidget lastChild;
	/**
	 * -1 means no selection. lastSelected holds the last index committed by selectIndex, and
	 * scroll uses it to undo an unnotified scroll before a notified one.
	 */
	public int selected,lastSelected;
	
	//button mode
	public BaseWidget alternate;
	/**
	 * key is compared with a key event's type so that an item can be chosen directly; alternate is
	 * the active child of an enabled button.
	 */
	public byte key,action;
	
	//type information
	public byte flags;
	
	//constructor
	public WidgetGroup(int kind)
	{
		this.flags=(byte)kind;
		switch (kind)
		{
		case KIND_LIST: anchor=-1; items=null; vertical=true; selected=-1; lastSelected=-1; looping=true; vertical=false; break;
		case KIND_BUTTON: anchor=-1; key=-1; break;
		case KIND_GROUP: anchor=-1; break;
		// Covers KIND_SCROLLER and any other value.
		default: anchor=-1; items=null; vertical=true; break;
		}
	}
	
	//readers
	public void read(Bundle s)
	{
		switch (flags)
		{
		case KIND_LIST:
			{
				readBody(s);
				int st=s.readInt();
				looping=s.readBoolean();
				wrap=s.readBoolean();
				// A negative stored index leaves the list unselected; select does not refocus.
				if (st>=0) select(st);
			}
			break;
		
		case KIND_BUTTON:
			readBase(s);
			alternate=(BaseWidget) s.readObject((byte)-57,true,false);
			enabled=s.readBoolean();
			vertical=s.readBoolean();
			wrap=s.readBoolean();
			key=s.readByte();
			action=s.readByte();
			break;
		
		case KIND_GROUP:
			readBase(s);
			break;
		
		default:
			readBody(s);
			break;
		}
	}
	
	
	public final void setVisibleAll(boolean mode)
	{
		super.setVisibleState(mode);
		
		BaseWidget c=firstChild;
		while (c!=null)
		{
			c.setVisibleState(mode);
			c=c.next;
		}
		
		// Sends code -123 with 1 for visible and 0 for hidden, after the children are updated.
		sendEvent(this,-123,mode?1:0);
	}
	
	public final void handleMessage(int message,boolean originator,AnimNode m)
	{
		if (originator)
		{
			switch (message)
			{
				// Moves the frame to m's rectangle and shifts the offset by the same amount so the
				// content stays put on screen. For example, if x goes from 10 to 4, then dx is 6
				// and offsetX goes from 0 to -6, and the draw origin x-offsetX stays at 10.
				case 13:
					{
						short[] temp=m.getRect();
						int dx=this.x-temp[0];
						int dy=this.y-temp[1];
						setBounds(temp[0],temp[1],temp[2],temp[3]);
						translate((short)-dx,(short)-dy);
					}
					return;				
			}
		}
		else
		{
			switch (message)
			{
				// In the other direction, this frame pushes its own rectangle to m.
				case 13:
					m.setTargetRect(this.x,this.y,this.width,this.height);
					return;
			}
		}
		super.handleCommand(message,originator,m);
	}
	
	public final void handleCommand(int message,boolean originator,AnimNode m)
	{
		handleMessage(message,originator,m);
	}
	
	/**
	 * index must be less than the number of children, or the walk dereferences null.
	 */
	public final BaseWidget child(int index)
	{
		BaseWidget c=firstChild;
		for (int i=0;i<index;i++) c=c.next;
		return c;
	}
	
	public final WidgetGroup item(int index)
	{
		return (WidgetGroup) items[index];
	}
	
	public final void appendChild(BaseWidget c)
	{
		BaseWidget last=lastChild;
		// Clears next so the appended child becomes the tail.
		c.next=null;
		
		if (last!=null) last.next=c; else firstChild=c;
		lastChild=c;
		c.repaint();
	}
	
	public final void removeChild(BaseWidget p)
	{
		BaseWidget prev=null;
		BaseWidget cur;
		
		BaseWidget next=p.next;
		cur=firstChild;
		while ((cur!=null)&&(p!=cur))
		{
			prev=cur;
			cur=cur.next;
		}
		
		// Removing the tail makes its predecessor the new tail, or null if it was the only child.
		if (next==null) lastChild=prev;
		if (prev!=null) prev.next=next; else firstChild=next;
		p.next=null;
		p.repaint();
	}
	
	/**
	 * Children painted later draw on top, so moving a child to the end brings it to the front;
	 * with zero or one child nothing moves.
	 */
	public final void attachChild(BaseWidget p)
	{
		//move the child to the end of the child list
		if (lastChild!=firstChild)
		{
			removeChild(p);
			appendChild(p);
		}
	}
	
	/**
	 * The offset is the scroll position: paint draws children at x-offsetX, so a larger offset
	 * moves content left or up.
	 */
	public final void translate(short dx,short dy)
	{
		offsetX+=dx;
		offsetY+=dy;
		super.repaint();
	}
	
	public final void paintChildren(Surface m)
	{
		BaseWidget c=firstChild;
		while (c!=null)
		{
			if (c.visible) c.paint(m);
			c=c.next;
		}
	}
	
	public void paint(Surface m)
	{
		short ox=(short)(x-offsetX);
		short oy=(short)(y-offsetY);
		m.translate(ox,oy);
		
		// The clip is converted into this frame's content coordinates, where the visible area
		// spans offsetX to offsetX+width. For example, with offsetX 20, width 100 and a clip of
		// 0..240, the result is 20..120.
		if (clipped)
		{
			short curx=(short)(m.clipX-m.originX);
			short cury=(short)(m.clipY-m.originY);
			short curw=m.clipWidth;
			short curh=m.clipHeight;
			int rightX=curx+curw;
			int bottomY=cury+curh;
			
			int x2=offsetX+width;
			int y2=offsetY+height;
			
			// intersect the current clip with the frame's visible area
			short xmax=offsetX; if (curx>offsetX) xmax=curx;
			short ymax=offsetY; if (cury>offsetY) ymax=cury;
			int x2min=x2; if (rightX<x2) x2min=rightX;
			int y2min=y2; if (bottomY<y2) y2min=bottomY;
			
			short w=(short)(x2min-xmax);
			short h=(short)(y2min-ymax);
			
			// An empty intersection skips painting the children entirely; otherwise the clip is
			// restored afterwards.
			if ((w>0)&&(h>0))
			{
				m.setRelativeClip(xmax,ymax,w,h);
				paintChildren(m);
				m.setRelativeClip(curx,cury,curw,curh);
			}
				 
		}
		else paintChildren(m);
		
		// Undoes the translation so that siblings paint in the parent's coordinates.
		m.translate((short)-ox,(short)-oy);
	}
	
	public final BaseWidget getActiveChild()
	{
		BaseWidget p=this;
		switch (flags)
		{
		
		case KIND_LIST: 
			// A list reports the active child of its selected item rather than itself.
			if (selected!=-1) p=items[selected].getActiveChild();
			break;
			
		case KIND_BUTTON:
			if ((enabled)&&(alternate!=null)) p=alternate;
			break;
		
		default:
			p=super.getActiveChild();
			break;
		}
		
		return p;
	}
	
	public final BaseWidget firstVisibleItem()
	{
		BaseWidget[] items=this.items;
		int num=this.count;
		BaseWidget p2;
		
		// Returns the first visible item whose parent lies inside the cursor frame, falling back
		// to items[0], so count must be above zero.
		for (int i=0;i<num;i++) if (items[i].visible)
		{
			p2=(BaseWidget) items[i].parent;
			if (cursor.contains(p2)) return items[i];
		}
		
		return items[0];
	}
	
	public final BaseWidget lastVisibleItem()
	{
		BaseWidget[] items=this.items;
		int num=this.count;
		BaseWidget p2;
		// Mirrors firstVisibleItem from the end; it too needs count above zero.
		for (int i=num-1;i>=0;i--) if (items[i].visible)
		{
			p2=(BaseWidget) items[i].parent;
			if (cursor.contains(p2)) return items[i];
		}
		
		return items[num-1];
	}
	
	public boolean handleEvent(BaseWidget source,int key,int eventType)
	{
		switch (flags)
		{
		case KIND_BUTTON: return handleSoftKey(source,key,eventType);
		case KIND_LIST: return handleKey(source,key,eventType);
		case KIND_GROUP: return super.handleEvent(source,key,eventType);
		}
		
		return handleKey(source,key,eventType);
	}
	
	public final boolean handleKey(BaseWidget source,int key,int eventType)
	{
		if (key==-115) 
		{
			relayout(); // pack 
			return true;
		}
		
		if (key==-128) 
		{
			if (this.prevButton!=null)
			{
				this.prevButton.setVertical(eventType!=0);
				this.nextButton.setVertical(eventType!=0);
			}
			return false;
		}
		
		// Keys -122 to -120 move the selection. A vertical list reacts to event types 1 and 2 and
		// a horizontal one to 3 and 4, but only key -120 actually scrolls, and the others just set
		// the wrap flag of the arrow button.
		if ((key>=-122)&&(key<=-120))
		{
			int delta=0;
			if (vertical)  
			{
				if (eventType==1) delta=-1;
				else if (eventType==2) delta= 1;
			}
			else
			{
				if (eventType==3) delta=-1;
				else if (eventType==4) delta= 1;				
			}
			
			if (delta!=0)
			{
				if (count<=0) return true;
				
				if (this.prevButton!=null)
				{
					// A forward step sets the wrap flag of prevButton, and a backward one that of
					// nextButton, to false for key -122 and true otherwise.
					WidgetGroup p=(delta==1?prevButton:nextButton);
					p.setWrap(key!=(-(772-651+1)));
				}
				
				if (key==-120) scroll(delta,true);
				
				return true;
			}
			
			// jump to other selection if any
			boolean b=(key!=(-(772-651+1)));
			
			boolean scrolled=false;
			if (flags!=KIND_SCROLLER)
			{
				for (int i=0;i<count;i++)
				{
					WidgetGroup p=(WidgetGroup) items[i];
					// While looping, only enabled items can be picked by their key; without
					// looping, any item can.
					if ((p.enabled)||(!this.looping))
					{
						if (eventType==p.key)
						{
							selectIndex(i,true);
							p.setWrap(b);
							scrolled=true;
							break;
						}
					}
				}
			}
			
			if (scrolled) 
			{
				return true;
			}
		}
		
		return super.handleEvent(source,key,eventType);
	}
	
	public final boolean handleSoftKey(BaseWidget source,int key,int eventType)
	{
		boolean consumed=false;
		// The range -122..-120 is the same one handleKey checks. Event type 5 sets this button's
		// own wrap flag and consumes the event.
		if ((key>=(-(772-651+1)))&&(key<=(-(770-651+1))))
		{
			if (eventType==5)
			{
				consumed=true;
				this.setWrap(key!=(-(772-651+1)));
			}
		}
		
		if (!consumed)
		{
			return super.handleEvent(source,key,eventType);
		}
		else return true;
	}
	
	public final void readBase(Bundle s)
	{
		super.read(s);
		offsetX=s.readShort();
		offsetY=s.readShort();
		clipped=s.readBoolean();
		anchor=s.readByte();
		
		short num=s.readShort();
		// Each child read is attached to this frame through setParent.
		for (int i=0;i<num;i++)
		{	
			BaseWidget w=(BaseWidget) s.readObject((byte)-57,true,false);
			w.setParent(this);
		}
	}
	
	public final void readBody(Bundle s)
	{
		readBase(s);
		prevButton=(WidgetGroup) s.readObject((byte)20,true,false);
		nextButton=(WidgetGroup) s.readObject((byte)20,true,false);
		cursor=(WidgetGroup) s.readObject((byte)1,true,false);
		vertical=s.readBoolean();
		enabled=s.readBoolean();
		count=s.readInt();
		capacity=s.readInt();
		// The array is sized to capacity and count entries are read into it, so count must not
		// exceed capacity. relayout needs cursor, which is already read by then.
		items=new BaseWidget[capacity];
		
		for (int i=0;i<count;i++)
		{
			BaseWidget w=(BaseWidget) s.readObject((byte)-57,true,false);
			items[i]=w;
		}
		
		relayout();
	}
	
	public final void setOffset(short x,short y)
	{
		offsetX=x;
		offsetY=y;
		super.repaint();
	}
	
	public final void computeOffset(short[] out,BaseWidget target,boolean alignEnd)
	{
		int dx=0,dy=0;
		int x1=0,y1=0,x2,y2;
		int npx=0;
		int npy=0;
		// This frame must be an ancestor of the target; if it is not, the walk reaches null and
		// the result is (0,0).
		WidgetGroup p=target.parent;

		// accumulate the scrolled positions of the frames between the target and this frame
		while ((p!=null)&&(p!=this))
		{
			npx+=p.x-p.offsetX;
			npy+=p.y-p.offsetY;
			
			p=p.parent;
		}		
		
		if (p==null) 
		{
			out[0]=0; out[1]=0; return; 
		}
		
		// x1 is the target's left edge relative to the visible area, and x2 is how far its right
		// edge runs past the area's right edge.
		x1=npx+target.x-offsetX;
		y1=npy+target.y-offsetY;
		x2=x1+target.width-width;
		y2=y1+target.height-height;
		boolean xscroll=(target.width>width);
		boolean yscroll=(target.height>height);				
		
		if (xscroll)
		{
			if (alignEnd) dx=x2;
			else dx=x1;
		}
		else
		{
			// A target that fits scrolls only as far as needed, and it cannot be past both edges
			// at once. For example, with width 100, offset 0, target x 150 and width 30, x1 is 150
			// and x2 is 80, so dx is 80 and the target ends at 70..100. A (0,0) result means the
			// target is already fully visible.
			if (x1<0) dx=x1;
			if (x2>0) dx=x2;
		}		

		if (yscroll)
		{
			if (alignEnd) dy=y2;
			else dy=y1;
		}
		else
		{
			if (y1<0) dy=y1;
			if (y2>0) dy=y2;
		}
		
		out[0]=(short)dx;
		out[1]=(short)dy;
	}
	
	/**
	 * Scrolls by computeOffset's result rather than centring; alignEnd chooses which edge of a
	 * target larger than the view stays visible.
	 */
	public final void centerOn(BaseWidget target,boolean alignEnd)
	{
		short t[]=new short[2];
		this.computeOffset(t,target,alignEnd);
		translate(t[0],t[1]);
	}
	
	public final void updateArrows()
	{
		if (this.flags!=KIND_SCROLLER)
		{
		
			if (this.prevButton!=null)
			{
				if (!this.wrap)
				{
					WidgetGroup p;
					int scrollIndex=selected;
					int i,j;
					int minindex=-1,maxindex=-1;
					
					// Scans from both ends at once for the first and last enabled items. For
					// example, with 5 items where 0 and 4 are disabled, minindex is 1 and maxindex
					// is 3, so a selection at 3 disables prevButton and leaves nextButton enabled.
					i=0; j=count-1;
					while (i<count)
					{
						// test the minimum index
						if (minindex==-1)
						{
							p=(WidgetGroup) items[i];
							if (p.enabled) { minindex=i; }
						}
						
						// test the maximum index
						if (maxindex==-1)
						{
							p=(WidgetGroup) items[j];
							if (p.enabled) { maxindex=j; }
						}
						
						// stop once both ends are known
						if (minindex>=0) 
						{
							if ((maxindex>=0)) break;
						}
						
						i++; j--;
					}
					
					this.prevButton.setEnabled(scrollIndex<maxindex);
					this.nextButton.setEnabled(scrollIndex>minindex);
				}
				else
				{
					this.prevButton.setEnabled(true);
					this.nextButton.setEnabled(true);
				}
			}		
		}
		else
		{
			// nextButton is enabled while the first visible item still lies above the view, and
			// prevButton while the last one lies below it.
			if (this.prevButton!=null) if (count>0)
			{
				short t[]=new short[2];
				this.cursor.computeOffset(t,firstVisibleItem(),false);
				nextButton.setEnabled(t[1]<0);
				
				this.cursor.computeOffset(t,lastVisibleItem(),true);
				prevButton.setEnabled(t[1]>0);
			}
		}
	}
	
	public final void scroll(int delta,boolean notify)
	{
		if (flags!=KIND_SCROLLER)
		{
			int oldIndex=selected;
			int newIndex=oldIndex;
			int num=count;
			boolean b1=wrap;
			boolean b=looping;
			
			do
			{
				newIndex+=delta;
				int unwrapped=newIndex;
				
				// Indexes wrap around both ends. With wrap set, stepping stops on returning to the
				// start index, which ends the loop even when no item is enabled.
				if (newIndex<0) newIndex=num-1;
				if (newIndex>=num) newIndex=0;				
			
				if (b1)
				{
					if (newIndex==oldIndex) break;
				}
				else if (newIndex!=unwrapped)
				{
					// Without wrap, stepping past an end steps back, so with 4 items, selected 3
					// and delta 1 the selection stays at 3. While looping, a disabled item there
					// keeps the current selection.
					newIndex=unwrapped-delta;
					if (newIndex<0) break;	// no selection to step back to
					if (b) if (!((WidgetGroup) items[newIndex]).enabled) newIndex=selected;
					break;
				}
				
			} while ((b)&&(!((WidgetGroup) items[newIndex]).enabled));
			
			if (notify)
			{
				// An unnotified scroll changes only selected; this restores the committed index
				// first so that selectIndex sees a real change.
				if (lastSelected!=selected) selected=lastSelected;
				selectIndex(newIndex,true);		
				
				sendEvent(this,-112,0);
			}
			else selected=newIndex;
		}
		else
		{
			int i,num=count;
			int index=-1;
			BaseWidget[] items=this.items;
			
			short t[]=new short[2];
			
			// Scrolling forward picks the first visible item that runs below the view, and
			// scrolling back picks the last visible item that runs above it.
			if (delta==1)
			{
				for (i=0;i<num;i++)
				{
					this.cursor.computeOffset(t,items[i],true);
					if ((t[1]>0)&&(items[i].visible)) { index=i; break; }
				}
			}
			else
			{
				for (i=num-1;i>=0;i--)
				{
					this.cursor.computeOffset(t,items[i],false);
					if ((t[1]<0)&&(items[i].visible)) { index=i; break; }
				}
			}
			
			if (index>=0)
			{
				BaseWidget child=items[index];
				boolean lineScroll=false;
				if (child instanceof Label)
				{
					int m=((Label) child).mode;
					// Follows the mode chain through defaultBytes until it reaches 1 (scroll by
					// line) or -1 (scroll to the item), so every chain must reach one of the two.
					for (;;)
					{
						if (m==1)
						{
							lineScroll=true;
							break;
						}
						if (m==-1) break;
						
						m=GameObject.defaultBytes[m];
					}
				}
				
				if (lineScroll)
				{
					// text item: scroll by one line
					GameObject font=((Label) items[index]).font;
					this.cursor.translate((short)0,(short)((font.getLineHeight()+font.storeKind)*delta));
				}
				else
					// simple item
					this.cursor.centerOn(items[index],delta==1);
				
				this.updateArrows();
				sendEvent(this,-112,0);
			 }
		}
	}
		
	public final void select(int newIndex)
	{
		selectIndex(newIndex,false);
	}
	
	public final void selectIndex(int newIndex,boolean notify)
	{
		// Reselecting the current index does nothing. newIndex must be a valid item index, because
		// the new item is brought into view and has its vertical flag set, while the old one's
		// flag is cleared.
		int oldIndex=selected;
		if (oldIndex==newIndex) return;
		
		WidgetGroup frame=null;
		
		selected=newIndex;
		
		if (oldIndex>=0)
		{
			WidgetGroup oldItem=(WidgetGroup) items[oldIndex];
			oldItem.setVertical(false);
		}
		
		frame=(WidgetGroup) items[selected];
		
		cursor.centerOn(frame,false);
		
		frame.setVertical(true);
		
		updateArrows();
		
		if (notify) frame.refocus();
		
		// Records the committed selection that scroll restores from.
		lastSelected=selected;
	}
	
	public final void relayout()
	{
		if (this.count>0)
		{
			BaseWidget p=firstVisibleItem();
			BaseWidget p2=lastVisibleItem();
			WidgetGroup view=cursor;
			boolean scrolling;
			
			if (vertical) 
			{
				int dd=(short)(p2.y+p2.height-1)-p.y;
				scrolling=dd>view.height;
			}
			else 
			{
				int dd=(short)(p2.x+p2.width-1)-p.x;
				scrolling=dd>view.width;
			}
										
			short ox=view.offsetX;
			short oy=view.offsetY;
					
			// Content that fits in an enabled list is centred. For example, with p.y 0, an end of
			// 59 and a view height of 100, oy is 0-(100+0-59)/2 = -20, which draws the content 20
			// pixels lower. Otherwise the first item is aligned to the view's start.
			if ((enabled)&&(!scrolling))
			{
				if (vertical) oy=(short)(p.y-(view.height+p.y-(short)(p2.y+p2.height-1))/2);
				else ox=(short)(p.x-(view.width+p.x-(short)(p2.x+p2.width-1))/2);				
			}
			else
			{
				if (vertical) oy=p.y;
				else ox=p.x;
			}
			
			view.setOffset(ox,oy);
		}
		
		updateButtons();
		updateArrows();
	}
	
	public final void setEnabled(boolean mode)
	{
		if (mode!=enabled)
		{
			this.enabled=mode;
			sendEvent(this,-126,enabled?1:0);
			
			// Disabling a frame that holds the input target moves the focus away from it.
			if ((!this.enabled)&&(contains(GameObject.instance.engine.inputTarget)))
				this.refocus();
		}
	}
	
	public final void updateButtons()
	{
		if (this.prevButton!=null)
		{
			boolean visible=false;
			if (count>0)
			{
				short t[]=new short[2];
				this.cursor.computeOffset(t,firstVisibleItem(),false);
				// The arrows stay visible unless both the first and the last visible items need no
				// scrolling; with no items they are hidden.
				boolean firstFits=(t[0]==0)&&(t[1]==0);
				
				this.cursor.computeOffset(t,lastVisibleItem(),true);
				boolean lastFits=(t[0]==0)&&(t[1]==0);
				
				// buttons are needed unless both ends already fit
				visible=!(firstFits&&lastFits);
			}
			
			this.prevButton.setVisible(visible);
			this.nextButton.setVisible(visible);
		}
	}
	
	/**
	 * Routes every visibility change through setVisibleAll, so the children follow and the -123
	 * event is sent.
	 */
	public final void setVisibleState(boolean mode)
	{
		setVisibleAll(mode);
	}
	
	public final void setVertical(boolean mode)
	{
		// Events -127 here and -125 in setWrap are sent only when the value actually changes.
		if (mode!=vertical)
		{
			vertical=mode;
			sendEvent(this,-127,vertical?1:0);
		}
	}

	public final void setWrap(boolean mode)
	{
		if (mode!=wrap)
		{
			wrap=mode;
			sendEvent(this,-125,wrap?1:0);
		}
	}
}
