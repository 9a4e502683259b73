/**
 * Queues events as they are read from the stylus,
 * and does not dispatch them until polled.
 * The queue is a circular array.
 * Event types: 1 press, 2 drag, 3 release.
 */
public final class InputQueue {
	/**
	 * When the ring is full, makeRoom drops the oldest events to make space.
	 */
	private static final int MAX_QUEUE_SIZE = 20;

	private static final Object frameLock = new Object();
	final private static Object stateLock = new Object();

	private static boolean active;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int clipWPref;
	private static int clipHPref;

	/**
	 * Event times are stored as offsets from this instant so they fit in an int.
	 */
	private final static long startMillis = System.currentTimeMillis();
	private static int readIndex;
	private static int writeIndex;
	private static InputEvent[] events;
	private static boolean[] downFlags; // indexed by pointer
	private static long[] eventTimes;
	private static int[] lastX;
	private static int[] lastY;
	private static long[] lastTime;
	private static boolean[] dragFlags;
	private static boolean paused;
	private static boolean suppressed;

	private static int offsetX;
	private static int offsetY;
	private static int count;
	private static int eventX;
	private static int eventY;
	private static byte eventType;
	private static long eventTime;
	private static byte eventId;

	private InputQueue() {
	}

	/**
	 * Sets the event queueing system in a state
	 * of activity or inactivity.
	 * @param active set to false to shut down
	 * the event queue until it is turned
	 * back on.
	 * @return true (always)
	 */
	public static boolean setActive(boolean active) {
		// Acts only on a change. Turning the queue back on allocates a new ring and resets it, so
		// earlier events are lost.
		synchronized(frameLock) {
			if (InputQueue.active != active) {
				InputQueue.active = active;
				if (active) {
					events = new InputEvent[MAX_QUEUE_SIZE];
					for (int i = events.length - 1; i >= 0; i--) {
						events[i] = new InputEvent();
					}
					reset();
				} else {
					events = null; // let garbage collector kill it
					count = 0;
				}
			}
		} // synchronized
		return true;
	}

	/**
	 * Checks whether the event queuing system is active.
	 * @return true if so, false otherwise.
	 * @see #setActive
	 */
	public static boolean isActive() {
		return active;
	}

	/**
	 * Synchronizes the clipping rectangle
	 * with the current game offset, screen width and height,
	 * and custom clipping rectangle dimensions as set
	 * through {@link #setClip}.
	 */
	public static void syncOffset() {
		// A negative preference means the clip follows the screen size, so the clip is reapplied
		// to pick up size changes.
		if (clipWPref < 0 || clipHPref < 0) { // update for size change
			InputQueue.setClip(clipX, clipY, clipWPref, clipHPref);
		}
		setOffset(GameBase.engine.getViewX(), GameBase.engine.getViewY());
	}

	/**
	 * Sets an offset by which screen events will be shifted.
	 * @param xOff the X offset.
	 * @param yOff the Y offset.
	 * @see #syncOffset
	 * @see #setClip
	 */
	public static void setOffset(int xOff, int yOff) {
		offsetX = xOff;
		offsetY = yOff;
	}

	/**
	 * Sets a clipping rectangle which will restrict events
	 * to within the named rectangle.
	 * @param x the X of the clip
	 * @param y the Y of the clip
	 * @param width the width; use -1 for the screen width
	 * @param height the height; use -1 for the screen height
	 * @return true (always)
	 * @see #syncOffset
	 * @see #setOffset
	 */
	public static boolean setClip(int x, int y, int width, int height) {
		synchronized(stateLock) {
			clipWPref = width;
			clipHPref = height;
			clipX = x;
			clipY = y;
			if (width < 0) {
				clipW = GameBase.engine.getWidth();
			} else {
				clipW = width;
			}
			if (height < 0) {
				clipH = GameBase.engine.getHeight();
			} else {
				clipH = height;
			}
		}
		return true;
	}



