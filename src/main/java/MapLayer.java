import javax.microedition.lcdui.Graphics;

public final class MapLayer
extends ListMenuScreen
{
    public TextWidget target;
    public byte[] data2;
    public int initParam;
    public int baseSize;
    public TextWidget[] children2 = new TextWidget[16];
    public int childCount;
    public int[] childTypes = new int[16];
    public int[] childParams = new int[16];
    public boolean[] childHidden = new boolean[16];
    public int maxY;
    public int pendingAnimA;
    public int pendingAnimB;
    public int frameIndex;
    public boolean fullScreen;
    public int kind;

    public MapLayer(int kind, int initParam, byte[] data2)
    {
        super(77);
        PetsApp app = (PetsApp)GameApp.instance;
        this.kind = kind;
        this.data2 = data2;
        this.initParam = initParam;
        // one text line plus spacing, in 20.12 fixed point
        baseSize = ((app.resourceLoader.lineHeight + 2) * 4096);
        pendingAnimA = -1;
        pendingAnimB = 0;
        visible = false;
    }

    public final void addChild(int type, int param)
    {
        childTypes[childCount] = type;
        childParams[childCount] = param;
        childCount = childCount + 1;
        pendingAnimA = 0;
    }

    public final void paint(Graphics g)
    {
        PetsApp app;
        (app = (PetsApp)GameApp.instance).drawBubble(g, (bounds[0] >> 12) - 3, (bounds[1] >> 12) - 3, (width >> 12) + 6, (height >> 12) + 6);
        super.paint(g);
    }

    public final void dispatchAction(int action)
    {
        PetsApp app = (PetsApp)GameApp.instance;
        if(action != -1)
            app.handleEvent(action, kind);
        else
            super.dispatchAction(action);
    }

    public final boolean attach(Widget c)
    {
        boolean r = true;
        if(c != null)
        {
            r = super.attach(c);
            if(c.layoutId != 100)
            {
                TextWidget text;
                int anchor = (text = (TextWidget)c).layoutId;
                int i = 0;
                if(anchor == 50)
                {
                    target = text;
                    i = 1;
                    if(data2 != null)
                        text.setText(data2, false);
                    else
                        text.loadText(initParam);
                } else
                if(anchor > 0 && anchor <= 16)
                {
                    anchor--;
                    if(childTypes[anchor] > 0)
                    {
                        children2[anchor] = text;
                        i = 1;
                        text.tag = childParams[anchor];
                        text.loadText(childTypes[anchor]);
                    } else
                    {
                        r = false;
                    }
                }
                if(i != 0 && text.width > maxY)
                    maxY = text.width;
            }
        }
        return r;
    }

    public final void update()
    {
        if(kind == 2000 && target != null && data2 != null)
        {
            PetsApp app = (PetsApp)GameApp.instance;
            data2 = app.buildLastCommand();
            if(data2 != null)
                target.setText(data2, false);
        }
        super.update();
    }

    public final void handleKeys()
    {
        PetsApp app;
        int k = (app = (PetsApp)GameApp.instance).keyState;
        if(fullScreen)
        {
            if((k & 0x60000) != 0)
            {
                app.showPauseMenu();
                app.closeScene(this);
            } else
            if((k & 0x90020) != 0)
            {
                app.closeScene(this);
            }
        } else
        {
            super.handleKeys();
        }
    }

    public final int onLoaded()
    {
        PetsApp app = (PetsApp)GameApp.instance;
        maxY = maxY + 16384;
        int y = 0;
        if(target != null)
        {
            target.setPosition(0, 0);
            target.width = maxY;
            if(fullScreen)
                target.height = 319488;
            else
                target.height = baseSize * 3;
            y = y + target.height;
        }
        if(fullScreen)
        {
            pendingAnimA = 13;
            pendingAnimB = 35;
        }
        for(int i = 0; i < childCount; i++)
        {
            if(children2[i] != null)
            {
                children2[i].setPosition(0, y);
                children2[i].width = maxY;
                y = y + children2[i].height;
            }
        }
        y = y + 16384;
        // centre the layer on the screen
        setPosition(-((app.screenWidth * 4096) - maxY >> 1), -((app.screenHeight * 4096) - y >> 1));
        setBounds(-posX, -posY, -posX + maxY, -posY + y);
        if(itemList != null && itemList.size > 0)
        {
            currentItem = (Widget)itemList.elements[frameIndex];
            if(currentItem == null)
                currentItem = (Widget)itemList.elements[0];
            updateIcons();
        }
        if(focus != null)
            if(pendingAnimA < 0)
            {
                focus = null;
            } else
            if(pendingAnimA > 0)
            {
                ((TextWidget)focus).loadText(pendingAnimA);
            }
        if(focusChild != null)
            if(pendingAnimB < 0)
            {
                focusChild = null;
            } else
            if(pendingAnimB > 0)
            {
                ((TextWidget)focusChild).loadText(pendingAnimB);
            }
        return 0;
    }

    public final int onClose()
    {
        if(data2 != null)
            data2 = null;
        childCount = 0;
        return super.onClose();
    }

    public final Widget nextItem()
    {
        int obj = itemList.indexOf(currentItem);
        int v;
        do
        {
            if(itemList.indexOf(currentItem) < childCount - 1)
                super.nextItem();
            else
                currentItem = (Widget)itemList.elements[0];
            // skip hidden entries until the start item is reached again
            if((v = itemList.indexOf(currentItem)) != obj)
            {
                if(!childHidden[v])
                    return currentItem;
                continue;
            }
            return currentItem;
        } while(true);
    }

    public final Widget prevItem()
    {
        int obj = itemList.indexOf(currentItem);
        int v;
        do
        {
            if(itemList.indexOf(currentItem) == 0 && itemList.size > childCount)
                currentItem = (Widget)itemList.elements[childCount - 1];
            else
                super.prevItem();
            if((v = itemList.indexOf(currentItem)) != obj)
            {
                if(!childHidden[v])
                    return currentItem;
                continue;
            }
            return currentItem;
        } while(true);
    }
}
