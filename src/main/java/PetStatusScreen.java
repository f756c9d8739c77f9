public final class PetStatusScreen
extends ResourceScene
{
    private ShapeWidget layoutInfo;
    private TextWidget frameSprite;
    private TextWidget dataHolder;
    private AnimatedSprite focusSprite;
    private AnimatedSprite altSprite;
    private AnimatedSprite extraSprite;
    private int tick;
    private AnimatedSprite[] sprites = new AnimatedSprite[4];

    public PetStatusScreen()
    {
        super(71);
    }

    private void buildSprites()
    {
        PetsApp app;
        int body = (app = (PetsApp)GameApp.instance).getSimLook(0);
        int skin = app.getSimLook(1);
        int style = app.getSimLook(2);
        int colour = app.getSimLook(3);
        int lx = layoutInfo.screenX + (layoutInfo.width >> 1);
        int ly = layoutInfo.screenY + (layoutInfo.height >> 1);
        int layer = layoutInfo.layer;
        AnimatedSprite s;
        (s = new AnimatedSprite()).loadPriority = GameData.simLookFrames[1][skin][0];
        s.canShow(GameData.simLookFrames[0][body][0]);
        s.setLayer(layer);
        s.setSequence(PetsApp.getMoodTier(app.getPetMood()), 0, false);
        sprites[0] = s;
        (s = new AnimatedSprite()).loadPriority = GameData.simLookFrames[3][colour][0];
        s.canShow(GameData.simLookFrames[2][body][0]);
        s.setLayer(layer + 4096);
        s.setSequence(style, 0, false);
        sprites[1] = s;
        for(int i = 0; i < 2; i++)
            if(sprites[i] != null)
            {
                sprites[i].setPosition(lx, ly);
                addChild(sprites[i]);
                ((Widget) (sprites[i])).enabled = false;
            }
    }

    private void activateLeft()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        if(altSprite != null && focusSprite != null)
        {
            ((Widget) (altSprite)).enabled = true;
            ((Widget) (focusSprite)).enabled = false;
        }
        for(int i = 0; i < 4; i++)
            if(sprites[i] != null)
                ((Widget) (sprites[i])).enabled = false;

        if(extraSprite != null)
            ((Widget) (extraSprite)).enabled = true;
        if(frameSprite != null)
            frameSprite.setText(app.getPetName(), false);
        byte text[];
        if(dataHolder != null && (text = buildStateA()) != null)
            dataHolder.setText(text, true);
    }

    private void activateRight()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        if(altSprite != null && focusSprite != null)
        {
            ((Widget) (altSprite)).enabled = false;
            ((Widget) (focusSprite)).enabled = true;
        }
        if(extraSprite != null)
            ((Widget) (extraSprite)).enabled = false;
        for(int i = 0; i < 4; i++)
            if(sprites[i] != null)
                ((Widget) (sprites[i])).enabled = true;

        if(frameSprite != null)
            frameSprite.setText(app.getSimName(), false);
        byte text[];
        if(dataHolder != null && (text = buildStateB()) != null)
            dataHolder.setText(text, false);
    }

    private static byte[] buildStateA()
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
            int equipped = app.getEquipped(k);
            int slotType = (equipped & 0xffff0000) >> 16;
            int itemIndex = -1;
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

        format = GameApp.formatString(format, args, 6);
        return format;
    }

    private static byte[] buildStateB()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        byte args[][] = new byte[3][];
        byte format[] = null;
        int i = app.getLevelIndex();
        args[0] = null;
        args[1] = null;
        int j;
        if((j = GameData.levels[i][0]) > 0)
            args[0] = GameApp.getString(j);
        i++;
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

    public final int getPreferredWidth()
    {
        return super.getPreferredWidth();
    }

    public final int tick()
    {
        return super.tick();
    }

    public final int getTimeout(int i)
    {
        PetsApp app = (PetsApp)GameApp.instance;
        switch(i)
        {
        case 0: // '\0'
            tick = super.getTimeout(tick);
            if(tick >= 100)
                if(app.hasPet())
                    i = 50;
                else
                    i = 96;
            break;

        case 60: // '<'
            buildSprites();
            i = 80;
            break;

        case 80: // 'P'
            extraSprite = new AnimatedSprite();
            if(extraSprite != null)
            {
                int ag = app.getAppearance(0);
                int sz = app.getAppearance(1);
                extraSprite.loadFlags = 0;
                extraSprite.loadPriority = GameData.appearanceFrames[ag][sz + 2][0];
                extraSprite.canShow(GameData.appearanceFrames[ag][1][0]);
                addChild(extraSprite);
                extraSprite.setPosition(layoutInfo.screenX + (layoutInfo.width >> 1), layoutInfo.screenY + (layoutInfo.height >> 1) + (extraSprite.height >> 1));
            }
            i = 96;
            break;

        default:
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
            switch(i = x.anchorX)
            {
            case 603:
                frameSprite = (TextWidget)x;
                activateLeft();
                break;

            case 605:
                focusSprite = (AnimatedSprite)x;
                break;

            case 606:
                altSprite = (AnimatedSprite)x;
                ((Widget) (altSprite)).enabled = true;
                break;

            case 607:
                ((ShapeWidget)x).kind = 5;
                break;

            case 602:
                layoutInfo = (ShapeWidget)x;
                break;

            case 600:
                dataHolder = (TextWidget)x;
                break;
            }
        }
        return super.attach(x);
    }

    public final void onHide()
    {
        GameApp app;
        int k;
        if(((k = (app = (PetsApp)GameApp.instance).keyState) & 0x60000) != 0)
        {
            app.activateScene(this);
            return;
        }
        if((k & 0x1004) != 0)
        {
            if(((Widget) (focusSprite)).enabled)
                activateLeft();
            return;
        }
        if((k & 0x2100) != 0)
        {
            if(((Widget) (altSprite)).enabled)
                activateRight();
            return;
        } else
        {
            super.onHide();
            return;
        }
    }
}
