/*
 * The in-game screen (pendingAction 3) on layout 74.
 */
public final class MenuScreen extends ResourceScene
{
	public MenuScreen()
	{
		super(74);
	}
}
