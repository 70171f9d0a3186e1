/*
 * Holds a button's text id and style on top of ItemMon's geometry. Each shorter constructor fills
 * in defaults and ends in the full one, which passes position, size, anchors and id to ItemMon.
 */
package com.jalrorel.game.montezuma2;

public class ButtonM extends ItemMon
{
	public int textID;
	public int style;

	/**
	 * The dim array is x, y, width, height. anchorX and anchorY default to 0.
	 */
	public ButtonM(BaseView owner, int[] dim, int textID, int anchor)
	{
		this(owner, dim[0], dim[1], dim[2], dim[3], textID, 0, 0, anchor);
	}
	public ButtonM(BaseView owner, int[] dim, int textID, int anchorX, int anchorY, int anchor)
	{
		this(owner, dim[0], dim[1], dim[2], dim[3], textID, anchorX, anchorY, anchor);
	}
	public ButtonM(BaseView owner, int x1, int y1, int width, int height, int textID, int anchorX, int anchorY, int anchor)
	{
		// Uses no ID (-1) and style 0.
		this(owner, x1, y1, width, height, textID, -1, 0, anchorX, anchorY, anchor);
	}
	public ButtonM(BaseView owner, int x1, int y1, int width, int height, int textID, int id, int style, int anchorX, int anchorY, int anchor)
	{
		// The id goes last in the call to ItemMon, after the anchors.
		super(owner, x1, y1, width, height, anchorX, anchorY, anchor, id);
		this.textID = textID;
		this.style = style;
	}
	public void setStyle(int style)
	{
		this.style = style;
	}
}
