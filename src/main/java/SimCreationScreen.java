/*
 * Runs a five-page setup for a new sim. Pages 0 to 3 each cycle one look choice held in selection,
 * and page 4 takes a typed name. Confirming on page 4 copies the choices and the name into the
 * application and closes. Any page or choice change calls refreshButtons, which shows only the
 * sprites for the current choices and sets pendingStep. animate then creates any missing sprite
 * over the next two frames while handleKeys ignores input. attach picks out layout widgets by id,
 * and loadStep builds the sixteen grid sprites in batches during loading.
 */
import javax.microedition.lcdui.Graphics;

public final class SimCreationScreen extends ResourceScene {

	private AnimatedSprite[] toolbarButtons;
	/**
	 * Indexed by selection[0] then selection[1]; rightGrid uses selection[0] then selection[3].
	 */
	private AnimatedSprite[][] leftGrid;
	private AnimatedSprite[][] rightGrid;
	private AnimatedSprite centerButton;
	private AnimatedSprite[] bottomButtons;
	private TextWidget pageTitle;
	private TextWidget choiceField;
	private int centerX;
	private int centerY;
	private int[] savedRect;
	/**
	 * Current page, 0 to 4; page 4 is the name page and has no look choice.
	 */
	private int state;
	/**
	 * 0 when idle; 1 and 2 are the two animate frames that create the selected sprites, and keys
	 * are ignored meanwhile.
	 */
	private int pendingStep;
	/**
	 * One choice per page 0 to 3, ranging 0..1, 0..3, 0..2 and 0..3 and wrapping at the ends.
	 */
	private int[] selection;
	/**
	 * Holds the name while page 4 is not shown; setNameMode copies it back into the field.
	 */
	private byte[] simName;
	private TextWidget keyHint;
	private ShapeWidget nextButton;
	private int idleTime;
	
	//////////////////////////////////////////////////////////////////
	// constructor /////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	
	public SimCreationScreen() {
		super(69);
		toolbarButtons = new AnimatedSprite[4];
		leftGrid = new AnimatedSprite[2][4];
		rightGrid = new AnimatedSprite[2][4];
		bottomButtons = new AnimatedSprite[5];
		selection = new int[4];
		savedRect = new int[4];
	}
	
	//////////////////////////////////////////////////////////////////
	// page and item selection ///////////////////////////////////////
	////////////////////////////////////////////////////////////////

	private final void selectNextItem() {
		int result;
		
		result = selection[state];
		switch (state) {
			case 0:
				if (++result >= 2)
					result = 0;
				break;
				
			case 1:
				// Entries whose first value is -1 are skipped, and the loop ends only on one that
				// is not, so the page needs at least one usable entry. E.g. from 1 with entry 2 at
				// -1, it moves to 3.
				do {
					if (++result >= 4)
						result = 0;
				} while (GameData.simLookFrames[state][result][0] ==
						-1);
				break;

			case 3:
				do {
					if (++result >= 4)
						result = 0;
				} while (GameData.simLookFrames[state][result][0] ==
						-1);
				break;

			case 2:
				if (++result >= 3)
					result = 0;
				break;

		}
		selection[state] = result;
		refreshButtons();
	}
	
	private final void selectPrevItem() {
		int result;
		
		result = selection[state];
		switch (state) {
			case 0:
				if (--result < 0)
					result = 1;
				break;
				
			case 1:
				// Steps back with the same skipping, wrapping from 0 to 3.
				do {
					if (--result < 0)
						result = 3;
				} while (GameData.simLookFrames[state][result][0] ==
						-1);
				break;
			
			case 3:
				do {
					if (--result < 0)
						result = 3;
				} while (GameData.simLookFrames[state][result][0] ==
						-1);
				break;
				
			case 2:
				if (--result < 0)
					result = 2;
				break;

		}
		selection[state] = result;
		refreshButtons();
	}
	
	private final void nextPage() {
		if (state < 4) {
			state++;
			refreshButtons();
		}
	}
	
	private final void prevPage() {
		if (state > 0) {
			// Leaving the name page keeps the typed text, so coming back restores it.
			if (state == 4 && choiceField.text != null)
				simName = GameApp.copyBytes(choiceField.text);
			state--;
			refreshButtons();
		}
	}
	
