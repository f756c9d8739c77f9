/*
 * Pages through one string from GameApp. history holds the starting byte offset of each visited
 * page, and historyIndex selects the page on screen. updateOffset measures that page so
 * currentOffset holds where the next page would start. attach picks up the text, caret and button
 * widgets by layout id, and onLoaded loads the string and measures the first page. handleKeys
 * moves through history, and paint draws the page inside the caret widget's rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPagerScreen extends ResourceScene
{
    private int textId;
    private int startOffset;


    private int[] history;
    private int historyIndex;
    private int historyCount;
  
    private int textLength;
    private int currentOffset;
 
    private byte[] textBytes;
   
   
    private TextRenderer renderer;
  
    private AnimatedSprite prevButton;
    private AnimatedSprite nextButton;

    private TextWidget textField;
    private Widget caret;

    public TextPagerScreen(int mode, int id)
    {
        // history starts with 16 slots and page 0 at offset 0; handleKeys grows it on demand.
        super(75);

        this.history = new int[16];

        this.textId = mode;
        this.startOffset = id;
        this.textLength = 0;
        this.currentOffset = 0;
       
        this.historyIndex = 0;
        this.history[historyIndex] = 0;
        this.historyCount = 1;
    }

    private void updateButtons()
    {
        if (prevButton != null)
        {
            // One button is enabled while text remains past the current page, the other while an
            // earlier page exists.
            if (currentOffset < textLength)
            {
                prevButton.enabled = true;
            }
            else
            {
                prevButton.enabled = false;
            }
        }

        if (nextButton != null)
        {
            if (historyIndex > 0)
            {
                nextButton.enabled = true;
            }
            else
            {
                nextButton.enabled = false;
            }
        }
    }


    // Measures the current page to find where the next one starts
    private void updateOffset()
    {
        if (renderer != null)
        {
            if (caret != null && textBytes != null)
            {
                // The box is the caret widget's bounds converted from 12-bit fixed point to
                // pixels. paint uses the same box, flags and start offset, so the measured page
                // and the drawn page match.
                currentOffset = renderer.drawText(null,
                    caret.screenX >> 12, caret.screenY >> 12,
                    caret.width >> 12, caret.height >> 12,
                    257, textBytes, history[historyIndex], 0, -1, true, null);
            }
        }
    }


    public final boolean attach(Widget element)
    {
        int id = element.layoutId;
        boolean result = super.attach(element);
        
        if (id == 7000)
        {
            textField = (TextWidget) element;

           
            textField.loadText(startOffset);
            textField.enabled = true;
        }
        else if (id == 7001)
        {
            // The caret widget is disabled; only its bounds are used, as the page area.
            caret = (Widget) element;
            caret.enabled = false;
        }
        else if (id == 7005)
        {
            prevButton = (AnimatedSprite) element;
        }
        else if (id == 7004)
        {
            nextButton = (AnimatedSprite) element;
        }
        
        return result;
    }

    public final void handleKeys()
    {
        int keys = 0;
        GameApp app = GameApp.instance;
       
        keys = app.pressedKeys;

        if ((keys & 0x60000) != 0)
        {
            app.closeScene(this);
        }
        else if ((keys & 0x1004) != 0)
        {
            // Going back recomputes currentOffset for the earlier page, so a later forward step
            // stores the same start offset again.
            if (historyIndex != 0)
            {
                historyIndex--;
                updateOffset();
                updateButtons();
            }
        }
        else if ((keys & 0x2100) != 0)
        {
            // currentOffset equal to textLength means the current page reaches the end, so there
            // is no next page.
            if (currentOffset != textLength)
            {
                historyIndex++;

                if (historyIndex > historyCount - 1)
                {
                    historyCount = historyIndex + 1;
                }

                // The check runs after the increment and before the write, so
                // history[historyIndex] is always in range: at 16 slots the 16th forward step
                // makes index 16 and the array grows to 32.
                if (historyIndex == history.length)
                {
                    // more pages than the history holds: make it longer
                    int[] longer = new int[history.length * 2];
                    System.arraycopy(history, 0, longer, 0, history.length);
                    history = longer;
                }

                history[historyIndex] = currentOffset;

                updateOffset();
                updateButtons();
            }
        }
        else
        {
            super.handleKeys();
        }
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
       
        if (renderer != null && textBytes != null)
        {
            if (caret != null)
            {
                renderer.drawText(g,
                    caret.screenX >> 12, caret.screenY >> 12,
                    caret.width >> 12, caret.height >> 12,
                    257, textBytes, history[historyIndex], 0, -1, false, null);
            }
        }
    }

    public final int onLoaded()
    {
        GameApp app = (PetsApp) GameApp.instance;
       
        textBytes = GameApp.getString(textId);
        renderer = app.textFont;

        if (textBytes != null)
        {
            textLength = GameApp.byteLength(textBytes);

            updateOffset();

            // historyCount becomes 2 when the first page does not reach the end, meaning a second
            // page exists.
            if (currentOffset < textLength)
            {
                historyCount = 2;
            }
        }

        updateButtons();

        return super.onLoaded();
    }
}
