/*
 * Runs a three-page adoption flow driven by state (0 type, 1 coat, 2 name) and selection, which
 * holds the type and coat indexes. While the layout loads, attach keeps the widgets it needs by
 * layout id and finds the panel centre. loadStep then adds one preview sprite per type and coat,
 * and onLoaded draws the first page. Every page or item change ends in refreshButtons, which sets
 * the title, the name field, the single enabled preview, the arrows and the page dot. handleKeys
 * maps key bits to paging, wrapping item changes and name entry; on confirm it stores the choices
 * in PetsApp, saves and queues the location dialog.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Pet adoption, after the Sim is made (pendingAction 2): the pet's type and coat
 * (GameData.appearanceFrames) and its name, then the new game is saved and the
 * location is chosen. Laid out by layout 67, run like SimCreationScreen.
 */
public final class AdoptionScreen extends ResourceScene
{
	// page titles: pet type, coat, name
	private static final int[] titles = { 501, 502, 503 };

	/**
	 * Indexed [type][coat]. Each type gets one slot per appearanceFrames row after the first two:
	 * row 1 holds the type's resource and name, and each row from 2 on holds one coat (priority,
	 * name). Slots stay null until loadStep creates them.
	 */
	private AnimatedSprite[][] previews;
	private AnimatedSprite[] arrows;
	private AnimatedSprite[] dots;
	private AnimatedSprite currentDot;
	private TextWidget pageTitle;
	private TextWidget nameField;
	private TextWidget keyHint;
	private ShapeWidget hintBox;
	private int centerX;
	private int centerY;
	/**
	 * The page index. It also indexes titles, dots and, in changeItem, selection. It stays within
	 * 0..2 because nextPage and prevPage stop at the ends.
	 */
	private int state;
	private int[] selection;
	private byte[] petName;
	/**
	 * Layout progress (0 to 100) returned by the base loadStep and fed back to it on the next
	 * pass.
	 */
	private int loaded;
	/**
	 * Number of previews created so far; loadStep makes the one at this running index.
	 */
	private int created;

	public AdoptionScreen()
	{
		super(67);
		initialData = GameApp.getString(500);
		previews = new AnimatedSprite[GameData.appearanceFrames.length][];
		for (int k = 0; k < previews.length; k++)
			previews[k] = new AnimatedSprite[GameData.appearanceFrames[k].length - 2];
		arrows = new AnimatedSprite[4];
		dots = new AnimatedSprite[3];
		selection = new int[2];
	}

	// left/right on the type and coat pages, wrapping round
	private final void changeItem(int step) {
		int count;

		count = GameData.appearanceFrames.length;
		if (state == 1)
			count = previews[selection[0]].length;
		// Example: with three types, selection 2 plus step 1 gives 3, which wraps to 0; step -1
		// from 0 wraps to count - 1.
		selection[state] += step;
		if (selection[state] >= count)
			selection[state] = 0;
		else if (selection[state] < 0)
			selection[state] = count - 1;
		// A new type can have fewer coats than the old one, so a coat index past its end falls
		// back to 0.
		if (selection[1] >= previews[selection[0]].length)
			selection[1] = 0;
		refreshButtons();
	}

	private final void nextPage() {
		if (state < 2) {
			state++;
			refreshButtons();
		}
	}

	private final void prevPage() {
		if (state > 0) {
			// The typed name is copied before leaving the name page, so refreshButtons can put it
			// back with setText when the player returns.
			if (state == 2 && nameField.text != null)
				petName = GameApp.copyBytes(nameField.text);
			state--;
			refreshButtons();
		}
	}

	private final void refreshButtons() {
		if (pageTitle != null)
			pageTitle.loadText(titles[state]);
		if (state == 2) {
			nameField.focused = true;
			nameField.highlightColor = 16777215;
			nameField.visible = true;
			nameField.bordered = true;
			nameField.outlined = true;
			nameField.fillColor = 0;
			nameField.borderColor = 19852;
			nameField.outlineColor = 19852;
			nameField.repeatLimit = 10;
			nameField.setText(petName, true);
			if (nameField.getTextLength() > 0)
				nameField.setCursor(nameField.getTextLength());
		} else {
			nameField.focused = false;
			nameField.visible = false;
			nameField.bordered = false;
			nameField.outlined = false;
			// the name of the type or of the coat
			if (state == 0)
				nameField.loadText(GameData.appearanceFrames[selection[0]][1][1]);
			else
				nameField.loadText(GameData.appearanceFrames[selection[0]][2 + selection[1]][1]);
			if (keyHint != null)
				keyHint.enabled = false;
		}
		for (int k = 0; k < previews.length; k++)
			for (int j = 0; j < previews[k].length; j++)
				if (previews[k][j] != null)
					previews[k][j].enabled = k == selection[0] && j == selection[1];
		if (arrows[0] != null)
			arrows[0].enabled = state != 2;
		if (arrows[2] != null)
			arrows[2].enabled = state != 2;
		if (arrows[1] != null)
			arrows[1].enabled = state > 0;
		if (arrows[3] != null)
			arrows[3].enabled = state < 2;
		if (currentDot != null && dots[state] != null)
			currentDot.setPosition(dots[state].posX, dots[state].posY);
	}

