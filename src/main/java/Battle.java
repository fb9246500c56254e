/**
 * Runs a timed order system built on ten slots of nine integer fields, each slot cycling through
 * the states 4 (appearing), 1 (active), 2 (completed) or 3 (missed), and finally 0 (empty). update
 * advances timers, resolves completed and missed slots, drains earned points from bonusPool into
 * bonus, keeps active slots sorted and spawns new ones, while tickSlots draws the slots and
 * updateSlotsByType feeds them progress. Targets, time limits and slot counts are interpolated
 * linearly from the current step over rampLength, and the round limit from round. reset and the
 * setters must run before update, and rampLength must be nonzero because every ramp divides by it.
 */
public final class Battle {
	private static int rampLength;
	private static int startTimeLimit;
	private static int endTimeLimit;
	private static int minTimeLimit;
	private static int startMaxActive;
	private static int endMaxActive;
	private static int maxActiveCap;
	private static int startDiceTarget;
	private static int endDiceTarget;
	private static int startSpecialTarget;
	private static int endSpecialTarget;
	private static int startComboTarget;
	private static int endComboTarget;
	private static int comboTargetCap;
	private static int startBestScoreTarget;
	private static int endBestScoreTarget;
	private static int startScoreTarget;
	private static int endScoreTarget;
	private static int startAnyDiceTarget;
	private static int endAnyDiceTarget;
	private static int startMatchSizeTarget;
	private static int endMatchSizeTarget;
	private static int matchSizeCap;
	private static int round;
	private static int step;
	private static int bonus;
	/**
	 * Points earned by completed slots that are not yet in bonus; update moves at most speed * 10
	 * of them per call.
	 */
	private static int bonusPool;
	private static int baseLimit;
	private static int limitTarget;
	private static int minTimer;
	/**
	 * Points for each unit of progress, indexed by slot kind 0 to 7.
	 */
	private static int[] slotPoints;
	/**
	 * The five most recent randomly chosen kinds, newest at index 0; spawnSlot reads it to limit
	 * kind 3 and to decide when kind 0 is forced.
	 */
	private static int[] history;
	// per slot: state, color, target, progress, timer, time limit, kind, fade time, fade length
	private static int[][] slots;
	/**
	 * Earliest round in which random selection may pick each kind; a negative value keeps that
	 * kind from ever being picked at random.
	 */
	private static int[] slotFirstRound;

	/**
	 * Must run before any other method, since it allocates every array; all ten slots start in
	 * state 0.
	 */
	public static void reset() {
		round = 1;
		// Formats text entry 116 with the round number, as nextRoundIfDone also does.
		Screen.format(Screen.getText(116), new String[] {round + ""});
		step = 0;
		bonus = 0;
		bonusPool = 0;
		slotPoints = new int[8];
		slots = new int[10][9]; 
		slotFirstRound = new int[8];
		history = new int[5];
	}

	public static void setSlotPoints(int kind, int points) {
		slotPoints[kind] = points;
	}
	
	public static void setSlotFirstRound(int kind, int firstRound) {
		slotFirstRound[kind] = firstRound;
	}
	
