import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * The display surface of GameApp. GameApp's own thread paints it and flushes it;
 * the canvas hands the keys to the game and pauses it while it is hidden.
 */
public final class GameScreen extends GameCanvas
{
	public GameScreen()
	{
		super(false);
	}

	public final Graphics getGraphics()
	{
		return super.getGraphics();
	}

	protected final void keyPressed(int keyCode)
	{
		if (GameApp.instance != null)
			GameApp.instance.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		if (GameApp.instance != null)
			GameApp.instance.keyReleased(keyCode);
	}

	protected final void hideNotify()
	{
		if (GameApp.instance != null && !GameApp.instance.paused)
			GameApp.instance.pauseApp();
	}

	protected final void showNotify()
	{
		if (GameApp.instance != null && GameApp.instance.paused)
			GameApp.instance.resumeApp();
	}
}
