/*
 * Drives the canvas's engine calls directly, with no taps through the host's display: keys and
 * touch regions latched per frame, the input event queue, the string table, the bitmap font,
 * number formatting, the backlight and resource loading. Each test runs on the one static canvas
 * that hideApp prepares. Input state, registered regions and the queue carry over from test to
 * test, so each test releases its pointers and lets go of its keys before it ends.
 */
import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * The engine's jobs through their public calls, on the running app's canvas while it is hidden,
 * so that its frame loop latches no input of its own.
 */
public class EngineTest {
	static FactsCanvas e;

	/**
	 * Starts the app once per JVM and waits for its first paint, which sets graphics. It then
	 * covers the canvas with a Form and waits until isShown turns false, so the frame loop's own
	 * input handling stays out of the tests.
	 */
	@BeforeClass
	public static void hideApp() throws Exception {
		e = Host.start();
		Host.waitFor(() -> e.graphics != null);
		Display.getDisplay(e.midlet).setCurrent(new Form("hidden"));
		Host.waitFor(() -> !e.isShown());
		Thread.sleep(200);
	}

	/**
	 * Masks off the alpha byte, so a pixel compares with a 0xRRGGBB colour or, in the font test,
	 * with a char code.
	 */
	static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Ends any open touch with a type-3 event (release) before the reset, then unpauses, so each
	 * queue test starts from an empty, running queue.
	 */
	static void freshQueue() {
		InputQueue.handleEvent((byte) 0, 0, 0, (byte) 3, 0);
		InputQueue.reset();
		InputQueue.setPaused(false);
	}

	/**
	 * Drains the queue and returns the event types in the order polled; 30 slots is more than the
	 * 20 events the queue is shown to keep.
	 */
	static int[] poll() {
		int[] types = new int[30];
		int n = 0;
		while (InputQueue.pollEvent()) {
			types[n++] = InputQueue.getEventType();
		}
		int[] result = new int[n];
		System.arraycopy(types, 0, result, 0, n);
		return result;
	}

	/**
	 * Key -8 latches slot 4 (bit 1 << 4) and -10 sets bit 9. The tap shows only on the first frame
	 * it is held, and -7 sets no bit.
	 */
	@Test
	public void job11_mappedKeysPressAndRelease() {
		e.keyPressed(-8);
		e.advanceInput();
		assertTrue(e.isPressed((byte) 4));
		assertTrue(e.isTapped((byte) 4));
		assertEquals(1 << 4, e.readKeys());
		e.advanceInput();
		assertTrue(e.isPressed((byte) 4));
		assertFalse(e.isTapped((byte) 4));
		e.keyReleased(-8);
		e.keyPressed(-10);
		e.advanceInput();
		assertFalse(e.isPressed((byte) 4));
		assertEquals(1 << 9, e.readKeys());
		e.keyReleased(-10);
		e.keyPressed(-7);
		e.advanceInput();
		assertEquals(0, e.readKeys());
	}

	@Test
	public void keyStateRules() {
		// the press count saturates at 63 instead of running into the held bit
		for (int i = 0; i < 64; i++) {
			e.setKeyDown((byte) 5);
		}
		e.advanceInput();
		assertTrue(e.isTapped((byte) 5));
		// Lets go of slot 5 so the later checks start with no key held.
		e.setKeyUp((byte) 5);

		// a press and release within one frame is seen once, held and tapped
		e.setKeyDown((byte) -64);
		e.setKeyUp((byte) -64);
		e.advanceInput();
		assertTrue(e.isPressed((byte) -64));
		assertTrue(e.isTapped((byte) -64));
		e.advanceInput();
		assertFalse(e.isPressed((byte) -64));
		assertFalse(e.isTapped((byte) -64));

		// resetInput releases held keys at once and on the next frame
		e.setKeyDown((byte) 6);
		e.advanceInput();
		e.resetInput();
		assertFalse(e.isPressed((byte) 6));
		e.advanceInput();
		assertFalse(e.isPressed((byte) 6));

		// key numbers outside 1..63 and -1..-64 are ignored
		e.setKeyDown((byte) 0);
		e.setKeyDown((byte) 64);
		e.setKeyDown((byte) -65);
		e.advanceInput();
		assertEquals(0, e.readKeys());
		assertFalse(e.isPressed((byte) 64));
		assertFalse(e.isPressed((byte) -65));
	}

	/**
	 * A tap region for key 7 over 0,0 to 50x50 presses that key while the finger is inside.
	 * Unregistering key 7 returns 1, the count removed, and after that a touch at the same point
	 * presses nothing.
	 */
	@Test
	public void job12_touchRegionsPressKeys() {
		HitRegion tap = HitRegion.createTap((byte) 7, 0, 0, 50, 50);
		ObjectTracker.register(tap);
		e.pointerPressed(10, 10);
		e.advanceInput();
		assertTrue(e.isTapped((byte) 7));
		e.pointerReleased(10, 10);
		e.advanceInput();
		assertFalse(e.isPressed((byte) 7));

		assertEquals(1, ObjectTracker.unregisterType((byte) 7));
		e.pointerPressed(10, 10);
		e.advanceInput();
		assertFalse(e.isPressed((byte) 7));
		e.pointerReleased(10, 10);
	}

