import javax.microedition.lcdui.Graphics;

/*
 * The in-game screen (pendingAction 3) on layout 74. It owns the room (PlayScene), loads,
 * ticks and draws it under its own objects: the selected object's name and marker, money,
 * the pet's needs and mood, the context menu of the selected object, the games the pet
 * plays (Pet.activity 1-3) and the event messages of PetsApp's command queue.
 * Keys: left/right pick an object, select opens its actions (up/down, select, back),
 * back the pause menu, 1 the status screen, 3 the shop, 0 the location choice.
 */
public final class GameplayScreen extends ResourceScene
{
	/**
	 * The room is owned here: it is loaded after this screen's layout and ticked and painted under
	 * these widgets.
	 */
	public PlayScene play = new PlayScene();
	private int layoutStep, worldStep;

	private TextWidget name, money, prompt;
	private Widget marker;
	private ShapeWidget panel;
	private ShapeWidget[] bars = new ShapeWidget[6];
	private TextWidget[] rows = new TextWidget[10];
	private int shownMoney = -1;

	// the context menu: the codes its owner offers (-1 ends), the owner, the current code and the first row shown
	public ActionList menu = new ActionList();
	public Actor menuOwner;
	public int current;
	private int first;

	// a game: its round (-1 none), the arrow to press (0 left, 1 right), the score, the time left
	public int round = -1, arrow;
	private int score, roundTime;

	public GameplayScreen()
	{
		super(74);
		visible = false;
	}

	// the layout first, then the room, each 0..100
	public final int loadStep(int pass)
	{
		if (layoutStep < 100)
		{
			layoutStep = super.loadStep(layoutStep);
			// The layout fills the first half of the bar, so layoutStep 60 shows as 30.
			return layoutStep >> 1;
		}
		// The room starts loading only once the layout reports 100, and fills 50..100, so
		// worldStep 60 shows as 80.
		worldStep = play.loadStep(worldStep);
		return 50 + (worldStep >> 1);
	}

	public final void paintLoading(Graphics g, int progress)
	{
		((PetsApp)GameApp.instance).paintLoading(g, progress);
	}

	public final boolean attach(Widget w)
	{
		int a = w.layoutId;
		if (a == 700)
			name = (TextWidget)w;
		else if (a == 701)
			money = (TextWidget)w;
		else if (a == 760)
			prompt = (TextWidget)w;
		else if (a == 750)
			marker = w;
		else if (a == 800)
			(panel = (ShapeWidget)w).kind = 5;
		else if (a > 800 && a <= 810)
			rows[a - 801] = (TextWidget)w;
		else if (a >= 610 && a <= 615)
			(bars[a - 610] = (ShapeWidget)w).kind = 7;
		return super.attach(w);
	}

	public final int onLoaded()
	{
		play.onLoaded();
		return super.onLoaded();
	}

	public final void animate(int dt)
	{
		PetsApp app = (PetsApp)GameApp.instance;
		Pet pet = play.player;
		int i;
		// a game starts once the pet waits for it (state 7), before its AI moves on
		if (round < 0 && pet.activity != 0 && pet.currentState == 7)
		{
			// The menu is closed so that no stale rows stay on screen during the game.
			closeMenu();
			round = 0;
			score = 0;
			startRound();
		}
		else if (round >= 0 && (roundTime -= dt) <= 0)
			nextRound();
		play.animate(dt);
		// the save data follows the pet, so pausing or closing the bundle saves it as it is
		play.storePet();

		Actor s = play.selected;
		if (play.selectionChanged)
		{
			play.selectionChanged = false;
			// The open menu belonged to the previous selection.
			closeMenu();
			name.setText(s.levelData, false);
		}
		if (menuOwner != null)
			buildMenu();
		marker.enabled = round < 0;
		// The marker sits over the middle of the selected object, relative to the view, 5 left and
		// 12 up in the same << 12 scale.
		marker.setPosition(s.screenX + (s.width >> 1) - play.posX - (5 << 12), s.screenY - play.posY - (12 << 12));
		for (i = 0; i < 5; i++)
			bars[i].level = pet.needs[i] >> 12;
		bars[5].level = app.getPetMood() >> 12;
		// Because shownMoney starts at -1, the first frame sets the text; after that it changes
		// only when the amount does.
		if (shownMoney != app.getMoney())
			money.setTextFromCodes(shownMoney = app.getMoney(), false);

		// Positive messages go first, and a negative one is shown only when no positive message
		// waits; at most one box opens per frame.
		byte[] text = app.dequeueIfPositive();
		if (text == null)
			text = app.dequeueIfNegative();
		if (text != null)
		{
			MessageBox box = new MessageBox(2000, 0, text);
			box.fullScreen = true;
			box.addChild(13, -1);
			app.queueScene(box);
			app.playRandomSound(90);
		}
		super.animate(dt);
	}

