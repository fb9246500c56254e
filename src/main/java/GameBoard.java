import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameBoard
{
    private static int keyState;
    private static int keyPressed;
    private static int pendingKeyCode = -1;
    private static int accumulator;
    private static int worldTime;

    public static int[] queue;
    private static int phase = -1;
    private static int boardX;
    private static int boardY;
    private static int boardW;
    private static int boardH;
    private static PuzzleBoard[][] cells;
    private static PuzzleBoard cursorPiece;
    private static int numCols;
    private static int numRows;
    private static int[] order;
    private static boolean dirtyLayout;
    private static int cursorRow;
    private static int cursorCol;
    private static boolean dragging;
    private static boolean flashOn;
    private static boolean flashWhite;
    private static int flashTime;
    private static int flashDuration;
    private static boolean shaking;
    private static int shakeTime;
    private static int shakeDuration;
    private static int shakeStep;
    private static int shakeX;
    private static int shakeY;
    private static byte[][] cellMatch;
    private static boolean groupHasLine;
    private static int phaseTime = 0;
    private static boolean newAchievement;
    private static boolean achievementsDue;
    public static BitmapFont fontS;
    public static BitmapFont fontM;
    public static BitmapFont fontL;
    public static BitmapFont fontH;
    private static boolean loading;
    private static int moveCheckTime;
    public static boolean cheatKeysOn = false;

    public static boolean hasNewAchievement()
    {
        return newAchievement;
    }

    public static boolean isPlayable()
    {
        if (Config.hasFlag(1))
            return true;
        return phase == 2 || phase == 5
            || RaceGame.currentState != 27;
    }

    public static void setFonts(BitmapFont large, BitmapFont huge,
                                BitmapFont small, BitmapFont medium)
    {
        fontS = small;
        fontM = medium;
        fontL = large;
        fontH = huge;
    }

    public static void enterState(int state)
    {
        Screen.clearCommands();
        if (state == 0)
        {
            // ----- State 0: game rules for the selected mode
            loading = true;
            Config.flags = 0;
            Config.startTime = 0;
            Config.baseMatchSize = 99;
            Config.speedBonus = 1;
            Config.speedBonusTime = 1;
            Config.comboTime = 1;
            Config.colorCount = 8;
            switch (Config.mode)
            {
                case 0:
                    Config.flags |= 0xafa0cc;
                    Config.startTime = 45000;
                    Config.speedBonus = 400;
                    Config.speedBonusTime = 180000;
                    Config.baseMatchSize = 3;
                    Config.comboTime = 9000;
                    Config.colorCount = 6;
                    break;

                case 1:
                    Config.flags |= 0xe720cc;
                    Config.startTime = 90000;
                    Config.speedBonus = 500;
                    Config.speedBonusTime = 120000;
                    Config.baseMatchSize = 3;
                    Config.comboTime = 9000;
                    Config.colorCount = 6;

                    Battle.reset();
                    Battle.setRampLength(75);
                    Battle.setTimeLimits(22000, 4000, 2000);
                    Battle.initMaxActive();
                    Battle.initDiceTarget();
                    Battle.setComboTarget(-2, 2, 4);
                    Battle.setSpecialTarget(-2, 3);
                    Battle.initBestScoreTarget();
                    Battle.initScoreTarget();
                    Battle.initAnyDiceTarget();
                    Battle.initMatchSizeTarget();
                    Battle.setSlotFirstRound(0, 0);
                    Battle.setSlotFirstRound(3, 20);
                    Battle.setSlotFirstRound(1, 15);
                    Battle.setSlotFirstRound(2, 5);
                    Battle.setSlotFirstRound(4, -1);
                    Battle.setSlotFirstRound(6, -1);
                    Battle.setSlotFirstRound(7, -1);
                    Battle.setSlotFirstRound(5, -1);
                    Battle.setLimit(300000);

                    Battle.setSlotPoints(0, 10000);
                    Battle.setSlotPoints(3, 25000);
                    Battle.setSlotPoints(1, 50000);
                    Battle.setSlotPoints(2, 30000);
                    Battle.setSlotPoints(4, 100);
                    Battle.setSlotPoints(5, 100);
                    Battle.setSlotPoints(6, 10000);
                    Battle.setSlotPoints(7, 2500);
                    break;

                case 2:
                case 3:
                case 5:
                    Config.flags |= 0x12f20cc;
                    Config.startTime = 90000;
                    Config.speedBonus = 500;
                    Config.speedBonusTime = 120000;
                    Config.baseMatchSize = 3;
                    Config.comboTime = 20000;
                    Config.colorCount = 6;
                    break;

                case 4:
                    Config.flags |= 0x12fa0cc;
                    Config.startTime = 45000;
                    Config.speedBonus = 500;
                    Config.speedBonusTime = 120000;
                    Config.baseMatchSize = 3;
                    Config.comboTime = 20000;
                    Config.colorCount = 6;
                    break;

                case 6:
                    Config.flags |= 0x1e720cc;
                    Config.baseMatchSize = 3;
                    Config.comboTime = 8000;
                    Config.colorCount = 6;

                    Battle.reset();
                    Battle.setRampLength(80);
                    Battle.setTimeLimits(25000, 7500, 5000);
                    Battle.initMaxActive();
                    Battle.initDiceTarget();
                    Battle.setComboTarget(-1, 4, 5);
                    Battle.setSpecialTarget(0, 5);
                    Battle.initBestScoreTarget();
                    Battle.initScoreTarget();
                    Battle.initAnyDiceTarget();
                    Battle.initMatchSizeTarget();
                    Battle.setSlotFirstRound(0, 0);
                    Battle.setSlotFirstRound(3, 20);
                    Battle.setSlotFirstRound(1, 15);
                    Battle.setSlotFirstRound(2, 10);
                    Battle.setSlotFirstRound(4, -1);
                    Battle.setSlotFirstRound(6, -1);
                    Battle.setSlotFirstRound(7, -1);
                    Battle.setSlotFirstRound(5, -1);
                    Battle.setLimit(300000);

                    Battle.setSlotPoints(0, 10000);
                    Battle.setSlotPoints(3, 25000);
                    Battle.setSlotPoints(1, 50000);
                    Battle.setSlotPoints(2, 30000);
                    Battle.setSlotPoints(4, 100);
                    Battle.setSlotPoints(5, 100);
                    Battle.setSlotPoints(6, 10000);
                    Battle.setSlotPoints(7, 2500);
                    break;

                default:
                    Config.colorCount = 8;
                    break;
            }
            setLayout(false);
        }
        else if (state == 1)
        {
            FrameTables.initBoard();
        }
        else if (state == 2)
        {
            FrameTables.initBlank();
        }
        else if (state == 3)
        {
            FrameTables.initDice();
        }
        else if (state == 4)
        {
            FrameTables.initPanel();
        }
        else if (state == 5)
        {
            // ----- State 5: builds the board for the selected mode
            if (Config.mode == 2)
            {
                // ----- Mode 2: fixed 3x1 board
                numRows = 3;
                numCols = 1;
                cellMatch = new byte[numRows][numCols];
                cells = new PuzzleBoard[numRows][numCols];
                for (int r = 0; r < numRows; r++)
                    for (int c = 0; c < numCols; c++)
                        cells[r][c] = new PuzzleBoard();

                int mode = 0;
                boolean useRandom = false;
                int colorCount = 6;
                boolean allowRepeats = false;
                cells[0][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 0, 1, 2, 3, 4, 5 });
                cells[1][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 0, 1, 2, 3, 4, 5 });
                cells[2][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 0, 1, 2, 3, 4, 5 });
                cells[2][0].turnRight(true);

                boolean isGoal = true;
                boolean setGoalPos = true;
                boolean setCurrentPos = true;
                int goalX = 300;
                int goalY = 200;
                cells[0][0].setGoal(isGoal, goalX, goalY, setGoalPos, setCurrentPos);
                cells[1][0].setGoal(isGoal, 500, 200, setGoalPos, setCurrentPos);
                cells[2][0].setGoal(isGoal, 700, 200, setGoalPos, setCurrentPos);
            }
            else if (Config.mode == 3)
            {
                // ----- Mode 3: fixed 3x3 board with preset rotations
                numRows = 3;
                numCols = 3;
                cellMatch = new byte[numRows][numCols];
                cells = new PuzzleBoard[numRows][numCols];
                for (int r = 0; r < numRows; r++)
                    for (int c = 0; c < numCols; c++)
                        cells[r][c] = new PuzzleBoard();

                int mode = 0;
                boolean useRandom = false;
                int colorCount = 6;
                boolean allowRepeats = false;
                cells[0][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[1][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][0].turnRight(true);

                cells[0][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[1][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[0][1].turnRight(true);
                cells[1][1].turnLeft(true);
                cells[1][1].turnLeft(true);
                cells[2][1].turnUp(true);

                cells[0][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[1][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[2][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 2, 3, 4, 5, 0, 1 });
                cells[0][2].turnDown(true);

                // ----- Screen positions of the cells
                boolean goalFlag = true;
                boolean setGoalPos = true;
                boolean setCurrentPos = true;
                cells[0][0].setGoal(goalFlag, 300, 100, setGoalPos, setCurrentPos);
                cells[1][0].setGoal(goalFlag, 500, 100, setGoalPos, setCurrentPos);
                cells[2][0].setGoal(goalFlag, 700, 100, setGoalPos, setCurrentPos);
                cells[0][1].setGoal(goalFlag, 300, 300, setGoalPos, setCurrentPos);
                cells[1][1].setGoal(goalFlag, 500, 300, setGoalPos, setCurrentPos);
                cells[2][1].setGoal(goalFlag, 700, 300, setGoalPos, setCurrentPos);
                cells[0][2].setGoal(goalFlag, 300, 500, setGoalPos, setCurrentPos);
                cells[1][2].setGoal(goalFlag, 500, 500, setGoalPos, setCurrentPos);
                cells[2][2].setGoal(goalFlag, 700, 500, setGoalPos, setCurrentPos);
            }
            else if (Config.mode == 4)
            {
                // ----- Mode 4: fixed 3x3 board with preset rotations
                numRows = 3;
                numCols = 3;
                cellMatch = new byte[numRows][numCols];
                cells = new PuzzleBoard[numRows][numCols];
                for (int r = 0; r < numRows; r++)
                    for (int c = 0; c < numCols; c++)
                        cells[r][c] = new PuzzleBoard();

                int mode = 0;
                boolean useRandom = false;
                int colorCount = 6;
                boolean allowRepeats = false;
                cells[0][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[1][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[0][0].turnRight(true);
                cells[1][0].turnLeft(true);

                cells[0][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[1][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[0][1].turnUp(true);
                cells[1][1].turnDown(true);

                cells[0][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[1][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 4, 3, 2, 5, 0, 1 });
                cells[2][2].turnRight(true);

                // ----- Screen positions of the cells
                boolean goalFlag = true;
                boolean setGoalPos = true;
                boolean setCurrentPos = true;
                cells[0][0].setGoal(goalFlag, 300, 100, setGoalPos, setCurrentPos);
                cells[1][0].setGoal(goalFlag, 500, 100, setGoalPos, setCurrentPos);
                cells[2][0].setGoal(goalFlag, 700, 100, setGoalPos, setCurrentPos);
                cells[0][1].setGoal(goalFlag, 300, 300, setGoalPos, setCurrentPos);
                cells[1][1].setGoal(goalFlag, 500, 300, setGoalPos, setCurrentPos);
                cells[2][1].setGoal(goalFlag, 700, 300, setGoalPos, setCurrentPos);
                cells[0][2].setGoal(goalFlag, 300, 500, setGoalPos, setCurrentPos);
                cells[1][2].setGoal(goalFlag, 500, 500, setGoalPos, setCurrentPos);
                cells[2][2].setGoal(goalFlag, 700, 500, setGoalPos, setCurrentPos);
            }
            else if (Config.mode == 5)
            {
                // ----- Mode 5: fixed 3x3 board with preset rotations
                numRows = 3;
                numCols = 3;
                cellMatch = new byte[numRows][numCols];
                cells = new PuzzleBoard[numRows][numCols];
                for (int r = 0; r < numRows; r++)
                    for (int c = 0; c < numCols; c++)
                        cells[r][c] = new PuzzleBoard();

                int mode = 0;
                boolean useRandom = false;
                int colorCount = 6;
                boolean allowRepeats = false;
                cells[0][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[1][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[2][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[0][0].turnRight(true);
                cells[2][0].turnLeft(true);

                // ----- The centre cell is a mode 2 tile
                cells[0][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[1][1].setup(2, useRandom, colorCount, allowRepeats, null);
                cells[2][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[0][1].turnUp(true);
                cells[2][1].turnDown(true);

                cells[0][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[1][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[2][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 5, 3, 2, 4, 0, 1 });
                cells[0][2].turnDown(true);
                cells[2][2].turnUp(true);
                cells[2][2].turnUp(true);

                // ----- Screen positions of the cells
                boolean goalFlag = true;
                boolean setGoalPos = true;
                boolean setCurrentPos = true;
                cells[0][0].setGoal(goalFlag, 300, 100, setGoalPos, setCurrentPos);
                cells[1][0].setGoal(goalFlag, 500, 100, setGoalPos, setCurrentPos);
                cells[2][0].setGoal(goalFlag, 700, 100, setGoalPos, setCurrentPos);
                cells[0][1].setGoal(goalFlag, 300, 300, setGoalPos, setCurrentPos);
                cells[1][1].setGoal(goalFlag, 500, 300, setGoalPos, setCurrentPos);
                cells[2][1].setGoal(goalFlag, 700, 300, setGoalPos, setCurrentPos);
                cells[0][2].setGoal(goalFlag, 300, 500, setGoalPos, setCurrentPos);
                cells[1][2].setGoal(goalFlag, 500, 500, setGoalPos, setCurrentPos);
                cells[2][2].setGoal(goalFlag, 700, 500, setGoalPos, setCurrentPos);
            }
            else if (Config.mode == 6)
            {
                // ----- Mode 6: fixed 3x3 board with preset rotations
                numRows = 3;
                numCols = 3;
                cellMatch = new byte[numRows][numCols];
                cells = new PuzzleBoard[numRows][numCols];
                for (int r = 0; r < numRows; r++)
                    for (int c = 0; c < numCols; c++)
                        cells[r][c] = new PuzzleBoard();

                int mode = 0;
                boolean useRandom = false;
                int colorCount = 6;
                boolean allowRepeats = false;
                cells[0][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[2][0].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[0][0].turnLeft(true);
                cells[0][0].turnLeft(true);
                cells[1][0].turnLeft(true);
                cells[2][0].turnRight(true);

                cells[0][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[2][1].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[0][1].turnUp(true);
                cells[2][1].turnDown(true);

                cells[0][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[2][2].setup(mode, useRandom, colorCount, allowRepeats, new int[] { 1, 3, 2, 5, 0, 4 });
                cells[1][2].turnUp(true);

                // ----- Screen positions of the cells
                boolean goalFlag = true;
                boolean setGoalPos = true;
                boolean setCurrentPos = true;
                cells[0][0].setGoal(goalFlag, 300, 100, setGoalPos, setCurrentPos);
                cells[1][0].setGoal(goalFlag, 500, 100, setGoalPos, setCurrentPos);
                cells[2][0].setGoal(goalFlag, 700, 100, setGoalPos, setCurrentPos);
                cells[0][1].setGoal(goalFlag, 300, 300, setGoalPos, setCurrentPos);
                cells[1][1].setGoal(goalFlag, 500, 300, setGoalPos, setCurrentPos);
                cells[2][1].setGoal(goalFlag, 700, 300, setGoalPos, setCurrentPos);
                cells[0][2].setGoal(goalFlag, 300, 500, setGoalPos, setCurrentPos);
                cells[1][2].setGoal(goalFlag, 500, 500, setGoalPos, setCurrentPos);
                cells[2][2].setGoal(goalFlag, 700, 500, setGoalPos, setCurrentPos);
            }
            else
            {
                // ----- Other modes: random 5x5 board
                numRows = 5;
                numCols = 5;
                cellMatch = new byte[numRows][numCols];
                cells = new PuzzleBoard[numRows][numCols];

                for (int r = 0; r < numRows; r++)
                {
                    for (int c = 0; c < numCols; c++)
                    {
                        cells[r][c] = new PuzzleBoard();
                        if (Config.hasFlag(8))
                            cells[r][c].setup(0, false, 6, false, null);
                        else
                            cells[r][c].setup(0, true, Config.colorCount, Config.hasFlag(16), null);

                        // ----- Spread the cells over the 1000x1000 field
                        boolean isGoal = true;
                        boolean setGoalPos = true;
                        boolean setCurrentPos = false;
                        int goalX = r * (1000 / numRows) + (500 / numRows);
                        int goalY = c * (1000 / numCols) + (500 / numCols) - r * 10;
                        cells[r][c].setGoal(isGoal, goalX, goalY, setGoalPos, setCurrentPos);

                        // ----- Second position at the centre, 500,500
                        goalX = 500;
                        goalY = 500;
                        setGoalPos = false;
                        setCurrentPos = true;
                        cells[r][c].setGoal(isGoal, goalX, goalY, setGoalPos, setCurrentPos);
                    }
                }

                // ----- Re-roll cells that form a match right away
                while (applyMatches(true, true, false))
                {
                    for (int r = 0; r < numRows; r++)
                    {
                        for (int c = 0; c < numCols; c++)
                        {
                            if ((cellMatch[r][c] & 1) != 0)
                            {
                                if (Config.hasFlag(8))
                                    cells[r][c].setup(0, false, 6, false, null);
                                else
                                    cells[r][c].setup(0, true, Config.colorCount, Config.hasFlag(16), null);
                            }
                        }
                    }
                }
            }

            // ----- Mode 5 piece that follows the cursor
            cursorPiece = new PuzzleBoard();
            int spareMode = 5;
            boolean spareRandom = false;
            int spareColors = 6;
            boolean spareRepeats = false;
            cursorPiece.setup(spareMode, spareRandom, spareColors, spareRepeats, null);
            cursorPiece.setPendingMove(-1);

            // ----- Draw order: every cell index plus -1 for the cursor piece
            order = new int[numRows * numCols + 1];
            for (int p = 0; p < order.length; p++)
                order[p] = p;
            order[order.length - 1] = -1;
        }
        else if (state == 6)
        {
            FrameTables.initCursor();
        }
        else if (state == 7)
        {
            FrameTables.initTiles();
        }
        else if (state == 9)
        {
            if (FrameTables.hudSet == null)
            {
                int[] ids = new int[]
                {
                    65670, 65653, 65652, 65654, 65656, 65655, 65657, 65661, 65662, 65659,
                    65658, 65660, -1, 65673, 65671, 65672, 65674, 65675, 65684, 65683, 65685, 65687, 65686,
                    65688, 65692, 65690, 65689, 65691, 65677, -1, -1, -1, 65678, -1, -1, -1, 65679, -1, -1, -1,
                    65680, 65681, -1, -1, -1, 65682, 65676, -1
                };
                boolean sync = false;
                FrameTables.hudSet = FrameLoader.load(ids, sync);
            }
        }
        else if (state == 10)
        {
            if (FrameTables.comboSet == null)
            {
                int[] ids = new int[]
                {
                    65665, 65669,   -1, 65664,   -1, 65663,   -1,   -1
                };
                boolean sync = false;
                FrameTables.comboSet = FrameLoader.load(ids, sync);
            }
        }
        else if (state == 11)
        {
            // ----- State 11: resets the HUD and lays it out
            if (EffectPool.slots == null)
                EffectPool.slots = new int[50][9];
            for (int i = 0; i < 50; i++)
                EffectPool.slots[i][0] = 0;
            HudState.setScore(0);
            HudState.totalScore = 0;
            HudState.bonusScore = 0;
            HudState.setTimeLeft(Config.startTime);
            HudState.elapsed = 0;
            HudState.endCombo();
            HudState.entryTexts = new String[4][];
            HudState.entryTimers = new int[4];
            HudState.entryStartY = new int[4];
            HudState.entryEndY = new int[4];
            HudState.entryKinds = new int[4];
            HudState.setSpecialPending(2, false);
            HudState.setSpecialPending(1, false);
            HudState.setSpecialPending(3, false);
            HudState.scoreAtSpecial2 = 0;
            HudState.scoreAtSpecial4 = 0;
            HudState.scoreAtSpecial3 = 0;
            int screenW = Screen.getWidth();

            if (Config.mode == 6)
                HudState.barY = 2 * fontM.getHeight();
            else
                HudState.barY = 0;

            SequencePlayer tileL = null;
            SequencePlayer tileM = null;
            SequencePlayer tileR = null;
            SequencePlayer tileLB = null;
            SequencePlayer tileMB = null;
            SequencePlayer tileCap = null;
            SequencePlayer panelLeft = null;
            SequencePlayer panelRight = null;
            SequencePlayer panelBg = null;
            SequencePlayer panelMeter = null;

            if (Config.mode == 0 || Config.mode == 2 || Config.mode == 3 || Config.mode == 4 || Config.mode == 5)
            {
                tileL = FrameTables.hudSet[2];
                tileM = FrameTables.hudSet[3];
                tileR = FrameTables.hudSet[1];
                tileLB = FrameTables.hudSet[5];
                tileMB = FrameTables.hudSet[6];
                SequencePlayer tileMid = FrameTables.hudSet[4];
                tileCap = FrameTables.hudSet[7];
                int count = (screenW - (tileLB.getBoundsWidth() + tileMB.getBoundsWidth())) / tileMid.getBoundsWidth();
                HudState.rowWidth = tileMid.getBoundsWidth() * count;
            }
            else if (Config.mode == 1 || Config.mode == 6)
            {
                tileL = FrameTables.hudSet[19];
                tileM = FrameTables.hudSet[20];
                tileR = FrameTables.hudSet[18];
                tileLB = FrameTables.hudSet[22];
                tileMB = FrameTables.hudSet[23];
                tileCap = FrameTables.hudSet[24];
                panelLeft = FrameTables.hudSet[14];
                panelRight = FrameTables.hudSet[16];
                panelBg = FrameTables.hudSet[13];
                panelMeter = FrameTables.hudSet[17];
                HudState.rowWidth = screenW - tileLB.getBoundsWidth() - tileMB.getBoundsWidth();
            }

            HudState.barWidth = tileLB.getBoundsWidth() + tileMB.getBoundsWidth() + HudState.rowWidth;
            HudState.barHeight = tileR.getFrame(1).height + tileCap.getBoundsHeight();
            if (Config.hasFlag(4194304))
                HudState.barHeight = panelBg.getBoundsHeight();
            HudState.barX = (screenW - HudState.barWidth) / 2;
            HudState.rowX = HudState.barX + tileLB.getBoundsWidth();
            HudState.fillMaxWidth = tileL.getFrame(0).width + tileM.getFrame(0).width + HudState.rowWidth;
            HudState.fillHeight = tileR.getFrame(0).height;
            HudState.fillX = HudState.barX + tileL.getFrame(0).x;
            HudState.fillY = HudState.barY + tileL.getFrame(0).y;
            HudState.barBottom = HudState.barY + HudState.barHeight;

            HudState.textAreaHeight = 3 * fontL.getHeight() / 4;

            if (Config.mode == 1 || Config.mode == 6)
            {
                HudState.panelX = HudState.barX;
                HudState.panelY = HudState.barY;
                HudState.panelWidth = HudState.barWidth;
                HudState.panelHeight = panelBg.getBoundsHeight();
                HudState.meterX = HudState.panelX + 8;
                HudState.meterY = HudState.panelY + panelMeter.getFrame(0).y;
                HudState.meterWidth = HudState.panelWidth + panelMeter.getFrame(0).x - 8;
                HudState.trackX = HudState.panelX + panelLeft.getBoundsWidth();
                HudState.trackWidth = HudState.panelWidth - (panelLeft.getBoundsWidth() + panelRight.getBoundsWidth());
            }
            int comboWidth = 0;

            if (Config.hasFlag(65536))
            {
                SequencePlayer tile = FrameTables.comboSet[5];
                comboWidth = tile.getBoundsWidth();

                HudState.comboX = tile.getBoundsWidth();
                HudState.comboY = HudState.barBottom + HudState.textAreaHeight / 2;
            }
            else
            {
                HudState.comboX = 0;
                HudState.comboY = 0;
            }

            HudState.labelX = HudState.comboX + comboWidth;
            HudState.labelY = HudState.comboY;

            if (Config.mode == 2)
                HudState.pushEntry(Screen.getText(109), 500000, 999999, 999999, 0);
            else if (Config.mode == 3)
                HudState.pushEntry(Screen.getText(110), 500000, 999999, 999999, 0);
            else if (Config.mode == 4)
                HudState.pushEntry(Screen.getText(112), 500000, 999999, 999999, 0);
            else if (Config.mode == 5)
                HudState.pushEntry(Screen.getText(113), 500000, 999999, 999999, 0);
            else if (Config.mode == 6)
            {
                HudState.pushEntry(Screen.getText(114), 500000, 999999, 999999, 0);
                HudState.pushEntry(Screen.getText(115), 500000, 0, 0, 0);
            }
        }
        else if (state == 12)
        {
            // ----- State 12: places the cursor
            if (Config.mode == 2)
            {
                cursorRow = 2;
                cursorCol = 0;
            }
            else if (Config.mode == 3)
            {
                cursorRow = 2;
                cursorCol = 0;
            }
            else if (Config.mode == 4)
            {
                cursorRow = 2;
                cursorCol = 2;
            }
            else if (Config.mode == 5)
            {
                cursorRow = 1;
                cursorCol = 1;
            }
            else if (Config.mode == 6)
            {
                cursorRow = 1;
                cursorCol = 2;
            }
            else
            {
                cursorRow = numRows / 2;
                cursorCol = numCols / 2;
            }
            dragging = false;
        }
        else if (state == 13)
        {
            // ----- State 13: starts play and queues the first tutorial page
            setPhase(2);
            queue = new int[10];
            for (int i = 0; i < queue.length; i++)
                queue[i] = -1;
            if (!InfoDialog.hasFlag(2) && Config.mode == 0)
            {
                enqueue(2);
                InfoDialog.setFlag(2);
            }
            else if (!InfoDialog.hasFlag(4) && Config.mode == 1)
            {
                enqueue(4);
                InfoDialog.setFlag(4);
            }
        }
        else if (state == 14)
        {
            // ----- State 14: resets the session state
            Hud.init(1, false);
            Hud.achievementLog = "";
            Hud.achievementCount = 0;
            achievementsDue = false;
            newAchievement = false;
            loading = false;
            Screen.addSoftKey(14, 18, null, 0);
            dirtyLayout = true;
        }
    }

    public static void requestAchievementCheck(boolean forced)
    {
        achievementsDue = true;
    }

    private static void handleInput(int keys, boolean allowMoving, boolean allowBusy)
    {
        int tr = cursorRow;
        int tc = cursorCol;
        if (dragging)
        {
            // ----- Holding a cell: direction keys turn it unless it is moving
            PuzzleBoard cell = cells[tr][tc];
            if (!cell.isMoving())
            {
                if ((keys & 2) != 0)
                {
                    cell.setAutoFlag(false);
                    cell.turnRight(false);
                }
                else if ((keys & 1) != 0)
                {
                    cell.setAutoFlag(false);
                    cell.turnLeft(false);
                }
                else if ((keys & 4) != 0)
                {
                    cell.setAutoFlag(false);
                    cell.turnUp(false);
                }
                else if ((keys & 8) != 0)
                {
                    cell.setAutoFlag(false);
                    cell.turnDown(false);
                }
            }

            // ----- Confirm key: release the held cell
            if ((keys & 16) != 0)
            {
                if (cell.isBusy())
                {
                    cell.cancelQueued(0);
                    cell.finishMove();
                }
                cell.setSide(false, false, false);
                dragging = false;
                HudState.comboAllowed = true;
                if (cell.differsFromSnapshot())
                {
                    if (Config.hasFlag(2))
                    {
                        // ----- Reject the move if no neighbour has the same colour
                        int sval = cells[tr][tc].getFirstSlot();
                        boolean hasNeighbor = (tr > 0 && cells[tr - 1][tc].getFirstSlot() == sval)
                                || (tr < numRows - 1 && cells[tr + 1][tc].getFirstSlot() == sval)
                                || (tc > 0 && cells[tr][tc - 1].getFirstSlot() == sval)
                                || (tc < numCols - 1 && cells[tr][tc + 1].getFirstSlot() == sval);
                        if (!hasNeighbor)
                        {
                            cell.setAutoFlag(true);
                            setPhase(5);
                            moveCheckTime = 2000;
                            return;
                        }
                    }
                    if (Config.hasFlag(4) && !applyMatches(true, true, false))
                    {
                        cell.setAutoFlag(true);
                        setPhase(5);
                    }
                    else
                    {
                        if (!Config.hasFlag(32))
                            cell.start(false, false);
                        setPhase(1);

                        if (Config.hasFlag(4194304))
                            Battle.incrementStep();
                    }
                }
                moveCheckTime = 2000;
                return;
            }
        }
        else
        {
            // ----- Confirm key in the idle phase: use a special cell or pick up a tile
            if ((keys & 16) != 0 && phase == 0)
            {
                PuzzleBoard cell = cells[tr][tc];
                if (cell.isMode3())
                {
                    // ----- Clears the cell and sends a spin wave through the board
                    cells[tr][tc].startIntro(false, 0);
                    int bonus = 250;
                    HudState.addScore(bonus, false);
                    String label = Screen.getText(88);
                    HudState.pushEntry(Screen.format(label, new String[]
                    {
                        bonus + ""
                    }), 2000, getCursorY(), HudState.labelY, 2);
                    if (Config.hasFlag(4194304))
                        Battle.updateSlotsByType(2, 8, 1);
                    Hud.addStat(10, 1);
                    cells[tr][tc].startSpin(0);
                    int spinDelay = 200;
                    if (tc - 1 >= 0)
                        spreadSpin(tr, tc - 1, spinDelay);
                    if (tr - 1 >= 0)
                        spreadSpin(tr - 1, tc, spinDelay);
                    if (tc + 1 < numCols)
                        spreadSpin(tr, tc + 1, spinDelay);
                    if (tr + 1 < numRows)
                        spreadSpin(tr + 1, tc, spinDelay);
                    setPhase(3);
                    keys = 0;
                }
                else if (cell.isMode2())
                {
                    cells[tr][tc].startIntro(false, 0);
                    setPhase(3);
                    keys = 0;
                }
                else if (cell.isMode4())
                {
                    // ----- Clears a random mode 1 cell and draws a path to it
                    int pos = pickRandomCell(true);
                    if (pos != -1)
                    {
                        int targetRow = pos / numRows;
                        int targetCol = pos % numRows;
                        showPath(tr, tc, targetRow, targetCol);
                    }
                    cells[tr][tc].startIntro(false, 0);
                    int bonus = 100;
                    HudState.addScore(bonus, false);
                    String label = Screen.getText(88);
                    HudState.pushEntry(Screen.format(label, new String[]
                    {
                        bonus + ""
                    }), 2000, getCursorY(), HudState.labelY, 2);
                    Hud.addStat(11, 1);
                    setPhase(3);
                    keys = 0;
                }
                else if (cell.isPlayable())
                {
                    // ----- Normal tile: pick it up
                    dragging = true;
                    keys = 0;
                    cell.setSide(true, false, true);
                }
            }

            // ----- Step the cursor, skipping cells that can't be selected
            if ((keys & 2) != 0)
            {
                tr = (tr + 1) % numRows;
                while (tr != cursorRow && ((!allowBusy && cells[tr][tc].isBusy()) || (!allowMoving && cells[tr][tc].isMoving()) || cells[tr][tc].isStarted()))
                    tr = (tr + 1) % numRows;
            }
            if ((keys & 1) != 0)
            {
                tr = (tr - 1 + numRows) % numRows;
                while (tr != cursorRow && ((!allowBusy && cells[tr][tc].isBusy()) || (!allowMoving && cells[tr][tc].isMoving()) || cells[tr][tc].isStarted()))
                    tr = (tr - 1 + numRows) % numRows;
            }
            if ((keys & 8) != 0)
            {
                tc = (tc + 1) % numCols;
                while (tc != cursorCol && ((!allowBusy && cells[tr][tc].isBusy()) || (!allowMoving && cells[tr][tc].isMoving()) || cells[tr][tc].isStarted()))
                    tc = (tc + 1) % numCols;
            }
            if ((keys & 4) != 0)
            {
                tc = (tc - 1 + numCols) % numCols;
                while (tc != cursorCol && ((!allowBusy && cells[tr][tc].isBusy()) || (!allowMoving && cells[tr][tc].isMoving()) || cells[tr][tc].isStarted()))
                    tc = (tc - 1 + numCols) % numCols;
            }
            cursorRow = tr;
            cursorCol = tc;
        }
    }

    public static void removeNeighbors(int row, int col)
    {
        int n = 0;
        for (int i = -1; i < 2; i++)
        {
            for (int j = -1; j < 2; j++)
            {
                int r = row + i;
                int c = col + j;
                if (r < 0 || r >= numRows || c < 0 || c >= numCols)
                    continue;
                if (cells[r][c].isStarted())
                    continue;
                if (cells[r][c].isMode1())
                    continue;
                if (cells[r][c].isMode4())
                    continue;
                if (cells[r][c].isMode3())
                    continue;
                if (Config.hasFlag(4194304))
                    Battle.updateSlotsByType(0, cells[r][c].getFirstSlot(), 1);
                cells[r][c].startIntro(false, 0);
                n++;
            }
        }
        int bonus = n >= 8 ? 1000 : n * 100;
        HudState.addScore(bonus, false);
        String label = Screen.getText(88);
        HudState.pushEntry(Screen.format(label, new String[]
        {
            bonus + ""
        }), 2000, getCursorY(), HudState.labelY, 2);
        if (Config.hasFlag(4194304))
            Battle.updateSlotsByType(1, 7, 1);
        Hud.addStat(9, 1);
        setPhase(3);
        if (Config.mode == 5)
            HudState.setSpecialPending(3, true);
    }

    private static void showPath(int r1, int c1, int r2, int c2)
    {
        // Effects on the target cell's screen position
        int sx = cells[r2][c2].screenX();
        int sy = cells[r2][c2].screenY();
        EffectPool.spawnEffectAt(1, sx, sy, 20, 1);
        EffectPool.spawnEffectAt(1, sx, sy, 21, 2);

        int row = r1;
        int col = c1;

        while (row != r2 || col != c2)
        {
            // One step toward the target on each axis
            int dr = r2 - row;
            int dc = c2 - col;

            if (dr != 0)
                dr /= Math.abs(dr);
            if (dc != 0)
                dc /= Math.abs(dc);

            // Cell that carries the effect and the two effect frames
            int row2 = 0;
            int col2 = 0;
            int arrowFrame = -1;
            int effectFrame = -1;

            if (dr == 0 && dc != 0)
            {
                row2 = row;
                col2 = dc > 0 ? col : col - 1;
                arrowFrame = 19;
                effectFrame = 18;
            }
            else if (dr != 0 && dc == 0)
            {
                row2 = dr > 0 ? row : row - 1;
                col2 = col;
                arrowFrame = 17;
                effectFrame = 16;
            }
            else if ((dr == 1 && dc == -1) || (dr == -1 && dc == 1))
            {
                if (dr == 1 && dc == -1)
                {
                    row2 = row + 1;
                    col2 = col - 1;
                }
                else
                {
                    row2 = row;
                    col2 = col;
                }
                arrowFrame = 15;
                effectFrame = 14;
            }
            else if ((dr == 1 && dc == 1) || (dr == -1 && dc == -1))
            {
                if (dr == 1 && dc == 1)
                {
                    row2 = row;
                    col2 = col;
                }
                else
                {
                    row2 = row - 1;
                    col2 = col - 1;
                }
                arrowFrame = 13;
                effectFrame = 12;
            }

            sx = cells[row2][col2].screenX();
            sy = cells[row2][col2].screenY();
            EffectPool.spawnEffectAt(1, sx, sy, effectFrame, 1);
            EffectPool.spawnEffectAt(1, sx, sy, arrowFrame, 2);

            row += dr;
            col += dc;
        }
    }

    private static boolean popMatches()
    {
        boolean popped = false;
        if (applyMatches(false, false, true))
        {
            // ----- Pop matched cells in rings growing outward from the cursor
            int sr = cursorRow;
            int sc = cursorCol;
            int maxR = Math.max(numRows, numCols);

            for (int dist = 0; dist < maxR; dist++)
            {
                if (0 <= sc - dist)
                {
                    int col = sc - dist;
                    for (int row = sr - dist; row <= sr + dist; row++)
                    {
                        if (0 <= row && row < numRows && (cellMatch[row][col] & 1) != 0)
                        {
                            if (!cells[row][col].isStarted())
                            {
                                popCell(row, col);
                            }
                        }
                    }
                }

                if (0 <= sr - dist)
                {
                    int row = sr - dist;
                    for (int col = sc - dist; col <= sc + dist; col++)
                    {
                        if (0 <= col && col < numCols && (cellMatch[row][col] & 1) != 0)
                        {
                            if (!cells[row][col].isStarted())
                            {
                                popCell(row, col);
                            }
                        }
                    }
                }

                if (sc + dist < numCols)
                {
                    int col = sc + dist;
                    for (int row = sr - dist; row <= sr + dist; row++)
                    {
                        if (0 <= row && row < numRows && (cellMatch[row][col] & 1) != 0)
                        {
                            if (!cells[row][col].isStarted())
                            {
                                popCell(row, col);
                            }
                        }
                    }
                }

                if (sr + dist < numRows)
                {
                    int row = sr + dist;
                    for (int col = sc - dist; col <= sc + dist; col++)
                    {
                        if (0 <= col && col < numCols && (cellMatch[row][col] & 1) != 0)
                        {
                            if (!cells[row][col].isStarted())
                            {
                                popCell(row, col);
                            }
                        }
                    }
                }
            }
            popped = true;
        }
        if (popped)
        {
            setPhase(3);
            return true;
        }
        return false;
    }

    private static void popCell(int row, int col)
    {
        int tileType = cells[row][col].getFirstSlot();
        cells[row][col].startIntro(false, 0);
        int delay = 175;
        if (col - 1 >= 0)
            flagConnected(row, col - 1, tileType, delay);
        if (row - 1 >= 0)
            flagConnected(row - 1, col, tileType, delay);
        if (col + 1 < numCols)
            flagConnected(row, col + 1, tileType, delay);
        if (row + 1 < numRows)
            flagConnected(row + 1, col, tileType, delay);
    }

    private static void flagConnected(int row, int col, int tileType, int delay)
    {
        // Stop if the cell was already started with a shorter delay
        if (cells[row][col].isStarted() && cells[row][col].getIntroTime() < delay)
            return;
        // Skip if the cell doesn't match the tile type
        if (cells[row][col].getFirstSlot() != tileType)
            return;
        // Only cells marked as matched
        if ((cellMatch[row][col] & 1) == 0)
            return;

        cells[row][col].startIntro(false, delay);

        int nextDelay = delay + 175;
        if (col - 1 >= 0)
            flagConnected(row, col - 1, tileType, nextDelay);
        if (row - 1 >= 0)
            flagConnected(row - 1, col, tileType, nextDelay);
        if (col + 1 < numCols)
            flagConnected(row, col + 1, tileType, nextDelay);
        if (row + 1 < numRows)
            flagConnected(row + 1, col, tileType, nextDelay);
    }

    private static void updateCells()
    {
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                if (cells[r][c].isShowResult())
                    cells[r][c].clearShowResult();
            }
        }
    }

    private static void spreadSpin(int row, int col, int delay)
    {
        if (cells[row][col].isStarted()
                || (cells[row][col].isSpinning() && cells[row][col].spinRemaining() <= delay))
            return;
        cells[row][col].startSpin(delay);
        if (col - 1 >= 0)
            spreadSpin(row, col - 1, delay + 200);
        if (row - 1 >= 0)
            spreadSpin(row - 1, col, delay + 200);
        if (col + 1 < numCols)
            spreadSpin(row, col + 1, delay + 200);
        if (row + 1 < numRows)
            spreadSpin(row + 1, col, delay + 200);
    }

    public static boolean isLoading()
    {
        return loading;
    }

    public static void finishSelection()
    {
        // If dragging, drop the held cell in place and release drag state
        if (dragging)
        {
            PuzzleBoard cell = cells[cursorRow][cursorCol];
            cell.cancelQueued(0);
            cell.finishMove();
            cell.setAutoFlag(true);
            cell.setSide(false, true, true);
            dragging = false;
        }
        // Clear one random cell that is not mode 1
        pickRandomCell(false);
        setPhase(6);
        moveCheckTime = 2000;
        if (!InfoDialog.hasFlag(256) && Config.mode == 1)
        {
            enqueue(256);
            InfoDialog.setFlag(256);
        }
    }

    private static int countLocked()
    {
        int n = 0;
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                if (cells[r][c].isMode1())
                    n++;
            }
        }
        return n;
    }

    private static int countFlagged()
    {
        int n = 0;
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                if (cells[r][c].isMode4())
                    n++;
            }
        }
        return n;
    }

    private static int pickRandomCell(boolean isLocked)
    {
        int cnt = countLocked();

        if (isLocked)
        {
            // ----- Pick one of the mode 1 cells
            if (cnt > 0)
            {
                int pick = FrameLoader.random(cnt);
                int idx = 0;
                for (int r = 0; r < numRows; r++)
                {
                    for (int c = 0; c < numCols; c++)
                    {
                        if (!cells[r][c].isMode1())
                            continue;
                        if (pick == idx)
                        {
                            cells[r][c].startIntro(false, 0);
                            return r * numRows + c;
                        }
                        idx++;
                    }
                }
            }
        }
        else
        {
            // ----- Pick one of the other cells; special tiles become mode 1
            if (cnt < numRows * numCols)
            {
                int pick = FrameLoader.random(numRows * numCols - cnt);
                int idx = 0;
                for (int r = 0; r < numRows; r++)
                {
                    for (int c = 0; c < numCols; c++)
                    {
                        if (cells[r][c].isMode1())
                            continue;
                        if (pick == idx)
                        {
                            if ((cells[r][c].getMode() == 2)
                                    || (cells[r][c].getMode() == 4)
                                    || (cells[r][c].getMode() == 3))
                            {
                                cells[r][c].setup(1, false, 6, false, null);
                            }
                            cells[r][c].startIntro(false, 0);
                            return r * numRows + c;
                        }
                        idx++;
                    }
                }
            }
        }
        return -1;
    }

    private static boolean hasAvailableMove(boolean allowMoving, boolean allowBusy)
    {
        updateFlags(true, true);
        // Try every slot of every playable cell for a possible match
        for (int col = 0; col < numCols; col++)
        {
            for (int row = 0; row < numRows; row++)
            {
                if (!cells[row][col].isPlayable())
                    continue;
                int dirs = Config.hasFlag(1) ? 6 : 5;
                for (int dir = 1; dir < dirs; dir++)
                {
                    if (markGroup(row, col, cells[row][col].getSlot(dir)) != 0)
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean applyMatches(boolean allowMoving, boolean allowBusy, boolean score)
    {
        updateFlags(allowMoving, allowBusy);

        boolean success = false;
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                int count;
                if ((count = markGroup(r, c, -1)) == 0)
                    continue;
                success = true;

                if (!score)
                    continue;

                if (Config.hasFlag(4194304))
                {
                    if (cells[r][c].getMode() == 0)
                    {
                        Battle.updateSlotsByType(0, cells[r][c].getFirstSlot(), count);
                        Battle.updateSlotsByType(7, cells[r][c].getFirstSlot(), count);
                        Battle.updateSlotsByType(6, cells[r][c].getFirstSlot(), count);
                    }
                    else if (cells[r][c].getMode() == 2)
                    {
                        Battle.updateSlotsByType(1, 7, count);
                    }
                    else if (cells[r][c].getMode() == 3)
                    {
                        Battle.updateSlotsByType(2, 8, count);
                    }
                }

                // ----- Statistics
                Hud.addStat(cells[r][c].getFirstSlot(), count);
                Hud.addStat(19, Hud.stats[19][1] + 1);
                if (Config.mode == 0)
                    Hud.addStat(24, HudState.getTimeLeft(false));

                // ----- Score, time and combo
                if (Config.hasFlag(2097152))
                {
                    int tileType = cells[r][c].getFirstSlot();
                    int baseScore = count <= Config.baseMatchSize
                            ? 5
                            : 5 + 5 * (count - Config.baseMatchSize);
                    int bonusTime = 0;
                    int combo = baseScore * 10;
                    String comboStr = Screen.format(Screen.getText(88), new String[]
                    {
                        combo + ""
                    });

                    // ----- Speed bonus time, smaller as time passes
                    if (Config.hasFlag(524288))
                    {
                        int rate;
                        if (HudState.elapsed > Config.speedBonusTime)
                            rate = 50;
                        else
                            rate = Math.max(Config.speedBonus * (Config.speedBonusTime - HudState.elapsed) / Config.speedBonusTime, 50);
                        bonusTime = Math.min(10000, baseScore * rate);
                    }

                    // ----- Combo chain
                    if (Config.hasFlag(65536))
                    {
                        int multiplier;
                        if (HudState.comboActive
                                && (!Config.hasFlag(262144) || HudState.comboColor == tileType))
                        {
                            HudState.comboCount++;
                            HudState.comboCount = Math.min(9, HudState.comboCount);
                            HudState.comboTimeLeft = Config.comboTime;
                            HudState.initTimer();
                            if (HudState.comboCount > 1)
                            {
                                if (Config.hasFlag(4194304))
                                {
                                    Battle.updateSlotsByType(3, HudState.comboColor, HudState.comboCount);
                                }
                            }
                            multiplier = HudState.comboCount;
                        }
                        else if (HudState.comboAllowed)
                        {
                            HudState.comboActive = true;
                            HudState.comboColor = tileType;
                            HudState.comboTimeLeft = Config.comboTime;
                            HudState.comboCount = 1;
                            HudState.initTimer();
                            multiplier = HudState.comboCount;
                        }
                        else
                        {
                            multiplier = 1;
                        }

                        if (multiplier > 1)
                        {
                            comboStr += "  X " + multiplier;
                            combo *= multiplier;
                            bonusTime *= multiplier;
                            Hud.addStat(21, multiplier);
                        }

                        if (multiplier == 1 && Config.mode == 3
                                && HudState.comboY > 2 * fontS.getHeight())
                            HudState.pushEntry(Screen.getText(111), 500000, 0, 0, 0);
                    }

                    // ----- Add time and score, push HUD popup
                    HudState.addTime(bonusTime, false);
                    HudState.addScore(combo, true);
                    HudState.pushEntry(comboStr, 2000, getCursorY(), HudState.labelY, 2);
                }

                // ----- Large matches request special tiles
                if (Config.hasFlag(8388608))
                {
                    if (Config.mode == 0)
                    {
                        if (Config.hasFlag(4194304) && count >= 6)
                            HudState.setSpecialPending(4, true);
                        else if (count >= 5 && cells[r][c].getFirstSlot() < 3)
                            HudState.setSpecialPending(2, true);
                        else if (count >= 5)
                            HudState.setSpecialPending(3, true);
                    }
                    else if (Config.mode == 1)
                    {
                        if (count >= 8)
                        {
                            HudState.setSpecialPending(4, true);
                            HudState.setSpecialPending(2, true);
                            HudState.setSpecialPending(3, true);
                        }
                        else if (count >= 7)
                        {
                            if (Battle.getWantedSpecial() == 2)
                                HudState.setSpecialPending(2, true);
                            else
                                HudState.setSpecialPending(3, true);
                            if ((countFlagged() < countLocked() && HudState.getScoreSinceSpecial(4) >= 0)
                                    || (countFlagged() == countLocked() && HudState.getScoreSinceSpecial(4) >= 2500)
                                    || (countFlagged() > countLocked() && HudState.getScoreSinceSpecial(4) >= 2500 + 2500
                                    * (countFlagged() - countLocked())))
                                HudState.setSpecialPending(4, true);
                        }
                        else if (count >= 6)
                        {
                            if (Battle.getWantedSpecial() == 2)
                                HudState.setSpecialPending(2, true);
                            else
                                HudState.setSpecialPending(3, true);
                            if ((countFlagged() < countLocked() && HudState.getScoreSinceSpecial(4) >= 1500)
                                    || (countFlagged() == countLocked() && HudState.getScoreSinceSpecial(4) >= 5500)
                                    || (countFlagged() > countLocked() && HudState.getScoreSinceSpecial(4) >= 5500 + 5500
                                    * (countFlagged() - countLocked())))
                                HudState.setSpecialPending(4, true);
                        }
                        else if (count >= 5)
                        {
                            int slotType = Battle.getWantedSpecial();
                            if (slotType == 2)
                                HudState.setSpecialPending(2, true);
                            else if (slotType == 3)
                                HudState.setSpecialPending(3, true);
                            else if ((countFlagged() < countLocked() && HudState.getScoreSinceSpecial(4) >= 3000)
                                    || (countFlagged() == countLocked() && HudState.getScoreSinceSpecial(4) >= 8000)
                                    || (countFlagged() > countLocked() && HudState.getScoreSinceSpecial(4) >= 10500 + 10500
                                    * (countFlagged() - countLocked())))
                                HudState.setSpecialPending(4, true);
                            else if (HudState.getScoreSinceSpecial(2) >= 4000)
                                HudState.setSpecialPending(2, true);
                            else if (HudState.getScoreSinceSpecial(3) >= 3000)
                                HudState.setSpecialPending(3, true);
                        }
                        else if (count >= 4)
                        {
                            int slotType = Battle.getWantedSpecial();
                            if (slotType == 2 && HudState.getScoreSinceSpecial(2) >= 4000)
                                HudState.setSpecialPending(2, true);
                            else if (slotType == 3 && HudState.getScoreSinceSpecial(3) >= 3000)
                                HudState.setSpecialPending(3, true);
                            else if ((countFlagged() < countLocked() && HudState.getScoreSinceSpecial(4) >= 5500)
                                    || (countFlagged() == countLocked() && HudState.getScoreSinceSpecial(4) >= 15500)
                                    || (countFlagged() > countLocked() && HudState.getScoreSinceSpecial(4) >= 20500 + 20500
                                    * (countFlagged() - countLocked())))
                                HudState.setSpecialPending(4, true);
                        }
                    }
                }

                // ----- Tutorial page after the first match
                if (!InfoDialog.hasFlag(8) && !Config.hasFlag(16777216))
                {
                    enqueue(8);
                    InfoDialog.setFlag(8);
                }
            }
        }
        return success;
    }

    private static void updateFlags(boolean allowMoving, boolean allowBusy)
    {
        // ----- Reset match flags and mark cells that can't take part in a match
        for (int row = 0; row < numRows; row++)
        {
            for (int col = 0; col < numCols; col++)
            {
                cellMatch[row][col] = (byte)(cellMatch[row][col] & ~1);
                cellMatch[row][col] = (byte)(cellMatch[row][col] & ~32);
                if ((cells[row][col].isMoving() && !allowMoving)
                        || (cells[row][col].isBusy() && !allowBusy)
                        || cells[row][col].isMode1()
                        || cells[row][col].isStarted())
                {
                    cellMatch[row][col] = (byte)(cellMatch[row][col] | 32);
                }
            }
        }
    }

    private static int markGroup(int row, int col, int forcedType)
    {
        boolean matchGroups = Config.hasFlag(64);
        boolean needLine = Config.hasFlag(128) || Config.hasFlag(256) || Config.hasFlag(512);
        int lineLength = 3;
        if (needLine)
        {
            if (Config.hasFlag(256))
                lineLength = 4;
            else if (Config.hasFlag(512))
                lineLength = 5;
        }
        int matchSize = 3;
        if (Config.hasFlag(1024))
            matchSize = 4;
        else if (Config.hasFlag(2048))
            matchSize = 5;
        else if (Config.hasFlag(4096))
            matchSize = 6;

        // ----- Clear the scratch flags
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                cellMatch[r][c] = (byte)(cellMatch[r][c] & ~8);
                cellMatch[r][c] = (byte)(cellMatch[r][c] & ~4);
                cellMatch[r][c] = (byte)(cellMatch[r][c] & ~2);
            }
        }

        PuzzleBoard cell = cells[row][col];
        if ((cellMatch[row][col] & 32) != 0 || (cellMatch[row][col] & 1) != 0)
            return 0;

        int slot = cell.getFirstSlot();
        if (forcedType != -1)
            slot = forcedType;
        int r = row;
        int c = col;

        // ----- Run along the first index
        while (r - 1 >= 0 && cells[r - 1][c].getFirstSlot() == slot
                && (cellMatch[r - 1][c] & 1) == 0 && (cellMatch[r - 1][c] & 32) == 0)
        {
            r--;
        }

        int vRun = 1;
        while (r + 1 == row || (r + 1 < numRows && cells[r + 1][c].getFirstSlot() == slot
                && (cellMatch[r + 1][c] & 1) == 0 && (cellMatch[r + 1][c] & 32) == 0))
        {
            r++;
            vRun++;
        }

        if (!needLine || vRun >= lineLength)
        {
            if (needLine || vRun >= matchSize)
            {
                int run = vRun;
                int top = r;
                int bottom = r - run;
                for (int ri = top; ri > bottom; ri--)
                {
                    cellMatch[ri][c] = (byte)(cellMatch[ri][c] | 4);
                }
            }
        }

        // ----- Run along the second index
        r = row;
        c = col;
        while (c - 1 >= 0 && cells[r][c - 1].getFirstSlot() == slot
                && (cellMatch[r][c - 1] & 1) == 0 && (cellMatch[r][c - 1] & 32) == 0)
        {
            c--;
        }

        int hRun = 1;
        while (c + 1 == col || (c + 1 < numCols && cells[r][c + 1].getFirstSlot() == slot
                && (cellMatch[r][c + 1] & 1) == 0 && (cellMatch[r][c + 1] & 32) == 0))
        {
            c++;
            hRun++;
        }

        if (!needLine || hRun >= lineLength)
        {
            if (needLine || hRun >= matchSize)
            {
                int run = hRun;
                int right = c;
                int left = c - run;
                for (int ci = right; ci > left; ci--)
                {
                    cellMatch[r][ci] = (byte)(cellMatch[r][ci] | 4);
                }
            }
        }

        // ----- Flood fill over connected cells of the same colour; see countGroup
        if (matchGroups)
        {
            groupHasLine = (cellMatch[row][col] & 4) != 0;
            cellMatch[row][col] = (byte)(cellMatch[row][col] | 8);
            int groupSize = 1;
            if (col - 1 >= 0)
                groupSize += countGroup(row, col - 1, slot);
            if (row - 1 >= 0)
                groupSize += countGroup(row - 1, col, slot);
            if (col + 1 < numCols)
                groupSize += countGroup(row, col + 1, slot);
            if (row + 1 < numRows)
                groupSize += countGroup(row + 1, col, slot);
            if (needLine && groupSize >= matchSize && groupHasLine)
                cellMatch[row][col] = (byte)(cellMatch[row][col] | 2);
            else if (!needLine && groupSize >= matchSize)
                cellMatch[row][col] = (byte)(cellMatch[row][col] | 2);
        }

        boolean matched = (cellMatch[row][col] & 4) != 0 || (cellMatch[row][col] & 2) != 0;
        int count = 0;
        if (matched)
        {
            for (int r2 = 0; r2 < numRows; r2++)
            {
                for (int c2 = 0; c2 < numCols; c2++)
                {
                    if ((cellMatch[row][col] & 4) != 0 && (cellMatch[r2][c2] & 4) != 0)
                    {
                        cellMatch[r2][c2] = (byte)(cellMatch[r2][c2] | 1);
                        count++;
                    }
                    else if ((cellMatch[row][col] & 2) != 0 && (cellMatch[r2][c2] & 2) != 0)
                    {
                        cellMatch[r2][c2] = (byte)(cellMatch[r2][c2] | 1);
                        count++;
                    }
                }
            }
        }

        return count;
    }

    private static int countGroup(int row, int col, int type)
    {
        if (cells[row][col].getFirstSlot() == type
                && ((cellMatch[row][col] & 1) == 0)
                && ((cellMatch[row][col] & 8) == 0)
                && ((cellMatch[row][col] & 32) == 0))
        {
            if (!groupHasLine)
                groupHasLine = (cellMatch[row][col] & 4) != 0;

            int count = 1;
            cellMatch[row][col] = (byte)(cellMatch[row][col] | 8);
            cellMatch[row][col] = (byte)(cellMatch[row][col] | 2);
            if (col - 1 >= 0)
                count += countGroup(row, col - 1, type);
            if (row - 1 >= 0)
                count += countGroup(row - 1, col, type);
            if (col + 1 < numCols)
                count += countGroup(row, col + 1, type);
            if (row + 1 < numRows)
                count += countGroup(row + 1, col, type);
            return count;
        }

        cellMatch[row][col] = (byte)(cellMatch[row][col] | 8);
        return 0;
    }

    private static void setPhase(int s)
    {
        phase = s;
        clearInput();
        if (!loading)
            setupScreen();
        phaseTime = 0;
        if (s == 0)
        {
            // ----- Back to idle: record and clear the bonus score
            Hud.addStat(20, HudState.bonusScore);
            HudState.bonusScore = 0;
        }
    }

    public static int update(int dt)
    {
        if (dirtyLayout)
        {
            setupScreen();
            dirtyLayout = false;
        }

        // ----- Pending command key
        if (pendingKeyCode != -1)
        {
            int key = pendingKeyCode;
            clearInput();

            if (key == 9)
                return 11;

            if (key == 14)
            {
                setPhase(-1);
                InfoDialog.setFlag(1);
                Hud.save();
                return 16;
            }
        }

        // ----- Run the logic once at least 10 ms have built up, at most 250 ms at a time
        accumulator += dt;

        phaseTime += dt;
        if (accumulator < 10)
            return -1;

        int frameGap = accumulator;

        if (frameGap > 250)
            frameGap = 250;
        accumulator = 0;
        worldTime = (worldTime + frameGap) % 100000;

        if (phase == 0)
        {
            // ----- Show queued tutorial pages first
            if (queue[0] != -1)
            {
                InfoDialog.showMessage(queue[0]);
                dequeue(0);
                return 13;
            }

            // ----- Look for the first achievement that has just been reached
            if (achievementsDue)
            {
                int idx = -1;
                for (int i = 0; i < 56; i++)
                {
                    if (Hud.progress[i] < 100)
                    {
                        if (i == 0)
                            Hud.progress[i] = Hud.getStat(17) / 50;
                        if (i == 1)
                            Hud.progress[i] = Hud.getStat(17) / 100;
                        if (i == 2)
                            Hud.progress[i] = Hud.getStat(17) / 250;
                        if (i == 3)
                            Hud.progress[i] = Hud.getStat(17) / 500;
                        if (i == 4)
                            Hud.progress[i] = Hud.getStat(18) / 100;
                        if (i == 5)
                            Hud.progress[i] = Hud.getStat(18) / 250;
                        if (i == 6)
                            Hud.progress[i] = Hud.getStat(18) / 400;
                        if (i == 7)
                            Hud.progress[i] = Hud.getStat(18) / 800;
                        if (i == 8)
                            Hud.progress[i] = Hud.getStat(14) / 18;
                        if (i == 9)
                            Hud.progress[i] = Hud.getStat(14) / 72;
                        if (i == 10)
                            Hud.progress[i] = Hud.getStat(14) / 300;
                        if (i == 11)
                            Hud.progress[i] = Hud.getStat(9) * 100 / 5;
                        if (i == 12)
                            Hud.progress[i] = Hud.getStat(9) * 100 / 25;
                        if (i == 13)
                            Hud.progress[i] = Hud.getStat(9) * 100 / 100;
                        if (i == 14)
                            Hud.progress[i] = Hud.getStat(10) * 100 / 5;
                        if (i == 15)
                            Hud.progress[i] = Hud.getStat(10) * 100 / 25;
                        if (i == 16)
                            Hud.progress[i] = Hud.getStat(10) * 100 / 100;
                        if (i == 17)
                            Hud.progress[i] = Hud.getStat(11) * 100 / 5;
                        if (i == 18)
                            Hud.progress[i] = Hud.getStat(11) * 100 / 25;
                        if (i == 19)
                            Hud.progress[i] = Hud.getStat(11) * 100 / 100;
                        if (i == 20)
                            Hud.progress[i] = (Hud.getStat(22) <= 3000) ? 100 : 0;
                        if (i == 21)
                            Hud.progress[i] = (Hud.getStat(22) <= 1250) ? 100 : 0;
                        if (i == 22)
                            Hud.progress[i] = (Hud.getStat(23) <= 1000) ? 100 : 0;
                        if (i == 23)
                            Hud.progress[i] = (Hud.getStat(24) <= 1000) ? 100 : 0;
                        if (i == 24)
                            Hud.progress[i] = Hud.getStat(19) * 100 / 50;
                        if (i == 25)
                            Hud.progress[i] = Hud.getStat(19) * 100 / 100;
                        if (i == 26)
                            Hud.progress[i] = Hud.getStat(19) * 100 / 200;
                        if (i == 27)
                            Hud.progress[i] = Hud.getStat(19) * 100 / 400;
                        if (i == 28)
                            Hud.progress[i] = Hud.getStat(0) * 100 / 100;
                        if (i == 29)
                            Hud.progress[i] = Hud.getStat(0) * 100 / 1000;
                        if (i == 30)
                            Hud.progress[i] = Hud.getStat(0) * 100 / 10000;
                        if (i == 31)
                            Hud.progress[i] = Hud.getStat(1) * 100 / 100;
                        if (i == 32)
                            Hud.progress[i] = Hud.getStat(1) * 100 / 1000;
                        if (i == 33)
                            Hud.progress[i] = Hud.getStat(1) * 100 / 10000;
                        if (i == 34)
                            Hud.progress[i] = Hud.getStat(2) * 100 / 100;
                        if (i == 35)
                            Hud.progress[i] = Hud.getStat(2) * 100 / 1000;
                        if (i == 36)
                            Hud.progress[i] = Hud.getStat(2) * 100 / 10000;
                        if (i == 37)
                            Hud.progress[i] = Hud.getStat(3) * 100 / 100;
                        if (i == 38)
                            Hud.progress[i] = Hud.getStat(3) * 100 / 1000;
                        if (i == 39)
                            Hud.progress[i] = Hud.getStat(3) * 100 / 10000;
                        if (i == 40)
                            Hud.progress[i] = Hud.getStat(4) * 100 / 100;
                        if (i == 41)
                            Hud.progress[i] = Hud.getStat(4) * 100 / 1000;
                        if (i == 42)
                            Hud.progress[i] = Hud.getStat(4) * 100 / 10000;
                        if (i == 43)
                            Hud.progress[i] = Hud.getStat(5) * 100 / 100;
                        if (i == 44)
                            Hud.progress[i] = Hud.getStat(5) * 100 / 1000;
                        if (i == 45)
                            Hud.progress[i] = Hud.getStat(5) * 100 / 10000;
                        if (i == 46)
                            Hud.progress[i] = Hud.getStat(12) / 5000;
                        if (i == 47)
                            Hud.progress[i] = Hud.getStat(12) / 20000;
                        if (i == 48)
                            Hud.progress[i] = Hud.getStat(13) / 5000;
                        if (i == 49)
                            Hud.progress[i] = Hud.getStat(13) / 20000;
                        if (i == 50)
                            Hud.progress[i] = Hud.getStat(20) / 5;
                        if (i == 51)
                            Hud.progress[i] = Hud.getStat(20) / 20;
                        if (i == 52)
                            Hud.progress[i] = Hud.getStat(20) / 50;
                        if (i == 53)
                            Hud.progress[i] = Hud.getStat(21) * 100 / 3;
                        if (i == 54)
                            Hud.progress[i] = Hud.getStat(21) * 100 / 5;
                        if (i == 55)
                            Hud.progress[i] = Hud.getStat(21) * 100 / 9;
                        if (Hud.progress[i] >= 100)
                        {
                            idx = i;
                            break;
                        }
                    }
                }
                if (idx >= 0)
                {
                    setPhase(8);
                    String txt = Hud.getAchievementTitle(idx);
                    HudState.pushEntry(txt, 1500, -1, -1, 0);
                    if (Hud.achievementLog.length() > 1)
                        Hud.achievementLog = Hud.achievementLog + "\\n";
                    Hud.achievementLog = Hud.achievementLog + txt;
                    Hud.achievementCount++;
                    newAchievement = true;
                    return -1;
                }
                achievementsDue = false;
            }

            // ----- A finished round awards points
            if (Config.hasFlag(4194304) && Battle.nextRoundIfDone())
            {
                if (!Config.hasFlag(16777216))
                {
                    int extra = 100 * (Battle.getRound() - 1);

                    String txt = Screen.getText(88);

                    txt = Screen.format(txt, new String[]
                    {
                        extra + ""
                    });
                    HudState.pushEntry(txt, 2000, getCursorY(), HudState.labelY, 2);
                    HudState.addScore(extra, false);
                    setPhase(7);
                    HudState.pushEntry(Screen.format(Screen.getText(89), new String[]
                    {
                        "" + Battle.getRound()
                    }), 1000, -1, -1, 3);
                }
            }

            handleInput(keyPressed, true, true);

            // ----- Release the held tile as soon as it forms a match
            if (!Config.hasFlag(1) && Config.hasFlag(4))
            {
                int r = cursorRow;
                int c = cursorCol;
                PuzzleBoard cell = cells[r][c];
                if (dragging && cell.differsFromSnapshot() && !cell.isBusy())
                {
                    if (applyMatches(true, true, false))
                    {
                        handleInput(16, false, false);
                    }
                    else
                    {
                        cell.setAutoFlag(true);
                    }
                }
            }
        }
        else if (phase == 10)
        {
            if (queue[0] != -1)
            {
                InfoDialog.showMessage(queue[0]);
                dequeue(0);
                return 13;
            }
            Config.mode = 4;
            return 15;
        }
        else if (phase == 11)
        {
            if (queue[0] != -1)
            {
                InfoDialog.showMessage(queue[0]);
                dequeue(0);
                return 13;
            }
            return 16;
        }
        else if (phase == 7)
        {
            // ----- Phase 7: back to play after 1 s
            if (phaseTime >= 1000)
                setPhase(0);
            handleInput(keyPressed, true, true);
        }
        else if (phase == 8)
        {
            // ----- Phase 8: back to play after 1.5 s
            if (phaseTime >= 1500)
                setPhase(0);
            handleInput(keyPressed, true, true);
        }
        else if (phase == 2)
        {
            // ----- Phase 2: wait until no cell is moving or busy
            if (!hasBusyCells())
            {
                setPhase(0);
                activateAll();
            }
            if (!Config.hasFlag(16777216))
                handleInput(keyPressed, true, true);
        }
        else if (phase == 6)
        {
            // ----- Phase 6: refill once the cleared cells are done
            if (!hasPending(false))
            {
                dropCells(false, true);
                setPhase(5);
            }
            handleInput(keyPressed, true, true);
        }
        else if (phase == 3)
        {
            // ----- Phase 3: wait for cleared cells to finish
            updateCells();
            if (!hasPending(false))
            {
                if (Config.mode == 2 || Config.mode == 3)
                {
                    setPhase(0);
                    if (Config.mode == 3)
                    {
                        cursorRow = 1;
                        cursorCol = 1;
                    }
                }
                else
                {
                    setPhase(4);
                }
            }
            if (!Config.hasFlag(16777216))
                handleInput(keyPressed, true, true);
        }
        else if (phase == 4)
        {
            // ----- Phase 4: let tiles fall into the gaps
            dropCells(true, false);
            setPhase(5);
            HudState.comboAllowed = false;
            if (!Config.hasFlag(16777216))
                handleInput(keyPressed, true, true);
        }
        else if (phase == 5)
        {
            // ----- Phase 5: once everything settled, look for new matches
            if (!hasBusyCells())
            {
                activateAll();
                setPhase(1);
            }
            if (!Config.hasFlag(16777216))
                handleInput(keyPressed, true, true);
        }
        else if (phase == 1)
        {
            // ----- Phase 1: after 200 ms, pop matches or go back to play
            if (phaseTime > 200)
            {
                if (!popMatches())
                    setPhase(0);
            }
            if (!Config.hasFlag(16777216))
                handleInput(keyPressed, true, true);
        }
        else if (phase == 9)
        {
            // ----- Phase 9: end of the session after 3 s
            if (phaseTime > 3000)
            {
                setPhase(-1);
                if (!Config.hasFlag(16777216))
                    return 14;
                // ----- Advance to the next mode of the sequence
                else if (Config.mode == 2)
                {
                    Config.mode = 3;
                    return 15;
                }
                else if (Config.mode == 3)
                {
                    Config.mode = 4;
                    return 15;
                }
                else if (Config.mode == 4)
                {
                    Config.mode = 5;
                    return 15;
                }
                else if (Config.mode == 5)
                {
                    Config.mode = 6;
                    return 15;
                }
                else if (Config.mode == 6)
                {
                    InfoDialog.setFlag(1);
                    Hud.save();
                    setPhase(11);
                    enqueue(16384);
                }
            }
        }

        // ----- Flash overlay
        if (flashOn)
        {
            flashTime += frameGap;
            if (flashTime >= flashDuration)
                flashOn = false;
        }

        advanceTime(frameGap);

        sortDrawOrder();

        // ----- The clock runs down
        if (Config.hasFlag(32768) && HudState.isIdle())
        {
            if (queue[0] == -1)
                HudState.addTime(-frameGap, false);
            if (HudState.getTimeLeft(true) < 5 && !InfoDialog.hasFlag(128)
                    && !Config.hasFlag(16777216))
            {
                enqueue(128);
                InfoDialog.setFlag(128);
            }
        }

        if (Config.hasFlag(4194304))
            Battle.update(frameGap);

        if (HudState.pendingBonus != 0)
        {
            HudState.bonusTimer += frameGap;
            if (HudState.bonusTimer > HudState.bonusDuration)
                HudState.pendingBonus = 0;
        }

        if (HudState.comboEndShown)
        {
            HudState.comboEndTicks += frameGap;
            if (HudState.comboEndTicks > HudState.comboEndDuration)
                HudState.comboEndShown = false;
        }

        if (HudState.timerRunning)
        {
            HudState.stepTicks += frameGap;
            if (HudState.stepTicks > HudState.stepDuration)
                HudState.timerRunning = false;
        }

        // ----- Combo timer
        if (HudState.comboTimeLeft > 0)
        {
            if (Config.hasFlag(131072))
            {
                if (HudState.isIdle())
                {
                    HudState.comboTimeLeft -= frameGap;

                    if (Config.mode == 3)
                        HudState.comboTimeLeft = Math.max(2000, HudState.comboTimeLeft);
                }
            }

            if (HudState.comboTimeLeft <= 0)
            {
                HudState.comboEndShown = true;
                HudState.comboEndTicks = 0;
                HudState.comboEndDuration = 800;
                HudState.endCombo();
            }
        }

        HudState.tickEntries(frameGap);

        // ----- Stat 14 gains 10 whenever the time passes 9 s in a 10 s cycle
        HudState.elapsed += frameGap;
        if ((HudState.elapsed % 10000 >= 9000) && ((HudState.elapsed % 10000) - frameGap < 9000))
            Hud.addStat(14, 10);

        if (Config.hasFlag(16384))
            HudState.special1Timer += frameGap;

        if (HudState.totalScore > 0)
            HudState.totalScore = Math.max(0, HudState.totalScore - frameGap / 2);

        EffectPool.advance(frameGap);

        keyPressed = 0;

        if (HudState.isIdle() && moveCheckTime > 0)
            moveCheckTime -= frameGap;

        // ----- Game-over and goal checks
        if (phase != 9)
        {
            if (Config.hasFlag(16777216))
            {
                if (phase == 0)
                {
                    if (Config.mode == 2 && HudState.score > 0)
                    {
                        setPhase(9);
                        HudState.pushEntry(Screen.getText(93), 3000, -1, -1, 2);
                    }
                    else if (Config.mode == 4 && HudState.score > 0)
                    {
                        setPhase(9);
                        HudState.pushEntry(Screen.getText(93), 3000, -1, -1, 2);
                    }
                    else if (Config.mode == 4
                            && HudState.isIdle() && HudState.getTimeLeft(false) <= 0)
                    {
                        setPhase(10);
                        enqueue(8192);
                    }
                    else if (Config.mode == 3
                            && (!HudState.isComboShown()
                            ? 0
                            : HudState.comboCount) > 1)
                    {
                        setPhase(9);
                        HudState.pushEntry(Screen.getText(93), 3000, -1, -1, 2);
                    }
                    else if (Config.mode == 5
                            && !hasSpecialCells() && HudState.score > 0)
                    {
                        setPhase(9);
                        HudState.pushEntry(Screen.getText(93), 3000, -1, -1, 2);
                    }
                    else if (Config.mode == 6 && Battle.getRound() > 1)
                    {
                        setPhase(9);
                        HudState.pushEntry(Screen.getText(93), 3000, -1, -1, 2);
                    }
                }
            }
            else
            {
                if (Config.hasFlag(32768)
                        && HudState.isIdle() && HudState.getTimeLeft(false) <= 0)
                {
                    setPhase(9);
                    HudState.pushEntry(Screen.getText(90), 3000, -1, -1, 2);
                }
                // ----- Every 6 s check that a move is still possible
                if (Config.hasFlag(4)
                        && HudState.isIdle() && moveCheckTime <= 0)
                {
                    if (!dragging)
                    {
                        moveCheckTime = 6000;
                        if (!hasAvailableMove(true, true) && !hasSpecialCells())
                        {
                            setPhase(9);
                            HudState.pushEntry(Screen.getText(91), 3000, -1, -1, 2);
                        }
                    }
                }
            }
        }

        return -1;
    }

    private static boolean hasSpecialCells()
    {
        boolean found = false;
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
                if (cells[r][c].isMode2() || cells[r][c].isMode3()
                        || cells[r][c].isMode4())
                    found = true;
        }
        return found;
    }

    private static void activateAll()
    {
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                if (cells[r][c].isMode1())
                    continue;
                cells[r][c].start(true, true);
            }
        }
    }

    private static boolean hasPending(boolean a)
    {
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                if (cells[r][c].isStarted() && !cells[r][c].isIntroDone())
                    return true;
            }
        }
        return false;
    }

    public static void paint(Graphics g)
    {
        if (phase == -1)
            return;
        int sh = Screen.getHeight();
        int offX = shaking ? shakeX : 0;
        int offY = shaking ? shakeY : 0;
        paintBackdrop(g, -1);

        if (Config.mode == 0)
        {
            HudState.drawHud(g);
            HudState.drawLabel(g, HudState.labelX, HudState.labelY);
            HudState.drawTimeLabel(g, HudState.fillX + HudState.fillMaxWidth / 2, HudState.fillY + HudState.fillHeight / 2);
            HudState.drawStrip(0, HudState.barBottom + HudState.textAreaHeight + 2);
        }
        else if (Config.mode == 1)
        {
            HudState.drawHud(g);
            HudState.drawFooter(g);
            HudState.drawLabel(g, HudState.labelX, HudState.labelY);
            HudState.drawStrip(0, HudState.barBottom + HudState.textAreaHeight + 2);
        }
        else if (Config.mode == 2 || Config.mode == 3 || Config.mode == 5)
        {
            HudState.drawLabel(g, HudState.labelX, HudState.labelY);
        }
        else if (Config.mode == 4)
        {
            HudState.drawHud(g);
            HudState.drawLabel(g, HudState.labelX, HudState.labelY);
            HudState.drawTimeLabel(g, HudState.fillX + HudState.fillMaxWidth / 2, HudState.fillY + HudState.fillHeight / 2);
            HudState.drawStrip(0, HudState.barBottom + HudState.textAreaHeight + 2);
        }
        else if (Config.mode == 6)
        {
            HudState.drawFooter(g);
        }

        // ----- Combo badge with a timer that empties from the top
        if (Config.hasFlag(65536))
        {
            int xx = HudState.comboX;
            int yy = HudState.comboY;
            if (!HudState.comboEndShown && HudState.isComboShown())
            {
                SequencePlayer spr = FrameTables.comboSet[3];
                int ocx = Screen.getRenderContext().getClipX();
                int ocy = Screen.getRenderContext().getClipY();
                int ocw = Screen.getRenderContext().getClipWidth();
                int och = Screen.getRenderContext().getClipHeight();
                int h = FixedMath.mul(FixedMath.div(HudState.comboTimeLeft, Config.comboTime), spr.getBoundsHeight() << 12) >> 12;
                Screen.getRenderContext().setClip(xx - spr.getBoundsX(),
                                      (yy - spr.getBoundsY()) + (spr.getBoundsHeight() - h),
                                      spr.getBoundsWidth(), h);
                spr.reset(HudState.comboColor);
                spr.renderAt(xx, yy);
                Screen.getRenderContext().setClip(ocx, ocy, ocw, och);
                spr = FrameTables.comboSet[5];
                spr.reset(HudState.comboColor);
                spr.renderAt(xx, yy);
                spr = FrameTables.comboSet[0];
                spr.reset(HudState.comboCount);
                spr.renderAt(xx, yy);
                spr = FrameTables.comboSet[1];
                spr.renderAt(xx, yy);
            }
        }
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == -1)
            {
                if (phase != 9)
                    cursorPiece.paint(g, offX, offY);
            }
            else
            {
                int row = order[i] % numRows;
                int col = order[i] / numRows;
                cells[row][col].paint(g, offX, offY);
            }
        }

        for (int layer = 0; layer < 3; layer++)
        {
            for (int i = 0; i < 50; i++)
            {
                if (EffectPool.slots[i][0] != 0 && EffectPool.slots[i][8] == layer && EffectPool.slots[i][0] == 1)
                {
                    // ----- Interpolate the position along the effect's path
                    int progress = FixedMath.div(EffectPool.slots[i][5],
                                                 EffectPool.slots[i][6]);
                    int tx = EffectPool.slots[i][1]
                            + (FixedMath.mul(EffectPool.slots[i][3] - EffectPool.slots[i][1] << 12, progress) >> 12);
                    int ty = EffectPool.slots[i][2]
                            + (FixedMath.mul(EffectPool.slots[i][4] - EffectPool.slots[i][2] << 12, progress) >> 12);

                    int frame = EffectPool.slots[i][7];
                    SequencePlayer spr = FrameTables.cursorSet[frame];
                    spr.seek(FixedMath.mul(progress, spr.getLoopLength() << 12) >> 12);
                    spr.renderAt(tx, ty);
                }
            }
        }


        // ----- Floating HUD texts, last slot first
        for (int idx = HudState.entryTexts.length - 1; idx >= 0; idx--)
        {
            if (HudState.entryTimers[idx] > 0)
            {
                int cy = HudState.entryEndY[idx]
                        + (HudState.entryStartY[idx] - HudState.entryEndY[idx])
                        * HudState.entryTimers[idx] / 2000;

                if (HudState.entryEndY[idx] == 999999)
                {
                    cy = sh - Screen.getBarHeight() - 4
                            * fontS.getHeight() / 2;
                }

                BitmapFont font = null;
                int pageCount = (HudState.entryTexts[idx].length - 1) / 2 + 1;
                int firstLine = (500000 - HudState.entryTimers[idx])
                        / 3000 % pageCount;
                firstLine <<= 1;

                if (HudState.entryKinds[idx] == 3)
                    font = fontH;
                else if (HudState.entryKinds[idx] == 2)
                    font = fontL;
                else if (HudState.entryKinds[idx] == 1)
                    font = fontM;
                else
                    font = fontS;

                for (int i = firstLine; i < HudState.entryTexts[idx].length && i < firstLine + 2; i++)
                    HudState.drawBanner(g, HudState.entryTexts[idx][i],
                                        cy + (i - firstLine) * font.getHeight(),
                                        font, HudState.elapsed);
            }
        }
    }

    public static int getElapsed()
    {
        return worldTime;
    }

    private static void dropCells(boolean pullFromAbove, boolean fillWithMode1)
    {
        // ----- Refill every finished cell, last column index first
        for (int row = 0; row < numRows; row++)
        {
            for (int col = numCols - 1; col >= 0; col--)
            {
                if (!cells[row][col].isIntroDone())
                    continue;

                // ----- Move the nearest remaining tile with a lower index into this cell
                boolean drop = false;
                if (pullFromAbove)
                {
                    for (int r = col - 1; r >= 0; r--)
                    {
                        if (cells[row][r].isIntroDone())
                            continue;
                        cells[row][col].setup(cells[row][r].getMode(), true, Config.colorCount, false, cells[row][r].getSlots());
                        cells[row][col].setCurrentX(cells[row][r].getCurrentX());
                        cells[row][col].setCurrentY(cells[row][r].getCurrentY());
                        if (!Config.hasFlag(1048576))
                        {
                            cells[row][col].setAutoFlag(false);
                        }
                        cells[row][r].startIntro(true, 0);
                        drop = true;
                        r = -1;
                    }
                }

                // ----- Nothing to pull: create a new tile
                if (!drop)
                {
                    if (fillWithMode1)
                    {
                        cells[row][col].setup(1, false, 6, false, null);
                    }
                    else
                    {
                        if (Config.hasFlag(8))
                        {
                            cells[row][col].setup(0, false, 6, false, null);
                        }
                        else
                        {
                            cells[row][col].setup(0, true, Config.colorCount, Config.hasFlag(16), null);
                        }
                    }

                    if (!Config.hasFlag(1048576))
                    {
                        cells[row][col].setAutoFlag(false);
                    }
                    // ----- Mode 4: fixed slot order while the level is below 250
                    if (Config.mode == 4)
                    {
                        if (HudState.score < 250)
                        {
                            cells[row][col].setup(0, false, 6, false, new int[]
                            {
                                1, 0, 2, 3, 4, 5
                            });
                            cells[row][col].setAutoFlag(true);
                        }
                    }
                    cells[row][col].setCurrentY(-16384);
                }
            }
        }

        // ----- Place requested special tiles on random new normal cells
        if (Config.mode != 6)
        {
            for (int i = 1; i <= 4; i++)
            {
                boolean owed = false;
                if (i == 1)
                    owed = HudState.special1Timer >= 10000;
                else if (i == 2)
                    owed = HudState.special2Pending;
                else if (i == 3)
                    owed = HudState.special3Pending;
                else if (i == 4)
                    owed = HudState.special4Pending;
                if (owed)
                {
                    int j = 0;
                    int row1 = FrameLoader.random(numRows);
                    int col1 = FrameLoader.random(numCols);
                    while (j < 100 && (cells[row1][col1].getCurrentY() >= 0 || cells[row1][col1].getMode() != 0))
                    {
                        j++;
                        row1 = FrameLoader.random(numRows);
                        col1 = FrameLoader.random(numCols);
                    }
                    boolean placed = j < 100;

                    if (placed)
                    {
                        cells[row1][col1].setup(i, false, 6, false, null);
                        if (i == 2)
                            HudState.scoreAtSpecial2 = HudState.score;
                        else if (i == 3)
                            HudState.scoreAtSpecial3 = HudState.score;
                        else if (i == 4)
                            HudState.scoreAtSpecial4 = HudState.score;

                        // ----- Tutorial page for the first tile of each kind
                        if (!Config.hasFlag(16777216))
                        {
                            if (i == 2 && !InfoDialog.hasFlag(16))
                            {
                                enqueue(16);
                                InfoDialog.setFlag(16);
                            }
                            if (i == 3 && !InfoDialog.hasFlag(32))
                            {
                                enqueue(32);
                                InfoDialog.setFlag(32);
                            }
                            if (i == 4 && !InfoDialog.hasFlag(64))
                            {
                                enqueue(64);
                                InfoDialog.setFlag(64);
                            }
                        }
                    }
                    if (placed)
                    {
                        HudState.setSpecialPending(i, false);
                    }
                }
            }
        }
    }

    public static void paintBackdrop(Graphics g, int bgType)
    {
        int sw = Screen.getWidth();
        int sh = Screen.getHeight();
        SequencePlayer bg = FrameTables.diceSet[0];

        if (bgType >= 0 && bgType < bg.getFrameCount())
        {
            bg.reset(bgType);
        }
        else if (Config.mode == 0)
        {
            bg.reset(HudState.score / 5000 % 2);
        }
        else if (Config.mode == 1)
        {
            bg.reset(2 + Battle.getRound() % 4);
        }

        for (int i = 0; i < sw; i += bg.getBoundsWidth())
        {
            for (int j = 0; j < sh; j += bg.getBoundsHeight())
                bg.paint(g, i, j);
        }

        if (flashOn && RaceGame.currentState == 27)
        {
            int clr = flashWhite ? 16777215 : 16711680;

            clr |= Math.min(255, 256 - (Math.abs(flashDuration / 2 - flashTime) << 8)
                    / (flashDuration / 2)) << 24;

            Screen.getRenderContext().setTranslation(0, 0);
            Screen.getRenderContext().setScale(1024, 1024);
            Screen.getRenderContext().setClip(0, 0, sw, sh);
            Screen.getRenderContext().setColor(clr);
            Screen.getRenderContext().fillRect(0, 0, sw, sh);
        }
    }

    public static void startFlash(int duration, boolean white)
    {
        if (flashOn && !flashWhite && white)
        {
            return;
        }
        flashOn = true;
        flashWhite = white;
        flashTime = 0;
        flashDuration = duration;
    }

    public static void startShake()
    {
        shaking = true;
        shakeTime = 0;
        shakeDuration = 500;
        shakeStep = -1;
    }

    private static void sortDrawOrder()
    {
        // ----- Neighbour swaps with a step back; -1 stands for the cursor piece
        for (int i = 0; i < order.length - 1; i++)
        {
            if (order[i] != -1 && order[i + 1] != -1)
            {
                int row = order[i] % numRows;
                int col = order[i] / numRows;
                int row2 = order[i + 1] % numRows;
                int col2 = order[i + 1] / numRows;

                if (!compareCells(cells[row2][col2], cells[row][col]))
                {
                    int swap = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = swap;
                    i = Math.max(-1, i - 2);
                }
            }
            else if (order[i] == -1)
            {
                int row = order[i + 1] % numRows;
                int col = order[i + 1] / numRows;
                if (!compareCells(cells[row][col], cursorPiece))
                {
                    order[i] = order[i + 1];
                    order[i + 1] = -1;
                    i = Math.max(-1, i - 2);
                }
            }
            else if (order[i + 1] == -1)
            {
                int row = order[i] % numRows;
                int col = order[i] / numRows;
                if (!compareCells(cursorPiece, cells[row][col]))
                {
                    order[i] = -1;
                    order[i + 1] = col * numRows + row;
                    i = Math.max(-1, i - 2);
                }
            }
        }
    }

    private static boolean compareCells(PuzzleBoard a, PuzzleBoard b)
    {
        if (a.isIntroDone())
            return true;
        if (b.isIntroDone())
            return false;
        if (a.isMoving())
            return true;
        if (b.isMoving())
            return false;

        // ----- At the same position a mode 5 piece goes last
        if (a.getCurrentX() == b.getCurrentX() && a.getCurrentY() == b.getCurrentY())
        {
            if (a.getMode() == 5)
                return false;
            if (b.getMode() == 5)
                return true;
        }

        // ----- Mostly horizontal offset: order by x
        if (Math.abs(b.getCurrentX() - a.getCurrentX()) > Math.abs(b.getCurrentY() - a.getCurrentY()) << 1)
        {
            if (b.getCurrentX() < a.getCurrentX())
                return true;
            if (b.getCurrentX() > a.getCurrentX())
                return false;
        }

        // ----- Then by y
        if (b.getCurrentY() < a.getCurrentY())
            return true;
        if (b.getCurrentY() > a.getCurrentY())
            return false;

        // ----- Then by x
        if (b.getCurrentX() < a.getCurrentX())
            return true;
        if (b.getCurrentX() > a.getCurrentX())
            return false;

        return true;
    }

    private static boolean hasBusyCells()
    {
        for (int row = 0; row < numRows; row++)
        {
            for (int col = 0; col < numCols; col++)
                if (cells[row][col].isMoving() || cells[row][col].isBusy())
                    return true;
        }
        return false;
    }

    private static void advanceTime(int dt)
    {
        if (shaking)
        {
            shakeTime += dt;
            // ----- New random offset every 45 ms
            if (shakeTime / 45 > shakeStep)
            {
                int sign = FrameLoader.random(2) == 0
                        ? 1
                        : -1;
                shakeX = sign * FrameLoader.random(3);
                sign = FrameLoader.random(2) == 0 ? 1 : -1;
                shakeY = sign * FrameLoader.random(3);
                shakeStep = shakeTime / 45;
            }
            if (shakeTime >= shakeDuration)
            {
                shaking = false;
            }
        }

        for (int row = 0; row < numRows; row++)
        {
            for (int col = 0; col < numCols; col++)
            {
                boolean active = phase == 0 && row == cursorRow && col == cursorCol;
                boolean busy = active && dragging;
                cells[row][col].setCursor(active, busy, row, col);
                cells[row][col].update(dt, true, true, true);
            }
        }

        cursorPiece.setCurrentX(cells[cursorRow][cursorCol].getGoalX());
        cursorPiece.setCurrentY(cells[cursorRow][cursorCol].getGoalY());

        if (!cells[cursorRow][cursorCol].isMoving() && !cells[cursorRow][cursorCol].isStarted())
        {
            cursorPiece.setPendingMove(cells[cursorRow][cursorCol].getMode());
        }
        else
        {
            cursorPiece.setPendingMove(2);
        }
    }

    public static void onKey(int keyCode, int event)
    {
        if (event == 0 || event == 1)
        {
            int gameKey = Screen.mapKey(keyCode);
            int bit = 0;

            switch (gameKey)
            {
                case Canvas.KEY_NUM2:
                    bit = 4;
                    break;
                case Canvas.KEY_NUM4:
                    bit = 1;
                    break;
                case Canvas.KEY_NUM5:
                    bit = 16;
                    break;
                case Canvas.KEY_NUM6:
                    bit = 2;
                    break;
                case Canvas.KEY_NUM8:
                    bit = 8;
                    break;
            }

            if (event != 0)
            {
                keyState &= ~bit;
            }
            else
            {
                keyState |= bit;
                keyPressed |= bit;

                if (!cheatKeysOn)
                    return;

                // ----- Test keys
                switch (keyCode)
                {
                    case Canvas.KEY_NUM0:
                        HudState.addScore(1000, true);
                        if (Config.mode == 1)
                            Battle.completeOrders();
                        break;

                    case Canvas.KEY_NUM1:
                        if (Config.mode == 0)
                            HudState.addTime(10, true);
                        else if (Config.mode == 1)
                            HudState.setSpecialPending(4, true);
                        break;

                    case Canvas.KEY_NUM3:
                        if (Config.mode == 0)
                            HudState.addTime(-10, true);
                        else if (Config.mode == 1)
                            Battle.expireOrders();
                        break;

                    case Canvas.KEY_NUM7:
                        HudState.setSpecialPending(2, true);
                        HudState.setSpecialPending(3, true);
                        HudState.setSpecialPending(4, true);
                        break;

                    case Canvas.KEY_NUM9:
                        if (cells[cursorRow][cursorCol].getMode() == 0)
                        {
                            int slot = cells[cursorRow][cursorCol].getSlot(0);
                            Hud.addStat(slot, 50);
                        }
                        else
                        {
                            Hud.addStat(14, 30);
                        }
                        break;
                }
            }
        }
        else if (event == 3)
        {
            pendingKeyCode = keyCode;
        }
    }

    public static void setLayout(boolean usePhoneScale)
    {
        if (usePhoneScale)
        {
            boardX = 4;
            boardW = Screen.getWidth() - 2 * boardX;
            boardY = Screen.getHeight() >> 2;
            boardH = Screen.getHeight() - 2 * boardY;
        }
        else
        {
            boardX = 4;
            boardW = Screen.getWidth() - 2 * boardX;
            boardY = 40;
            boardH = Screen.getHeight() - boardY - 5;
        }
    }

    public static int getMargin()
    {
        return boardX;
    }

    public static int getTopBarHeight()
    {
        return boardY;
    }

    public static int getAreaWidth()
    {
        return boardW;
    }

    public static int getAreaHeight()
    {
        return boardH;
    }

    public static void enableKeys()
    {
        cheatKeysOn = true;
    }

    public static void reset()
    {
        // ----- Clear any pending input and set the screen up again on the next update
        clearInput();
        dirtyLayout = true;
        GameMidlet.instance.resetTiming();
    }

    private static void clearInput()
    {
        pendingKeyCode = -1;
        keyState = 0;
        keyPressed = 0;
    }

    private static void setupScreen()
    {
        Screen.clearCommands();
        Screen.setCommand(9, 0);
        if (Config.hasFlag(16777216))
        {
            Screen.setCommand(14, 0);
        }
    }

    public static int getState()
    {
        return phase;
    }

    private static int getCursorY()
    {
        return cells[cursorRow][cursorCol].screenY();
    }

    public static void enqueue(int value)
    {
        // ----- Lazy allocation of the 10-slot queue
        if (queue == null)
            queue = new int[10];
        // ----- Find the first empty slot and fill it
        for (int i = 0; i < queue.length; i++)
        {
            if (queue[i] == -1)
            {
                queue[i] = value;
                return;
            }
        }
    }

    private static void dequeue(int index)
    {
        if (queue == null)
            return;
        // ----- Drop the first entry, shift the rest left and fill the last slot with -1
        for (int i = 0; i < queue.length - 1; i++)
            queue[i] = queue[i + 1];
        queue[queue.length - 1] = -1;
    }
}
