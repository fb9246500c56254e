import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {

	private DCDice			    scene;
	private SequencePlayer		mainScreen;
	private PuzzleBoard[]		balls;
	private int rows 				= 5;
	private int cols 				= 5;
	private int elapsedTime;
	private boolean				boardFull;
	private Image				titleImage;
	private boolean				exitRequested;
	private MenuList			currentPanel;
	private boolean				resetRequested;
	private int					lastInput				= -1;
	private boolean				pendingLoad;
	private boolean				vibrateOn;
	private int					lastScreen;
	private int					languageIndex			= -1;
	// key sequence that unlocks the hint panel
	private static final int[]	keyCodeSequence			= {
		55, 54, 50, 55, 52, 50, 52, 51, 50, 56
	};
	private boolean				introShown;
	private int[]				keyHistory;
	private int					keyCount;
	private MenuList			hintPanel;
	private int					hintTimer;
	private boolean				hasLinks;
	private boolean				hasLinkConfig;
	private boolean				specialMode				= false;
	private MenuController		menu;
	private boolean				backKeyHeld;
	private boolean				musicEnabled;
	private boolean				ignoreNextKey;
	private BitmapFont			splashScreen;
	private BitmapFont			fallbackSplash;
	private boolean				initialized;
	private static int			pendingPanelId			= -1;
	public static int			lastKeyCode;
	private static PuzzleBoard[]particles;
	private static int			animTime;

    public RaceGame(DCDice game, BitmapFont headingFont, BitmapFont buttonFont, BitmapFont bodyFont, BitmapFont splashFont) {
		scene = game;
		GameBoard.setFonts(headingFont, buttonFont, bodyFont, splashFont);
		fallbackSplash = splashFont;
		hasLinkConfig = Screen.getOption(5) != null;
		hasLinks = Screen.getOption(23) != null;
		menu = Screen.getMenu();
		specialMode = menu.getScreenCount() == 4;
		musicEnabled = menu.handleKey(2);
		try {
			new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 0xffffffff);
	    } catch (IOException ioe) {
		}
		final byte[] records = Screen.loadRecord("gamedata");
		if (records != null) {
			try {
				final ByteArrayInputStream volumedis = new ByteArrayInputStream(records);
				new DataInputStream(volumedis).read();
			}
			catch (Exception e) {
				resetSaveData();
			}
		}
		lastInput = -1;
		if (Screen.getOption(7) != null) {
			languageIndex = Screen.getLanguageIndex();
		} else {
			if (Screen.getLanguages().length == 1) {
				languageIndex = 0;
			}
		}

		final byte[] savedSettings = Screen.loadRecord("settings");
		if (savedSettings != null) {
			languageIndex = savedSettings[0];
			if ((languageIndex < 0) || (languageIndex >= Screen.getLanguages().length)) {
				languageIndex = 0;
			}
			scene.reload(languageIndex);
			vibrateOn = savedSettings[3] == 1;
		}

        if (!HighScoreScreen.loadScores()) {
			HighScoreScreen.loadStrings();
            HighScoreScreen.resetScores();
            HighScoreScreen.saveScores();
	    }
        if (!Hud.isReady()) {
            Hud.init(2, true);
			Hud.progress = new int[56];
	    }
        FrameLoader.load();
	}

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

	public final void markDirty() {
		resetRequested = true;
		lastInput = -1;
	}

	public final int handleKey(int key, int delta) {
		lastKeyCode = key;
		if ((!backKeyHeld) || (key != 27)) {
			GameMidlet.skipTimer = true;
		}
		if (ignoreNextKey) {
			ignoreNextKey = false;
			return 0;
		}
		if (resetRequested) {
			resetRequested = false;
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
				if (particles != null) {
					for (int i = 0; i < particles.length; i++) {
						particles[i].update(delta, true, true, false);
					}
					animTime = (animTime + delta) % 60000;
				}
				break;
			}
			case 19:
			case 36:
			case 37:
				if (!exitRequested && !mainScreen.isFinished()) {
					mainScreen.advance(delta);
					break;
				}
				exitRequested = false;
				MenuPanel.panelShown = true;
				return -2;
			case 20: {
				if (exitRequested) {
					return -2;
				}
				if (balls != null) {
					elapsedTime += delta;
					int count = 0;
					int ballsInIntro = 0;

					for (int ball = 0; ball < balls.length; ball++) {
						balls[ball].update(delta, true, true, true);
						if (balls[ball].isMoving()) {
							elapsedTime = 0;
						}
						if (!balls[ball].isStarted()) {
							count++;
							ballsInIntro++;
						} else if (!balls[ball].isIntroDone()) {
							ballsInIntro++;
						}
					}
					if (count >= (cols * rows)) {
						boardFull = true;
					} else {
						boardFull = false;
					}
					if ((elapsedTime >= 250) && (count > 0)) {
						boolean searching = true;
						while (searching) {
							final int idx = FrameLoader.random(cols * rows);
							if (!balls[idx].isStarted()) {
								balls[idx].startIntro(false, 100);
								elapsedTime = 150;
								searching = false;
							}
						}
						break;
					}
					if ((elapsedTime >= 2000) && (ballsInIntro <= 0)) {
						exitRequested = true;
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
				if (Puzzle.links.length == 0) {
					nextState = 2;
				} else {
					MenuList panel = null;
					if (Puzzle.pageIndex >= 0) {
						panel = Puzzle.pages[Puzzle.pageIndex];
					} else if (Puzzle.pageIndex == -1) {
						panel = Puzzle.noOpenPage;
					} else if (Puzzle.pageIndex == -2) {
						panel = Puzzle.noLinkPage;
					}
					if ((Puzzle.activePage != null) && (Puzzle.activePage == panel)) {
						final int[] eventData = Puzzle.activePage.tick(delta);
						if (eventData != null) {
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
					pendingLoad = nextState == 1;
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
				int nextState;
				if ((nextState = GameBoard.update(delta)) == 11) {
					return 11;
				}
				if (nextState == 13) {
					return 13;
				}
				if (nextState == 15) {
					return nextState;
				}
				if (nextState == 16) {
					return nextState;
				}
				if (nextState == 14) {
					if (introShown) {
						Hud.setVisible(false);
					} else {
						Hud.setVisible(true);
					}
					HighScoreScreen.requestReload();
					return 14;
				}
				break;
			}
			case 38:
				if (!GameBoard.isStarted()) {
					return 10;
				}
				break;
			case 39:
				if (InfoDialog.visible) {
					Screen.clearCommands();
					Screen.setCommand(1, 0);
					InfoDialog.visible = false;
				}
				InfoDialog.form.tick(delta);
				InfoDialog.selected += delta;
				if ((InfoDialog.scroll & 0x1) != 0) {
					return 24;
				}
				return -1;
			case 40:
				return HighScoreScreen.update(delta);
            case 41: {
				if (LevelScreen.ready) {
					Screen.clearCommands();
					Screen.setCommand(5, 0);
				}
				if (LevelScreen.dialog != null) {
					LevelScreen.dialog.tick(delta);
				}
				if ((LevelScreen.screenHeight & 0x2) != 0) {
					return 27;
				}
				if ((((LevelScreen.screenHeight & 0x20) != 0) && LevelScreen.selected <= 0) || (LevelScreen.screenWidth & 0x20) != 0) {
					int level = (LevelScreen.lastIndex + 1) % 57;
					if (level == 0) {
						level = 1;
					}
					LevelScreen.showLevel(level);
					LevelScreen.selected = 250;
					LevelScreen.offsetY = 250;
				} else if ((((LevelScreen.screenHeight & 0x10) != 0) && LevelScreen.selected <= 0) || (LevelScreen.screenWidth & 0x10) != 0) {
					int level = (LevelScreen.lastIndex - 1 + 57) % 57;
					if (level == 0) {
						level = 56;
					}
					LevelScreen.showLevel(level);
					LevelScreen.selected = 250;
					LevelScreen.offsetX = 250;
				}
				LevelScreen.screenWidth = 0;
				if (LevelScreen.selected > 0) {
					LevelScreen.selected -= delta;
				}
				if (LevelScreen.offsetX > 0) {
					LevelScreen.offsetX -= delta;
				}
				if (LevelScreen.offsetY > 0) {
					LevelScreen.offsetY -= delta;
				}
				LevelScreen.counter += delta;
				return -1;
			}
            case 42:
                return HighScoreScreen.updateTables(delta);
			default:
				break;
        }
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

	public final void render(int state, Graphics g) {
		int i, j;

		switch (state) {
        case 19: {
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
			mainScreen.paint(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
			return;
		}
        case 20: {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            g.drawImage(titleImage, Screen.getWidth() >> 1, Screen.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if (balls != null) {
                if (boardFull) {
					g.setColor(0x00FFFFFF);
					g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
				}
                for (i = 0; i < balls.length; i++) {
                    balls[i].paint(g, 0, 0);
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
				int Tx = 0;
				if (Puzzle.pageCount > 1) {
					Tx = Puzzle.arrowRight.getWidth() + 5;
				}
				Puzzle.activePage.paint(g, Tx, 0);
				if ((Puzzle.activeIndex > -1) && (Puzzle.pageCount > 1)) {
					final int changemenuoffset = (Puzzle.elapsed / 120) % 5;
					g.drawImage(Puzzle.arrowLeft, 5 - changemenuoffset, Screen.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					g.drawImage(Puzzle.arrowRight, Screen.getWidth() - 5 + changemenuoffset, Screen.getHeight() / 2,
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
			if ((InfoDialog.mode == 16) || (InfoDialog.mode == 32) || (InfoDialog.mode == 64)) {
				InfoDialog.form.setSpriteFrame(InfoDialog.selected);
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
			for (i = 0; i < LevelScreen.lines.length; i++) {
				LevelScreen.fontSmall.drawString(g, LevelScreen.lines[i], paintScreenWidth / 2, paintY, Graphics.TOP | Graphics.HCENTER);
				paintY += 1 + LevelScreen.fontSmall.getHeight();
			}
			int paintX = (Screen.getWidth() - (56 * LevelScreen.sprites[3].getMaxX() + LevelScreen.sprites[1].getMaxX() + LevelScreen.sprites[2].getMaxX())) / 2;
			paintX += LevelScreen.sprites[1].getMaxX();
			LevelScreen.sprites[1].paint(g, paintX, paintY);
			for (i = 0; i < 56; i++) {
				int tmp = Math.min(99, Hud.getScore(LevelScreen.levelScores[i]));
				LevelScreen.sprites[3].seek(LevelScreen.sprites[3].getHeight() * tmp / 100);
				LevelScreen.sprites[3].paint(g, paintX, paintY);
				if (i == LevelScreen.lastIndex - 1) {
					LevelScreen.sprites[4].seek(LevelScreen.counter % LevelScreen.sprites[4].getHeight());
					LevelScreen.sprites[4].paint(g, paintX, paintY);
				}
				paintX += LevelScreen.sprites[3].getMaxX();
			}
			LevelScreen.sprites[2].paint(g, paintX, paintY);
			paintY += 5 * LevelScreen.sprites[3].getMaxY() / 4;
			LevelScreen.dialog.paint(g, ((Screen.getWidth() - LevelScreen.dialog.getWidth2()) / 2) - 4, paintY);
			paintY += LevelScreen.dialog.getHeight2() + (LevelScreen.fontBold.getHeight() / 3);
			int level = LevelScreen.levelScores[LevelScreen.lastIndex - 1];
			for (i = 0; i < LevelScreen.messages.length; i++) {
				LevelScreen.fontPlain.drawString(g, LevelScreen.messages[i], paintScreenWidth / 2, paintY, Graphics.TOP | Graphics.HCENTER);
				paintY += 1 + LevelScreen.fontPlain.getHeight();
			}
			paintY += 2 * LevelScreen.sprites[7].getMaxY() / 3;
			i = 2 * (paintScreenWidth / LevelScreen.sprites[7].getMaxX()) / 3;
			int gaugeWidth = i * LevelScreen.sprites[7].getMaxX() + LevelScreen.sprites[5].getMaxX() + LevelScreen.sprites[6].getMaxX();
			paintX = (paintScreenWidth - gaugeWidth) / 2 + LevelScreen.sprites[5].getMaxX();
			for (j = 0; j < i; j++) {
				LevelScreen.sprites[7].paint(g, paintX + (LevelScreen.sprites[7].getMaxX() * j), paintY);
			}
			LevelScreen.sprites[5].paint(g, paintX, paintY);
			LevelScreen.sprites[6].paint(g, paintX + (LevelScreen.sprites[7].getMaxX() * i), paintY);
			SequenceFrame pd = LevelScreen.sprites[8].getFrame(0);
			int tmp = pd.x;
			int l = (gaugeWidth - (tmp << 1)) * Hud.getScore(level) / 100;
			g.setClip(paintX - LevelScreen.sprites[5].getMaxX() + tmp, 0, l, Screen.getHeight());
			for (int k = 0; k < i; k++) {
				LevelScreen.sprites[10].paint(g, paintX + (LevelScreen.sprites[10].getMaxX() * k), paintY);
			}
			LevelScreen.sprites[8].paint(g, paintX, paintY);
			LevelScreen.sprites[9].paint(g, paintX + (LevelScreen.sprites[10].getMaxX() * i), paintY);
			g.setClip(0, 0, paintScreenWidth, Screen.getHeight());

			int _x4 = Screen.getWidth();
			int _y4 = Screen.getHeight();
			int _x1 = LevelScreen.sprites[11].getMinX();
			int _x2 = _x4 - LevelScreen.sprites[12].getMaxX() + LevelScreen.sprites[12].getMinX();
			if (LevelScreen.offsetX > 0) {
				LevelScreen.sprites[11].seek(LevelScreen.offsetX
						% LevelScreen.sprites[11].getHeight());
			} else {
				LevelScreen.sprites[11].seek(0);
			}
			if (LevelScreen.offsetY > 0) {
				LevelScreen.sprites[12].seek(LevelScreen.offsetY
						% LevelScreen.sprites[12].getHeight());
			} else {
				LevelScreen.sprites[12].seek(0);
			}
			LevelScreen.sprites[11].paint(g, _x1, _y4 / 2);
			LevelScreen.sprites[12].paint(g, _x2, _y4 / 2);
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

	public final void onPanelEvent(int event, int intent, MenuList ml) {
		switch (intent) {
        case 0:
        case 37: {
			backKeyHeld = false;
            if (event == 23) {
				ml.focusItem(11);
                break;
			}
            if (pendingPanelId != -1) {
                pendingPanelId = -1;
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
			if (pendingPanelId != -1) {
				ml.focusItem(pendingPanelId);
				pendingPanelId = -1;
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
		if (event == 4) {
			saveSettings();
		}
		lastScreen = event;
        if ((!pendingLoad) || (event != 23)) {
            if ((!pendingLoad) || ((intent != 23) && (lastScreen != 23))) {
                if (Screen.hasKeyboard() && (lastInput == -1)) {
                    Screen.clearCommand();
                }
                int requestedCommand = -1;
                switch (intent) {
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
                    requestedCommand = 65549;
                    break;
                case 20:
                    requestedCommand = 65549;
                    break;
                case 27:
                case 39: {
					if (Config.mode == 0) {
						requestedCommand = 65550;
						break;
					}
					requestedCommand = 65551;
					break;
				}
                default:
                    break;
                }
                if (requestedCommand == -1) {
                    Screen.clearCommand();
                } else if (requestedCommand != lastInput) {
                    Screen.setCommand(requestedCommand, -1);
                }
                lastInput = requestedCommand;
            }
        }
		currentPanel = ml;
	}

	public static void setSpritesState(boolean isSplash, boolean isTitle, boolean isIntro) {
		if (particles == null) {
			return;
		}
		for (int i = 0; i < particles.length; i++) {
			if (isSplash) {
				particles[i].turnA(false);
			}
			else if (isIntro) {
				particles[i].turnB(false);
			}
		}
	}

	public final void handleInputEvent(int screen, int keyEvent, int action) {
		final int keyCode = Screen.mapKey(keyEvent);
		boolean triggerAction = false;
		if (((action == 0) && (keyCode == Canvas.KEY_NUM5))
				|| ((action == 3) && (Screen.getKeyType(keyEvent) == 0))) {
			triggerAction = true;
		}

		switch (screen) {
        case 0: {
			if ((action == 0) && (Screen.getOption(16) != null)) {
				if (keyHistory == null) {
					keyHistory = new int[keyCodeSequence.length];
				}
				keyHistory[keyCount % keyCodeSequence.length] = keyCode;
				boolean mismatch = false;
				for (int i = 0; (i < keyCodeSequence.length) && !mismatch; i++) {
					if (keyHistory[(keyCount + i + 1) % keyCodeSequence.length] != keyCodeSequence[i]) {
						mismatch = true;
					}
				}
				if (!mismatch) {
					introShown = true;
					GameBoard.enableKeys();
					buildHintPanel();
				}
				keyCount++;
			}
            break;
		}
        case 8: {
			if ((action == 0) && ((keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM8))) {
				final int selectedLanguage = currentPanel.getSelectedIndex();
				Screen.launchUrl(Screen.getLanguages()[selectedLanguage][1]);
				return;
			}
			break;
		}
        case 19:
        case 20: {
			if (triggerAction) {
				exitRequested = true;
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
			if (action == 3) {
				if (keyEvent == 1) {
					InfoDialog.scroll |= 0x1;
				}
				if (keyEvent == 5) {
					InfoDialog.scroll |= 0x2;
				}
			}
			if (action == 0) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					InfoDialog.scroll = 0x4;
					break;
				case Canvas.KEY_NUM4:
					InfoDialog.scroll = 0x10;
					break;
				case Canvas.KEY_NUM5:
					InfoDialog.scroll = 0x1;
					break;
				case Canvas.KEY_NUM6:
					InfoDialog.scroll = 0x20;
					break;
				case Canvas.KEY_NUM8:
					InfoDialog.scroll = 0x8;
					break;
				default:
					break;
				}
				return;
			}
			if (action == 1) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					InfoDialog.scroll &= ~0x4;
					break;
				case Canvas.KEY_NUM4:
					InfoDialog.scroll &= ~0x10;
					break;
				case Canvas.KEY_NUM6:
					InfoDialog.scroll &= ~0x20;
					break;
				case Canvas.KEY_NUM8:
					InfoDialog.scroll &= ~0x8;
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
			if (action == 3) {
				if (keyEvent == 5) {
					LevelScreen.screenHeight |= 0x2;
				}
				if (keyEvent == 1) {
					LevelScreen.screenHeight |= 0x1;
				}
			}
			if (LevelScreen.dialog != null) {
				LevelScreen.dialog.handleKey(keyEvent, action);
			}
			if (action == 0) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					LevelScreen.screenHeight = 0x4;
					break;
				case Canvas.KEY_NUM4:
					LevelScreen.screenHeight = 0x10;
					LevelScreen.screenWidth = 0x10;
					LevelScreen.selected = 0;
					break;
				case Canvas.KEY_NUM5:
					LevelScreen.screenHeight = 0x1;
					break;
				case Canvas.KEY_NUM6:
					LevelScreen.screenHeight = 0x20;
					LevelScreen.screenWidth = 0x20;
					LevelScreen.selected = 0;
					break;
				case Canvas.KEY_NUM8:
					LevelScreen.screenHeight = 0x8;
					break;
				default:
					break;
				}
				if (keyEvent == Canvas.KEY_NUM1) {
					Hud.resetHud();
					return;
				}
			} else if (action == 1) {
				switch (Screen.mapKey(keyEvent)) {
				case Canvas.KEY_NUM2:
					LevelScreen.screenHeight &= ~0x4;
					break;
				case Canvas.KEY_NUM4:
					LevelScreen.screenHeight &= ~0x10;
					break;
				case Canvas.KEY_NUM6:
					LevelScreen.screenHeight &= ~0x20;
					break;
				case Canvas.KEY_NUM8:
					LevelScreen.screenHeight &= ~0x8;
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
			final boolean flag = !InfoDialog.hasFlag(1);
			InfoDialog.setFlag(1);
			return flag;
		}
		default:
			return false;
        }
	}

	public final void paintPanel(int state, Graphics g, MenuList ml) {
		drawGameLayer(g, state);
		if (state == 0) {
			final int height = Screen.getHeight();
			final int width = Screen.getWidth();
			final int menuTop = Screen.getBarHeight();
			final int menuBottom = 0;
			final int itemSize = FrameTables.panelSet[0].getMaxY() + 1;
			final int titleGap = ((height - menuTop - menuBottom - (itemSize * 3) - titleImage
					.getHeight()) / 5);
			final int titleY = titleGap + titleImage.getHeight() + (titleGap << 1)
					- (itemSize / 2);
			final int boxTop = titleGap + titleImage.getHeight() + (titleGap << 1);
			final int boxBottom = boxTop + (itemSize * 3);
			final int detailY = boxBottom + (itemSize / 2);
			g.drawImage(titleImage, width / 2, titleGap, Graphics.TOP | Graphics.HCENTER);
			final int selected = ml.getSelectedIndex();
			g.setClip(0, boxTop, width, boxBottom - boxTop);
			if (ml.downKeyCooldown > 0) {
				String label = ml.itemWrappedLines[ml.nextSelectableIndex(ml.nextSelectableIndex(selected))][0];
				int rowY = boxTop + (itemSize * 3) - ((itemSize * ml.downKeyCooldown) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.nextSelectableIndex(selected)][0];
				rowY = boxTop + (itemSize << 1) - ((itemSize * ml.downKeyCooldown) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.prevSelectableIndex(selected)][0];
				rowY = boxTop + 0 - ((itemSize * ml.downKeyCooldown) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				HudState.drawBanner(g, ml.itemWrappedLines[selected][0], boxTop + itemSize - ((itemSize * ml.downKeyCooldown) / 175), GameBoard.fontH, animTime);
			} else if (ml.upKeyCooldown > 0) {
				String label = ml.itemWrappedLines[ml.prevSelectableIndex(ml.prevSelectableIndex(selected))][0];
				int rowY = boxTop - (itemSize) + ((itemSize * ml.upKeyCooldown) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.nextSelectableIndex(selected)][0];
				rowY = boxTop + (itemSize << 1) + ((itemSize * ml.upKeyCooldown) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				label = ml.itemWrappedLines[ml.prevSelectableIndex(selected)][0];
				rowY = boxTop + 0 + ((itemSize * ml.upKeyCooldown) / 175);
				GameBoard.fontL.drawString(g, label, width / 2, rowY, Graphics.TOP | Graphics.HCENTER);

				HudState.drawBanner(g, ml.itemWrappedLines[selected][0], boxTop + itemSize + ((itemSize * ml.upKeyCooldown) / 175), GameBoard.fontH, animTime);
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
			MenuList.paintIndicator(g, width / 2, titleY, 0, Math.max(0, 175 - ml.downKeyCooldown));
			MenuList.paintIndicator(g, width / 2, detailY, 1, Math.max(0, 175 - ml.upKeyCooldown));
		} else {
			ml.paintAtAnchor(g);
		}
		if ((state == 0) && (hintPanel != null)) {
			hintPanel.paintAtAnchor(g);
		}
	}

	private static void drawGameLayer(final Graphics g, final int state) {
		boolean bgPaintingState;
		bgPaintingState = ((state != 0)
				&& (state != 6) && (state != 9) && (state != 12)
				&& (state != 4) && (state != 16)
				&& (state != 2) && (state != 11) && (state != 10)
				&& (state != 18) && (state != 6));

		if (bgPaintingState) {
			paintBackground(g);
			return;
		}
		GameBoard.paintBackdrop(g, (animTime / 10000));
		Screen.getHudLayer().paint(g);
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				// only the second half of the particles is drawn here
				if (i >= (particles.length / 2)) {
					particles[i].paint(g, 0, 0);
				}
			}
		}
	}

	public static void paintBackground(final Graphics g) {
		final int w = Screen.getWidth();
		final int h = Screen.getHeight();
		MenuList.drawGradient(g, 0, 0, w, (h * 2) / 3, 0xE9E9E9, 0xC5C5C5, 3);
		MenuList.drawGradient(g, 0, (h * 2) / 3, w, h / 3 + 3, 0xC5C5C5, 0xD0D0D0, 3);
	}

	public final void onCommand(int intent) {
		switch (intent) {
		case 2: {
			introShown = true;
			GameBoard.enableKeys();
			buildHintPanel();
			return;
		}
		case 3:
			vibrateOn = true;
			break;
		case 5: {
			pendingPanelId = currentPanel.getSelectedIndex();
			Config.mode = 1;
			return;
		}
		case 6: {
			pendingPanelId = currentPanel.getSelectedIndex();
			Config.mode = 0;
			return;
		}
		case 7: {
			LevelScreen.currentValue = 0;
			LevelScreen.levelScores = new int[56];
			for (int i = 0; i < LevelScreen.levelScores.length; i++) {
				LevelScreen.levelScores[i] = i;
			}
			for (int i = 0; i < LevelScreen.levelScores.length - 1; i++) {
				if (Hud.getScore(LevelScreen.levelScores[i]) < Hud.getScore(LevelScreen.levelScores[i + 1])) {
					int tmp;
					tmp = LevelScreen.levelScores[i];
					LevelScreen.levelScores[i] = LevelScreen.levelScores[i + 1];
					LevelScreen.levelScores[i + 1] = tmp;
					i = Math.max(-1, i - 2);
				}
			}

            LevelScreen.screenHeight = 0;
            LevelScreen.selected = 0;
            LevelScreen.screenWidth = 0;
			LevelScreen.offsetX = 0;
			LevelScreen.offsetY = 0;
            LevelScreen.ready = true;
            LevelScreen.counter = 0;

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
			pendingPanelId = currentPanel.getSelectedIndex();
			Config.mode = 2;
			return;
		}
		case 17:
		case 24:
			GameBoard.reset();
			return;
		case 18:
		case 30: {
			final int button_index = intent == 30 ? 0 : 1;
			setVolume(currentPanel.getOptionIndex(button_index) != 0);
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
			pendingPanelId = -1;
			Config.mode = 2;
			return;
		}
		case 35: {
			languageIndex = currentPanel.getSelectedIndex();
			if (languageIndex != Screen.getLanguageIndex()) {
				scene.reload(languageIndex);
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
			languageIndex = currentPanel.getSelectedIndex();
			scene.reload(languageIndex);
			saveSettings();
			return;
		}
		default:
			break;
		}
    }

	public final String getLabel(final int screen, int id, int action) {
        if (screen == 3) {
            if (action == 0 && specialMode) {
                id = 21;
	    	}
		} else if (screen == 0) {
			if (action == 0) {
				return menu.getLinkText();
			}
		} else if ((id != -2 || (screen != 4 || action != 4) && (screen != 10 || action != 5)) && id == 53 && hasLinks) {
			final String pattern = Screen.getText(id);
			final String[] args = new String[] {Screen.getRegionCode()};
			return Screen.format(pattern, args);
		}
		String label;
        if ((label = Screen.getText(id)) != null && (label.length() == 0)) {
            return null;
        }
        return label;
	}

	public final void updateOption(int screen, MenuList panel, int command) {
		switch (command) {
		case 2: {
			final int mode = Screen.getVibrateMode();
			int on;
			if (mode == 0) {
				on = 0;
			} else {
				on = 1;
			}
			switch (screen) {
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
		if ((typeB == 1) || (typeA == 1)) {
			return true;
		}
		return false;
	}

	public final int getCommandMode(int screen) {
		switch (screen) {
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

	public final void enterState(int screen, int param) {
		switch (screen) {
		case 0: {
			if (!initialized) {
				if (param == 0) {
					splashScreen = fallbackSplash;
					try {
						final Image splashImage = Screen.loadImage(65546);
						splashScreen = new BitmapFont(splashImage, Screen.openStream(65547),
								splashImage == null ? Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL) : null, 0xff0000, 0);
						return;
					} catch (IOException ex) {
						// keep the fallback font
						return;
					}
				}

				if (param == 1) {
					if (LevelScreen.sprites == null) {
						final int list[] = {65607, 65612, 65611, 65613, 65614, 65615, 65608, 65617,
							65616, 65610, 65609, 65618, 65619};
						LevelScreen.sprites = FrameLoader.load(list, false);
					}
					HighScoreScreen.loadSprites();
					FrameTables.initPanel();
					return;
				}
				if (param == 2) {
					FrameTables.initBoard();
					FrameTables.initDice();
					GameBoard.setLayout(false);
					particles = new PuzzleBoard[8];
					for (int i = 0; i < particles.length; i++) {
						particles[i] = new PuzzleBoard();
						particles[i].setup(0, false, 6, false, null);
						if (i < particles.length / 2) {
							final int t = 250 + ((i % 2) * 500);
							final int t2 = 250 + ((i / 2) * 500);
							particles[i].setGoal(true, t, t2, false, true);
							particles[i].setGoal(true, t, t2, true, false);
						}
						else {
							particles[i].requestSolve();
							particles[i].setGoal(true, 500, 500, false, true);
							particles[i].setGoal(true, 500, 500, true, false);
						}
						particles[i].setFastSpeed();
					}
					initialized = true;
				}
			}
			break;
		}
        case 3: {
			if (param == 0) {
				if (musicEnabled) {
					menu.buildScreens();
				}
				MenuPanel.loadSprites();
			}
			if (param == 2) {
				return;
			}
			break;
		}
		case 4: {
			if (param == 0) {
				mainScreen = new SequencePlayer(65558);
				return;
			}
			if (param == 1) {
				loadTitleImage();
				return;
			}
			if (param == 3) {
				FrameTables.initBoard();
				FrameTables.initCursor();
				FrameTables.initTiles();
				GameBoard.setLayout(true);
				balls = new PuzzleBoard[rows * cols];
				for (int ball = 0; ball < balls.length; ball++) {
					balls[ball] = new PuzzleBoard();
					balls[ball].setup(0, false, 6, false, null);
					final int i = ball % cols;
					final int j = ball / cols;
					balls[ball].setGoal(true, i * (1000 / cols) + 500 / cols, j * (1000 / rows) + 500 / rows - i * 10, true, false);
					balls[ball].setGoal(true, 500, 500, false, true);
				}
			}
			break;
		}
        default:
			break;
		}
	}

	public final void leaveState(int screen) {
		switch (screen) {
		case 0: {
			splashScreen = null;
			initialized = false;
            break;
		}
		case 4: {
			mainScreen.release();
			mainScreen = null;
			balls = null;
            return;
		}
        default:
            break;
		}
	}

	public static int getTimeout(int screen) {
		switch (screen) {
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

	public final void setActive(boolean active) {
		if (active) {
			Screen.clearCommand();
			lastInput = -1;
			MenuPanel.loadLines();
			return;
		}
		GameMidlet.instance.resetTiming();
	}

	public final void onStateChange(int screen, int intent) {
		switch (screen) {
		case 21:
		case 26: {
			if (intent == 1) {
				menu.handleKey(4);
				menu.buildScreens();
				return;
			}
			break;
		}
		case 22:
		case 23: {
			if (intent == 1) {
				final byte[] stream_data = Screen.loadBytes(65554);
                final ByteArrayInputStream stream = new ByteArrayInputStream(stream_data);
				final DataInputStream dis = new DataInputStream(stream);
				try {
					final byte stored = dis.readByte();
					Puzzle.layoutData = new int[4][stored];
					for (int i = 0; i < stored; i++) {
						for (int j = 0; j < 4; j++) {
							Puzzle.layoutData[j][i] = dis.readInt();
						}
					}
					dis.close();
					stream.close();
				} catch (IOException e) {
				}

				Screen.addEntry(34, 240, null, 0);

				String[] links;
				final String gms = Screen.getOption(5);
				if (gms != null) {
					// the link list is separated by "!.!"
					int count = 0;
					int j;
					for (int i = 0; i < gms.length(); i = j + "!.!".length()) {
						count++;
						if ((j = gms.indexOf("!.!", i)) == -1) {
							break;
						}
					}
					links = new String[count];
					int last = 0;
					final String language = Screen.getText(241);
					for (int i = 0; i < count; i++) {
						int next = gms.indexOf("!.!", last);
						if (next == -1) {
							next = gms.length();
						}
						if (last < next) {
							String link = gms.substring(last, next);
							if ("none".equals(link)) {
								links[i] = null;
							} else if (!"nolink".equals(link)) {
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
						String jobLink = Screen.readProperty("DCHOC-GMG-" + i);
						if ((jobLink != null) && (!jobLink.equals(""))) {
							jobLink = jobLink.trim();
							if (jobLink.equals("none")
									|| jobLink.equals(Screen.getOption(25))) {
								jobLink = null;
							}
							links[i] = jobLink;
						}
						last = next + "!.!".length();
					}
				} else {
					links = new String[] {"none"};
				}
				Puzzle.setupMenu(Puzzle.layoutData[1], Puzzle.layoutData[3],
						Puzzle.layoutData[0], Puzzle.layoutData[2], links, 34, 5);
				return;
			}
			if (intent == 2) {
				saveSettings();
				return;
			}
			break;
		}
		case 34:
		case 38: {
			GameBoard.enterState(intent);
			break;
		}
		default:
			break;
        }
    }

	private void loadTitleImage() {
		titleImage = Screen.loadImage(65537);
    }

	private static void setVolume(boolean on) {
		int level;
		if (on) {
			level = 3;
		} else {
			level = 0;
		}
		Screen.setSoundLevel(level);
	}

    private void saveSettings() {
		byte buff[] = new byte[4];
		buff[0] = (byte) languageIndex;
		HighScoreScreen.softKeysAdded = false;
		buff[3] = vibrateOn ? (byte) 1 : (byte) 0;
		Screen.saveRecord("settings", buff, 1);
	}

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
				if ((hasLinkConfig) && (!vibrateOn)) {
					return true;
				} else {
					return false;
				}
			}
			if (entry == 11) {
				if ((hasLinkConfig) && (vibrateOn)) {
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

	public final void buildList(int screen, MenuList panel, int ver, int hor, int colour) {
		if ((screen != 8) && (screen != 9)) {
			panel.initItems(ver, hor, colour);
		} else {
			final String[][] languages = Screen.getLanguages();
			panel.initItems(ver, languages.length, colour);
			final int font = screen == 8 ? 39 : 35;
			for (int i = 0; i < languages.length; i++) {
				panel.setItem(i, 0, languages[i][0], (Image[]) null, font);
			}
		}
	}

	public static void addTextOption(MenuList panel, String label, SequencePlayer sprite,
			int font) {
		panel.setTitleSprite(sprite == null ? label : null, sprite, font);
	}

	public static void addImageOption(MenuList panel, String image, Image nextLabel, int height) {
		panel.setTitle(nextLabel == null ? image : null, nextLabel, height);
	}

	public static void setDimensions(MenuList panel, int height, int state) {
		panel.setSoftKey(height, state);
	}

	public final void addOption(int screen, MenuList panel, int subIndex, int index, String label,
			SequencePlayer sprite, Image[] opts, int font) {
		if (isMenuItemEnabled(screen, subIndex)) {
			if (sprite != null) {
				panel.setItemSprite(subIndex, index, label, sprite, font);
			} else {
				panel.setItem(subIndex, index, label, opts, font);
			}
			if (screen == 0) {
				boolean invertColours = false;
				if (subIndex == 10) {
					if (!(isMenuItemEnabled(0, 10) && specialMode)) {
						invertColours = true;
					}
				}
				else {
					if ((subIndex == 0) && (specialMode)) {
						invertColours = true;
					}
				}
				if (invertColours) {
					panel.setItemFrames(subIndex, new int[] {
						300, 300, 300, 300, 1000, 300
					});
					panel.setItemFont(subIndex, splashScreen);
				}
			}
		}
	}

	public final void addPairOption(final int screen, final MenuList panel, final int subIndex, final String label, final SequencePlayer selected, final Image[] images, final String[] options, final SequencePlayer selected2, final Image[] images2, final int font) {
		if (isMenuItemEnabled(screen, subIndex)) {
			if ((selected != null) || (selected2 != null)) {
				panel.setOptionSprite(subIndex, label, selected, options, selected2, font);
				return;
			}
			panel.setOption(subIndex, label, images, options, images2, font);
		}
	}

	public static void setSelected(MenuList panel, int selected) {
		panel.setStyle(selected);
	}

	public final void layoutPanel(MenuList panel) {
		int menuWidth = Screen.getWidth();
		int menuHeight = Screen.getHeight();
		int menuX = 0;
		int menuY = 0;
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
		case 7:
		case 8:
		case 19:
		case 20:
			return false;
        default:
            return true;
		}
	}

	public static void paintOverlay(Graphics g, int fadeAmount) {
		MenuPanel.paint(g, fadeAmount);
	}
}