	/**
	 * Puts the slot into state 4 with a 1500 fade and a time limit taken from the current step. A
	 * negative type picks the kind at random, a positive target replaces the computed target, and
	 * a non-negative color replaces the computed color.
	 */
	private static void spawnSlot(int slot, int type, int ignored, int target, int color) {
		if(slot < 0) {
			return;
		}
		slots[slot][0] = 4;
		slots[slot][8] = 1500;
		slots[slot][7] = 0;
		slots[slot][4] = 0;
		slots[slot][3] = 0;
		slots[slot][5] = timeLimitAt(step);
		if(type < 0) 
		{ 
			boolean found = false;
			int chosen;
			int forced;
			int emptyCount = 0;
			int idx = 0;
			for(; idx < history.length; idx++) 
			{
				if(history[idx] == 0) {
					emptyCount++;
				}
			}

			// Fewer than three zero entries in history forces kind 0. With three or more, a zero
			// among the two newest entries allows a random pick; otherwise kind 0 is forced again.
			// For example, {5,3,0,0,0} forces 0, and {0,0,0,5,3} picks at random.
			if(emptyCount < 3)
			{
				forced = 0;
			}
			else
			{
				int recentEmpty = 0;
				for(idx = 0; idx < 2; idx++) {
					if(history[idx] == 0) {
						recentEmpty++;
					}
				}
				forced = recentEmpty >= 1 ? -1 : 0;
			}
			chosen = forced;
			if(forced >= 0) {
				found = true;
			}
			// The history shifts right before the pick, dropping its oldest entry, so the kind 3
			// check below still sees a copy of the newest entry at index 0.
			for(idx = history.length - 1; idx > 0; idx--) {
				history[idx] = history[idx - 1];
			}
    
			// Retries until a kind passes both checks, so at least one kind must be allowed in the
			// current round or this loop never ends.
			for(; !found;) {
				chosen = FrameLoader.random(8);
        
				boolean allowed = true;
				if(chosen == 3) {
					// only one kind 3 slot among the recent history
					for(int k = 0; k < history.length; k++) {
						if(history[k] == 3) {
							allowed = false;
						}
					}
				}
				if(slotFirstRound[chosen] < 0 || slotFirstRound[chosen] > round) {
					allowed = false;
				}
				if(allowed) {
					found = true;
				}
			}
			history[0] = chosen;
			slots[slot][6] = chosen;
		} else { 
			slots[slot][6] = type;
		}
		slots[slot][1] = FrameLoader.random(Config.colorCount);
		if(slots[slot][6] == 0) {
			// Linear ramp with no cap: with the init values 3 and 9 and rampLength 12, step 6
			// gives 3 + 6*6/12 = 6, and step 24 gives 15.
			slots[slot][2] = startDiceTarget + (step * (endDiceTarget - startDiceTarget)) / rampLength;
		} else if(slots[slot][6] == 1) {
			slots[slot][1] = 7;
			slots[slot][2] = specialTargetAt(step);
		} else if(slots[slot][6] == 2) {
			slots[slot][1] = 8;
			slots[slot][2] = specialTargetAt(step);
		} else if(slots[slot][6] == 3) {
			slots[slot][1] = 10;
			slots[slot][2] = startComboTarget + (step * (endComboTarget - startComboTarget)) / rampLength;
			// The combo target stays between 2 and comboTargetCap, whatever the ramp gives.
			slots[slot][2] = Math.max(2, Math.min(comboTargetCap, slots[slot][2]));
		} else if(slots[slot][6] == 4) { 
			slots[slot][1] = -1;
			slots[slot][2] = startBestScoreTarget + (step * (endBestScoreTarget - startBestScoreTarget)) / rampLength;
		} else if(slots[slot][6] == 5) {
			slots[slot][1] = -1;
			slots[slot][2] = startScoreTarget + (step * (endScoreTarget - startScoreTarget)) / rampLength;
		} else if(slots[slot][6] == 7) {
			slots[slot][1] = -1;
			slots[slot][2] = startAnyDiceTarget + (step * (endAnyDiceTarget - startAnyDiceTarget)) / rampLength;
		} else if(slots[slot][6] == 6) {
			slots[slot][1] = -1;
			slots[slot][2] = Math.min(startMatchSizeTarget + (step * (endMatchSizeTarget - startMatchSizeTarget)) / rampLength, matchSizeCap);
		}
		if(target > 0) {
			slots[slot][2] = target;
		}
		if(color >= 0) {
			slots[slot][1] = color;
		}
		// Each of kinds 1, 2 and 3 queues its info entry only the first time it spawns, because
		// the InfoDialog flag set here blocks any repeat; Config flag 16777216 suppresses the
		// entry completely.
		if(slots[slot][6] == 1) { 
			if(!InfoDialog.hasFlag(1024) && !Config.hasFlag(16777216)) {
				GameBoard.enqueue(1024);
        
				InfoDialog.setFlag(1024);
			}
		} else if(slots[slot][6] == 2) { 
			if(!InfoDialog.hasFlag(512) && !Config.hasFlag(16777216)) {
				GameBoard.enqueue(512);
        
				InfoDialog.setFlag(512);
			}
		} else if(slots[slot][6] == 3 && 
		!InfoDialog.hasFlag(2048) && !Config.hasFlag(16777216)) {
			GameBoard.enqueue(2048);
      
			InfoDialog.setFlag(2048);
		}
		if(minTimer > slots[slot][4]) {
			minTimer = slots[slot][4];
		}
	}

