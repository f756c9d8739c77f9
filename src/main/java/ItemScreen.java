/*
 * Pet adoption, after the Sim is made (pendingAction 2).
 */
public final class ItemScreen extends ResourceScene
{
	public ItemScreen()
	{
		super(67);
	}
}
