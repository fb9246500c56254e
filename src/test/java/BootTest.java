import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// The first start, from the phone's boot to the main menu.
public class BootTest
{
	@Test
	public void bootsToTheMainMenu() throws Exception
	{
		Phone.toMainMenu();
		assertNotNull(Phone.menu());
	}
}
