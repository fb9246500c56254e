import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A time-mode game: a match lined up with keys scores; with the clock near its end (set to 0.3 s),
// the hurry page shows, then the clock runs out and ends the game.
public class TimeGameTest
{
	@Test
	public void matchScoresAndTheClockEndsTheGame() throws Exception
	{
		Phone.toMainMenu();
		Player.toModes();
		Phone.choose(0);
		assertTrue(Player.match(-1));
		assertTrue(HudState.score > 0);
		Player.idle();
		HudState.setTimeLeft(300);
		Phone.waitFor(39);
		Player.idle();
		Phone.waitFor(40);
		assertEquals(0, HudState.getTimeLeft(false));
	}
}
