import javax.microedition.lcdui.Image;

public final class MenuController implements Runnable {

	private int attempts; // Number of time the player played
	private int maxAttempts; // Number of time allowed to be played
	private String url; // Default link
	private boolean linkEnabled;

	MenuList screen; // Current screen
	private MenuList[] screens;

	int state = 0; // Current state

	int pendingCount;
	int timeoutMs;

	boolean exitRequested; // Exit requested
	boolean enabled;
	boolean finished;

	/**
	 * Creates Publisher Controller.
	 */
	public MenuController() {
		// Get publisher link option
		url = Screen.getOption(10);
		enabled = url != null;
		linkEnabled = !"nolink".equals(url);

		// Get the PC config
		String value = Screen.getOption(11);
		if (value != null) {
			timeoutMs = Integer.parseInt(value) * 1000;
		}

		// Load the PC record
		value = Screen.getOption(12);
		if (value != null) {
			maxAttempts = Integer.parseInt(value);
			if (maxAttempts == 0) {
				return;
			}

			byte[] data = Screen.loadRecord("pc");
			if (data != null) {
				attempts = data[0];
			} else {
				data = new byte[1];
			}
			attempts++;
			data[0] = (byte) attempts;
			Screen.saveRecord("pc", data, 1);

			// Display user interface if attempts are over.
			if (attempts > maxAttempts) {
				state = 1;
			}
		}
	}

	// **********************
	// Public Methods
	// **********************

	/**
	 * Handles Key Input.
	 */
	public final boolean handleKey(int code) {
		if (!enabled) {
			return false;
		}
		switch (code) {
		case 2:
			Screen.saveProgress();
			// Update state do let user play the game or not
			if (attempts > maxAttempts) {
				state = 1;
			} else {
				state = 0; // Game
			}
			return true;

		case 4:
			exitRequested = false;
			state = 2;
			return true;
		}
		return false;
	}

	/**
	 * Updates state machine.
	 */
	public final int update(int dt) {
		if (!enabled) {
			return 2;
		} else if (finished) {
			return 0;
		}

		int result = 0;
		if (screens == null) {
			buildScreens();
		}
		if (screen == null || screen != screens[state]) {
			screen = screens[state];
			screen.resetState();
		} else {
			int[] command = screen.tick(dt);
			if (command != null) {
				if (command[1] == 1) {
					exitRequested = true;
					result = 4;
				} else if (command[1] == 24) {
					GameMidlet.openUrl(url);
					finished = true;
				} else if (command[1] == 5) {
					exitRequested = true;
					result = 4;
				} else if (command[1] == 6) {
					finished = true;
				}
			}
		}

		// Exit
		if (result != 0) {
			state = 0;

			Screen.clearSession();

			// Release the screens so that they are rebuilt when needed again.
			screen = null;
			screens = null;
		}

		if (finished) {
			// Destroy the MIDlet once finished.
			try {
				GameMidlet.instance.destroyApp(false);
			} catch (Exception e) {
				// didn't work; hope for the best...
			}
		}

		return result;
	}

	public final void run() {
	}

	/**
	 * Builds list screens.
	 */
	public final void buildScreens() {
		String body = Screen.getText(244);
		String status;
		if (maxAttempts > 0) {
			int remaining = maxAttempts - attempts + 1;
			body += "\\n" + Screen.format(Screen.getText(245), new String[] { "" + remaining });
			if (attempts > maxAttempts) {
				status = Screen.getText(246);
			} else {
				status = Screen.getText(247);
			}
		} else {
			status = Screen.getText(247);
		}

		String messageOpen;
		String messagePlay;
		String messageRefuse;

		if (linkEnabled) {
			Screen.addSoftKey(24, 248, null, 0);
			messageOpen = status + "\\n" + Screen.getText(43);
			messageRefuse = Screen.getText(46);
		} else {
			messagePlay = Screen.getText(249);
			messageOpen = status + "\\n" + messagePlay;
			messageRefuse = messagePlay;
		}
		screens = new MenuList[3];

		String title = Screen.getText(250);

		// Info screen.
		screens[0] = new MenuList();
		screens[0].initItems(1, 2, 0);
		screens[0].setTitle(title, (Image) null, 1);
		screens[0].setItem(1, 1, body, (Image[]) null, 0);
		screens[0].setSoftKey(1, 0);
		screens[0].relayout(Screen.getWidth(), Screen.getHeight());

		// Request screen.
		screens[1] = new MenuList();
		screens[1].initItems(1, 2, 0);
		screens[1].setTitle(title, (Image) null, 1);
		screens[1].setItem(1, 1, messageOpen, (Image[]) null, 0);
		if (linkEnabled) {
			screens[1].setSoftKey(24, 0);
		}
		screens[1].setSoftKey(6, 1);
		screens[1].relayout(Screen.getWidth(), Screen.getHeight());

		// Confirm screen.
		screens[2] = new MenuList();
		screens[2].initItems(1, 2, 0);
		screens[2].setTitle(title, (Image) null, 1);
		screens[2].setItem(1, 1, messageRefuse, (Image[]) null, 0);
		if (linkEnabled) {
			screens[2].setSoftKey(24, 0);
		}
		if (attempts > maxAttempts) {
			screens[2].setSoftKey(6, 1);
		} else {
			screens[2].setSoftKey(5, 1);
		}

		screens[2].relayout(Screen.getWidth(), Screen.getHeight());
	}

	public final String getLinkText() {
		if (!enabled) {
			return null;
		}

		return Screen.getText(45);
	}

	public final int getScreenCount() {
		return enabled ? 4 : 2;
	}
}
