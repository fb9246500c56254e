import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A tutorial page (state 39): the first time game opens with its page, the game waiting behind it,
// and the page's soft key goes back to the game, which then runs.
public class TutorialPageTest
{
	@Test
	public void pageShowsOverTheWaitingGameUntilClosed() throws Exception
	{
		Phone.toMainMenu();
		Player.toModes();
		Phone.choose(0);
		Phone.waitFor(39);
		assertEquals(2, InfoDialog.shownPage);
		int time = HudState.getTimeLeft(false);
		Phone.pause(300);
		assertEquals(time, HudState.getTimeLeft(false));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(27);
		Phone.pause(300);
		assertTrue(HudState.getTimeLeft(false) < time);
	}
}
