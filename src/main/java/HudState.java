import javax.microedition.lcdui.Graphics;

public final class HudState {

    static int currentLevel;
    static int totalScore;
    static int bonusScore;
    static String levelLabel;
    static int resetCounter;
    static boolean isStarted;
    static boolean isEnabled;
    static int lives;
    static int ticks;
    static int elapsed;
    static int soundTicks;
    static boolean soundOn;
    static int stepTicks;
    static int stepDuration;
    static boolean timerRunning;
    static int soundDuration;
    static int coins;
    private static String coinLabel;
    static int pendingBonus;
    static int bonusTimer;
    static int bonusDuration;
    static int barX;
    static int barY;
    static int barGap;
    static int barHeight;
    static int fillX;
    static int fillY;
    static int fillMaxWidth;
    static int fillHeight;
    static int rowX;
    static int rowWidth;
    static int footerY;
    static int textAreaHeight;
    static int unusedB;
    public static int baseX;
    static int comboX;
    public static int comboY;
    static int iconX;
    static int iconY;
    static int iconGap;
    static int trackHeight;
    static int trackOffset;
    static int unusedK2;
    static int unusedL;
    static int trackX;
    static int trackWidth;
    static int shieldTimer;
    static boolean musicOn;
    static boolean sfxOn;
    static boolean vibrationOn;
    static String[][] entryTexts;
    static int[] entryTimers;
    static int[] entryX;
    static int[] entryY;
    static int[] entryKinds;
    static int savedLevel2;
    static int savedLevel3;
    static int savedLevel4;

    public static void setLevel(int level) {
        currentLevel = level;
        levelLabel = Screen.format(Screen.getText(117),
            new String[] { new StringBuffer().append(currentLevel).append("").toString() });
    }

    public static void addScore(int amount, boolean toBonus) {
        if(Config.hasFlag(4194304) ) {
            Battle.updateSlotsByType(5,0,amount);
            Battle.updateSlotsByType(4,0,amount);
        }
        totalScore += amount;
        if(toBonus )
            bonusScore += amount;
        setLevel(currentLevel + amount);
        if(Config.mode==0 ) {
            Hud.addStat(17,currentLevel);
            Hud.addStat(13,amount);
        } else if(Config.mode==1 ) {
            Hud.addStat(18,currentLevel);
            Hud.addStat(12,amount);
        }
    }

    public static void resetState() {
        lives = 10;
        ticks = 0;
        resetCounter = 0;
        isStarted = false;
        isEnabled = true;
    }

    public static boolean isStarted() {
        if(Config.hasFlag(65536) && isStarted )
            return true;
        return false;
    }

    public static void initTimer() {
        timerRunning = true;
        stepTicks = 0;
        stepDuration = 1000;
    }

    public static int getCoins(boolean seconds) {
        if(seconds) {
            return (coins + 999) / 1000;
        }
        return coins;
    }

    public static void setCoins(int amount) {
        coins = Math.max(amount,0);
        coinLabel = Screen.format(Screen.getText(118),
            new String[] { new StringBuffer().append(getCoins(true)).append("").toString() });
    }

    public static void addCoins(int amount, boolean seconds) {
        if(seconds )
            amount *= 1000;
        if(amount>0 ) {
            pendingBonus += amount;
            bonusTimer = 0;
            bonusDuration = 2500;
        }
        setCoins(coins + amount);
    }

    public static boolean isFinished() {
        if(GameBoard.getState()==0 )
            return true;
        return false;
    }

    public static void tickEntries(int delta) {
        for(int i=0;
            i<entryTimers.length;i++ ) {
            if(entryTimers[i]>0 ) {
                entryTimers[i] -= delta;
                if(entryTimers[i]>100000 && entryTimers[i]<200000 )
                    entryTimers[i] = 500000;
                // an expired entry is removed by shifting the following ones up
                if(entryTimers[i]<=0 && i<entryTimers.length - 1 && entryTimers[i + 1]>0 ) {
                    for(int k=i;
                        k<entryTimers.length - 1;k++ ) {
                        entryTimers[k] = entryTimers[k + 1];
                        entryTexts[k] = entryTexts[k + 1];
                        entryY[k] = entryY[k + 1];
                        entryX[k] = entryX[k + 1];
                        entryKinds[k] = entryKinds[k + 1];
                    }
                    entryTimers[entryTimers.length - 1] = 0;
                }
            }
        }
    }

