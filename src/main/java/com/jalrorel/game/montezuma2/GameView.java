/*
 * Runs the game on a canvas with one worker thread, started in the constructor. That thread first
 * repaints a wait logo for as long as AppCtrl asks for it. Once showNotify sets isStart, it
 * initialises Game once and then runs process() and repaint() about every 50 ms. Screen changes
 * are deferred: setCurrent only records nextScreen, and process() does the swap on the worker
 * thread. A single window, with one saved predecessor in window_, sits above the current screen.
 * Input goes to HCLib first, then to the window if there is one, otherwise to the current screen
 * while it is valid.
 */
package com.jalrorel.game.montezuma2;

public final class GameView extends Canvas implements Runnable, CommandListener {

	/**
	 * Game action codes returned by convertKey; they are distinct from the device key codes held
	 * in KEY_LEFTSOFT and the other soft-key fields.
	 */
	public static final byte KEY_UP = 2;
	public static final byte KEY_DOWN = 3;
	public static final byte KEY_LEFT = 1;
	public static final byte KEY_RIGHT = 0;
	public static final byte KEY_SELECT = 4;
	public static final byte KEY_MIX = 9;
	public static final byte KEY_CHANGE = 5;
	public static final byte KEY_BACK = 6;
	public static final byte KEY_HINT = 10;
	public static final byte KEY_CHEAT = 7;
	public static final byte KEY_CHEAT_TIME = 11;
	public static final byte KEY_CHEAT_AWARD = 12;
	public static final byte KEY_SOFTLEFT = 8;
	public static int[][] STAGE_SIZE = {{0, 0}, {128, 128}, {128, 160}, {176, 220}, {208, 208}, {240, 320}, {400, 240}, {352, 416}, {220, 220}, {640, 360}, {480, 320}, {854, 480}};
	/**
	 * Frame budget: run sleeps away whatever part of these 50 ms that process and repaint did not
	 * use.
	 */
	public static final long INTERVAL = 50L;
	public static int Width = 480;
	public static int Height = 320;
	public static int realWidth = 480;
	public static int realHeight = 320;
	public static int stageWidth = 480;
	public static int stageHeight = 320;

	/**
	 * current is the screen being processed and painted; nextScreen is the one requested, swapped
	 * in at the end of process().
	 */
	private static GameScreen current;
	private static GameScreen nextScreen;
	private volatile Thread thread = null;
	private long lastTime;
	long startTime;
	private Graphics gr;
	private int screenX;
	private int screenY;
	boolean bInvertCommands = false;
	Command Soft1Command = new Command("", Command.OK, 1);
	Command Soft2Command = new Command("", Command.SCREEN, 2);

	public static final int WM_MODAL = 0;
	public static final int WM_STAY_ON_TOP = 1;
	/**
	 * window is the window drawn on top; window_ keeps the one it replaced so closeModal can
	 * restore it, and only one level is kept.
	 */
	private static Window window;
	private static Window window_ = null;
	private static int windowMode;
	/**
	 * copyOffscreen asks paint_ to render the screen once into the offscreen buffer; showOffscreen
	 * then makes paint_ draw that frozen snapshot instead of repainting the screen.
	 */
	private static boolean copyOffscreen;
	private static boolean showOffscreen;
	private static boolean isFirst = true;
	private static int modalResult;
	public static boolean isInited = false;
	public static boolean isStart = false;
	/**
	 * In non-HD mode fade runs from 0 to 255, and 255 means no dark overlay; in HD mode it runs
	 * from 0 to 15.
	 */
	public static int fade = 255, fadeTo = 255;
	public static int fadeStep;

	/**
	 * Key codes for the Android menu and back buttons, handled in androidProcessKey.
	 */
	private static final int ANDROID_KEY_MENU = 1048560 + 1;
	private static final int ANDROID_KEY_BACK = 1048560;

	public static GameScreen getCurrent() {
		return current;
	}

	/**
	 * Requesting the screen that is already current changes nothing; any other screen takes effect
	 * on the next process() call.
	 */
	public static void setCurrent(GameScreen nextScreen) {
		if (nextScreen == current) {
			return;
		}
		GameView.nextScreen = nextScreen;
	}

