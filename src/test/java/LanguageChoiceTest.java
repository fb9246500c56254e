import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// The first start asks for the language (no "settings" record yet); the choice is used and kept.
public class LanguageChoiceTest
{
	@Test
	public void firstChoiceIsUsedAndKeptForTheNextStart() throws Exception
	{
		Phone.start();
		Phone.waitFor(8);
		assertNull(Screen.loadRecord("settings"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(7);
		assertEquals(1, Screen.getLanguageIndex());
		assertEquals(1, Screen.loadRecord("settings")[0]);

		// The next start, as DCDice makes it: Screen.init picks the first language, the new RaceGame reads the record.
		GameMidlet.instance.pauseApp();
		Phone.pause(300);
		Screen.init();
		RaceGame game = new RaceGame((DCDice) GameMidlet.instance, null, null, null, null);
		assertEquals(1, Screen.getLanguageIndex());
		assertFalse(game.getFlag(43));
	}
}
