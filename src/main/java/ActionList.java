/*
 * The action list: Actor.listCommands fills it with the action codes the selected
 * object offers, then -1. The in-game screen shows them as its context menu.
 */
public final class ActionList
{
	public int[] codes = new int[16];
	public int size;

	public final void add(int code)
	{
		// When full, the array doubles and the codes are copied over, so add never rejects a code:
		// 16 slots become 32.
		if (size == codes.length)
		{
			int[] old = codes;
			codes = new int[size * 2];
			System.arraycopy(old, 0, codes, 0, size);
		}
		codes[size++] = code;
	}
}
