/*
 * Drives a full-screen game canvas. The constructor starts a thread that waits until the canvas is
 * first shown, sets up trackers and the screen size, then loops. Each pass runs tick and the
 * subclass's startGame, paces the frame in updateDelay and forces a synchronous repaint, which
 * paint honours only while paintPending is set. Key callbacks collect presses under a lock in a
 * fill buffer that advanceInput swaps into the snapshot the game reads, while pointer events go to
 * ObjectTracker and InputQueue. Visibility callbacks pause input, and the exit path sets state 4
 * so the loop ends and shared resources are released. A string table read from a resource is
 * decoded once into a cache, and small helpers format numbers and sleep.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase extends FullCanvas implements Runnable {

    /**
     * Zero or negative durations are ignored; waits of 50 ms or more yield first, and an interrupt
     * simply ends the wait early.
     */
    public static void sleep(int millis) {
		if (millis > 0) {
		    if (millis >= 50) {
				Thread.yield();
			}
		    try {
				Thread.sleep(millis);
		    } catch (InterruptedException ex) {
		    }
		}
	}
    
    static public void appendNumber(StringBuffer buffer, int n) {
        appendNumber(buffer, n, 0);
    }
    
    /**
     * Appends at the current end; zeroPad is the minimum digit count, so n=7 with zeroPad 3 gives
     * "007".
     */
    static public void appendNumber(StringBuffer buffer, int n, int zeroPad) {
        appendNumber(buffer, n, zeroPad, buffer.length());
    }
    
    /**
     * Inserts at pos rather than appending, so each later insert pushes earlier characters right.
     * A negative n writes the sign first and moves pos past it, so padding lands after it: -7 with
     * zeroPad 3 gives "-007". Values of 65536 or more go through StringBuffer.insert and get no
     * zero padding.
     */
    static public void appendNumber(StringBuffer buffer, int n, int zeroPad, int pos) {
        if (n < 0) {
            n = -n;
            buffer.insert(pos, '-');
            pos++;
        }
        
        if (n >= 65536) {
            buffer.insert(pos, n);
            return;
        }
        
        do {
            // n / 10 without division, exact for n < 65536
            int quotient = n * 52429 >>> 19;
            
            // The digit is n - 10*quotient, built from shifts; e.g. n=1234 gives quotient=123 and
            // digit 4.
            // Each digit is inserted at pos, so higher digits land in front.
            buffer.insert(pos, (char) ('0' + (n - (quotient << 3) - (quotient << 1))));
            zeroPad--;
            n = quotient;
        } while (n != 0);
        
        // zeroPad has already been reduced once per digit, so only the shortfall is filled with
        // leading zeros.
        while (zeroPad > 0) {
            zeroPad--;
            buffer.insert(pos, '0');
        }
    }
    
    /**
     * Only the first call sets the closing flags; later calls return at once, and the argument is
     * not read.
     */
    synchronized void markClosed(boolean fromExit) {
        if (closeStarted) {
	    return;
	}
	closeStarted = true;
	exitPending = true;
	closePending = true;
	closed = true;
    }

    public final boolean isClosed() {
        return closed;
    }
    
    
    /**
     * Does nothing once closed, and any error from the display call is swallowed.
     */
    public final void flashBacklight(int millis) {
        if (isClosed()) {
            return;
        }

        try {
	    Display.getDisplay(midlet).flashBacklight(millis);
        } catch (Throwable t) { 
        }
    }
    

    
    private void onCreate() {
	} 

    void tick() {
    }
	
	private void beforeUpdate() {
	}

    
    /**
     * Once the cache is built it is read directly; before that, the UTF-8 bytes between this
     * offset and the next are decoded, and null comes back if decoding throws.
     */
    public final String getString(int index) {
		String result;
        if (stringCache != null) {
	    result = stringCache[index];
	    } else {
            char offset = stringOffsets[index];
            int len = stringOffsets[index + 1] - offset;
            
            if (stringOffsets[0] != 0) {
                len -= 2;
            }
            
            result = null;
            try {
                result = new String(stringData, offset, len, "UTF-8");
            } catch (Exception ex) {
            }

        }
		return result;
    }
    
    
    /**
     * Resource layout: a short count, then for each string a short byte length followed by its
     * bytes. Index -1 only clears the current table. Example with lengths 2, 3 and 4: the resource
     * is 2+6+9=17 bytes, stringData gets 17-2*4=9 bytes and the offsets become 0, 2, 5, 9.
     */
    public final void loadStrings(int resourceIndex) {
        stringCache = null;
        stringData = null;
        stringOffsets = null;
	GfxUtil.releaseBuffers();
        if (resourceIndex == -1) {
            return;
        }
        
        try {
            DataInputStream in = GfxUtil.openResource(resourceIndex);
            int total = in.readShort();
            stringOffsets = new char[total + 1];
            stringData = new byte[GfxUtil.resourceLength(resourceIndex) - (stringOffsets.length << 1)];
            
            int j = 0;
            // Offsets are chars, so the summed string data is limited to 65535 bytes.
            char totalSize = 0;
            for (; j < stringOffsets.length - 1; j++) {
                stringOffsets[j] = totalSize;
                int size = in.readShort();
                if (size > 0) {
                    in.readFully(stringData, totalSize, size);
                }
                totalSize += size;
            }
            // The extra final offset lets getString take each length as the difference of
            // neighbouring offsets.
            stringOffsets[j] = totalSize;
        } catch (Exception ex) {
        }
        
        // Runs even after a read failure; it skips caching only when stringData was never
        // allocated.
        buildStringCache();
    }
    
    /**
     * Clearing stringCache first makes getString take the decoding path; once every string is
     * decoded the raw bytes and offsets are dropped, so later lookups use only the cache.
     */
    private void buildStringCache() {
        stringCache = null;
        if (stringData == null) {
            return;
	    }

        String[] newCache = new String[stringOffsets.length - 1];
        for (int i = 0; i < newCache.length; i++) {
            newCache[i] = getString(i);
        }
        stringCache = newCache;
        stringData = null;
        stringOffsets = null;
    }

    // Key state bytes: 0x40 = held, 0x80 = released, low six bits = press count
    public void advanceInput() {
        // The key callbacks write into prevKeyState, so the swap makes the buffer filled since the
        // last call the readable keyState and reuses the old snapshot as the next fill buffer.
        synchronized (lock) {
	    onFrameBegin();
            byte[] swapKeys = keyState;
            keyState = prevKeyState;
            prevKeyState = swapKeys;

            for (int index = 0; index < 128; index++) {
				// The new fill buffer keeps only the held bit, so a key still down stays held
				// while its count and release mark start over.
				prevKeyState[index] = 
					(byte) (keyState[index] & 0x40);
				
				// A key pressed and released within one frame still reads as held for that frame,
				// because its count is non-zero.
				if ((keyState[index] & 0x3F) != 0) {
				    keyState[index] |= 0x40;
				}
			}
			
			keysChangedLast = keysChanged;
			keysChanged = false;
			tickA = 1;
			tickB = 1;
			tickC = 1;
			
			onFrameEnd();
		}
		
		// Called outside the lock, after the swap is complete.
		ObjectTracker.advanceFrame();
	}

	/**
	 * Clears the snapshot; keys held at reset are marked released in the fill buffer, so they
	 * report up next frame instead of staying held. Slot 0 is skipped because keyIndex never maps
	 * to it.
	 */
	public void resetInput() {
		synchronized (lock) {
		    for (int index = 1; index < 128; index++) {
			if ((keyState[index] & 0x40) != 0) {
			    prevKeyState[index] = (byte) 0x80;
			}
			else {
			    prevKeyState[index] = 0;
			}
			keyState[index] = 0;
		    }
		    keysChanged = false;
		    keysChangedLast = false;
			tickA = 1;
			tickB = 1;
			tickC = 1;
		}
		ObjectTracker.resetAll();
	}
	
	/**
	 * True while the held bit is set in this frame's snapshot.
	 */
	public boolean isPressed(byte key) {
		return hasFlag(key, (byte) 0x40);
	}

	/**
	 * True if at least one press was counted during the last frame.
	 */
	public boolean isTapped(byte key) {
		return hasFlag(key, (byte) 0x3F);
	}

	// Bit n is set while slot n (1..31) is held.
	public int readKeys() {
		int bits = 0;
		synchronized (lock) {
			for (int index = 1; index < 32; index++) {
				if ((keyState[index] & 0x40) != 0) {
					bits |= 1 << index;
				}
			}
		}
		return bits;
	}

	/**
	 * keyIndex returns -1 for zero or out-of-range keys, so only slots 1..127 are ever set.
	 */
	public void setKeyDown(byte key) {
		int index = keyIndex(key);
		if (index > 0) {
		    setKeyState(index, true);
		}
	}

	public void setKeyUp(byte key) {
		int index = keyIndex(key);
		if (index > 0) {
		    setKeyState(index, false);
		}
	}
	
	// Negative keys map to slots 64..127
	private int keyIndex(int key) {
		// Keys 1..63 use their own slot and -1..-64 map to 64..127, e.g. -8 becomes 63+8=71; zero
		// or anything outside returns -1.
		if (key == 0 || key >= 64 || key < -64) {
		    key = -1;
		} 
		else if (key < 0) {
			key = 63 - key;
		}
		
		return key;

	}
    
	
    /**
     * Maps slots to platform key codes; slots left at zero never match, because handleKey drops
     * key code 0.
     */
    static private final int[] keyCodes;
    
    static {
        keyCodes = new int[64];
        keyCodes[4] = -8;
        keyCodes[9] = -10;
    }
    
    

   /**
    * Repeats are ignored, so a held key counts as one press until it is released.
    */
   protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
	handleKey(keyCode, false);
    }
    
    protected void keyPressed(int keyCode) {
	keyCode = mapKey(keyCode);
	handleKey(keyCode, true);
    }

	private boolean hasFlag(byte key, byte mask) {
		if ((getKeyState(key) & mask) != 0) {
		    return true;
		} 
		else {
		    return false;
		}
	}

	/**
	 * Unmapped keys read as 0, so every flag test on them is false.
	 */
	private byte getKeyState(byte key) {
		int index = keyIndex(key);

		byte value = 0;
		if (index >= 0) {
		    value = keyState[index];
		}
		
		return value;
	}
	    
    /**
     * Key code 0 is dropped first, since the unset keyCodes entries are also 0 and would all
     * match. Every slot with this code is updated, but a press on a slot already held in the fill
     * buffer is ignored so it is not counted twice.
     */
    private void handleKey(int keyCode, boolean pressed) {
		if (keyCode == 0) {
		    return;
		}

		synchronized (lock) {
		    if (pressed) {
				keysChanged = true;
	    	}
		
			for (int i = 1; i < 64; i++) {
			    if (keyCodes[i] == keyCode) {
				if (!pressed || (prevKeyState[i] & 0x40) == 0) {
				    setKeyState(i, pressed);
				}
			    }
			}
		}
	}



	/**
	 * Writes the fill buffer. A press sets the held bit and raises the count, which stops at
	 * maxRepeat (63, the six count bits). A release keeps the count and swaps the held bit for the
	 * released bit, and only if the key was held.
	 */
	private void setKeyState(int index, boolean value) {
	
		synchronized (lock) {
		    byte count = (byte) (prevKeyState[index] & 0x3F);
	        
		    if (value) {
				if (count < maxRepeat) {
				    count++;
	    		}

		        prevKeyState[index] = (byte) (0x40 | count);
				keysChanged = true;
			} 
			else if ((prevKeyState[index] & 0x40) != 0) {
				prevKeyState[index] = (byte) (0x80 | count);
			}
		}
	}
    
	private int mapKey(int keyCode) {
		return keyCode;
	}
	private void onFrameBegin() {
	}

	private void onFrameEnd() {
	}
	
	private void afterInit() {
	}

    
    public boolean checkReady(boolean subsequent) {
		return false;
	}

    private void initTrackers() {
		ObjectTracker.init();
		InputQueue.init();
	}
    
    private void syncTrackers() {
		ObjectTracker.syncOffset();
		InputQueue.syncOffset();
	}

    /**
     * Forwarded as contact 0 with time 0, then passed on to the superclass handler.
     */
    protected void pointerPressed(int x, int y) {		
		pointerDown(x, y, 0, 0);
	
		super.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
	   
		pointerUp(x, y, 0, 0);
		
		super.pointerReleased(x, y);
	}
	
	protected void pointerDragged(int x, int y) {
		pointerMove(x, y, 0, 0);
	
		super.pointerDragged(x, y);
	}

    /**
     * Each pointer event goes to ObjectTracker; only while InputQueue is active is it also queued,
     * with code 1 for down, 2 for move and 3 for up.
     */
    final void pointerDown(int x, int y, int identifier, long time) {		
		int objectId = 0;
		ObjectTracker.processInput(objectId, x, y, true, true, null);
		if (InputQueue.isActive()) {
		    InputQueue.handleEvent((byte) objectId, x, y, (byte) 1, time);
		}
    }

    final void pointerUp(int x, int y, int identifier, long time) {	
		int objectId = 0;
		ObjectTracker.processInput(objectId, x, y, false, true, null);
		if (InputQueue.isActive()) {
		    InputQueue.handleEvent((byte) objectId, x, y, (byte) 3, time);
		}
    }

    final void pointerMove(int x, int y, int identifier, long time) {

		int objectId = 0;
		ObjectTracker.processInput(objectId, x, y, true, false, null);
		if (InputQueue.isActive()) {
		    InputQueue.handleEvent((byte) objectId, x, y, (byte) 2, time);
		}
    }
     private void onReset() {
	}

 
    public void setHighLimit(int delay) {
		highLimit = delay;
		clampLimits();
    }
    
    public void setLowLimit(int delay) {
		lowLimit = delay;
		clampLimits();
    }
    
    public int getCurrentDelay() {
		return currentDelay ;
    }
    
    /**
     * Keeps minDelay at least 0 and maxDelay at least 1, whatever order the limits come in; e.g.
     * low 30 and high -5 give minDelay 0 and maxDelay 30.
     */
    private void clampLimits() {
		minDelay = Math.min(lowLimit, highLimit);
		minDelay = Math.max(minDelay, 0);
		maxDelay = Math.max(lowLimit, highLimit);
		maxDelay = Math.max(maxDelay, 1);
    }
    
	
    private long now() {
	    return System.currentTimeMillis();
    }

    // Paces the frame loop: accumulates unused frame time as debt and sleeps part of it off
    private void updateDelay() {
	
		long now = now();
		
		// After a reset the first frame starts from minDelay with no debt, so the gap since the
		// last measured frame is not counted.
		if (resetDelay) {
		    resetDelay = false;
		    currentDelay = minDelay;
		    delayDebt = 0;
		}
		else {
		    int frameTime = (int) (now - lastTime) ;
		    
		    int timeToSleep = minDelay;
		    
			// busyTime is the frame length, floored at minDelay; it is taken before a negative
			// frameTime from a clock step is clamped.
			int busyTime = frameTime > timeToSleep ? frameTime : timeToSleep;
		 
			if (frameTime < 0) {
				frameTime = 0;
	    	}
	
		    // Debt grows by how much the frame ran short of minDelay, and a negative frameTime
		    // adds the full minDelay. Each step is capped at ±250 and the running total at ±500.
		    int newDebt = busyTime - frameTime;
		    int maxDebt = 250;
		    int minDebt = -250;
	
		    if (newDebt > maxDebt) {
				newDebt = maxDebt;
	    	} else if (newDebt < minDebt) {
				newDebt = minDebt;
		    } 
		    
		    delayDebt += newDebt;
		    int debtLimit = 500;
		    if (delayDebt > debtLimit) {
				delayDebt = debtLimit;
	    	} else if (delayDebt < -debtLimit) {
				delayDebt = -debtLimit;
			}

			// Example with minDelay 10, frameTime 4 and prior debt 38: the debt becomes 44, this
			// step adds frameTime back to reach 48, the thread sleeps 48/8 = 6 ms, and the
			// measured 10 ms since lastTime is subtracted, leaving 38.
			if (delayDebt > 40) {
				timeToSleep = -frameTime;	    
				delayDebt -= timeToSleep;
				int sleepTime = delayDebt / 8;
				sleep(sleepTime);
				
				now = now();
				timeToSleep = (int) (now - lastTime);
				
				if (timeToSleep < 0) {
				    timeToSleep = 0;
				}
				
				delayDebt -= timeToSleep;
		    }

			// currentDelay reports the frame time, floored at minDelay and capped at maxDelay.
			if (busyTime > maxDelay) {
				currentDelay = maxDelay;
	    	}
			else {
	    	    currentDelay = busyTime;
			}
	    }
	    
	    // Updated on every call, resets included, so the next frame is measured from here.
	    lastTime = now;
    }

    private void setup() {
    }

    private void beforeTick() {
    }

    private void afterSetup() {
    }

    /**
     * Draws only while the run loop has set paintPending, so repaints requested by the platform
     * between frames are skipped. When the canvas is hidden or has no graphics, a full redraw is
     * requested instead.
     */
    public final void paint(Graphics graphics) {
        if (!isShown() || graphics == null) {
            needsRedraw = true;
            return;
        }

        if (!paintPending) {
            return;
        }

        getScreenWidth();
        getScreenHeight();

        if (screenWidth != viewWidth || screenHeight != viewHeight) {
            // Black out the borders around the centred view
            if (letterbox) {
                // Borders are filled only on frames after a redraw request. The top and left bands
                // use viewY and viewX, and the bottom and right bands use the rounded-up half, so
                // an odd gap of 81 gives 40 above and 41 below.
                int borderY = screenHeight - viewHeight + 1 >>> 1;
                // setColor uses only the low 24 bits, so this is black.
                graphics.setColor(0xFF000000);
                if (borderY > 0) {
                    if (viewY > 0) {
                        graphics.fillRect(0, 0, screenWidth, viewY);
                    }
                    graphics.fillRect(0, screenHeight - borderY, screenWidth, borderY);
                }

                int borderX = screenWidth - viewWidth + 1 >>> 1;
                if (borderX > 0) {
                    if (viewX > 0) {
                        graphics.fillRect(0, viewY, viewX, viewHeight);
                    }
                    graphics.fillRect(screenWidth - borderX, viewY, borderX, viewHeight);
                }
            }

            graphics.translate(viewX, viewY);
        }

        // The clip is in view coordinates because the origin has already been translated.
        setViewClip(graphics);
        paintScreen(graphics);
        // Clearing this ends the run loop's repaint wait.
        paintPending = false;
    }

    /**
     * Non-positive sizes mean the full screen. The request is kept so that updateScreenSize can
     * apply it again after a layout change. The view is centred, e.g. screen 240 and width 200
     * give viewX 20.
     */
    public void setViewSize(int width, int height) {
        needsRedraw = true;
        requestWidth = width;
        requestHeight = height;

        int fullWidth = getScreenWidth();
        int fullHeight = getScreenHeight();

        if (width <= 0) {
            width = fullWidth;
        }
        if (height <= 0) {
            height = fullHeight;
        }

        viewWidth = width;
        viewHeight = height;
        viewX = fullWidth - width;
        viewY = fullHeight - height;

        // Adding one before the arithmetic shift rounds a negative gap toward zero: -3 gives -1
        // instead of -2.
        if (viewX < 0) {
            viewX++;
        }
        if (viewY < 0) {
            viewY++;
        }

        viewX >>= 1;
        viewY >>= 1;

        syncTrackers();
    }

    public void setMinWidth(int width) {
        minWidth = width;
    }

    public void setMinHeight(int height) {
        minHeight = height;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setViewClip(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Only flags the change; the game thread applies it in applyPendingSize.
     */
    protected void sizeChanged(int width, int height) {
        requestRedraw();
        sizeDirty = true;
    }

    /**
     * Cleared whether or not the layout actually changed.
     */
    private void applyPendingSize() {
        if (sizeDirty) {
            if (updateScreenSize()) {
                changeScreen(4);
            }
            sizeDirty = false;
        }
    }

    // Only two layouts are supported: 640x360 landscape, otherwise 240x400
    private boolean updateScreenSize() {
        // Returns true only if the stored screen size changed, and in that case the requested view
        // is centred again on the new size.
        boolean changed;
        if (getWidth() == 640 && getHeight() == 360) {
            changed = screenWidth != 640 || screenHeight != 360;
            if (changed) {
                screenWidth = 640;
                screenHeight = 360;
            }
        } else {
            changed = screenWidth != 240 || screenHeight != 400;
            if (changed) {
                screenWidth = 240;
                screenHeight = 400;
            }
        }

        if (changed) {
            setViewSize(requestWidth, requestHeight);
        }
        return changed;
    }

	public final void hideNotify() {
		onVisibility(1);
	}

    /**
     * Setting ready releases run() from its startup wait.
     */
    public final void showNotify() {
	    onVisibility(2);
	    ready = true;
    }
  
   /**
    * Ignored once shut down (state 4). Value 3 takes the exit path. Values 1 (hidden) and 2
    * (shown) pause or resume InputQueue and record the event and its time only while running
    * (state 3), and are dropped before that. Any other value goes straight to changeScreen.
    */
   public void onVisibility(int visibilityState) {
		if (state == 4) {
		    return;
		}

		if (visibilityState == 3) {
		    changeScreen(visibilityState);
		}
		else if (visibilityState == 1 || visibilityState == 2) {
		    if (state == 3) {
				if (visibilityState == 1) {
				    InputQueue.setPaused(true);
				}
				if (visibilityState == 2) {
				    InputQueue.setPaused(false);
				}
				// Read once: shutdown may clear the field meanwhile.
				Thread thread = gameThread;
				if (thread == null) {
				    pendingEvent = visibilityState;
					eventTime = System.currentTimeMillis();
				}
				else {
				    // Both fields are set inside one block guarded by the game thread's monitor.
				    synchronized(thread) {
						pendingEvent = visibilityState;
						eventTime = System.currentTimeMillis();
						}
    	    	}

	    	    changeScreen(visibilityState);
			}
		} else {
			changeScreen(visibilityState);
		}
	}

    private final void beforeFrame() {
	}

	private final void afterFrame() {
	}
	

    private final Object syncLock = new Object();
    
  
   
    /**
     * Polls every 50 ms until showNotify sets ready, then initialises once and loops until state
     * becomes 4.
     */
    public final void run()  {
        
        while (!ready) {
	    sleep(50);
        }

		onCreate();
		initTrackers();
		afterSetup();
		afterInit();
		// Cleared because updateScreenSize runs directly below, so a size change seen before start
		// is not applied a second time.
		sizeDirty = false;

		updateScreenSize();
		// State 3 marks running; onVisibility acts on hide and show only in this state.
		state = 3;
		changeScreen(0);
	
        while (state != 4) {
         
            applyPendingSize();
            
            beforeUpdate();
		    
            beforeFrame();
	    
            if (!isShown()) {
                // While hidden, the loop idles and resets pacing so the hidden time is not counted
                // as one long frame.
                sleep(100);
				resetDelay = true;
	    	} else {
                updateDelay();

				afterFrame();
				
				beforeTick();

				tick();

				startGame();
								
				// startGame may have triggered shutdown, so the loop stops before painting.
				if (state == 4) {
				    break;
				}

				if (isShown()) {
				    long repaintStart;
				    // Border filling follows a pending redraw request, which is consumed here.
				    letterbox = needsRedraw;
				   
					needsRedraw = false;
				    paintPending = true;
				    repaintStart = System.currentTimeMillis();
					// Repeats repaint and serviceRepaints until paint clears paintPending; after
					// 250 ms, or if the canvas is hidden, it gives up and asks for a full redraw
					// next frame.
					do {
						repaint();
						serviceRepaints();

						if (paintPending) {
						    long passedTime = System.currentTimeMillis() - repaintStart;
						    if ((passedTime > 250) || !isShown()) {
							needsRedraw = true;
							break;
						    }
						    Thread.yield();
						    if (!paintPending) {
							break;
						    }

							sleep(20);
						}
					} while (paintPending);
				
					paintPending = false;
				}
    		}
            Thread.yield();	    
	}

	// Teardown unregisters type 0, deactivates and resets InputQueue and drops the static engine
	// reference.
	if (state == 4) {
	    ObjectTracker.unregisterType((byte) 0);
	    InputQueue.setActive(false);
	    InputQueue.reset();
	    InputQueue.setSuppressed(false);
	    InputQueue.setPaused(false);
	    engine = null;
	}
    }


    private long startTime ; 
	private int phase = 2;

    public static long currentTimeMillis() {
		return System.currentTimeMillis();
    }
    
  
    
    /**
     * Publishes itself as engine and starts the game thread, which waits in run() until showNotify
     * sets ready; state starts at 0 and ready is reset here.
     */
    public GameBase(MIDlet m) {
       
		startTime = System.currentTimeMillis();
		engine = this;
	    midlet = m;
		state = 0;
		ready = false;
		gameThread = new Thread(this);
		gameThread.start();

		clampLimits();
        setup();
		updateScreenSize();

    }

    /**
     * Created on first use; the font methods below all delegate to it.
     */
    public SoundPlayer getSoundPlayer() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        return soundPlayer;
    }

    public void setFontFrames(SpriteFrame[] frames) {
        getSoundPlayer().setFrames(frames);
    }

    public int getFontHeight() {
        return getSoundPlayer().getHeight();
    }

    public int charWidth(char c) {
        return getSoundPlayer().charWidth(c);
    }

    public void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        getSoundPlayer().drawString(graphics, s, x, y, anchor);
    }


    /**
     * Value 3 shuts down unless already shut down. Only the first time, guarded by the static
     * isEndInstanceRunning flag, it builds a table of string settings and shows the end screen.
     * Values 0, 1 and 2 request a redraw, reset frame pacing and clear input; other values do
     * nothing.
     */
    public void changeScreen(int screen) {
		if (screen == 3) {
		    if (state == 4) {
				return;
		    }
		    shutdown();
		    vservMidlet = midlet;
		  
			if (isEndInstanceRunning)
				return;
		  
			isEndInstanceRunning = true;
		  
			configHashTable = new Hashtable(); 
			configHashTable.put ("staticAdOnlyOnFailure", "false");
			configHashTable.put ("zoneId", "YOUR_ZONE_ID");
			configHashTable.put ("viewMandatory", "true");
			configHashTable.put ("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put ("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put ("staticAdPosition", "0");
			configHashTable.put ("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put ("showAds", "true");
	
			VservManager aVservManager = new VservManager (vservMidlet, configHashTable);
			aVservManager.showAtEnd();
		  
			return;
		}

		if (screen == 0 || screen == 1 || screen == 2) {
	    	needsRedraw = true;
	    	resetDelay = true;
	    	resetInput();
	    	onReset();

		}
	}

    /**
     * Setting state 4 ends the run loop and makes later visibility and exit calls return early.
     */
    private void shutdown() {
		state = 4;
		markClosed(true);
		gameThread = null;
		GfxUtil.releaseAll();
    }


    private SoundPlayer soundPlayer;
    
	public static GameBase engine;

    static Thread gameThread;
    /**
     * 0 after construction, 3 while the loop runs, 4 after shutdown.
     */
    private static volatile byte state;
    /**
     * Set by showNotify and polled by run() before startup.
     */
    private static volatile boolean ready;

    protected MIDlet midlet;
    private boolean closeStarted;

    boolean exitPending;
	private boolean closePending;
    private boolean closed;
    private boolean sizeDirty;

	private long lastTime;


    /**
     * Raw string table, held only between loading and building the cache.
     */
    private byte[] stringData;
    private char[] stringOffsets;
    private String[] stringCache;


    /**
     * Guards both key buffers between the key callbacks and the frame thread.
     */
    private Object lock = new Object();

    static private byte maxRepeat = 63;
    private static int frameStep = 1;
    
   
    /**
     * keyState is the snapshot the game reads; prevKeyState is the buffer the key callbacks fill,
     * and advanceInput swaps them.
     */
    private byte[] keyState = new byte[128];
    private byte[] prevKeyState = new byte[128];
    private int tickA = 1;
    private int tickB = 1;
    private int tickC = 1;

    /**
     * Delays are in milliseconds; lowLimit and highLimit feed clampLimits.
     */
    private int currentDelay = 10;
    private int minDelay = 10;
    private int maxDelay = 100;
    private boolean resetDelay;
    private int delayDebt;
    private int lowLimit = minDelay;
    private int highLimit = maxDelay;

    private int viewWidth;
    private int viewHeight;
    private int viewX;
    private int viewY;
    /**
     * Static, so every instance shares one screen size.
     */
    private static int screenWidth;
    private static int screenHeight;
    
    private int requestWidth = -1;
    private int requestHeight = -1;
    private int minWidth;
    private int minHeight;
    private boolean focusable;
    private int flags;
    
    private boolean keysChanged;
	private boolean keysChangedLast;
	
	/**
	 * Stays -1 until onVisibility records a hide (1) or a show (2).
	 */
	private volatile int pendingEvent = -1;
	
    /**
     * These flags pass paint requests between the game thread and paint.
     */
    private volatile boolean letterbox;
    private volatile boolean needsRedraw;
    private volatile boolean paintPending;
    private volatile long eventTime;
    
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isEndInstanceRunning = false;
    public abstract void startGame();
    public abstract void paintScreen(Graphics g);

}
