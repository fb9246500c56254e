import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// More games: a page per link of property 5; right shows the next, the left soft key opens it and ends the game.
public class MoreGamesTest
{
	@Test
	public void pagesToTheSecondLinkAndOpensIt() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(10);
		Phone.waitFor(23);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("http://localhost/game2?id=2&car=0&aid=APP_ID&clk=0&lng=en", Phone.openedLink());
		assertTrue(GameMidlet.instance.destroyed);
	}
}
