/*
 * Drives a touch-driven text viewer on top of GameBase: a title screen, a menu-like screen (id 2)
 * and a list screen (id 16) that steps through the horoscopeTexts entries in a shuffled order.
 * changeScreen(screenTitle) must run first, because it creates the Random, the FactsView, the
 * sprite frames and the ScreenController that every later call uses. updateScreen consumes one
 * queued stylus event per call and moves between screens, while paintScreen draws whatever SCREEN
 * selects. FactsView holds the shared display state (frame, scroll, randomFact, soft-button
 * indices), and showAd launches an ad on most transitions.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class FactsCanvas extends GameBase implements AriesHoroscopeTexts{
    // List of all screens in application
    public int SCREEN = 0;
    public int keyState = 0;
    public int screenTitle = 0;
    public int screenMenu = 1;
    public int screenPlay = 2;
    public int screenResult = 3;
    public int screenPause = 5;
    
    FactsView gameView;
    Random random;
    int scrollStep = 0;
    int scrollPosition = 0;
    int lineHeight = 12;
    /**
     * One index per text, refilled by randomUnique whenever the list opens or the frames wrap
     * around.
     */
    int[] factOrder = new int[horoscopeTexts.length];
    ScreenController screenController;
    /**
     * Passed to the base class as both the minimum width and the minimum height in changeScreen.
     */
    public int margin = 80;
    private SpriteFrame[] images;
    
    String version = "";
    
    //Graphics to be used for drawing
   public Graphics graphics;
    
    int pageIndex = 1;
    public FactsMIDlet midlet;
    
    //If Zone Id's for using individual ad zones are used
    String zoneId = "";
    //Constructor
    public FactsCanvas(FactsMIDlet midlet) {
        super(midlet);
        this.midlet = midlet;
        
    }
    
	/**
	 * Fills an array by rejection sampling: it draws values until one is not already among the
	 * first len entries, so the loop ends only when every slot holds a distinct value. Called with
	 * lower 0 and upper 3, it returns a permutation such as {2, 0, 1}.
	 */
	public int[] randomUnique(final int lower, final int upper) {
		int len = 0;
		final int[] result = new int[upper - lower];
		for (int i = 0; i < result.length; i++) {
			// set to -1 since 0 is a meaningful index
			result[i] = -1;
		}
		while (len < result.length) {
			boolean ok = true;
			final int value = lower +
				Math.abs(random.nextInt()) % upper;
			for (int i = 0; i < len; i++) {
				if (result[i] == value) {
					ok = false;
					break;
				}
			}
			if (ok) {
				result[len] = value;
				len++;
			}
		}
		return result;
	}
	
    /**
     * Method to navigate to a particular screen and initialize variables as well.
     *
     * @Param screen - Screen you are going to
     */
    public void changeScreen(int screen){
    	// One-time setup; random, gameView, images and screenController exist only after this
    	// branch, so calling the other screens, painting or drawing random numbers before it would
    	// dereference null.
    	if(screen == screenTitle){
    		random = new Random();
    		version = midlet.getAppProperty("MIDlet-Version");
    		super.setMinWidth(margin);
    		super.setMinHeight(margin);
    		super.setFocusable(true);
    		InputQueue.setActive(true);
    		
            gameView = new FactsView(this);
            
    		gameView.background = GfxUtil.getImage(63488);
    		gameView.sheet = GfxUtil.loadFrames(1<<12 | 1);
    		gameView.sprite = GfxUtil.createSprite(1<<12);
    		gameView.sprite.setSheet(gameView.sheet);
    		gameView.sound = new SoundPlayer();
    		super.setFlags(1<<10 | 1<<11 | 1<<12);
    	
        	images = GfxUtil.loadFrames(1<<10);
        	screenController = new ScreenController(this);
    		
    	} else if(screen == screenMenu){
    		
    		screenController.enterMenu();
    		
    	} else if(screen == screenPlay){

    		screenController.enterPlay();
    		
    	} else if(screen == screenPause){
    	
    			screenController.enterPlay();
    	}

    	// The base class is told about the new screen only after the subclass has built the
    	// objects that screen needs.
    	super.changeScreen(screen);
    }
    
    public void startGame(){
    	// Get Key State Initially
    	keyState = readKeys();
        advanceInput();
      updateScreen();
    }
    
    public void clearInput(){
    	// Type 0 makes ObjectTracker discard every registered region, not only regions whose type
    	// is 0.
    	ObjectTracker.unregisterType((byte) 0);
    }
    
    public void queueRegion(final byte id, final int x, final int y,
			final int w, final int h) {
		// A tap region: a press inside it marks a key slot of type id as pressed, which
		// ObjectTracker turns into a key-down on the engine.
		ObjectTracker.register(HitRegion.createTap(id, x, y, w, h));
    }
    
    /**
     * Method to update the current screen.
     *
     */
  
    public void updateScreen(){
    	// Only one queued event is taken per call; any others stay queued for later updates.
    	InputQueue.pollEvent();
    	
        //Select whether someone has pressed on the screen or dragged it
        if(InputQueue.getEventType() == 1){
        	switch(SCREEN){
        			case 0:
        				changeScreen(screenPlay);
        				break;
        	
        			case 2:
        				if(gameView.isStartTapped()){
        					showAd();
                                    // Each time the list opens, it gets a fresh shuffle and starts
                                    // again from frame 0 with the scroll reset.
                                    factOrder = randomUnique(0,horoscopeTexts.length);
									gameView.frame = 0;
									gameView.scroll = 0;
									gameView.randomFact = randomRange(0,25);
									// Screen 16 is the scrolling list; it is entered by setting
									// SCREEN directly rather than through changeScreen, so no
									// controller hook runs.
									SCREEN = 16;
                                            //initialize scrolling variables
                                            gameView.resetView();
									gameView.playSound(323);
									
	        					
	        				} else if(gameView.isBackTapped()){
	        					changeScreen(screenResult);
	        					gameView.playSound(312);
	        				}
	        				break;
	        				
                            case 16:
                                if(gameView.isBackTapped()){
                                    showAd();
                                    SCREEN = screenPlay;
                                    //reset the scroll
                                    gameView.resetView();
                                    gameView.playSound(300);
                                }
	        				else if(gameView.isFrameDue()){
                                  // The parity test uses the frame before it is incremented, so an
                                  // ad appears on every second advance (frames 0, 2, 4 …).
                                  if (gameView.frame % 2 == 0) {
	        						showAd();
	        					}
                            
	        					gameView.randomFact = randomRange(0,25);
	        					gameView.frame++;
	        					// Wrap-around: with 12 texts, advancing from frame 11 gives 12,
	        					// which resets frame to 0 and draws a new order.
	        					if (gameView.frame >= horoscopeTexts.length) {
	        						factOrder = randomUnique(0,horoscopeTexts.length);
	        						gameView.frame = 0;
	        					}
	        					gameView.playSound(312);
	        					
	        				}
	        				
	        				break;
        	}
        // Check if Drag Event has occured
        }else if(InputQueue.getEventType() == 2){
        	//Check Drag event on appropriate Screen
        	if(SCREEN == 16){
        		// Each drag event moves the list by a fixed 5 pixels; up decreases scroll and down
        		// increases it.
        		if(gameView.isUpHeld()){
        			gameView.scroll -= 5;
				}else if(gameView.isDownHeld()){
					gameView.scroll += 5;
				}
        	}
        }
       
    }
    
    /**
     * Method to paint the current screen
     *
     * @Param g - Graphics object to be used for drawing
     */
    public void paintScreen(Graphics g){
    	this.graphics = g;
    	switch(SCREEN){
    	case 0:
        	gameView.paintTitle(g);
        	break;
    	case 2:
        	gameView.paintFacts(g);
        	break;
    	case 16:
        	gameView.paintList(g);
        	break;
    	}
    	// An index of -1 means no soft button; otherwise the frame is drawn at a fixed row, y 354,
    	// with the left button at x 2 and the right button at x 182.
    	if(gameView.leftButton != -1){
			images[gameView.leftButton].draw(g, 2, 354, 0);
		}
		if(gameView.rightButton != -1){
			images[gameView.rightButton].draw(g, 182, 354, 0);
		}
    	
    }
    
    private int abs(int z) {
		if (z < 0)
			return -z;
		return z;
    }
    
    /**
     * Inclusive on both ends: the range size is upper + 1 - lower, and abs folds negative
     * remainders back. For example, with 0 and 25, nextInt -53 gives -53 % 26 = -1, which becomes
     * 1.
     */
    public int randomRange(final int lower, final int upper) {
		// mod to between 0 and difference
    	return abs(random.nextInt() % (upper + 1 - lower)) + lower;
	}
    
    public void showAd(){
    	// Exceptions from building or launching the ad are caught and ignored, so the screen
    	// change that called this still goes ahead.
    	try{
    		zoneId = "YOUR_ZONE_ID";
    		midlet.canvas = this;
    		Hashtable config = new Hashtable();
    		config.put("showAt", "mid");
    		config.put("zoneId", zoneId);
    		new AdLauncher(midlet, config);
    	}catch(Exception e){
    		
    	}
    }
    
}
