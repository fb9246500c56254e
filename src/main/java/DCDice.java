/*
 * Boots the game across successive update calls, one load step per call, then hands update, render
 * and input to one Scene built around a RaceGame. While booting, render shows a progress bar over
 * its first half. After that, the scene's getResult value fills the second half until it returns
 * -1, and from then on the scene draws itself. Soft keys come from a packed record table, which
 * reload reads again after setting a new language.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCDice extends GameMidlet
{
	private Scene scene;
	private Scene currentScene;
	private Scene nextScene;
	private boolean setupDone;
	private boolean booting;
	private int stepCount;
	private int stepIndex;
	/**
	 * Starts at 0 and is refreshed from the scene's getResult each update; once it reads -1 it is
	 * never polled again and render switches from the bar to the scene.
	 */
	private int loadPercent;
	private boolean softKeysLoaded;
	private BitmapFont smallFont;
	private BitmapFont mediumFont;
	private BitmapFont largeFont;
	private BitmapFont hugeFont;

	@Override
	public final void update(int dt_ms)
	{
		if (setupDone)
		{
			if (nextScene != currentScene)
			{
				currentScene = nextScene;
			}
			if (currentScene != null)
			{
				currentScene.update(dt_ms);
				if (loadPercent != -1)
				{
					loadPercent = currentScene.getResult();
				}
			}
			return;
		}
		// The first call only arms the six steps, so the steps begin on the next call and the bar
		// shows 0 percent for one frame.
		if (!booting)
		{
			stepCount = 6;
			stepIndex = 0;
			booting = true;
			return;
		}
		if (stepIndex >= stepCount)
		{
			setupDone = true;
			booting = false;
			nextScene = scene;
			// Clears the frame-time history so the time spent loading is not averaged into the
			// smoothed delta the scene first receives.
			resetTiming();
			return;
		}
		switch (stepIndex)
		{
		case 0:
			SpriteCache.loadPalettes();
			break;
		case 1:
		{
			try
			{
				Font smallSystemFont = null;
				Font mediumSystemFont = null;
				Font largeSystemFont = null;
				Font hugeSystemFont = null;
				
				Image smallImage = Screen.loadImage(65544);
				Image mediumImage = Screen.loadImage(65542);
				Image largeImage = Screen.loadImage(65538);
				Image hugeImage = Screen.loadImage(65540);
				
				// Each font image that fails to load gets a monospace system font instead; a
				// missing large image also supplies the huge fallback.
				if (smallImage == null)
					smallSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				if (mediumImage == null)
					mediumSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
				if (largeImage == null)
				{
					largeSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
					hugeSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				}
				smallFont = new BitmapFont(smallImage, Screen.openStream(65545), smallSystemFont, 0, 0xFFFFFFFF);
				smallFont.leading = -1;
				mediumFont = new BitmapFont(mediumImage, Screen.openStream(65543), mediumSystemFont, 0xFFFFFF, 0);
				mediumFont.leading = -2;
				largeFont = new BitmapFont(largeImage, Screen.openStream(65539), largeSystemFont, 0xFFFF00, 0);
				largeFont.leading = -1;
				hugeFont = new BitmapFont(hugeImage, Screen.openStream(65541), hugeSystemFont, 0xFFFF00, 0);
				hugeFont.leading = -1;
				MenuList.setDefaultFonts(largeFont, smallFont, mediumFont);
				Screen.setDefaultFont(mediumFont);

				int[][] skinIds =
				{
				{
					65591,
					65594,
					65592,
					65589,
					65595,
					65593,
					65590,
					65588
				},
				{
					65598,
					65603,
					65601,
					65599,
					65597,
					65600,
					65602,
					65596
				} };
				// Two skins of eight sequences each; each row is loaded with one FrameLoader call
				// and copied into its own array.
				SequencePlayer[][] skins = new SequencePlayer[skinIds.length][];
				for (int i = 0; i < skins.length; i++)
				{
					skins[i] = new SequencePlayer[skinIds[i].length];
					int[] ids = skinIds[i];
					SequencePlayer[] sequences = FrameLoader.load(ids, false);
					for (int j = 0; j < skinIds[i].length; j++)
					{
						skins[i][j] = sequences[j];
					}
				}
				MenuList.setSkinSprites(skins);
				int[] highlightIds =
				{
				65668,
				65667,
				65666 };
				MenuList.setHighlightSprites(FrameLoader.load(highlightIds, false));
				int[] indicatorIds =
				{
				65620,
				65621,
				65618,
				65619 };
				MenuList.setIndicatorSprites(FrameLoader.load(indicatorIds, false));
			}
			catch (IOException e)
			{
			}
			break;
		}
		case 2:
		{
			int[] upIds =
			{
			65582,
			65584,
			65583 };
			int[] downIds =
			{
			65585,
			65587,
			65586 };
			MenuList.setArrowSheets(new SequencePlayer(upIds), new SequencePlayer(downIds));
			break;
		}
		case 3:
		{
			RaceGame game = new RaceGame(this, largeFont, hugeFont, smallFont, mediumFont);
			scene = new Scene(65536, game);
			break;
		}
		case 4:
		{
			loadSoftKeys();
			break;
		}
		case 5:
		{
			for (int i = 0; i < SpriteCache.getPendingCount(); i++)
			{
				SpriteCache.loadNextPending();
			}
			break;
		}
		}
		stepIndex++;
	}

	/**
	 * Reads fixed 11-byte records (1-byte id, 4-byte label id, 1-byte cache flag, 4-byte image id,
	 * 1-byte type) until the buffer's length is consumed, registering each with Screen.addSoftKey;
	 * a trailing partial record makes readInt throw, which ends the loop.
	 */
	private void loadSoftKeys()
	{
		if (softKeysLoaded)
			return;
		byte[] buffer = Screen.loadBytes(131274);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		int pos = 0;
		int length = buffer.length;
		try
		{
			while (pos < length)
			{
				int id = stream.read();
				int labelId = stream.readInt();
				boolean fromCache = stream.read() == 1;
				int imageId = stream.readInt();
				int type = stream.read();
				pos += 11;
				Image image = null;
				// An image id of -1 gives a key with no image; a flag byte of 1 takes the image
				// from SpriteCache, and any other value loads it as a resource.
				if (imageId != -1)
				{
					if (fromCache)
					{
						image = SpriteCache.getImage(imageId);
					}
					else
					{
						image = Screen.loadImage(imageId);
					}
				}
				Screen.addSoftKey(id, labelId, image, type);
			}
		}
		catch (IOException e)
		{
		}
		// Set even when a read threw, so the table is not read again until reload clears the flag.
		softKeysLoaded = true;
	}

	@Override
	public final void render(Graphics g)
	{
		if (booting)
		{
			// Boot fills the first half: at step 3 of 6 this is 3 * 50 / 6 = 25 percent.
			drawProgressBar(g, (stepIndex * 50) / stepCount);
			return;
		}
		if (currentScene != null)
		{
			if (loadPercent != -1)
			{
				// Scene loading fills the second half: a result of 60 gives 50 + 30 = 80 percent.
				drawProgressBar(g, 50 + (loadPercent >> 1));
				return;
			}
			currentScene.render(g);
		}
	}

	@Override
	public final void inputEvent(int key, int type)
	{
		if (booting)
			return;
		if (currentScene != null)
		{
			currentScene.inputEvent(key, type);
		}
	}

	@Override
	public final void keyEvent(int code)
	{
		if (booting)
			return;
		if (currentScene != null)
		{
			// GameMidlet sends code 1 on resume and 5 when the menu countdown expires; its other
			// codes (0 pause, 2 first run, 3 destroy) do nothing here.
			if (code == 1)
			{
				currentScene.up();
			}
			else if (code == 5)
			{
				currentScene.down();
			}
		}
	}

	public final void reload(int languageIndex)
	{
		if (setupDone)
		{
			scene.finish();
		}
		Screen.setLanguage(languageIndex);
		softKeysLoaded = false;
		loadSoftKeys();
	}

	private static void drawProgressBar(Graphics g, int percent)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
		// The bar is half the screen width and 8/208 of its height, at least 5 pixels; on 240x320
		// that is 120x12 at (60,154). The fill is inset 2 pixels, so 50 percent fills (120 - 4) *
		// 50 / 100 = 58 pixels.
		int width = (Screen.getWidth() * 88) / 176;
		int height = (Screen.getHeight() << 3) / 208;
		if (height < 5)
			height = 5;
		int x = Screen.getWidth() - width >> 1;
		int y = Screen.getHeight() - height >> 1;
		int fill = ((width - 4) * percent) / 100;
		g.setColor(0x000000);
		g.drawRect(x, y, width - 1, height - 1);
		g.fillRect(x + 2, y + 2, fill, height - 4);
	}
}
