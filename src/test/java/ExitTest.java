import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Back on the facts screen leaves the app: its own JVM, as the MIDlet ends.
 */
public class ExitTest {
	@Test
	public void job07_backOnFactsScreenEndsTheApp() throws Exception {
		// This test needs its own JVM, since the app ends and Host starts it only once.
		FactsCanvas c = Host.start();
		Host.waitFor(() -> c.graphics != null);
		Thread loop = GameBase.gameThread;
		Image background = c.gameView.background;
		// The title tap leads to the facts screen, and then Back is pressed at 200, 370.
		Host.tap(120, 100);
		assertEquals(2, c.SCREEN);
		Host.tap(200, 370);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertTrue(c.isClosed());
		assertNull(GameBase.engine);
		assertFalse(InputQueue.isActive());
		// The cache was emptied on exit, so the background loads anew.
		assertNotSame(background, GfxUtil.getImage(63488));
		assertNotSame(c.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
