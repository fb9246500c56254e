/*
 * Holds the HUD's shared static state: score and its label, combo flags, the countdown in
 * milliseconds, a pending time bonus, layout coordinates and a small queue of floating text
 * entries. It also draws the bar, footer track and banners from that state. Score changes go
 * through addScore, which updates the totals, rebuilds the label through setScore and records
 * stats by mode. Time changes go through addTime and setTimeLeft, which clamp the value and
 * rebuild the time label. The five entry arrays are parallel and are expected to be allocated with
 * equal lengths before pushEntry or tickEntries runs.
 */
import javax.microedition.lcdui.Graphics;

public final class HudState {

    static int score;
    static int totalScore;
    static int bonusScore;
    static String scoreLabel;
    static int comboCount;
    static boolean comboActive;
    static boolean comboAllowed;
    static int comboColor;
    static int comboTimeLeft;
    static int elapsed;
    static int comboEndTicks;
    static boolean comboEndShown;
    static int stepTicks;
    static int stepDuration;
    static boolean timerRunning;
    static int comboEndDuration;
    /**
     * Remaining time in milliseconds, never negative after setTimeLeft; getTimeLeft(true) converts
     * it to whole seconds, rounding up.
     */
    static int timeLeft;
    private static String timeLabel;
    /**
     * Milliseconds added by positive addTime calls, summed; drawHud draws it as an extra segment
     * at the right end of the fill.
     */
    static int pendingBonus;
    static int bonusTimer;
    static int bonusDuration;
    static int barX;
    static int barY;
    static int barWidth;
    static int barHeight;
    static int fillX;
    static int fillY;
    static int fillMaxWidth;
    static int fillHeight;
    static int rowX;
    static int rowWidth;
    static int barBottom;
    static int textAreaHeight;
    static int labelX;
    public static int labelY;
    static int comboX;
    public static int comboY;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int meterX;
    static int meterY;
    static int meterWidth;
    static int trackX;
    static int trackWidth;
    static int special1Timer;
    static boolean special2Pending;
    static boolean special3Pending;
    static boolean special4Pending;
    /**
     * Each row holds the wrapped lines of one entry; index 0 is the newest, and a timer of zero or
     * below marks a free or expired slot.
     */
    static String[][] entryTexts;
    static int[] entryTimers;
    static int[] entryStartY;
    static int[] entryEndY;
    static int[] entryKinds;
    static int scoreAtSpecial2;
    static int scoreAtSpecial3;
    static int scoreAtSpecial4;

    /**
     * Rebuilding the label on every call keeps scoreLabel in step with score, so every score
     * change should pass through here.
     */
    public static void setScore(int value) {
        score = value;
        scoreLabel = Screen.format(Screen.getText(117),
            new String[] { new StringBuffer().append(score).append("").toString() });
    }

    /**
     * totalScore always grows by amount, while bonusScore grows only when toBonus is set. The
     * score itself goes through setScore so the label updates too.
     */
    public static void addScore(int amount, boolean toBonus) {
        if(Config.hasFlag(4194304) ) {
            Battle.updateSlotsByType(5,0,amount);
            Battle.updateSlotsByType(4,0,amount);
        }
        totalScore += amount;
        if(toBonus )
            bonusScore += amount;
        setScore(score + amount);
        // Modes 0 and 1 log to different stat ids; any other mode records no stats.
        if(Config.mode==0 ) {
            Hud.addStat(17,score);
            Hud.addStat(13,amount);
        } else if(Config.mode==1 ) {
            Hud.addStat(18,score);
            Hud.addStat(12,amount);
        }
    }

    public static void endCombo() {
        // Resets the combo to its idle look and count, and re-allows a new combo to start.
        comboColor = 10;
        comboTimeLeft = 0;
        comboCount = 0;
        comboActive = false;
        comboAllowed = true;
    }

    public static boolean isComboShown() {
        // Showing needs both the config flag and an active combo.
        if(Config.hasFlag(65536) && comboActive )
            return true;
        return false;
    }

    public static void initTimer() {
        // Restarts the step counter at zero with a 1000 step length; timeLeft is left unchanged.
        timerRunning = true;
        stepTicks = 0;
        stepDuration = 1000;
    }

