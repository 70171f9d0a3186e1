/*
 * Base for a UI element placed inside a parent view. The constructor turns an anchored position
 * into a bounding rectangle and a centre point. Every input handler returns false, so a subclass
 * overrides only the events it consumes.
 */
package com.jalrorel.game.montezuma2;

public class ItemMon {

	public int[] point;

	public int[] rect;

	public int ID;

	public boolean enabled;

	protected BaseView p;

	public ItemMon(final BaseView parent, int x, int y, final int width, final int height, final int anchorX, final int anchorY, final int anchor, final int id) {
		point = new int[2];
		p = parent;
		ID = id;
		enabled = true;

		int w = p.Width;
		int h = p.Height;
		
		// Bit 8 measures x from the right edge, and otherwise bit 1 offsets it from the centre.
		// Bits 32 and 2 do the same for y. For example, with parent width 240, x 10 and anchor 8,
		// x becomes 230.
		if((8 & anchor) == 8)
		{
			x = w - x;
		} 
		else if((1 & anchor) == 1)
		{
			x += (w >> 1);
		}

		if((32 & anchor) == 32)
		{
			y = h - y;
		}
		else if((2 & anchor) == 2)
		{
			y += (h >> 1);
		}

		// rect holds left, top, right and bottom. anchorX and anchorY shift the resolved point to
		// the top-left corner.
		rect = new int[4];
		rect[0] = x - anchorX;
		rect[1] = y - anchorY;
		rect[2] = rect[0] + width;
		rect[3] = rect[1] + height;
		point[0] = rect[0] + (width >> 1);
		point[1] = rect[1] + (height >> 1);
	}

	public boolean pointerPressed(final int x, final int y)
	{
		return false;
	}

	public boolean pointerReleased(final int x, final int y)
	{
		return false;
	}

	public boolean pointerDragged(final int x, final int y)
	{
		return false;
	}
	
	public boolean keyPressed(final int key)
	{
		return false;
	}

	public boolean keyRepeated(final int key)
	{	
		return false;
	}

	public boolean keyReleased(final int key)
	{	
		return false;
	}
}