	public final void paint(Graphics g)
	{
		play.paint(g);
		// The widgets are drawn over the whole screen, whatever clip the room's paint left.
		g.setClip(0, 0, GameApp.instance.screenWidth, GameApp.instance.screenHeight);
		super.paint(g);
	}

	// covered by another scene, or the bundle paused
	public final void onCovered()
	{
		((PetsApp)GameApp.instance).saveGame();
	}

	public final int onClose()
	{
		play.onClose();
		((PetsApp)GameApp.instance).saveGame();
		return super.onClose();
	}

	public final void handleKeys()
	{
		PetsApp app = (PetsApp)GameApp.instance;
		int k = app.pressedKeys;
		if (round >= 0)
		{
			if ((k & 0xC050) != 0)
			{
				// Keys in 0x8040 mean right (1) and the rest of 0xC050 mean left (0). Any arrow
				// ends the round, and only a match scores.
				if (((k & 0x8040) != 0 ? 1 : 0) == arrow)
					score++;
				nextRound();
			}
			else if ((k & 0x60000) != 0)
				app.showPauseMenu();
		}
		else if (menuOwner != null)
		{
			if ((k & 0x1004) != 0 && current > 0)
				current--;
			else if ((k & 0x2100) != 0 && current < menu.size - 2)
				current++;
			else if ((k & 0x90020) != 0)
			{
				// The code is read before closeMenu empties the list.
				int code = menu.codes[current];
				closeMenu();
				act(code);
			}
			else if ((k & 0x60000) != 0)
				closeMenu();
		}
		else if ((k & 0x4010) != 0)
			play.selectPrevious();
		else if ((k & 0x8040) != 0)
			play.selectNext();
		else if ((k & 0x90020) != 0)
			openMenu();
		else if ((k & 0x60000) != 0)
			app.showPauseMenu();
		else if ((k & 0x2) != 0)
			app.queueScene(new PetStatusScreen());
		else if ((k & 0x8) != 0)
			app.pendingAction = 4;
		else if ((k & 0x1) != 0)
		{
			MessageBox where = new MessageBox(122, 565, null);
			where.addChild(176, 176);
			where.addChild(175, 175);
			app.queueScene(where);
		}
		super.handleKeys();
	}

	// the pet comes over when called up; its commands need it in front (Pet.offersCommand)
	private void openMenu()
	{
		// The pet is called over before its commands are listed.
		if (play.selected == play.player)
			play.player.onEvent(-1);
		menuOwner = play.selected;
		current = 0;
		first = 0;
		buildMenu();
		// buildMenu closes the menu when it has nothing to offer.
		if (menuOwner != null)
		{
			((TextWidget)rightKeyLabel).loadText(384);
			((PetsApp)GameApp.instance).playRandomSound(3);
		}
	}

	// the owner's actions as they stand now, keeping the current one
	private void buildMenu()
	{
		// This is the code under the cursor before the rebuild, or -1 when the list was empty.
		int code = menu.size > 0 ? menu.codes[current] : -1;
		int i;
		menu.size = 0;
		menuOwner.listCommands(menu);
		// A list with fewer than two entries holds only the end mark.
		if (menu.size < 2)
		{
			closeMenu();
			return;
		}
		// The loop stops at index 0 without testing it, so the check below also covers index 0. If
		// the old code is gone, the cursor is clamped to the last entry.
		for (i = menu.size - 2; i > 0 && menu.codes[i] != code; i--)
			;
		if (menu.codes[i] == code)
			current = i;
		else if (current > menu.size - 2)
			current = menu.size - 2;
		// The 10-row window scrolls to keep the cursor visible; current 12 gives first 3.
		if (current < first)
			first = current;
		if (current >= first + rows.length)
			first = current - rows.length + 1;
		for (i = 0; i < rows.length; i++)
		{
			// Rows past the last code stay hidden.
			rows[i].enabled = first + i < menu.size - 1;
			if (rows[i].enabled)
			{
				rows[i].loadText(textOf(menuOwner, menu.codes[first + i]));
				rows[i].styleMode = first + i == current ? 1 : 0;
			}
		}
		panel.enabled = true;
		// The height is row height times the rows shown, plus 8, in the << 12 scale: rows of 14
		// with three codes give (42 + 8) << 12.
		panel.height = (rows[0].height >> 12) * (menu.size - 1 < rows.length ? menu.size - 1 : rows.length) + 8 << 12;
		panel.updateBounds();
	}