    public static int getTimeLeft(boolean seconds) {
        if(seconds) {
            // Adding 999 before dividing rounds up, for example 1 ms gives 1, 1000 gives 1, 1001
            // gives 2 and 0 gives 0.
            return (timeLeft + 999) / 1000;
        }
        return timeLeft;
    }

    public static void setTimeLeft(int amount) {
        // The clamp stops a negative addTime from pushing time below zero; the label shows the
        // rounded-up seconds.
        timeLeft = Math.max(amount,0);
        timeLabel = Screen.format(Screen.getText(118),
            new String[] { new StringBuffer().append(getTimeLeft(true)).append("").toString() });
    }

    public static void addTime(int amount, boolean seconds) {
        // With seconds set, addTime(5, true) adds 5000 ms.
        if(seconds )
            amount *= 1000;
        // Only a gain starts the bonus animation: the amount joins pendingBonus and the 2500 ms
        // timer restarts. A loss just lowers the time.
        if(amount>0 ) {
            pendingBonus += amount;
            bonusTimer = 0;
            bonusDuration = 2500;
        }
        setTimeLeft(timeLeft + amount);
    }

    public static boolean isIdle() {
        // Idle means the board reports state 0.
        if(GameBoard.getState()==0 )
            return true;
        return false;
    }

    public static void tickEntries(int delta) {
        for(int i=0;
            i<entryTimers.length;i++ ) {
            // Only live entries count down by delta.
            if(entryTimers[i]>0 ) {
                entryTimers[i] -= delta;
                // A timer that lands strictly between 100000 and 200000 after the decrement is
                // reset to 500000, so it stays live.
                if(entryTimers[i]>100000 && entryTimers[i]<200000 )
                    entryTimers[i] = 500000;
                // an expired entry is removed by shifting the following ones up
                if(entryTimers[i]<=0 && i<entryTimers.length - 1 && entryTimers[i + 1]>0 ) {
                    // The shift happens only when the next slot is live; the last slot is then
                    // zeroed so the same entry does not appear twice.
                    for(int k=i;
                        k<entryTimers.length - 1;k++ ) {
                        entryTimers[k] = entryTimers[k + 1];
                        entryTexts[k] = entryTexts[k + 1];
                        entryEndY[k] = entryEndY[k + 1];
                        entryStartY[k] = entryStartY[k + 1];
                        entryKinds[k] = entryKinds[k + 1];
                    }
                    entryTimers[entryTimers.length - 1] = 0;
                }
            }
        }
    }

    public static void pushEntry(String text, int timer, int startY, int endY, int kind) {
        // Shifts every entry one slot down, so the entry in the last slot is dropped when the
        // queue is full.
        for(int i=entryTimers.length - 1;
            i>0;i-- ) {
            entryTimers[i] = entryTimers[i - 1];
            entryTexts[i] = entryTexts[i - 1];
            entryEndY[i] = entryEndY[i - 1];
            entryStartY[i] = entryStartY[i - 1];
            entryKinds[i] = entryKinds[i - 1];
        }
        entryTimers[0] = timer;
        entryKinds[0] = kind;
        // Kind 3, 2 and 1 pick the H, L and M fonts; any other kind uses the S font.
        BitmapFont font=kind==3 ? GameBoard.fontH :
                         (kind==2 ? GameBoard.fontL :
                          (kind==1 ? GameBoard.fontM :
                           GameBoard.fontS));
        // The text is wrapped to the screen width minus 2 pixels, so one entry can span several
        // lines.
        entryTexts[0] = MenuList.wrapText(text,font,Screen.getWidth() - 2);
        // A negative startY or endY falls back to the vertical middle of the score label line.
        if(startY<0 )
            entryStartY[0] = labelY + GameBoard.fontL.getHeight() / 2;
        else
            entryStartY[0] = startY;
        if(endY<0 )
            entryEndY[0] = labelY + GameBoard.fontL.getHeight() / 2;
        else
            entryEndY[0] = endY;
        // avoid stacking the new entry exactly on top of an existing one
        for(int i=1;
            i<entryTimers.length;i++ ) {
            // A duplicate has the same timer and the same start and end. If it is stationary
            // (start equals end), the new entry moves down one fontL line. Otherwise it lives 1000
            // longer.
            if(entryTimers[0]==entryTimers[i] && entryEndY[0]==entryEndY[i] && entryStartY[0]==entryStartY[i] ) {
                if(entryEndY[0]==entryStartY[0] ) {
                    entryEndY[0] += GameBoard.fontL.getHeight();
                    entryStartY[0] += GameBoard.fontL.getHeight();
                } else
                    entryTimers[0] += 1000;
                // After i++ the scan resumes at i-1, so a match at i=3 rechecks slots 2 and 3
                // against the adjusted values. A match at i=1 resumes at 1.
                i = Math.max(0,i - 2);
            }
        }
    }