    public static void pushEntry(String text, int timer, int posX, int posY, int kind) {
        for(int i=entryTimers.length - 1;
            i>0;i-- ) {
            entryTimers[i] = entryTimers[i - 1];
            entryTexts[i] = entryTexts[i - 1];
            entryY[i] = entryY[i - 1];
            entryX[i] = entryX[i - 1];
            entryKinds[i] = entryKinds[i - 1];
        }
        entryTimers[0] = timer;
        entryKinds[0] = kind;
        BitmapFont font=kind==3 ? GameBoard.fontH :
                         (kind==2 ? GameBoard.fontL :
                          (kind==1 ? GameBoard.fontM :
                           GameBoard.fontS));
        entryTexts[0] = MenuList.wrapText(text,font,Screen.getWidth() - 2);
        if(posX<0 )
            entryX[0] = baseX + GameBoard.fontL.getHeight() / 2;
        else
            entryX[0] = posX;
        if(posY<0 )
            entryY[0] = baseX + GameBoard.fontL.getHeight() / 2;
        else
            entryY[0] = posY;
        // avoid stacking the new entry exactly on top of an existing one
        for(int i=1;
            i<entryTimers.length;i++ ) {
            if(entryTimers[0]==entryTimers[i] && entryY[0]==entryY[i] && entryX[0]==entryX[i] ) {
                if(entryY[0]==entryX[0] ) {
                    entryY[0] += GameBoard.fontL.getHeight();
                    entryX[0] += GameBoard.fontL.getHeight();
                } else
                    entryTimers[0] += 1000;
                i = Math.max(0,i - 2);
            }
        }
    }

    public static void drawBanner(Graphics g, String text, int y, BitmapFont font, int frame) {
        int screenW=Screen.getWidth();
        Screen.getHeight();
        int widest=Math.max(screenW >> 2,font.measureWidth(text));
        int pad=0;
        int w=Math.min(widest,screenW - FrameTables.panelSet[1].getMinX() - (FrameTables.panelSet[2].getMaxX() - FrameTables.panelSet[2].getMinX()));
        int left=(screenW - w) / 2;
        int clip_x=Screen.getRenderContext().getClipX();
        int clip_y=Screen.getRenderContext().getClipY();
        int clip_width=Screen.getRenderContext().getClipWidth();
        int clip_height=Screen.getRenderContext().getClipHeight();
        g.setClip(left - 2,clip_y,w + 4,clip_height);
        SequencePlayer ta=FrameTables.panelSet[0];
        int yy=y + font.getHeight() / 2 + 1;
        int xx=left - 2;
        for(;xx<=left + w + 2;xx += ta.getMaxX() ) {
            ta.seek(frame % ta.getHeight());
            ta.paint(g,xx,yy);
        }
        g.setClip(clip_x,clip_y,clip_width,clip_height);
        int strip=0;
        SequencePlayer ms;
        (ms=FrameTables.panelSet[1]).seek(frame % ms.getHeight());
        ms.paint(g,left - 2,yy);
        strip = 0;
        (ms = FrameTables.panelSet[2]).seek(frame % ms.getHeight());
        ms.paint(g,left + w + 2,yy);
        font.drawString(g,text,screenW / 2,y,17);
    }

    static void drawLabel(Graphics g, int labXFixed, int labYFixed) {
        GameBoard.fontL.drawString(g,levelLabel,labXFixed,labYFixed - 9,20);
    }

    static void drawStrip(int unusedY, int labYFixed) {
        int screenW=Screen.getWidth();
        int xx=0;
        SequencePlayer ms=FrameTables.tileSetA[8];
        for(;xx<screenW;xx += ms.getMaxX() ) {
            ms.renderAt(xx,labYFixed);
        }
    }

    static void drawCoinLabel(Graphics g, int labXFixed, int labYFixed) {
        GameBoard.fontL.drawString(g,coinLabel,labXFixed,labYFixed - 9,17);
    }

