/*
 * Acts as the per-state callback object for a state-driven game front end. handleKey advances the
 * current state's timers and animations each frame and returns a result code, render paints that
 * state, and handleInputEvent routes key events to whichever screen owns the state. Panel
 * callbacks (buildList, addOption, addPairOption, layoutPanel, paintPanel, onPanelEvent,
 * onCommand) build menu lists and react to them, choose background music, and persist the language
 * and more-games flags through saveSettings. Loading happens in steps through enterState and
 * onStateChange, and leaveState drops what the logo and title stages created. Much of the state
 * lives in static fields of other screen classes, so the update, input and paint code for one
 * state must agree on those fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {

	private DCDice			    midlet;
	/**
	 * Created in enterState group 4 step 0 and released in leaveState group 4; the splash states
	 * advance and paint it.
	 */
	private SequencePlayer		logoSprite;
	/**
	 * Grid of rows*cols pieces animated on the title state; built in enterState group 4 step 3 and
	 * dropped in leaveState.
	 */
	private PuzzleBoard[]		titleDice;
	/**
	 * Together with cols this sets the title grid size. The title update also uses cols*rows as
	 * its random pick range, so the product must stay equal to titleDice.length.
	 */
	private int rows 				= 5;
	private int cols 				= 5;
	/**
	 * Milliseconds with no title piece moving; reset to 0 on any frame where a piece is moving.
	 */
	private int elapsedTime;
	/**
	 * True while no title piece has started, which makes render cover the title image with white.
	 */
	private boolean				noDieStarted;
	private Image				titleImage;
	/**
	 * Set by a select press or when the title sequence finishes; makes the splash and title
	 * updates return -2.
	 */
	private boolean				screenDone;
	private MenuList			currentPanel;
	/**
	 * Set by markDirty; the first handleKey after it returns 11 if the state is 27.
	 */
	private boolean				resumed;
	/**
	 * Music id last requested in onPanelEvent; -1 means none, which forces the next track to be
	 * sent.
	 */
	private int					currentMusic				= -1;
	/**
	 * True when the last exit from the link pages followed a successful openUrl; onPanelEvent then
	 * leaves music alone on transitions that touch state 23.
	 */
	private boolean				linkLaunched;
	private boolean				moreGamesVisited;
	private int					previousState;
	/**
	 * -1 means no language chosen yet, which getFlag(43) reports; saved as byte 0 of the settings
	 * record.
	 */
	private int					languageIndex			= -1;
	// key sequence that turns the cheats on
	private static final int[]	cheatCode			= {
		55, 54, 50, 55, 52, 50, 52, 51, 50, 56
	};
	private boolean				cheatsUsed;
	/**
	 * Ring buffer of the last cheatCode.length mapped key codes, allocated on the first counted
	 * press; keyCount is the running write position.
	 */
	private int[]				keyHistory;
	private int					keyCount;
	private MenuList			hintPanel;
	/**
	 * Milliseconds left before hintPanel is discarded; counted down at the end of handleKey, but
	 * only in states that reach that point.
	 */
	private int					hintTimer;
	private boolean				hasLinks;
	private boolean				hasMoreGames;
	/**
	 * True when the menu reports four screens or menu.update returns 4; it swaps a label in
	 * getLabel and chooses which main-menu item is highlighted.
	 */
	private boolean				specialMode				= false;
	private MenuController		menu;
	/**
	 * Set when a panel leads to state 27 and cleared on states 0, 4, 10 and 37; while set,
	 * handleKey in state 27 does not force GameMidlet.skipTimer.
	 */
	private boolean				backKeyHeld;
	private boolean				musicEnabled;
	/**
	 * One-shot flag set by skipNextKey that makes the next handleKey return 0 without updating
	 * anything.
	 */
	private boolean				ignoreNextKey;
	/**
	 * Font for highlighted main-menu items; starts as fallbackFont and is replaced in enterState
	 * group 0 step 0 when loading succeeds.
	 */
	private BitmapFont			highlightFont;
	private BitmapFont			fallbackFont;
	/**
	 * Set once enterState group 0 step 2 has built the menu pieces; getCommandMode(0) and
	 * enterState group 0 check it.
	 */
	private boolean				initialized;
	/**
	 * Selected index saved by onCommand 5, 6 and 9, refocused when a panel for state 16 opens, and
	 * cleared on states 0 and 37.
	 */
	private static int			pendingFocusItem			= -1;
	public static int			currentState;
	/**
	 * Eight background pieces shared by all instances; the first four sit at fixed points and the
	 * last four wander.
	 */
	private static PuzzleBoard[]menuDice;
	/**
	 * Menu animation clock in milliseconds, kept in 0..59999 by handleKey.
	 */
	private static int			animTime;

    /**
     * Loads persisted state in a fixed order: fonts and menu flags first, then the gamedata
     * record, then the language from options or the settings record, and last high scores and
     * progress, each reset to defaults when loading fails.
     */
    public RaceGame(DCDice game, BitmapFont largeFont, BitmapFont hugeFont, BitmapFont smallFont, BitmapFont mediumFont) {
		midlet = game;
		GameBoard.setFonts(largeFont, hugeFont, smallFont, mediumFont);
		fallbackFont = mediumFont;
		// Whether these options exist, not their value, decides whether the more-games and links
		// entries are offered.
		hasMoreGames = Screen.getOption(5) != null;
		hasLinks = Screen.getOption(23) != null;
		menu = Screen.getMenu();
		specialMode = menu.getScreenCount() == 4;
		// enterState group 3 rebuilds the menu screens only when this result is set.
		musicEnabled = menu.handleKey(2);
		try {
			new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0xffffffff);
	    } catch (IOException ioe) {
		}
		// Only checks that the gamedata record can be read; any exception while doing so wipes
		// scores, progress and flags through resetSaveData.
		final byte[] records = Screen.loadRecord("gamedata");
		if (records != null) {
			try {
				final ByteArrayInputStream in = new ByteArrayInputStream(records);
				new DataInputStream(in).read();
			}
			catch (Exception e) {
				resetSaveData();
			}
		}
		currentMusic = -1;
		// The language index stays -1 unless option 7 supplies one or there is just one language,
		// so getFlag(43) can ask for a choice.
		if (Screen.getOption(7) != null) {
			languageIndex = Screen.getLanguageIndex();
		} else {
			if (Screen.getLanguages().length == 1) {
				languageIndex = 0;
			}
		}

		// The record layout matches saveSettings: byte 0 is the language and byte 3 is 1 once more
		// games was visited. An out-of-range byte, such as -1 saved before any choice, falls back
		// to language 0.
		final byte[] savedSettings = Screen.loadRecord("settings");
		if (savedSettings != null) {
			languageIndex = savedSettings[0];
			if ((languageIndex < 0) || (languageIndex >= Screen.getLanguages().length)) {
				languageIndex = 0;
			}
			midlet.reload(languageIndex);
			moreGamesVisited = savedSettings[3] == 1;
		}

        // When scores cannot be loaded, strings are loaded before default scores are built and
        // saved.
        if (!HighScoreScreen.loadScores()) {
			HighScoreScreen.loadStrings();
            HighScoreScreen.resetScores();
            HighScoreScreen.saveScores();
	    }
        // Progress falls back to a fresh table of 56 entries, the same count the level screen
        // walks.
        if (!Hud.load()) {
            Hud.init(2, true);
			Hud.progress = new int[56];
	    }
        FrameLoader.load();
	}

	/**
	 * Builds a one-item modal panel that lasts 3000 ms, sized to 15/16 of the width and of the
	 * height less the soft-key bar, then centred. On a 240x320 screen with a 20-pixel bar it is
	 * 225x280 at (7, 20).
	 */
	private void buildHintPanel() {
		final int hintWidth = Screen.getWidth() - (Screen.getWidth() >> 4);
		final int hintHeight = Screen.getHeight() - (Screen.getHeight() >> 4) - Screen.getBarHeight();
		final int hintX = (Screen.getWidth() - hintWidth) >> 1;
		final int hintY = (Screen.getHeight() - hintHeight) >> 1;
		hintTimer = 3000;
		hintPanel = new MenuList();
		hintPanel.initItems(1, 1, 3);
		hintPanel.setItem(0, 1, Screen.getText(64), (Image[]) null, -1);
		hintPanel.setSoftKey(1, 0);
		hintPanel.setStyle(4);
		hintPanel.setAnchor(hintX, hintY, hintWidth, hintHeight);
	}

	/**
	 * After this, the next state-27 frame is handled specially by handleKey, and currentMusic -1
	 * makes the next panel event send its track again.
	 */
	public final void markDirty() {
		resumed = true;
		currentMusic = -1;
	}

	/**
	 * Per-frame update: the first argument is the current state and delta the elapsed
	 * milliseconds. It returns -1 when the state keeps running, 0 for a skipped frame, or another
	 * code (-2, -3 or a state number) produced by the screen that owns the state.
	 */
	public final int handleKey(int key, int delta) {
		currentState = key;
		// Timer skipping is forced in every state except 27 while backKeyHeld is set.
		if ((!backKeyHeld) || (key != 27)) {
			GameMidlet.skipTimer = true;
		}
		if (ignoreNextKey) {
			ignoreNextKey = false;
			return 0;
		}
		// After markDirty, the first update for state 27 returns 11 instead of running the game
		// board.
		if (resumed) {
			resumed = false;
			if (key == 27) {
				return 11;
			}
		}

		switch (key) {
            case 0:
            case 2:
            case 4:
            case 6:
			case 9:
			case 10:
			case 11:
			case 12:
            case 16:
			case 18: {
				// Menu states only animate the shared pieces and the clock that paintPanel and
				// drawGameLayer read.
				if (menuDice != null) {
					for (int i = 0; i < menuDice.length; i++) {
						menuDice[i].update(delta, true, true, false);
					}
					animTime = (animTime + delta) % 60000;
				}
				break;
			}
			case 19:
			case 36:
			case 37:
				// The logo plays until it ends or a select press sets screenDone; then the flag is
				// cleared for the next use and -2 is returned.
				if (!screenDone && !logoSprite.isFinished()) {
					logoSprite.advance(delta);
					break;
				}
				screenDone = false;
				MenuPanel.panelShown = true;
				return -2;
			case 20: {
				if (screenDone) {
					return -2;
				}
				if (titleDice != null) {
					elapsedTime += delta;
					int notStarted = 0;
					int notDone = 0;

					// Counts pieces that have not started and pieces whose intro is not done; any
					// moving piece restarts the stillness timer.
					for (int ball = 0; ball < titleDice.length; ball++) {
						titleDice[ball].update(delta, true, true, true);
						if (titleDice[ball].isMoving()) {
							elapsedTime = 0;
						}
						if (!titleDice[ball].isStarted()) {
							notStarted++;
							notDone++;
						} else if (!titleDice[ball].isIntroDone()) {
							notDone++;
						}
					}
					// With 25 pieces, noDieStarted stays true until the first one starts.
					if (notStarted >= (cols * rows)) {
						noDieStarted = true;
					} else {
						noDieStarted = false;
					}
					// After 250 still milliseconds, one random unstarted piece begins its intro.
					// The retry loop ends because notStarted > 0 guarantees a candidate, and
					// setting elapsedTime to 150 rather than 0 means the next pick needs only 100
					// more still milliseconds.
					if ((elapsedTime >= 250) && (notStarted > 0)) {
						boolean searching = true;
						while (searching) {
							final int idx = FrameLoader.random(cols * rows);
							if (!titleDice[idx].isStarted()) {
								titleDice[idx].startIntro(false, 100);
								elapsedTime = 150;
								searching = false;
							}
						}
						break;
					}
					// The title ends by itself after 2000 still milliseconds once every intro is
					// done.
					if ((elapsedTime >= 2000) && (notDone <= 0)) {
						screenDone = true;
					}
				}
				break;
			}
			case 21:
			case 22:
			case 23:
			case 28:
			case 31: {
				GameMidlet.skipTimer = true;
				int nextState = 0;
				Puzzle.elapsed += delta;
				// With no links at all, the state exits at once with nextState 2.
				if (Puzzle.links.length == 0) {
					nextState = 2;
				} else {
					// pageIndex picks the page to show: 0 or more is a link page, -1 the page for
					// a link that could not be opened, and -2 the page for a nolink entry.
					MenuList panel = null;
					if (Puzzle.pageIndex >= 0) {
						panel = Puzzle.pages[Puzzle.pageIndex];
					} else if (Puzzle.pageIndex == -1) {
						panel = Puzzle.noOpenPage;
					} else if (Puzzle.pageIndex == -2) {
						panel = Puzzle.noLinkPage;
					}
					// When the wanted page differs from the active one, it is switched in and
					// reset this frame and ticked from the next frame on.
					if ((Puzzle.activePage != null) && (Puzzle.activePage == panel)) {
						final int[] eventData = Puzzle.activePage.tick(delta);
						if (eventData != null) {
							// Closing the -2 page returns to the link page saved before it;
							// closing the -1 page leaves the state.
							if (Puzzle.activeIndex < 0) {
								if (Puzzle.activeIndex == -2) {
									Puzzle.pageIndex = Puzzle.savedIndex;
								} else {
									nextState = 2;
								}
							} else if (eventData[1] == Puzzle.openSoftKey) {
								Puzzle.currentLink = Puzzle.links[Puzzle.activeIndex];
								if (Puzzle.currentLink.equals("nolink")) {
									Puzzle.savedIndex = Puzzle.activeIndex;
									Puzzle.pageIndex = -2;
								} else {
									final boolean linkOpened = GameMidlet.openUrl(Puzzle.currentLink);
									if (linkOpened) {
										nextState = 1;
									} else {
										Puzzle.pageIndex = -1;
									}
								}
							} else {
								nextState = 2;
							}
						}
					} else {
						Puzzle.activeIndex = Puzzle.pageIndex;
						Puzzle.activePage = panel;
						Puzzle.activePage.resetState();
					}
					// Leaving clears every page reference and the commands, so the next entry
					// rebuilds them through Puzzle.setupMenu.
					if (nextState != 0) {
						Puzzle.activeIndex = 0;
						Puzzle.pageIndex = 0;
						Screen.clearCommands();
						Puzzle.activePage = null;
						Puzzle.pages = null;
						Puzzle.noOpenPage = null;
						Puzzle.noLinkPage = null;
						Puzzle.arrowLeft = null;
						Puzzle.arrowRight = null;
					}
				}
				if (nextState != 0) {
					// Records whether the exit followed an opened link; onPanelEvent reads this to
					// keep the music unchanged.
					linkLaunched = nextState == 1;
					return -3;
				}
				break;
			}
			case 24:
			case 25:
			case 26:
			case 29:
			case 30: {
				int nextState;
				// A non-zero result from menu.update ends these states; a result of 4 turns on
				// specialMode, and state 26 returns -3 where the others return -2.
				if ((nextState = menu.update(delta)) != 0) {
					specialMode = nextState == 4;
					if (key == 26) {
						return -3;
					}
					return -2;
				}
				break;
			}
			case 27: {
				int event;
				// Board events 11, 13, 15 and 16 are passed through unchanged; 14 ends the game,
				// recording progress with true only when no cheat was used, and asks the
				// high-score screen to reload.
				if ((event = GameBoard.update(delta)) == 11) {
					return 11;
				}
				if (event == 13) {
					return 13;
				}
				if (event == 15) {
					return event;
				}
				if (event == 16) {
					return event;
				}
				if (event == 14) {
					if (cheatsUsed) {
						Hud.gameOver(false);
					} else {
						Hud.gameOver(true);
					}
					HighScoreScreen.requestReload();
					return 14;
				}
				break;
			}
			case 38:
				// State 38 waits for the board to finish loading and then returns 10.
				if (!GameBoard.isLoading()) {
					return 10;
				}
				break;
			case 39:
				// The single command is installed once, on the first frame after softKeyPending is
				// set.
				if (InfoDialog.softKeyPending) {
					Screen.clearCommands();
					Screen.setCommand(1, 0);
					InfoDialog.softKeyPending = false;
				}
				InfoDialog.form.tick(delta);
				InfoDialog.elapsed += delta;
				// Bit 0x1 is set by a select press in handleInputEvent and moves on to state 24.
				if ((InfoDialog.heldKeys & 0x1) != 0) {
					return 24;
				}
				return -1;
			case 40:
				return HighScoreScreen.update(delta);
            case 41: {
				// While ready is set, every frame replaces the commands with command 5.
				if (LevelScreen.ready) {
					Screen.clearCommands();
					Screen.setCommand(5, 0);
				}
				if (LevelScreen.dialog != null) {
					LevelScreen.dialog.tick(delta);
				}
				// Bit 0x2 comes from key event 5 with action 3 and leads to state 27.
				if ((LevelScreen.heldKeys & 0x2) != 0) {
					return 27;
				}
				// Stepping right happens on a fresh press or, while held, each time repeatDelay
				// runs out, so holding steps once per 250 ms. Positions wrap within 1..56: from
				// 56, (56 + 1) % 57 is 0, which becomes 1.
				if ((((LevelScreen.heldKeys & 0x20) != 0) && LevelScreen.repeatDelay <= 0) || (LevelScreen.pressedKeys & 0x20) != 0) {
					int level = (LevelScreen.shownPosition + 1) % 57;
					if (level == 0) {
						level = 1;
					}
					LevelScreen.showLevel(level);
					LevelScreen.repeatDelay = 250;
					LevelScreen.rightArrowTime = 250;
				} else if ((((LevelScreen.heldKeys & 0x10) != 0) && LevelScreen.repeatDelay <= 0) || (LevelScreen.pressedKeys & 0x10) != 0) {
					// Stepping left wraps the same way: from 1, (1 - 1 + 57) % 57 is 0, which
					// becomes 56.
					int level = (LevelScreen.shownPosition - 1 + 57) % 57;
					if (level == 0) {
						level = 56;
					}
					LevelScreen.showLevel(level);
					LevelScreen.repeatDelay = 250;
					LevelScreen.leftArrowTime = 250;
				}
				// pressedKeys holds only one frame's presses, so it is cleared after use.
				LevelScreen.pressedKeys = 0;
				if (LevelScreen.repeatDelay > 0) {
					LevelScreen.repeatDelay -= delta;
				}
				if (LevelScreen.leftArrowTime > 0) {
					LevelScreen.leftArrowTime -= delta;
				}
				if (LevelScreen.rightArrowTime > 0) {
					LevelScreen.rightArrowTime -= delta;
				}
				LevelScreen.elapsed += delta;
				return -1;
			}
            case 42:
                return HighScoreScreen.updateTables(delta);
			default:
				break;
        }
		// States that return earlier in the switch do not count this timer down.
		if (hintTimer > 0) {
			hintTimer -= delta;
			if (hintTimer <= 0) {
                if (hintPanel != null) {
                    hintPanel.clearItems();
					hintPanel = null;
				}
			}
		}
		return -1;
	}

	/**
	 * Paints the given state from the same static screen fields that handleKey updates, so each
	 * case assumes its screen has been set up.
	 */
	public final void render(int state, Graphics g) {
		int i, j;

		switch (state) {
        case 19: {
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
			logoSprite.paint(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
			return;
		}
        case 20: {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            g.drawImage(titleImage, Screen.getWidth() >> 1, Screen.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if (titleDice != null) {
                // Until a piece starts, the title image is painted over with white so the screen
                // stays blank.
                if (noDieStarted) {
					g.setColor(0x00FFFFFF);
					g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
				}
                for (i = 0; i < titleDice.length; i++) {
                    titleDice[i].paint(g, 0, 0);
                }
            }
            break;
        }
		case 21:
		case 22:
		case 23:
		case 28:
		case 31: {
			drawGameLayer(g, state);
			// A negative activeIndex means one of the two message pages is shown instead of a link
			// page.
			if (Puzzle.activeIndex < 0) {
				if (Puzzle.activeIndex == -1) {
					Puzzle.noOpenPage.paint(g, 0, 0);
				}
				if (Puzzle.activeIndex == -2) {
					Puzzle.noLinkPage.paint(g, 0, 0);
				}
				return;
			}
			if (Puzzle.activePage != null) {
				int pageX = 0;
				// With more than one page, the page shifts right by the arrow width plus 5 to
				// leave room for the arrows.
				if (Puzzle.pageCount > 1) {
					pageX = Puzzle.arrowRight.getWidth() + 5;
				}
				Puzzle.activePage.paint(g, pageX, 0);
				if ((Puzzle.activeIndex > -1) && (Puzzle.pageCount > 1)) {
					// The arrows bob outward by 0 to 4 pixels, one step every 120 ms; at
					// Puzzle.elapsed 720, 720 / 120 is 6 and 6 % 5 gives 1.
					final int arrowOffset = (Puzzle.elapsed / 120) % 5;
					g.drawImage(Puzzle.arrowLeft, 5 - arrowOffset, Screen.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					g.drawImage(Puzzle.arrowRight, Screen.getWidth() - 5 + arrowOffset, Screen.getHeight() / 2,
							Graphics.VCENTER | Graphics.RIGHT);
				}
			}
			return;
		}
		case 24:
		case 25:
		case 26:
		case 29:
		case 30:
		case 36:
		case 37: {
			drawGameLayer(g, state);
			if (menu.enabled && menu.screen != null) {
				menu.screen.paint(g, 0, 0);
			}
			return;
		}
		case 27:
			GameBoard.paint(g);
			return;
		case 32:
		case 33:
		case 34:
		case 35: {
			g.setColor(0);
			g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
			break;
		}
		case 39: {
			GameBoard.paint(g);
			// For pages 16, 32 and 64 the dialog sprite frame follows InfoDialog.elapsed.
			if ((InfoDialog.shownPage == 16) || (InfoDialog.shownPage == 32) || (InfoDialog.shownPage == 64)) {
				InfoDialog.form.setSpriteFrame(InfoDialog.elapsed);
			}
			InfoDialog.form.paint(g, InfoDialog.marginX, InfoDialog.marginY);
			return;
		}
		case 40: {
			HighScoreScreen.paintHighScores(g);
			return;
		}
        case 41: {
			int paintScreenWidth = Screen.getWidth();
			RaceGame.paintBackground(g);
			int paintY = 1;
			// Lines are stacked with a one-pixel gap under each.
			for (i = 0; i < LevelScreen.lines.length; i++) {
				LevelScreen.fontSmall.drawString(g, LevelScreen.lines[i], paintScreenWidth / 2, paintY, Graphics.TOP | Graphics.HCENTER);
				paintY += 1 + LevelScreen.fontSmall.getHeight();
			}
			// Centres a strip of 56 progress cells between two caps, then starts drawing cells
			// just after the left cap.
			int paintX = (Screen.getWidth() - (56 * LevelScreen.sprites[3].getBoundsWidth() + LevelScreen.sprites[1].getBoundsWidth() + LevelScreen.sprites[2].getBoundsWidth())) / 2;
			paintX += LevelScreen.sprites[1].getBoundsWidth();
			LevelScreen.sprites[1].paint(g, paintX, paintY);
			for (i = 0; i < 56; i++) {
				// Each cell shows a frame in proportion to its percent; the cap at 99 keeps the
				// seek inside the loop. With loop length 10, 100% would seek to 10 but 99% seeks
				// to 9.
				int percent = Math.min(99, Hud.getPercent(LevelScreen.achievementOrder[i]));
				LevelScreen.sprites[3].seek(LevelScreen.sprites[3].getLoopLength() * percent / 100);
				LevelScreen.sprites[3].paint(g, paintX, paintY);
				// shownPosition runs 1..56, so the cell at index shownPosition - 1 gets the
				// animated marker.
				if (i == LevelScreen.shownPosition - 1) {
					LevelScreen.sprites[4].seek(LevelScreen.elapsed % LevelScreen.sprites[4].getLoopLength());
					LevelScreen.sprites[4].paint(g, paintX, paintY);
				}
				paintX += LevelScreen.sprites[3].getBoundsWidth();
			}
			LevelScreen.sprites[2].paint(g, paintX, paintY);
			paintY += 5 * LevelScreen.sprites[3].getBoundsHeight() / 4;
			LevelScreen.dialog.paint(g, ((Screen.getWidth() - LevelScreen.dialog.getWidth()) / 2) - 4, paintY);
			paintY += LevelScreen.dialog.getHeight() + (LevelScreen.fontBold.getHeight() / 3);
			// achievementOrder maps the shown position to the entry whose percent fills the gauge
			// below.
			int level = LevelScreen.achievementOrder[LevelScreen.shownPosition - 1];
			for (i = 0; i < LevelScreen.messages.length; i++) {
				LevelScreen.fontPlain.drawString(g, LevelScreen.messages[i], paintScreenWidth / 2, paintY, Graphics.TOP | Graphics.HCENTER);
				paintY += 1 + LevelScreen.fontPlain.getHeight();
			}
			paintY += 2 * LevelScreen.sprites[7].getBoundsHeight() / 3;
			// The gauge uses two thirds of the cells that fit across the screen: at width 240 with
			// 10-pixel cells, 2 * 24 / 3 gives 16.
			i = 2 * (paintScreenWidth / LevelScreen.sprites[7].getBoundsWidth()) / 3;
			int gaugeWidth = i * LevelScreen.sprites[7].getBoundsWidth() + LevelScreen.sprites[5].getBoundsWidth() + LevelScreen.sprites[6].getBoundsWidth();
			paintX = (paintScreenWidth - gaugeWidth) / 2 + LevelScreen.sprites[5].getBoundsWidth();
			for (j = 0; j < i; j++) {
				LevelScreen.sprites[7].paint(g, paintX + (LevelScreen.sprites[7].getBoundsWidth() * j), paintY);
			}
			LevelScreen.sprites[5].paint(g, paintX, paintY);
			LevelScreen.sprites[6].paint(g, paintX + (LevelScreen.sprites[7].getBoundsWidth() * i), paintY);
			SequenceFrame fillBox = LevelScreen.sprites[8].getFrame(0);
			int inset = fillBox.x;
			// The fill is clipped to the percent of the gauge width inside the inset taken from
			// frame 0 of sprite 8; at 50%, a 180-wide gauge with inset 4 shows (180 - 8) * 50 /
			// 100 = 86 pixels.
			int fillWidth = (gaugeWidth - (inset << 1)) * Hud.getPercent(level) / 100;
			g.setClip(paintX - LevelScreen.sprites[5].getBoundsWidth() + inset, 0, fillWidth, Screen.getHeight());
			for (int k = 0; k < i; k++) {
				LevelScreen.sprites[10].paint(g, paintX + (LevelScreen.sprites[10].getBoundsWidth() * k), paintY);
			}
			LevelScreen.sprites[8].paint(g, paintX, paintY);
			LevelScreen.sprites[9].paint(g, paintX + (LevelScreen.sprites[10].getBoundsWidth() * i), paintY);
			// Restores the full-screen clip before the arrows are drawn.
			g.setClip(0, 0, paintScreenWidth, Screen.getHeight());

			int width = Screen.getWidth();
			int height = Screen.getHeight();
			int leftX = LevelScreen.sprites[11].getBoundsX();
			int rightX = width - LevelScreen.sprites[12].getBoundsWidth() + LevelScreen.sprites[12].getBoundsX();
			// Each arrow animates only while its timer from a step is running, seeking by the time
			// left; otherwise it rests on frame 0.
			if (LevelScreen.leftArrowTime > 0) {
				LevelScreen.sprites[11].seek(LevelScreen.leftArrowTime
						% LevelScreen.sprites[11].getLoopLength());
			} else {
				LevelScreen.sprites[11].seek(0);
			}
			if (LevelScreen.rightArrowTime > 0) {
				LevelScreen.sprites[12].seek(LevelScreen.rightArrowTime
						% LevelScreen.sprites[12].getLoopLength());
			} else {
				LevelScreen.sprites[12].seek(0);
			}
			LevelScreen.sprites[11].paint(g, leftX, height / 2);
			LevelScreen.sprites[12].paint(g, rightX, height / 2);
			return;
        }
        case 42: {
            HighScoreScreen.paintTables(g);
            return;
        }
		default: {
			break;
		}
		}
	}

	/**
	 * Called when a panel moves from fromState to toState, with ml as the new list. It adjusts
	 * focus and the back-key flag, saves settings when leaving state 4, picks background music,
	 * and keeps ml in currentPanel for onCommand and handleInputEvent.
	 */
	public final void onPanelEvent(int fromState, int toState, MenuList ml) {
		switch (toState) {
        case 0:
        case 37: {
			backKeyHeld = false;
            // Coming back from state 23 focuses item 11.
            if (fromState == 23) {
				ml.focusItem(11);
                break;
			}
            if (pendingFocusItem != -1) {
                pendingFocusItem = -1;
			}
			break;
		}
        case 1:
        case 3:
        case 5:
        case 6:
		case 11:
		case 12:
		case 15:
        case 17: {
			// Lists with a negative cursor position are anchored to the full screen.
			if ((ml.getCursorX() >= 0) && (ml.getCursorY() >= 0)) {
				break;
			}
			ml.setAnchor(0, 0, Screen.getWidth(), Screen.getHeight());
			break;
		}
        case 4:
		case 10:
			backKeyHeld = false;
			break;
		case 16: {
			if (pendingFocusItem != -1) {
				ml.focusItem(pendingFocusItem);
				pendingFocusItem = -1;
			}
			break;
		}
		case 27:
			backKeyHeld = true;
			break;
		case 35:
			GameMidlet.instance.destroyed = true;
			break;
        default:
			break;
		}
		// Leaving the options panel saves settings so that language or flag changes persist.
		if (fromState == 4) {
			saveSettings();
		}
		previousState = fromState;
        // previousState was just set to fromState, so while linkLaunched is set the music code
        // runs only when neither fromState nor toState is 23.
        if ((!linkLaunched) || (fromState != 23)) {
            if ((!linkLaunched) || ((toState != 23) && (previousState != 23))) {
                // Sound still playing with no tracked music is stopped first.
                if (Screen.isSoundPlaying() && (currentMusic == -1)) {
                    Screen.stopSound();
                }
                int music = -1;
                switch (toState) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 15:
                case 16:
                case 17:
                case 18:
                case 40:
                case 41:
                case 42:
                case 65536:
                    music = 65549;
                    break;
                case 20:
                    music = 65549;
                    break;
                case 27:
                case 39: {
					// The game board and its info dialog choose between two tracks by Config.mode.
					if (Config.mode == 0) {
						music = 65550;
						break;
					}
					music = 65551;
					break;
				}
                default:
                    break;
                }
                // States with no track stop the sound; a track is sent only when it differs from
                // currentMusic, so moving between menu screens does not restart it.
                if (music == -1) {
                    Screen.stopSound();
                } else if (music != currentMusic) {
                    Screen.setCommand(music, -1);
                }
                currentMusic = music;
            }
        }
		currentPanel = ml;
	}

	public static void setSpritesState(boolean isSplash, boolean isTitle, boolean isIntro) {
		// Does nothing before enterState group 0 step 2 has built menuDice; otherwise each piece
		// turns up for isSplash, or else down for isIntro.
		if (menuDice == null) {
			return;
		}
		for (int i = 0; i < menuDice.length; i++) {
			if (isSplash) {
				menuDice[i].turnUp(false);
			}
			else if (isIntro) {
				menuDice[i].turnDown(false);
			}
		}
	}

	/**
	 * Routes a key event for the given state; the dialog cases set key bits on action 0 and clear
	 * them on action 1, so these act as press and release.
	 */
	public final void handleInputEvent(int state, int keyEvent, int action) {
		final int keyCode = Screen.mapKey(keyEvent);
		boolean triggerAction = false;
		// triggerAction is a number-5 press or an action-3 event whose key type is 0.
		if (((action == 0) && (keyCode == Canvas.KEY_NUM5))
				|| ((action == 3) && (Screen.getKeyType(keyEvent) == 0))) {
			triggerAction = true;
		}

		switch (state) {
        case 0: {
			// Presses on the main menu are kept for the cheat sequence only when option 16 exists.
			if ((action == 0) && (Screen.getOption(16) != null)) {
				if (keyHistory == null) {
					keyHistory = new int[cheatCode.length];
				}
				// Writes the newest key at keyCount mod length, then reads the ring from the slot
				// after it, oldest first. With length 10 and keyCount 12, slot 2 is written and
				// slots 3..9, 0, 1, 2 hold presses 3 to 12 in order, so a match needs the last ten
				// presses to equal the sequence.
				keyHistory[keyCount % cheatCode.length] = keyCode;
				boolean mismatch = false;
				for (int i = 0; (i < cheatCode.length) && !mismatch; i++) {
					if (keyHistory[(keyCount + i + 1) % cheatCode.length] != cheatCode[i]) {
						mismatch = true;
					}
				}
				// A match enables the board keys, shows the hint panel and marks cheatsUsed, which
				// changes the result recorded at game over.
				if (!mismatch) {
					cheatsUsed = true;
					GameBoard.enableKeys();
					buildHintPanel();
				}
				keyCount++;
			}
            break;
		}
        case 8: {
			// Scrolling the language list relabels the select key with the language's second
			// string.
			if ((action == 0) && ((keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM8))) {
				final int selectedLanguage = currentPanel.getSelectedIndex();
				Screen.relabelSelectKey(Screen.getLanguages()[selectedLanguage][1]);
				return;
			}
			break;
		}
        case 19:
        case 20: {
			// A select press skips the logo or title by setting screenDone.
			if (triggerAction) {
				screenDone = true;
				return;
			}
            break;
		}
        case 21:
        case 22:
        case 23:
        case 28:
        case 31: {
            if (Puzzle.activePage != null) {
                if (Puzzle.pages != null) {
					int key = 0;
					if (action == 0) {
						key = Screen.mapKey(keyEvent);
					}
					// Keys 4 and 6 cycle through the link pages with wrap-around, but only while a
					// link page rather than a message page is active; handleKey performs the
					// switch on the next frame.
					if (Puzzle.activeIndex >= 0) {
						if (key == Canvas.KEY_NUM4) {
							Puzzle.pageIndex--;
							if (Puzzle.pageIndex < 0) {
								Puzzle.pageIndex = Puzzle.pages.length - 1;
							}
						} else if (key == Canvas.KEY_NUM6) {
							Puzzle.pageIndex++;
							if (Puzzle.pageIndex > (Puzzle.pages.length - 1)) {
								Puzzle.pageIndex = 0;
							}
						}
					}
                }
                Puzzle.activePage.handleKey(keyEvent, action);
			}
            return;
		}
		case 24:
		case 25:
		case 26:
		case 29:
		case 30: {
			// Keys reach the menu screen only while it is enabled and not finished.
			if (menu.enabled && !menu.finished) {
				if (menu.screen != null) {
					menu.screen.handleKey(keyEvent, action);
				}
			}
			return;
		}
		case 27:
	    case 32:
		case 33:
		case 34: {
			GameBoard.onKey(keyEvent, action);
			return;
		}
		case 39:
			if (InfoDialog.form != null) {
				InfoDialog.form.handleKey(keyEvent, action);
			}
			// Action-3 events add bit 0x1 for key event 1 and 0x2 for key event 5; handleKey moves
			// on when 0x1 is set.
			if (action == 3) {
				if (keyEvent == 1) {
					InfoDialog.heldKeys |= 0x1;
				}
				if (keyEvent == 5) {
					InfoDialog.heldKeys |= 0x2;
				}
			}
			// A press replaces all held bits with the one for its key, and a release clears only
			// its own bit.
			if (action == 0) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					InfoDialog.heldKeys = 0x4;
					break;
				case Canvas.KEY_NUM4:
					InfoDialog.heldKeys = 0x10;
					break;
				case Canvas.KEY_NUM5:
					InfoDialog.heldKeys = 0x1;
					break;
				case Canvas.KEY_NUM6:
					InfoDialog.heldKeys = 0x20;
					break;
				case Canvas.KEY_NUM8:
					InfoDialog.heldKeys = 0x8;
					break;
				default:
					break;
				}
				return;
			}
			if (action == 1) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					InfoDialog.heldKeys &= ~0x4;
					break;
				case Canvas.KEY_NUM4:
					InfoDialog.heldKeys &= ~0x10;
					break;
				case Canvas.KEY_NUM6:
					InfoDialog.heldKeys &= ~0x20;
					break;
				case Canvas.KEY_NUM8:
					InfoDialog.heldKeys &= ~0x8;
					break;
				default:
					break;
				}
			}
            return;
		case 40:
        case 42: {
            HighScoreScreen.handleInput(keyEvent, action);
            return;
        }
        case 41: {
			// Key event 5 with action 3 sets 0x2, which handleKey turns into state 27.
			if (action == 3) {
				if (keyEvent == 5) {
					LevelScreen.heldKeys |= 0x2;
				}
				if (keyEvent == 1) {
					LevelScreen.heldKeys |= 0x1;
				}
			}
			if (LevelScreen.dialog != null) {
				LevelScreen.dialog.handleKey(keyEvent, action);
			}
			if (action == 0) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					LevelScreen.heldKeys = 0x4;
					break;
				case Canvas.KEY_NUM4:
					LevelScreen.heldKeys = 0x10;
					// Left and right also set pressedKeys and clear repeatDelay, so handleKey
					// steps on the next frame even for a short tap.
					LevelScreen.pressedKeys = 0x10;
					LevelScreen.repeatDelay = 0;
					break;
				case Canvas.KEY_NUM5:
					LevelScreen.heldKeys = 0x1;
					break;
				case Canvas.KEY_NUM6:
					LevelScreen.heldKeys = 0x20;
					LevelScreen.pressedKeys = 0x20;
					LevelScreen.repeatDelay = 0;
					break;
				case Canvas.KEY_NUM8:
					LevelScreen.heldKeys = 0x8;
					break;
				default:
					break;
				}
				// Compares the raw keyEvent, not the mapped key, before clearing all achievements.
				if (keyEvent == Canvas.KEY_NUM1) {
					Hud.clearAchievements();
					return;
				}
			} else if (action == 1) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					LevelScreen.heldKeys &= ~0x4;
					break;
				case Canvas.KEY_NUM4:
					LevelScreen.heldKeys &= ~0x10;
					break;
				case Canvas.KEY_NUM6:
					LevelScreen.heldKeys &= ~0x20;
					break;
				case Canvas.KEY_NUM8:
					LevelScreen.heldKeys &= ~0x8;
					break;
				default:
					break;
				}
			}
            return;
		}
        default:
			break;
		}
	}

	/**
	 * Answers yes/no queries by id; unknown ids give false.
	 */
	public final boolean getFlag(int identifier) {
		switch (identifier) {
		case 43:
			return languageIndex == -1;
		case 44:
			return musicEnabled;
        case 45:
            return true;
		case 46:
			return false;
		case 47:
			return menu.handleKey(3);
        case 48:
			return menu.handleKey(5);
        case 49:
        case 50:
            return false;
        case 51:
            return true;
        case 52:
        case 53:
		case 54:
			return false;
        case 55: {
			// Id 55 is true only the first time: it reads InfoDialog flag 1 and then sets it.
			final boolean flag = !InfoDialog.hasFlag(1);
			InfoDialog.setFlag(1);
			return flag;
		}
		default:
			return false;
        }
	}

	/**
	 * Paints a panel over the game layer: state 0 gets a three-row rolling menu under the title
	 * image, while other states use the list's own painter. The hint panel is drawn only on state
	 * 0.
	 */
	public final void paintPanel(int state, Graphics g, MenuList ml) {
		drawGameLayer(g, state);
		if (state == 0) {
			final int height = Screen.getHeight();
			final int width = Screen.getWidth();
			final int menuTop = Screen.getBarHeight();
			final int menuBottom = 0;
			final int itemSize = FrameTables.panelSet[0].getBoundsHeight() + 1;
			// Splits the free height into five equal gaps: one above the title and two between it
			// and the three-row box. At height 320, bar 20, rows of 30 and a 100-pixel title, the
			// gap is (320 - 20 - 90 - 100) / 5 = 22, so boxTop is 166, boxBottom 256, titleY 151
			// and detailY 271.
			final int titleGap = ((height - menuTop - menuBottom - (itemSize * 3) - titleImage
					.getHeight()) / 5);
			final int titleY = titleGap + titleImage.getHeight() + (titleGap << 1)
					- (itemSize / 2);
			final int boxTop = titleGap + titleImage.getHeight() + (titleGap << 1);
			final int boxBottom = boxTop + (itemSize * 3);
			final int detailY = boxBottom + (itemSize / 2);
			g.drawImage(titleImage, width / 2, titleGap, Graphics.TOP | Graphics.HCENTER);
			final int selected = ml.getSelectedIndex();
			// Clipping to the box hides rows as they slide out during a move.
			g.setClip(0, boxTop, width, boxBottom - boxTop);
			// During an upward move each row, plus the row two after the selection, is shifted by
			// itemSize * upMoveTime / 175, so 175 shifts a full row and, with 30-pixel rows, 87
			// shifts 14 pixels; the selection is drawn as a banner in the middle row.
			if (ml.upMoveTime > 0) {
				String label = ml.itemWrappedLines[ml.nextSelectableIndex(ml.nextSelectableIndex(selected))][0];
				int rowY = boxTop + (itemSize * 3) - ((itemSize * ml.upMoveTime) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.nextSelectableIndex(selected)][0];
				rowY = boxTop + (itemSize << 1) - ((itemSize * ml.upMoveTime) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.prevSelectableIndex(selected)][0];
				rowY = boxTop - ((itemSize * ml.upMoveTime) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				HudState.drawBanner(g, ml.itemWrappedLines[selected][0], boxTop + itemSize - ((itemSize * ml.upMoveTime) / 175), GameBoard.fontH, animTime);
			} else if (ml.downMoveTime > 0) {
				String label = ml.itemWrappedLines[ml.prevSelectableIndex(ml.prevSelectableIndex(selected))][0];
				int rowY = boxTop - (itemSize) + ((itemSize * ml.downMoveTime) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.nextSelectableIndex(selected)][0];
				rowY = boxTop + (itemSize << 1) + ((itemSize * ml.downMoveTime) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.prevSelectableIndex(selected)][0];
				rowY = boxTop + ((itemSize * ml.downMoveTime) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				HudState.drawBanner(g, ml.itemWrappedLines[selected][0], boxTop + itemSize + ((itemSize * ml.downMoveTime) / 175), GameBoard.fontH, animTime);
			} else {
				String label = ml.itemWrappedLines[ml.prevSelectableIndex(selected)][0];
				if (!ml.isBlinkOff(ml.prevSelectableIndex(selected))) {
					GameBoard.fontL.drawString(g, label, width / 2, boxTop, Graphics.TOP | Graphics.HCENTER);
				}

				label = ml.itemWrappedLines[ml.nextSelectableIndex(selected)][0];
				if (!ml.isBlinkOff(ml.nextSelectableIndex(selected))) {
					GameBoard.fontL.drawString(g, label, width / 2, boxTop + (itemSize << 1), Graphics.TOP | Graphics.HCENTER);
				}

				label = ml.itemWrappedLines[selected][0];
				if (!ml.isBlinkOff(selected)) {
					HudState.drawBanner(g, label, boxTop + itemSize, GameBoard.fontH, animTime);
				}
			}
			g.setClip(0, 0, width, height);
			// The indicators above and below the box are given 175 minus the move time, never less
			// than 0.
			MenuList.paintIndicator(g, width / 2, titleY, 0, Math.max(0, 175 - ml.upMoveTime));
			MenuList.paintIndicator(g, width / 2, detailY, 1, Math.max(0, 175 - ml.downMoveTime));
		} else {
			ml.paintAtAnchor(g);
		}
		if ((state == 0) && (hintPanel != null)) {
			hintPanel.paintAtAnchor(g);
		}
	}

	/**
	 * States that use the menu backdrop get the board backdrop, the soft-key bar and the wandering
	 * menu pieces, and every other state gets the plain gradient. The backdrop variant is animTime
	 * / 10000, which stays in 0..5 because animTime wraps at 60000.
	 */
	private static void drawGameLayer(final Graphics g, final int state) {
		boolean plainBackground = ((state != 0)
				&& (state != 6) && (state != 9) && (state != 12)
				&& (state != 4) && (state != 16)
				&& (state != 2) && (state != 11) && (state != 10)
				&& (state != 18) && (state != 6));

		if (plainBackground) {
			paintBackground(g);
			return;
		}
		GameBoard.paintBackdrop(g, (animTime / 10000));
		Screen.getSoftKeyBar().paint(g);
		if (menuDice != null) {
			for (int i = 0; i < menuDice.length; i++) {
				// only the second half of the dice is drawn here
				if (i >= (menuDice.length / 2)) {
					menuDice[i].paint(g, 0, 0);
				}
			}
		}
	}

	/**
	 * Two vertical gradients cover the top two thirds and the bottom third; the second is drawn 3
	 * pixels taller so integer division leaves no gap.
	 */
	public static void paintBackground(final Graphics g) {
		final int w = Screen.getWidth();
		final int h = Screen.getHeight();
		MenuList.drawGradient(g, 0, 0, w, (h * 2) / 3, 0xE9E9E9, 0xC5C5C5, 3);
		MenuList.drawGradient(g, 0, (h * 2) / 3, w, h / 3 + 3, 0xC5C5C5, 0xD0D0D0, 3);
	}

	/**
	 * Handles menu commands by event id, using currentPanel for the selected index or option.
	 */
	public final void onCommand(int event) {
		switch (event) {
		case 2: {
			cheatsUsed = true;
			GameBoard.enableKeys();
			buildHintPanel();
			return;
		}
		case 3:
			moreGamesVisited = true;
			break;
		case 5: {
			// Events 5, 6 and 9 set the game mode and remember the selected item so the state-16
			// panel refocuses it.
			pendingFocusItem = currentPanel.getSelectedIndex();
			Config.mode = 1;
			return;
		}
		case 6: {
			pendingFocusItem = currentPanel.getSelectedIndex();
			Config.mode = 0;
			return;
		}
		case 7: {
			// Builds achievementOrder sorted by percent, highest first. After a swap, i steps back
			// by two so the loop rechecks the previous pair; percents 10, 30, 20 become 30, 10, 20
			// and then 30, 20, 10.
			LevelScreen.currentValue = 0;
			LevelScreen.achievementOrder = new int[56];
			for (int i = 0; i < LevelScreen.achievementOrder.length; i++) {
				LevelScreen.achievementOrder[i] = i;
			}
			for (int i = 0; i < LevelScreen.achievementOrder.length - 1; i++) {
				if (Hud.getPercent(LevelScreen.achievementOrder[i]) < Hud.getPercent(LevelScreen.achievementOrder[i + 1])) {
					int tmp = LevelScreen.achievementOrder[i];
					LevelScreen.achievementOrder[i] = LevelScreen.achievementOrder[i + 1];
					LevelScreen.achievementOrder[i + 1] = tmp;
					i = Math.max(-1, i - 2);
				}
			}

            // Clears the level screen's input and timers, then shows position 1.
            LevelScreen.heldKeys = 0;
            LevelScreen.repeatDelay = 0;
            LevelScreen.pressedKeys = 0;
			LevelScreen.leftArrowTime = 0;
			LevelScreen.rightArrowTime = 0;
            LevelScreen.ready = true;
            LevelScreen.elapsed = 0;

			LevelScreen.fontSmall = GameBoard.fontL;
			LevelScreen.fontLarge = GameBoard.fontM;
			LevelScreen.fontBold = GameBoard.fontS;
			LevelScreen.fontPlain = GameBoard.fontS;

            LevelScreen.showLevel(1);
            return;
        }
        case 8:
            HighScoreScreen.requestReload();
			return;
		case 9: {
			pendingFocusItem = currentPanel.getSelectedIndex();
			Config.mode = 2;
			return;
		}
		case 17:
		case 24:
			GameBoard.reset();
			return;
		case 18:
		case 30: {
			// Event 30 reads option 0 and event 18 option 1; a non-zero option turns sound on
			// before the settings are saved.
			final int item = event == 30 ? 0 : 1;
			setVolume(currentPanel.getOptionIndex(item) != 0);
			Screen.setCommand(65548, 1);
			saveSettings();
			return;
		}
		case 19:
		case 21:
		case 22:
		case 31:
		case 33:
		case 34:
		case 36:
			resetSaveData();
			return;
		case 20:
		case 32:
			saveSettings();
			return;
		case 29: {
			pendingFocusItem = -1;
			Config.mode = 2;
			return;
		}
		case 35: {
			// Reloads only when the chosen language differs from the current one, and then also
			// reloads the title image for the new language.
			languageIndex = currentPanel.getSelectedIndex();
			if (languageIndex != Screen.getLanguageIndex()) {
				midlet.reload(languageIndex);
				saveSettings();
				loadTitleImage();
				return;
			}
			break;
		}
		case 37:
			setVolume(true);
			return;
		case 38:
			setVolume(false);
			return;
		case 39: {
			// Unlike event 35, this reloads and saves even when the language is unchanged.
			languageIndex = currentPanel.getSelectedIndex();
			midlet.reload(languageIndex);
			saveSettings();
			return;
		}
		default:
			break;
		}
    }

	/**
	 * Returns the text for an item or soft key by screen, id and action.
	 */
	public final String getLabel(final int screen, int id, int action) {
        if (screen == 3) {
            // On screen 3, action 0 uses text 21 while specialMode is set.
            if (action == 0 && specialMode) {
                id = 21;
	    	}
		} else if (screen == 0) {
			// Screen 0 with action 0 uses the menu's link text, which may be null.
			if (action == 0) {
				return menu.getLinkText();
			}
		} else if ((id != -2 || (screen != 4 || action != 4) && (screen != 10 || action != 5)) && id == 53 && hasLinks) {
			final String pattern = Screen.getText(id);
			final String[] args = new String[] {Screen.getRegionCode()};
			return Screen.format(pattern, args);
		}
		String label;
        // Missing text stays null and empty text becomes null.
        if ((label = Screen.getText(id)) != null && (label.length() == 0)) {
            return null;
        }
        return label;
	}

	/**
	 * Command 2 syncs the sound toggle: on when the sound level is not 0, written to option 0 in
	 * state 4 and option 1 in state 10.
	 */
	public final void updateOption(int state, MenuList panel, int command) {
		switch (command) {
		case 2: {
			final int mode = Screen.getSoundLevel();
			int on;
			if (mode == 0) {
				on = 0;
			} else {
				on = 1;
			}
			switch (state) {
			case 4:
				panel.setOptionIndex(0, on);
				break;
			case 10:
				panel.setOptionIndex(1, on);
				return;
			default:
				break;
			}
			break;
        }
        default:
			break;
		}
	}

	public static boolean isSelectable(int id) {
		switch (id) {
		case 9: {
			// Id 9 cannot be selected when there is only one language.
			if (Screen.getLanguages().length == 1) {
				return false;
			}
			break;
		}
		default:
			break;
		}
        return true;
    }

	public static boolean hasAnyFlag(int typeA, int typeB) {
		// True if either type is 1.
		if ((typeB == 1) || (typeA == 1)) {
			return true;
		}
		return false;
	}

	public final int getCommandMode(int group) {
		switch (group) {
		// Group 0 answers 3 until the menu pieces are built and 0 afterwards.
		case 0:
			if (initialized) {
				return 0;
			}
			return 3;
		case 2:
			return 0;
		case 3:
			return 3;
		case 4:
			return 20;
		case 5:
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Performs one loading step of a group, selected by step.
	 */
	public final void enterState(int group, int step) {
		switch (group) {
		case 0: {
			if (!initialized) {
				if (step == 0) {
					// fallbackFont is assigned first so a failed load still leaves a usable font;
					// with no image, the loader is given a system font instead.
					highlightFont = fallbackFont;
					try {
						final Image splashImage = Screen.loadImage(65546);
						highlightFont = new BitmapFont(splashImage, Screen.openStream(65547),
								splashImage == null ? Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL) : null, 0xff0000, 0);
						return;
					} catch (IOException ex) {
						// keep the fallback font
						return;
					}
				}

				if (step == 1) {
					// The level-screen sprites are loaded only once and kept across entries.
					if (LevelScreen.sprites == null) {
						final int ids[] = {65607, 65612, 65611, 65613, 65614, 65615, 65608, 65617,
							65616, 65610, 65609, 65618, 65619};
						LevelScreen.sprites = FrameLoader.load(ids, false);
					}
					HighScoreScreen.loadSprites();
					FrameTables.initPanel();
					return;
				}
				if (step == 2) {
					FrameTables.initBoard();
					FrameTables.initDice();
					GameBoard.setLayout(false);
					// Eight menu pieces: the first four aim at (250,250), (750,250), (250,750) and
					// (750,750), and the rest wander around (500,500). initialized prevents a
					// rebuild until leaveState(0).
					menuDice = new PuzzleBoard[8];
					for (int i = 0; i < menuDice.length; i++) {
						menuDice[i] = new PuzzleBoard();
						menuDice[i].setup(0, false, 6, false, null);
						if (i < menuDice.length / 2) {
							final int x = 250 + ((i % 2) * 500);
							final int y = 250 + ((i / 2) * 500);
							menuDice[i].setGoal(true, x, y, false, true);
							menuDice[i].setGoal(true, x, y, true, false);
						}
						else {
							menuDice[i].startWandering();
							menuDice[i].setGoal(true, 500, 500, false, true);
							menuDice[i].setGoal(true, 500, 500, true, false);
						}
						menuDice[i].setFastSpeed();
					}
					initialized = true;
				}
			}
			break;
		}
        case 3: {
			if (step == 0) {
				// Menu screens are rebuilt here only when musicEnabled was set from
				// menu.handleKey(2).
				if (musicEnabled) {
					menu.buildScreens();
				}
				MenuPanel.loadSprites();
			}
			if (step == 2) {
				return;
			}
			break;
		}
		case 4: {
			if (step == 0) {
				logoSprite = new SequencePlayer(65558);
				return;
			}
			if (step == 1) {
				loadTitleImage();
				return;
			}
			if (step == 3) {
				FrameTables.initBoard();
				FrameTables.initCursor();
				FrameTables.initTiles();
				GameBoard.setLayout(true);
				// Piece ball goes to column ball % cols and row ball / cols, each row raised 10
				// units per column. In a 5x5 grid piece 7 aims at x = 2 * 200 + 100 = 500, y = 1 *
				// 200 + 100 - 20 = 280, with (500,500) as its other goal.
				titleDice = new PuzzleBoard[rows * cols];
				for (int ball = 0; ball < titleDice.length; ball++) {
					titleDice[ball] = new PuzzleBoard();
					titleDice[ball].setup(0, false, 6, false, null);
					final int i = ball % cols;
					final int j = ball / cols;
					titleDice[ball].setGoal(true, i * (1000 / cols) + 500 / cols, j * (1000 / rows) + 500 / rows - i * 10, true, false);
					titleDice[ball].setGoal(true, 500, 500, false, true);
				}
			}
			break;
		}
        default:
			break;
		}
	}

	/**
	 * Group 0 drops the highlight font and clears initialized so the next entry reloads; group 4
	 * releases the logo and the title pieces.
	 */
	public final void leaveState(int group) {
		switch (group) {
		case 0: {
			highlightFont = null;
			initialized = false;
            break;
		}
		case 4: {
			logoSprite.release();
			logoSprite = null;
			titleDice = null;
            return;
		}
        default:
            break;
		}
	}

	/**
	 * 100 for states 21, 22, 23, 26 and 34, 25 for state 38, and 0 for the rest.
	 */
	public static int getTimeout(int state) {
		switch (state) {
		case 21:
		case 22:
		case 23:
		case 26:
		case 34:
			return 100;
		case 38:
			return 25;
		default:
			return 0;
		}
	}

	/**
	 * Activating stops sound and resets currentMusic so the next panel event starts music again;
	 * deactivating resets the frame timing.
	 */
	public final void setActive(boolean active) {
		if (active) {
			Screen.stopSound();
			currentMusic = -1;
			MenuPanel.loadLines();
			return;
		}
		GameMidlet.instance.resetTiming();
	}

	/**
	 * Step 1 of states 21 and 26 rebuilds the menu, step 1 of 22 and 23 sets up the link pages,
	 * and step 2 of those saves settings.
	 */
	public final void onStateChange(int state, int step) {
		switch (state) {
		case 21:
		case 26: {
			if (step == 1) {
				menu.handleKey(4);
				menu.buildScreens();
				return;
			}
			break;
		}
		case 22:
		case 23: {
			if (step == 1) {
				final byte[] data = Screen.loadBytes(65554);
                final ByteArrayInputStream stream = new ByteArrayInputStream(data);
				final DataInputStream dis = new DataInputStream(stream);
				try {
					// The layout resource is a count byte followed by four ints per entry, stored
					// column-wise so layoutData[j] holds field j of every entry; a read error
					// leaves the remaining fields 0.
					final byte entryCount = dis.readByte();
					Puzzle.layoutData = new int[4][entryCount];
					for (int i = 0; i < entryCount; i++) {
						for (int j = 0; j < 4; j++) {
							Puzzle.layoutData[j][i] = dis.readInt();
						}
					}
					dis.close();
					stream.close();
				} catch (IOException e) {
				}

				Screen.addSoftKey(34, 240, null, 0);

				String[] links;
				final String linkList = Screen.getOption(5);
				if (linkList != null) {
					// the link list is separated by "!.!"
					int count = 0;
					int j;
					// Counts segments, one per start position, stopping after the last separator;
					// a!.!b gives 2, and a trailing separator adds no empty segment.
					for (int i = 0; i < linkList.length(); i = j + "!.!".length()) {
						count++;
						if ((j = linkList.indexOf("!.!", i)) == -1) {
							break;
						}
					}
					links = new String[count];
					int last = 0;
					final String language = Screen.getText(241);
					for (int i = 0; i < count; i++) {
						int next = linkList.indexOf("!.!", last);
						if (next == -1) {
							next = linkList.length();
						}
						// An empty segment, as between two adjacent separators, becomes nolink.
						if (last < next) {
							String link = linkList.substring(last, next);
							if ("none".equals(link)) {
								links[i] = null;
							} else if (!"nolink".equals(link)) {
								// Each real link gets aid, clk, car and lng parameters appended
								// when it does not already contain them.
								if (link.indexOf("aid=") == -1) {
									link = link + "&aid=APP_ID";
								}
								if (link.indexOf("clk=") == -1) {
									link = link + "&clk=0";
								}
								if (link.indexOf("car=") == -1) {
									link = link + "&car=" + Screen.getOption(2);
								}
								if (link.indexOf("lng") == -1) {
									link = link + "&lng=" + language;
								}
								links[i] = link;
							} else {
								links[i] = "nolink";
							}
						} else {
							links[i] = "nolink";
						}
						// A non-empty numbered property overrides entry i; after trimming, none or
						// a value equal to option 25 replaces it with null.
						String propertyLink = Screen.readProperty("DCHOC-GMG-" + i);
						if ((propertyLink != null) && (!propertyLink.equals(""))) {
							propertyLink = propertyLink.trim();
							if (propertyLink.equals("none")
									|| propertyLink.equals(Screen.getOption(25))) {
								propertyLink = null;
							}
							links[i] = propertyLink;
						}
						last = next + "!.!".length();
					}
				} else {
					// Without option 5 the list holds a single entry, none.
					links = new String[] {"none"};
				}
				Puzzle.setupMenu(Puzzle.layoutData[1], Puzzle.layoutData[3],
						Puzzle.layoutData[0], Puzzle.layoutData[2], links, 34, 5);
				return;
			}
			if (step == 2) {
				saveSettings();
				return;
			}
			break;
		}
		case 34:
		case 38: {
			GameBoard.enterState(step);
			break;
		}
		default:
			break;
        }
    }

	private void loadTitleImage() {
		titleImage = Screen.loadImage(65537);
    }

	/**
	 * On maps to sound level 3 and off to 0.
	 */
	private static void setVolume(boolean on) {
		int level;
		if (on) {
			level = 3;
		} else {
			level = 0;
		}
		Screen.setSoundLevel(level);
	}

    /**
     * Writes a four-byte settings record that the constructor reads back: byte 0 is the language,
     * -1 when none is chosen, and byte 3 the more-games flag, with bytes 1 and 2 left 0. It also
     * clears HighScoreScreen.softKeysAdded.
     */
    private void saveSettings() {
		byte buff[] = new byte[4];
		buff[0] = (byte) languageIndex;
		HighScoreScreen.softKeysAdded = false;
		buff[3] = moreGamesVisited ? (byte) 1 : (byte) 0;
		Screen.saveRecord("settings", buff, 1);
	}

    /**
     * Rewrites defaults for scores, dialog flags and 56 progress entries, then saves an empty
     * gamedata record.
     */
    private static void resetSaveData() {
        HighScoreScreen.resetScores();
        HighScoreScreen.saveScores();
        InfoDialog.flags = 0;
        Hud.progress = new int[56];
        Hud.init(2, true);
        Screen.saveRecord("gamedata", null, 1);
    }

    public final void skipNextKey() {
		ignoreNextKey = true;
    }

	/**
	 * Decides whether a menu entry is added, by state and entry index; pairs not listed are
	 * enabled.
	 */
	private boolean isMenuItemEnabled(int state, int entry) {
		switch (state) {
		case 0: {
			if (entry == 6) {
				return false;
			}
			if (entry == 2) {
				return false;
			}
			if (entry == 10) {
				// Entries 10 and 11 are alternatives: 10 before more games has been visited and 11
				// after, both only when option 5 exists.
				if ((hasMoreGames) && (!moreGamesVisited)) {
					return true;
				} else {
					return false;
				}
			}
			if (entry == 11) {
				if ((hasMoreGames) && (moreGamesVisited)) {
					return true;
				} else {
					return false;
				}
			}
			if (entry == 3) {
				return false;
			}
			if (entry == 0) {
				return menu.getLinkText() != null;
			}
			if (entry == 12) {
				return false;
			}
			if (entry == 4) {
				return false;
			}
			if (entry == 8) {
				return hasLinks;
			}
			break;
		}
		case 4: {
			if (entry == 0) {
                return true;
			}
			if (entry == 2) {
                return false;
			}
			if (entry == 1) {
                return false;
			}
			if (entry == 3) {
				return false;
			}
			if (entry == 5) {
				return Screen.getLanguages().length > 1;
			}
			if (entry == 4) {
				return false;
			}
			break;
		}
		case 10: {
			if (entry == 1) {
                return true;
			}
			if (entry == 3) {
                return false;
			}
			if (entry == 2) {
                return false;
			}
			if (entry == 4) {
                return false;
			}
			if (entry == 5) {
                return false;
			}
			break;
		}
        case 16: {
			if (entry == 4) {
                return false;
			}
			if (entry == 5) {
                return true;
			}
			if (entry == 2) {
                return true;
			}
			break;
        }
		default:
			break;
        }
		return true;
	}

	public final void buildList(int state, MenuList panel, int layout, int count, int align) {
		// Language states 8 and 9 ignore count and list every language, firing event 39 in state 8
		// and 35 in state 9.
		if ((state != 8) && (state != 9)) {
			panel.initItems(layout, count, align);
		} else {
			final String[][] languages = Screen.getLanguages();
			panel.initItems(layout, languages.length, align);
			final int event = state == 8 ? 39 : 35;
			for (int i = 0; i < languages.length; i++) {
				panel.setItem(i, 0, languages[i][0], (Image[]) null, event);
			}
		}
	}

	public static void addTextOption(MenuList panel, String label, SequencePlayer sprite,
			int align) {
		// A sprite, when given, replaces the text label.
		panel.setTitleSprite(sprite == null ? label : null, sprite, align);
	}

	public static void addImageOption(MenuList panel, String label, Image icon, int align) {
		// An image, when given, replaces the text label.
		panel.setTitle(icon == null ? label : null, icon, align);
	}

	public static void setDimensions(MenuList panel, int softKey, int slot) {
		panel.setSoftKey(softKey, slot);
	}

	public final void addOption(int state, MenuList panel, int subIndex, int type, String label,
			SequencePlayer sprite, Image[] images, int event) {
		// Disabled entries are skipped entirely, leaving their slot unset.
		if (isMenuItemEnabled(state, subIndex)) {
			if (sprite != null) {
				panel.setItemSprite(subIndex, type, label, sprite, event);
			} else {
				panel.setItem(subIndex, type, label, images, event);
			}
			if (state == 0) {
				boolean highlight = false;
				// This code runs only for enabled entries, so on the main menu entry 10 is
				// highlighted unless specialMode is set and entry 0 only when it is; highlighted
				// items get a frame timing list and highlightFont.
				if (subIndex == 10) {
					if (!(isMenuItemEnabled(0, 10) && specialMode)) {
						highlight = true;
					}
				}
				else {
					if ((subIndex == 0) && (specialMode)) {
						highlight = true;
					}
				}
				if (highlight) {
					panel.setItemFrames(subIndex, new int[] {
						300, 300, 300, 300, 1000, 300
					});
					panel.setItemFont(subIndex, highlightFont);
				}
			}
		}
	}

	public final void addPairOption(final int state, final MenuList panel, final int subIndex, final String label, final SequencePlayer sprite, final Image[] images, final String[] options, final SequencePlayer optionSprite, final Image[] optionImages, final int event) {
		if (isMenuItemEnabled(state, subIndex)) {
			// Either sprite switches the whole entry to the sprite form.
			if ((sprite != null) || (optionSprite != null)) {
				panel.setOptionSprite(subIndex, label, sprite, options, optionSprite, event);
				return;
			}
			panel.setOption(subIndex, label, images, options, optionImages, event);
		}
	}

	public static void setSelected(MenuList panel, int style) {
		panel.setStyle(style);
	}

	public final void layoutPanel(MenuList panel) {
		int menuWidth = Screen.getWidth();
		int menuHeight = Screen.getHeight();
		int menuX = 0;
		int menuY = 0;
		// Styles 4 and 5 are sized to their content and centred in the area above the soft-key
		// bar; other styles fill the screen.
		final boolean modal = (panel.getStyle() == 4) || (panel.getStyle() == 5);
		if (modal) {
			final int screenWidth = Screen.getWidth();
			final int availableHeight = Screen.getHeight() - Screen.getBarHeight();
			menuWidth = panel.measureWidth(screenWidth);
			menuHeight = panel.measureHeight(menuWidth, availableHeight);
			menuX = (screenWidth - menuWidth) >> 1;
			menuY = (availableHeight - menuHeight) >> 1;
		}
		panel.setAnchor(menuX, menuY, menuWidth, menuHeight);
	}

	public static boolean isStateSelectable(int id) {
		switch (id) {
		// States 7, 8, 19 and 20 are not selectable.
		case 7:
		case 8:
		case 19:
		case 20:
			return false;
        default:
            return true;
		}
	}

	public static void paintOverlay(Graphics g, int percent) {
		MenuPanel.paint(g, percent);
	}
}
