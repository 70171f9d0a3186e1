/*
 * On-screen letter keyboard window for entering a name of at most eight capital letters. Button
 * rectangles come from animation frames. By the indexes this code uses, 0–25 are the letters A–Z,
 * 26 deletes, 27 confirms and 28–29 switch the tab. Keys move a cursor between button centres and
 * fire the button under it. A touch press shows a letter tip and commits it when released over the
 * same button. Confirming closes the window with result 0 unless another profile already uses the
 * name.
 */
package com.jalrorel.game.montezuma2;

public class KeyboardWnd extends Window
{

	private static final int WND_BADNAME = 2;

	private int nAnim;
	public int tab;
	private final int MAX_NAME = 8;
	private int frame;
	private int frameDiv;
	private int cursorPos;

	/**
	 * Per-button rectangles read as left, top, right, bottom, since width is taken as [2] minus
	 * [0].
	 */
	private int[][] buttons;
	/**
	 * Button rectangles shrunk by 10 on every side, so a press on the border between two keys hits
	 * neither.
	 */
	private int[][] touch;
	/**
	 * Centre of each button, used both to draw the cursor and to navigate between buttons by
	 * direction.
	 */
	private int[][] cursorPoints;
	private int[][] textRect;

	private int selected;
	/**
	 * Index of the letter whose pop-up tip is shown, or -1 when no tip is shown.
	 */
	private int tip;

	private int tipOfsX, tipOfsY;
	private int textOfsX, textOfsY;

	public String name;

	/**
	 * Centres the window horizontally and aligns its bottom with the screen bottom, using the size
	 * of frame 7. The tip offsets centre the tip frame above a button using only button 0's width.
	 */
	public KeyboardWnd(final GameScreen gameScreen, final int anim, final int id)
	{
		super(gameScreen, 0, 0, null, null, -1, id);
		frameDiv = 1;

		int[][] r = Loader.getAnimationRect(anim, 7);

		Width = r[0][2];
		Height = r[0][3];
		x = (gameScreen.getWidth() - Width) >> 1;
		y = gameScreen.getHeight() - Height;

		buttons = Loader.getAnimationRect(anim, 0);

		int len = buttons.length;

		touch = new int[len][4];
		cursorPoints = new int[len][2];

		for(int i = 0; i < len; i++)
		{
			touch[i][0] = buttons[i][0] + 10;
			touch[i][1] = buttons[i][1] + 10;
			touch[i][2] = buttons[i][2] - 10;
			touch[i][3] = buttons[i][3] - 10;
			cursorPoints[i][0] = buttons[i][0] + ((buttons[i][2] - buttons[i][0]) >> 1);
			cursorPoints[i][1] = buttons[i][1] + ((buttons[i][3] - buttons[i][1]) >> 1);
		}

		textRect = Loader.getAnimationRect(anim, 8);

		int[][] r2 = Loader.getAnimationRect(anim, 9);

		tipOfsX = ((buttons[0][2] - buttons[0][0]) >> 1) - ((r2[0][2] - r2[0][0]) >> 1);
		tipOfsY = -r2[0][3];
		textOfsX = r2[1][0] + ((r2[1][2] - r2[1][0]) >> 1);
		textOfsY = r2[1][1] + ((r2[1][3] - r2[1][1]) >> 1);

		nAnim = anim;

		name = "";

		final int INVALID_ID = -1;

		selected = INVALID_ID;
		released = INVALID_ID;
		tip = INVALID_ID;
	}

	public void paintUI()
	{
		// paint background
		Loader.drawAnimation(nAnim, 1, 0, 0);

		// paint tab
		Loader.drawAnimation(nAnim, tab + 2, 0, 0);

		ImageFont[] fnt = Game.imgFnt;

		int ofsA = dConst.var(48) + ((buttons[0][2] - buttons[0][0]) >> 1);
		int ofsB = dConst.var(49) + ((buttons[0][3] - buttons[0][1]) >> 1);

		// Each letter is drawn as 'A' plus the button index, so buttons 0–25 must be in
		// alphabetical order. Button 26 reuses frame 4 with a '[' glyph, and button 27 uses frame
		// 5.
		for(int i = 0; i < 26; ++i)
		{
			String s = "" + (char)(65 + i);
			Loader.drawAnimation(nAnim, 4, buttons[i][0], buttons[i][1]);
			fnt[2].drawString(s, buttons[i][0] + ofsA, buttons[i][1] + ofsB, 3);
		}
		Loader.drawAnimation(nAnim, 4, buttons[26][0], buttons[26][1]);
		fnt[2].drawString("[", buttons[26][0] + ofsA, buttons[26][1] + ofsB, 3);

		Loader.drawAnimation(nAnim, 5, buttons[27][0], buttons[27][1]);

		ofsA = textRect[0][0] + ((textRect[0][2] - textRect[0][0]) >> 1);
		ofsB = textRect[0][1] + ((textRect[0][3] - textRect[0][1]) >> 1);

		fnt[0].drawString(name, ofsA, ofsB, 3);

		if(tip >= 0)
		{
			String s = "" + (char)(65 + tip);
			int x_ = buttons[tip][0] + tipOfsX;
			int y_ = buttons[tip][1] + tipOfsY;
			Loader.drawAnimation(nAnim, 6, x_, y_);

			fnt[2].drawString(s, x_ + textOfsX, y_ + textOfsY, 3);
		}

		if(!Game.isTouch)
		{
			// The cursor alternates between frames 0 and 1 of animation 7. With frameDiv 1 the
			// shift equals frame >> 2, so the frame flips every 4 process() ticks.
			Loader.drawAnimation(7, (frame >> frameDiv >> 1) & 1, cursorPoints[cursorPos][0], cursorPoints[cursorPos][1]);
		}
	}

