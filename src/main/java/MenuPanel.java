/*
 * Paints a loading screen in one of two ways: a sprite-built panel with a random wrapped message,
 * a percentage label and a sprite progress bar, or a plain drawn bar when panelShown is false.
 * loadSprites must run before loadLines, which picks the message and wraps it to the panel width,
 * and both must run before painting with panelShown set.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {

	/**
	 * Paints the loading screen with its progress bar.
	 */
	public static void paint(Graphics g, int percent) {
		int width = Screen.getWidth();
		int height = Screen.getHeight();

		RaceGame.paintBackground(g);
		if (panelShown) {
			sprites[0].paint(g, width / 2, height / 8);
			// Centres the block of text lines vertically inside the panel sprite's bounds.
			int ty = height / 8 + (sprites[0].getBoundsHeight() - lines.length * GameBoard.fontS.getHeight()) / 2;
			for (int i = 0; i < lines.length; i++) {
				GameBoard.fontS.drawString(g, lines[i], width / 2, ty, Graphics.TOP | Graphics.HCENTER);
				ty += GameBoard.fontS.getHeight();
			}

			int rowY = height * 3 / 4;
			int fw = Screen.getWidth();

			// The label is only rebuilt when the percentage changes.
			if (label == null || label.length() == 0 || percent != lastPercent) {
				lastPercent = percent;
				label = Screen.format(Screen.getText(87), new String[] { lastPercent + "" });
			}
			GameBoard.fontS.drawString(g, label, fw / 2, rowY, Graphics.TOP | Graphics.HCENTER);
			rowY += GameBoard.fontS.getHeight() + 1;

			rowY += (2 * sprites[2].getBoundsHeight()) / 3;
			// Uses two thirds of the segments that fit across the screen, so 240 pixels with
			// 10-pixel segments gives 16.
			int segments = (2 * (fw / sprites[2].getBoundsWidth())) / 3;
			int totalWidth = segments * sprites[2].getBoundsWidth() + sprites[1].getBoundsWidth() + sprites[3].getBoundsWidth();
			// The padding centres the whole bar on the screen, end caps included.
			int padding = (fw - totalWidth) / 2;
			int barX = padding + sprites[1].getBoundsWidth();
			for (int i = 0; i < segments; ++i) {
				sprites[2].paint(g, barX + i * sprites[2].getBoundsWidth(), rowY);
			}
			sprites[1].paint(g, barX, rowY);
			sprites[3].paint(g, barX + segments * sprites[2].getBoundsWidth(), rowY);

			int inset = sprites[4].getFrame(0).x;
			// The fill spans the bar minus the inset on both sides, scaled by percent; for
			// example, totalWidth 180, inset 4 and 50 percent give 86.
			int fillWidth = (totalWidth - (inset << 1)) * percent / 100;
			// The fill sprites are drawn in full but clipped to fillWidth, and the clip is then
			// restored to the whole screen.
			g.setClip(barX - sprites[1].getBoundsWidth() + inset, 0, fillWidth, Screen.getHeight());
			for (int i = 0; i < segments; ++i) {
				sprites[5].paint(g, barX + i * sprites[5].getBoundsWidth(), rowY);
			}
			sprites[4].paint(g, barX, rowY);
			sprites[6].paint(g, barX + segments * sprites[5].getBoundsWidth(), rowY);
			g.setClip(0, 0, fw, Screen.getHeight());
		} else {
			int w = width >> 1;
			int h = Math.max(height >> 6, 5);
			int x = (width - w) >> 1;
			int y = (height - h) >> 1;
			// Leaves two pixels inside the frame on each side, so a width of 240 gives w 120 and a
			// fill of 58 pixels at 50 percent.
			int fillWidth = (w - 4) * percent / 100;

			// Draw the frame.
			g.setColor(0x000000);
			g.drawRect(x, y, w - 1, h - 1);

			// Draw the progress bar.
			g.setColor(0xcc6600);
			g.fillRect(x + 2, y + 2, fillWidth, h - 4);
		}
	}
	
	public static void loadSprites() {
		// Loads only once, and later calls keep the existing sprites.
		if (sprites != null) return;
		// Panel, overlay bar and progress bar sprites.
		int[] ids = new int[] { 
			65607, 65615, 65617, 65608,
			65616, 65609, 65610 
		};
		sprites = FrameLoader.load(ids, false);
	}
	
	public static void loadLines() {
		// Needs the panel sprite, because the width of its frame 1 sets the wrap width.
		if (sprites == null || sprites[0] == null) return;
		
		int[] ids = new int[] { 82, 83, 84, 85, 86 };
		lines = MenuList.wrapText(Screen.getText(ids[FrameLoader.random(ids.length)]), GameBoard.fontS, sprites[0].getFrame(1).width);
	}
	
	public static boolean panelShown = false;
	private static SequencePlayer[] sprites;
	private static String[] lines;
	private static String label;
	private static int lastPercent;
}
