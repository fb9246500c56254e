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
    static int unusedG2;
    static int timerTicks;
    static boolean timerFlag;
    static int stepTicks;
    static int stepDuration;
    static boolean timerRunning;
    static int unusedK;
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
    static int unusedA;
    static int unusedB;
    public static int baseX;
    static int unusedD;
    public static int unusedE;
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
        levelLabel = GameCanvas.format(GameCanvas.getText(117),
            new String[] { new StringBuffer().append(currentLevel).append("").toString() });
    }

    public static void addScore(int amount, boolean toBonus) {
        if(Game.hasFlag(4194304) ) {
            Battle.addValue(5,0,amount);
            Battle.addValue(4,0,amount);
        }
        totalScore += amount;
        if(toBonus )
            bonusScore += amount;
        setLevel(currentLevel + amount);
        if(Game.mode==0 ) {
            Stats.set(17,currentLevel);
            Stats.set(13,amount);
        } else if(Game.mode==1 ) {
            Stats.set(18,currentLevel);
            Stats.set(12,amount);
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
        if(Game.hasFlag(65536) && isStarted )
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
        coinLabel = GameCanvas.format(GameCanvas.getText(118),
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
        if(Engine.getState()==0 )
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
        BitmapFont font=kind==3 ? Engine.fontHuge :
                         (kind==2 ? Engine.fontLarge :
                          (kind==1 ? Engine.fontMedium :
                           Engine.fontSmall));
        entryTexts[0] = MenuList.wrapText(text,font,GameCanvas.getScreenWidth() - 2);
        if(posX<0 )
            entryX[0] = baseX + Engine.fontLarge.getHeight() / 2;
        else
            entryX[0] = posX;
        if(posY<0 )
            entryY[0] = baseX + Engine.fontLarge.getHeight() / 2;
        else
            entryY[0] = posY;
        // avoid stacking the new entry exactly on top of an existing one
        for(int i=1;
            i<entryTimers.length;i++ ) {
            if(entryTimers[0]==entryTimers[i] && entryY[0]==entryY[i] && entryX[0]==entryX[i] ) {
                if(entryY[0]==entryX[0] ) {
                    entryY[0] += Engine.fontLarge.getHeight();
                    entryX[0] += Engine.fontLarge.getHeight();
                } else
                    entryTimers[0] += 1000;
                i = Math.max(0,i - 2);
            }
        }
    }

    public static void drawBanner(Graphics g, String text, int y, BitmapFont font, int frame) {
        int screenW=GameCanvas.getScreenWidth();
        GameCanvas.getScreenHeight();
        int widest=Math.max(screenW >> 2,font.measureWidth(text));
        int pad=0;
        int w=Math.min(widest,screenW - Sprites.banner[1].getMinX() - (Sprites.banner[2].getMaxX() - Sprites.banner[2].getMinX()));
        int left=(screenW - w) / 2;
        int clip_x=GameCanvas.getPainter().getClipX();
        int clip_y=GameCanvas.getPainter().getClipY();
        int clip_width=GameCanvas.getPainter().getClipWidth();
        int clip_height=GameCanvas.getPainter().getClipHeight();
        g.setClip(left - 2,clip_y,w + 4,clip_height);
        TouchArea ta=Sprites.banner[0];
        int yy=y + font.getHeight() / 2 + 1;
        int xx=left - 2;
        for(;xx<=left + w + 2;xx += ta.getMaxX() ) {
            ta.seek(frame % ta.getHeight());
            ta.paint(g,xx,yy);
        }
        g.setClip(clip_x,clip_y,clip_width,clip_height);
        int strip=0;
        TouchArea ms;
        (ms=Sprites.banner[1]).seek(frame % ms.getHeight());
        ms.paint(g,left - 2,yy);
        strip = 0;
        (ms = Sprites.banner[2]).seek(frame % ms.getHeight());
        ms.paint(g,left + w + 2,yy);
        font.drawString(g,text,screenW / 2,y,17);
    }

    static void drawLabel(Graphics g, int labXFixed, int labYFixed) {
        Engine.fontLarge.drawString(g,levelLabel,labXFixed,labYFixed - 9,20);
    }

    static void drawStrip(int unusedY, int labYFixed) {
        int screenW=GameCanvas.getScreenWidth();
        int xx=0;
        TouchArea ms=Sprites.hud[8];
        for(;xx<screenW;xx += ms.getMaxX() ) {
            ms.renderAt(xx,labYFixed);
        }
    }

    static void drawCoinLabel(Graphics g, int labXFixed, int labYFixed) {
        Engine.fontLarge.drawString(g,coinLabel,labXFixed,labYFixed - 9,17);
    }

    static void drawHud(Graphics g) {
        TouchArea lm;
        TouchArea hpL;
        TouchArea hpM;
        TouchArea hpR;
        TouchArea pbL;
        TouchArea pbM;
        TouchArea pbR;
        TouchArea bonusColor;
        TouchArea dc;
        int clip_x=GameCanvas.getPainter().getClipX();
        int clip_y=GameCanvas.getPainter().getClipY();
        int clip_width=GameCanvas.getPainter().getClipWidth();
        int clip_height=GameCanvas.getPainter().getClipHeight();
        lm = hpL = hpM = hpR = pbL = pbM = pbR = bonusColor = dc = null;
        if(Game.mode!=0 && Game.mode!=4 ) {
            if(Game.mode==1 || Game.mode==6) {
                lm = Sprites.hud[19];
                hpL = Sprites.hud[18];
                hpM = Sprites.hud[20];
                hpR = Sprites.hud[22];
                pbL = Sprites.hud[21];
                pbM = Sprites.hud[23];
                pbR = Sprites.hud[26];
                bonusColor = Sprites.hud[25];
                dc = Sprites.hud[27];
                MenuList.paintItem(g,0,barY,GameCanvas.getScreenWidth(),footerY - barY,15329769,12961221,2);
                TouchArea lt=Sprites.hud[24];
                for(int xx=0;
                    xx<GameCanvas.getScreenWidth();xx += lt.getMaxX()) {
                    lt.renderAt(xx,footerY - lt.getMaxY());
                }
            }
        } else {
            lm = Sprites.hud[2];
            hpL = Sprites.hud[1];
            hpM = Sprites.hud[3];
            hpR = Sprites.hud[5];
            pbL = Sprites.hud[4];
            pbM = Sprites.hud[6];
            pbR = Sprites.hud[10];
            bonusColor = Sprites.hud[9];
            dc = Sprites.hud[11];
            MenuList.paintItem(g,0,barY,GameCanvas.getScreenWidth(),hpL.getFrame(1).height,15329769,12961221,2);
            TouchArea lt=Sprites.hud[7];
            for(int xx=0;
                xx<GameCanvas.getScreenWidth();xx += lt.getMaxX()) {
                lt.renderAt(xx,footerY - lt.getMaxY());
            }
        }
        if(Game.mode==1 )
            return;
        GameCanvas.getPainter().setClip(0,barY,GameCanvas.getScreenWidth(),barHeight);
        lm.renderAt(barX,barY);
        hpM.renderAt(barX + barGap,barY);
        GameCanvas.getPainter().setClip(rowX,barY,rowWidth,barHeight);
        for(int xx=rowX;
            xx<rowX + rowWidth;xx += hpL.getMaxX()) {
            hpL.renderAt(xx,barY);
        }
        int cap;
        int fillAmount;
        if(Game.hasFlag(32768) ) {
            cap = Game.goal << 1;
            fillAmount = coins;
        } else {
            cap = Battle.getLimit();
            fillAmount = Battle.getBonus(false);
        }
        // bar widths are scaled in 12-bit fixed point
        int fillW=Math.min(fillMaxWidth,FixedMath.mul(FixedMath.div(fillAmount,cap),fillMaxWidth << 12) >> 12);
        GameCanvas.getPainter().setClip(fillX,fillY,fillW,fillHeight);
        hpR.seek(Engine.getElapsed());
        pbL.seek(Engine.getElapsed());
        pbM.seek(Engine.getElapsed());
        hpR.renderAt(barX,barY);
        for(int xx=rowX;
            xx<rowX + rowWidth;xx += pbL.getMaxX()) {
            pbL.renderAt(xx,barY);
        }
        pbM.renderAt(barX + barGap,barY);
        boolean hasPending=pendingBonus!=0;
        if(hasPending ) {
            int bonusW=Math.max(1,Math.min(fillMaxWidth,FixedMath.mul(FixedMath.div(pendingBonus,cap),fillMaxWidth << 12) >> 12));
            GameCanvas.getPainter().setClip(fillX + fillW - bonusW,fillY,bonusW,fillHeight);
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
        GameCanvas.getPainter().setClip(clip_x,clip_y,clip_width,clip_height);
    }

    static void drawFooter(Graphics g) {
        int screenW=GameCanvas.getScreenWidth();
        int screenH=GameCanvas.getScreenHeight();
        int clip_x=GameCanvas.getPainter().getClipX();
        int clip_y=GameCanvas.getPainter().getClipY();
        int clip_width=GameCanvas.getPainter().getClipWidth();
        int clip_height=GameCanvas.getPainter().getClipHeight();
        TouchArea s1=Sprites.hud[14];
        TouchArea s2=Sprites.hud[13];
        TouchArea s4=Sprites.hud[16];
        TouchArea s5=Sprites.hud[15];
        s1.renderAt(iconX,iconY);
        s4.seek(Engine.getElapsed() % s4.getHeight());
        s4.renderAt(iconX + iconGap,iconY);
        GameCanvas.getPainter().setClip(trackX,iconY,trackWidth,trackHeight);
        for(int xx=trackX;
            xx<trackX + trackWidth;xx += s2.getMaxX()) {
            s2.renderAt(xx,iconY);
        }
        if(s5!=null ) {
            int cx=trackOffset + s5.getFrame(0).x - 8;
            GameCanvas.getPainter().setClip(cx,0,screenW - cx,screenH);
        }
        Battle.tickSlots();
        GameCanvas.getPainter().setClip(clip_x,clip_y,clip_width,clip_height);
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
