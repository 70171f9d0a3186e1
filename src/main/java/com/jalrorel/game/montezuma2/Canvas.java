package com.jalrorel.game.montezuma2;

/**
 * MIDP Canvas. The port sends Android input to the shown Canvas as MIDP key codes and pointer
 * positions (AppCtrl), and repaint() draws one frame through the view before it returns (the
 * software view paints on the calling thread, the HD view on its draw thread).
 */
public abstract class Canvas extends Displayable {

	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;

	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;

	/**
	 * Codes AppCtrl gives the D-pad (the usual MIDP handset codes); the soft keys follow as -6
	 * and -7.
	 */
	static final int KEY_CODE_UP = -1;
	static final int KEY_CODE_DOWN = -2;
	static final int KEY_CODE_LEFT = -3;
	static final int KEY_CODE_RIGHT = -4;
	static final int KEY_CODE_FIRE = -5;

	protected Canvas() {
	}

	/**
	 * The Activity always covers the whole screen, so there is nothing to switch.
	 */
	public void setFullScreenMode(boolean mode) {
	}

	/**
	 * The game's size: the device size, divided by the scale in HD. Valid once AppCtrl.onCreate
	 * has run, before any surface exists.
	 */
	public int getWidth() {
		return (int) (AppCtrl.WIDTHPIXELS / AppCtrl.scaleX);
	}

	public int getHeight() {
		return (int) (AppCtrl.HEIGHTPIXELS / AppCtrl.scaleY);
	}

	/**
	 * Paints one frame through the view before it returns.
	 */
	public void repaint() {
		MidletView view = AppCtrl.view;
		if (view != null) {
			view.draw(this);
		}
	}

	/**
	 * Only the D-pad codes carry a game action; other codes give 0.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
			case KEY_CODE_UP:
				return UP;
			case KEY_CODE_DOWN:
				return DOWN;
			case KEY_CODE_LEFT:
				return LEFT;
			case KEY_CODE_RIGHT:
				return RIGHT;
			case KEY_CODE_FIRE:
				return FIRE;
		}
		return 0;
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}
}
