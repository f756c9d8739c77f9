/*
 * Builds the main menu on top of the list menu and, when the app reports a pet, adds a pet sprite
 * and a two-part Sim figure drawn from the app's appearance values. As the layout is attached,
 * attach keeps the boxes and name labels by layout id. loadStep then places sprites in those boxes
 * at fixed load stages, and onLoaded fills in and shows the name labels.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends ListMenuScreen
{
	private ShapeWidget simBox,petBox;
	private TextWidget simName,nameExtra,petName;
	
	public MainMenuScreen()
	{
		super(70);
	}
	
	private int baseStep;
	
	/**
	 * Returns the next load stage. Stage 0 drives the base loading with its own counter and jumps
	 * to 9 once that counter reaches 100. Other stages advance by 5, capped at 100, so the run is
	 * 9..29 (Sim added), 39..59 (pet added), 69..99, and then it stays at 100.
	 */
	public final int loadStep(int step)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		int nextStep=step;
	
		switch (step)
		{
		// Needs simBox, which attach sets for layout id 201's neighbour id 200, before this stage
		// runs.
		case 29:
			if (app.hasPet()) addSim();
			
			nextStep=39;
			break;
		
		// Needs petBox, which attach sets for layout id 201, before this stage runs.
		case 59:
			if (app.hasPet())
			{
				AnimatedSprite ch=new AnimatedSprite();
				int petType=app.getAppearance(0);
				int coat=app.getAppearance(1);
				
				ch.loadFlags=0;
				ch.loadPriority=GameData.appearanceFrames[petType][2+coat][0];
				ch.loadResource(GameData.appearanceFrames[petType][1][0]);
				addChild(ch);
				ch.setSequence(1,0,false);
				
				// bottom centre of the pet box
				ch.setPosition(petBox.posX+(petBox.width>>1),petBox.posY+petBox.height);
			}
			
			nextStep=69;
			break;
			
		case 0:
			baseStep=super.loadStep(baseStep);
			if (baseStep>=100) nextStep=9;
			break;
			
		default: nextStep=step+5; if (nextStep>100) nextStep=100; break;
		}
		
		return nextStep;
	}
	
	public final int onLoaded()
	{
		PetsApp app=(PetsApp) GameApp.instance;
		
		setNamesVisible(app.hasPet());
		
		return super.onLoaded();
	}
	
	public final void paintLoading(Graphics g,int n)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		app.paintLoading(g,n);
		
		super.paintLoading(g,n);
	}

	/**
	 * Id 202 is enabled only with a pet and id 400 only without one; the base class still attaches
	 * every widget.
	 */
	public final boolean attach(Widget ch)
	{	
		PetsApp app=(PetsApp) GameApp.instance;
		ShapeWidget p;
		
		switch (ch.layoutId)
		{
		case 200: this.simBox=(ShapeWidget) ch; break;
		case 201: this.petBox=(ShapeWidget) ch; break;
		case 202: p=(ShapeWidget) ch; p.kind=8; p.enabled=app.hasPet(); break;
		case 300: this.petName=(TextWidget) ch; break;
		case 301: this.nameExtra=(TextWidget) ch; break;
		case 302: this.simName=(TextWidget) ch; break;
		case 400: ch.enabled=(!app.hasPet()); break;
		}
		
		return super.attach(ch);
	}
	
	/**
	 * Text is refreshed only when showing, so hidden labels keep their old text; each label may be
	 * absent from the layout.
	 */
	private final void setNamesVisible(boolean mode)
	{
		PetsApp app=(PetsApp) GameApp.instance;
		
		if (mode)
		{
			if (petName!=null) petName.setText(app.getPetName(),false);
			if (simName!=null) simName.setText(app.getSimName(),false);
		}
		
		if (petName!=null)
		{
			petName.enabled=(mode);
		}
		
		if (nameExtra!=null)
		{
			nameExtra.enabled=(mode);
		}
		
		if (simName!=null)
		{
			simName.enabled=(mode);
		}
	}
	
	/**
	 * Stacks a body sprite and an overlay sprite 4096 layers above it, whose sequence is the style
	 * value, both centred in simBox.
	 */
	private final void addSim()
	{		
		PetsApp app=(PetsApp) GameApp.instance;
		AnimatedSprite[] parts=new AnimatedSprite[4];
		AnimatedSprite ch;
			
		int body=app.getSimLook(0);
		int skin=app.getSimLook(1);
		int style=app.getSimLook(2);
		int colour=app.getSimLook(3);
		
		// centre of the Sim box
		int x=(simBox.screenX+(simBox.width>>1));
		int y=(simBox.screenY+(simBox.height>>1));
		int z=simBox.layer;
		
		ch=new AnimatedSprite();
		ch.loadPriority=GameData.simLookFrames[1][skin][0];
		ch.loadResource(GameData.simLookFrames[0][body][0]);
		ch.setLayer(z);
		ch.setSequence(2,0,false);
		parts[0]=ch;
		
		ch=new AnimatedSprite();
		ch.loadPriority=GameData.simLookFrames[3][colour][0];
		ch.loadResource(GameData.simLookFrames[2][body][0]);
		ch.setLayer(z+4096);
		ch.setSequence(style,0,false);
		parts[1]=ch;
		
		for (int i=0;i<2;i++)
			if (parts[i]!=null)
			{
				parts[i].setPosition(x,y);
				addChild(parts[i]);
			}
	}
}
