import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
	public Cell[] tiles,slots,keyframes;

	public SpriteLayer[] layers;
	public int frameIndex,frameCount;

	public int layerCount;
	public short cellWidth;
	public short cellHeight;
	public short originX;
	public short originY;
	public short padding;
	public short sheetWidth;
	public short sheetHeight;
	
	public Image image;
}
