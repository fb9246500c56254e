/*
 * Measures and draws text in one of two modes, chosen in the constructor by whether an image is
 * given. In bitmap mode, glyph metrics read from a stream fill parallel arrays indexed by glyph
 * number, and a hash table maps each char to its glyph number. Measuring and drawing resolve each
 * char through findGlyph. Drawing clips to one glyph cell at a time and blits the whole font
 * image. Without an image, a system Font is drawn in a fixed color, optionally with a one-pixel
 * outline.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	Image image;
	private Font font;
	private int fontColor;
	private int borderColor;
	boolean hasBorder;

	private int spacing;
	private int ascent;
	public int leading;
	private int descent;	

	private byte[] offsetX;
	private short[] offsetY;
	private byte[] advance;
	private byte[] glyphHeight;
	private byte[] glyphBearing;
	/**
	 * Each slot packs the char in the high 16 bits and the glyph number in the low 16, with 0
	 * marking an empty slot. Its length is a power of two so that masking with length-1 wraps the
	 * probe index.
	 */
	private int[] glyphTable;

	public BitmapFont(Image image,
					  DataInputStream inputStream,
					  Font font, int color, int border) throws IOException
	{
		if (image != null)
		{
			this.image = image;

			int numGlyphs = inputStream.readShort();
			int numRanges;

			spacing = inputStream.readByte();
			ascent = inputStream.readByte();
			descent = inputStream.readByte();

			// Finds the smallest power of two not below four thirds of the glyph count, which
			// keeps the table at most about three quarters full. For example, 90 glyphs give a
			// target of 120, so the table gets 128 slots.
			for(numRanges = 1; numRanges < (numGlyphs << 2) / 3; numRanges <<= 1)
				;

			glyphTable = new int[numRanges];

			offsetX = new byte[numGlyphs];
			this.offsetY = new short[numGlyphs];
			advance = new byte[numGlyphs];
			glyphHeight = new byte[numGlyphs];
			glyphBearing = new byte[numGlyphs];

			// load glyph table
			while (numGlyphs > 0)
			{
				// Each range gives a count byte and a first char, then metrics for that many
				// consecutive chars.
				int numGlyphsInRange = inputStream.read();

				char firstGlyph = inputStream.readChar();

				while (numGlyphsInRange-- > 0)
				{
					// Glyph numbers are handed out from the last index down to 0.
					--numGlyphs;
					offsetX[numGlyphs] = inputStream.readByte();
					this.offsetY[numGlyphs] = inputStream.readShort();
					advance[numGlyphs] = inputStream.readByte();
					glyphHeight[numGlyphs] = inputStream.readByte();
					glyphBearing[numGlyphs] = inputStream.readByte();

					putGlyph(firstGlyph, (short)numGlyphs);

					++firstGlyph;
				}
			}
		}
		else
		{
			this.font = font;
			fontColor = color;
			borderColor = border;
			// A border of -1 means no outline is drawn.
			hasBorder = border != -1;
		}
	}

	private int findGlyph(char c)
	{
		int glyph = this.lookupGlyph(c);

		if (glyph == -1) // Cant find the glyph. Use the space character instead.
		{
			glyph = this.lookupGlyph(' ');
		}

		return glyph;
	}

	public final int measureWidth(String string)
	{
		// Figure out the width of the string of text.

		if (image != null)
		{
			int width = 0;
			for(int i = 0; i < string.length(); ++i)
			{
				int glyph = findGlyph(string.charAt( i));
				width += advance[glyph] + spacing;
			}

			// With negative spacing, the last char keeps its full advance. For example, three
			// chars of advance 5 with spacing -1 give 12, then 13.
			if (spacing < 0)
				width = width - spacing;

			return width;
		}
		else
		{
			int width = font.stringWidth(string);
			// The extra 2 covers the one-pixel outline on each side.
			return width + (hasBorder ? 2 : 0);
		}
	}

	public final int charWidth(char c)
	{
		if (image != null)
		{
			int glyph = findGlyph(c);
			return advance[glyph] + spacing;
		}
		else
			return font.charWidth(c);
	}

	public final int getHeight()
	{
		if (image != null)
		{
			// leading is public and is not set in this class, so it starts at 0.
			return ascent + descent + leading;
		}
		else
			return font.getHeight() + (hasBorder ? 2 : 0);
	}

	public final void drawString(Graphics graphics, String string, int x, int y, int anchor)
	{
		// Draw a string of text
		
		if (image != null)
		{
			// Figure out the top left corner
			if ((anchor & Graphics.HCENTER) != 0)
			{
				x -= measureWidth(string) >> 1;
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= measureWidth(string);
			}

			if ((anchor & Graphics.TOP) != 0)
			{
				// These shifts turn y into the baseline. With no vertical flag set, y is already
				// taken as the baseline.
				y += ascent;
			}
			else if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= descent;
			}

			// Vertically centred anchoring is not supported.
			if ((anchor & Graphics.VCENTER) != 0)
				return;

			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipW = graphics.getClipWidth();
			int clipH = graphics.getClipHeight();

			for(int i = 0; i < string.length(); ++i)
			{
				char c = string.charAt(i);
				int glyph = findGlyph(c);

				int glyphAdvance = advance[glyph];

				if (c != ' ') // No need to draw the space character.
				{
					int glyphBearing = this.glyphBearing[glyph];
					int glyphHeight = this.glyphHeight[glyph];

					// calculate drawing region
					int maxX = clipX + clipW;
					int maxY = clipY + clipH;
					int minX = Math.max(clipX, x);
					// The top of the glyph sits glyphBearing pixels above the baseline. Each
					// extent is clamped so the clip width and height never go negative.
					int minY = Math.max(clipY, y - glyphBearing);

					// Clip to the glyph's cell so only it is drawn from the font image.
					graphics.setClip(minX, minY,
									 Math.max(minX, Math.min(maxX, x + glyphAdvance)) - minX,
									 Math.max(minY, Math.min(maxY, y - glyphBearing + glyphHeight)) - minY);

					int gx = offsetX[glyph] & 0xFF; // Need to do this to avoid negative glyph offsets.
					int gy = offsetY[glyph];

					// Shifting by the cell offset puts the glyph's cell in the font image at (x, y
					// - glyphBearing). The clip then hides the rest of the image.
					graphics.drawImage(image, x - gx, y - gy - glyphBearing,
									   Graphics.TOP | Graphics.LEFT);
				}
				// Move to the next character
				x += glyphAdvance + spacing;
			}

			// Reset the clipping to what it was before this method began
			graphics.setClip(clipX, clipY, clipW, clipH);
		}
		else
		{
			graphics.setFont(font);

			int oldColor = graphics.getColor();
			if (hasBorder)
			{
				// The text moves one pixel inward so the outline stays inside the anchored box.
				// Four offset copies drawn in borderColor form the outline before the main text is
				// drawn over them.
				if ((anchor & Graphics.LEFT) != 0)
					x += 1;
				else if ((anchor & Graphics.RIGHT) != 0)
					x -= 1;
				if ((anchor & Graphics.TOP) != 0)
					y += 1;
				else if ((anchor & Graphics.BOTTOM) != 0)
					y -= 1;

				graphics.setColor(borderColor);
				graphics.drawString(string, x, y - 1, anchor);
				graphics.drawString(string, x - 1, y, anchor);
				graphics.drawString(string, x + 1, y, anchor);
				graphics.drawString(string, x, y + 1, anchor);
			}
			graphics.setColor(fontColor);
			graphics.drawString(string, x, y, anchor);
			graphics.setColor(oldColor);
		}
	}	

	// Code for the fancy hash table glyph lookup.

	private void putGlyph(char c, short glyph)
	{
		int i = hash(c);
		for(int probe = 0; probe < this.glyphTable.length; ++probe)
		{
			if (this.glyphTable[i & (this.glyphTable.length - 1)] == 0)
			{
				this.glyphTable[i & (this.glyphTable.length - 1)] = (c << 16) | (glyph & 0x0000FFFF);
				return;
			}
			++i;
		}
	}

	private int lookupGlyph(char c)
	{
		int i = hash(c);
		// Probing stops at the first empty slot because entries are never removed, so a stored
		// char cannot sit beyond a gap.
		for(int probe = 0; probe < this.glyphTable.length; ++probe, ++i)
		{
			int slot = this.glyphTable[i & (this.glyphTable.length - 1)];

			if (slot == 0)
			{
				return -1;
			}
			else if ((slot >>> 16) == c)
			{
				return slot & 0x0000FFFF;
			}
		}

		return -1;
	}

	private static int hash(char c)
	{
		// The product may overflow and turn negative. Callers mask it with length-1, which always
		// yields a valid index.
		return (c + 0x1234) * (c + 0x4321);
	}
}
