public final class Battle {
	private static int tickDuration;
	private static int startVolume;
	private static int endVolume;
	private static int minVolume;
	private static int startRate;
	private static int endRate;
	private static int maxRate;
	private static int startPitch;
	private static int endPitch;
	private static int startPan;
	private static int endPan;
	private static int minLevel;
	private static int maxLevel;
	private static int levelCap;
	private static int startFilter;
	private static int endFilter;
	private static int startDecay;
	private static int endDecay;
	private static int startTempo;
	private static int endTempo;
	private static int startSpeed;
	private static int endSpeed;
	private static int speedCap;
	private static int round;
	private static int step;
	private static int bonus;
	private static int bonusPool;
	private static int baseLimit;
	private static int limitTarget;
	private static int minTimer;
	private static int[] slotVolumes;
	private static int[] history;
	// per slot: state, color, target, progress, timer, time limit, kind, fade time, fade length
	private static int[][] slots;
	private static int[] slotPriority;

	public static void reset() {
		round = 1;
		Screen.format(Screen.getText(116), new String[] {round + ""});
		step = 0;
		bonus = 0;
		bonusPool = 0;
		slotVolumes = new int[8];
		slots = new int[10][9]; 
		slotPriority = new int[8];
		history = new int[5];
	}

	public static void setSlotVolume(int i, int j) {
		slotVolumes[i] = j;
	}
	
	public static void setSlotPriority(int i, int j) {
		slotPriority[i] = j;
	}
	
	private static void spawnSlot(int slot, int type, int rate, int volume, int pitch) {
		if(slot < 0) {
			return;
		}
		slots[slot][0] = 4;
		slots[slot][8] = 1500;
		slots[slot][7] = 0;
		slots[slot][4] = 0;
		slots[slot][3] = 0;
		slots[slot][5] = volumeAt(step);
		if(type < 0) 
		{ 
			int[] s = slots[slot];
			int round = Battle.round;
			boolean flag = false;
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
				flag = true;
			}
			for(idx = history.length - 1; idx > 0; idx--) {
				history[idx] = history[idx - 1];
			}
    
			for(; !flag;) {
				chosen = FrameLoader.random(8);
				int result;
				boolean flag3;
				int type2 = chosen;
        
				boolean flag2 = true;
				if(chosen == 3) {
					// only one kind 3 slot among the recent history
					for(int k = 0; k < history.length; k++) {
						if(history[k] == 3) {
							flag2 = false;
						}
					}
				}
				if(slotPriority[type2] < 0 || slotPriority[type2] > round) {
					flag2 = false;
				}
				result = flag2 ? 1 : 0;
				flag3 = result != 0;
				if(flag3) {
					flag = true;
				}
			}
			history[0] = chosen;
			s[6] = chosen;
		} else { 
			slots[slot][6] = type;
		}
		slots[slot][1] = FrameLoader.random(Config.colorCount);
		if(slots[slot][6] == 0) {
			slots[slot][2] = startPitch + (step * (endPitch - startPitch)) / tickDuration;
		} else if(slots[slot][6] == 1) {
			slots[slot][1] = 7;
			slots[slot][2] = panAt(step);
		} else if(slots[slot][6] == 2) {
			slots[slot][1] = 8;
			slots[slot][2] = panAt(step);
		} else if(slots[slot][6] == 3) {
			slots[slot][1] = 10;
			slots[slot][2] = minLevel + (step * (maxLevel - minLevel)) / tickDuration;
			slots[slot][2] = Math.max(2, Math.min(levelCap, slots[slot][2]));
		} else if(slots[slot][6] == 4) { 
			slots[slot][1] = -1;
			slots[slot][2] = startFilter + (step * (endFilter - startFilter)) / tickDuration;
		} else if(slots[slot][6] == 5) {
			slots[slot][1] = -1;
			slots[slot][2] = startDecay + (step * (endDecay - startDecay)) / tickDuration;
		} else if(slots[slot][6] == 7) {
			slots[slot][1] = -1;
			slots[slot][2] = startTempo + (step * (endTempo - startTempo)) / tickDuration;
		} else if(slots[slot][6] == 6) {
			slots[slot][1] = -1;
			slots[slot][2] = Math.min(startSpeed + (step * (endSpeed - startSpeed)) / tickDuration, speedCap);
		}
		if(volume > 0) {
			slots[slot][2] = volume;
		}
		if(pitch >= 0) {
			slots[slot][1] = pitch;
		}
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

