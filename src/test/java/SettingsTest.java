import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

// The settings menu (state 4): sound switch, language list, reset of the saved data. Each test starts and ends there.
public class SettingsTest
{
	@BeforeClass
	public static void toSettings() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(9);
		Phone.waitFor(4);
	}

	@Test
	public void soundSwitchSetsTheSoundLevel() throws Exception
	{
		assertEquals(0, Screen.getSoundLevel());
		Phone.press(Phone.FIRE);
		assertEquals(3, Screen.getSoundLevel());
		Phone.press(Phone.FIRE);
		assertEquals(0, Screen.getSoundLevel());
	}

	@Test
	public void languageSwitchChangesTheTextsAndKeepsTheChoice() throws Exception
	{
		Phone.choose(5);
		Phone.waitFor(9);
		Phone.choose(1);
		Phone.waitFor(4);
		assertEquals(1, Screen.getLanguageIndex());
		assertEquals(1, Screen.loadRecord("settings")[0]);
		assertEquals("Sprache", Phone.menu().itemWrappedLines[5][0]);
	}

	@Test
	public void resetClearsTheProgressOnlyWhenConfirmed() throws Exception
	{
		InfoDialog.flags = 1;
		Hud.progress[3] = 100;
		Hud.save();
		Phone.choose(6);
		Phone.waitFor(1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(4);
		assertNotNull(Screen.loadRecord("gamedata"));
		Phone.choose(6);
		Phone.waitFor(1);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(4);
		assertNull(Screen.loadRecord("gamedata"));
		assertEquals(0, InfoDialog.flags);
		assertEquals(0, Hud.progress[3]);
	}
}
