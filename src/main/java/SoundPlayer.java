import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * GameBase's bitmap font, whose glyphs are frames for chars 32..126, and the view's tones.
 */
public class SoundPlayer implements AriesHoroscopeTexts {
	private SpriteFrame[] frames;

	public void setFrames(SpriteFrame[] frames) {
		this.frames = frames;
	}

	public int getHeight() {
		return outerSizes[0][1];
	}

	public int charWidth(char c) {
		// Chars outside 32..126 have width 0 and are skipped when drawn.
		if (c < 32 || c > 126) {
			return 0;
		}
		return byteTables[1][c - 32];
	}

	/**
	 * Draws the glyphs left to right from x, or ending at x for RIGHT and centred on it for HCENTER.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			int width = 0;
			for (int i = 0; i < s.length(); i++) {
				width += charWidth(s.charAt(i));
			}
			// For "@@" at x 100, with '@' 18 wide, RIGHT starts at 64 and HCENTER at 82.
			x -= (anchor & Graphics.HCENTER) != 0 ? width / 2 : width;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (charWidth(c) > 0) {
				frames[c - 32].draw(g, x, y, Graphics.TOP | Graphics.LEFT);
				x += charWidth(c);
			}
		}
	}

	/**
	 * Plays a short tone at the MIDI note nearest to the given pitch in hertz: note 0 is 8.18 Hz
	 * and each note up is a factor of 2^(1/12).
	 */
	public void playTone(int hertz) {
		int note = 0;
		double pitch = 8.1758;
		// 1.0293 is about a quarter tone, so the loop stops at the nearest note. For example, 440
		// Hz gives note 69.
		while (pitch * 1.0293 < hertz) {
			pitch *= 1.0594631;
			note++;
		}
		try {
			// The tone lasts 100 ms at volume 100. A MediaException leaves it silent.
			Manager.playTone(note, 100, 100);
		} catch (MediaException ex) {
		}
	}
}
