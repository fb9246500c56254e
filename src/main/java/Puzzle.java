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
	static MenuList[] pages;
	// the page for a link that can't be opened
	static MenuList noOpenPage;
	// the page for "nolink"
	static MenuList noLinkPage;
	static MenuList activePage;
	// page shown: >= 0 a link page, -1 noOpenPage, -2 noLinkPage
	static int pageIndex;
	// page of activePage, as pageIndex
	static int activeIndex;
	static int savedIndex;
	// soft key that opens the link
	static int openSoftKey;
	static String currentLink;
	static int pageCount;
	static int elapsed;
	// left and right arrow
	static Image arrowLeft;
	static Image arrowRight;

	static void setupMenu(int[] icons, int[] pictures, int[] titles, int[] texts, String[] allLinks,
			int openKey, int backKey) {
		int count = 0;
		for (int i = 0; i < allLinks.length && i < titles.length; i++) {
			if (allLinks[i] != null && !allLinks[i].equals("none")) {
				count++;
			}
		}
		links = new String[count];
		pages = new MenuList[count];
		pageCount = count;
		int w = Screen.getWidth();
		int h = Screen.getHeight();
		if (count > 1) {
			arrowLeft = makeArrow(false);
			arrowRight = makeArrow(true);
			w -= (arrowRight.getWidth() + 5) << 1;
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
			pages[count++] = page;
		}
		noOpenPage = makePage(NO_OPEN_TEXT, backKey);
		noLinkPage = makePage(NO_LINK_TEXT, backKey);
		openSoftKey = openKey;
		pageIndex = 0;
		activeIndex = 0;
		savedIndex = 0;
		activePage = null;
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
