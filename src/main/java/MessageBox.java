/*
 * Shows a centred speech-bubble dialog of type kind, built on the list-menu screen, holding one
 * message text and up to 16 choice lines. Callers register choices with addChild before the layout
 * loads. attach then binds each laid-out text widget to the message or to a registered choice slot
 * and tracks the widest one. onLoaded stacks the rows vertically, pads and centres the box, and
 * picks the starting choice. Picked actions go to the app's event handler together with kind, and
 * onClose resets the choice list so the box can be filled again.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox
extends ListMenuScreen
{
    public TextWidget messageText;
    public byte[] messageBytes;
    public int messageId;
    public int lineStep;
    /**
     * Parallel per-choice arrays of 16 slots, filled in registration order by addChild, so at most
     * 16 choices fit.
     */
    public TextWidget[] choiceTexts = new TextWidget[16];
    public int choiceCount;
    public int[] choiceTextIds = new int[16];
    public int[] choiceActions = new int[16];
    /**
     * Indexed by item-list position; nextItem and prevItem skip entries marked here.
     */
    public boolean[] choiceHidden = new boolean[16];
    /**
     * Widest bound text width in 20.12 fixed point; onLoaded pads it and uses it for every row and
     * for the box itself.
     */
    public int boxWidth;
    /**
     * Soft-key text ids applied in onLoaded: negative removes the label, zero keeps it as laid
     * out, positive loads that text. Left starts at -1, so a box with no choices loses its left
     * label.
     */
    public int leftKeyText;
    public int rightKeyText;
    public int firstChoice;
    public boolean fullScreen;
    public int kind;

    public MessageBox(int kind, int messageId, byte[] messageBytes)
    {
        super(77);
        PetsApp app = (PetsApp)GameApp.instance;
        this.kind = kind;
        this.messageBytes = messageBytes;
        this.messageId = messageId;
        // one text line plus spacing, in 20.12 fixed point
        lineStep = ((app.textFont.lineHeight + 2) * 4096);
        leftKeyText = -1;
        rightKeyText = 0;
        visible = false;
    }

    public final void addChild(int type, int param)
    {
        // Slot n is later bound by attach to the widget whose layoutId is n+1, which receives this
        // text id and, as its tag, this action.
        choiceTextIds[choiceCount] = type;
        choiceActions[choiceCount] = param;
        choiceCount = choiceCount + 1;
        // Any registered choice keeps the left soft-key label shown.
        leftKeyText = 0;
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
        // Only -1 is left to the base menu; any other action goes to the app with this box's kind,
        // so the handler can tell which dialog raised it.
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
            // Widgets with layoutId 100 are attached but not bound; every other id is treated as a
            // text widget.
            if(c.layoutId != 100)
            {
                TextWidget text;
                int anchor = (text = (TextWidget)c).layoutId;
                int i = 0;
                // Layout id 50 is the message body; raw bytes take precedence over the string id.
                if(anchor == 50)
                {
                    messageText = text;
                    i = 1;
                    if(messageBytes != null)
                        text.setText(messageBytes, false);
                    else
                        text.loadText(messageId);
                } else
                if(anchor > 0 && anchor <= 16)
                {
                    anchor--;
                    if(choiceTextIds[anchor] > 0)
                    {
                        choiceTexts[anchor] = text;
                        i = 1;
                        text.tag = choiceActions[anchor];
                        text.loadText(choiceTextIds[anchor]);
                    } else
                    {
                        r = false;
                    }
                }
                // Only bound texts widen the box.
                if(i != 0 && text.width > boxWidth)
                    boxWidth = text.width;
            }
        }
        return r;
    }

    public final void update()
    {
        // Kind 2000 rebuilds its message from the app's last command on every update. Once
        // buildLastCommand returns null, messageBytes stays null and the refresh stops.
        if(kind == 2000 && messageText != null && messageBytes != null)
        {
            PetsApp app = (PetsApp)GameApp.instance;
            messageBytes = app.buildLastCommand();
            if(messageBytes != null)
                messageText.setText(messageBytes, false);
        }
        super.update();
    }

    public final void handleKeys()
    {
        PetsApp app;
        int k = (app = (PetsApp)GameApp.instance).keyState;
        // In full-screen mode list navigation is bypassed. Keys in 0x60000 open the pause menu
        // before closing this box, and keys in 0x90020 only close it.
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
        // Adds 4 pixels (16384 in 20.12) of horizontal padding once the widest text is known.
        boxWidth = boxWidth + 16384;
        int y = 0;
        if(messageText != null)
        {
            messageText.setPosition(0, 0);
            messageText.width = boxWidth;
            if(fullScreen)
                messageText.height = 319488;
            else
                messageText.height = lineStep * 3;
            y = y + messageText.height;
        }
        if(fullScreen)
        {
            leftKeyText = 13;
            rightKeyText = 35;
        }
        // Bound choices are stacked below the message in slot order, each stretched to the box
        // width. Slots whose widget was not bound take no space.
        for(int i = 0; i < choiceCount; i++)
        {
            if(choiceTexts[i] != null)
            {
                choiceTexts[i].setPosition(0, y);
                choiceTexts[i].width = boxWidth;
                y = y + choiceTexts[i].height;
            }
        }
        // 4 pixels of bottom padding.
        y = y + 16384;
        // centre the layer on the screen
        setPosition(-((app.screenWidth * 4096) - boxWidth >> 1), -((app.screenHeight * 4096) - y >> 1));
        // The layer position is the negative of the centring offset, so the bounds start at -posX.
        // For example, a 176-pixel screen and a 120-pixel box give an offset of 28, so posX is -28
        // pixels and the bounds run from 28 to 148 pixels.
        setBounds(-posX, -posY, -posX + boxWidth, -posY + y);
        if(itemList != null && itemList.size > 0)
        {
            // Starts on firstChoice and falls back to the first item when that slot is empty.
            currentItem = (Widget)itemList.elements[firstChoice];
            if(currentItem == null)
                currentItem = (Widget)itemList.elements[0];
            updateIcons();
        }
        if(leftKeyLabel != null)
            if(leftKeyText < 0)
            {
                leftKeyLabel = null;
            } else
            if(leftKeyText > 0)
            {
                ((TextWidget)leftKeyLabel).loadText(leftKeyText);
            }
        if(rightKeyLabel != null)
            if(rightKeyText < 0)
            {
                rightKeyLabel = null;
            } else
            if(rightKeyText > 0)
            {
                ((TextWidget)rightKeyLabel).loadText(rightKeyText);
            }
        return 0;
    }

    public final int onClose()
    {
        if(messageBytes != null)
            messageBytes = null;
        // Clearing the count lets the box be reused with a fresh set of addChild calls.
        choiceCount = 0;
        return super.onClose();
    }

    public final Widget nextItem()
    {
        // The start position is kept so that, if every other choice is hidden, the loop stops back
        // where it began.
        int obj = itemList.indexOf(currentItem);
        int v;
        do
        {
            // Past the last choice the cursor wraps to item 0 rather than moving onto any items
            // after the choices.
            if(itemList.indexOf(currentItem) < choiceCount - 1)
                super.nextItem();
            else
                currentItem = (Widget)itemList.elements[0];
            // skip hidden entries until the start item is reached again
            if((v = itemList.indexOf(currentItem)) != obj)
            {
                if(!choiceHidden[v])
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
            // From item 0 it wraps to the last choice, but only when the list holds more items
            // than choices; otherwise the base prevItem makes the move.
            if(itemList.indexOf(currentItem) == 0 && itemList.size > choiceCount)
                currentItem = (Widget)itemList.elements[choiceCount - 1];
            else
                super.prevItem();
            if((v = itemList.indexOf(currentItem)) != obj)
            {
                if(!choiceHidden[v])
                    return currentItem;
                continue;
            }
            return currentItem;
        } while(true);
    }
}
