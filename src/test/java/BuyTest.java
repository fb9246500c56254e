import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// "Buy full game" from the main menu while plays are left: the confirm screen, whose left soft key buys.
public class BuyTest
{
	@Test
	public void buysFromTheMainMenu() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(0);
		Phone.waitFor(26);
		assertEquals(2, Screen.getMenu().state);
		Phone.pause(100); // its soft keys show at the end of its first frame
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("http://localhost/buy", Phone.openedLink());
		assertTrue(GameMidlet.instance.destroyed);
	}
}
