import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One frame of an image: the rectangle at x, y of width by height.
 */
public class SpriteFrame {
	private final Image image;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public SpriteFrame(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		// Only this frame's rectangle of the image is drawn, unrotated, placed at x, y by the
		// anchor.
		g.drawRegion(image, this.x, this.y, width, height, Sprite.TRANS_NONE, x, y, anchor);
	}
}