	// the pet in the menus' look, standing in the middle of the panel
	private final void createPreview(int type, int coat) {
		AnimatedSprite item;

		item = new AnimatedSprite();
		item.loadFlags = 0;
		item.loadPriority = GameData.appearanceFrames[type][2 + coat][0];
		item.loadResource(GameData.appearanceFrames[type][1][0]);
		addChild(item);
		item.setSequence(1, 0, false);
		item.setPosition(centerX, centerY + (item.height >> 1));
		previews[type][coat] = item;
	}

	public final boolean attach(Widget child) {
		int aid;

		switch (aid = child.layoutId) {
			case 100:
				// Midpoint of screenX and right, and of screenY and bottom. createPreview places
				// every preview from this point.
				centerX = ( child.screenX + child.right ) >> 1;
				centerY = ( child.screenY + child.bottom ) >> 1;
				((ShapeWidget)child).kind = 5;
				child.setLayer(child.layer - 1);
				break;

			case 101:
			case 102:
			case 103:
				((ShapeWidget)child).kind = 5;
				break;

			case 300:
			case 301:
			case 302:
			case 303:
				arrows[aid - 300] = (AnimatedSprite)child;
				break;

			case 310:
			case 311:
			case 312:
				dots[aid - 310] = (AnimatedSprite)child;
				break;

			case 304:
				currentDot = (AnimatedSprite)child;
				break;

			case 201:
				pageTitle = (TextWidget)child;
				break;

			case 202:
				nameField = (TextWidget)child;
				break;

			case 3001:
				keyHint = (TextWidget)child;
				keyHint.enabled = false;
				break;

			case 3002:
				hintBox = (ShapeWidget)child;
				hintBox.kind = 2;
				hintBox.enabled = false;
				break;
		}
		return super.attach(child);
	}

	public final void handleKeys() {
		PetsApp app;
		int keys;
		int back;
		byte[] name;
		MessageBox dialog;

		app = (PetsApp)GameApp.instance;
		keys = app.pressedKeys;
		back = 1;
		if (state == 2) {
			// multi-tap entry; back deletes while the name has letters
			if ((keys & 0x60000) != 0 && nameField.getTextLength() > 0)
				back = 0;
			if ((keys & 0x40000) != 0)
				nameField.handleKeyRepeat(131072);
			else
				nameField.handleKeyRepeat(keys);
			if (keyHint != null)
				app.applyKeyInput(nameField, keyHint);
			// Clears the low ten key bits so keys the field consumed do not also page or change
			// items below.
			keys &= ~0x3ff;
		}
		if (back == 1 && (keys & 0x60000) != 0) {
			if (state == 0) {
				// Sim creation again, on its name page (newSimName and simLook still hold the Sim)
				app.closeAll();
				app.pendingAction = 1;
				return;
			}
			prevPage();
		}
		if ((keys & 0x90020) != 0) {
			if (state != 2) {
				nextPage();
			} else if ((name = nameField.text) != null && GameApp.byteLength(name) > 0) {
				app.initialFlags[0] = selection[0];
				app.initialFlags[1] = selection[1];
				app.petName = GameApp.copyBytes(name);
				app.resetPetData();
				app.saveGame();
				app.closeAll();
				// the location choice; PetsApp.handleEvent(176 or 175, 122) starts the game there
				dialog = new MessageBox(122, 509, null);
				dialog.addChild(176, 176);
				dialog.addChild(175, 175);
				dialog.rightKeyText = -1;
				app.queueScene(dialog);
				return;
			} else {
				// An empty name gets dialog 161 with a single button instead of finishing.
				dialog = new MessageBox(161, 161, null);
				dialog.addChild(13, -1);
				dialog.leftKeyText = 13;
				dialog.rightKeyText = -1;
				app.queueScene(dialog);
				return;
			}
		} else if ((keys & 0x1004) != 0)
			prevPage();
		else if ((keys & 0x2100) != 0)
			nextPage();
		else if (state != 2)
			if ((keys & 0x4010) != 0)
				changeItem(-1);
			else if ((keys & 0x8040) != 0)
				changeItem(1);
		super.handleKeys();
	}

	public final int onLoaded() {
		refreshButtons();
		return super.onLoaded();
	}

	// the layout first, then one preview per step
	public final int loadStep(int pass) {
		int total;

		if (pass == 0) {
			loaded = super.loadStep(loaded);
			// The layout counts up to 100. Reaching it reports 9, and the remaining 91 points are
			// spread over the previews.
			return loaded >= 100 ? 9 : 0;
		}
		total = 0;
		for (int k = 0; k < previews.length; k++)
			for (int j = 0; j < previews[k].length; j++)
				if (total++ == created)
					createPreview(k, j);
		created++;
		// Example: with 6 previews, after the third is made this returns 9 + 91*3/6 = 54; after
		// the sixth it returns 100.
		return created >= total ? 100 : 9 + 91 * created / total;
	}

	public final void paintLoading(Graphics g, int layer) {
		((PetsApp)GameApp.instance).paintLoading(g, layer);
		super.paintLoading(g, layer);
	}

	public final void paint(Graphics g) {
		if (keyHint != null) {
			// The hint and its box show only while the field is in a repeat key; once repeatKey is
			// 0 both hide.
			if (nameField.repeatKey == 0)
				keyHint.enabled = false;
			if (hintBox != null)
				hintBox.enabled = keyHint.enabled;
		}
		super.paint(g);
	}
}
