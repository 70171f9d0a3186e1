package com.jalrorel.game.montezuma2;

/**
 * Tells which town building, and which level of it, a level needs. Its one OK button returns
 * result 0 to the owner.
 */
public class DependenceWnd extends Window {

	private String nameString;
	private String levelString;
	private int nameH;

	public DependenceWnd(GameScreen owner, int w, int h, int itemId, int itemLevel, int frmStyle, int id) {
		super(owner, w, h, null, null, frmStyle, id);

		// Each town item owns a block of 5 string keys; the first one is its name.
		nameString = StringManager.getProperty("T" + (20 + 5 * itemId));
		levelString = StringManager.getProperty("T100") + " " + Integer.toString(itemLevel);

		int fontH = Game.imgFnt[4].getHeight();
		nameH = Loader.getBlockTextHeight(nameString, 4, Width >> 1, 0, 1, Width - frameW, 0) * fontH;
		int textH = nameH + fontH;

		// The button sits on the bottom frame, so the text needs one and a half frame heights
		// besides its own.
		if (h < textH + frameH + (frameH >> 1))
			h = textH + frameH + (frameH >> 1);
		Height = Loader.getFrameHeight(h, owner.getHeight(), style);
		y = owner.getHeight() - Height >> 1;
		calcOffset();

		textY = Height - textH - frameH >> 1;

		int[] butts = { 104 };
		int buttW = getMaxButtonWidth(butts);
		addButton(-(buttW >> 1), frameH, buttW, getButtonsParam()[3], butts[0], 0, 0, 0, 33);
		kolvoKnop = 1;
	}

	public void paintUI() {
		Loader.drawBlockText(nameString, 4, Width >> 1, textY, 1, Width - frameW, 0);
		Game.imgFnt[4].drawString(levelString, Width >> 1, textY + nameH, 17);
	}
}