	public void process()
	{
		frame++;
	}

	/**
	 * Appends the letter 'A' plus ch, so ch 2 gives 'C'. Input beyond MAX_NAME is silently
	 * dropped.
	 */
	private void addChar(final int ch)
	{
		if(name.length() < MAX_NAME)
		{
			String s = "" + (char)(65 + ch);
			name += s;
		}
	}

	public void delChar()
	{
		if(name.length() > 0) name = name.substring(0, name.length() - 1);
	}

	/**
	 * An empty name is ignored. A name that matches any other profile opens the error window, but
	 * matching the player's own profile at index playerNum is allowed.
	 */
	public void enter()
	{
		if(name.length() > 0)
		{
			boolean ok = true;

			for(int i = 0; i < Game.profiles.length; i++)
			{
				if((name.equals(Game.profiles[i].name) == true) && (Game.playerNum != i))
				{
					ok = false;
					break;
				}
			}

			if(ok == true)
			{
				modalResult(0);
			}
			else
			{
				showWindow(WND_BADNAME);
			}
		}
	}
	
	private void showWindow(final int wndId)
	{
		if(wndId == WND_BADNAME)
		{
			GameView.showModal(new Window(Game.heroes, Width >> 1, Height / 3, StringManager.getProperty("T118"), 
				StringManager.getProperty("T501"), new int[] { 104 }, WND_BADNAME));
		}
	}

	/**
	 * Fire acts on the button under the cursor. Back also goes through enter(), so with an empty
	 * or duplicate name it does not close the window.
	 */
	public void keyPressed(final int key)
	{
		int action = Gamelet.gameView.convertKey(key);

		// fire
		if(action == GameView.KEY_SELECT)
		{
			if(cursorPos < 26)
			{
				Game.vibrate();
				addChar(cursorPos);
			}
			else
			if(cursorPos == 26)
			{
				Game.vibrate();
				delChar();
			}
			else
			if(cursorPos == 27)
			{
				Game.vibrate();
				enter();
			}
			else
			if(cursorPos == 28 || cursorPos == 29)
			{
				Game.vibrate();
				tab = cursorPos - 28;
			}
		}
		else
		// directions
		if(action == GameView.KEY_LEFT ||
		   action == GameView.KEY_RIGHT ||
		   action == GameView.KEY_UP ||
		   action == GameView.KEY_DOWN)
		{
			// Moves the cursor to another button centre, chosen by GameUtil for the pressed
			// direction.
			cursorPos = GameUtil.getNearPoint(cursorPos, action, cursorPoints, new int[] { 1, 1, 1, 1 });
		}
		else
		if(action == GameView.KEY_BACK)
		{
			Game.vibrate();
			enter();
		}
	}

	/**
	 * Coordinates are made window-relative before hit testing. Letters show a tip and the tab
	 * buttons switch the tab at once, while delete and confirm wait for release. A press outside
	 * every button clears any tip.
	 */
	public void pointerPressed(final int x, final int y)
	{
		selected = Loader.downTouch(touch, x-this.x, y-this.y);

		if(selected >= 0)
		{
			if(selected < 26)
			{
				tip = selected;
			}
			else
			if(selected == 28 || selected == 29)
			{
				tab = selected - 28;
			}

			Game.vibrate();
			Game.playSound(Game.SOUND_CLICK);
		}

		if(tip >= 0 && selected < 0) tip = -1;
	}

	public void pointerDragged(final int x, final int y)
	{
		selected = Loader.downTouch(touch, x-this.x, y-this.y);

		if(selected < 26) tip = selected;
	}

	/**
	 * An action fires only when the release lands on the button last pressed or dragged onto; any
	 * other release cancels the gesture. The letter added is the tip, which follows the drag.
	 */
	public void pointerReleased(final int x, final int y)
	{
		released = Loader.downTouch(touch, x-this.x, y-this.y);
		if(released != selected) released = -1;

		if(released >= 0)
		{
			if(released < 26)
			{
				addChar(tip);
				tip = -1;
			}
			else
			if(released == 26)
			{
				delChar();
			}
			else
			if(released == 27)
			{
				enter();
			}
		}

		selected = -1;
		tip = -1;
	}
}
