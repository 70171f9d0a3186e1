/*
 * Keeps a screen's list of selectable items, mostly buttons, and routes input to them. The
 * addButton overloads build ButtonM objects, and addItem stores them in a growable array.
 * drawItems paints each item and flags the selected index for highlighting. Pointer press and
 * release pick an item by how much a touch rectangle overlaps it. The underscore-prefixed input
 * methods only latch raw events into flags and position arrays, and most other handlers and hooks
 * have empty bodies here.
 */
package com.jalrorel.game.montezuma2;

public class BaseView {
	protected int keyCode, keyCodePressed, keyCodeReleased;
	protected boolean isKeyPressed, isKeyReleased;
	protected boolean isPressed, isDragged, isReleased;

	protected int pX, pY;

	/**
	 * Item index under the pointer or focus, -1 for none; released keeps an index only when it
	 * matches selected.
	 */
	protected int selected = -1, released = -1;
	protected int Width, Height, x, y;
	protected ItemMon[] items;
	protected int itemsCount;

	protected int[] pressedPos = { 0, 0 };
	protected int[] draggedPos = { 0, 0 };
	protected int[] releasedPos = { 0, 0 };

	/**
	 * When the array is full it grows by this many slots.
	 */
	protected int ITEMS_CAPACITY_STEP = 10;
	protected int itemCapacity = 10;

	public int getHeight() {
		return Height;
	}

	public int getWidth() {
		return Width;
	}

	public void addButton(int[] coords, int textID) {
		addButton(coords[0], coords[1], coords[2], coords[3], textID, 0, 0, 0);
	}

	public void addButton(int[] coords, int textID, int anchor) {
		addButton(coords[0], coords[1], coords[2], coords[3], textID, 0, 0,
				anchor);
	}

	public void addButton(int[] coords, int textID, int anchorX, int anchorY, int anchor) {
		addButton(coords[0], coords[1], coords[2], coords[3], textID, anchorX, anchorY,
				anchor);
	}

	/**
	 * Overloads without an id pass -1, so addItem uses the item's array index as its ID.
	 */
	public void addButton(int x1, int y1, int width, int height, int textID) {
		addButton(x1, y1, width, height, textID, -1, 0, 0, 0);
	}

	public void addButton(int x1, int y1, int width, int height, int textID, int anchorX,
			int anchorY, int anchor) {
		addButton(x1, y1, width, height, textID, -1, anchorX, anchorY, anchor);
	}

	public void addButton(int x1, int y1, int width, int height, int textID, int id,
			int anchorX, int anchorY, int anchor) {
		ItemMon b = new ButtonM(this, x1, y1, width, height, textID, id, 0, anchorX, anchorY,
				anchor);
		addItem(b, id);
	}

	public void addButton(int x1, int y1, int width, int height, int textID, int id,
			int style, int anchorX, int anchorY, int anchor) {
		ItemMon b = new ButtonM(this, x1, y1, width, height, textID, id, style, anchorX,
				anchorY, anchor);
		addItem(b, id);
	}

	public void addItem(ItemMon item) {
		// A negative ID is passed on as -1, which makes addItem assign the array index.
		addItem(item, item.ID >= 0 ? item.ID : -1);
	}

	public void addItem(ItemMon item, int id) {
		// Each add resets the selection: with touch input nothing starts selected, otherwise focus
		// starts on the first item.
		if (Game.isTouch) {
			selected = -1;
		} else {
			selected = 0;
		}

		if (null == items)
			items = new ItemMon[itemCapacity];
		else {
			// grow the item array when full
			if (itemsCount >= itemCapacity) {
				// With capacity 10 and 10 items, the eleventh add copies into a 20-slot array,
				// then stores the new item at index 10.
				ItemMon[] items1 = new ItemMon[itemCapacity
						+ ITEMS_CAPACITY_STEP];
				for (int i = 0; i < itemCapacity; i++)
					items1[i] = items[i];
				items = items1;
				itemCapacity += ITEMS_CAPACITY_STEP;
			}
		}
		// A negative id uses the item's index as its ID; explicit ids are not checked for
		// duplicates.
		item.ID = id < 0 ? itemsCount : id;
		items[itemsCount] = item;
		itemsCount++;
	}

	public void onItemPressed(ItemMon it) {
	}

