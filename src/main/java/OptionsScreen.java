/**
 * Options menu that toggles sound and vibration, opens a further menu screen, closes itself, and
 * can play the sound manager's tracks one at a time or as a repeating run. The two toggle labels
 * are bound in attach from the stored flags and flipped by handleSoftKey, which acts on the
 * current item's tag. A repeating run is advanced from animate, one track whenever the player is
 * idle, until the last index has played.
 */
public final class OptionsScreen
extends ListMenuScreen
{
    private TextWidget[] menuItems = new TextWidget[2];
    /**
     * Index of the last track played; starting at -1 makes the first step play track 0.
     */
    private int cursor = -1;
    /**
     * Set by option 2; while it is set, animate tries to advance to the next track on every frame.
     */
    private boolean repeating;

    public OptionsScreen(int i)
    {
        super(i);
        addTrigger(1, GameData.soundOption);
        addTrigger(2, GameData.vibrationOption);
    }

    private final void handleSoftKey()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        // Tags 1 to 5 map to cases 0 to 4; any other tag does nothing.
        switch(currentItem.tag - 1)
        {
        case 0: // '\0'
            // Text 16 is shown while a flag is on and 17 while it is off, matching the labels set
            // in attach.
            if(app.hasFlag(1))
            {
                menuItems[0].loadText(17);
                app.clearStatFlag(1);
                app.stopSound();
            } else
            {
                menuItems[0].loadText(16);
                app.setStatFlag(1);
                // Turning sound on gives audible feedback: music when menu music is enabled,
                // otherwise a random sound.
                if(app.menuMusic)
                    app.startMusic();
                else
                    app.playRandomSound(0);
            }
            break;

        case 1: // '\001'
            if(app.hasFlag(2))
            {
                menuItems[1].loadText(17);
                app.clearStatFlag(2);
            } else
            {
                menuItems[1].loadText(16);
                app.setStatFlag(2);
                app.vibrate();
            }
            break;

        case 2: // '\002'
            break;

        case 3: // '\003'
            app.queueScene(new ListMenuScreen(79));
            break;

        case 4: // '\004'
            app.closeScene(this);
            break;
        }
    }

    public final void animate(int i)
    {
        if(repeating)
            scrollToNextEntry();
        super.animate(i);
    }

    public final boolean attach(Widget c)
    {
        if(c != null)
        {
            int i = c.layoutId;
            PetsApp app = (PetsApp)GameApp.instance;
            if(resourceId == 76)
            {
                if(i == 2001)
                {
                    menuItems[0] = (TextWidget)c;
                    // 17 - 1 gives 16 when the flag is set, so the label starts out showing the
                    // current state.
                    menuItems[0].loadText(17 - (app.hasFlag(1) ? 1 : 0));
                }
                if(i == 2002)
                {
                    menuItems[1] = (TextWidget)c;
                    menuItems[1].loadText(17 - (app.hasFlag(2) ? 1 : 0));
                    if(!app.enabled)
                        menuItems[1].enabled = false;
                }
                if(c.layoutId == 100)
                    super.marker = (AnimatedSprite)c;
            }
        }
        return super.attach(c);
    }

    public final void handleKeys()
    {
        PetsApp app;
        int k;
        // A key in any of the three masks performs the current item's action, and the base handler
        // still runs afterwards for every key.
        if(((k = (app = (PetsApp)GameApp.instance).keyState) & 0x90020) != 0)
            handleSoftKey();
        else
        if((k & 0x4010) != 0)
            handleSoftKey();
        else
        if((k & 0x8040) != 0)
            handleSoftKey();
        super.handleKeys();
    }

    private final void scrollToNextEntry()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        SoundManager player;
        // Nothing happens while a track is still playing, so a run moves on only after each track
        // ends.
        if(!(player = app.soundManager).isBusy())
        {
            int i;
            if((i = player.getCount()) <= 0)
            {
                repeating = false;
                return;
            }
            int v;
            do
            {
                cursor = cursor + 1;
                // The cursor wraps to 0, so repeated single plays cycle through all tracks.
                // Entries of -1 are skipped.
                if(cursor >= i)
                    cursor = 0;
                if((v = player.getTrack(cursor)) == -1)
                    continue;
                if(v != 95)
                    break;
                // entry 95 is skipped unless it is the only one
                if(i <= 1)
                {
                    repeating = false;
                    return;
                }
                v = -1;
            } while(v == -1);
            player.play(v);
            // The run ends once the last index plays. For example, with three playable tracks and
            // the cursor at -1, three idle frames play tracks 0, 1 and 2, and the third clears
            // repeating.
            if(cursor + 1 >= i)
                repeating = false;
        }
    }

    public final void toggleOption(int i)
    {
        switch(i)
        {
        // Option 1 plays just the next track and cancels any run; option 2 starts or stops a run.
        case 1: // '\001'
            repeating = false;
            scrollToNextEntry();
            break;

        case 2: // '\002'
            repeating = !repeating;
            break;
        }
        super.toggleOption(i);
    }
}
