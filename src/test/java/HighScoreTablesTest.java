import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// The high-score tables (state 42) from the main menu: both modes' tables, then back to the menu.
public class HighScoreTablesTest
{
	@Test
	public void tablesShowBothModesAndGoBack() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(7);
		Phone.waitFor(42);
		Phone.pause(100);
		String[][][] rows = (String[][][]) Player.get(HighScoreScreen.class, "tableRows");
		assertArrayEquals(new String[] { "1.", "-----", "40000" }, rows[0][0]);
		assertArrayEquals(new String[] { "3.", "-----", "5000" }, rows[1][2]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(0);
	}
}