    public static void drawBanner(Graphics g, String text, int y, BitmapFont font, int frame) {
        int screenW=Screen.getWidth();
        // The banner is at least a quarter of the screen wide, for example 60 pixels on a
        // 240-pixel screen, or the text width if that is larger.
        int widest=Math.max(screenW >> 2,font.measureWidth(text));
        // The width is capped so the left and right edge pieces still fit on screen. left then
        // centres the banner.
        int w=Math.min(widest,screenW - FrameTables.panelSet[1].getBoundsX() - (FrameTables.panelSet[2].getBoundsWidth() - FrameTables.panelSet[2].getBoundsX()));
        int left=(screenW - w) / 2;
        int clip_x=Screen.getRenderContext().getClipX();
        int clip_y=Screen.getRenderContext().getClipY();
        int clip_width=Screen.getRenderContext().getClipWidth();
        int clip_height=Screen.getRenderContext().getClipHeight();
        // The middle tile repeats across w+4 pixels under this clip, so the last tile cannot spill
        // past the edges.
        g.setClip(left - 2,clip_y,w + 4,clip_height);
        SequencePlayer middle=FrameTables.panelSet[0];
        // Panel pieces sit one pixel below the vertical centre of the text line.
        int yy=y + font.getHeight() / 2 + 1;
        int xx=left - 2;
        for(;xx<=left + w + 2;xx += middle.getBoundsWidth() ) {
            // frame modulo the loop length keeps each piece animating in step with the caller's
            // frame count.
            middle.seek(frame % middle.getLoopLength());
            middle.paint(g,xx,yy);
        }
        // The edges are drawn after the clip is restored, and the text goes last so it sits on
        // top.
        g.setClip(clip_x,clip_y,clip_width,clip_height);
        SequencePlayer edge;
        (edge=FrameTables.panelSet[1]).seek(frame % edge.getLoopLength());
        edge.paint(g,left - 2,yy);
        (edge = FrameTables.panelSet[2]).seek(frame % edge.getLoopLength());
        edge.paint(g,left + w + 2,yy);
        font.drawString(g,text,screenW / 2,y,Graphics.TOP | Graphics.HCENTER);
    }

    static void drawLabel(Graphics g, int x, int y) {
        // The label is drawn 9 pixels above y, left-aligned at x.
        GameBoard.fontL.drawString(g,scoreLabel,x,y - 9,Graphics.TOP | Graphics.LEFT);
    }

    static void drawStrip(int unusedY, int y) {
        int screenW=Screen.getWidth();
        int xx=0;
        SequencePlayer tile=FrameTables.hudSet[8];
        // Tiles cover the full screen width; the last one may run past the right edge.
        for(;xx<screenW;xx += tile.getBoundsWidth() ) {
            tile.renderAt(xx,y);
        }
    }

    static void drawTimeLabel(Graphics g, int x, int y) {
        GameBoard.fontL.drawString(g,timeLabel,x,y - 9,Graphics.TOP | Graphics.HCENTER);
    }

