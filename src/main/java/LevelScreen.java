/**
 * Prepares the screen shown for one level. It maps the level to an achievement through
 * achievementOrder and wraps a header text, the achievement's label and its condition to widths
 * taken from the screen and from frames of sprites[0]. It then wraps a progress message and builds
 * a two-item MenuList dialog with a font set per item. The progress message is a fixed completion
 * text once the achievement's percent reaches 100, and otherwise a template filled with the
 * current percent. fontSmall, fontLarge, fontBold, fontPlain, sprites[0] and sprites[11] must be
 * set before this runs; it writes lines, messages, dialog and shownPosition.
 */
public final class LevelScreen {
    static String[] lines;
    static String[] messages;
    public static MenuList dialog;
    static int shownPosition;
    static BitmapFont fontSmall;
    static BitmapFont fontLarge;
    static BitmapFont fontBold;
    static int[] achievementOrder;
    static int heldKeys;
    static int pressedKeys;
    static int repeatDelay;
    static int leftArrowTime;
    static int rightArrowTime;
    static int currentValue;
    static boolean ready;
    static BitmapFont fontPlain;
    static SequencePlayer[] sprites;
    static int elapsed;

    public static void showLevel(int level) {
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        // level counts from 1, so level 1 reads achievementOrder[0]; level must run from 1 up to
        // the array's length.
        int achievement = achievementOrder[level - 1];
        // Leaves a 2-pixel margin on each side for the wrapped header and progress texts.
        int panelWidth = screenW - 4;
        lines = MenuList.wrapText(Screen.getText(69), fontSmall, panelWidth);

        String labelText = new StringBuffer()
                .append(level)
                .append("/")
                .append(56)
                .append("\\n")
                .append(Hud.getAchievementTitle(achievement))
                .toString();
        BitmapFont bigFont = fontLarge;
        SequenceFrame labelFrame = sprites[0].getFrame(1);
        int wrapWidth = labelFrame.width;
        MenuList.wrapText(labelText, bigFont, wrapWidth);

        String nameText = Hud.getAchievementCondition(achievement);
        BitmapFont boldFont = fontBold;
        SequenceFrame nameFrame = sprites[0].getFrame(2);
        wrapWidth = nameFrame.width;
        MenuList.wrapText(nameText, boldFont, wrapWidth);

        if (Hud.getPercent(achievement) >= 100) {
            messages = MenuList.wrapText(Screen.getText(119), fontPlain, panelWidth);
        } else {
            int pct = Hud.getPercent(achievement);
            if (pct > 100) pct = 100;
            String pctText = new StringBuffer().append(pct).append("").toString();
            // The percent is passed as the template's single argument, e.g. 42 becomes the string
            // "42".
            String formattedMsg = Screen.format(Screen.getText(120), new String[]{pctText});
            messages = MenuList.wrapText(formattedMsg, fontPlain, panelWidth);
        }

        dialog = new MenuList();
        dialog.initItems(1, 2, 1);
        dialog.setStyle(5);

        String dialogLabel = new StringBuffer()
                .append(level)
                .append("/")
                .append(56)
                .append("\\n")
                .append(Hud.getAchievementTitle(achievement))
                .toString();
        // Must be set so the fonts given below to items 0 and 1 are used instead of one shared
        // font.
        dialog.usePerItemFont = true;

        dialog.setItemSprite(0, 1, dialogLabel, null, -1);
        dialog.setItemSprite(1, 1, Hud.getAchievementCondition(achievement), null, -1);
        dialog.setItemFont(0, GameBoard.fontM);
        dialog.setItemFont(1, GameBoard.fontS);

        int dialogHeight = screenH / 2;
        // Multiplication and division bind before the subtraction, so this is screenW minus twice
        // the bounds width of sprites[11]: with screenW 240 and width 12, 240 - 48 / 2 = 216.
        int dialogWidth = screenW - 4 * sprites[11].getBoundsWidth() / 2;
        dialog.relayout(dialogWidth, dialogHeight);
        dialog.enableSkin();
        shownPosition = level;
    }
}