	/**
	 * Takes the next waiting input event, if any. Only one
	 * event is available at a time (a maximum of 20 events
	 * can be buffered before the oldest one is discarded).
	 * Use {@link #getEventType} to interpret the event.
	 * @return true if an event is available, false
	 * otherwise
	 * @see #getEventType
	 * @see #reset
	 * @see #setPaused
	 */
	public static boolean pollEvent() {
		boolean result = false;
		// count is read without the lock as a quick check. active is checked again under the lock
		// because setActive(false) sets events to null.
		if (count > 0 && !paused) {
			synchronized(frameLock) {
				if (active) {
					final InputEvent info = events[readIndex];
					eventX = info.x;
					eventY = info.y;
					eventType = info.type;
					// Converts the stored offset back to an absolute time.
					eventTime = info.time + startMillis;
					eventId = info.id;
					count--;
					readIndex = (readIndex + 1) % MAX_QUEUE_SIZE;
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Empties the queue and clears the last polled event.
	 * <p>
	 * This method is safe to call at any time, during any
	 * thread.
	 */
	public static void reset() {
		synchronized(frameLock) {
			count = 0;
			// The write index starts one slot before 0 because makeRoom advances it before each
			// write, so the first event lands in slot 0.
			writeIndex = MAX_QUEUE_SIZE - 1;
			readIndex = 0;
			eventX = 0;
			eventY = 0;
			eventType = 0;
			// -1 means that no event has been polled.
			eventTime = -1;
		}
	}

	/**
	 * Retrieves the type of the last event taken by
	 * {@link #pollEvent}.
	 * @return 1 for press, 2 for drag, 3 for release.
	 */
	public static byte getEventType() {
		return eventType;
	}
	/**
	 * Flips a boolean.
	 * @param a boolean to invert
	 * @return the logical <code>not</code> of a.
	 */
	public static boolean invert(boolean a) {
		return !a;
	}

	/**
	 * Initializes the event queuing system with the screen
	 * size as clip and the per-pointer state.
	 * @see #setActive(boolean)
	 */
	public static void init() {
		// -1 means use the full screen. The per-pointer arrays have length 1 because only pointer
		// 0 is handled. Call this before handleEvent, which reads downFlags.
		clipWPref = -1;
		clipHPref = -1;
		clipW = GameBase.engine.getWidth();
		clipH = GameBase.engine.getHeight();
		eventTimes = new long[1];
		lastX = new int[1];
		lastY = new int[1];
		lastTime = new long[1];
		dragFlags = new boolean[1];
		downFlags = new boolean[1];
	}

	/**
	 * Queues an input event. Events that leave the clip while
	 * the pointer is down are turned into a release at the
	 * clip border.
	 * @param id the pointer; only pointer 0 is handled
	 * @param ax the X position of the event
	 * @param ay the Y position of the event
	 * @param type 1 for press, 2 for drag, 3 for release
	 * @param time the time in milliseconds of this event
	 */
	public static void handleEvent(byte id, int ax, int ay, byte type, long time) {
		// Suppressed events are dropped before the down state is touched. Paused events still
		// queue and only wait to be polled.
		if (suppressed) return;
		if (id != 0) return;
		// Coordinates move into view space before the clip test.
		ax -= offsetX;
		ay -= offsetY;
		boolean inBounds;
		synchronized(stateLock) {
			inBounds =	ax >= clipX && ay >= clipY &&
						ax < clipX + clipW && ay < clipY + clipH;
			// altered release event
			if (!inBounds && downFlags[id]) {
				// A pointer that leaves the clip while down becomes a release clamped to the last
				// pixel inside. With clip x 0 and width 240, ax 250 becomes 239.
				type = 3;
				if (ax < clipX) {
					ax = clipX;
				} else if (ax >= clipX + clipW) {
					ax = clipX + clipW - 1;
				}
				if (ay < clipY) {
					ay = clipY;
				} else if (ay >= clipY + clipH) {
					ay = clipY + clipH - 1;
				}
				inBounds = true;
			}
		}
		if (inBounds) {
			// without a press, drop releases and turn drags into presses
			if (!downFlags[id]) {
				if (type == 3) {
					return;
				}
				if (type == 2) {
					type = 1;
				}
			}
			// A new press while already down first queues a release at the last position, so
			// presses and releases always alternate.
			if (type == 1 && downFlags[id]) {
				// release up and down at start:
				enqueue(id, lastX[id], lastY[id], (byte) 3, lastTime[id]);
			}
			enqueue(id, ax, ay, type, time);
		} // if in bounds
	} // handleEvent

	public static void setPaused(boolean paused) {
		InputQueue.paused = paused;
	}
	public static void setSuppressed(boolean suppressed) {
		InputQueue.suppressed = suppressed;
	}
	private static void enqueue(byte id, int ax, int ay, byte type, long time) {
		synchronized(frameLock) {
			if (active) {
				makeRoom();
				count++;
				InputEvent event = events[writeIndex];
				// The values are stored as shorts, so coordinates beyond -32768..32767 wrap.
				event.x = (short)ax;
				event.y = (short)ay;
				event.type = type;
				event.id = id;
				// The int offset covers about 24.8 days (2^31 ms) after startMillis.
				event.time = (int)(time - startMillis);
			}
		}
		// The pointer state updates even when the queue is inactive, so the next press is judged
		// correctly.
		downFlags[id] = (type == 1 || type == 2);
		lastX[id] = ax;
		lastY[id] = ay;
		lastTime[id] = time;
	}

	/**
	 * Makes room in a full ring by discarding one or two of the oldest events. Drags and whole
	 * press/release pairs go first, and a leading release is kept by moving it forward. The
	 * presses and releases that remain keep their order.
	 */
	private static void makeRoom() {
		// if full, consume (replace read head with write head)
		writeIndex = (writeIndex + 1) % MAX_QUEUE_SIZE;
		// The write index meeting the read index means all 20 slots hold unread events.
		if (count > 0 && writeIndex == readIndex) {
			int skip = 1;
			int peek = readIndex;
			byte type = events[peek].type;
			boolean popped = false;
			if (type == 3) {
				peek = (peek + 1) % MAX_QUEUE_SIZE;
				type = events[peek].type;
				popped = true;
			}
			if (type == 1) {
				int next = (peek + 1) % MAX_QUEUE_SIZE;
				if (events[next].type == 3) {
					skip = 2;
				} else {
					swap(peek, next);
				}
			}
			if (popped) {
				if (skip == 2) {
					peek = (peek + 1) % MAX_QUEUE_SIZE;
				}
				swap(readIndex, peek);
			}
			readIndex = (readIndex + skip) % MAX_QUEUE_SIZE;
			count -= skip;
		}
	}

	private static void swap(int idx1, int idx2) {
		InputEvent temp = events[idx1];
		events[idx1] = events[idx2];
		events[idx2] = temp;
	}
}
