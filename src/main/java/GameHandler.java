import javax.microedition.lcdui.Graphics;

/*
 * What the game canvas and the game thread call on the running game.
 */
public interface GameHandler
{
	boolean keyPressed(int keyCode);

	boolean keyReleased(int keyCode);

	int update(int delta);

	/**
	 * g is the canvas's Graphics, which MIDP only guarantees to be valid during that paint call.
	 */
	void paint(Graphics g);
}
