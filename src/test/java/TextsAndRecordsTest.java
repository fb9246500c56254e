import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Texts of the current language with their placeholders, and the one-record stores.
public class TextsAndRecordsTest
{
	@Before
	public void boot() throws Exception
	{
		Board.boot();
	}

	@After
	public void english()
	{
		Screen.setLanguage(0);
	}

	@Test
	public void scoreLabelHasTheScoreFilledIn()
	{
		HudState.setScore(250);
		assertEquals("Score: 250", HudState.scoreLabel);
	}

	@Test
	public void formatFillsEveryPlaceholderEachTime()
	{
		assertEquals("b beats a, a again", Screen.format("{1} beats {0}, {0} again", new String[] { "a", "b" }));
	}

	@Test
	public void languageSwitchChangesTheTexts()
	{
		Screen.setLanguage(1);
		assertEquals(1, Screen.getLanguageIndex());
		HudState.setScore(7);
		assertEquals("Punkte: 7", HudState.scoreLabel);
		Screen.setLanguage(0);
		assertEquals("Score: {0}", Screen.getText(117));
	}

	@Test
	public void missingTextIsEmpty()
	{
		assertEquals("", Screen.getText(4242));
	}

	@Test
	public void recordReadsBackTheLatestSave()
	{
		Screen.saveRecord("settings", new byte[] { 1, 2, 3, 4 }, 1);
		Screen.saveRecord("settings", new byte[] { 5, 6 }, 1);
		assertArrayEquals(new byte[] { 5, 6 }, Screen.loadRecord("settings"));
	}

	@Test
	public void savingNullDeletesTheRecord()
	{
		Screen.saveRecord("pc", new byte[] { 1 }, 0);
		Screen.saveRecord("pc", null, 0);
		assertNull(Screen.loadRecord("pc"));
	}
}
