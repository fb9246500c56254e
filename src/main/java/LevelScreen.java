public final class LevelScreen {
    static String[] lines;
    static String[] messages;
    public static MenuList dialog;
    static int lastIndex;
    static BitmapFont fontSmall;
    static BitmapFont fontLarge;
    static BitmapFont fontBold;
    static int[] levelScores;
    static int screenHeight;
    static int screenWidth;
    static int selected;
    static int offsetX;
    static int offsetY;
    static int currentValue;
    static boolean ready;
    static BitmapFont fontPlain;
    static SequencePlayer[] sprites;
    static int counter;

    public static void showLevel(int level) {
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        int score = levelScores[level - 1];
        int panelWidth = screenW - 4;
        lines = MenuList.wrapText(Screen.getText(69), fontSmall, panelWidth);

        int levelNum = level;
        int scoreVal = score;
        String labelText = new StringBuffer()
                .append(levelNum)
                .append("/")
                .append(56)
                .append("\\n")
                .append(Hud.getLevelLabel(scoreVal))
                .toString();
        BitmapFont bigFont = fontLarge;
        SequenceFrame labelFrame = sprites[0].getFrame(1);
        int margin = labelFrame.width;
        MenuList.wrapText(labelText, bigFont, margin);

        String nameText = Hud.getLevelName(scoreVal);
        BitmapFont boldFont = fontBold;
        SequenceFrame nameFrame = sprites[0].getFrame(2);
        margin = nameFrame.width;
        MenuList.wrapText(nameText, boldFont, margin);

        if (Hud.getScore(scoreVal) >= 100) {
            messages = MenuList.wrapText(Screen.getText(119), fontPlain, panelWidth);
        } else {
            int pct = Hud.getScore(scoreVal);
            if (pct > 100) pct = 100;
            String pctText = new StringBuffer().append(pct).append("").toString();
            String formattedMsg = Screen.format(Screen.getText(120), new String[]{pctText});
            messages = MenuList.wrapText(formattedMsg, fontPlain, panelWidth);
        }

        dialog = new MenuList();
        dialog.initItems(1, 2, 1);
        dialog.setStyle(5);

        String dialogLabel = new StringBuffer()
                .append(levelNum)
                .append("/")
                .append(56)
                .append("\\n")
                .append(Hud.getLevelLabel(scoreVal))
                .toString();
        dialog.usePerItemFont = true;

        int sizeIdx = 1;
        SequencePlayer noSprite = null;
        int noIcon = -1;

        dialog.setItemSprite(0, sizeIdx, dialogLabel, noSprite, noIcon);
        dialog.setItemSprite(1, 1, Hud.getLevelName(scoreVal), noSprite, noIcon);
        dialog.setItemFont(0, GameBoard.fontM);
        dialog.setItemFont(1, GameBoard.fontS);

        int btnY = screenH / 2;
        int btnX = screenW - 4 * sprites[11].getMaxX() / 2;
        dialog.relayout(btnX, btnY);
        dialog.enableSkin();
        lastIndex = level;
    }
}