    static void drawHud(Graphics g) {
        SequencePlayer frameLeft;
        SequencePlayer frameMiddle;
        SequencePlayer frameRight;
        SequencePlayer fillLeft;
        SequencePlayer fillMiddle;
        SequencePlayer fillRight;
        SequencePlayer bonusLeft;
        SequencePlayer bonusMiddle;
        SequencePlayer bonusRight;
        int clip_x=Screen.getRenderContext().getClipX();
        int clip_y=Screen.getRenderContext().getClipY();
        int clip_width=Screen.getRenderContext().getClipWidth();
        int clip_height=Screen.getRenderContext().getClipHeight();
        frameLeft = frameMiddle = frameRight = fillLeft = fillMiddle = fillRight = bonusLeft = bonusMiddle = bonusRight = null;
        // Modes 0 and 4 use hudSet pieces 1 to 11 with cap tile 7, and modes 1 and 6 use pieces 18
        // to 27 with cap tile 24. Both draw a gradient backdrop and a row of cap tiles along
        // barBottom.
        if(Config.mode!=0 && Config.mode!=4 ) {
            if(Config.mode==1 || Config.mode==6) {
                frameLeft = FrameTables.hudSet[19];
                frameMiddle = FrameTables.hudSet[18];
                frameRight = FrameTables.hudSet[20];
                fillLeft = FrameTables.hudSet[22];
                fillMiddle = FrameTables.hudSet[21];
                fillRight = FrameTables.hudSet[23];
                bonusLeft = FrameTables.hudSet[26];
                bonusMiddle = FrameTables.hudSet[25];
                bonusRight = FrameTables.hudSet[27];
                MenuList.drawGradient(g,0,barY,Screen.getWidth(),barBottom - barY,15329769,12961221,2);
                SequencePlayer capTile=FrameTables.hudSet[24];
                for(int xx=0;
                    xx<Screen.getWidth();xx += capTile.getBoundsWidth()) {
                    capTile.renderAt(xx,barBottom - capTile.getBoundsHeight());
                }
            }
        } else {
            frameLeft = FrameTables.hudSet[2];
            frameMiddle = FrameTables.hudSet[1];
            frameRight = FrameTables.hudSet[3];
            fillLeft = FrameTables.hudSet[5];
            fillMiddle = FrameTables.hudSet[4];
            fillRight = FrameTables.hudSet[6];
            bonusLeft = FrameTables.hudSet[10];
            bonusMiddle = FrameTables.hudSet[9];
            bonusRight = FrameTables.hudSet[11];
            // In this branch the gradient height comes from frame 1 of the middle frame piece, not
            // from barBottom.
            MenuList.drawGradient(g,0,barY,Screen.getWidth(),frameMiddle.getFrame(1).height,15329769,12961221,2);
            SequencePlayer capTile=FrameTables.hudSet[7];
            for(int xx=0;
                xx<Screen.getWidth();xx += capTile.getBoundsWidth()) {
                capTile.renderAt(xx,barBottom - capTile.getBoundsHeight());
            }
        }
        // Mode 1 gets only the backdrop and cap row, with no bar.
        if(Config.mode==1 )
            return;
        // The frame ends are clipped to the bar row, and the middle tiles are clipped to
        // rowX..rowX+rowWidth between them.
        Screen.getRenderContext().setClip(0,barY,Screen.getWidth(),barHeight);
        frameLeft.renderAt(barX,barY);
        frameRight.renderAt(barX + barWidth,barY);
        Screen.getRenderContext().setClip(rowX,barY,rowWidth,barHeight);
        for(int xx=rowX;
            xx<rowX + rowWidth;xx += frameMiddle.getBoundsWidth()) {
            frameMiddle.renderAt(xx,barY);
        }
        int cap;
        int fillAmount;
        // With flag 32768 the bar shows timeLeft against twice the start time, so at the start it
        // is half full. Otherwise it shows the battle bonus against its limit.
        if(Config.hasFlag(32768) ) {
            cap = Config.startTime << 1;
            fillAmount = timeLeft;
        } else {
            cap = Battle.getLimit();
            fillAmount = Battle.getBonus(false);
        }
        // bar widths are scaled in 12-bit fixed point
        int fillW=Math.min(fillMaxWidth,FixedMath.mul(FixedMath.div(fillAmount,cap),fillMaxWidth << 12) >> 12);
        // The fill sprites are drawn full length, and the clip of width fillW reveals only the
        // filled part. All pieces follow the elapsed time.
        Screen.getRenderContext().setClip(fillX,fillY,fillW,fillHeight);
        fillLeft.seek(GameBoard.getElapsed());
        fillMiddle.seek(GameBoard.getElapsed());
        fillRight.seek(GameBoard.getElapsed());
        fillLeft.renderAt(barX,barY);
        for(int xx=rowX;
            xx<rowX + rowWidth;xx += fillMiddle.getBoundsWidth()) {
            fillMiddle.renderAt(xx,barY);
        }
        fillRight.renderAt(barX + barWidth,barY);
        boolean hasPending=pendingBonus!=0;
        if(hasPending ) {
            // The pending bonus is shown as at least one pixel ending at the fill's right edge,
            // scaled against the same cap.
            int bonusW=Math.max(1,Math.min(fillMaxWidth,FixedMath.mul(FixedMath.div(pendingBonus,cap),fillMaxWidth << 12) >> 12));
            Screen.getRenderContext().setClip(fillX + fillW - bonusW,fillY,bonusW,fillHeight);
            // The animation frame tracks how far bonusTimer is through bonusDuration across the
            // loop, and is clamped at 0 below.
            int bonusFrame=FixedMath.mul(FixedMath.div(bonusTimer,bonusDuration),bonusMiddle.getLoopLength() << 12) >> 12;
            bonusLeft.seek(Math.max(0,bonusFrame));
            bonusMiddle.seek(Math.max(0,bonusFrame));
            bonusRight.seek(Math.max(0,bonusFrame));
            bonusLeft.renderAt(barX,barY);
            for(int xx=rowX;
                xx<rowX + rowWidth;xx += bonusMiddle.getBoundsWidth())
                bonusMiddle.renderAt(xx,barY);
            bonusRight.renderAt(barX + barWidth,barY);
        }
        // Restores the caller's clip, since every step above narrowed it.
        Screen.getRenderContext().setClip(clip_x,clip_y,clip_width,clip_height);
    }