	@Test
	public void regionRules() {
		// a tap region lets go when the finger slides out, a drag region keeps the key held
		HitRegion drag = new HitRegion((byte) 1, (byte) 11);
		drag.x = 0;
		drag.y = 200;
		drag.width = 50;
		drag.height = 50;
		ObjectTracker.register(drag);
		ObjectTracker.register(HitRegion.createTap((byte) 10, 0, 0, 50, 50));
		// Two frames pass after the slide out before the test asserts that key 10 is up.
		e.pointerPressed(10, 10);
		e.pointerDragged(100, 10);
		e.advanceInput();
		e.advanceInput();
		assertFalse(e.isPressed((byte) 10));
		e.pointerReleased(100, 10);
		e.pointerPressed(10, 210);
		e.pointerDragged(100, 210);
		e.advanceInput();
		assertTrue(e.isPressed((byte) 11));
		e.pointerReleased(100, 210);
		e.advanceInput();
		assertFalse(e.isPressed((byte) 11));

		// a scroll region turns an upward drag into key taps, a downward one into none
		ObjectTracker.register(HitRegion.createScroll((byte) 12, 0, 300, 240, 100, (byte) 0, 100));
		// An upward drag of 20 pixels gives key 12 a tap; dragging 10 back down gives none.
		e.pointerPressed(120, 390);
		e.pointerDragged(120, 370);
		e.advanceInput();
		assertTrue(e.isTapped((byte) 12));
		e.pointerDragged(120, 380);
		e.advanceInput();
		assertFalse(e.isTapped((byte) 12));
		e.pointerReleased(120, 380);

		// unregistering: a type out of range removes nothing, 0 removes all
		assertEquals(0, ObjectTracker.unregisterType((byte) 100));
		ObjectTracker.unregisterType((byte) 0);
		e.pointerPressed(10, 10);
		e.advanceInput();
		assertFalse(e.isPressed((byte) 10));
		e.pointerReleased(10, 10);
	}

	/**
	 * Types 1, 2 and 3 are press, drag and release, handed out one per poll in arrival order.
	 */
	@Test
	public void job13_queueHandsOutOneEventAPoll() {
		freshQueue();
		InputQueue.handleEvent((byte) 0, 10, 10, (byte) 1, 0);
		InputQueue.handleEvent((byte) 0, 12, 12, (byte) 2, 0);
		InputQueue.handleEvent((byte) 0, 12, 12, (byte) 3, 0);
		assertArrayEquals(new int[] {1, 2, 3}, poll());
	}

	@Test
	public void queueRules() {
		// twenty events at most: the oldest drag goes, the press stays in front
		freshQueue();
		InputQueue.handleEvent((byte) 0, 10, 10, (byte) 1, 0);
		for (int i = 0; i < 24; i++) {
			InputQueue.handleEvent((byte) 0, 10, 11 + i, (byte) 2, 0);
		}
		int[] types = poll();
		assertEquals(20, types.length);
		assertEquals(1, types[0]);
		assertEquals(2, types[19]);

		// a drag out of the clip is a release; a drag after it, with no press, is a press
		freshQueue();
		InputQueue.setClip(0, 0, 100, 100);
		InputQueue.handleEvent((byte) 0, 50, 50, (byte) 1, 0);
		InputQueue.handleEvent((byte) 0, 150, 50, (byte) 2, 0);
		InputQueue.handleEvent((byte) 0, 60, 50, (byte) 3, 0);
		InputQueue.handleEvent((byte) 0, 60, 50, (byte) 2, 0);
		InputQueue.setClip(0, 0, -1, -1);
		assertArrayEquals(new int[] {1, 3, 1}, poll());

		// paused, events wait; inactive, they are dropped
		freshQueue();
		InputQueue.setPaused(true);
		InputQueue.handleEvent((byte) 0, 10, 10, (byte) 1, 0);
		assertFalse(InputQueue.pollEvent());
		InputQueue.setPaused(false);
		assertArrayEquals(new int[] {1}, poll());
		InputQueue.setActive(false);
		InputQueue.handleEvent((byte) 0, 10, 10, (byte) 3, 0);
		InputQueue.handleEvent((byte) 0, 10, 10, (byte) 1, 0);
		InputQueue.setActive(true);
		assertFalse(InputQueue.pollEvent());
	}

