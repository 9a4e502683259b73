import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the screens of FactsCanvas (title, facts, list), keeps their touch regions and icons, and
 * plays their tones.
 */
public class FactsView implements AriesHoroscopeTexts {
	// Key slots of the touch regions
	private static final byte START = 1;
	private static final byte BACK = 2;
	private static final byte NEXT = 3;
	private static final byte UP = 5;
	private static final byte DOWN = 6;

	// Icons in FactsCanvas.images
	private static final int ICON_START = 0;
	private static final int ICON_BACK = 1;
	private static final int ICON_NEXT = 2;

	// The list screen's text area, between the picture and the icons
	private static final int TEXT_TOP = 80;
	private static final int TEXT_HEIGHT = 270;
	private static final int TEXT_MARGIN = 8;
	private static final Font TEXT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	Image background;
	SpriteFrame[] sheet;
	GfxUtil.Sprite sprite;
	SoundPlayer sound;
	int frame;
	int scroll;
	int randomFact;
	int leftButton = -1;
	int rightButton = -1;

	private final FactsCanvas canvas;

	public FactsView(FactsCanvas canvas) {
		this.canvas = canvas;
	}

	public void paintTitle(Graphics g) {
		paintFacts(g);
		g.setColor(0xFFFFFF);
		g.drawString(canvas.version, 120, 200, Graphics.TOP | Graphics.HCENTER);
	}

	public void paintFacts(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void paintList(Graphics g) {
		paintFacts(g);
		sprite.draw(g, randomFact, 88, 8, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.setFont(TEXT_FONT);
		g.setClip(0, TEXT_TOP, canvas.getViewWidth(), TEXT_HEIGHT);

		// Word-wrapped: each line takes whole words while they fit the width
		String text = horoscopeTexts[canvas.factOrder[frame]];
		int width = canvas.getViewWidth() - 2 * TEXT_MARGIN;
		// Lines start scroll pixels above the text area, and the clip set above hides those
		// outside it.
		int y = TEXT_TOP - scroll;
		int start = 0;
		while (start < text.length()) {
			// A line always takes at least its first word, even one wider than the area, so a long
			// word is never split and the loop always moves on.
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			while (end < text.length()) {
				int next = text.indexOf(' ', end + 1);
				if (next < 0) {
					next = text.length();
				}
				// This is the line's width through the next word. The first word that overflows
				// ends the line before it.
				if (TEXT_FONT.substringWidth(text, start, next - start) > width) {
					break;
				}
				end = next;
			}
			g.drawSubstring(text, start, end - start, TEXT_MARGIN, y, Graphics.TOP | Graphics.LEFT);
			y += canvas.lineHeight;
			// This skips the space the line broke at. After the last word, start passes the length
			// and the loop ends.
			start = end + 1;
		}
		// The text area's clip is replaced with the view's clip again.
		canvas.setViewClip(g);
	}

	/**
	 * Scroll back to 0, and the current screen's touch regions and icons: Start and Back on the
	 * facts screen; Next, Back and the upper and lower text area on the list screen (16).
	 */
	public void resetView() {
		scroll = 0;
		canvas.clearInput();
		leftButton = -1;
		rightButton = -1;
		// The title and any other screen queue no regions and show no icons.
		if (canvas.SCREEN == canvas.screenPlay) {
			leftButton = ICON_START;
			rightButton = ICON_BACK;
			// The left region spans x 2..58 and the right spans x 182..238, both at y 354..398.
			canvas.queueRegion(START, 2, 354, 56, 44);
			canvas.queueRegion(BACK, 182, 354, 56, 44);
		} else if (canvas.SCREEN == 16) {
			leftButton = ICON_NEXT;
			rightButton = ICON_BACK;
			canvas.queueRegion(NEXT, 2, 354, 56, 44);
			canvas.queueRegion(BACK, 182, 354, 56, 44);
			// Each half of the text area is 135 high: the upper half spans y 80..215 and the lower
			// half y 215..350. Both are read while held.
			canvas.queueRegion(UP, 0, TEXT_TOP, canvas.getViewWidth(), TEXT_HEIGHT / 2);
			canvas.queueRegion(DOWN, 0, TEXT_TOP + TEXT_HEIGHT / 2, canvas.getViewWidth(), TEXT_HEIGHT / 2);
		}
	}

	public boolean isStartTapped() {
		return canvas.isTapped(START);
	}

	public boolean isBackTapped() {
		return canvas.isTapped(BACK);
	}

	/**
	 * Next acts on a tap, not while held.
	 */
	public boolean isFrameDue() {
		return canvas.isTapped(NEXT);
	}

	public boolean isUpHeld() {
		return canvas.isPressed(UP);
	}

	public boolean isDownHeld() {
		return canvas.isPressed(DOWN);
	}

	public void playSound(int hertz) {
		sound.playTone(hertz);
	}
}
