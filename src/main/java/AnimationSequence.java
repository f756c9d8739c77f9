/*
 * Plain data record for one animation sequence: cell tables, frame list, box geometry, id and mask
 * shorts, and an lcdui Image.
 */
import javax.microedition.lcdui.Image;

public final class AnimationSequence
{
	public Cell[] cellSizes,cellAnchors,cellPositions;

	public AnimationFrame[] frameList;
	public int cellCount,pngOffset;

	public int numFrames;
	public short boxAnchorX;
	public short boxAnchorY;
	public short boxWidth;
	public short boxHeight;
	public short pointCount;
	public short sequenceId;
	public short variantMask;
	
	public Image image;
}