	public static int findSlotType() {
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] == 1) {
				if(slots[i][6] == 1) return 2;
				if(slots[i][6] == 2) return 3;
			}
		}

		return 0;
	}
  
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
		if((cnt = countActiveSlots()) > 1) {
			int time = speed / 3;
			int remaining = speed - ((cnt - 1) * (speed / 3));
			scale = Math.max(time, remaining);
		}
		minTimer += speed;
		scan: {
			for(c = 0; c < 10; c++) {
				if(slots[c][0] == 1) {
					if(HudState.isFinished()) {
						slots[c][4] += scale;
					} 
					if(slots[c][3] >= slots[c][2]) {
						if(!Config.hasFlag(16777216)) {
							Hud.addStat(22, slots[c][4]);
        
							Hud.addStat(23, slots[c][5] - slots[c][4]);
						}
	    	
						slots[c][0] = 2;
						slots[c][7] = 0;
						slots[c][8] = 1000;
						int value = slots[c][3] * slotVolumes[slots[c][6]];
          
						bonusPool += value;
	            
						int trackWidth = HudState.trackWidth;
						int startX = HudState.trackX + trackWidth - (FixedMath.mul(FixedMath.div(slots[c][4], slots[c][5]), trackWidth << 12) >> 12);
						int trackY = HudState.iconY;
						int target;
						int current;
          
						if(Config.mode == 0) {
							target = Config.startCoins << 1;
							current = HudState.coins;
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
				if(slots[i + 1][0] != 1) {
					continue;
				}
      		
				if(slots[i + 1][4] > slots[i][4]) {
					for(int j = 0; j < 9; j++) {
						int tmp = slots[i][j];
          
						slots[i][j] = slots[i + 1][j];
						slots[i + 1][j] = tmp;
					}

					i = Math.max(-1, i - 2);
				}
			}
		}

		if(bonusPool > 0) {
			int amount = Math.min(bonusPool, speed * 10);
      
			bonus += amount;
			bonusPool -= amount;
		}

		if(bonus >= limitAt(round)) {
			bonus = limitAt(round);
			bonusPool = 0;
		}

		int btm = volumeAt(step);
		int top = rateAt(step);
		int oldHudSbs = btm / top;
		int activeCount = countActiveSlots();
		int maxSpdActiveSlots = rateAt(step);
		
		boolean flag = true;
		if(GameBoard.queue[0] == -1) {
			int j = 0;
			do {
				if(j >= 10)
					break;
				if(slots[j][0] == 4) {
					flag = false;
					break;
				}
				if(slots[j][0] == 1 && slots[j][4] < oldHudSbs) {
					flag = false;
					break;
				}
				j++;
			} while(true);
		} else {
			flag = false;
		}
		if(activeCount >= maxSpdActiveSlots && activeCount > 0) {
			flag = false;
		}
    
		if(Config.hasFlag(16777216) && round > 1) {
			flag = false;
		}

		if(flag) {
			int j = -1;
			for(int k = 0; k < 10; k++) {
				if(slots[k][0] == 0) {
					j = k;
        
					break;
				}
			}

			if(j >= 0) {
				if(Config.hasFlag(16777216)) {
					spawnSlot(j, 0, 0, 4, 1);
          
					return;
				}
        
				spawnSlot(j, -1, 0, -1, -1);
			}
		}
	}

	private static int volumeAt(int step) {
		int v = startVolume - (step * (startVolume - endVolume)) / tickDuration;

		return Math.max(v, minVolume);
	}
  
	private static int rateAt(int step) {
		return Math.min(startRate + (step * (endRate - startRate)) / tickDuration, maxRate);
	}

	private static int panAt(int step) {
		return Math.max(1, Math.min(startPan + (step * (endPan - startPan)) / tickDuration, endPan));
	}

	private static int limitAt(int round2) {
		return baseLimit + (round2 * (limitTarget - baseLimit)) / tickDuration;
	}
  
	public static void updateSlotsByType(int type, int rate, int level) { 
		for(int slot = 0; slot < 10; slot++) {
			if(slots[slot][0] != 1 && slots[slot][0] != 4) {
				continue;
			}
			if(type == 0 && slots[slot][6] == 0) {
				if(rate == slots[slot][1]) {
					slots[slot][3] += level;
					return;
				}
			} else if(type == 2 && slots[slot][6] == 2) {
				if(rate == slots[slot][1]) {
					slots[slot][3] += level;
					return;
				}
			} else {
				if(type == 1 && slots[slot][6] == 1) {
					slots[slot][3] += level;
					return;
				}
				if(type == 3 && slots[slot][6] == 3) {
					if(level > slots[slot][3]) {
						slots[slot][3] = level;
						return;
					}
				} else if(type == 5 && slots[slot][6] == 5) {
					slots[slot][3] += level;
				} else if(type == 4 && slots[slot][6] == 4) {
					if(level >= slots[slot][3] && level > 0) {
						slots[slot][3] = level;
					}
				} else if(type == 7 && slots[slot][6] == 7) {
					slots[slot][3] += level;
				} else if(type == 6 && slots[slot][6] == 6) {
					if(level > slots[slot][3]) {
						slots[slot][3] = level;
					}
				}
			}
		}
	}
  
	public static void resetSlotRates() {
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] == 1) {
				slots[i][3] = slots[i][2];
			}
		}
	}
  
	public static void resetSlotPositions() {
		for(int i = 0; i < 10; i++) {
			if(slots[i][0] == 1) {
				slots[i][4] = slots[i][5];
			}
		}
	}
  
	public static int getRound() {
		return round;
	}
  
	public static void setTickDuration(int i) {
		tickDuration = i;
	} 

	public static void setVolumes(int i, int j, int k) {
		startVolume = i;
		endVolume = j;
		minVolume = k;
	}
    
	public static void initSpeedAlpha() {
		startRate = 1;
		endRate = 6;
		maxRate = 6;
	}
  
	public static void initPitch() {
		startPitch = 3;
		endPitch = 9;
	}
  
	public static void setLevels(int i, int j, int k) {
		minLevel = i;
		maxLevel = j;
		levelCap = k;
	}
  
	public static void setPan(int i, int j) {
		startPan = i;
		endPan = j;
	}
  
	public static void initDecay() {
		startDecay = 50;
		endDecay = 2500;
	}
  
	public static void initFilter() {
		startFilter = 50;
		endFilter = 1000;
	}
  
	public static void initTempo() {
		startTempo = 12;
		endTempo = 20;
	}
  
	public static void initSpeed() {
		startSpeed = 5;
		endSpeed = 8;
		speedCap = 8;
	} 
  
	public static void setLimit(int i) {
		baseLimit = 30000;
		limitTarget = i;
	}
  
	public static int getBonus(boolean pool) {
		return bonus + (pool ? bonusPool : 0);
	}

	public static int getLimit() {
		return limitAt(round);
	}
  
	public static void tickSlots() {
		for(int j = 0; j < 10; j++) {
			if(slots[j][0] == 0 || slots[j][4] < 0) {
				continue;
			}
			boolean wildcardSBS = slots[j][6] == 0;
			int plays = slots[j][3];
			int requirement = slots[j][2];
			int timer = slots[j][4];
			int timeLimit = slots[j][5];
			int x = HudState.trackX;
			int y = HudState.iconY;
			int scrollX = HudState.trackWidth;
			x = x + scrollX - (FixedMath.mul(FixedMath.div(timer, timeLimit), scrollX << 12) >> 12);
			int displayNumber = slots[j][6] == 3 ? requirement : requirement - plays;
			int percentComplete;
			int fadeTime = slots[j][7];
			int fadeLength = slots[j][8];
    
			if(slots[j][0] == 1) {
				percentComplete = 0;
			} else {
				percentComplete = FixedMath.div(fadeTime, fadeLength);
			}
    
			if(slots[j][0] == 1) {
				SequencePlayer base = null;
				SequencePlayer top = null;
				SequencePlayer board = null;
				if(slots[j][6] == 0) {
					base = FrameTables.tileSetA[28];
					top = FrameTables.tileSetA[29];
					board = FrameTables.tileSetA[30];
				} else if(slots[j][6] == 3) {
					base = FrameTables.tileSetA[32];
					top = FrameTables.tileSetA[33];
					board = FrameTables.tileSetA[34];
				} else if(slots[j][6] == 1) {
					base = FrameTables.tileSetA[36];
					top = FrameTables.tileSetA[37];
					board = FrameTables.tileSetA[38];
				} else if(slots[j][6] == 2) {
					base = FrameTables.tileSetA[41];
					top = FrameTables.tileSetA[42];
					board = FrameTables.tileSetA[43];
				} else {
					continue;
				}
    	  
				if(board != null) {
					board.renderAt(x, y);
				}
				if(wildcardSBS) {
					base.reset(slots[j][1]);
				}
				base.renderAt(x, y);
				if(top != null) {
					top.reset(slots[j][1]);
					top.renderAt(x, y);
				}
    	  
				if(slots[j][6] == 1) {
					SequencePlayer fire = FrameTables.tileSetA[40];

					fire.seek(slots[j][4] % fire.getHeight());
    	    	  
					int offset = Math.max(0, displayNumber - 1) * (fire.getMaxX() / 2);
    	    	  
					offset /= 2;
    	    	  
					for(int col = Math.max(0, displayNumber - 1); col >= 0; col--) {
						fire.renderAt(x + col * fire.getMaxX() / 2 - offset, y);
					}
				} else if(slots[j][6] == 2) {
					SequencePlayer fire = FrameTables.tileSetA[45];
					fire.seek(slots[j][4] % fire.getHeight());
					int offset = Math.max(0, displayNumber - 1) * (fire.getMaxX() / 2);
					offset /= 2;
					for(int col = Math.max(0, displayNumber - 1); col >= 0; col--) {
						fire.renderAt(x + col * fire.getMaxX() / 2 - offset, y);
					}
				} else if(displayNumber > 0) {
					SequencePlayer digits = FrameTables.tileSetA[0];
					int totalWidth = FrameLoader.measure(displayNumber, digits);
					totalWidth = totalWidth / 2;
					int number = displayNumber;
					int finalX = x + totalWidth;
					do {					
						digits.reset(number % 10);
						finalX -= digits.getFrame(0).width;
						digits.renderAt(finalX, y);
						number /= 10;
					} while(number != 0);
				}
			} else if(slots[j][0] == 4) {
				SequencePlayer fire = FrameTables.tileSetA[46];
				fire.seek(fire.getHeight() - (FixedMath.mul(percentComplete, fire.getHeight() << 12) >> 12));
				fire.renderAt(x, y);
				SequencePlayer base;
				SequencePlayer top;
				SequencePlayer overlay;
    	    	
				if(slots[j][6] == 0) {
					base = FrameTables.tileSetA[28];
					top = FrameTables.tileSetA[29];
					overlay = FrameTables.tileSetA[31];
				} else if(slots[j][6] == 3) {
					base = FrameTables.tileSetA[32];
					top = FrameTables.tileSetA[33];
					overlay = FrameTables.tileSetA[35];
				} else if(slots[j][6] == 1) {
					base = FrameTables.tileSetA[36];
					top = FrameTables.tileSetA[37];
					overlay = FrameTables.tileSetA[39];
				} else if(slots[j][6] == 2) {
					base = FrameTables.tileSetA[41];
					top = FrameTables.tileSetA[42];
					overlay = FrameTables.tileSetA[44];
				} else {
					continue;
				}
    	    	
				if(percentComplete > FixedMath.div(1, 2)) {
					if(wildcardSBS) {
						base.reset(slots[j][1]);
					}
					base.renderAt(x, y);
					if(top != null) {
						top.reset(slots[j][1]);
						top.renderAt(x, y);
					}
				}
    	    	
				if(overlay != null) {
					int drained = FixedMath.mul(percentComplete, overlay.getHeight() << 12) >> 12;
    	    		
					overlay.seek(overlay.getHeight() - drained);
    	    		
					overlay.renderAt(x, y);
				}
			} else if(slots[j][0] == 2) {
				SequencePlayer flash = FrameTables.cursorSet[8];
				if(flash != null) {
					flash.seek(FixedMath.mul(percentComplete, flash.getHeight() << 12) >> 12);
    			
					flash.renderAt(x, y);
				}
			}
		}
	}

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
  
	public static void incrementStep() {
		step++;
	}
}
