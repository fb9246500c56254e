import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The right soft key, or the phone pausing the MIDlet, pauses a game (state 10): its time stands still
// until Continue goes back to it.
public class PauseTest
{
	@Test
	public void pauseStopsTheGameAndContinueResumesIt() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(1);
		Player.idle();
		Object board = Player.get(GameBoard.class, "cells");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(10);
		int time = HudState.elapsed;
		Phone.pause(300);
		assertEquals(time, HudState.elapsed);
		Phone.choose(0);
		Phone.waitFor(27);
		Phone.pause(300);
		assertTrue(HudState.elapsed > time);
		assertSame(board, Player.get(GameBoard.class, "cells"));
		// the phone takes the game away and gives it back at once: the loop runs on, showing the pause menu
		GameMidlet.instance.pauseApp();
		GameMidlet.instance.startApp();
		Phone.waitFor(10);
		time = HudState.elapsed;
		Phone.choose(0);
		Phone.waitFor(27);
		Phone.pause(300);
		assertTrue(HudState.elapsed > time);
	}
}