	protected void drawButton(ButtonM button, int state) {
		// A negative style draws nothing.
		if (button.style >= 0) {
			int w = button.rect[2] - button.rect[0];
			int h = button.rect[3] - button.rect[1];
			// The caption comes from property key "T" plus textID, textID -1 gives a null caption,
			// and textID 529 gets two leading spaces.
			String caption = button.textID != -1 ? ((button.textID == 529) ? "  "
					: "")
					+ StringManager.getProperty("T" + button.textID)
					: null;
			Loader.drawButton(button.rect[0], button.rect[1], w, h, caption,
					button.style, state);
		}
	}

	protected void drawItem(ItemMon item, int halo) {
		if (item instanceof ButtonM)
			drawButton((ButtonM) item, halo);
	}

	protected void drawItems() {
		if (items == null)
			return;
		int len = itemsCount;
		for (int i = 0; i < len; i++)
			drawItem(items[i], selected == i ? 1 : 0);
	}

	public void process() {
	}

	public void paintUI() {
	}

	public void onBeforePaintUI() {
	}

	public void onAfterPaintUI() {
	}

	// returns -1 if nothing found
	public int downTouch(ItemMon[] items, int mX, int mY) {
		// Each item's score is its overlap area divided by its own area, scaled by 2^16 and then
		// 100. For area 100 with overlap 50, the score is (50<<16)/100 = 32768, times 100 =
		// 3276800. The highest score wins, an earlier item wins a tie, and a zero overlap never
		// counts. The loop bound is itemsCount, not the passed array's length.
		int[] coords = Loader.getTouchRect(mX, mY, 0);
		int ind = -1;
		long res=0;

		int[] rect = new int[4];
		int len = itemsCount;
		for (int i = 0; i < len; i++) {
			rect[0] = items[i].rect[0];
			rect[1] = items[i].rect[1];
			rect[2] = items[i].rect[2];
			rect[3] = items[i].rect[3];

			int[] intersection = Loader.intersect(rect, coords);
			if (intersection != null) {
				int s1 = Loader.getS(rect);
				int s2 = Loader.getS(intersection);
				if (s2 > 0) {
					long r = ((long) s2 << 16) / s1;
					r *= 100;
					if (r > res) {
						ind = i;
						res = r;
					}
				}
			}
		}
		return ind;
	}

	public void keyPressed(int key) {
		keyCode = key;
	}

	public void keyReleased(int key) {
		keyCode = 0;
	}

	public void keyRepeated(int key) {
	}

	public static final int convertKey(int key) {
		return Gamelet.gameView.convertKey(key);
	}

	public void pointerPressed(int x, int y) {
		if (items == null)
			return;
		// Screen coordinates are made relative to the view's origin before hit-testing.
		selected = downTouch(items, x - this.x, y - this.y);
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
		if (items == null)
			return;
		released = downTouch(items, x - this.x, y - this.y);
		// A tap fires only if the release lands on the same item as the press; the selection is
		// then cleared either way.
		if (released != selected) {
			released = -1;
		}
		if (released >= 0)
			onItemPressed(items[released]);
		selected = -1;
	}

	/**
	 * Only latches the key; keyPressed is not called from here.
	 */
	public final void _keyPressed(int key) {
		isKeyPressed = true;
		keyCodePressed = key;
	}

	public final void _keyReleased(int key) {
		isKeyReleased = true;
		keyCodeReleased = key;
	}

	public final void _keyRepeated(int key) {
		keyRepeated(key);
	}

	public final void _pointerPressed(int x, int y) {
		// Pointer events are dropped unless the game runs in touch mode.
		if (!Game.isTouch)
			return;
		pX = x;
		pY = y;
		pressedPos[0] = x;
		pressedPos[1] = y;
		isPressed = true;
	}

	public final void _pointerDragged(int x, int y) {
		if (!Game.isTouch)
			return;
		pX = x;
		pY = y;
		draggedPos[0] = x;
		draggedPos[1] = y;
		isDragged = true;
	}

	public final void _pointerReleased(int x, int y) {
		if (!Game.isTouch)
			return;
		pX = x;
		pY = y;
		releasedPos[0] = x;
		releasedPos[1] = y;
		isReleased = true;
	}

	/**
	 * Resets key state only; the pointer flags and positions are kept.
	 */
	public final void clearKeys() {
		keyCode = 0;
		keyCodePressed = 0;
		keyCodeReleased = 0;
		isKeyPressed = false;
		isKeyReleased = false;
	}

}