	/**
	 * The slots are scanned in index order, so after update's sort the active special slot with
	 * the largest timer decides the answer.
	 */
	public static int getWantedSpecial() {
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] == 1) {
				if(slots[i][6] == 1) return 2;
				if(slots[i][6] == 2) return 3;
			}
		}

		return 0;
	}
  
	/**
	 * Counts every non-empty state, including slots that are still appearing or fading out.
	 */
	private static int countActiveSlots() {
		int count = 0;
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] != 0) {
				count++;
			}
		}

		return count;
	}
    
	public static void update(int speed) {
		int cnt;
		int c;
		int scale = speed;
		// Several slots share the time: at speed 30, two slots each gain max(10, 30-10) = 20 and
		// three gain max(10, 30-20) = 10. The gain never drops below speed / 3.
		if((cnt = countActiveSlots()) > 1) {
			int time = speed / 3;
			int remaining = speed - ((cnt - 1) * (speed / 3));
			scale = Math.max(time, remaining);
		}
		minTimer += speed;
		scan: {
			for(c = 0; c < 10; c++) {
				if(slots[c][0] == 1) {
					// Active timers advance only while the HUD is idle, although fades below still
					// advance.
					if(HudState.isIdle()) {
						slots[c][4] += scale;
					} 
					// Completion is checked before timeout, so a slot whose timer ran past its
					// limit still completes if its progress reached the target.
					if(slots[c][3] >= slots[c][2]) {
						if(!Config.hasFlag(16777216)) {
							Hud.addStat(22, slots[c][4]);
        
							Hud.addStat(23, slots[c][5] - slots[c][4]);
						}
	    	
						slots[c][0] = 2;
						slots[c][7] = 0;
						slots[c][8] = 1000;
						// Points count actual progress, which can exceed the target, times the
						// kind's rate; they go into the pool first and reach bonus gradually.
						int value = slots[c][3] * slotPoints[slots[c][6]];
          
						bonusPool += value;
	            
						int trackWidth = HudState.trackWidth;
						// The slot's track position: a fresh slot sits at the right end (trackX +
						// trackWidth) and moves left as timer/limit grows, so at half its time it
						// sits at mid-track.
						int startX = HudState.trackX + trackWidth - (FixedMath.mul(FixedMath.div(slots[c][4], slots[c][5]), trackWidth << 12) >> 12);
						int trackY = HudState.panelY;
						int target;
						int current;
          
						// The effect flies toward the end of the fill bar, which in mode 0 shows
						// timeLeft against twice startTime, and in other modes shows the bonus
						// including the pool against the round limit.
						if(Config.mode == 0) {
							target = Config.startTime << 1;
							current = HudState.timeLeft;
						} else {
							target = limitAt(round);
							current = getBonus(true);
						}
          
						int maxEnergy = HudState.fillMaxWidth;
						int fillWidth = Math.min(maxEnergy, FixedMath.mul(FixedMath.div(current, target), maxEnergy << 12) >> 12);
						int fillX = HudState.fillX;
						int halfHeight = HudState.fillHeight / 2;
						int clamped = Math.min(fillWidth, HudState.fillMaxWidth);
						EffectPool.spawnEffect(1, startX, trackY, fillX + clamped, halfHeight + HudState.fillY, 0x5dc, PuzzleBoard.nextCounter(), 2);
					} else if(slots[c][4] > slots[c][5]) {
						slots[c][0] = 3;
						slots[c][7] = 0;
						slots[c][8] = 100;
    	      
						if(!Config.hasFlag(16777216)) {
							GameBoard.finishSelection();
						}
    	      
						GameBoard.startFlash(400, false);
						GameBoard.startShake();
        
						// a missed slot ends this pass without re-sorting
						break scan;
					}
				} else if(slots[c][0] == 3) {
					// Fades advance by the raw speed, not the shared scale. Missed and completed
					// slots become empty when the fade ends, and appearing slots become active.
					slots[c][7] += speed;
					if(slots[c][7] > slots[c][8]) {
						slots[c][0] = 0;
					}
				} else if(slots[c][0] == 2) {
					slots[c][7] += speed;
					if(slots[c][7] > slots[c][8]) {
						slots[c][0] = 0;
					}
				} else if(slots[c][0] == 4) {
					slots[c][7] += speed;
					if(slots[c][7] > slots[c][8]) {
						slots[c][0] = 1;
					}
				}
			}

			// keep active slots ordered by timer, highest first
			for(int i = 0; i < 9; i++) {
				// An active slot moves ahead of any lower slot with a smaller timer, whatever that
				// slot's state, and all nine fields move with it.
				if(slots[i + 1][0] != 1) {
					continue;
				}
      		
				if(slots[i + 1][4] > slots[i][4]) {
					for(int j = 0; j < 9; j++) {
						int tmp = slots[i][j];
          
						slots[i][j] = slots[i + 1][j];
						slots[i + 1][j] = tmp;
					}

					// Together with the loop's i++, this steps back one pair so that the moved
					// slot is compared again further up, as in insertion sort.
					i = Math.max(-1, i - 2);
				}
			}
		}

		if(bonusPool > 0) {
			// At speed 16, at most 160 points move per call until the pool is empty.
			int amount = Math.min(bonusPool, speed * 10);
      
			bonus += amount;
			bonusPool -= amount;
		}

		// Clamping bonus to the limit and discarding the pool makes nextRoundIfDone see bonus
		// equal to the limit.
		if(bonus >= limitAt(round)) {
			bonus = limitAt(round);
			bonusPool = 0;
		}

		int timeLimit = timeLimitAt(step);
		int maxActive = maxActiveAt(step);
		// A new slot waits until every active slot has run for at least this gap: with a 12000
		// limit and 4 slots, that is 3000. maxActiveAt must not return zero here.
		int spawnGap = timeLimit / maxActive;
		int activeCount = countActiveSlots();
		int maxActiveCount = maxActiveAt(step);
		
		boolean canSpawn = true;
		// No spawn while GameBoard.queue holds an entry or any slot is still appearing.
		if(GameBoard.queue[0] == -1) {
			int j = 0;
			do {
				if(j >= 10)
					break;
				if(slots[j][0] == 4) {
					canSpawn = false;
					break;
				}
				if(slots[j][0] == 1 && slots[j][4] < spawnGap) {
					canSpawn = false;
					break;
				}
				j++;
			} while(true);
		} else {
			canSpawn = false;
		}
		if(activeCount >= maxActiveCount && activeCount > 0) {
			canSpawn = false;
		}
    
		// With Config flag 16777216, slots spawn only in round 1, and each one is kind 0 with
		// target 4 and color 1.
		if(Config.hasFlag(16777216) && round > 1) {
			canSpawn = false;
		}

		if(canSpawn) {
			int j = -1;
			for(int k = 0; k < 10; k++) {
				if(slots[k][0] == 0) {
					j = k;
        
					break;
				}
			}

			// When all ten slots are busy, nothing spawns this call.
			if(j >= 0) {
				if(Config.hasFlag(16777216)) {
					spawnSlot(j, 0, 0, 4, 1);
          
					return;
				}
        
				spawnSlot(j, -1, 0, -1, -1);
			}
		}
	}

	private static int timeLimitAt(int step) {
		// Falls from the start value toward the end value, keeps falling past rampLength, and is
		// floored at minTimeLimit.
		int v = startTimeLimit - (step * (startTimeLimit - endTimeLimit)) / rampLength;

		return Math.max(v, minTimeLimit);
	}
  
	private static int maxActiveAt(int step) {
		return Math.min(startMaxActive + (step * (endMaxActive - startMaxActive)) / rampLength, maxActiveCap);
	}

	private static int specialTargetAt(int step) {
		// Clamped between 1 and endSpecialTarget.
		return Math.max(1, Math.min(startSpecialTarget + (step * (endSpecialTarget - startSpecialTarget)) / rampLength, endSpecialTarget));
	}

	private static int limitAt(int round2) {
		// Not capped: with target 90000 and rampLength 30, round 3 gives 30000 + 3*60000/30 =
		// 36000.
		return baseLimit + (round2 * (limitTarget - baseLimit)) / rampLength;
	}
  
	/**
	 * Slots in state 1 or 4 both receive progress. Kinds 0 and 1 and color-matched kind 2 add to
	 * the first matching slot only, and kind 3 stops only after raising a slot's record. Kinds 5
	 * and 7 add to every matching slot, and kinds 4 and 6 keep the highest amount in every
	 * matching slot.
	 */
	public static void updateSlotsByType(int type, int color, int amount) { 
		for(int slot = 0; slot < 10; slot++) {
			if(slots[slot][0] != 1 && slots[slot][0] != 4) {
				continue;
			}
			if(type == 0 && slots[slot][6] == 0) {
				if(color == slots[slot][1]) {
					slots[slot][3] += amount;
					return;
				}
			} else if(type == 2 && slots[slot][6] == 2) {
				if(color == slots[slot][1]) {
					slots[slot][3] += amount;
					return;
				}
			} else {
				if(type == 1 && slots[slot][6] == 1) {
					slots[slot][3] += amount;
					return;
				}
				if(type == 3 && slots[slot][6] == 3) {
					if(amount > slots[slot][3]) {
						slots[slot][3] = amount;
						return;
					}
				} else if(type == 5 && slots[slot][6] == 5) {
					slots[slot][3] += amount;
				} else if(type == 4 && slots[slot][6] == 4) {
					// Kind 4 accepts ties but not zero or negative amounts.
					if(amount >= slots[slot][3] && amount > 0) {
						slots[slot][3] = amount;
					}
				} else if(type == 7 && slots[slot][6] == 7) {
					slots[slot][3] += amount;
				} else if(type == 6 && slots[slot][6] == 6) {
					if(amount > slots[slot][3]) {
						slots[slot][3] = amount;
					}
				}
			}
		}
	}
  
	/**
	 * Fills active slots so that the next update completes them and pays their points.
	 */
	public static void completeOrders() {
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] == 1) {
				slots[i][3] = slots[i][2];
			}
		}
	}
  
	/**
	 * Moves timers to the limit; the next update marks the slots missed only if the timer then
	 * advances past it and the target is not met.
	 */
	public static void expireOrders() {
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] == 1) {
				slots[i][4] = slots[i][5];
			}
		}
	}
  
	public static int getRound() {
		return round;
	}
  
	public static void setRampLength(int length) {
		rampLength = length;
	} 

	public static void setTimeLimits(int start, int end, int min) {
		startTimeLimit = start;
		endTimeLimit = end;
		minTimeLimit = min;
	}
    
	public static void initMaxActive() {
		startMaxActive = 1;
		endMaxActive = 6;
		maxActiveCap = 6;
	}
  
	public static void initDiceTarget() {
		startDiceTarget = 3;
		endDiceTarget = 9;
	}
  
	public static void setComboTarget(int start, int end, int cap) {
		startComboTarget = start;
		endComboTarget = end;
		comboTargetCap = cap;
	}
  
	public static void setSpecialTarget(int start, int end) {
		startSpecialTarget = start;
		endSpecialTarget = end;
	}
  
	public static void initScoreTarget() {
		startScoreTarget = 50;
		endScoreTarget = 2500;
	}
  
	public static void initBestScoreTarget() {
		startBestScoreTarget = 50;
		endBestScoreTarget = 1000;
	}
  
	public static void initAnyDiceTarget() {
		startAnyDiceTarget = 12;
		endAnyDiceTarget = 20;
	}
  
	public static void initMatchSizeTarget() {
		startMatchSizeTarget = 5;
		endMatchSizeTarget = 8;
		matchSizeCap = 8;
	} 
  
	/**
	 * The limit ramp always starts at 30000, and only its end is configurable.
	 */
	public static void setLimit(int target) {
		baseLimit = 30000;
		limitTarget = target;
	}
  
	/**
	 * With pool true, the result also counts points that are earned but not yet drained.
	 */
	public static int getBonus(boolean pool) {
		return bonus + (pool ? bonusPool : 0);
	}

	public static int getLimit() {
		return limitAt(round);
	}
  
	/**
	 * Draws each non-empty slot with a non-negative timer at its track position. Active slots of
	 * kinds 0 to 3 get layered sprites plus icons or a number, and appearing slots get a sweep.
	 * Completed slots get a flash, and missed slots draw nothing.
	 */
	public static void tickSlots() {
		for(int j = 0; j < 10; j++) {
			if(slots[j][0] == 0 || slots[j][4] < 0) {
				continue;
			}
			boolean colored = slots[j][6] == 0;
			int progress = slots[j][3];
			int requirement = slots[j][2];
			int timer = slots[j][4];
			int timeLimit = slots[j][5];
			int x = HudState.trackX;
			int y = HudState.panelY;
			int trackWidth = HudState.trackWidth;
			x = x + trackWidth - (FixedMath.mul(FixedMath.div(timer, timeLimit), trackWidth << 12) >> 12);
			// Kind 3 shows its target; every other kind shows what is still needed.
			int displayNumber = slots[j][6] == 3 ? requirement : requirement - progress;
			int percentComplete;
			int fadeTime = slots[j][7];
			int fadeLength = slots[j][8];
    
			if(slots[j][0] == 1) {
				percentComplete = 0;
			} else {
				// The fade fraction, from 0 up to 1, in FixedMath's fixed-point form.
				percentComplete = FixedMath.div(fadeTime, fadeLength);
			}
    
			if(slots[j][0] == 1) {
				SequencePlayer base = null;
				SequencePlayer top = null;
				SequencePlayer backdrop = null;
				if(slots[j][6] == 0) {
					base = FrameTables.hudSet[28];
					top = FrameTables.hudSet[29];
					backdrop = FrameTables.hudSet[30];
				} else if(slots[j][6] == 3) {
					base = FrameTables.hudSet[32];
					top = FrameTables.hudSet[33];
					backdrop = FrameTables.hudSet[34];
				} else if(slots[j][6] == 1) {
					base = FrameTables.hudSet[36];
					top = FrameTables.hudSet[37];
					backdrop = FrameTables.hudSet[38];
				} else if(slots[j][6] == 2) {
					base = FrameTables.hudSet[41];
					top = FrameTables.hudSet[42];
					backdrop = FrameTables.hudSet[43];
				} else {
					// Active slots of kinds 4 to 7 are not drawn here.
					continue;
				}
    	  
				if(backdrop != null) {
					backdrop.renderAt(x, y);
				}
				if(colored) {
					base.reset(slots[j][1]);
				}
				base.renderAt(x, y);
				if(top != null) {
					top.reset(slots[j][1]);
					top.renderAt(x, y);
				}
    	  
				if(slots[j][6] == 1) {
					SequencePlayer fire = FrameTables.hudSet[40];

					fire.seek(slots[j][4] % fire.getLoopLength());
    	    	  
					// Draws max(1, displayNumber) icons half a sprite width apart and centred on
					// x: for 3 icons of width 20, they sit at x-10, x and x+10.
					int offset = Math.max(0, displayNumber - 1) * (fire.getBoundsWidth() / 2);
    	    	  
					offset /= 2;
    	    	  
					for(int col = Math.max(0, displayNumber - 1); col >= 0; col--) {
						fire.renderAt(x + col * fire.getBoundsWidth() / 2 - offset, y);
					}
				} else if(slots[j][6] == 2) {
					SequencePlayer fire = FrameTables.hudSet[45];
					fire.seek(slots[j][4] % fire.getLoopLength());
					int offset = Math.max(0, displayNumber - 1) * (fire.getBoundsWidth() / 2);
					offset /= 2;
					for(int col = Math.max(0, displayNumber - 1); col >= 0; col--) {
						fire.renderAt(x + col * fire.getBoundsWidth() / 2 - offset, y);
					}
				} else if(displayNumber > 0) {
					SequencePlayer digits = FrameTables.hudSet[0];
					int totalWidth = FrameLoader.measure(displayNumber, digits);
					totalWidth = totalWidth / 2;
					int number = displayNumber;
					// Digits are drawn right to left from x plus half the measured width, so 42
					// draws 2 first and then 4 to its left.
					int finalX = x + totalWidth;
					do {					
						digits.reset(number % 10);
						finalX -= digits.getFrame(0).width;
						digits.renderAt(finalX, y);
						number /= 10;
					} while(number != 0);
				}
			} else if(slots[j][0] == 4) {
				SequencePlayer fire = FrameTables.hudSet[46];
				// The sweep runs backward through its loop as the fade progresses.
				fire.seek(fire.getLoopLength() - (FixedMath.mul(percentComplete, fire.getLoopLength() << 12) >> 12));
				fire.renderAt(x, y);
				SequencePlayer base;
				SequencePlayer top;
				SequencePlayer overlay;
    	    	
				if(slots[j][6] == 0) {
					base = FrameTables.hudSet[28];
					top = FrameTables.hudSet[29];
					overlay = FrameTables.hudSet[31];
				} else if(slots[j][6] == 3) {
					base = FrameTables.hudSet[32];
					top = FrameTables.hudSet[33];
					overlay = FrameTables.hudSet[35];
				} else if(slots[j][6] == 1) {
					base = FrameTables.hudSet[36];
					top = FrameTables.hudSet[37];
					overlay = FrameTables.hudSet[39];
				} else if(slots[j][6] == 2) {
					base = FrameTables.hudSet[41];
					top = FrameTables.hudSet[42];
					overlay = FrameTables.hudSet[44];
				} else {
					continue;
				}
    	    	
				// The slot's own sprites appear only after half the appearing fade.
				if(percentComplete > FixedMath.div(1, 2)) {
					if(colored) {
						base.reset(slots[j][1]);
					}
					base.renderAt(x, y);
					if(top != null) {
						top.reset(slots[j][1]);
						top.renderAt(x, y);
					}
				}
    	    	
				if(overlay != null) {
					int drained = FixedMath.mul(percentComplete, overlay.getLoopLength() << 12) >> 12;
    	    		
					overlay.seek(overlay.getLoopLength() - drained);
    	    		
					overlay.renderAt(x, y);
				}
			} else if(slots[j][0] == 2) {
				SequencePlayer flash = FrameTables.cursorSet[8];
				if(flash != null) {
					flash.seek(FixedMath.mul(percentComplete, flash.getLoopLength() << 12) >> 12);
    			
					flash.renderAt(x, y);
				}
			}
		}
	}

	/**
	 * Advances once bonus reaches the round limit. update's clamp makes equality the usual
	 * trigger, and a new round starts with an empty bonus and pool.
	 */
	public static boolean nextRoundIfDone() {
		if(bonus >= limitAt(round)) {
			round++;
      
			bonus = 0;
			bonusPool = 0;

			Screen.format(Screen.getText(116), new String[] {round + ""});

			return true;
		}

		return false;
	}
  
	/**
	 * Each step advances every step-based ramp used by later spawns.
	 */
	public static void incrementStep() {
		step++;
	}
}
