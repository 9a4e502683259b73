/**
 * Describes one rectangular touch target with a mode (0 tap, 1 drag, 2 scroll), a key type and
 * per-pointer flags that ObjectTracker allocates on registration and updates on every input.
 * contains uses half-open bounds, so a region at x 10 with width 5 accepts x 10 through 14.
 * Regions of type 127 keep their own TouchSlot handle and click counters instead of a shared key
 * slot. latch, which advanceFrame calls for those regions each frame, copies the accumulated
 * counters into the per-frame fields and clears them under a lock shared by all regions.
 */
public class HitRegion {
	public byte mode; // 0 tap, 1 drag, 2 scroll
	public byte type;

	public int x;
	public int y;
	public int width;
	public int height;
	public byte direction; // 0 and 1 scroll vertically, others horizontally
	public int speed;
	public boolean enabled;
	public boolean pressed;
	boolean[] activeFlags;
	boolean flagPending;
	boolean[] armed;
	int lastPos;
	short velocity;
	long lastTime;
	private final static Object lock = new Object();
	boolean inUse;
	TouchSlot handle;
	byte clickCount;
	boolean wasDown;
	boolean wasReleased;
	byte frameClicks;
	boolean justPressed;
	boolean justReleased;

	public HitRegion(byte mode, byte type) {
		this.mode = mode;
		this.type = type;
		this.enabled = true;
		this.lastTime = GameBase.currentTimeMillis();
	}

	public static HitRegion createTap(byte type, int x, int y, int width, int height) {
		HitRegion r = new HitRegion((byte) 0, type);
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		return r;
	}

	public static HitRegion createScroll(byte type, int x, int y, int width, int height, byte direction, int speed) {
		HitRegion r = new HitRegion((byte) 2, type);
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		r.direction = direction;
		r.speed = speed;
		return r;
	}

	public boolean contains(int x, int y) {
		if (x >= this.x && x < this.x + this.width &&
			y >= this.y && y < this.y + this.height)
		{
			return true;
		} else {
			return false;
		}
	}

	void latch() {
		synchronized(lock) {
			frameClicks = clickCount;
			justPressed = wasDown;
			justReleased = wasReleased;
			clickCount = 0;
			wasReleased = false;
		}
	}
}
