import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real FactsMIDlet in MicroEmulator's headless mode on the 240x400 device, once per test
 * JVM, and acts on it as a user does: pointer events through the host's display.
 */
final class Host {
	/**
	 * There is one app per JVM, and later calls return the same canvas.
	 */
	static FactsCanvas canvas;
	// What the app printed, such as the ad stand-in's requests
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static FactsCanvas start() throws Exception {
		if (canvas == null) {
			final PrintStream console = System.out;
			// System.out is copied here so adRequests can count ad lines while the console still
			// shows them.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					printed.write(b);
					console.write(b);
				}
			}, true));
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "400",
					"--propertiesjad", "src/main/resources/FactsMIDlet.jad", "FactsMIDlet"});
			// The app is ready once the canvas is the engine and its screen controller exists.
			waitFor(() -> GameBase.engine instanceof FactsCanvas && ((FactsCanvas) GameBase.engine).screenController != null);
			canvas = (FactsCanvas) GameBase.engine;
		}
		return canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(canvas.midlet).getDisplayAccess();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// This fails after five seconds rather than hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** A finger down for about three frames, then up. */
	static void tap(int x, int y) throws InterruptedException {
		DisplayAccess display = display();
		display.pointerPressed(x, y);
		// The finger stays down 40 ms, then waits 40 ms so the loop sees the release.
		Thread.sleep(40);
		display.pointerReleased(x, y);
		Thread.sleep(40);
	}

	static int adRequests() {
		String s = printed.toString();
		int count = 0;
		// This counts over all output so far, so callers compare against a count taken earlier.
		for (int i = s.indexOf("AdLauncher: showAt=mid"); i >= 0; i = s.indexOf("AdLauncher: showAt=mid", i + 1)) {
			count++;
		}
		return count;
	}

	/** The colour of one pixel of the host's screen, as last painted. */
	static int pixel(int x, int y) throws Exception {
		// The emulator's painted image is read through its private context field.
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		EmulatorContext emulator = (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
		int[] rgb = new int[1];
		emulator.getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
