import javax.microedition.lcdui.Image;

// The "more games" pages: one per usable link, run by RaceGame states 22/23.
public final class Puzzle {
	// text ids of the pages for a link that can't be opened and for "nolink"
	private static final int NO_OPEN_TEXT = 1200;
	private static final int NO_LINK_TEXT = 1201;

	// resource 65554: [0] title text id, [1] title icon image id, [2] text id, [3] picture image id
	static int[][] layoutData;
	// the usable links, one per page
	static String[] links;
	static MenuList[] menuPanels;
	// the page for a link that can't be opened
	static MenuList introMenu;
	// the page for "nolink"
	static MenuList mainMenu;
	static MenuList activeMenu;
	// page shown: >= 0 a link page, -1 introMenu, -2 mainMenu
	static int menuIndex;
	// page of activeMenu, as menuIndex
	static int linkState;
	static int savedIndex;
	// soft key that opens the link
	static int linkLimit;
	static String currentLink;
	static int menuCount;
	static int elapsed;
	// left and right arrow
	static Image menuPanel;
	static Image menuArrowRight;

	static void setupMenu(int[] icons, int[] pictures, int[] titles, int[] texts, String[] allLinks,
			int openKey, int backKey) {
		int count = 0;
		for (int i = 0; i < allLinks.length && i < titles.length; i++) {
			if (allLinks[i] != null && !allLinks[i].equals("none")) {
				count++;
			}
		}
		links = new String[count];
		menuPanels = new MenuList[count];
		menuCount = count;
		int w = Screen.getWidth();
		int h = Screen.getHeight();
		if (count > 1) {
			menuPanel = makeArrow(false);
			menuArrowRight = makeArrow(true);
			w -= (menuArrowRight.getWidth() + 5) << 1;
		}
		count = 0;
		for (int i = 0; i < allLinks.length && i < titles.length; i++) {
			if (allLinks[i] == null || allLinks[i].equals("none")) {
				continue;
			}
			links[count] = allLinks[i];
			MenuList page = new MenuList();
			page.initItems(1, 1, 0);
			page.setTitle(Screen.getText(titles[i]), Screen.loadImage(icons[i]), 1);
			Image picture = Screen.loadImage(pictures[i]);
			page.setItem(0, 1, Screen.getText(texts[i]), picture == null ? null : new Image[] { picture }, 0);
			page.setSoftKey(openKey, 0);
			page.setSoftKey(backKey, 1);
			page.relayout(w, h);
			menuPanels[count++] = page;
		}
		introMenu = makePage(NO_OPEN_TEXT, backKey);
		mainMenu = makePage(NO_LINK_TEXT, backKey);
		linkLimit = openKey;
		menuIndex = 0;
		linkState = 0;
		savedIndex = 0;
		activeMenu = null;
		currentLink = null;
		elapsed = 0;
	}

	private static MenuList makePage(int textId, int backKey) {
		MenuList page = new MenuList();
		page.initItems(1, 1, 0);
		page.setItem(0, 1, Screen.getText(textId), (Image[]) null, 0);
		page.setSoftKey(backKey, 0);
		page.relayout(Screen.getWidth(), Screen.getHeight());
		return page;
	}

	// A filled triangle pointing left or right.
	private static Image makeArrow(boolean right) {
		int w = 7;
		int h = 13;
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			int len = w - Math.abs(y - h / 2);
			for (int x = 0; x < len; x++) {
				rgb[y * w + (right ? x : w - 1 - x)] = 0xff303030;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}
}