	private static int textOf(Actor a, int code)
	{
		int i;
		for (i = 0; i < a.commandCount; i++)
			if (a.commands[i][0] == code)
				return a.commands[i][1] > 0 ? a.commands[i][1] : 557;
		for (i = 0; i < a.trickCount; i++)
			if (a.tricks[i][0] == code)
				return a.tricks[i][1];
		return 0;
	}

	private void closeMenu()
	{
		menuOwner = null;
		menu.size = 0;
		panel.enabled = false;
		for (int i = 0; i < rows.length; i++)
			rows[i].enabled = false;
		((TextWidget)rightKeyLabel).loadText(35);
	}

	// what the room's code leaves to the screen: calling the pet over (1000 as 1200),
	// throws (1100 frisbee, 2100 ball), taking what the pet found (2600), bringing out
	// the ball (2700) or the frisbee (2800); the rest is PlayScene's
	public final void act(int code)
	{
		Pet pet = play.player;
		switch (code)
		{
		case 1000:
			// A 1000 goes on to dispatchAction as 1200.
			code = 1200;
			break;
		case 1100:
		case 2100:
		{
			// towards a random point of the room
			int[] box = play.viewBounds;
			// Clearing the sign bit keeps both remainders non-negative. The low bits place x and r
			// >> 8 places y.
			int r = GameApp.nextRandom() & 0x7FFFFFFF;
			play.onTap(play.selected, box[0] + r % (box[2] - box[0]), box[1] + (r >> 8) % (box[3] - box[1]), 1024);
			return;
		}
		case 2600:
			pet.isDone = false;
			pet.handleMessage(null, 403);
			return;
		case 2700:
			play.selectByEvent(16);
			return;
		case 2800:
			play.selectByEvent(15);
			return;
		}
		play.dispatchAction(code);
	}

	private void startRound()
	{
		Pet pet = play.player;
		AnimatedSprite on = (arrow = GameApp.nextRandom() & 1) == 0 ? play.leftBtn : play.rightBtn;
		roundTime = 2000;
		play.leftBtn.enabled = false;
		play.rightBtn.enabled = false;
		on.enabled = true;
		// The button shows 16 to the side of the pet that arrow names, 8 above its top.
		on.setPosition(pet.posX + (arrow == 0 ? -16 << 12 : 16 << 12), pet.screenY - (8 << 12));
		on.setLayer(pet.layer + 0x64000);
		// Rounds count from 0 but show from 1.
		byte[][] args = { GameApp.intToBytes(round + 1) };
		prompt.setText(GameApp.formatString(GameApp.getString(567), args, 1), true);
		prompt.enabled = true;
	}

	// the next round, or the grade (0..4) once the fourth is over
	private void nextRound()
	{
		PetsApp app = (PetsApp)GameApp.instance;
		// A game has four rounds, 0..3, so the score is 0..4.
		if (++round < 4)
		{
			startRound();
			return;
		}
		// round -1 shows the marker again and lets the next game start.
		round = -1;
		play.leftBtn.enabled = false;
		play.rightBtn.enabled = false;
		prompt.enabled = false;
		play.applyActivityResult(score);
		app.setPendingCommand(568);
		app.appendPendingNegative(2001);
		app.appendPendingValue(score);
		app.commitPending();
		// Scores of 3 or 4 play 91, and lower scores play 92.
		app.playRandomSound(score > 2 ? 91 : 92);
	}
}
