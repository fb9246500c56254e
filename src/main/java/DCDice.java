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
	private boolean running;
	private int stepCount;
	private int stepIndex;
	private int selection;
	private boolean dataLoaded;
	private BitmapFont leftButton;
	private BitmapFont rightButton;
	private BitmapFont upButton;
	private BitmapFont downButton;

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
				if (selection != -1)
				{
					selection = currentScene.getResult();
				}
			}
			return;
		}
		if (!running)
		{
			stepCount = 6;
			stepIndex = 0;
			running = true;
			return;
		}
		if (stepIndex >= stepCount)
		{
			setupDone = true;
			running = false;
			nextScene = scene;
			resetTiming();
			return;
		}
		int step = stepIndex;
		switch (step)
		{
		case 0:
			SpriteCache.loadFrameData();
			break;
		case 1:
		{
			try
			{
				Font textFont = null;
				Font borderFont = null;
				Font normalFont = null;
				Font boldFont = null;
				
				Image textImage = Screen.loadImage(65544);
				Image borderImage = Screen.loadImage(65542);
				Image normalImage = Screen.loadImage(65538);
				Image boldImage = Screen.loadImage(65540);
				
				if (textImage == null)
					textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				if (borderImage == null)
					borderFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
				if (normalImage == null)
				{
					normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
					boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				}
				leftButton = new BitmapFont(textImage, Screen.openStream(65545), textFont, 0, 0xFFFFFFFF);
				leftButton.leading = -1;
				rightButton = new BitmapFont(borderImage, Screen.openStream(65543), borderFont, 0xFFFFFF, 0);
				rightButton.leading = -2;
				upButton = new BitmapFont(normalImage, Screen.openStream(65539), normalFont, 0xFFFF00, 0);
				upButton.leading = -1;
				downButton = new BitmapFont(boldImage, Screen.openStream(65541), boldFont, 0xFFFF00, 0);
				downButton.leading = -1;
				MenuList.setDefaultFonts(upButton, leftButton, rightButton);
				Screen.setDefaultFont(rightButton);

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
			RaceGame game = new RaceGame(this, upButton, downButton, leftButton, rightButton);
			scene = new Scene(65536, game);
			break;
		}
		case 4:
		{
			loadData();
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

	private void loadData()
	{
		if (dataLoaded)
			return;
		byte[] buffer = Screen.loadBytes(131274);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		int pos = 0;
		int remaining = buffer.length;
		try
		{
			while (pos < remaining)
			{
				int entryType = stream.read();
				int entryId = stream.readInt();
				boolean isProcessed = stream.read() == 1;
				int resourceId = stream.readInt();
				int layerOrder = stream.read();
				pos += 11;
				Image image = null;
				if (resourceId != -1)
				{
					if (isProcessed)
					{
						image = SpriteCache.getImage(resourceId);
					}
					else
					{
						image = Screen.loadImage(resourceId);
					}
				}
				Screen.addEntry(entryType, entryId, image, layerOrder);
			}
		}
		catch (IOException e)
		{
		}
		dataLoaded = true;
	}

	@Override
	public final void render(Graphics g)
	{
		if (running)
		{
			drawProgressBar(g, (stepIndex * 50) / stepCount);
			return;
		}
		if (currentScene != null)
		{
			if (selection != -1)
			{
				drawProgressBar(g, 50 + (selection >> 1));
				return;
			}
			currentScene.render(g);
		}
	}

	@Override
	public final void inputEvent(int key, int type)
	{
		if (running)
			return;
		if (currentScene != null)
		{
			currentScene.inputEvent(key, type);
		}
	}

	@Override
	public final void keyEvent(int code)
	{
		if (running)
			return;
		if (currentScene != null)
		{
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

	public final void reload(int skinId)
	{
		if (setupDone)
		{
			scene.finish();
		}
		Screen.setMode(skinId);
		dataLoaded = false;
		loadData();
	}

	private static void drawProgressBar(Graphics g, int percent)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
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
