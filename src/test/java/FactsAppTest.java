/*
 * Plays one user's session in name order on the canvas Host starts: title (screen 0), facts (2),
 * list (16), back, pause and resume, frame pacing and view layout. Each test begins on the screen
 * the previous one left, so reordering or skipping tests breaks the later ones. Results are read
 * from the host's painted pixels, the canvas's fields and the ad-request lines Host counts.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.*;

/**
 * The app's jobs as one user's session, in order: FactsMIDlet in MicroEmulator, driven through the
 * host's pointer events, read from what the screen and the canvas show.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FactsAppTest {
	/**
	 * Colours the app's resources paint for the background, the icons and the list picture.
	 */
	static final int BACKGROUND = 0x202848;
	static final int ICON = 0x808080;
	static final int PICTURE = 0xC09030;
	static FactsCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Host.start();
		Host.waitFor(() -> c.graphics != null);
	}

	/**
	 * True if any pixel in the half-open box x0..x1, y0..y1 differs from the background.
	 */
	static boolean drawnIn(int x0, int y0, int x1, int y1) throws Exception {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (Host.pixel(x, y) != BACKGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Taps, then waits until the queue's last event type is 3, a release, before the test reads
	 * any state.
	 */
	static void touch(int x, int y) throws Exception {
		Host.tap(x, y);
		Host.waitFor(() -> InputQueue.getEventType() == 3);
	}

	/**
	 * Checks only that the order is a permutation of 0..n-1, not that it differs from an earlier
	 * one.
	 */
	static void assertShuffled(int[] order) {
		int[] sorted = (int[]) order.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < sorted.length; i++) {
			assertEquals(i, sorted[i]);
		}
	}

	@Test
	public void job01_startShowsTitleWithVersion() throws Exception {
		// The title screen shows the version drawn near y 200 and no icon at the left icon's spot.
		assertEquals(0, c.SCREEN);
		assertEquals("1.0.0", c.version);
		assertEquals(BACKGROUND, Host.pixel(5, 5));
		assertTrue(drawnIn(90, 200, 150, 216));
		assertEquals(BACKGROUND, Host.pixel(20, 370));
	}

	@Test
	public void job02_titleTapOpensFactsScreen() throws Exception {
		// A tap mid-screen opens the facts screen, with icons at the left and right of row 370 and
		// none between them.
		touch(120, 100);
		assertEquals(2, c.SCREEN);
		assertEquals(ICON, Host.pixel(20, 370));
		assertEquals(ICON, Host.pixel(200, 370));
		assertEquals(BACKGROUND, Host.pixel(120, 370));
	}

	@Test
	public void job03_startShowsFirstTextOfNewOrder() throws Exception {
		int ads = Host.adRequests();
		// Start opens the list with one ad request, a fresh order, text 0 and a picture index in
		// 0..25. The 50 ms sleep lets the list be painted; the picture is drawn at 88,8 and the
		// text starts at 80 + 8.
		touch(20, 370);
		assertEquals(16, c.SCREEN);
		assertEquals(ads + 1, Host.adRequests());
		assertShuffled(c.factOrder);
		assertEquals(0, c.gameView.frame);
		assertTrue(c.gameView.randomFact >= 0 && c.gameView.randomFact <= 25);
		Thread.sleep(50);
		assertEquals(PICTURE, Host.pixel(100, 40));
		assertTrue(drawnIn(8, 82, 232, 90));
	}

	@Test
	public void job04_nextWalksOrderAndReshuffles() throws Exception {
		int ads = Host.adRequests();
		int[] order = c.factOrder;
		for (int step = 1; step <= 3; step++) {
			touch(20, 370);
			assertEquals(step, c.gameView.frame);
		}
		// an ad on each step from an even position: 0 and 2
		assertEquals(ads + 2, Host.adRequests());
		assertSame(order, c.factOrder);

		// the step after the 293rd text starts a new order
		c.gameView.frame = 292;
		touch(20, 370);
		assertEquals(0, c.gameView.frame);
		assertEquals(ads + 3, Host.adRequests());
		assertShuffled(c.factOrder);
		assertFalse(Arrays.equals(order, c.factOrder));
	}

	@Test
	public void job05_dragScrollsText() throws Exception {
		assertEquals(0, c.gameView.scroll);
		// A drag at y 300 lies in the lower half of the text area; held 100 ms, it grows scroll in
		// steps of 5, and the scroll stays put after release.
		Host.display().pointerPressed(120, 300);
		Host.display().pointerDragged(120, 302);
		Thread.sleep(100);
		Host.display().pointerReleased(120, 302);
		Host.waitFor(() -> InputQueue.getEventType() == 3);
		int down = c.gameView.scroll;
		assertTrue(down > 0 && down % 5 == 0);
		Thread.sleep(50);
		assertEquals(down, c.gameView.scroll);

		// A drag at y 100, in the upper half, held 200 ms, takes scroll below zero.
		Host.display().pointerPressed(120, 100);
		Host.display().pointerDragged(120, 98);
		Thread.sleep(200);
		Host.display().pointerReleased(120, 98);
		Host.waitFor(() -> InputQueue.getEventType() == 3);
		assertTrue(c.gameView.scroll < 0);
	}

	@Test
	public void job06_backFromListReturnsToFacts() throws Exception {
		int ads = Host.adRequests();
		// Back from the list returns to facts with scroll at 0 and an ad request; Start then deals
		// a new order. The last Back leaves the session on the facts screen.
		touch(200, 370);
		assertEquals(2, c.SCREEN);
		assertEquals(0, c.gameView.scroll);
		assertEquals(ads + 1, Host.adRequests());
		int[] order = c.factOrder;
		touch(20, 370);
		assertEquals(16, c.SCREEN);
		assertEquals(0, c.gameView.scroll);
		assertFalse(Arrays.equals(order, c.factOrder));
		touch(200, 370);
	}

	@Test
	public void job08_pauseAndResume() throws Exception {
		Display display = Display.getDisplay(c.midlet);
		// Hiding the canvas returns it to the title. Events sent while it is hidden are held:
		// nothing polls and the last type stays 3. Once it is shown again, the held press opens
		// the facts screen.
		display.setCurrent(new Form("call"));
		Host.waitFor(() -> c.SCREEN == 0);
		// a touch while hidden is held back, and flows once shown again
		InputQueue.handleEvent((byte) 0, 120, 100, (byte) 1, 0);
		InputQueue.handleEvent((byte) 0, 120, 110, (byte) 2, 0);
		assertFalse(InputQueue.pollEvent());
		assertEquals(3, InputQueue.getEventType());
		display.setCurrent(c);
		Host.waitFor(() -> c.SCREEN == 2);
		Host.waitFor(() -> InputQueue.getEventType() == 2);
		InputQueue.handleEvent((byte) 0, 120, 110, (byte) 3, 0);
		Host.waitFor(() -> InputQueue.getEventType() == 3);
		touch(20, 370);
		assertEquals(16, c.SCREEN);
		touch(200, 370);
		assertEquals(2, c.SCREEN);
	}

	/** Milliseconds a frame takes, from the paints seen in a while: each frame paints once. */
	static double frameTime() throws Exception {
		long start = System.currentTimeMillis();
		int frames = 0;
		while (System.currentTimeMillis() - start < 300) {
			// Clearing graphics lets waitFor see the next paint set it again.
			c.graphics = null;
			Host.waitFor(() -> c.graphics != null);
			frames++;
		}
		return (System.currentTimeMillis() - start) / (double) frames;
	}

	@Test
	public void job09_framesPacedWithinLimits() throws Exception {
		// Both limits at 50 bring the delay to 50. Given low 300 and then high 20, frames still
		// come in under 40 ms. Limits of 10 and 100 are set last so later tests are not slowed.
		assertTrue(frameTime() < 30);
		c.setLowLimit(50);
		c.setHighLimit(50);
		Host.waitFor(() -> c.getCurrentDelay() == 50);

		// limits given high first: the lower one still paces the frames
		c.setLowLimit(300);
		c.setHighLimit(20);
		Thread.sleep(300);
		assertTrue(frameTime() < 40);
		c.setLowLimit(10);
		c.setHighLimit(100);
	}

	@Test
	public void job10_viewCentredWithBlackBorders() throws Exception {
		// On 240x400, (240 - 201) / 2 and (400 - 361) / 2 both give 19, so the view spans 19..219
		// by 19..379 with black around it.
		c.setViewSize(201, 361);
		assertEquals(19, c.getViewX());
		assertEquals(19, c.getViewY());
		Thread.sleep(100);
		assertEquals(0, Host.pixel(120, 18));
		assertEquals(BACKGROUND, Host.pixel(120, 19));
		assertEquals(BACKGROUND, Host.pixel(120, 379));
		assertEquals(0, Host.pixel(120, 380));
		assertEquals(0, Host.pixel(18, 200));
		assertEquals(BACKGROUND, Host.pixel(219, 200));
		assertEquals(0, Host.pixel(220, 200));

		// a view larger than the screen is centred rounding toward zero
		c.setViewSize(245, 401);
		// (240 - 245) / 2 = -2.5 gives -2 and (400 - 401) / 2 = -0.5 gives 0. A width of 0 and
		// height of -1 give x 0 and the screen's 400 height.
		assertEquals(-2, c.getViewX());
		assertEquals(0, c.getViewY());
		c.setViewSize(0, -1);
		assertEquals(0, c.getViewX());
		assertEquals(400, c.getViewHeight());

		// a size change to the landscape layout re-measures the screen and the view
		J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// Resizing the device to 640x360 and then signalling sizeChanged re-measures the screen
		// and view; 240x400 is set back afterwards.
		device.setDisplayRectangle(new Rectangle(0, 0, 640, 360));
		Host.display().sizeChanged();
		Host.waitFor(() -> c.getScreenWidth() == 640);
		assertEquals(360, c.getScreenHeight());
		assertEquals(640, c.getViewWidth());
		device.setDisplayRectangle(new Rectangle(0, 0, 240, 400));
		Host.display().sizeChanged();
		Host.waitFor(() -> c.getScreenWidth() == 240);
	}
}
