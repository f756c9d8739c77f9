import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends ListMenuScreen
{
	private ShapeWidget leftSprite,rightSprite;
	private TextWidget simName,nameExtra,petName;
	
	public MainMenuScreen()
	{
		super(70);
	}
	
	private int frameCounter;
	
	public final int getTimeout(int delta)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		int runFrequency=delta;
	
		switch (delta)
		{
		case 29:
			if (app.isAwake()) addSim();
			
			runFrequency=39;
			break;
		
		case 59:
			if (app.isAwake())
			{
				AnimatedSprite ch=new AnimatedSprite();
				int palIndex1=app.getAppearance(0);
				int palIndex2=app.getAppearance(1);
				
				ch.loadFlags=0;
				ch.loadPriority=GameData.appearanceFrames[palIndex1][2+palIndex2][0];
				ch.canShow(GameData.appearanceFrames[palIndex1][1][0]);
				addChild(ch);
				ch.setSequence(1,0,false);
				
				// bottom centre of the right sprite
				ch.setPosition(rightSprite.posX+(rightSprite.width>>1),rightSprite.posY+rightSprite.height);
			}
			
			runFrequency=69;
			break;
			
		case 0:
			frameCounter=super.getTimeout(frameCounter);
			if (frameCounter>=100) runFrequency=9;
			break;
			
		default: runFrequency=delta+5; if (runFrequency>100) runFrequency=100; break;
		}
		
		return runFrequency;
	}
	
	public final int getPreferredWidth()
	{
		PetsApp app=(PetsApp) GameApp.instance;
		
		setEffectsVisible(app.isAwake());
		
		return super.getPreferredWidth();
	}
	
	public final void paintLayer(Graphics g,int n)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		app.paintPet(g,n);
		
		super.paintLayer(g,n);
	}

	public final boolean attach(Widget ch)
	{	
		PetsApp app=(PetsApp) GameApp.instance;
		ShapeWidget p;
		
		switch (ch.anchorX)
		{
		case 200: this.leftSprite=(ShapeWidget) ch; break;
		case 201: this.rightSprite=(ShapeWidget) ch; break;
		case 202: p=(ShapeWidget) ch; p.kind=8; ((Widget) p).enabled=app.isAwake(); break;
		case 300: this.petName=(TextWidget) ch; break;
		case 301: this.nameExtra=(TextWidget) ch; break;
		case 302: this.simName=(TextWidget) ch; break;
		case 400: ch.enabled=(!app.isAwake()); break;
		}
		
		return super.attach(ch);
	}
	
	private final void setEffectsVisible(boolean mode)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		
		if (mode)
		{
			if (petName!=null) petName.setText(app.getPetName(),false);
			if (simName!=null) simName.setText(app.getSimName(),false);
		}
		
		if (petName!=null)
		{
			((Widget) petName).enabled=(mode);
		}
		
		if (nameExtra!=null)
		{
			((Widget) nameExtra).enabled=(mode);
		}
		
		if (simName!=null)
		{
			((Widget) simName).enabled=(mode);
		}
	}
	
	private final void addSim()
	{		
		PetsApp app=(PetsApp) GameApp.instance;
		AnimatedSprite[] puffs=new AnimatedSprite[4];
		AnimatedSprite ch;
			
		int palIndex1=app.getMood(0);
		int palIndex2=app.getMood(1);
		int frame2=app.getMood(2);
		int frame=app.getMood(3);
		
		// centre of the left sprite
		int x=(leftSprite.screenX+(leftSprite.width>>1));
		int y=(leftSprite.screenY+(leftSprite.height>>1));
		int z=leftSprite.layer;
		
		ch=new AnimatedSprite();
		ch.loadPriority=GameData.moodFrames[1][palIndex2][0];
		ch.canShow(GameData.moodFrames[0][palIndex1][0]);
		ch.setLayer(z);
		ch.setSequence(2,0,false);
		puffs[0]=ch;
		
		ch=new AnimatedSprite();
		ch.loadPriority=GameData.moodFrames[3][frame][0];
		ch.canShow(GameData.moodFrames[2][palIndex1][0]);
		ch.setLayer(z+4096);
		ch.setSequence(frame2,0,false);
		puffs[1]=ch;
		
		for (int i=0;i<2;i++)
			if (puffs[i]!=null)
			{
				puffs[i].setPosition(x,y);
				addChild(puffs[i]);
			}
	}
}