	private final void refreshButtons() {
		int result;
		
		result = -1;
		// The entry's second value is the text id shown in choiceField. On the name page result
		// stays -1, so the field keeps its text.
		if (state != 4)
			result = GameData.simLookFrames[state][selection[state]][1];
		
		// The tag check reloads the title only when the page has changed.
		if (pageTitle != null &&
				pageTitle.tag != GameData.ids[state]) {
			pageTitle.loadText(GameData.ids[state]);
			pageTitle.tag = GameData.ids[state];
		}
		if (result > -1 &&
				choiceField != null)
			choiceField.loadText(result);
		for (int k = 0; k < 2; k++) {
			for (int j = 0; j < 4; j++) {
				if (leftGrid[k][j] != null)
					leftGrid[k][j].enabled =
							( k == selection[0] ) &&
							( j == selection[1] );
				if (rightGrid[k][j] != null) {
					// Only the sprite matching the current choices is enabled, and the right one
					// also takes sequence selection[2].
					if ((k == selection[0]) &&
							(j == selection[3])) {
						rightGrid[k][j].enabled = true;
						rightGrid[k][j].
							setSequence(selection[2], 0, false);
					} else
						rightGrid[k][j].enabled = false;
				}
			}
		}
		if (centerButton != null)
			if (bottomButtons[state] != null) {
				centerButton.setPosition(bottomButtons[state].posX, bottomButtons[state].posY);
				centerButton.enabled = true;
			} else
				centerButton.enabled = false;
		// Button 1 shows only when a previous page exists and button 3 only when a next page
		// exists; buttons 0 and 2 hide on the name page.
		if (toolbarButtons[0] != null)
			toolbarButtons[0].enabled = state != 4;
		if (toolbarButtons[2] != null)
			toolbarButtons[2].enabled = state != 4;
		if (toolbarButtons[1] != null)
			toolbarButtons[1].enabled = state > 0;
		if (toolbarButtons[3] != null)
			toolbarButtons[3].enabled = state < 4;
	
		setNameMode(state == 4);
	
		// Starts the two-frame sprite creation in animate.
		pendingStep = 1;
	}
	
	private final void createLeftItem(int a1, int a2) {
		AnimatedSprite item;
		int pid;
		int lid;
		
		item = null;
		// The resource id comes from page 0's entry and loadPriority from page 1's; either one
		// negative means no sprite is made.
		if (leftGrid[a1][a2] == null) {
			// create the item
			pid = GameData.simLookFrames[1][a2][0];
			lid = GameData.simLookFrames[0][a1][0];
			if (pid < 0 ||
					lid < 0)
				return;
			item = new AnimatedSprite();
			item.loadPriority = pid;
			item.loadResource(lid);
			addChild(item);
			item.setSequence(2, 0, false);
			item.setPosition(centerX, centerY);
			leftGrid[a1][a2] = item;
		}
	}

	private final void createRightItem(int a1, int a2) {
		AnimatedSprite item;
		int pid;
		int lid;
		
		item = null;
		if (rightGrid[a1][a2] == null) {
			// create the item
			pid = GameData.simLookFrames[3][a2][0];
			lid = GameData.simLookFrames[2][a1][0];
			if (pid < 0 ||
					lid < 0)
				return;
			item = new AnimatedSprite();
			item.loadPriority = pid;
			item.loadResource(lid);
			addChild(item);
			item.setSequence(selection[2], 0, false);
			item.setPosition(centerX, centerY);
			item.setLayer(5);
			rightGrid[a1][a2] = item;
		}
	}
	
