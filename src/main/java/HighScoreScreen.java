/*
 * Runs the end-of-race high score screen and a two-table score view, keeping all state in static
 * fields shared by the update, paint and input calls. Scores and names sit in a five-mode by
 * three-row table that loadScores fills from the "dicehs" record and saveScores writes back in the
 * same mode-then-row order. requestReload sets needsInit, and the next update or updateTables call
 * rebuilds text, rows and commands; paintHighScores draws nothing and paintTables only its
 * background while needsInit is set. handleInput only sets bits in pendingKeys, and update
 * consumes them, edits the name letters and returns 25 or 26 when the screen should close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen {
    
    private static String[] titleLines;
    private static String statusText;
    private static String[][] scoreRows;
    
    /**
     * Indexed [mode][row] with row 0 first; update keeps rows ordered by inserting a new score
     * above the first lower one.
     */
    private static int 	  		 	  		  [][] scores;      // high scores
    private static String [][]   names;
    /**
     * Row of the player's new entry in the current mode, or -1 when the score did not place.
     */
    private static int	  				   	  selectedRow;
    private static String           currentName;
    private static String defaultName;
    private static String blankName;
    
    private static String letters;
    /**
     * One index into letters per name column; updateName turns them into the five-character name.
     */
    private static int []  letterIndices;     // letters
    private static String []  letterChars;
    /**
     * Bit set of KEY_* flags; handleInput writes it, update reads and clears it.
     */
    private static int pendingKeys;
    private static boolean 	needsInit;
    private static boolean newEntry;
    private static int 	cursorColumn;
    /**
     * Milliseconds until a held direction may act again; it counts down only while a name is being
     * entered.
     */
    private static int 	keyRepeatTimer;
    private static int  animTime = 0;
    /**
     * Set to 300 after each letter change and used to pick the cursor sprite's frame; negative
     * values are clamped to zero when painting.
     */
    private static int  blinkTimer;
    private static final int KEY_FIRE 							  = 0x01;
    private static final int KEY_BACK		 			  = 0x02;
    private static final int KEY_UP   						  = 0x04;
    private static final int KEY_DOWN 						  = 0x08;
    private static final int KEY_LEFT 						  = 0x10;
    private static final int KEY_RIGHT 						 = 0x20;
    private static final int NAME_LENGTH = 5;
    /**
     * Default rows are easyScores for mode 0 and hardScores for mode 1, while modes 2 to 4 start
     * at zero.
     */
    private static final int[] 	easyScores = {20000, 10000, 5000};
    private static final int[] 	hardScores = {40000, 20000, 5000};
    /**
     * Achievement entry currently sliding in or shown, with its measured width; the prev pair is
     * the entry sliding out, and -1 in prevEntryIndex means none.
     */
    private static int entryIndex;
    private static int 					nextEntryWidth;
    private static int prevEntryIndex;
    private static int 	  				 prevEntryWidth;
    /**
     * scrollTime restarts at zero each rotation; scrollPeriod is 350 ms of slide plus 1000 ms per
     * text line of the current entry.
     */
    private static int scrollTime;
    private static int scrollPeriod;
    private static String[] subtitleLines;
    private static String [][] rotatingEntries;
    private static BitmapFont messageFont;
    private static BitmapFont scoreFont;
    private static BitmapFont rowFont;
    private static BitmapFont entryFont;
    public static boolean softKeysAdded;
    private static boolean nameConfirmed;
    /**
     * Loaded once by loadSprites; by use, 0 is the strip tile, 1 and 2 the entry end caps, 3 the
     * entry middle tile, 4 the letter cursor, 5 the score frame and 6 the status frame.
     */
    private static 	 SequencePlayer[]				 sprites;
    private static String [] headings;
    /**
     * Rows for paintTables: [0] comes from mode 1 and [1] from mode 0, each three rows of rank,
     * name and score.
     */
    private static String[][][] tableRows;
      
    
    /**
     * Rebuilds the default table; names copy whatever blankName holds at the time of the call, and
     * currentName returns to defaultName.
     */
    public static void resetScores() {
    	scores = new int[5][3]; //5 game modes, 3 rows in scoreboard
    	names = new String[5][3]; //5 gamemodes - 3 rows in scorebiard
        for (int mode = 0; mode < 5; mode++) {
            for (int j = 0; j < 3; j++) {
                if(mode==0) scores[mode][j] = easyScores[j];
                else if(mode ==1) scores[mode][j] = hardScores[j];
                names[mode][j]   =  blankName;
            }
        }
        currentName = defaultName;
    }

    public static void saveScores() {
        // Skip saving in these states.
        if (Screen.getMenu().getScreenCount() == 4) return;
        if (GameBoard.cheatKeysOn) return;

        try {
            // Layout is fifteen pairs of int score and UTF name in mode-then-row order, then the
            // current name; loadScores reads the same order, so both must change together.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int mode = 0; mode < 5; mode++) {
                for (int j = 0; j < 3; j++) {
                    out.writeInt(scores[mode][j]);
                    out.writeUTF(names[mode][j]);
                }
            }
            out.writeUTF(currentName);
            out.close();
            // An IOException raised while writing is dropped without a retry.
            Screen.saveRecord("dicehs", buffer.toByteArray(), 0);
        }
        catch (IOException iex) { 
        }
    }

    public static boolean loadScores() {
        // Defaults and strings are set first, so a missing or unreadable record still leaves a
        // usable table while the method returns false.
        resetScores();
        loadStrings();
        byte[] data;
        // Returns true only after all fifteen pairs and the name are read; an exception mid-read
        // returns false, keeping the entries already read.
        if((data=Screen.loadRecord("dicehs"))!=null) {
            try {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                for (int mode = 0; mode < 5; mode++) {
                    for (int j = 0; j < 3; j++) {
                        scores[mode][j] = in.readInt();
                        names[mode][j]   = in.readUTF();
                    }
                }
                currentName = in.readUTF();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    public static void loadStrings() {
        // Text 76 is the blank name, 77 the default player name, and 78 the alphabet that the up
        // and down keys cycle through.
        blankName = Screen.getText(76);
        currentName = defaultName =Screen.getText(77);
        letters = Screen.getText(78);
    }

    /**
     * Rebuilds currentName one character per column from letterIndices and writes it into both the
     * score table and the displayed row, so an edit shows at once and is what saveScores stores.
     */
    private static void updateName() {
        letterChars   = new String[NAME_LENGTH];
        currentName = "";
        for (int i = 0; i < NAME_LENGTH; i++) {
            int idx = letterIndices[i];
            letterChars[i] = letters.substring(idx, idx + 1);
         currentName += letterChars[i];
        }
        names[Config.mode][selectedRow] = currentName;
        scoreRows[selectedRow][1] = currentName;
    }
    public static void paintHighScores(Graphics g) {
        // Nothing is drawn until update has built the rows and text.
        if (needsInit) return;

        int cx = Screen.getWidth() / 2;
        int sw = Screen.getWidth();
        int sh = Screen.getHeight();
        RaceGame.paintBackground(g);

        // The title starts at one sixty-fourth of the screen height, and each line adds the font
        // height plus one pixel.
        int y = sh >> 6;
        for (int i = 0; i < titleLines.length; i++) {
           messageFont.drawString(g, titleLines[i], cx, y, Graphics.TOP | Graphics.HCENTER);
            y += messageFont.getHeight() + 1;
        }
        y += messageFont.getHeight() / 2;
        
        
        // The status text is drawn over sprite 6, nine pixels above the sprite's centre line.
        sprites[6].paint(g, Screen.getWidth() / 2, y + sprites[6].getBoundsHeight() / 2);
        scoreFont.drawString(g, statusText, cx, y + sprites[6].getBoundsHeight() / 2 - 9,
                           Graphics.TOP | Graphics.HCENTER);
        y += sprites[6].getBoundsHeight() / 2 + sprites[6].getBoundsHeight();
        // paintScoreRows returns the y where the achievement area begins.
        y = paintScoreRows(g, y, scoreRows, newEntry);

        // subtitleLines is non-null only when update found a new achievement, so this whole block
        // is skipped otherwise.
        if (subtitleLines != null) {
            for (int i = 0; i < subtitleLines.length; i++) {
            	messageFont.drawString(g, subtitleLines[i], cx, y, Graphics.TOP | Graphics.HCENTER);
                y += messageFont.getHeight() + 1;
            }
            final int n = sprites[0].getBoundsWidth();
            for (int x = 0; x < Screen.getWidth(); x++)
            {
            	sprites[0].renderAt(x * n, y + sprites[0].getBoundsHeight() / 2);
            }
            // During the first 350 ms of a rotation the old entry slides left out of the centre
            // while the new one slides in from the right edge; t is the elapsed fraction of the
            // slide, and the shift pair scales the sum of half-screen and half-entry width for
            // FixedMath.
            if (scrollTime < 350) {
                int t = FixedMath.div(scrollTime, 350);
                int s, dx;
                if (prevEntryIndex != -1) {
                    s = FixedMath.mul(t, (sw / 2) + (prevEntryWidth / 2) << 12) >> 12;
                    dx = sw / 2 - s;
                    paintEntry(g, prevEntryIndex, 0, dx, y + sprites[0].getBoundsHeight() / 2);
                }
                // With sw 240 and nextEntryWidth 100, t 0 gives distance 0 and dx 290, so the box
                // starts just past the right edge; t 1 gives distance 170 and dx 120, the screen
                // centre.
                s = FixedMath.mul(t, (sw / 2) + (nextEntryWidth / 2) << 12) >> 12;
                dx = sw + (nextEntryWidth / 2) - s;
                paintEntry(g, entryIndex, 0, dx, y + sprites[0].getBoundsHeight() / 2);
            } else {
                // After the slide, each further 1000 ms shows the next wrapped line; scrollPeriod
                // ends the rotation before row passes the entry's last non-null line.
                int row = (scrollTime - 350) / 1000;
                paintEntry(g, entryIndex, row, sw / 2, y + sprites[0].getBoundsHeight() / 2);
            }
        }
    }
    
    /**
     * Draws three rows inside the sprite 5 frame, centred vertically on it, with rank, name and
     * score at 10%, 20% and 70% of the frame width. Returns the frame centre plus two thirds of
     * its height as the y below it.
     */
    private static int paintScoreRows(Graphics g, int y, String[][] rows, boolean selectable) {
        final int cx    = Screen.getWidth() / 2;
        y += sprites[5].getBoundsHeight() / 2;
        sprites[5].paint(g, cx, y);
        final int frameY = y;

        int x = cx - sprites[5].getBoundsWidth() / 2;
        // Moving up one and a half rows centres the three rows on the frame centre.
        y -= (3 * rowFont.getHeight()) / 2;
        int frameWidth = sprites[5].getBoundsWidth();
        for (int row = 0; row < 3; row++) {
            if (selectable && selectedRow == row) {
                // The highlight fades over each 600 ms: animTime 2300 leaves 500, 500 times 256
                // over 600 is 213, so alpha is 43.
                int alpha = 256 - ((Math.abs(animTime % 600) << 8) / 600);
                int back    = 0xFFFFFF | (alpha << 24);
                int width = frameWidth - 8;

                Screen.getRenderContext().setColor(back);
                Screen.getRenderContext().fillRect(x + 4, y, width, rowFont.getHeight());
                rowFont.drawString(g, rows[row][0], x + (frameWidth / 10),               y, Graphics.TOP | Graphics.LEFT);
                rowFont.drawString(g, rows[row][2], x + ((7 * frameWidth) / 10),            y, Graphics.TOP | Graphics.LEFT);

                int tab = 0;
                // The cursor is centred in column cursorColumn, each column being one sprite 4
                // width.
                for (int i = 0; i < cursorColumn; i++) tab += sprites[4].getBoundsWidth();

                tab += sprites[4].getBoundsWidth() / 2;
                // Scales the remaining blink time, from 300 down to 0, onto the sprite's loop
                // length, so seek moves from the loop end toward frame 0 after each letter change
                // and then stays there.
                int anim = FixedMath.mul(FixedMath.div(Math.max(0, blinkTimer), 300),
                                                   sprites[4].getLoopLength() << 12) >> 12;
               sprites[4].seek(anim);
                sprites[4].paint(g, x + (2 * frameWidth / 10) + tab, y + 5 * rowFont.getHeight() / 9);

                tab = 0;
                // The letters come from letterChars, not rows[row][1], and each is centred in its
                // own cursor-wide cell.
                for (int i = 0; i < 5; i++) {
                    char ch = letterChars[i].charAt(0);
                    int offset = sprites[4].getBoundsWidth() / 2-rowFont.charWidth(ch) / 2;
                    rowFont.drawString(g, letterChars[i], x + (2 * frameWidth / 10) + tab + offset, y,
                                   Graphics.TOP | Graphics.LEFT);
                    tab += sprites[4].getBoundsWidth();
                }
            }
            else {
            	rowFont.drawString(g, rows[row][0], x + (frameWidth / 10),     y, Graphics.TOP | Graphics.LEFT);
            	rowFont.drawString(g, rows[row][1], x + (frameWidth * 2 / 10),    y, Graphics.TOP | Graphics.LEFT);
            	rowFont.drawString(g, rows[row][2], x + ((7 * frameWidth) / 10), y, Graphics.TOP | Graphics.LEFT);
            }
            y += rowFont.getHeight();
        }
        return frameY + 2 * sprites[5].getBoundsHeight() / 3;
    }

    /**
     * Draws one achievement box centred on x: left cap, middle tiles repeated under a clip as wide
     * as the entry's widest line, right cap, then line col centred seven pixels above y. The clip
     * is reset to the full screen so later drawing is not cut.
     */
    private static void paintEntry(Graphics g, int index, int col, int x, int y) {
    	final int sw = Screen.getWidth();
    	
        int width = 0;
        for (int i = 0; i < 4; i++) {
            if (rotatingEntries[index][i] != null) {
                width = Math.max(width, entryFont.measureWidth(rotatingEntries[index][i]));
            }
        }
        int tx = x - (width + sprites[1].getBoundsWidth() + sprites[2].getBoundsWidth()) / 2;
        int ty = y;

        sprites[1].renderAt(tx, ty);
        tx += sprites[1].getBoundsWidth();
        g.setClip(tx, 0, width, Screen.getHeight());
        SequencePlayer tile = sprites[3];
        for (int bx = 0; bx < width; bx += tile.getBoundsWidth()) {
            tile.renderAt(tx + bx, ty);
        }
        tx += width;
        g.setClip(0, 0, sw, Screen.getHeight());
       sprites[2].renderAt(tx, ty);
        entryFont.drawString(g, rotatingEntries[index][col], x - entryFont.measureWidth(rotatingEntries[index][col]) / 2, y - 7,
                       Graphics.TOP | Graphics.LEFT);
    }

    private static int measureEntry(int n) {
        return sprites[1].getBoundsWidth() + entryFont.measureWidth(rotatingEntries[n][0]) + sprites[2].getBoundsWidth();
    }


    // Returns -1 while the screen stays open.
    public static int update(int elapsed) {
        // The first call after requestReload picks fonts, inserts the score, builds all text and
        // rows, then sets the commands.
        if (needsInit) {
            final int sw = Screen.getWidth();

            if (rowFont == null) {
                messageFont 	= GameBoard.fontL;
                scoreFont 	= GameBoard.fontL;
                rowFont 		= GameBoard.fontS;
                entryFont   = GameBoard.fontS;
            }

            // Find where the player should be in the list.
            int newRow = -1;
            int score = HudState.score;
            int mode  = Config.mode;

            // The score takes the first row it strictly beats, so a tie leaves the older entry
            // above. Lower rows shift down and row 2's old entry is dropped: for row 0, i 1 copies
            // row 1 to 2, then i 0 copies row 0 to 1.
            for (int row = 0; row < 3; row++) {
                if (score > scores[mode][row]) {
                    for (int i = 1; i >= row; i--) {
                        names[mode][i + 1] = names[mode][i];
                        scores[mode][i + 1] = scores[mode][i];
                    }
                    names[mode][row] = currentName;
                    letterIndices   = new int[NAME_LENGTH];
                    for (int i = 0; i < NAME_LENGTH; i++) {
                        // Each column defaults to the second-to-last letter, then takes the index
                        // of the matching character of currentName; with several matches, the last
                        // one wins.
                        letterIndices[i] = letters.length() - 2;
                        if (currentName.length() > i) {
                            String ch = currentName.substring(i, i + 1);
                            for (int j = 0; j < letters.length(); j++) {
                                if (ch.equals(letters.substring(j, j + 1))) {
                                    letterIndices[i] = j;
                                }
                            }
                        }
                    }
                    scores[mode][row] = score;
                    newRow = row;
                    break;
                }
            }
            selectedRow = newRow;
            if (selectedRow >= 0) {
                newEntry = true;
                // Text 73 titles a placed score, 72 a result that did not place.
                titleLines = MenuList.wrapText(Screen.getText(73), messageFont, sw - 4);
            }
            else {
                newEntry = false;
                titleLines = MenuList.wrapText(Screen.getText(72), messageFont, sw - 4);
            }

            statusText = Screen.format(Screen.getText(75), new String[] { HudState.score + "" });

            scoreRows = new String[3][3];
            for (int row = 0; row < 3; row++) {
                scoreRows[row][0] = (row + 1) + ".";
                scoreRows[row][1] = names[Config.mode][row];
                scoreRows[row][2] = scores[Config.mode][row] + "";
            }

            // Rebuilds the name from the letter indices, so the inserted row shows the
            // letter-mapped form of currentName.
            if (selectedRow >= 0) {
                updateName();
            }

            if (GameBoard.hasNewAchievement()) {
            	subtitleLines = MenuList.wrapText(Screen.getText(74), GameBoard.fontL, sw - 4);
            	// The log is wrapped once with no width limit to get the entries, then each entry
            	// is wrapped to the screen and keeps at most four lines; unused lines stay null.
            	String[] entries  = MenuList.wrapText(Hud.achievementLog, GameBoard.fontM, Integer.MAX_VALUE);
                rotatingEntries = new String[entries.length][4];
                for (int row = 0; row < entries.length; row++) {
                    String[] lines = MenuList.wrapText(entries[row], GameBoard.fontM, Screen.getWidth() - 4);
                    for (int i2 = 0; i2 < lines.length && i2 < 4; i2++) {
                        rotatingEntries[row][i2] = lines[i2];
                    }
                }
                entryIndex   = 0;
                prevEntryIndex = -1;
                nextEntryWidth  = measureEntry(entryIndex);
                // A zero period makes the rotation step below run in this same call, so the first
                // painted frame already has an entry and its period.
                scrollPeriod   = 0;
            }
            else {
                subtitleLines    = null;
                rotatingEntries = null;
            }

            // UP is only accepted while animTime exceeds 2000, which holds once any time has been
            // added after this reset.
            animTime = 2000;
            keyRepeatTimer = 0;
            pendingKeys = 0;
            needsInit    = false;

            setupCommands();
        }
        // Once the name is confirmed, commands are set again on every call, so the bar shows the
        // commands for leaving the screen.
        if(nameConfirmed)
        {
        	setupCommands();
        }
        blinkTimer -= elapsed;
        // Fire closes the screen with 25 only when no name is being entered; during entry the
        // first fire saves and ends editing, so a second fire is needed to leave.
        if ((pendingKeys & KEY_FIRE) != 0) {
            pendingKeys = 0;
            if (!newEntry) return 25;
            if (selectedRow >= 0) {
                saveScores();
            }
            newEntry = false;
            nameConfirmed = true;
        }
        // Back saves a placed score, edited or not, then closes with 26.
        if ((pendingKeys & KEY_BACK) != 0) {
            pendingKeys = 0;
            if (selectedRow >= 0) {
                saveScores();
            }
            return 26;
        }
 
        if (keyRepeatTimer > 0 && newEntry) keyRepeatTimer -= elapsed;
        // Only one direction acts per step, checked in order up, down, left, right; a held key
        // stays in pendingKeys until released, so it repeats every 300 ms for letters and every
        // 900 ms for the cursor.
        if (selectedRow >= 0 && keyRepeatTimer <= 0 && newEntry) {
            if ((pendingKeys & KEY_UP) != 0 && animTime > 2000) {
                // Adding length minus one steps back with wraparound: with a 28-letter alphabet,
                // index 0 goes to 27.
                letterIndices[cursorColumn] = (letterIndices[cursorColumn] +
                	letters.length() - 1) % letters.length();
                keyRepeatTimer = 300;
                updateName();
                blinkTimer = 300;
            }
            else if ((pendingKeys & KEY_DOWN) != 0) {
                letterIndices[cursorColumn] = (letterIndices[cursorColumn] + 1) % letters.length();
                keyRepeatTimer = 300;
                updateName();
                blinkTimer = 300;
            }
            else if ((pendingKeys & KEY_LEFT) != 0) {
                cursorColumn = (cursorColumn + NAME_LENGTH - 1) % NAME_LENGTH;
                keyRepeatTimer = 900;
            }
            else if ((pendingKeys & KEY_RIGHT) != 0) {
                cursorColumn = (cursorColumn + 1) % NAME_LENGTH;
                keyRepeatTimer = 900;
            }
        }
        animTime += elapsed;
        // When the current period ends, the next entry becomes current, wrapping to 0, and the old
        // one becomes the entry sliding out.
        if (rotatingEntries != null && (scrollTime += elapsed) >= scrollPeriod) {
            scrollTime = 0;
            prevEntryIndex = entryIndex++;
            prevEntryWidth = nextEntryWidth;
            if (entryIndex >= rotatingEntries.length) entryIndex = 0;
            nextEntryWidth = measureEntry(entryIndex);
            int i, n = 0;
            for (i = 0; i < 4; i++) {
                if (rotatingEntries[entryIndex][i] != null) n++;
            }
            scrollPeriod = n * 1000 + 350;
        }
        return -1;
    }

    // Makes the next update re-initialise the screen.
    public static void requestReload() {
        needsInit = true;
    }

    /**
     * Soft keys are registered once, guarded by softKeysAdded; each call then clears and sets only
     * the commands for the current state: 782 while entering a name, 780 and 781 otherwise.
     */
    private static void setupCommands() {
        if (!softKeysAdded) {
            Screen.addSoftKey(780, 6, null, 2);
            Screen.addSoftKey(781, 7, null, 0);
            Screen.addSoftKey(782, 2, null, 0);
            softKeysAdded = true;
         }
        Screen.clearCommands();
        if (newEntry) {
            Screen.setCommand(782, 0);
        }
        else {
            Screen.setCommand(780, 0);
            Screen.setCommand(781,     0);
        }
    }

    /**
     * Phase 3 carries commands, where 780 and 5 act as back and 781 and 782 as fire; phase 0 sets
     * a key bit and phase 1 clears it.
     */
    public static void handleInput(int key, int phase) {
        if (phase == 3) {
            if (key == 780 || key == 5) {
                pendingKeys |= KEY_BACK;
            }
            if (key == 781 || key == 782) {
                pendingKeys |= KEY_FIRE;
            }
        }
        switch (phase) {
            case 0:
                // A press replaces pendingKeys with a single bit, so only the latest key acts, and
                // zeroing keyRepeatTimer lets it act on the next update.
                switch (Screen.mapKey(key)) {
                    case Canvas.KEY_NUM5:
                        pendingKeys = KEY_FIRE;
                        break;
                    case Canvas.KEY_NUM4:
                        pendingKeys = KEY_LEFT;
                        keyRepeatTimer = 0;
                        break;
                    case Canvas.KEY_NUM6:
                        pendingKeys = KEY_RIGHT;
                        keyRepeatTimer = 0;
                        break;
                    case Canvas.KEY_NUM2:
                        pendingKeys = KEY_UP;
                        keyRepeatTimer = 0;
                        break;
                    case Canvas.KEY_NUM8:
                        pendingKeys = KEY_DOWN;
                        keyRepeatTimer = 0;
                        break;
                }
                // Tested on the raw key code, not the mapped one.
                if (key == Canvas.KEY_NUM1) {
                    Hud.completeAchievements();
                }
                break;
            case 1:
                switch (Screen.mapKey(key)) {
                    case Canvas.KEY_NUM2:
                        pendingKeys &= ~KEY_UP;
                        break;
                    case Canvas.KEY_NUM8:
                        pendingKeys &= ~KEY_DOWN;
                        break;
                    case Canvas.KEY_NUM4:
                        pendingKeys &= ~KEY_LEFT;
                        break;
                    case Canvas.KEY_NUM6:
                        pendingKeys &= ~KEY_RIGHT;
                        break;
                }
                break;
        }
    }
    
    /**
     * Loads the seven sprites once; later calls return early. Their order fixes the indices used
     * by the paint methods.
     */
    public static void loadSprites() {
        if (sprites != null) return;
        int[] sids = {
            65624,
            65626,
            65628,
            65627,
            65622,
            65623,
            65625,
            };
        sprites=FrameLoader.load(sids, false);
    }

    /**
     * Paints two fixed tables, mode 1 under heading 1 and then mode 0 under heading 2; the
     * background is drawn even before the rows exist.
     */
    public static void paintTables(Graphics g) {
        final int sw = Screen.getWidth();

        RaceGame.paintBackground(g);

        if (needsInit) return; 

        int y = 0;
        GameBoard.fontL.drawString(g, headings[0], sw / 2, y,
                       Graphics.TOP | Graphics.HCENTER);
        y += GameBoard.fontL.getHeight();
        g.setColor(0x333333);
        g.fillRect(0, y, sw, 1);
        y += 2;

        GameBoard.fontM.drawString(g, headings[1], sw / 2, y,
                       Graphics.TOP | Graphics.HCENTER);
        y +=GameBoard.fontM.getHeight();
        paintScoreRows(g, y, tableRows[0], false);
        // The first table's returned y is not used; the next heading starts one full frame height
        // lower.
        y += sprites[5].getBoundsHeight();

        GameBoard.fontM.drawString(g, headings[2], sw / 2, y,
                       Graphics.TOP | Graphics.HCENTER);
        y +=GameBoard.fontM.getHeight();
        y = paintScoreRows(g, y, tableRows[1], false);
    }

    /**
     * Builds the heading and row text once per requestReload and sets command 5, which handleInput
     * maps to back; back returns 28.
     */
    public static int updateTables(int elapsed) {
        if (needsInit) {
            headings = new String[3];
            headings[0] = Screen.getText(79);
            headings[1] = Screen.getText(81);
            headings[2] = Screen.getText(80);
            tableRows    = new String[2][3][3];
            for (int row = 0; row < 3; row++) {
                tableRows[0][row][0] = (row + 1) + ".";
                tableRows[0][row][1] = names[1][row];
                tableRows[0][row][2] = scores[1][row] + "";
                tableRows[1][row][0] = (row + 1) + ".";
                tableRows[1][row][1] = names[0][row];
                tableRows[1][row][2] = scores[0][row] + "";
            }
            if (rowFont == null) {
                messageFont 	= GameBoard.fontL;
                scoreFont 	= GameBoard.fontL;
                rowFont 		= GameBoard.fontS;
                entryFont   = GameBoard.fontS;
            }
            needsInit    = false;
            pendingKeys = 0;
            Screen.clearCommands();
            Screen.setCommand(5, 0);
        }
        if ((pendingKeys & KEY_BACK) != 0) {
            pendingKeys = 0;
            return 28;
        }
        animTime += elapsed;
        return -1;
    }   
}
