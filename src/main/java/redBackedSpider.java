import javax.microedition.lcdui.Image;

public final class redBackedSpider
{
	public domesticGoat[] templates,slots,keyframes;

	public cassinsFinch[] layers;
	public int frameStep,frameCount;

	public int layerCount;
	public short cellWidth;
	public short cellHeight;
	public short offsetX;
	public short offsetY;
	public short padding;
	public short sheetWidth;
	public short sheetHeight;
	
	public Image bitmap;
}
