/*
 * Wraps an LCDUI image with an optional drawing context and a logical clip size. Once resetClip
 * sets a nonzero clip, that size replaces the image's own width and height in getWidth and
 * getHeight, and for mutable images it also limits where the graphics context draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {

	/**
	 * Buffers an image.
	 */
	public ImageBuffer(Image src) {
		image = src;
		// Only mutable images can give a Graphics, so for an immutable source graphics stays null.
		if (image.isMutable()) {
			graphics = image.getGraphics();
		}		
	}
	
	/**
	 * Creates a new image.
	 */
	public ImageBuffer(int w, int h) {
		image = Image.createImage(w, h);
		graphics = image.getGraphics();
	}

	/**
	 * Loads a buffered image from the specified resources.
	 */
	public ImageBuffer(int id) {
		this(Screen.loadImage(id));
	}

	public final void resetClip(int ox, int cw, int ch) {
		offset = ox;
		scrollX = 0;
		clipWidth = cw;
		clipHeight = ch;
		
		// Skipped for immutable images, whose graphics is null.
		if (image.isMutable()) {
			if (isClipSet()) {
				graphics.setClip(0, 0, clipWidth, clipHeight);
			} else {
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			}
		}
	}

	/**
	 * Determines whether the image's clip size is set or not.
	 */
	public final boolean isClipSet() {
		if (clipWidth != 0 && clipHeight != 0) {
			return true;
		}
		return false;
	}

	public final int getHeight() {
		// Each dimension falls back on its own: a 0x50 clip on a 100x100 image reports width 100
		// and height 50.
		return clipHeight != 0 ? clipHeight : image.getHeight();
	}
	
	public final int getWidth() {
		return clipWidth != 0 ? clipWidth : image.getWidth();
	}

	public final void readPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}
	
	Image image;
	Graphics graphics;
	int[] drawState;
	int[][] buffers;
	int offset;
	int scrollX;
	int clipWidth;
	int clipHeight;
}
