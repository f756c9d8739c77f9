import javax.microedition.lcdui.Graphics;

public final class redHeadedWoodpecker extends prairieChicken
{
	private seaWhip leftSprite,rightSprite;
	private largeTreeShrew tailEffect,backEffect,frontEffect;
	
	public redHeadedWoodpecker()
	{
		super(70);
	}
	
	private int frameCounter;
	
	public final int playFile(int delta)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		int runFrequency=delta;
	
		switch (delta)
		{
		case 29:
			if (app.isAwake()) spawnSparks();
			
			runFrequency=39;
			break;
		
		case 59:
			if (app.isAwake())
			{
				manatee ch=new manatee();
				int palIndex1=app.getAppearance(0);
				int palIndex2=app.getAppearance(1);
				
				ch.loadFlags=0;
				ch.loadPriority=kissingGourami.appearanceFrames[palIndex1][2+palIndex2][0];
				ch.canShow(kissingGourami.appearanceFrames[palIndex1][1][0]);
				addActor(ch);
				ch.setSequence(1,0,false);
				
				// bottom centre of the right sprite
				ch.setPosition(rightSprite.posX+(rightSprite.width>>1),rightSprite.posY+rightSprite.height);
			}
			
			runFrequency=69;
			break;
			
		case 0:
			frameCounter=super.playFile(frameCounter);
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
	
	public final void paint(Graphics g,int n)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		app.paintPet(g,n);
		
		super.paint(g,n);
	}

	public final boolean attach(purpleFinch ch)
	{	
		PetsApp app=(PetsApp) GameApp.instance;
		seaWhip p;
		
		switch (ch.anchorX)
		{
		case 200: this.leftSprite=(seaWhip) ch; break;
		case 201: this.rightSprite=(seaWhip) ch; break;
		case 202: p=(seaWhip) ch; p.kind=8; ((purpleFinch) p).enabled=app.isAwake(); break;
		case 300: this.frontEffect=(largeTreeShrew) ch; break;
		case 301: this.backEffect=(largeTreeShrew) ch; break;
		case 302: this.tailEffect=(largeTreeShrew) ch; break;
		case 400: ch.enabled=(!app.isAwake()); break;
		}
		
		return super.attach(ch);
	}
	
	private final void setEffectsVisible(boolean mode)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		
		if (mode)
		{
			if (frontEffect!=null) frontEffect.setText(app.getOwnerName(),false);
			if (tailEffect!=null) tailEffect.setText(app.getName(),false);
		}
		
		if (frontEffect!=null)
		{
			((purpleFinch) frontEffect).enabled=(mode);
		}
		
		if (backEffect!=null)
		{
			((purpleFinch) backEffect).enabled=(mode);
		}
	}
	
	private final void spawnSparks()
	{		
		PetsApp app=(PetsApp) GameApp.instance;
		manatee[] puffs=new manatee[4];
		manatee ch;
			
		int palIndex1=app.getMood(0);
		int palIndex2=app.getMood(1);
		int frame2=app.getMood(2);
		int frame=app.getMood(3);
		
		// centre of the left sprite
		int x=(leftSprite.screenX+(leftSprite.width>>1));
		int y=(leftSprite.screenY+(leftSprite.height>>1));
		int z=leftSprite.depth;
		
		ch=new manatee();
		ch.loadPriority=kissingGourami.moodFrames[1][palIndex2][0];
		ch.canShow(kissingGourami.moodFrames[0][palIndex1][0]);
		ch.setDepth(z);
		ch.setSequence(2,0,false);
		puffs[0]=ch;
		
		ch=new manatee();
		ch.loadPriority=kissingGourami.moodFrames[3][frame][0];
		ch.canShow(kissingGourami.moodFrames[2][palIndex1][0]);
		ch.setDepth(z+4096);
		ch.setSequence(frame2,0,false);
		puffs[1]=ch;
		
		for (int i=0;i<2;i++)
			if (puffs[i]!=null)
			{
				puffs[i].setPosition(x,y);
				addActor(puffs[i]);
			}
	}
}
