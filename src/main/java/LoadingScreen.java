/*
 * A loading step between screens (pendingAction 5, which nothing sets yet).
 */
public final class LoadingScreen extends ResourceScene
{
	public LoadingScreen()
	{
		super(74);
	}
}