	private final void setNameMode(boolean modeOn) {
		if (modeOn) {
			if (choiceField != null) {
				choiceField.focused = true;
				choiceField.highlightColor = 16777215;
				choiceField.visible = true;
				choiceField.bordered = true;
				choiceField.outlined = true;
				choiceField.fillColor = 0;
				choiceField.borderColor = 19852;
				choiceField.outlineColor = 19852;
				choiceField.repeatLimit = 10;
				// copy the stored name into the text field
				choiceField.setText(simName, true);
				// Putting the cursor after the last character lets typing continue the stored
				// name.
				if (choiceField.getTextLength() > 0)
					choiceField.setCursor(choiceField.getTextLength());
			}
		} else {
			if (choiceField != null) {
				choiceField.focused = false;
				choiceField.visible = false;
				choiceField.bordered = false;
				choiceField.outlined = false;
			}
			// Leaving the name page also hides the key hint and next button that go with the
			// field.
			if (keyHint != null)
				keyHint.enabled = false;
			if (nextButton != null)
				nextButton.enabled = false;
		}
	}

	//////////////////////////////////////////////////////////////////
	// override /////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////

	public final boolean attach(Widget child) {
		int aid;
		
		if (child != null) {
			switch (aid = child.layoutId) {
				case 101:
					savedRect[0] = child.screenX;
					savedRect[1] = child.screenY;
					savedRect[2] = child.right;
					savedRect[3] = child.bottom;
					((ShapeWidget)child).kind = 5;
					break;

				case 103:
					((ShapeWidget)child).kind =
							5;
					break;

				case 102:
					((ShapeWidget)child).kind =
							5;
					break;

				case 100:
					// Id 100 marks the preview area: its midpoint places every new sprite (screenX
					// 40 and right 200 give centerX 120), and it moves one layer down.
					centerX = ( child.screenX + child.right ) >> 1;
					centerY = ( child.screenY + child.bottom ) >> 1;
					((ShapeWidget)child).kind =
							5;
					child.setLayer(child.layer - 1);
					break;

				case 304:
					centerButton = (AnimatedSprite)child;
					break;

				case 300:
				case 301:
				case 302:
				case 303:
					// Ids map straight to slots, e.g. 302 fills toolbarButtons[2] and 312 fills
					// bottomButtons[2].
					toolbarButtons[aid - 300] = (AnimatedSprite)child;
					break;

				case 310:
				case 311:
				case 312:
				case 313:
				case 314:
					bottomButtons[aid - 310] = (AnimatedSprite)child;
					break;

				case 200:
					((TextWidget)child).loadText(268);
					break;
					
				case 201:
					pageTitle = (TextWidget)child;
					break;
					
				case 202:
					choiceField = (TextWidget)child;
					break;
					
				case 3001:
					keyHint = (TextWidget)child;
					keyHint.enabled = false;
					break;

				case 3002:
					nextButton = (ShapeWidget)child;
					nextButton.kind = 2;
					nextButton.enabled = false;
					break;

			}
		}
		// Every child, whatever its id, is still passed on to the inherited attach.
		return super.attach(child);
	}

	public final void animate(int delta) {
		if (pendingStep == 0)
			;
		else if (pendingStep == 1) {
			// Each step runs in its own frame; step 2 sorts so the new sprites take their layer
			// order.
			createLeftItem(selection[0], selection[1]);
			pendingStep++;
		} else if (pendingStep == 2) {
			createRightItem(selection[0], selection[3]);
			sortChildren();
			pendingStep = 0;
		}
		super.animate(delta);		
	}