    static void drawFooter(Graphics g) {
        int screenW=Screen.getWidth();
        int screenH=Screen.getHeight();
        int clip_x=Screen.getRenderContext().getClipX();
        int clip_y=Screen.getRenderContext().getClipY();
        int clip_width=Screen.getRenderContext().getClipWidth();
        int clip_height=Screen.getRenderContext().getClipHeight();
        SequencePlayer trackLeft=FrameTables.hudSet[14];
        SequencePlayer trackTile=FrameTables.hudSet[13];
        SequencePlayer trackRight=FrameTables.hudSet[16];
        SequencePlayer trackCover=FrameTables.hudSet[15];
        trackLeft.renderAt(panelX,panelY);
        // Only the right end of the track animates, on elapsed time.
        trackRight.seek(GameBoard.getElapsed() % trackRight.getLoopLength());
        trackRight.renderAt(panelX + panelWidth,panelY);
        Screen.getRenderContext().setClip(trackX,panelY,trackWidth,panelHeight);
        for(int xx=trackX;
            xx<trackX + trackWidth;xx += trackTile.getBoundsWidth()) {
            trackTile.renderAt(xx,panelY);
        }
        if(trackCover!=null ) {
            // The clip starts 8 pixels left of the cover's frame-0 offset from meterX, so
            // Battle.tickSlots draws only to the right of that point.
            int cx=meterX + trackCover.getFrame(0).x - 8;
            Screen.getRenderContext().setClip(cx,0,screenW - cx,screenH);
        }
        Battle.tickSlots();
        Screen.getRenderContext().setClip(clip_x,clip_y,clip_width,clip_height);
        // The cover is drawn after the clip is restored, so it lies over whatever tickSlots drew.
        if(trackCover!=null )
            trackCover.renderAt(panelX,panelY);
    }

    public static void setSpecialPending(int kind, boolean value) {
        // Kinds 2 to 4 set flags. Kind 1 instead sets a 10000 timer, or clears it to 0. Any other
        // kind changes nothing.
        if(kind==2 )
            special2Pending = value;
        if(kind==3 )
            special3Pending = value;
        if(kind==4 )
            special4Pending = value;
        if(kind==1 && value )
            special1Timer = 10000;
        if(kind==1 && !value )
            special1Timer = 0;
    }

    public static int getScoreSinceSpecial(int kind) {
        // Returns the score gained since the matching snapshot, and 0 for any other kind.
        if(kind==2 )
            return score - scoreAtSpecial2;
        if(kind==3 )
            return score - scoreAtSpecial3;
        if(kind==4 )
            return score - scoreAtSpecial4;
        return 0;
    }
}
