package com.jalrorel.game.montezuma2;

/**
 * Base of every screen GameView shows. init() runs once per object, before the first validate();
 * validate() runs each time the screen becomes current. Input reaches the screen only while it is
 * valid and started.
 */
public abstract class GameScreen extends BaseView {

	/**
	 * Touch rects of the screen's layout; null until the screen has built them.
	 */
	public int[][] touch;

	/**
	 * Name tag of the screen.
	 */
	public String egoKod;

	private boolean inited, valid, started;

	public GameScreen() {
		Width = GameView.Width;
		Height = GameView.Height;
	}

	public void init() {
	}

	public void validate() {
	}

	/**
	 * Called by GameView when the screen becomes current.
	 */
	public final void _validate() {
		Width = GameView.Width;
		Height = GameView.Height;
		if (!inited) {
			inited = true;
			init();
		}
		validate();
		valid = true;
		clearInput();
	}

	/**
	 * Called by GameView when the screen stops being current. The screen stays started, so it
	 * takes input again when it comes back.
	 */
	public final void _invalidate() {
		valid = false;
		clearInput();
	}

	public final boolean _isValid() {
		return valid && started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	private void clearInput() {
		clearKeys();
		isPressed = false;
		isDragged = false;
		isReleased = false;
	}

	/**
	 * One game tick. Under a stay-on-top window the screen keeps processing but gets no input.
	 * Each latched input flag is handled once and then cleared, as in Window._process().
	 */
	public final void _process(boolean underWindow) {
		process();

		if (underWindow || !started)
			return;

		if (Game.isTouch) {
			if (isPressed) {
				isPressed = false;
				pointerPressed(pressedPos[0], pressedPos[1]);
			}

			if (isDragged) {
				isDragged = false;
				pointerDragged(draggedPos[0], draggedPos[1]);
			}

			if (isReleased) {
				isReleased = false;
				pointerReleased(releasedPos[0], releasedPos[1]);
			}
		} else {
			if (isKeyPressed) {
				isKeyPressed = false;
				keyPressed(keyCodePressed);
			}

			if (isKeyReleased) {
				isKeyReleased = false;
				keyReleased(keyCodeReleased);
			}
		}
	}

	/**
	 * Items are drawn over the screen, and onAfterPaintUI() over the items.
	 */
	public void paint() {
		onBeforePaintUI();
		paintUI();
		drawItems();
		onAfterPaintUI();
	}

	/**
	 * Result of a window this screen owns.
	 */
	public void modalResult(Window wnd, int result) {
	}

	/**
	 * A hint window was refused while the game is paused.
	 */
	public void otmenaHint() {
	}
}
