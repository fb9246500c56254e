import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// A sprite made here in the resource layout of SoundData and Frame2, read and drawn by them.
public class SpriteTest
{
	private static final int ID = 70001;
	private static final int RED = 0xFF0000;
	private static final int GREEN = 0x00FF00;
	private static final int BLUE = 0x0000FF;
	private static final int WHITE = 0xFFFFFF;

	private int[] pixels;

	@Before
	public void boot() throws Exception
	{
		Board.boot();
	}

	// Frame 0 (100 ms): box (1, 2, 3, 4), a red 4 x 5 block at (2, 3).
	// Frame 1 (200 ms): no box, a green 6 x 6 outline at (0, 0), a blue line from (-4, 10) to (4, 10).
	private static SequencePlayer load(boolean wideLengths) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) (wideLengths ? 2 : 0), 2, 1, 0, 0, 0, 16, 16, 0, -1, -1 });
		if (wideLengths)
		{
			out.writeShort(100);
			out.writeShort(200);
		}
		else
		{
			out.write(new byte[] { 100, (byte) 200 });
		}
		out.write(new byte[] { 0, 1 });
		shorts(out, 1, 2, 3, 4);
		out.write(new byte[] { 1, 3 });
		shorts(out, 2, 3, 4, 5);
		out.writeInt(0xFF000000 | RED);
		out.write(new byte[] { 0, 2, 7 });
		shorts(out, 0, 0, 6, 6);
		out.writeInt(0xFF000000 | GREEN);
		out.write(2);
		shorts(out, -4, 10, 4, 10);
		out.writeInt(0xFF000000 | BLUE);
		File dir = new File(new File(SpriteTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "res");
		dir.mkdirs();
		File file = new File(dir, "" + ID);
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(bytes.toByteArray());
		stream.close();
		try
		{
			return new SequencePlayer(new SoundData(ID, true));
		}
		finally
		{
			file.delete();
		}
	}

	private static void shorts(DataOutputStream out, int a, int b, int c, int d) throws Exception
	{
		out.writeShort(a);
		out.writeShort(b);
		out.writeShort(c);
		out.writeShort(d);
	}

	// Draws the sprite at time t with its anchor at (20, 20) on a white 40 x 40 image.
	private void draw(SequencePlayer sprite, int t)
	{
		Image image = Image.createImage(40, 40);
		sprite.seek(t);
		sprite.paint(image.getGraphics(), 20, 20);
		pixels = new int[40 * 40];
		image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
	}

	private int at(int x, int y)
	{
		return pixels[(20 + y) * 40 + 20 + x] & 0xFFFFFF;
	}

	@Test
	public void blockDrawsAtItsPlaceFromTheAnchor() throws Exception
	{
		draw(load(true), 50);
		assertEquals(RED, at(2, 3));
		assertEquals(RED, at(5, 7));
		assertEquals(WHITE, at(1, 3));
		assertEquals(WHITE, at(6, 3));
		assertEquals(WHITE, at(2, 8));
	}

	@Test
	public void timePicksTheFrame() throws Exception
	{
		SequencePlayer sprite = load(true);
		draw(sprite, 150);
		assertEquals(GREEN, at(0, 0));
		assertEquals(WHITE, at(3, 4));
		draw(sprite, 350);
		assertEquals(RED, at(3, 4));
	}

	@Test
	public void outlineAndLineDrawTheirShapes() throws Exception
	{
		draw(load(true), 100);
		assertEquals(GREEN, at(6, 6));
		assertEquals(WHITE, at(3, 3));
		assertEquals(BLUE, at(-4, 10));
		assertEquals(BLUE, at(4, 10));
		assertEquals(WHITE, at(5, 10));
	}

	@Test
	public void framesKeepTheirBoxes() throws Exception
	{
		SequencePlayer sprite = load(true);
		SequenceFrame box = sprite.getFrame(0);
		assertEquals(1, box.x);
		assertEquals(2, box.y);
		assertEquals(3, box.width);
		assertEquals(4, box.height);
		sprite.seek(150);
		assertEquals(0, sprite.getFrame(0).width);
	}

	@Test
	public void playingCarriesTheTimeLeftOverIntoTheNextFrame() throws Exception
	{
		SequencePlayer sprite = load(true);
		sprite.advance(150);
		sprite.advance(160);
		assertEquals(3, sprite.getFrame(0).width);
	}

	// A scale track of a sprite's envelope, in the layout KeyframeTrack.load reads: keys at 100 and 200 ms.
	@Test
	public void trackHoldsItsFirstValueBeforeItsFirstKey() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(2);
		out.writeInt(100);
		out.write(0);
		out.writeInt(2048);
		out.writeInt(200);
		out.write(0);
		out.writeInt(1024);
		KeyframeTrack track = new KeyframeTrack(3, 300);
		track.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(2048, track.valueAt(50, false));
	}

	@Test
	public void frameLengthsAreBytesUnlessTheHeaderSaysWords() throws Exception
	{
		SequencePlayer sprite = load(false);
		assertEquals(300, sprite.getLoopLength());
		assertEquals(4, sprite.getFrame(0).height);
	}
}
