/**
 * Status screen with two pages, one for the pet and one for the player's sim, each showing a name,
 * a formatted info text and a portrait sprite centred in the portrait box. Loading runs through
 * loadStep. After the base layout has loaded, it builds the sim's two layered sprites and then the
 * pet sprite, but only when the app reports a pet. attach binds the laid-out widgets and opens the
 * pet page as soon as the name text arrives. The up and down keys then swap pages, with the arrow
 * widgets marking which move is available.
 */
public final class PetStatusScreen
extends ResourceScene
{
    private ShapeWidget portraitBox;
    private TextWidget nameText;
    private TextWidget infoText;
    private AnimatedSprite upArrow;
    private AnimatedSprite downArrow;
    private AnimatedSprite petSprite;
    /**
     * Progress of the base scene's own loading, fed back into super.loadStep until it reaches 100.
     */
    private int baseStep;
    /**
     * Only the first two slots are filled, by buildSimSprites; the page methods skip null entries.
     */
    private AnimatedSprite[] simSprites = new AnimatedSprite[4];

    public PetStatusScreen()
    {
        super(71);
    }

    private void buildSimSprites()
    {
        PetsApp app;
        int body = (app = (PetsApp)GameApp.instance).getSimLook(0);
        int skin = app.getSimLook(1);
        int style = app.getSimLook(2);
        int colour = app.getSimLook(3);
        // Centre of the portrait box, where both sim layers are placed so they overlap exactly.
        int lx = portraitBox.screenX + (portraitBox.width >> 1);
        int ly = portraitBox.screenY + (portraitBox.height >> 1);
        int layer = portraitBox.layer;
        AnimatedSprite s;
        (s = new AnimatedSprite()).loadPriority = GameData.simLookFrames[1][skin][0];
        s.loadResource(GameData.simLookFrames[0][body][0]);
        s.setLayer(layer);
        s.setSequence(PetsApp.getMoodTier(app.getPetMood()), 0, false);
        simSprites[0] = s;
        (s = new AnimatedSprite()).loadPriority = GameData.simLookFrames[3][colour][0];
        s.loadResource(GameData.simLookFrames[2][body][0]);
        s.setLayer(layer + 4096);
        s.setSequence(style, 0, false);
        simSprites[1] = s;
        for(int i = 0; i < 2; i++)
            if(simSprites[i] != null)
            {
                simSprites[i].setPosition(lx, ly);
                addChild(simSprites[i]);
                // Hidden until showSimPage enables them.
                simSprites[i].enabled = false;
            }
    }

    private void showPetPage()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        // On the pet page only the down arrow shows, because the sim page is reached with the down
        // keys.
        if(downArrow != null && upArrow != null)
        {
            downArrow.enabled = true;
            upArrow.enabled = false;
        }
        for(int i = 0; i < 4; i++)
            if(simSprites[i] != null)
                simSprites[i].enabled = false;

        if(petSprite != null)
            petSprite.enabled = true;
        if(nameText != null)
            nameText.setText(app.getPetName(), false);
        byte text[];
        if(infoText != null && (text = buildPetText()) != null)
            infoText.setText(text, true);
    }

    private void showSimPage()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        if(downArrow != null && upArrow != null)
        {
            downArrow.enabled = false;
            upArrow.enabled = true;
        }
        if(petSprite != null)
            petSprite.enabled = false;
        for(int i = 0; i < 4; i++)
            if(simSprites[i] != null)
                simSprites[i].enabled = true;

        if(nameText != null)
            nameText.setText(app.getSimName(), false);
        byte text[];
        if(infoText != null && (text = buildSimText()) != null)
            infoText.setText(text, false);
    }

    private static byte[] buildPetText()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        Object obj = null;
        byte args[][] = new byte[6][];
        byte format[] = null;
        byte subArgs[][] = new byte[1][];
        int i = app.getSelectedItem();
        for(int j = 1; j < 6; j++)
            args[j] = null;

        args[0] = app.getPetName();
        // A positive selected item picks format 272 with the item's name as argument 1. Otherwise
        // format 274 is used and argument 1 stays null.
        if(i > 0)
        {
            format = GameApp.getString(272);
            args[1] = GameApp.getString(i);
        } else
        {
            format = GameApp.getString(274);
        }
        for(int k = 0; k < 4; k++)
        {
            // high half: slot type, low half: one-bit item mask
            int equipped = app.getActiveGoal(k);
            // The shift is arithmetic, so a high half with its top bit set gives a negative type
            // that matches no case.
            int slotType = (equipped & 0xffff0000) >> 16;
            int itemIndex = -1;
            // itemIndex ends as the position of the highest set bit in the mask. For example, a
            // low half of 0x0004 shifts three times, giving index 2. An empty mask leaves -1 and
            // the slot's argument null.
            for(int bits = equipped & 0x0000ffff; bits != 0; bits >>= 1)
                itemIndex++;

            if(itemIndex >= 0)
                switch(slotType)
                {
                case 0: // '\0'
                    {
                        byte pattern[] = GameApp.getString(275);
                        subArgs[0] = GameApp.getString(GameData.items[itemIndex][slotType]);
                        args[k + 2] = GameApp.formatString(pattern, subArgs, 1);
                        break;
                    }

                case 1: // '\001'
                    {
                        byte pattern[] = GameApp.getString(276);
                        subArgs[0] = GameApp.getString(GameData.items[itemIndex][slotType]);
                        args[k + 2] = GameApp.formatString(pattern, subArgs, 1);
                        break;
                    }

                case 2: // '\002'
                case 3: // '\003'
                    args[k + 2] = GameApp.getString(GameData.items[itemIndex][slotType]);
                    break;
                }
        }

        // All six arguments go to the format, so unfilled slots are passed as null.
        format = GameApp.formatString(format, args, 6);
        return format;
    }

    private static byte[] buildSimText()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        byte args[][] = new byte[3][];
        byte format[] = null;
        // Argument 0 is the current level's name; a non-positive string id in column 0 leaves it
        // null.
        int i = app.getLevelIndex();
        args[0] = null;
        args[1] = null;
        int j;
        if((j = GameData.levels[i][0]) > 0)
            args[0] = GameApp.getString(j);
        i++;
        // Format 273 names the next level when its row has a positive id, otherwise format 202 is
        // used. Argument 2 is the money as text in either case.
        if((j = GameData.levels[i][0]) > 0)
        {
            format = GameApp.getString(273);
            args[1] = GameApp.getString(j);
        } else
        {
            format = GameApp.getString(202);
        }
        args[2] = GameApp.intToBytes(app.getMoney());
        format = GameApp.formatString(format, args, 3);
        return format;
    }

    public final int onLoaded()
    {
        return super.onLoaded();
    }

    public final int onClose()
    {
        return super.onClose();
    }

    public final int loadStep(int i)
    {
        PetsApp app = (PetsApp)GameApp.instance;
        switch(i)
        {
        // Step 0 repeats, delegating to the base loader, until the base reports 100. It then jumps
        // to 50 when there is a pet, or to 96 when there is none.
        case 0: // '\0'
            baseStep = super.loadStep(baseStep);
            if(baseStep >= 100)
                if(app.hasPet())
                    i = 50;
                else
                    i = 96;
            break;

        // From 50 the default case runs steps 52 to 58 before this step builds the sim sprites and
        // jumps to 80 for the pet sprite. So neither page's sprites exist without a pet.
        case 60: // '<'
            buildSimSprites();
            i = 80;
            break;

        case 80: // 'P'
            petSprite = new AnimatedSprite();
            if(petSprite != null)
            {
                int petType = app.getAppearance(0);
                int coat = app.getAppearance(1);
                petSprite.loadFlags = 0;
                // Frames come from row 1 of the pet type's appearance table, and priority from row
                // coat+2.
                petSprite.loadPriority = GameData.appearanceFrames[petType][coat + 2][0];
                petSprite.loadResource(GameData.appearanceFrames[petType][1][0]);
                addChild(petSprite);
                // Placed at the portrait centre, lowered by half the sprite's height.
                petSprite.setPosition(portraitBox.screenX + (portraitBox.width >> 1), portraitBox.screenY + (portraitBox.height >> 1) + (petSprite.height >> 1));
            }
            i = 96;
            break;

        default:
            // Steps without their own case advance by 2, capped at 100; for example, 96 goes to 98
            // and then to 100.
            i += 2;
            if(i > 100)
                i = 100;
            break;
        }
        return i;
    }

    public final boolean attach(Widget x)
    {
        if(x != null)
        {
            int i;
            switch(i = x.layoutId)
            {
            case 603:
                nameText = (TextWidget)x;
                // The pet page opens as soon as the name text attaches; showPetPage skips any
                // widget not yet bound.
                showPetPage();
                break;

            case 605:
                upArrow = (AnimatedSprite)x;
                break;

            case 606:
                downArrow = (AnimatedSprite)x;
                // The down arrow starts visible, matching the pet page shown first.
                downArrow.enabled = true;
                break;

            case 607:
                ((ShapeWidget)x).kind = 5;
                break;

            case 602:
                portraitBox = (ShapeWidget)x;
                break;

            case 600:
                infoText = (TextWidget)x;
                break;
            }
        }
        return super.attach(x);
    }

    public final void handleKeys()
    {
        GameApp app;
        int k;
        // Keys in 0x60000 close the screen. Keys in 0x1004 return to the pet page and keys in
        // 0x2100 go to the sim page, each only when the matching arrow shows that move is
        // available. Any other key goes to the base handler.
        if(((k = (app = (PetsApp)GameApp.instance).keyState) & 0x60000) != 0)
        {
            app.closeScene(this);
            return;
        }
        if((k & 0x1004) != 0)
        {
            if(upArrow.enabled)
                showPetPage();
            return;
        }
        if((k & 0x2100) != 0)
        {
            if(downArrow.enabled)
                showSimPage();
            return;
        } else
        {
            super.handleKeys();
            return;
        }
    }
}
