import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources by index: each is the file named by its index at the root of the resources. A frame
 * table is an unsigned short image index, a short frame count and four shorts (x, y, width,
 * height) a frame; a sprite's frame sequence is a short count and a byte a step. Read errors are
 * swallowed and give null.
 */
public final class GfxUtil {
	private static final Hashtable images = new Hashtable();
	// The bytes of the resource read last, until released
	private static byte[] buffer;
	private static int bufferIndex;

	private GfxUtil() {
	}

	private static byte[] load(int index) throws IOException {
		// Only one resource's bytes are kept. Another index reads its file afresh and drops the
		// old bytes.
		if (buffer == null || bufferIndex != index) {
			InputStream in = GfxUtil.class.getResourceAsStream("/" + index);
			if (in == null) {
				throw new IOException("no resource " + index);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			in.close();
			// Open streams read this same array, so releaseBuffers drops only the cache.
			buffer = out.toByteArray();
			bufferIndex = index;
		}
		return buffer;
	}

	public static DataInputStream openResource(int index) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(load(index)));
	}

	public static int resourceLength(int index) throws IOException {
		return load(index).length;
	}

	public static void releaseBuffers() {
		buffer = null;
	}

	public static Image getImage(int index) {
		// Images stay cached until releaseAll. A failed load caches nothing, so the next call
		// tries again.
		Integer key = new Integer(index);
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/" + index);
				images.put(key, image);
			} catch (IOException ex) {
			}
		}
		return image;
	}

	public static SpriteFrame[] loadFrames(int index) {
		SpriteFrame[] frames = null;
		try {
			DataInputStream in = openResource(index);
			// The index is unsigned, so 63488 works even though a signed short would read it as
			// negative.
			Image image = getImage(in.readUnsignedShort());
			frames = new SpriteFrame[in.readShort()];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new SpriteFrame(image, in.readShort(), in.readShort(), in.readShort(), in.readShort());
			}
		} catch (IOException ex) {
		}
		// A missing resource, or one whose header can't be read, gives null.
		return frames;
	}

	public static Sprite createSprite(int index) {
		Sprite sprite = null;
		try {
			DataInputStream in = openResource(index);
			byte[] sequence = new byte[in.readShort()];
			in.readFully(sequence);
			sprite = new Sprite(sequence);
		} catch (IOException ex) {
		}
		return sprite;
	}

	public static void releaseAll() {
		releaseBuffers();
		images.clear();
	}

	/**
	 * A frame sequence drawn from a sheet of frames.
	 */
	public static final class Sprite {
		private final byte[] sequence;
		private SpriteFrame[] sheet;

		Sprite(byte[] sequence) {
			this.sequence = sequence;
		}

		public void setSheet(SpriteFrame[] frames) {
			sheet = frames;
		}

		public void draw(Graphics g, int step, int x, int y, int anchor) {
			// The step indexes the sequence, and its byte picks the sheet frame. setSheet must
			// come first.
			sheet[sequence[step]].draw(g, x, y, anchor);
		}
	}
}
