/*
 * Turns raw pointer input into engine key events by hit-testing registered HitRegions and optional
 * ad-hoc region arrays. processInput updates each region, maps tap and drag hits to TouchSlots
 * keyed by region type, turns slot changes into setKeyDown or setKeyUp, and converts scroll-region
 * motion into repeated key clicks. advanceFrame latches per-frame flags, and resetAll releases
 * every held key. The region list and the slot table are static state shared by all methods; init
 * must run before input that hits a tap or drag region, because slot lookup reads the table it
 * allocates.
 */
import java.util.Vector;

public class ObjectTracker {
	private static int pointerCount = 1;
	static int offsetX;
	static int offsetY;
	private static Vector entries;

	private final static Object lock = new Object();
	private static TouchSlot[] stateSlots;
	private static int stateCount;
	private static int[] slotIndex;

	private ObjectTracker() {
	}

	public static void syncOffset() {
		setOffset(GameBase.engine.getViewX(), GameBase.engine.getViewY());
	}

	public static void setOffset(int ox, int oy) {
		offsetX = ox;
		offsetY = oy;
	}

	/**
	 * Rejects null and an already registered instance, returning false for both; a new region gets
	 * per-pointer active flags, plus armed flags if it is a drag region.
	 */
	public static boolean register(HitRegion rect) {
		boolean result = false;
		if (rect != null) {
			synchronized(lock) {
				if (entries == null) {
					entries = new Vector();
				}
				if (entries.indexOf(rect) < 0) {
					entries.addElement(rect);
					rect.activeFlags = new boolean[pointerCount];
					// drag regions also track arming
					if (rect.mode == 1)
						rect.armed = new boolean[pointerCount];
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns how many regions were removed; for type 0 the whole list is dropped and the return
	 * value stays 0.
	 */
	public static int unregisterType(byte type) {
		int count = 0;
		// valid key types lie in -64..63; 0 removes everything, 127 marks embedded regions
		if ((type != 0 &&
				type < 64 &&
				type >= -64) ||
			type == 0 ||
			type == 127)
		{
			synchronized(lock) {
				if (entries != null) {
					if (type != 0) { // delete some
						int _size = entries.size();
						for (int i = 0; i < _size; i++) {
							HitRegion rect = (HitRegion)entries.elementAt(i);
							if (rect.type == type) {
								entries.removeElementAt(i);
								rect.activeFlags = null;
								rect.armed = null;
								count++;
								// Stepping i back after a removal re-checks the element that
								// shifted into this index, so two adjacent matches are both
								// removed.
								i--;
								_size--;
							}
						} // for
					} else { // delete all
						entries = null;
					}
				} // if entries != null
			} // synchronized
		}
		return count;
	}

	/**
	 * The 128-entry table covers every key slotFor can return; -1 marks a type with no live slot.
	 * Only the first call allocates it, but each call resyncs the offset.
	 */
	public static void init() {
		if (stateSlots == null) {
			stateSlots = new TouchSlot[128];
			slotIndex = new int[128];
			for (int i = 0; i < 128; i++) {
				slotIndex[i] = -1;
			}
		}
		syncOffset();
	}

	/**
	 * Registered regions are tested in view coordinates (offset removed), while the rects array is
	 * tested in the raw coordinates passed in.
	 */
	public static void processInput(int pointer, int ax, int ay, boolean press, boolean click, HitRegion[] rects) {
		if (entries == null && rects == null) return;
		final int fx = ax - offsetX;
		final int fy = ay - offsetY;
		// The pressed and released flags describe only this call, so they are cleared before any
		// region sets them.
		for (int i = 0; i < stateCount; i++) {
			TouchSlot state = stateSlots[i];
			state.pressed = false;
			state.released = false;
		}
		boolean hasTargets = false;
		synchronized(lock) {
			if (entries != null) {
				hasTargets = true;
				final int _size = entries.size();
				for (int i = 0; i < _size; i++) {
					HitRegion rect = (HitRegion)entries.elementAt(i);
					rect.activeFlags[pointer] = false;
					if (!press && rect.mode == 1) {
						rect.armed[pointer] = false;
					}
					updateRegion(pointer, fx, fy, press, click, rect, true);
					// Only in-use regions of type 127 update their private handle immediately; the
					// other regions are settled afterwards by commitSlots or releaseSlots.
					if (rect.type != 127 || !rect.inUse) continue;
					if (press) {
						updateSlot(pointer, rect.handle);
					} else {
						clearSlot(pointer, rect.handle);
					}
					updateEntityState(rect);
				} // for
			} // if entries != null

			if (rects != null) {
				hasTargets = true;
				final int _size = rects.length;
				final int fx2 = fx + offsetX; // account for offset
				final int fy2 = fy + offsetY;
				for (int i = 0; i < _size; i++) {
					updateRegion(pointer, fx2, fy2, press, click, rects[i], false);
				}
			}
		} // synchronized
		// A press with no targets leaves the slots untouched, while a release always clears them.
		if (press) {
			if (hasTargets) {
				commitSlots(pointer);
			}
		} else {
			releaseSlots(pointer);
		}

		for (int i = 0; i < stateCount; i++) {
			TouchSlot state = stateSlots[i];
			if (state.pressed) {
				GameBase.engine.setKeyDown(state.type);
			} else if (state.released) {
				GameBase.engine.setKeyUp(state.type);
				releaseSlot(state.type);
				// releaseSlot moves the last slot into position i, so i is stepped back to examine
				// the moved slot.
				i--;
			} // else no change
		} // for
	} // processInput

	private static void updateEntityState(HitRegion rect) {
		if (rect.handle.pressed) {
			// The counter is a byte, so it stops at 127 rather than wrapping negative.
			if (rect.clickCount < 127) rect.clickCount++;
			rect.wasDown = true;
			rect.wasReleased = false;
		} else if (rect.handle.released) {
			// Clearing inUse lets the next press take the handle afresh through acquireSlot.
			rect.inUse = false;
			if (rect.wasDown) {
				rect.wasReleased = true;
				rect.wasDown = false;
			}
		}
	}

	private static void commitSlots(int pointer) {
		for (int i = 0; i < stateCount; i++) {
			TouchSlot state = stateSlots[i];
			updateSlot(pointer, state);
		}
	}

	/**
	 * Turns per-call hits into edges. For a new hit (pressed, not held), pressed stays true and
	 * held becomes true. A repeat hit on a held slot clears pressed. A held slot with no hit this
	 * call becomes released.
	 */
	private static void updateSlot(int pointer, TouchSlot state) {
		state.released = state.held && !state.pressed;
		state.pressed = state.pressed && !state.held;
		state.held = state.held || state.pressed;
	}

	private static void releaseSlots(int pointer) {
		for (int i = 0; i < stateCount; i++) {
			TouchSlot state = stateSlots[i];
			clearSlot(pointer, state);
		}
	}

	private static void clearSlot(int pointer, TouchSlot state) {
		if (state.held) {
			state.released = true;
			if (state.released) {
				state.pressed = false;
				state.held = false;
			}
		} else {
			state.released = false;
		}
	}

	// Latches the per-frame state of every registered region.
	public static void advanceFrame() {
		synchronized(lock) {
			if (entries != null) {
				final int _size = entries.size();
				for (int i = 0; i < _size; i++) {
					HitRegion rect = (HitRegion)entries.elementAt(i);
					rect.pressed =	rect.flagPending ||
									rect.activeFlags[0];
					rect.flagPending = false;
					if (rect.type == 127) {
						rect.latch();
					}
				} // for
			} // if entries != null
		} // synchronized
	} // advanceFrame

	public static void resetAll() {
		synchronized(lock) {
			// Every held key gets a key-up so the engine is not left with keys down after the
			// slots are discarded.
			if (stateCount > 0) {
				final int _size = slotIndex.length;
				for (int i = 0; i < _size; i++) {
					if (slotIndex[i] >= 0) {
						slotIndex[i] = -1;
					}
				}
				for (int i = 0; i < stateCount; i++) {
					TouchSlot state = stateSlots[i];
					if (state.held) {
						GameBase.engine.setKeyUp(state.type);
					}
				}
				stateCount = 0;
			}
			if (entries != null) {
				final int _size = entries.size();
				for (int i = 0; i < _size; i++) {
					HitRegion rect = (HitRegion)entries.elementAt(i);
					rect.pressed =  false;
					rect.flagPending = false;
					for (int pointer = 0; pointer < pointerCount; pointer++) {
						rect.activeFlags[pointer] = false;
						if (rect.mode == 1) {
							rect.armed[pointer] = false;
						}
					}
					if (rect.type == 127) {
						// A region that was down is reported as released, so its owner still sees
						// the end of the press.
						rect.wasReleased = rect.wasDown;
						rect.wasDown = false;
						rect.clickCount = 0;
						rect.frameClicks = 0;
						rect.justPressed = false;
						rect.justReleased = false;
					} // if embedded
				} // for
			} // if entries != null
		} // synchronized
	} // resetAll

	/**
	 * Keyed types share a slot per type; a new slot reuses the object parked at index stateCount
	 * when there is one. Type 127 uses the region's own handle, and any other type (0, or 64 to
	 * 126) gets null and so never produces key events.
	 */
	private static TouchSlot acquireSlot(HitRegion rect, boolean create) {
		TouchSlot state = null;
		if (rect != null) {
			byte type = rect.type;
			int key = slotFor(type);
			if (key >= 0 && key < slotIndex.length) {
				int idx = slotIndex[key];
				if (idx >= 0) {
					state = stateSlots[idx];
				} else if (create) {
					state = stateSlots[stateCount];
					if (state == null) {
						state = new TouchSlot();
						stateSlots[stateCount] = state;
					} else {
						state.released = false;
						state.held = false;
					}
					state.type = type;
					slotIndex[key] = stateCount;
					stateCount++;
				}
			} else if (type == 127) {
				if (rect.inUse) {
					state = rect.handle;
				} else if (create) {
					state = rect.handle;
					if (state == null) {
						state = new TouchSlot();
						rect.handle = state;
					} else {
						state.released = false;
						state.held = false;
					}
					state.type = type;
					rect.inUse = true;
				}
			}
		}
		return state;
	}

	private static void releaseSlot(byte type) {
		final int key = slotFor(type);
		if (key >= 0 && key < slotIndex.length) {
			int idx = slotIndex[key];
			if (idx >= 0) {
				// Removal swaps the slot with the last live slot, keeping stateSlots dense from 0
				// to stateCount. For example, releasing A from [A, B, C] gives [C, B] with C
				// reindexed to 0, and A parked at index 2 for reuse.
				stateCount--;
				// swap w last
				if (idx < stateCount) {
					TouchSlot state = stateSlots[idx];
					TouchSlot temp = stateSlots[stateCount];
					stateSlots[idx] = temp;
					slotIndex[slotFor(temp.type)] = idx;
					stateSlots[stateCount] = state;
				}
				slotIndex[key] = -1;
			}
		}
	}

	// maps 1..63 to themselves and -1..-64 to 64..127; anything else to -1
	private static int slotFor(byte type) {
		int key = type;
		if (key != 0 &&
			key < 64 &&
			key >= -64)
		{
			if (key < 0) {
				// For example, -1 becomes 64 and -64 becomes 127.
				key = 63 - key;
			}
		} else {
			key = -1;
		}
		return key;
	}

	// region modes: 0 tap, 1 drag, 2 scroll
	private static void updateRegion(int pointer, int fx, int fy, boolean press, boolean click, HitRegion rect, boolean registered) {
		// Unregistered rects take part only on presses, since no state of theirs needs clearing on
		// release.
		if (!press && !registered) return;
		if (!rect.enabled) return;
		// check for entry
		TouchSlot hold = null;
		if (rect.contains(fx, fy)) {
			if (registered) {
				// check for drag over entries
				if ((rect.mode != 1) ||
					rect.armed[pointer] ||
					(press && click))
				{
					rect.activeFlags[pointer] = true;
				}
				// check for release on tap entry
				if (!press) {
					hold = acquireSlot(rect, false);
					if (hold != null && hold.held) {
						// Releasing over a held tap region records a pending press, so
						// advanceFrame reports it as pressed on the frame of the release.
						rect.flagPending = true;
						rect.activeFlags[pointer] = false;
					}
				} // if !press
			} // if registered
			// arm this guy
			if (rect.mode == 1) {
				if (press && click) {
					rect.armed[pointer] = true;
				}
			} else if (press) {
				if (rect.mode == 0) {
					if (hold == null) hold = acquireSlot(rect, true);
					if (hold != null) {
						hold.pressed = true;
					}
				} else {
					emitScroll(pointer, fx, fy, rect, rect.type);
				}
			}
		} // if contains x,y

		// check for drag exit
		if (rect.mode == 1) {
			// Outside the region, an armed drag keeps its slot pressed while the pointer stays
			// down, and it is disarmed on release.
			if (!press) {
				rect.armed[pointer] = false;
			} else {
				// check for drag move
				if (rect.armed[pointer]) {
					if (hold == null) hold = acquireSlot(rect, true);
					if (hold != null) {
						hold.pressed = true;
					}
				}
			}
		} else if ((rect.mode == 2) && click && !press) {
			// forget last position
			rect.lastPos = -1;
		} // mode == DRAG
	} // updateRegion

	private static void emitScroll(int pointer, int fx, int fy, HitRegion rect, byte type) {
		int clicks;
		// directions 0 and 1 are vertical, the rest horizontal
		if (rect.direction == 0 ||
			rect.direction == 1)
		{
			clicks = computeSteps(fy, rect.height, rect, (byte) 0);
		} else {
			clicks = computeSteps(fx, rect.width, rect, (byte) 2);
		}
		// Each step is sent as an immediate key-down and key-up pair of the region's type.
		for (int click = 0; click < clicks; click++) {
			GameBase.engine.setKeyDown(type);
			GameBase.engine.setKeyUp(type);
		}
	}

	private static int computeSteps(int pos, int size, HitRegion rect, byte axis) {
		int clicks = 0;
		long now = GameBase.currentTimeMillis();
		// Motion is measured only when speed is positive, a previous position exists and the last
		// sample is at most 50 ms old; otherwise the leftover is dropped.
		if (rect.speed > 0 && rect.lastPos >= 0 && now - rect.lastTime <= 50) {
			int delta;
			if (rect.direction == axis) {
				delta = (rect.lastPos - pos);
			} else {
				delta = (pos - rect.lastPos);
			}
			if (delta > 0) {
				// velocity carries the leftover fraction of a step in 1/1024 units. With speed 2,
				// size 100 and velocity 0, a delta of 30 gives amount 60, 0 clicks and remain 614.
				// The next delta of 30 gives carry 30700, amount (30 + 29 + 1) * 2 = 120, 1 click
				// and remain 204.
				final int carry = Math.abs(rect.velocity) * size / rect.speed;
				int amount =  delta + carry / 1024 + (carry >= 512 ? 1 : 0);
				amount *= rect.speed;
				clicks = amount / size;
				final int remain = amount % size * 1024 / size;

				if (rect.direction == axis) {
					rect.velocity = (short)-remain;
				} else {
					rect.velocity = (short)remain;
				}
			} else if (delta < 0) {
				// Motion against the scroll direction cancels the carried fraction, but a zero
				// delta keeps it.
				rect.velocity = 0;
			} // delta == 0, don't touch velocity
		} else {
			rect.velocity = 0;
		}
		rect.lastTime = now;
		rect.lastPos = pos;
		return clicks;
	}
} // ObjectTracker
