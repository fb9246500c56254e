import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Results after a time game good for the table (full version: the trial saves no high scores): the
// name is entered with keys, saved in record store "dicehs" and read back from there.
public class ResultsTest
{
	@Test
	public void newHighScoreTakesTheNameEnteredAndKeepsIt() throws Exception
	{
		Phone.toMainMenu("src/test/resources/full.jad");
		Player.toModes();
		Phone.choose(0);
		Player.idle();
		HudState.setScore(6000);
		HudState.setTimeLeft(0);
		Phone.waitFor(40);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor(16);
		HighScoreScreen.resetScores();
		assertTrue(HighScoreScreen.loadScores());
		assertEquals("EJCE ", ((String[][]) Player.get(HighScoreScreen.class, "names"))[0][2]);
		assertEquals(6000, ((int[][]) Player.get(HighScoreScreen.class, "scores"))[0][2]);
	}
}