	public static void showModal(Window window) {
		show(window, WM_MODAL);
	}

	/**
	 * Does nothing when Game.konec and Game.nepause are both set. While paused, a HintWnd cancels
	 * the hint on the current screen instead of opening, and a DependenceWnd is dropped.
	 */
	public static void show(Window window, int windowMode) {
		if (window == null) {
			return;
		}

		if (Game.konec && Game.nepause) {
			return;
		}

		if (Game.paused && window instanceof HintWnd) {
			current.otmenaHint();
			return;
		}
		if (Game.paused && window instanceof DependenceWnd) {
			return;
		}

		if (GameView.window != null) {
			window_ = GameView.window;
		} else {
			window_ = null;
		}

		GameView.windowMode = windowMode;

		// Starts the fade-in overlay. In non-HD mode fade steps 255, 230, … 105, then 80 is
		// clamped to 85, reaching fadeTo after 7 frames. In HD mode it drops by 1 per frame from
		// 15 to 3.
		if (dConst.HD) {
			fade = 15;
			fadeTo = 3;
			GameView.window = window;
		} else {
			fade = 0xFF;
			fadeTo = 0x55;
			fadeStep = 25;

			GameView.window = window;
			// When Game.isStaticDraw is set, the screen underneath is captured once as a static
			// snapshot instead of being redrawn every frame.
			copyOffscreen = Game.isStaticDraw;
		}
	}

	/**
	 * Passes the result to the shown window's owner; does nothing when no window is shown.
	 */
	public static void modalResult(int modalResult) {
		if (GameView.window == null) {
			return;
		}

		GameView.window.getOwner().modalResult(GameView.window, modalResult);
	}

	/**
	 * A saved predecessor window comes back without a fade. Otherwise the window is removed and
	 * the overlay fades out: in non-HD mode 85 rises by 30 per frame, and 265 is clamped to 255 on
	 * the sixth frame.
	 */
	public static void closeModal() {

		if (window_ != null) {
			window = window_;
			window_ = null;
			if (!dConst.HD) {
				showOffscreen = false;
			}
		} else if (dConst.HD) {
			fadeTo = 15;
			fade = 3;
			window = null;
		} else {
			fadeTo = 0xFF;
			fadeStep = 30;
			window = null;
			showOffscreen = false;
		}
	}

