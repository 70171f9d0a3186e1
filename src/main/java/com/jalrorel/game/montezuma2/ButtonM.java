package com.jalrorel.game.montezuma2;

/**
 * Button item with a text id and a style, on top of ItemMon.
 */
public class ButtonM extends ItemMon
{
	public int textID;
	public int style;

	/**
	 * The dim array is x1, y1, x2, y2. id and subID default to 0.
	 */
	public ButtonM(BaseView owner, int[] dim, int textID, int key)
	{
		this(owner, dim[0], dim[1], dim[2], dim[3], textID, 0, 0, key);
	}
	public ButtonM(BaseView owner, int[] dim, int textID, int id, int subID, int key)
	{
		this(owner, dim[0], dim[1], dim[2], dim[3], textID, id, subID, key);
	}
	public ButtonM(BaseView owner, int x1, int y1, int x2, int y2, int textID, int id, int subID, int key)
	{
		// Uses no image (-1) and style 0.
		this(owner, x1, y1, x2, y2, textID, -1, 0, id, subID, key);
	}
	public ButtonM(BaseView owner, int x1, int y1, int x2, int y2, int textID, int image, int style, int id, int subID, int key)
	{
		super(owner, x1, y1, x2, y2, id, subID, key, image);
		this.textID = textID;
		this.style = style;
	}
	public void setStyle(int style)
	{
		this.style = style;
	}
}
