/*
 * Models a six-slot rotating puzzle piece whose values are permuted by four turn moves and drawn
 * through FrameTables animation sequences. `setup` must run first: it fills `slots` and allocates
 * `savedSlots` and `snapshot`, which `start`, the turns and `update` then read. Non-forced turns
 * copy the layout into `savedSlots` and mark the piece busy. Each `update` tick then advances that
 * move, a side-change hold, an idle timer and the position toward a goal, and the position change
 * itself can trigger further turns. `paint` reads the same timers to pick a sequence and seek it
 * to a frame in proportion to progress over limit.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard {
    /**
     * Current six values; the turns permute them in place, and paint shows slots 0, 2 and 3 when
     * no move is playing.
     */
    private int[] slots;
    /**
     * Layout captured just before the running move's permutation, used by paint during the move
     * and restored if the move is reversed.
     */
    private int[] savedSlots;
    /**
     * Mode 0 is the scrambled or random puzzle, 1 to 4 fill every slot with one constant, and 5
     * (set by setPendingMove) shows only a text sequence.
     */
    private int mode;
    /**
     * Selects which text sequence mode 5 draws; -1 means none.
     */
    private int pendingMove = -1;
    private int side;
    private int prevSide;
    private boolean holding;
    private int holdTimer;
    private int holdLimit;
    /**
     * Decides which runs first when a side change and a move overlap: when true the hold plays
     * while the move waits, otherwise the move plays while the hold waits.
     */
    private boolean sideFlag;
    /**
     * Progress for the mode 2 to 4 loops and the selected or dragged frame; update keeps adding to
     * it without wrapping.
     */
    private int idleTime;
    private boolean busy;
    /**
     * Milliseconds-style progress of the running move against moveLimit; counts down instead while
     * reversing.
     */
    private int moveProgress;
    private int moveLimit;
    private int moveType = 0;
    /**
     * When true, update winds the running move back to zero and restores savedSlots before the
     * queued move runs.
     */
    private boolean reversing;
    /**
     * At most one pending turn, stored by its move type (19, 69, 94 or 44); a newer request
     * overwrites an older one.
     */
    private int queuedMove = 0;
    private boolean enabled;
    /**
     * Reference layout taken by setup and start; differsFromSnapshot, the turn gating and the
     * auto-return logic all compare against it.
     */
    private int[] snapshot;
    /**
     * While set, update keeps turning until snapshot[0] is back in slot 0 and slot 5 matches too.
     */
    private boolean autoFlag;
    /**
     * Once set by startIntro, update and paint switch to the intro and result animation only.
     */
    private boolean started;
    private boolean animating;
    private int animTime;
    private int animLimit;
    private boolean introPhase;
    private int introTime;
    private int introLimit;
    private byte[] buffer;
    private boolean showResult;
    private int timeA;
    private int timeB;
    private boolean spinning;
    private int spinTime;
    private int spinLimit;
    private int row;
    private int col;
    private boolean wandering;
    private int speed;
    /**
     * Position in a 16-bit fraction of the play area (65536 is the full width or height),
     * converted by screenX and screenY.
     */
    private int currentX;
    private int currentY;
    /**
     * Target for currentX and currentY on the same scale; update steps toward it each tick.
     */
    private int goalX;
    private int goalY;
    private boolean selected;
    private boolean dragged;
    /**
     * Shared across all boards; nextCounter cycles it through 1 to 9 and then 0.
     */
    private static int counter = 0;

    public final void startWandering() {
        wandering = true;
    }

    public final boolean isPlayable() {
        return enabled && mode != 1;
    }

    public final void setAutoFlag(boolean flag) {
        autoFlag = flag;
    }

    /**
     * Requires setup to have run, since snapshot is allocated there; copying the current slots
     * makes the present layout the new reference.
     */
    public final void start(boolean enabled, boolean resetState) {
        this.enabled = enabled;
        for (int i = 0; i < 6; i++) {
            snapshot[i] = slots[i];
        }

        if (resetState) {
            moveProgress = 0;
            busy = false;
            moveType = 0;
            queuedMove = 0;
        }
    }

    /**
     * Compares all six slots, so any turn that has not been undone makes this true.
     */
    public final boolean differsFromSnapshot() {
        for (int i = 0; i < 6; i++) {
            if (snapshot[i] != slots[i]) {
                return true;
            }
        }

        return false;
    }

    public final void setFastSpeed() {
        speed = 5;
    }

    // Configures the initial pattern and slot layout for the selected game mode.
    public final void setup(int mode, boolean useRandom, int count, boolean allowRepeats, int[] preset) {
        // With the queue cleared first, finishMove only resets the move state here and cannot
        // dispatch a leftover turn.
        queuedMove = 0;
        finishMove();
        if (slots == null) {
            slots = new int[6];
        }

        // A preset is used only when it has exactly six entries; any other length falls through to
        // the mode rules.
        if (preset != null && slots.length == preset.length) {
            for (int i = 0; i < preset.length; i++) {
                slots[i] = preset[i];
            }
        } else if (mode == 1) {
            for (int i = 0; i < 6; i++) {
                slots[i] = 10;
            }
        } else if (mode == 2) {
            for (int i = 0; i < 6; i++) {
                slots[i] = 7;
            }
        } else if (mode == 3) {
            for (int i = 0; i < 6; i++) {
                slots[i] = 8;
            }
        } else if (mode == 4) {
            for (int i = 0; i < 6; i++) {
                slots[i] = 9;
            }
        } else if (mode == 0 && useRandom) {
            // The count is clamped to 0..6 before it is passed to FrameLoader.random.
            int maxValue = Math.max(0, Math.min(6, count));

            if (!allowRepeats) {
                // Without repeats the bound is forced to 6 whatever count was, for example count 2
                // still gives 6.
                maxValue = Math.max(6, Math.min(6, maxValue));
            }

            for (int i = 0; i < 6; i++) {
                slots[i] = FrameLoader.random(maxValue);
                if (!allowRepeats) {
                    // When a clash is found, the value is re-rolled and j is set to -1 so the loop
                    // restarts at 0 and rechecks every earlier slot.
                    for (int j = 0; j < i; j++) {
                        if (slots[i] == slots[j]) {
                            slots[i] = FrameLoader.random(maxValue);
                            j = -1;
                        }
                    }
                }
            }
        } else {
            // Default path: start from the identity layout 0..5 and scramble it with 3 plus
            // FrameLoader.random(3) rounds of random turns.
            for (int i = 0; i < 6; i++) {
                slots[i] = i;
            }

            // Forced turns change the slots directly, with no animation and no gating. Because
            // busy was cleared above, they never queue, and they never touch savedSlots before it
            // is allocated below.
            for (int i = 0, turns = 3 + FrameLoader.random(3); i < turns; i++) {
                int choice;
                if ((choice = FrameLoader.random(4)) == 0) {
                    for (int j = 0, times = FrameLoader.random(4); j < times; j++) {
                        turnUp(true);
                    }
                } else if (choice == 1) {
                    for (int j = 0, times = FrameLoader.random(4); j < times; j++) {
                        turnDown(true);
                    }
                } else if (choice == 2) {
                    for (int j = 0, times = FrameLoader.random(4); j < times; j++) {
                        turnLeft(true);
                    }
                } else if (choice == 3) {
                    for (int j = 0, times = FrameLoader.random(4); j < times; j++) {
                        turnRight(true);
                    }
                }
            }
        }

        // Allocation happens after the layout is built; the scramble above does not read these
        // arrays.
        if (buffer == null) {
            buffer = new byte[12];
        }

        if (savedSlots == null) {
            savedSlots = new int[6];
        }

        if (snapshot == null) {
            snapshot = new int[6];
        }

        // Both the move backup and the reference start equal to the new layout, so
        // differsFromSnapshot is false right after setup.
        for (int i = 0; i < 6; i++) {
            savedSlots[i] = slots[i];
            snapshot[i] = slots[i];
        }

        // The constant-fill modes disable play; other modes keep whatever enabled already held.
        if (mode == 1) {
            enabled = false;
        } else if (mode == 2) {
            enabled = false;
        } else if (mode == 3) {
            enabled = false;
        } else if (mode == 4) {
            enabled = false;
        }

        this.mode = mode;
        side = 0;
        holding = false;
        autoFlag = true;
        started = false;
        showResult = false;
        // Default step per elapsed unit on the 65536 position scale; setFastSpeed replaces it with
        // 5.
        speed = 54;
        pendingMove = -1;
    }

    /**
     * Any non-negative value switches to mode 5, which paint and isMoving treat specially; a
     * negative value leaves the mode unchanged.
     */
    public final void setPendingMove(int pending) {
        pendingMove = pending;
        if (pending >= 0) {
            mode = 5;
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        int drawX = x + screenX();
        int drawY = y + screenY();

        // Mode 5 draws only a looping text sequence: pendingMove 2, 3 and 4 pick text sets 1, 2
        // and 3, and any other value picks set 0.
        if (mode == 5) {
            if (pendingMove != -1) {
                SequencePlayer seq;
                if (pendingMove == 2) {
                    seq = FrameTables.textSet[1];
                } else if (pendingMove == 3) {
                    seq = FrameTables.textSet[2];
                } else if (pendingMove == 4) {
                    seq = FrameTables.textSet[3];
                } else {
                    seq = FrameTables.textSet[0];
                }

                // The frame follows the global elapsed time modulo the loop length; abs and max
                // keep the seek position non-negative.
                seq.seek(Math.max(0, Math.abs(GameBoard.getElapsed() % seq.getLoopLength())));
                seq.renderAt(drawX, drawY);
            }

            return;
        }

        int scale;
        // Before the intro starts, one board sequence is chosen as a type, a progress and a limit,
        // and both the board and its face overlays are seeked by progress over limit.
        if (!started) {
            int px = drawX;
            int py = drawY;
            boolean fixedFrames = false;
            boolean notMode1 = !isMode1();
            int type;
            int progress;
            int limit;
            // A running move takes priority in modes 0 and 1 unless a side-change hold with
            // sideFlag is playing. Modes 2 to 4 then loop fixed types on idleTime, a hold uses its
            // own timer, and otherwise the idle frame is static or, when selected or dragged,
            // driven by idleTime.
            if (busy && (!holding || !sideFlag)
                    && (isMode1() || mode == 0)) {
                type = moveType;
                progress = moveProgress;
                limit = moveLimit;
            } else if (mode == 2) {
                fixedFrames = true;
                type = 119;
                progress = idleTime;
                limit = 800;
            } else if (mode == 3) {
                fixedFrames = true;
                type = 122;
                progress = idleTime;
                limit = 1200;
            } else if (mode == 4) {
                fixedFrames = true;
                type = 125;
                progress = idleTime;
                limit = 600;
            } else if (holding) {
                type = 0;
                progress = holdTimer;
                limit = holdLimit;
            } else if (!selected && !dragged) {
                type = 0;
                progress = 0;
                limit = 520;
            } else {
                type = 0;
                progress = idleTime;
                limit = 520;
            }

            // The seek position below is the loop length shifted left by 12, multiplied by this
            // ratio and shifted back, so for example progress 125 of limit 250 lands about halfway
            // through the loop.
            scale = FixedMath.div(progress, limit);

            // Side 1 draws 5 pixels up and left; during a hold the side being left decides the
            // base offset.
            if (holding ? prevSide == 1 : side == 1) {
                px -= 5;
                py -= 5;
            }

            if (holding) {
                // -20480 is -5 shifted left by 12, so the shift grows from 0 to 5 pixels over the
                // hold. Leaving side 1 therefore slides from -5 back to 0, and leaving side 0
                // slides from 0 to -5.
                int shiftX = Math.abs(FixedMath.mul(scale, -20480) >> 12);
                int shiftY = Math.abs(FixedMath.mul(scale, -20480) >> 12);

                if (prevSide == 1) {
                    px += shiftX;
                    py += shiftY;
                } else if (prevSide == 0) {
                    px -= shiftX;
                    py -= shiftY;
                }
            }

            SequencePlayer seq;
            if ((seq = FrameTables.boardSet[type]) != null) {
                seq.seek(Math.max(0, FixedMath.mul(scale, seq.getLoopLength() << 12) >> 12));
                seq.renderAt(px, py);
            }

            // Face overlays are skipped in mode 1 and in the fixed-loop modes 2 to 4.
            if (notMode1 && !fixedFrames) {
                // At rest, three faces show slots 0, 2 and 3; they use the pre-move backup when a
                // move is paused behind a hold.
                if (!busy || (holding && sideFlag)) {
                    for (int index = 1; index <= 3; index++) {
                        int slotValue = 0;
                        if (index == 1) {
                            slotValue = slots[0];
                        }

                        if (index == 2) {
                            slotValue = slots[2];
                        }

                        if (index == 3) {
                            slotValue = slots[3];
                        }

                        if (busy) {
                            if (index == 1) {
                                slotValue = savedSlots[0];
                            }

                            if (index == 2) {
                                slotValue = savedSlots[2];
                            }

                            if (index == 3) {
                                slotValue = savedSlots[3];
                            }
                        }

                        SequencePlayer seq1;
                        if ((seq1 = FrameTables.boardFrame(type, index, slotValue)) != null) {
                            seq1.seek(Math.max(0, FixedMath.mul(scale, seq1.getLoopLength() << 12) >> 12));
                            seq1.renderAt(px, py);
                        }
                    }
                } else {
                    // During a move, four faces are drawn from savedSlots, picked by move type.
                    // For example, turnUp (19) shows old slots 3, 2, 5 and 0, while turnDown (69)
                    // shows old slots 0, 2, 3 and 1. A face whose type matches no case draws value
                    // 0.
                    for (int index = 1; index <= 4; index++) {
                        int slotValue = 0;
                        if (index == 1) {
                            switch (moveType) {
                                case 15:
                                case 19:
                                    slotValue = savedSlots[3];
                                    break;
                                case 16:
                                case 17:
                                case 44:
                                case 69:
                                    slotValue = savedSlots[0];
                                    break;
                                case 18:
                                case 94:
                                    slotValue = savedSlots[2];
                            }
                        } else if (index == 2) {
                            switch (moveType) {
                                case 15:
                                case 16:
                                case 17:
                                case 19:
                                case 44:
                                case 69:
                                    slotValue = savedSlots[2];
                                    break;
                                case 18:
                                case 94:
                                    slotValue = savedSlots[5];
                            }
                        } else if (index == 3) {
                            switch (moveType) {
                                case 15:
                                case 19:
                                    slotValue = savedSlots[5];
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 44:
                                case 69:
                                case 94:
                                    slotValue = savedSlots[3];
                            }
                        } else if (index == 4) {
                            switch (moveType) {
                                case 15:
                                case 18:
                                case 19:
                                case 94:
                                    slotValue = savedSlots[0];
                                    break;
                                case 16:
                                case 44:
                                    slotValue = savedSlots[4];
                                    break;
                                case 17:
                                case 69:
                                    slotValue = savedSlots[1];
                            }
                        }

                        SequencePlayer seq1;
                        if ((seq1 = FrameTables.boardFrame(type, index, slotValue)) != null) {
                            seq1.seek(Math.max(0, FixedMath.mul(scale, seq1.getLoopLength() << 12) >> 12));
                            seq1.renderAt(px, py);
                        }
                    }
                }
            }

            return;
        }

        // After the intro starts, nothing is drawn once both the intro and the result animation
        // have ended.
        if (!animating && !introPhase) {
            return;
        }

        // The intro draws board type 0 plus the three resting faces, all seeked by introTime over
        // introLimit.
        if (introPhase) {
            SequencePlayer seq;
            seq = FrameTables.boardSet[0];
            int seekValue = FixedMath.mul(FixedMath.div(introTime, introLimit),
                    seq.getLoopLength() << 12) >> 12;
            seq.seek(seekValue);
            seq.renderAt(drawX, drawY);

            for (int slot = 1; slot <= 3; slot++) {
                int slotValue = 0;
                if (slot == 1) {
                    slotValue = slots[0];
                }

                if (slot == 2) {
                    slotValue = slots[2];
                }

                if (slot == 3) {
                    slotValue = slots[3];
                }

                (seq = FrameTables.boardFrame(0, slot, slotValue)).seek(Math.max(0, seekValue));
                seq.renderAt(drawX, drawY);
            }
        }

        // The result animation has a cursor sequence only in mode 0.
        if (animating && mode == 0) {
            SequencePlayer seq;
            (seq = FrameTables.cursorSet[11]).seek(
                    FixedMath.mul(FixedMath.div(animTime, animLimit), seq.getLoopLength() << 12) >> 12);
            seq.renderAt(drawX, drawY);
        }
    }

    // Rotates the puzzle pieces by applying a swap pattern.
    public final void turnUp(boolean force) {
        int first;
        if (busy) {
            queueMove(19);
            return;
        }

        // When GameBoard is not playable and the board has left the snapshot, a turn is allowed
        // only if it brings snapshot[0] back into slot 0; slot 3 is the one turnUp moves there.
        if (!force) {
            if (!GameBoard.isPlayable() && differsFromSnapshot() && slots[3] != snapshot[0]) {
                return;
            }

            // beginMove must run before the permutation so savedSlots holds the layout from before
            // the turn.
            beginMove(19);
        }

        // Cycles slots 0, 3, 5 and 1, leaving 2 and 4 alone: for example {0,1,2,3,4,5} becomes
        // {3,0,2,5,4,1}.
        first = slots[0];
        slots[0] = slots[3];
        slots[3] = slots[5];
        slots[5] = slots[1];
        slots[1] = first;
    }

    // Rotates the puzzle pieces by applying a swap pattern.
    public final void turnDown(boolean force) {
        int first;
        if (busy) {
            queueMove(69);
            return;
        }

        if (!force) {
            // Same gating as turnUp, checking slot 1, which this turn moves into slot 0.
            if (!GameBoard.isPlayable() && differsFromSnapshot() && slots[1] != snapshot[0]) {
                return;
            }

            beginMove(69);
        }

        // Inverse of turnUp: {3,0,2,5,4,1} becomes {0,1,2,3,4,5} again.
        first = slots[0];
        slots[0] = slots[1];
        slots[1] = slots[5];
        slots[5] = slots[3];
        slots[3] = first;
    }

    // Rotates the puzzle pieces by applying a swap pattern.
    public final void turnRight(boolean force) {
        int first;
        if (busy) {
            queueMove(44);
            return;
        }

        if (!force) {
            // Same gating, checking slot 4, which this turn moves into slot 0.
            if (!GameBoard.isPlayable() && differsFromSnapshot() && slots[4] != snapshot[0]) {
                return;
            }

            beginMove(44);
        }

        // Cycles slots 0, 4, 5 and 2, leaving 1 and 3 alone: for example {0,1,2,3,4,5} becomes
        // {4,1,0,3,5,2}.
        first = slots[0];
        slots[0] = slots[4];
        slots[4] = slots[5];
        slots[5] = slots[2];
        slots[2] = first;
    }

    // Rotates the puzzle pieces by applying a swap pattern.
    public final void turnLeft(boolean force) {
        int first;
        if (busy) {
            queueMove(94);
            return;
        }

        if (!force) {
            // Same gating, checking slot 2, which this turn moves into slot 0.
            if (!GameBoard.isPlayable() && differsFromSnapshot() && slots[2] != snapshot[0]) {
                return;
            }

            beginMove(94);
        }

        // Inverse of turnRight: {4,1,0,3,5,2} becomes {0,1,2,3,4,5} again.
        first = slots[0];
        slots[0] = slots[2];
        slots[2] = slots[5];
        slots[5] = slots[4];
        slots[4] = first;
    }

    // Starts a tile-swap move with the correct timing for the selected rotation type.
    private void beginMove(int type) {
        // Marks the piece busy, so any turn requested before finishMove is queued instead of
        // applied.
        busy = true;
        reversing = false;

        for (int i = 0; i < 6; i++) {
            savedSlots[i] = slots[i];
        }

        moveProgress = 0;
        moveType = type;
        // Types 15 to 18 get a 200 limit; the four turn types 19, 69, 44 and 94 all get 250.
        if (busy && (moveType == 17 || moveType == 15 || moveType == 18 || moveType == 16)) {
            moveLimit = 200;
        } else {
            moveLimit = 250;
        }

        moveType = type;
    }

    public final void finishMove() {
        // busy must be cleared before the queued turn is dispatched, or that turn would just queue
        // itself again.
        busy = false;
        reversing = false;
        moveProgress = 0;
        moveType = 0;

        // The queued turn runs as a non-forced turn, so it is gated again and starts a fresh
        // animated move from the current slots.
        if (queuedMove != 0) {
            int key = queuedMove;
            if (key == 69) {
                turnDown(false);
            }

            if (key == 19) {
                turnUp(false);
            }

            if (key == 94) {
                turnLeft(false);
            }

            if (key == 44) {
                turnRight(false);
            }

            queuedMove = 0;
        }
    }

    /**
     * The argument is ignored; any pending turn is dropped.
     */
    public final void cancelQueued(int value) {
        queuedMove = 0;
    }

    // Queues or locks tile movement depending on whether the puzzle is already busy
    // and whether the board has changed.
    private void queueMove(int key) {
        // Requests arriving while idle are dropped here; the turn methods only call this while
        // busy.
        if (!busy) {
            return;
        }

        // In playable state the newest request simply replaces the queued one and the running move
        // finishes normally.
        if (GameBoard.isPlayable()) {
            queuedMove = key;
            return;
        }

        // Repeating the running move's own type cancels a reversal and clears the queue.
        if (key == moveType) {
            reversing = false;
            queuedMove = 0;
            return;
        }

        // If the board has left the snapshot, the running move is wound back (slots restored from
        // savedSlots) before the queued turn runs; otherwise it completes first.
        if (differsFromSnapshot()) {
            reversing = true;
            queuedMove = key;
        } else {
            reversing = false;
            queuedMove = key;
        }
    }

    /**
     * Only an actual change of side has an effect; unless keepTimer is set, it starts a 320-unit
     * hold that paint uses to slide the piece.
     */
    public final void setSide(boolean newSide, boolean keepTimer, boolean flag) {
        int sideValue;
        if ((sideValue = newSide ? 1 : 0) != side) {
            sideFlag = flag;
            prevSide = side;
            side = sideValue;
            if (!keepTimer) {
                holding = true;
                holdTimer = 0;
                holdLimit = 320;
            }
        }
    }

    public final boolean isBusy() {
        return busy;
    }

    public final boolean isMode1() {
        return mode == 1;
    }

    public final boolean isMode2() {
        return mode == 2;
    }

    public final boolean isMode3() {
        return mode == 3;
    }

    public final boolean isMode4() {
        return mode == 4;
    }

    public final int getFirstSlot() {
        return slots[0];
    }

    public final int getSlot(int index) {
        return slots[index];
    }

    public final int getMode() {
        return mode;
    }

    public final void setCurrentX(int value) {
        currentX = value;
    }

    public final int getCurrentX() {
        return currentX;
    }

    public final void setCurrentY(int value) {
        currentY = value;
    }

    public final int getCurrentY() {
        return currentY;
    }

    public final int getGoalX() {
        return goalX;
    }

    public final int getGoalY() {
        return goalY;
    }

    /**
     * Maps the 16-bit fraction onto the play area: currentX 32768 with an area width of 200 gives
     * margin plus 100.
     */
    public final int screenX() {
        return GameBoard.getMargin() + (currentX * GameBoard.getAreaWidth() / 65536);
    }

    public final int screenY() {
        return GameBoard.getTopBarHeight() + (currentY * GameBoard.getAreaHeight() / 65536);
    }

    public final void setGoal(boolean flag, int targetX, int targetY, boolean setGoalPos, boolean setCurrentPos) {
        // Targets run from 0 to 1000; for example 500 becomes 500 shifted left by 16 and divided
        // by 1000, which is 32768, half the area.
        int fixedX = (targetX << 16) / 1000;
        int fixedY = (targetY << 16) / 1000;

        if (setGoalPos) {
            goalX = fixedX;
            goalY = fixedY;
        }

        if (setCurrentPos) {
            currentX = fixedX;
            currentY = fixedY;
        }
    }

    /**
     * Row and column are read by finishIntro in mode 2 to remove neighbours.
     */
    public final void setCursor(boolean selected, boolean dragged, int row, int col) {
        this.selected = selected;
        this.dragged = dragged;
        this.row = row;
        this.col = col;
    }

    public final void update(int elapsed, boolean flagA, boolean flagB, boolean canTurn) {
        // After the intro starts, only the intro and result timers advance; finishing the intro
        // hands over to finishIntro and ends the tick.
        if (started) {
            if (introPhase) {
                introTime += elapsed;
                if (introTime >= introLimit) {
                    introPhase = false;
                    finishIntro();
                    return;
                }
            } else if (animating) {
                animTime += elapsed;
                if (animTime >= animLimit) {
                    animating = false;
                }
            }

            return;
        }

        int choice;
        // timeB only advances while it is negative.
        if (isTimeBNegative()) {
            if (isTimeBNegative()) {
                timeB += elapsed;
            } else {
                timeA += elapsed;
            }
        }

        // When the spin delay runs out, the current layout becomes the new snapshot with move
        // state cleared, then one random non-forced turn is made for choices 0 to 3.
        if (spinning) {
            spinTime += elapsed;
            if (spinTime >= spinLimit) {
                start(true, true);

                if ((choice = FrameLoader.random(4)) == 0) {
                    turnUp(false);
                } else if (choice == 1) {
                    turnDown(false);
                } else if (choice == 2) {
                    turnLeft(false);
                } else if (choice == 3) {
                    turnRight(false);
                }

                spinning = false;
            }
        }

        // A move paused behind a hold resets idleTime except in modes 2 to 4, whose fixed loops
        // keep running.
        if (busy && holding && !isMoving()) {
            if (mode != 2 && mode != 4 && mode != 3) {
                idleTime = 0;
            } else {
                idleTime += elapsed;
            }
        } else {
            idleTime += elapsed;
        }

        // The hold timer pauses while a move plays, unless sideFlag gives the hold priority.
        if (holding && (!busy || sideFlag)) {
            holdTimer += elapsed;
            if (holdTimer >= holdLimit) {
                holding = false;
                holdTimer = 0;
            }
        }

        // The mirror of the hold rule: the move advances unless a hold with sideFlag is playing.
        if (busy && (!holding || !sideFlag)) {
            // When reversing drops below zero, the pre-move layout is put back before finishMove
            // dispatches the queued turn.
            if (reversing) {
                moveProgress -= elapsed;
                if (moveProgress < 0) {
                    for (int i = 0; i < 6; i++) {
                        slots[i] = savedSlots[i];
                    }

                    finishMove();
                }
            } else {
                moveProgress += elapsed;
                if (moveProgress >= moveLimit) {
                    finishMove();
                }
            }
        }

        // Each step is speed times elapsed, clamped at the goal; for example 54 times 50 is 2700,
        // about 4% of the area. A horizontal step turns only if the x gap is at least the y gap
        // and the goal is still unreached.
        if (currentX < goalX) {
            currentX = Math.min(goalX, currentX + speed * elapsed);
            if (currentX < goalX && canTurn && !busy
                    && Math.abs(currentX - goalX) >= Math.abs(currentY - goalY)) {
                turnRight(false);
            }
        } else if (currentX > goalX) {
            currentX = Math.max(goalX, currentX - speed * elapsed);
            if (currentX > goalX && canTurn && !busy
                    && Math.abs(currentX - goalX) >= Math.abs(currentY - goalY)) {
                turnLeft(false);
            }
        }

        // Vertical steps turn without the gap comparison, but a turn started by the horizontal
        // step above already set busy and blocks a second one in the same tick.
        if (currentY < goalY) {
            currentY = Math.min(goalY, currentY + speed * elapsed);
            if (currentY < goalY && canTurn && !busy) {
                turnDown(false);
            }
        } else if (currentY > goalY) {
            currentY = Math.max(goalY, currentY - speed * elapsed);
            if (currentY > goalY && canTurn && !busy) {
                turnUp(false);
            }
        }

        // The auto-return turns snapshot[0] back toward slot 0. From slot 1 or 5 it uses turnDown,
        // from 3 turnUp, from 4 turnRight and from 2 turnLeft. It stops once slots 0 and 5 both
        // match the snapshot.
        if (!busy && !isMoving() && autoFlag) {
            if (slots[0] == snapshot[0] && slots[5] == snapshot[5]) {
                autoFlag = false;
            } else if (slots[1] == snapshot[0] || slots[5] == snapshot[0]) {
                turnDown(false);
            } else if (slots[3] == snapshot[0]) {
                turnUp(false);
            } else if (slots[4] == snapshot[0]) {
                turnRight(false);
            } else if (slots[2] == snapshot[0]) {
                turnLeft(false);
            }
        } else if (!busy && !isMoving() && wandering) {
            setGoal(true, FrameLoader.random(1000), FrameLoader.random(1000), true, false);
        }
    }

    /**
     * Mode 5 never reports movement, whatever the positions are.
     */
    public final boolean isMoving() {
        if (mode == 5) {
            return false;
        }

        return currentX != goalX || currentY != goalY;
    }

    private boolean isTimeBNegative() {
        return timeB < 0;
    }

    public final boolean isSpinning() {
        return spinning;
    }

    public final void startSpin(int limit) {
        spinning = true;
        spinTime = 0;
        spinLimit = limit;
    }

    public final int spinRemaining() {
        return spinLimit - spinTime;
    }

    /**
     * An instant start only stops the result animation; mode 0 plays an intro lasting delay plus
     * 300, and other modes go straight to the result.
     */
    public final void startIntro(boolean instant, int delay) {
        started = true;
        if (instant) {
            animating = false;
            return;
        }

        if (mode == 0) {
            introPhase = true;
            introTime = 0;
            introLimit = delay + 300;
        } else {
            finishIntro();
        }
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isIntroDone() {
        return started && !animating && !introPhase;
    }

    public final int getIntroTime() {
        return introPhase ? introTime : 0;
    }

    // Plays the intro animation for the board and starts the related mode-specific
    // flash effects.
    private void finishIntro() {
        // The result animation length depends on mode; modes 1 and 5 keep the previous animLimit.
        animating = true;
        animTime = 0;
        if (mode == 0) {
            showResult = true;
            animLimit = 150 + FrameLoader.random(150);

            // In state 27, an effect travels from the board's screen position to the horizontal
            // centre of the score label.
            if (RaceGame.currentState == 27) {
                EffectPool.spawnEffect(
                        1,
                        screenX(),
                        screenY(),
                        HudState.labelX + GameBoard.fontL.measureWidth(HudState.scoreLabel) / 2,
                        HudState.labelY,
                        750 + FrameLoader.random(250),
                        nextCounter(),
                        0);
            }
        } else if (mode == 2) {
            showResult = true;
            animLimit = 1300;
            // Uses the row and column last passed to setCursor.
            GameBoard.removeNeighbors(row, col);
        } else if (mode == 3) {
            showResult = false;
            animLimit = 440;
        } else if (mode == 4) {
            showResult = false;
            animLimit = 440;
        }

        // Every mode ends by starting a 200-unit flash.
        GameBoard.startFlash(200, true);
    }

    /**
     * Starting from 0, successive calls return 1, 2, up to 9, then 0, and the cycle repeats.
     */
    public static int nextCounter() {
        if (++counter == 10) {
            counter = 0;
        }

        return counter;
    }

    public final boolean isIntro() {
        return introPhase;
    }

    public final boolean isShowResult() {
        return showResult;
    }

    public final void clearShowResult() {
        showResult = false;
    }

    /**
     * Returns the live array, so changes made by the caller alter the board and its comparisons.
     */
    public final int[] getSlots() {
        return slots;
    }
}
