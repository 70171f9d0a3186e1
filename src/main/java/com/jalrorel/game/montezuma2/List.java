/*
 * Selectable list whose items are rows of param, id, and a flag that must be 1 for the row to
 * count as selectable. Rows live in an array that grows as needed. Key presses step the selection
 * forward or backward with wrap-around; vertical lists skip rows whose flag is not 1, horizontal
 * lists do not.
 */
package com.jalrorel.game.montezuma2;

public class List extends ItemMon {

	public static final int LT_VERTICAL = 0;
	public static final int LT_HORIZONTAL = 1;

	protected int LIST_CAPACITY_STEP = 10;

	public int type;

	protected int itemsCapacity;

	public int[][] items;

	public int itemsCount;
	public int selected;
	
	public List(BaseView parent, int x, int y, final int width, final int height, final int type, int ofsX, int ofsY, final int anchor) {
		super(parent, x, y, width, height, ofsX, ofsY, anchor, -1);

		this.type = type;
		itemsCapacity = LIST_CAPACITY_STEP;
	}

	/**
	 * When full, capacity grows by LIST_CAPACITY_STEP and row references are copied, so the 11th
	 * add turns capacity 10 into 20. A negative id is replaced by the row's index. Every add
	 * resets the selection to row 0.
	 */
	public void add(final int param, int id)
	{
		int i;
		int[][] tempItems;

		selected = 0;

		if(items == null)
		{
			items = new int[itemsCapacity][3];
		}
		else if(itemsCount >= itemsCapacity)
		{
			tempItems = new int[itemsCapacity + LIST_CAPACITY_STEP][3];
			for(i=0; i<itemsCapacity; ++i)
			{
				tempItems[i] = items[i];
			}
			items = tempItems;
			itemsCapacity += LIST_CAPACITY_STEP;
		}
		items[itemsCount][0] = param;
		items[itemsCount][1] = id < 0 ? itemsCount : id;
		items[itemsCount][2] = 1;
		itemsCount++;
	}

	/**
	 * From row 0 it wraps to the last row without checking the flag. Otherwise it walks backward,
	 * and if no earlier row qualifies it restores the old selection and returns false.
	 */
	public boolean prevItem()
	{
		int prev;

		prev = selected;
		if(selected == 0)
		{
			selected = itemsCount-1;
			return true;
		}

		while(selected > 0)
		{
			selected--;
			if(type == LT_HORIZONTAL)
			{
				return true;
			}
			else if(items[selected][2] == 1)
			{
				return true;
			}
		}
		selected = prev;
		return false;
	}

	/**
	 * Mirrors prevItem: from the last row it wraps to row 0, and otherwise it walks forward.
	 */
	public boolean nextItem()
	{
		int prev;

		prev = selected;
		if(selected == itemsCount-1)
		{
			selected = 0;
			return true;
		}

		while(selected < itemsCount-1)
		{
			selected++;
			if(type == LT_HORIZONTAL)
			{
				return true;
			}
			else if(items[selected][2] == 1)
			{
				return true;
			}
		}
		selected = prev;
		return false;
	}

	public boolean keyPressed(final int key)
	{
		boolean res = false;
		int _ACTION = BaseView.convertKey(key);
		// Vertical lists step on KEY_UP/KEY_DOWN, horizontal lists on KEY_LEFT/KEY_RIGHT.
		if(type == LT_VERTICAL)
		{
			if(_ACTION == GameView.KEY_UP)
			{
				res = prevItem();
			}
			else if(_ACTION == GameView.KEY_DOWN)
			{
				res = nextItem();
			}
		}
		else
		{
			if(_ACTION == GameView.KEY_LEFT)
			{
				res = prevItem();
			}
			else if(_ACTION == GameView.KEY_RIGHT)
			{
				res = nextItem();
			}
		}
		return res;
	}
	
	/**
	 * Returns -1 when the selection is negative or the selected row's flag is not 1.
	 */
	public int getSelectedID()
	{
		if(selected >= 0 && items[selected][2] == 1)
		{
			return items[selected][1];
		}
		else
		{
			return -1;
		}
	}
}