    static void drawHud(Graphics g) {
        SequencePlayer lm;
        SequencePlayer hpL;
        SequencePlayer hpM;
        SequencePlayer hpR;
        SequencePlayer pbL;
        SequencePlayer pbM;
        SequencePlayer pbR;
        SequencePlayer bonusColor;
        SequencePlayer dc;
        int clip_x=Screen.getRenderContext().getClipX();
        int clip_y=Screen.getRenderContext().getClipY();
        int clip_width=Screen.getRenderContext().getClipWidth();
        int clip_height=Screen.getRenderContext().getClipHeight();
        lm = hpL = hpM = hpR = pbL = pbM = pbR = bonusColor = dc = null;
        if(Config.mode!=0 && Config.mode!=4 ) {
            if(Config.mode==1 || Config.mode==6) {
                lm = FrameTables.tileSetA[19];
                hpL = FrameTables.tileSetA[18];
                hpM = FrameTables.tileSetA[20];
                hpR = FrameTables.tileSetA[22];
                pbL = FrameTables.tileSetA[21];
                pbM = FrameTables.tileSetA[23];
                pbR = FrameTables.tileSetA[26];
                bonusColor = FrameTables.tileSetA[25];
                dc = FrameTables.tileSetA[27];
                MenuList.drawGradient(g,0,barY,Screen.getWidth(),footerY - barY,15329769,12961221,2);
                SequencePlayer lt=FrameTables.tileSetA[24];
                for(int xx=0;
                    xx<Screen.getWidth();xx += lt.getMaxX()) {
                    lt.renderAt(xx,footerY - lt.getMaxY());
                }
            }
        } else {
            lm = FrameTables.tileSetA[2];
            hpL = FrameTables.tileSetA[1];
            hpM = FrameTables.tileSetA[3];
            hpR = FrameTables.tileSetA[5];
            pbL = FrameTables.tileSetA[4];
            pbM = FrameTables.tileSetA[6];
            pbR = FrameTables.tileSetA[10];
            bonusColor = FrameTables.tileSetA[9];
            dc = FrameTables.tileSetA[11];
            MenuList.drawGradient(g,0,barY,Screen.getWidth(),hpL.getFrame(1).height,15329769,12961221,2);
            SequencePlayer lt=FrameTables.tileSetA[7];
            for(int xx=0;
                xx<Screen.getWidth();xx += lt.getMaxX()) {
                lt.renderAt(xx,footerY - lt.getMaxY());
            }
        }
        if(Config.mode==1 )
            return;
        Screen.getRenderContext().setClip(0,barY,Screen.getWidth(),barHeight);
        lm.renderAt(barX,barY);
        hpM.renderAt(barX + barGap,barY);
        Screen.getRenderContext().setClip(rowX,barY,rowWidth,barHeight);
        for(int xx=rowX;
            xx<rowX + rowWidth;xx += hpL.getMaxX()) {
            hpL.renderAt(xx,barY);
        }
        int cap;
        int fillAmount;
        if(Config.hasFlag(32768) ) {
            cap = Config.startCoins << 1;
            fillAmount = coins;
        } else {
            cap = Battle.getLimit();
            fillAmount = Battle.getBonus(false);
        }
        // bar widths are scaled in 12-bit fixed point
        int fillW=Math.min(fillMaxWidth,FixedMath.mul(FixedMath.div(fillAmount,cap),fillMaxWidth << 12) >> 12);
        Screen.getRenderContext().setClip(fillX,fillY,fillW,fillHeight);
        hpR.seek(GameBoard.getElapsed());
        pbL.seek(GameBoard.getElapsed());
        pbM.seek(GameBoard.getElapsed());
        hpR.renderAt(barX,barY);
        for(int xx=rowX;
            xx<rowX + rowWidth;xx += pbL.getMaxX()) {
            pbL.renderAt(xx,barY);
        }
        pbM.renderAt(barX + barGap,barY);
        boolean hasPending=pendingBonus!=0;
        if(hasPending ) {
            int bonusW=Math.max(1,Math.min(fillMaxWidth,FixedMath.mul(FixedMath.div(pendingBonus,cap),fillMaxWidth << 12) >> 12));
            Screen.getRenderContext().setClip(fillX + fillW - bonusW,fillY,bonusW,fillHeight);
            int y=FixedMath.mul(FixedMath.div(bonusTimer,bonusDuration),bonusColor.getHeight() << 12) >> 12;
            pbR.seek(Math.max(0,y));
            bonusColor.seek(Math.max(0,y));
            dc.seek(Math.max(0,y));
            pbR.renderAt(barX,barY);
            for(int xx=rowX;
                xx<rowX + rowWidth;xx += bonusColor.getMaxX())
                bonusColor.renderAt(xx,barY);
            dc.renderAt(barX + barGap,barY);
        }
        Screen.getRenderContext().setClip(clip_x,clip_y,clip_width,clip_height);
    }

    static void drawFooter(Graphics g) {
        int screenW=Screen.getWidth();
        int screenH=Screen.getHeight();
        int clip_x=Screen.getRenderContext().getClipX();
        int clip_y=Screen.getRenderContext().getClipY();
        int clip_width=Screen.getRenderContext().getClipWidth();
        int clip_height=Screen.getRenderContext().getClipHeight();
        SequencePlayer s1=FrameTables.tileSetA[14];
        SequencePlayer s2=FrameTables.tileSetA[13];
        SequencePlayer s4=FrameTables.tileSetA[16];
        SequencePlayer s5=FrameTables.tileSetA[15];
        s1.renderAt(iconX,iconY);
        s4.seek(GameBoard.getElapsed() % s4.getHeight());
        s4.renderAt(iconX + iconGap,iconY);
        Screen.getRenderContext().setClip(trackX,iconY,trackWidth,trackHeight);
        for(int xx=trackX;
            xx<trackX + trackWidth;xx += s2.getMaxX()) {
            s2.renderAt(xx,iconY);
        }
        if(s5!=null ) {
            int cx=trackOffset + s5.getFrame(0).x - 8;
            Screen.getRenderContext().setClip(cx,0,screenW - cx,screenH);
        }
        Battle.tickSlots();
        Screen.getRenderContext().setClip(clip_x,clip_y,clip_width,clip_height);
        if(s5!=null )
            s5.renderAt(iconX,iconY);
    }

    public static void setModeFlag(int mode, boolean value) {
        if(mode==2 )
            musicOn = value;
        if(mode==3 )
            sfxOn = value;
        if(mode==4 )
            vibrationOn = value;
        if(mode==1 && value )
            shieldTimer = 10000;
        if(mode==1 && !value )
            shieldTimer = 0;
    }

    public static int getLevelDelta(int mode) {
        if(mode==2 )
            return currentLevel - savedLevel2;
        if(mode==3 )
            return currentLevel - savedLevel3;
        if(mode==4 )
            return currentLevel - savedLevel4;
        return 0;
    }
}
