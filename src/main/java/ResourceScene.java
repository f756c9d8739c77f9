/*
 * Builds a scene from a binary layout resource that loadStep reads in stages: step 0 reads the
 * header (background image or fill colour, position and size), and each later call creates up to
 * eight child widgets, until the returned progress reaches 100 and loading passes to the
 * superclass. paint clips, draws the background, then lets the superclass paint the children.
 * handleKeys matches pressed key masks against registered zero-terminated sequences. The timer,
 * counted down by animate, allows 1000 units between steps before partial progress is discarded. A
 * finished sequence calls toggleOption with its trigger key.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceScene extends Scene
{
	/**
	 * data and offset keep the resource bytes and read cursor between loadStep calls; frameTime is
	 * the progress added per batch of widgets.
	 */
	private byte[] data;
	private int offset, objectCount, objectsRead, frameTime;

	public boolean visible;
	public int resourceId, color;
	public Image image;
	public byte[] initialData;
	
	/**
	 * Parallel arrays of at most 16 triggers. triggerDone flags later triggers that still match
	 * alongside activeIndex, which is -1 while no sequence is in progress.
	 */
	private int triggerCount;
	private int[] triggerKeys = new int[16];
	private int[][] triggerSequences = new int[16][];
	private boolean[] triggerDone = new boolean[16];
	private int activeIndex, activeStep;
	
	/**
	 * Set to 1000 on each matched step; when it falls to zero or below, handleKeys drops all
	 * partial progress.
	 */
	public int timer;
	
	public ResourceScene(int resourceId)
	{
		PetsApp game = (PetsApp)GameApp.instance;
		
		this.resourceId = resourceId;
		this.activeIndex = -1;		
		this.visible = true;
		// Trigger 0 uses GameData.memoryOption as its key-mask sequence, and toggleOption maps key
		// 0 to flipping showMemory.
		addTrigger(0, GameData.memoryOption);
		
		// Only ids 69, 70 and 74 set initialData; for 74 only locations 0 and 1 do, otherwise it
		// stays null.
		switch (resourceId)
        {
        case 69:
            this.initialData = GameApp.getString(268);
            break;

        case 70:
            this.initialData = GameApp.getString(1);
            break;

        case 74:
        	if (game.getLocation() == 0) {
        		this.initialData = GameApp.getString(176);
        	} else if (game.getLocation() == 1) {
        		this.initialData = GameApp.getString(175);
        	}
        	
            break;
        }
	}
	
	/**
	 * Triggers beyond 16 are dropped silently. handleKeys reads entries 0 and 1 of every sequence
	 * unconditionally, so each sequence needs at least two entries and must end with 0.
	 */
	public final void addTrigger(int triggerKey, int[] sequence) {
		if (this.triggerCount >= 16) return;
		
		int newCount = this.triggerCount;
		this.triggerKeys[newCount] = triggerKey;
		this.triggerSequences[newCount] = sequence;
		this.triggerDone[newCount] = false;
		this.triggerCount = newCount + 1;
	}
	
	public void toggleOption(int triggerKey) {
		switch (triggerKey) {
			case 0:
				GameApp.instance.showMemory = !GameApp.instance.showMemory;
				break;
		}
	}
	
	/**
	 * Layout ids 99 and 98 become the soft-key labels and are disabled. The method always returns
	 * true, so loadStep adds every created widget as a child.
	 */
	public boolean attach(Widget object)
	{
		switch (object.layoutId)
		{
		case 99:
			super.leftKeyLabel = object;
			object.enabled = false;
			break;
			
		case 98:
			this.rightKeyLabel = object;
			object.enabled = false;
			break;
		}
		
		return true;
	}
	
	public int onClose()
	{
		if (image != null)
		{
			image = null;
		}
		
		return super.onClose();
	}
	
	/**
	 * The caller passes back the returned value as the next step. Step 0 returns 1, each later
	 * batch adds frameTime, and a negative resourceId returns the step unchanged.
	 */
	public int loadStep(int step)
	{
		if (resourceId > -1)
		{
			int remaining = step;
			int[] bounds = new int[4];
			
			if (step == 0)
			{
				this.offset = 0;
				this.data = GameApp.readResource(resourceId);
				
				// Header: 4 skipped bytes, object-count byte, int background image id, int colour,
				// then shorts x, y, an unused short, width and height, each shifted into 12-bit
				// fixed point.
				this.offset += 4;
				this.objectCount = (int)(this.data[this.offset] & 0xFF);
				this.offset++;
				
				if (this.objectCount <= 8)
				{
					this.frameTime = 100;
				}
				else
				{
					// 409600 is 100 << 12, and the divisor is objectCount / 8 in 12-bit fixed
					// point. For 20 objects the divisor is 10240 (2.5), and with fixedDiv giving a
					// 12-bit quotient frameTime is 40.
					this.frameTime = GameApp.fixedDiv(409600, this.objectCount << 12 >> 3) >> 12;
				}
				
				int backgroundCode = GameApp.readIntLE(this.data, this.offset);
				this.offset += 4;
				
				if (backgroundCode > -1) this.image = GameApp.loadImage(backgroundCode);
				
				this.color = GameApp.readIntLE(this.data, this.offset);
				this.offset += 4;
				
				bounds[0] = GameApp.readShortLE(this.data, this.offset) << 12;
				this.offset += 2;
				
				bounds[1] = GameApp.readShortLE(this.data, this.offset) << 12;
				this.offset += 2;
				
				// Skipped field
				this.offset += 2;
				
				bounds[2] = GameApp.readShortLE(this.data, this.offset) << 12;
				this.offset += 2;
				this.width = bounds[2];
				
				bounds[3] = GameApp.readShortLE(this.data, this.offset) << 12;
				this.offset += 2;
				this.height = bounds[3];
				
				// The last two arguments are corner coordinates, x + width and y + height.
				this.setBounds(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
				remaining = 1;
			}
			else if (this.data != null)
			{
				int i = 0;
				int length = 8;
				
				// A batch reads eight records, or fewer when fewer remain.
				if (this.objectCount - this.objectsRead >= 0 && (this.objectCount - this.objectsRead) < 8)
				{
					length = this.objectCount - this.objectsRead;
				}
				
				for (i = 0; i < length; i++)
				{
					// Record starts with a type byte. An unknown type creates nothing and reads no
					// further bytes, but still counts toward objectsRead.
					int key = (int)(this.data[this.offset] & 0xFF);
					this.offset++;
					this.objectsRead++;
					
					Widget object = null;
					
					switch (key)
                    {
                    case 1:
                        object = new Widget();
                        break;

                    case 2:
                        object = new AnimatedSprite();
                        break;

                    case 3:
                        object = new TextWidget();
                        break;

                    case 4:
                        object = new ShapeWidget();
                        break;
                    }
					
					if (object != null)
					{
						// Common fields: int layoutId, int tag, enabled byte (0 means disabled),
						// then shorts x, y, layer, width and height.
						object.layoutId = GameApp.readIntLE(this.data, this.offset);
						this.offset += 4;
						
						object.tag = GameApp.readIntLE(this.data, this.offset);
						this.offset += 4;
						
						int state = (int)(this.data[this.offset] & 0xFF);
                        this.offset++;

                        if (state == 0)
                            object.enabled = false;
                        else
                            object.enabled = true;
						
						object.posX = GameApp.readShortLE(this.data, this.offset) << 12;
						this.offset += 2;
						
						object.posY = GameApp.readShortLE(this.data, this.offset) << 12;
						this.offset += 2;
						
						// Stored as an unsigned 16-bit value; map to a signed fixed-point layer
						int layer = GameApp.readShortLE(this.data, this.offset) << 12;
                        // Example: raw 0xFFFF gives 65535 << 12, which is at least 0x8000 << 12,
                        // so subtracting 0x10000 << 12 leaves -4096, which is -1.0.
                        if (layer >= 134217728)
                        {
                            layer -= 268435456;
                        }
                        object.setLayer(layer);
                        this.offset += 2;
						
						object.width = GameApp.readShortLE(this.data, this.offset) << 12;
						this.offset += 2;
						
						object.height = GameApp.readShortLE(this.data, this.offset) << 12;
						this.offset += 2;
						object.updateBounds();
						
						switch (key)
                        {
                        case 2:
                            // Sprite record: int resource id and a sequence byte. The sequence is
                            // set only when the id is non-negative and loadResource succeeds.
                            int spriteResId = GameApp.readIntLE(this.data, this.offset);
                            this.offset += 4;

                            int sequenceIndex = (int)(this.data[this.offset] & 0xFF);
                            this.offset++;

                            if (spriteResId > -1 && object.loadResource(spriteResId)) ((AnimatedSprite)object).setSequence(sequenceIndex, 0, false);
                            break;
                            
                        case 3:
                            int textId = GameApp.readIntLE(this.data, this.offset);
                            this.offset += 4;

                            if (textId > -1) ((TextWidget)object).loadText(textId);
                            // Four bytes after the text id are skipped unread, whether or not text
                            // was loaded.
                            this.offset += 4;
                            
                            // High nibble is alignment, low nibble is styleMode. For example, 0x21
                            // gives alignment 2 and styleMode 1.
                            int textStyle = (int)(this.data[this.offset] & 0xFF);
                            this.offset++;

                            ((TextWidget)object).alignment = textStyle >> 4 & 0xF;
                            ((TextWidget)object).styleMode = textStyle & 0xF;

                            int rgb = GameApp.readIntLE(this.data, this.offset);
                            this.offset += 4;

                            ((TextWidget)object).fillColor = rgb;

                            rgb = GameApp.readIntLE(this.data, this.offset);
                            this.offset += 4;

                            ((TextWidget)object).borderColor = rgb;
                            break;
                        }
						
						if (this.attach(object)) this.addChild(object);
						else
						{
							object.removed = true;
							this.removed.add(object);
						}
					}
				}
				
				// For 20 objects with frameTime 40, calls return 41, 81, then 121 after batches of
				// 8, 8 and 4.
				remaining = step + this.frameTime;
			}
			
			if (remaining >= 100)
			{
				// The byte array is released once progress reaches 100, and the superclass's
				// loadStep(0) result becomes the return value.
				if (this.data != null) this.data = null;
                remaining = super.loadStep(0);
			}
			
			return remaining;
		}
		
		return step;
	}
	
	public void paint(Graphics g)
	{
		if (this.visible)
		{
			g.setClip(this.bounds[0] >> 12, this.bounds[1] >> 12, this.bounds[2] >> 12, this.bounds[3] >> 12);
			
			// Anchor 0 draws at the top-left. The fill colour is used only when no background
			// image was loaded.
			if (this.image != null) g.drawImage(this.image, this.posX >> 12, this.posY >> 12, 0);
			else
			{
				g.setColor(this.color);
				g.fillRect(this.bounds[0] >> 12, this.bounds[1] >> 12, this.width >> 12, this.height >> 12);
			}
		}
		
		// Children are painted even when visible is false.
		super.paint(g);
	}
	
	public void animate(int delta)
	{
		// Counts down only while positive, so handleKeys sees the timer reach zero or below once
		// per expiry.
		if (this.timer > 0)
        {
            this.timer -= delta;
        }
        super.animate(delta);
	}
	
	// Advances the key-sequence triggers using the currently pressed keys.
	public void handleKeys()
	{
		int keyPressed = GameApp.instance.pressedKeys;
		boolean completed = false;
		
		// With no sequence active, the first trigger whose first mask matches starts at step 1. A
		// sequence whose second entry is 0 completes at once.
		if (this.activeIndex < 0)
		{
			int i = 0;
			
			for (i = 0; i < this.triggerCount; i++)
			{
				if ((keyPressed & this.triggerSequences[i][0]) != 0)
				{
					this.activeIndex = i;
					this.activeStep = 1;
					
					if (this.triggerSequences[i][1] == 0) completed = true;
					else this.timer = 1000;
					
					break;
				}
			}
			
			// Later triggers sharing the first key are flagged to advance in parallel, and one
			// that ends here completes instead.
			if (!completed && this.activeIndex >= 0)
			{
				for (i = this.activeIndex + 1; i < this.triggerCount; i++)
				{
					if ((keyPressed & this.triggerSequences[i][0]) != 0)
					{
						if (this.triggerSequences[i][1] == 0)
						{
							completed = true;
							this.activeIndex = i;
							break;
						}
						
						this.triggerDone[i] = true;
					}
				}
			}
		}
		else if ((keyPressed & this.triggerSequences[this.activeIndex][this.activeStep]) != 0)
		{
			if (this.triggerSequences[this.activeIndex][this.activeStep + 1] == 0)
			{
				completed = true;
			}
			
			if (!completed)
			{
				// Flagged candidates that miss this key are dropped; one that ends at this step
				// takes over as the completed trigger.
				for (int i = this.activeIndex + 1; i < this.triggerCount; i++)
				{
					if (this.triggerDone[i])
					{
						if ((keyPressed & this.triggerSequences[i][this.activeStep]) != 0)
						{
							if (this.triggerSequences[i][this.activeStep + 1] == 0)
							{
								completed = true;
								this.activeIndex = i;
								
								break;
							}
						}
						else
						{
							this.triggerDone[i] = false;
						}
					}
				}
			}
			
			this.activeStep++;
			this.timer = 1000;
		}
		else
		{
			int i = this.activeIndex + 1;
			
			this.activeIndex = -1;
			
			while (i < this.triggerCount)
			{
				if (!this.triggerDone[i])
				{
					i++;
				}
				else
				{
					if ((keyPressed & this.triggerSequences[i][this.activeStep]) != 0)
					{
						this.activeIndex = i;
						break;
					}
					
					this.triggerDone[i] = false;
					i++;
				}
			}
			
			if (this.activeIndex >= 0)
			{
				if (this.triggerSequences[this.activeIndex][this.activeStep + 1] == 0)
				{
					completed = true;
				}
				
				if (!completed)
				{
					for (i = this.activeIndex + 1; i < this.triggerCount; i++)
					{
						if (this.triggerDone[i])
						{
							if ((keyPressed & this.triggerSequences[i][this.activeStep]) != 0)
							{
								if (this.triggerSequences[i][this.activeStep + 1] == 0)
								{
									completed = true;
									this.activeIndex = i;
									break;
								}
							}
							else
							{
								this.triggerDone[i] = false;
							}
						}
					}
				}
				
				this.activeStep++;
			}
			else
			{
				// No candidate survived, so matching restarts from the first entry.
				this.activeStep = 0;
			}
			
			this.timer = 1000;
		}
		
		if (completed)
        {
            // Zeroing the timer makes the block below clear all sequence state after the toggle.
            this.toggleOption(this.triggerKeys[this.activeIndex]);
            this.timer = 0;
        }
		
		// Runs on completion or timeout and resets the active index, step and every candidate
		// flag.
		if (this.timer <= 0)
        {
            this.timer = 0;
            
            this.activeIndex = -1;
            this.activeStep = 0;
            
            for (int i = 0; i < this.triggerCount; i++)
            {
                this.triggerDone[i] = false;
            }
        }
		
		super.handleKeys();
	}
}
