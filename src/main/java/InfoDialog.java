/**
 * Builds a message form as a MenuList from a page code: showMessage picks a text and an icon for
 * each known code, and buildForm lays them out in a fixed content area. buildForm also resets
 * shownPage, elapsed and heldKeys and sets softKeyPending, all package fields that other code can
 * read. flags is a separate bit set that hasFlag reads and setFlag adds to.
 */
public final class InfoDialog {
	public static MenuList form;
	static int marginX, marginY;
	private static int contentWidth;
	private static int contentHeight;
	static int shownPage;
	static int elapsed;
	static boolean softKeyPending;
	static int flags;
	static int heldKeys;
	
	/**
	 * Null icons become an array of nulls, one per button. The content size is computed on the
	 * first call and reused while both sides are non-zero: with a 240 by 320 screen and a 20-pixel
	 * bar, the margins are 15 and 20, giving 210 by 280.
	 */
	private static void buildForm(String bodyText, String[] buttons, SequencePlayer[] icons, int page) {
		form = new MenuList();
		if (icons == null) {
			icons = new SequencePlayer[buttons.length];
		} 
		form.initItems(1, buttons.length, 3);
		form.setStyle(5);
		for (int i = 0; i < buttons.length; i++) {
		    form.setItemSprite(i, 1, buttons[i], icons[i], -1);
		}
		if (contentWidth == 0 || contentHeight == 0) {
		    final int sw = Screen.getWidth(); 
		    final int sh = Screen.getHeight();
		    marginX       = sw >> 4;
		    marginY       = Math.max(sw >> 4, Screen.getBarHeight());
		    contentWidth  = sw - 2 * marginX;
		    contentHeight = sh - 2 * marginY;
		}
		form.relayout(contentWidth, contentHeight);
		shownPage = page;
		elapsed = 0;
		heldKeys = 0;
		softKeyPending = true;
	}
	
	/**
	 * Each known code gives one text item followed by a null-text item carrying an icon; page 4
	 * has two text items, and the last three codes pass no icons. title is always null, and an
	 * unknown code builds nothing, leaving form as it was.
	 */
	public static void showMessage(int page) {
		String title = null;
		String[] buttons;
		SequencePlayer[] icons;
		if (page == 2) { 
			buttons     =  new String[] {Screen.getText(95), null};
			icons       = new SequencePlayer[]{null, FrameTables.panelSet[3]};
			buildForm(title, buttons, icons, page);
	    }
	    else if (page == 4) {
	    	String button = Screen.getText(96);
	    	String button2 = Screen.getText(97);
	        // The second text is prefixed with a backslash followed by n, two characters in the
	        // string.
	        buttons  = new String[] {button, "\\n" + button2, null};
	        icons = new SequencePlayer[]{null, null, FrameTables.panelSet[4]};
	        buildForm(title, buttons, icons, page);
	    } 
	    else if (page == 0x0400) {
	    	buttons  =  new String[] {Screen.getText(99), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[6]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x0200) {
	    	buttons  =  new String[] {Screen.getText(98), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[7]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x0800) {
	    	buttons  =  new String[] {Screen.getText(100), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[5]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x08) {
	    	buttons  =  new String[] {Screen.getText(103), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[9]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x0100) {
	    	buttons  =  new String[] {Screen.getText(101), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[8]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x10) {
	    	buttons  =  new String[] {Screen.getText(104), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[11]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x20) {
	    	buttons  =  new String[] {Screen.getText(105), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[12]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x40) {
	    	buttons  =  new String[] {Screen.getText(106), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[13]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x1000) {
	    	buttons  =  new String[] {Screen.getText(102), null};
	    	icons  = new SequencePlayer[]{null, FrameTables.panelSet[10]};
	        buildForm(title, buttons, icons, page);
	    }
	    else if (page == 0x80) {
	        buttons  =  new String[] {Screen.getText(107), null};
	        buildForm(title, buttons, null, page);
	    }
	    else if (page == 0x2000) {
	        buttons  =  new String[] {Screen.getText(108), null};
	        buildForm(title, buttons, null, page);
	    }
	    else if (page == 0x4000) {
	        buttons  =  new String[] {Screen.getText(94), null};
	        buildForm(title, buttons, null, page);
	    }
	}

	/**
	 * True when any bit of the mask is set; setFlag only adds bits, and nothing here clears them.
	 */
	public static boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}

	public static void setFlag(int bit) {
		flags |= bit;
	}
}