	/**
	 * Resource 2048 fills the table, and an entry may be the empty string. Loading -1 clears the
	 * table, so a lookup then throws NullPointerException.
	 */
	@Test
	public void job14_stringTable() {
		e.loadStrings(2048);
		assertEquals("Aries", e.getString(0));
		assertEquals("", e.getString(1));
		assertEquals("B\u00e9lier", e.getString(2));
		e.loadStrings(-1);
		try {
			e.getString(0);
			fail("-1 clears the table");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void job15_bitmapFont() {
		// glyph sheet: chars 32..126, each an 18x24 block of colour c
		Image sheet = Image.createImage(95 * 18, 24);
		Graphics g = sheet.getGraphics();
		SpriteFrame[] glyphs = new SpriteFrame[95];
		for (int i = 0; i < 95; i++) {
			g.setColor(32 + i);
			g.fillRect(i * 18, 0, 18, 24);
			glyphs[i] = new SpriteFrame(sheet, i * 18, 0, 18, 24);
		}
		e.setFontFrames(glyphs);
		assertEquals(24, e.getFontHeight());
		assertEquals(5, e.charWidth(' '));
		assertEquals(18, e.charWidth('@'));
		assertEquals(0, e.charWidth('\n'));

		Image screen = Image.createImage(240, 24);
		e.drawString(screen.getGraphics(), "A@", 100, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals('A', rgb(screen, 100, 5));
		assertEquals('@', rgb(screen, 100 + e.charWidth('A'), 5));
		// "@@" is 2 x 18 = 36 wide, so with RIGHT it ends at 100 and starts at 64; pixel 63 keeps
		// the new image's white.
		e.drawString(screen.getGraphics(), "@@", 100, 0, Graphics.TOP | Graphics.RIGHT);
		assertEquals('@', rgb(screen, 64, 5));
		assertEquals(0xFFFFFF, rgb(screen, 63, 5));
		screen = Image.createImage(240, 24);
		// With HCENTER the same 36 pixels start at 100 - 18 = 82.
		e.drawString(screen.getGraphics(), "@@", 100, 0, Graphics.TOP | Graphics.HCENTER);
		assertEquals('@', rgb(screen, 82, 5));
		assertEquals(0xFFFFFF, rgb(screen, 81, 5));
	}

	@Test
	public void job16_appendNumber() {
		// 1234 is appended as it is, and 7 with width 3 is zero-padded to "007".
		StringBuffer b = new StringBuffer("x");
		GameBase.appendNumber(b, 1234);
		GameBase.appendNumber(b, 7, 3);
		assertEquals("x1234007", b.toString());
	}

	@Test
	public void appendNumberRules() {
		StringBuffer b = new StringBuffer("ab");
		// The fourth argument inserts at index 1 of "ab", and the sign comes before the zero
		// padding: "-007". With width 6, 65535 becomes "065535"; with width 8, -70000 is expected
		// as "-70000".
		GameBase.appendNumber(b, -7, 3, 1);
		assertEquals("a-007b", b.toString());
		b = new StringBuffer();
		GameBase.appendNumber(b, 65535, 6);
		GameBase.appendNumber(b, -70000, 8);
		assertEquals("065535-70000", b.toString());
	}

	@Test
	public void job17_backlightReachesDisplay() throws Exception {
		// Wraps the real DisplayAccess in a proxy that records whether getDisplay is called on the
		// test's own thread during flashBacklight. The finally block puts the real one back for
		// the later tests.
		final MIDletAccess access = MIDletBridge.getMIDletAccess(e.midlet);
		final DisplayAccess real = access.getDisplayAccess();
		final Thread caller = Thread.currentThread();
		final boolean[] reached = new boolean[1];
		access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
				new Class[] {DisplayAccess.class}, (proxy, method, args) -> {
					reached[0] |= Thread.currentThread() == caller && method.getName().equals("getDisplay");
					return method.invoke(real, args);
				}));
		try {
			e.flashBacklight(200);
		} finally {
			access.setDisplayAccess(real);
		}
		assertTrue(reached[0]);
		assertFalse(e.isClosed());
	}

	@Test
	public void job18_resources() throws Exception {
		// Image 63488 is 240x400 and cached, so a second request returns the same instance.
		Image background = GfxUtil.getImage(63488);
		assertEquals(240, background.getWidth());
		assertEquals(400, background.getHeight());
		assertSame(background, GfxUtil.getImage(63488));

		// Resource 4096 holds a short count of 26 and then 26 step bytes, 28 bytes in all, in the
		// sprite sequence format.
		DataInputStream in = GfxUtil.openResource(4096);
		assertEquals(26, in.readShort());
		assertEquals(28, GfxUtil.resourceLength(4096));

		Image screen = Image.createImage(64, 64);
		GfxUtil.loadFrames(1024)[2].draw(screen.getGraphics(), 0, 0, 0);
		assertEquals(FactsAppTest.ICON, rgb(screen, 55, 43));
		GfxUtil.Sprite sprite = GfxUtil.createSprite(4096);
		sprite.setSheet(GfxUtil.loadFrames(4097));
		sprite.draw(screen.getGraphics(), 25, 0, 0, 0);
		assertEquals(FactsAppTest.PICTURE, rgb(screen, 63, 63));

		// A read error is swallowed and gives null. releaseAll empties the image cache, so the
		// next request builds a new Image.
		assertNull(GfxUtil.loadFrames(999));
		GfxUtil.releaseAll();
		assertNotSame(background, GfxUtil.getImage(63488));
	}
}
