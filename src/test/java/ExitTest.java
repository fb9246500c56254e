import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// Exit from the main menu asks first; yes ends the MIDlet and hands the phone back to its launcher.
public class ExitTest
{
	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		Phone.toMainMenu();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(0);
		assertFalse(GameMidlet.instance.destroyed);
		Phone.choose(13);
		Phone.waitFor(5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.pause(300);
		assertTrue(GameMidlet.instance.destroyed);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