	/**
	 * Device codes of the soft keys, assigned outside this class; as static ints they are 0 until
	 * then.
	 */
	public static int KEY_LEFTSOFT;
    public static int KEY_LEFTSOFT2;
    public static int KEY_RIGHTSOFT;
    public static int KEY_RIGHTSOFT2;
	/**
	 * Checks soft keys first, then digit keys, then the Canvas game action. It returns -1 for
	 * keyCode 0 or any unmapped key. If getGameAction throws, gameAction stays 0, which matches no
	 * case. For example, KEY_NUM0 with cheats off falls through to the game-action switch.
	 */
	public int convertKey(int keyCode) {
        int action = -1;
        if (keyCode == KEY_LEFTSOFT || keyCode == KEY_LEFTSOFT2) {
            action = KEY_SOFTLEFT;
        } else if (keyCode == KEY_RIGHTSOFT || keyCode == KEY_RIGHTSOFT2) {
            action = KEY_BACK;
        }

        if ((action == -1) && (keyCode != 0)) {
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
            }
            // digit keys first, cheat digits only when cheats are enabled; then the game action
            if (Game.isCheat && keyCode == KEY_NUM0) {
                action = KEY_CHEAT;
            } else if (Game.isCheat && keyCode == KEY_NUM1) {
                action = KEY_CHEAT_TIME;
            } else if (keyCode == KEY_NUM2) {
                action = KEY_UP;
            } else if (Game.isCheat && keyCode == KEY_NUM3) {
                action = KEY_CHEAT_AWARD;
            } else if (keyCode == KEY_NUM4) {
                action = KEY_LEFT;
            } else if (keyCode == KEY_NUM5) {
                action = KEY_SELECT;
            } else if (keyCode == KEY_NUM6) {
                action = KEY_RIGHT;
            } else if (keyCode == KEY_NUM8) {
                action = KEY_DOWN;
            } else if (keyCode == KEY_NUM7) {
                action = KEY_MIX;
            } else if (keyCode == KEY_NUM9) {
                action = KEY_HINT;
            } else {
                switch (gameAction) {
                    case UP:
                        action = KEY_UP;
                        break;
                    case LEFT:
                        action = KEY_LEFT;
                        break;
                    case RIGHT:
                        action = KEY_RIGHT;
                        break;
                    case DOWN:
                        action = KEY_DOWN;
                        break;
                    case FIRE:
                        action = KEY_SELECT;
                        break;
                }
            }
        }
        return action;
    }

	/**
	 * Full-screen mode is set before Width and Height are read. gr is still null here, so Game
	 * gets no Graphics until paint installs the real one.
	 */
	public GameView() {
        setFullScreenMode(true);
		current = null;
		nextScreen = null;
		Width = getWidth();
		Height = getHeight();

		Game.setGraphics(gr);

		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {
			// Startup phase: while AppCtrl needs the wait screen, a repaint every 50 ms shows the
			// logo.
			while (AppCtrl.appcontrol.getNeedWhile()) {
				repaint();
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
			}
			// The logo is not needed after startup, so its image is released.
			waitLogoImg = null;

			while (Thread.currentThread() == thread) {
				Game.currentTimeMillis = startTime = System.currentTimeMillis();
				if (isStart) {
					// Game.init runs exactly once, on this thread, in the first frame after
					// showNotify has set isStart.
					if (!isInited) {
						Game.init();
						isInited = true;
						isActive = true;
					}

					// Returning here ends the worker thread after the application exits.
					if (Gamelet.nadoExit) {
						Gamelet.instance.exit();
						return;
					}

					// process pending market purchases
					if (Game.androidMarket != null && Game.pokup4 != null) {
						// Pending purchases are handled only while the main menu is fully
						// initialised and being painted.
						if (MainMenu.vseInited) {
							if (MainMenu.paintMainMenu) {
								if (Game.AM_PURCHASES.size() > 0) {
									Game.processAMPurchases();
								}
							}
						}
					}

					process();
					repaint();
					// For example, a frame that took 20 ms sleeps 30 ms; one that took 50 ms or
					// more does not sleep.
					long delta = System.currentTimeMillis() - startTime;
					if (delta < INTERVAL) {
						// lets save some CPU by sleeping the rest the the time ...
						synchronized (this) {
							Thread.sleep(INTERVAL - delta);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the two soft Commands into soft-key presses, swapping left and right when
	 * bInvertCommands is set.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == Soft1Command) {
			if (bInvertCommands) {
				keyPressed(KEY_RIGHTSOFT);
			} else {
				keyPressed(KEY_LEFTSOFT);
			}
		} else if (c == Soft2Command) {
			if (bInvertCommands) {
				keyPressed(KEY_LEFTSOFT);
			} else {
				keyPressed(KEY_RIGHTSOFT);
			}
		}
	}
	public static boolean isActive = false;

    @Override
	protected void keyPressed(int keyCode) {
       
        if (HCLib.keyEvent(0, keyCode)) {
			return;
		}

		if (SocialNetworks.setKey(keyCode, true, this)) {
			return;
		}

		androidProcessKey(keyCode, true);

		if (window != null) {
			window._keyPressed(keyCode);
		} else if (current != null && current._isValid()) {
			current._keyPressed(keyCode);
		}
	}

    @Override
	protected void keyReleased(int keyCode) {

        // Releases skip the SocialNetworks check that presses go through.
        if(HCLib.keyEvent(1, keyCode)) 
                return;  
		androidProcessKey(keyCode, false);
		if (window != null) {
			window._keyReleased(keyCode);
		} else if (current != null && current._isValid()) {
			current._keyReleased(keyCode);
		}
	}

    @Override
	protected void keyRepeated(int keyCode) {     

        // Repeats are not passed to androidProcessKey, so holding back does not repeat Android
        // actions.
        if(HCLib.keyEvent(2, keyCode))
                return;  
		if (window != null) {
			window._keyRepeated(keyCode);
		} else if (current != null && current._isValid()) {
			current._keyRepeated(keyCode);
		}
	}

    @Override
	protected void pointerPressed(int x, int y) {
		// Converts HD screen pixels to game coordinates; for example, with scaleX 2.0, x = 301
		// becomes 150 after the int cast.
		if (dConst.HD) {
			x = (int) (x / AppCtrl.scaleX);
			y = (int) (y / AppCtrl.scaleY);
		}
        if(HCLib.pointerEvent(0, x, y))
                return;
		// While the market message is shown, presses are swallowed; the matching release, below,
		// dismisses the message.
		if (Game.isAMmess) {
			return;
		}
		if (window != null) {
			window._pointerPressed(x, y);
		} else if (current != null && current._isValid()) {
			current._pointerPressed(x, y);
		}
	}

    @Override
	protected void pointerDragged(int x, int y) {
		if (dConst.HD) {
			x = (int) (x / AppCtrl.scaleX);
			y = (int) (y / AppCtrl.scaleY);
		}
        if(HCLib.pointerEvent(2, x, y))
                return;
        
		if (window != null) {
			window._pointerDragged(x, y);
		} else if (current != null && current._isValid()) {
			current._pointerDragged(x, y);
		}
	}

    @Override
	protected void pointerReleased(int x, int y) {
		if (dConst.HD) {
			x = (int) (x / AppCtrl.scaleX);
			y = (int) (y / AppCtrl.scaleY);
		}

        if(HCLib.pointerEvent(1, x, y))
                return;        

		if (Game.isAMmess) {
			Game.isAMmess = false;
			Game.strAMmess = null;
			return;
		}
		if (window != null) {
			window._pointerReleased(x, y);
		} else if (current != null && current._isValid()) {
			current._pointerReleased(x, y);
		}
	}

	/**
	 * Reports false when the platform request throws.
	 */
	public static boolean platformRequest(String url) {
		boolean retval;
		try {
			retval = Gamelet.instance.platformRequest(url);
		} catch (Exception e) {
			retval = false;
		}
		return retval;
	}

    @Override
	protected void hideNotify() {
		Game.setPause();
	}

    @Override
	public void showNotify() {
		if (isFirst) {
			isStart = true;
			isFirst = false;

		}
		Game.start();
	}

	private void process() {

        // When HCLib.update returns true, the whole game step is skipped for this frame after a 5
        // ms pause.
        if(HCLib.update())
        {
            Utils.sleep(5);
            return;
        }

		if (Game.isAMmess) {
			// stepAMmess counts frames; starting from 3, the message disappears on the fourth
			// call, when it reaches -1.
			--Game.stepAMmess;
			if (Game.stepAMmess < 0) {
				Game.isAMmess = false;
				Game.strAMmess = null;
			}
		}

		if (Game.startMusic && !Game.paused) {
			// Music setup is delayed by TickBeforeSound unpaused frames and applied when the
			// counter reaches 0.
			if (Game.TickBeforeSound == 0) {
				if (Game.musicManager != null) {
					SoundManager.SoundIsOn = true;
					Game.isOption[Game.OPTION_MUSIC] = 0;
					Game.setSoundOptions(Game.nadoMusic, Game.isOption[Game.OPTION_SOUND] == 1,
							Game.isOption[Game.OPTION_MUSIC_VOLUME], Game.isOption[Game.OPTION_SOUND_VOLUME]);
				}
				Game.startMusic = false;
			} else if (Game.TickBeforeSound > 0) {
				Game.TickBeforeSound--;
			}
		}
		// The window is processed before the screen. Under a WM_MODAL window the screen is frozen;
		// WM_STAY_ON_TOP keeps processing it with the flag set.
		if (window != null) {
			window._process();
		}

		if (current != null) {
			if (window == null) {
				current._process(false);
			} else {
				if (windowMode == WM_STAY_ON_TOP) {
					current._process(true);
				}
			}
		}

		// window_ is cleared before closeModal so the window is dropped rather than restored over
		// the new screen. The timing reset keeps the switch time out of the new screen's first
		// deltaT.
		if (current != nextScreen) {
			if (current != null) {
				current._invalidate();
			}
			if (window != null) {
				window_ = null;
				closeModal();
			}
			current = nextScreen;
			if (current != null) {
				current._validate();
			}
			Game.currentTimeMillis = startTime = System.currentTimeMillis();
			lastTime = startTime;
		}

        
	}

    /**
     * HCLib.draw runs after the game drawing, even when HCLib blocks the screen and game drawing
     * is skipped.
     */
    public void paint(Graphics g) {
        if (!HCLib.isScreenBlocked()) {
            if (AppCtrl.HD) {
                paintHD(g);
            } else {
                paint_(g);
            }
        }

        HCLib.draw(g);
    }

	private Image waitLogoImg = null;
	public void paint_(Graphics gr) {
		this.gr = gr;
		if (Game.getGraphics() == null) {
			Game.setGraphics(this.gr);
		}

		if (AppCtrl.appcontrol.getNeedWhile()) {
			drawWaitLogo();
			return;
		}

		// deltaT is the time between the starts of the two most recent frames; for example, starts
		// at 1000 and 1050 give 50.
		Game.deltaT = startTime - lastTime;
		lastTime = startTime;
		if (current != null) {
			if (!showOffscreen) {
				// On the first paint after show(), the screen is drawn once into the offscreen
				// buffer, dimmed with a half-transparent black when fading is on. Graphics is then
				// restored, and later paints reuse the snapshot.
				if (copyOffscreen) {
					copyOffscreen = false;
					showOffscreen = true;
					Graphics tmp = Game.getGraphics();
					Game.setOffscreen();
					current.paint();
					if (Game.isFade) {
						Game.getGraphics().drawARGB(0x80, 0, 0, 0);
					}
					Game.setGraphics(tmp);
				} else {
					current.paint();
				}
			}
		}
		if (showOffscreen) {
			Game.drawOffscreen();
		}

		// Moves fade toward fadeTo by fadeStep, clamped to 0–255, then draws black with alpha 255
		// − fade; at fade 85 that alpha is 170.
		if (Game.isFade) {
			if (fade != fadeTo) {
				if (fade > fadeTo) {
					fade -= fadeStep;
					if (fade <= fadeTo) {
						fade = fadeTo;
					}
					if (fade < 0) {
						fade = 0;
					}
				} else {
					fade += fadeStep;
					if (fade >= fadeTo) {
						fade = fadeTo;
					}
					if (fade > 255) {
						fade = 255;
					}
				}
			}
			if (fade != 0xFF) {
				gr.drawARGB(0xFF - fade, 0, 0, 0);
			}
		}

		if (window != null) {
			window.paint();
		}
		if (Game.isAMmess) {
			drawAMmess(this.gr);
		}
	}

	/**
	 * HD path: there is no offscreen snapshot, and the screen is painted every frame. Graphics is
	 * restored afterwards in case the screen switched it.
	 */
	public void paintHD(Graphics gr) {
		this.gr = gr;
		if (Game.getGraphics() == null) {
			Game.setGraphics(this.gr);
		}

		if (AppCtrl.appcontrol.getNeedWhile()) {
			drawWaitLogo();
			return;
		}

		Game.deltaT = startTime - lastTime;
		lastTime = startTime;
		if (current != null) {
			Graphics tmp = Game.getGraphics();
			current.paint();
			Game.setGraphics(tmp);
		}
		if (Game.isFade) {
			// Moves one step per frame within 0–15. drawImageFade gets 15 − fade only for fade 1
			// to 14; for example, fade 3 gives 12.
			if (fade != fadeTo) {
				if (fade > fadeTo) {
					fade--;
					if (fade <= fadeTo) {
						fade = fadeTo;
					}
					if (fade < 0) {
						fade = 0;
					}
				} else {
					fade++;
					if (fade >= fadeTo) {
						fade = fadeTo;
					}
					if (fade > 15) {
						fade = 15;
					}
				}
			}
			if (fade != 0) {
				if (fade >= 1 && fade < 15) {
					gr.drawImageFade(15 - fade);
				}
			}
		}

		if (window != null) {
			window.paint();
		}
		if (Game.isAMmess) {
			drawAMmess(this.gr);
		}
	}

	/**
	 * Returns 1 for a Match3 screen and 2 for a BonusLevel screen, but only when no window is
	 * open; otherwise it returns 0.
	 */
	public static int isGame() {
		if (current instanceof Match3 && window == null) {
			return 1;
		}

		if (current instanceof BonusLevel && window == null) {
			return 2;
		}

		return 0;
	}

	/**
	 * Also true while a switch to another Match3 is pending, but false once a switch to any other
	 * screen is requested.
	 */
	public static boolean inGame() {
		return (current instanceof Match3	&& (nextScreen == null || nextScreen instanceof Match3));
	}

	public static boolean isMainMenu() {
		return (current instanceof MainMenu);
	}

	/**
	 * During play with no window open, the release of menu or back saves and leaves to the menu;
	 * the press itself is ignored. A BonusLevel returns to Game.menu with numMenu 2. A Match3
	 * skips saving when Game.pokazPuzz is set and calls toMenu on the match3 of the current game
	 * mode. On other screens, with a window open, a back release sends ANDROID_KEY_BACK to the
	 * window's owner as its modal result.
	 */
	public static void androidProcessKey(int keyCode, boolean keyDown) {
		if (Game.konec || Game.nepause || !isInited || Game.neNadoVMenu) {
			return;
		}

		int isGame = isGame();

		if (isGame > 0 && (keyCode == ANDROID_KEY_MENU || keyCode == ANDROID_KEY_BACK)) {
			if (!keyDown) {
				if (isGame == 2) {
					Game.saveGame();
					Game.menu.numMenu = 2;
					GameView.setCurrent(Game.menu);
				} else {
					if (!Game.pokazPuzz) {
						Game.saveGame();
					}
					if (Game.gameMode == Game.GM_QUEST) {
						Game.quest.match3.toMenu();

					} else if (Game.gameMode == Game.GM_PUZZLE) {
						Game.puzzle.match3.toMenu();
					} else {
						Game.match3.toMenu();
					}
				}
			}
			return;
		}

		// without a window, "back" is a tap on the bottom-right corner of the screen
		if (keyCode == ANDROID_KEY_BACK && current instanceof Awards) {
			if (window == null) {
				if (keyDown) {
					Gamelet.gameView.pointerPressed(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				} else {
					Gamelet.gameView.pointerReleased(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				}
			} else {
				if (!keyDown) {
					window.getOwner().modalResult(window, ANDROID_KEY_BACK);
				}
			}
			return;
		}

		if (keyCode == ANDROID_KEY_BACK && current instanceof BonusLevel) {
			if (!keyDown) {
				if (window != null) {
					window.getOwner().modalResult(window, ANDROID_KEY_BACK);
				}
			}
			return;
		}

		if (keyCode == ANDROID_KEY_BACK && current instanceof Heroes) {
			if (window == null) {
				if (keyDown) {
					Gamelet.gameView.pointerPressed(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				} else {
					Gamelet.gameView.pointerReleased(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				}
			} else {
				if (!keyDown) {
					// Back on the name keyboard acts as its enter, with the same name checks.
					if (window instanceof KeyboardWnd) {
						((KeyboardWnd) window).enter();
					} else {
						window.getOwner().modalResult(window, ANDROID_KEY_BACK);
					}
				}
			}
			return;
		}

		if (keyCode == ANDROID_KEY_BACK && current instanceof Map) {
			if (window == null) {
				if (keyDown) {
					Gamelet.gameView.pointerPressed(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				} else {
					Gamelet.gameView.pointerReleased(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				}
			} else {
				if (!keyDown) {
					window.getOwner().modalResult(window, ANDROID_KEY_BACK);
				}
			}
			return;
		}

		// Match3 without a window was already handled by the isGame branch above, so here back
		// only closes a window.
		if (keyCode == ANDROID_KEY_BACK && current instanceof Match3) {
			if (!keyDown) {
				if (window != null) {
					if (!keyDown) {
						window.getOwner().modalResult(window, ANDROID_KEY_BACK);
					}
				}
			}
			return;
		}

		// Unlike the branches above, the Records, Town and Menu branches do not test the key code,
		// so every key press and release that reaches here is handled the same way.
		if (current instanceof Records) {
			if (window == null) {
				if (keyDown) {
					Gamelet.gameView.pointerPressed(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				} else {
					Gamelet.gameView.pointerReleased(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				}
			} else {
				if (!keyDown) {
					window.getOwner().modalResult(window, ANDROID_KEY_BACK);
				}
			}
			return;
		}

		if (current instanceof Town) {
			if (window == null) {
				if (keyDown) {
					Gamelet.gameView.pointerPressed(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				} else {
					Gamelet.gameView.pointerReleased(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				}
			} else {
				if (!keyDown) {
					window.getOwner().modalResult(window, ANDROID_KEY_BACK);
				}
			}
			return;
		}

		if (current instanceof Menu) {
			if (window == null) {
				// While Game.gpgs is waiting and timeLogin is not -1, a key ends that wait and
				// resets timeLogin instead of simulating the tap.
				if (Game.gpgs != null) {
					if (Game.gpgs.needWait() && (Game.timeLogin != -1)) {
						Game.gpgs.endWait();
						Game.timeLogin = -1;
						return;
					}
				}

				if (keyDown) {
					Gamelet.gameView.pointerPressed(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				} else {
					Gamelet.gameView.pointerReleased(AppCtrl.WIDTHPIXELS - 2, AppCtrl.HEIGHTPIXELS - 2);
				}
			} else {
				if (!keyDown) {
					window.getOwner().modalResult(window, ANDROID_KEY_BACK);
				}
			}
			return;
		}
	}

	/**
	 * Matches the ID against both the shown window and the saved predecessor.
	 */
	public static boolean netWND(int ID) {
		if (window != null) {
			if (ID == window.ID) {
				return true;
			}
		}
		if (window_ != null) {
			if (ID == window_.ID) {
				return true;
			}
		}

		return false;
	}

	public static void drawAMmess(Graphics g) {
		if (Game.strAMmess == null) {
			return;
		}
		try {

			// The box is three quarters of the screen width and centred, with a height of line
			// height × (text lines + 2). For example, Width 480 gives w = 360 and x = 60. The text
			// block is then centred vertically inside it.
			int w = (Width >> 2) * 3;
			int h = (Game.imgFnt[4].getHeight() + Game.imgFnt[4].baseline) * (Loader.getBlockTextHeight(Game.strAMmess, 4, 0, 1000, 17, w - 20, 0) + 2);

			int x = (Width - w) >> 1;
			int y = (Height - h) >> 1;
			if (dConst.HD) {
				g.setColor(0x5B4307);
				g.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 20, 20);
				g.setColor(0xECB158);
				g.fillRoundRect(x, y, w, h, 20, 20);
			} else {
				g.setColor(0xECB158);
				g.fillRoundRect(x, y, w, h, 20, 20);
				g.setColor(0x5B4307);
				g.drawRoundRect(x, y, w, h, 20, 20);
			}
			Loader.drawBlockText(Game.strAMmess,
					4,
					x + (w >> 1),
					y + ((h - (Loader.getBlockTextHeight(Game.strAMmess, 4, 0, 1000, 17, w - 20, 0) * (Game.imgFnt[4].getHeight() + Game.imgFnt[4].baseline))) >> 1),
					17,
					w - 20,
					0);
		} catch (Exception e) {
		}
	}

	public static void setScreen(Displayable d) {
		Display.getDisplay(Gamelet.instance).setCurrent(d);
	}

	public static boolean isAwardSN() {
		// True only on the Awards screen while the window with ID 4 is shown.
		if (current instanceof Awards && window != null && window.ID == 4) {
			return true;
		}
		return false;
	}

	public void drawWaitLogo() {
		// The logo image is loaded once and kept until run clears it. The alternative path is used
		// only when dConst.STAGE is 12 and Height is above 600.
		if (waitLogoImg == null) {
			if (dConst.STAGE != 12 || Height <= 600 ) {
				try {
					waitLogoImg = Image.createImage("/img/l" + Integer.toString(0) + ".png");
				} catch (Exception ex) {
				}
			} else {
				try {
					waitLogoImg = Image.createImage("/s16/img/l0.png");
				} catch (Throwable ex) {
				}
			}
		}
		Loader.drawImage(waitLogoImg, (Width - waitLogoImg.getWidth()) >> 1, (Height - waitLogoImg.getHeight()) >> 1, 0);
	}

	/**
	 * True when no window is shown, whether or not a predecessor is saved in window_.
	 */
	public static boolean notWnd() {
		return window == null;
	}
}
