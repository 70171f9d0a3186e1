package com.jalrorel.game.montezuma2;

/**
 * Screen drawn from the menu records of the layout file. Loader.drawItemMenu() calls back
 * onDrawMenuAnimation() and onDrawMenuText() while it draws a record.
 */
public abstract class Menu extends GameScreen {

	/**
	 * The menu screen shown; Loader moves it on when a record's countdown ends.
	 */
	public static int numMenu;

	/**
	 * Animation id of each animation slot of the last drawn record; Loader fills it.
	 */
	public int[] animModel;

	protected int[][] langFrame;

	/**
	 * Returns the frame to draw for animation slot itemId of record menuNum, or a negative value
	 * to skip it. args[1] and args[2] hold its position and may be changed.
	 */
	public int onDrawMenuAnimation(int menuNum, int itemId, int frame, int[] args) {
		return frame;
	}

	/**
	 * Returns the text for text record itemId of record menuNum, or null for the string table
	 * text args[1].
	 */
	public String onDrawMenuText(int menuNum, int itemId, int[] args) {
		return null;
	}

	/**
	 * SELECT presses the selected item. A selected List takes the other keys itself; otherwise
	 * the arrows move the selection to the nearest item in their direction.
	 */
	public void keyPressed(int key) {
		super.keyPressed(key);

		if (items == null)
			return;

		final int KEY = convertKey(key);
		if (KEY == GameView.KEY_SELECT) {
			if (selected >= 0)
				onItemPressed(items[selected]);
		} else if (selected >= 0 && items[selected] instanceof List) {
			items[selected].keyPressed(key);
		} else if (KEY == GameView.KEY_RIGHT || KEY == GameView.KEY_LEFT || KEY == GameView.KEY_UP || KEY == GameView.KEY_DOWN) {
			final int[] a = { 1, 1, 1, 1 };
			selected = GameUtil.getNearPoint(selected, KEY, items, itemsCount, a);
		}
	}
}