	public final void handleKeys() {
		int keys;
		PetsApp actual;
		byte[] name;
		MessageBox dialog;
		int tmp;
		
		actual = (PetsApp)GameApp.instance;
		keys = actual.pressedKeys;
		// Input is ignored until pendingStep has finished creating sprites.
		if (pendingStep != 0)
			return;
		if (state == 4 &&
				choiceField != null) {
			tmp = 1;
			// While the field holds text, the 0x60000 keys stay with the field (tmp 0) instead of
			// going back a page.
			if ((keys & 0x60000) != 0 &&
					choiceField.getTextLength() > 0)
				tmp = 0;
			// Key bit 0x40000 reaches the field as 131072, which is 0x20000.
			if ((keys & 0x40000) != 0)
				choiceField.handleKeyRepeat(131072);
			else
				choiceField.handleKeyRepeat(keys);
			if (keyHint != null) {
				actual.applyKeyInput(
						choiceField, keyHint);
			}
			// Clearing the low ten bits keeps keys typed into the field from also changing the
			// page or the choice.
			keys &= ~0x3ff;
		} else
			tmp = 1;
		// On page 0 going back closes everything with pendingAction 0; on other pages it moves
		// back one page.
		if (tmp == 1 &&
				( keys & 0x60000 )
						!= 0)
			if (state == 0) {
				actual.closeAll();
				actual.pendingAction = 0;
				return;
			} else
				prevPage();
		// On page 4 confirming needs a non-empty name; otherwise a message box is queued and the
		// screen stays.
		if ((keys & 0x90020) != 0)
			if (state == 4) {
				// check if the current has text
				if (state == 4)
					name = choiceField.text;
				else
					name = simName;
				if (name != null &&
						GameApp.byteLength(name) > 0) {
					// copy the selection and the name into the application
					for (int k = 0; k < 4; k++)
						actual.simLook[k] = selection[k];
					name = GameApp.copyBytes(name);
					actual.newSimName = name;
					// Clears petName and both initialFlags, then closes with pendingAction 2.
					if (actual.petName != null)
						actual.petName = null;
					for (int k = 0; k < 2; k++)
						actual.initialFlags[k] = 0;
					actual.closeAll();
					actual.pendingAction = 2;
					return;
				} else {
					dialog = new MessageBox(161, 161, null);
					dialog.addChild(13, -1);
					dialog.leftKeyText = 13;
					dialog.rightKeyText = -1;
					actual.queueScene(dialog);
					return;
				}
			} else
				nextPage();
		else if ((keys & 0x1004) != 0)
			prevPage();
		else if ((keys & 0x2100) != 0)
			nextPage();
		else if (state != 4)
			if ((keys & 0x4010) != 0)
				selectPrevItem();
			else if ((keys & 0x8040)
					!= 0)
				selectNextItem();
		super.handleKeys();
	}

	public final int onLoaded() {
		PetsApp app;
		
		// A stored newSimName restores the earlier name and choices and opens straight on page 4.
		if (( (PetsApp)GameApp.instance ).newSimName != null) {
			app = (PetsApp)GameApp.instance;
			simName = GameApp.copyBytes(app.newSimName);
			for (int k = 0; k < 4; k++)
				selection[k] = app.simLook[k];
			state = 4;
		}
		refreshButtons();
		return super.onLoaded();
	}

	public final int loadStep(int pass) {
		int result;
		int offsetStart;
		int offsetEnd;
		int row;
		int column;
		
		result = pass;
		switch (pass) {
			case 0:
				// Pass 0 repeats until the inherited loader, fed idleTime, reaches 100; result 9
				// then starts the grid passes.
				idleTime = super.loadStep(idleTime);
				if (idleTime >= 100)
					result = 9;
				break;
				
			default:
				// Each later pass advances 10 and builds grid slots from (pass-9)*15/90 up to
				// (result-9)*15/90. Pass 9 makes slot 0 and pass 19 makes slots 1 and 2. Pass 99,
				// capped at 100, gets offsetEnd 16, so slot 15 is made.
				result += 10;
				if (result > 100)
					result = 100;
				// create the grid items that fall into this step
				offsetStart = ( (pass - 9) * 15) / 90;
				offsetEnd = ( ( (result - 9) * 15) / 90);
				if (offsetStart + 1 >= 16)
					offsetEnd = 16;
				for (int k = offsetStart; k < offsetEnd; k++) {
					row = k / 4;
					column = k % 4;
					// Slots 0 to 7 fill rightGrid and slots 8 to 15 fill leftGrid, four per row.
					if (row >= 2) {
						row -= 2;
						createLeftItem(row, column);
					} else
						createRightItem(row, column);
				}
				break;
				
		}
		return result;
	}
	
    public final void paintLoading(Graphics g, int layer) {
    	PetsApp app;
    	
    	app = (PetsApp)GameApp.instance;
    	app.paintLoading(g, layer);
    	super.paintLoading(g, layer);
    }
	
	public final void paint(Graphics g) {
		if (keyHint != null) {
			// The key hint shows only while the field repeats a key, and the next button follows
			// it.
			if (choiceField == null || choiceField.repeatKey == 0)
				keyHint.enabled = false;
			if (nextButton != null)
				nextButton.enabled = keyHint.enabled;
		}
		super.paint(g);
	}

}
