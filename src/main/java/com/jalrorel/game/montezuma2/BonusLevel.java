/*
 * Runs a bonus round in which the player taps objects scattered over a background, and each tapped
 * object flies to its slot on a panel. A tap in pointerPressed hides the object and queues a fly
 * task. process advances these tasks each tick through taskAction, and paintUI draws them through
 * drawAction. When a flight ends, the object is marked shown, and checkObjects marks any group
 * that is now full; full groups get particles. Once every object is shown, process records score
 * and accuracy and opens the results window. validate must run before painting or saving, because
 * it loads the rectangles that the other methods index.
 */
package com.jalrorel.game.montezuma2;

public class BonusLevel extends GameScreen
{
	private boolean levelComplete;
	/**	Отклик.*/
	private boolean pressed;
	/**
	 * True once the object at that index was tapped; from then on it is neither drawn on the field
	 * nor tappable.
	 */
	private boolean[] hide;
	/**
	 * True once the object's flight has ended; it is then drawn on the panel and counts toward
	 * completion.
	 */
	private boolean[] show;
	/**
	 * One flag per group of frameCount; a flag stays true until restart, because checkObjects only
	 * recomputes the false ones.
	 */
	private boolean[] complete = new boolean[5];
	/**	Подсказка.*/
	private int hint;
	/**
	 * Milliseconds left for the hint arrow; 0 means the hint button can be used again.
	 */
	private int hintTime;
	private final int hintTimeMax = 5000;
	public int gameTime;
	/**
	 * millis carries the time below one second between ticks, since gameTime counts only whole
	 * seconds.
	 */
	private long millis, deltaT;
	public Image backImg;
	/**	Опорные точки для объекта.*/
	private int[][] touchObj;
	/**	Координаты сборных частей.*/
	private int[][] posObj;
	/**
	 * Per-object offset of its slot, added to the panel origin touch[3] to get the flight target.
	 */
	private int[][] posObjPart;
	/**	Деление.*/
	private int frameDiv = 1;
	/**	Последовательность спрайтов для уровней.*/
	private int[][] frameCount = 
	{
		{5, 4, 4, 4, 4},
		{4, 6, 5, 5, 5},
		{4, 4, 4, 4, 4},
		{3, 4, 4, 4, 5},
		{4, 4, 5, 5, 4}
	};
	/**	Конечные очки за уровень.*/
	private int[] scores = {1000, 1000, 1000, 1000, 1000};
	/**
	 * Counts object taps and missed taps alike, so misses lower the accuracy.
	 */
	private int click;
	public int score;
	public int accuracy;
	public int level;
	/**	Код завершения игры.*/
	public int endGame;
	/**	Кнопка.*/
	private final int ANIM_BUTTON_PAUSE = 1;
	private final int ANIM_BUTTON = 2;
	/**	Спрайты для скрытых позиций.*/
	private final int ANIM_HIDEN_POS = 3;
	/**
	 * Animation id of the objects for level 0; level is added to reach the current set, and each
	 * frame is an object index plus 1.
	 */
	private final int ANIM_OBJECTS = 8;
	/**	Панель с местами сборных частей.*/
	private final int ANIM_PANEL = 13;
	private final int ANIM_ARROW = 14;
	private final int ANIM_FRAME = 16;
	/**	После соединения частей.*/
	private final int ANIM_PARTICLES = 17;
	/**	Параметры формулы.*/
	private final int COEF_12 = 12;
	/**
	 * The percentages by which the four trail points move slower than the flying object.
	 */
	private final int COEF_24 = 24;
	private final int COEF_36 = 36;
	private final int COEF_48 = 48;
	/**	Строки с временем.*/
	public String timeString;

	/**	Параметры задачи.*/
	private static final int TASK_SIZE = 16;
	/**	Задачи.*/
	private int[][] task;
	/**	Задачи.*/
	private int[][] taskTmp;
	/**	Размер задач.*/
	private static final int MAX_TASK = 20;
	/**
	 * Number of active tasks; deleteTask keeps the active ones at the front of task.
	 */
	private int taskN;
	private int[] currentTask;
	public static final int TASK_NONE = -1;
	public static final int TASK_OPEN_OBJECT = 0;
	/**
	 * Width and height of the hint arrow, taken from the first rectangle of its animation.
	 */
	private int[] arrowSize;
	
	/**
	 * Set only by the level constructor, so the level 4 info window opens once and never for a
	 * restored game.
	 */
	private boolean showInfo;
	
	private int frame;
	/**
	 * modalResult tells the windows apart by comparing w.ID with these values.
	 */
	private static final int WND_RESULTS = 0;
	private static final int WND_INFO = 1;
	private static final int WND_REPLAY = 2;
	
	public BonusLevel(int level)
	{
		egoKod = "BonusLevel";
		
		this.level = level;
		showInfo = true;
	}
	public BonusLevel(byte[] data)
	{
		egoKod = "BonusLevel";

		// Reads the fields in the order getData writes them; the object count is one byte, and
		// each flag byte holds bit 1 for hide and bit 2 for show.
		DataBuffer dbuf = new DataBuffer(data);
		this.level = dbuf.readInt();
		this.gameTime = dbuf.readInt();
		this.click = dbuf.readInt();
		int n = dbuf.read();
		hide = new boolean[n];
		show = new boolean[n];
		for(int i = 0; i < n; i++)
		{
			int val = dbuf.read();
			hide[i] = (val & 1) == 1;
			show[i] = (val & 2) == 2;
		}
	}
	public byte[] getData()
	{
		DataBuffer dbuf = new DataBuffer(512);
	
		dbuf.write(this.level);
		dbuf.write(this.gameTime);
		dbuf.write(this.click);
		// touchObj is loaded by validate, so saving needs validate to have run first.
		int n = touchObj.length;
		dbuf.write((byte)n);
		for(int i = 0; i < n; i++)
		{
			int val = (hide[i] ? 1 : 0);
			if (show[i])
			val |= 2;
			dbuf.write((byte)val);
		}
		return dbuf.getData();
	}
	
	public void init()
	{
		task = new int[MAX_TASK][];
		taskTmp = new int[MAX_TASK][];

		updateTimeString();
		start();
	}
	public void validate()
	{
		Loader.clear();
		if (backImg == null)
		{
			// The background loads only once; STAGE 12 and above use the imgBig folder, and the
			// file number is level plus 1.
			backImg = loadBackground("/img" + (dConst.STAGE >= 12 ? "Big" : "") + "/bl" + Integer.toString(level + 1) + ".png");
		}
		Loader.init("/g.l", 6);
		
		int i, d;
		// Rectangles are x1, y1, x2, y2: row 0 is pause, row 1 replay, row 2 hint and row 3 the
		// panel origin. They load only on the first validate.
		if (touch == null)
		{
			touch = Loader.getAnimationRect(0, Game.stageTouch);
			if(dConst.STAGE == 12 && GameView.Height < 590)
			{
				// On short STAGE 12 screens the replay and hint buttons and the panel shift up;
				// for Height 560, d is 600 - 560 - 15 = 25.
				d = 600 - GameView.Height - 15;
				touch[1][1] -= d;
				touch[1][3] -= d;
				touch[2][1] -= d;
				touch[2][3] -= d;
				touch[3][1] -= d;
				touch[3][3] -= d;
			}
			touchObj = Loader.getAnimationRect(level + 3, Game.stageTouch);
			if(dConst.STAGE == 12 && GameView.Height < 600)
			{
				for(i = 0; i < touchObj.length; i++)
				{
					if(touchObj[i][3] > touch[3][1])
					{
						// An object whose bottom lies below the panel top moves up to end 10
						// pixels above it; a bottom of 520 with a panel top of 500 gives d = 30.
						d = touchObj[i][3] - touch[3][1] + 10;
						touchObj[i][1] -= d;
						touchObj[i][3] -= d;
					}
				}
			}
			for(i = 0; i < touchObj.length; i++)
			{
				if(touchObj[i][2] > Width)
				{
					// Objects reaching past the right edge shift left so that they end 5 pixels
					// inside it.
					d = touchObj[i][2] - (Width - 5);
					touchObj[i][0] -= d;
					touchObj[i][2] -= d;
				}
			}
			posObj = Loader.getAnimationRect(ANIM_PANEL, 0);
			posObjPart = Loader.getAnimationRect(level + ANIM_OBJECTS, 0);
			int[][] arrow = Loader.getAnimationRect(ANIM_ARROW, 0);
			arrowSize = new int[2];
			arrowSize[0] = arrow[0][2];
			arrowSize[1] = arrow[0][3];
		}
		hint = -1;
		// Flags restored from a saved game are kept; only a fresh level allocates them.
		if(hide == null)
		{
			hide = new boolean[touchObj.length];
			show = new boolean[touchObj.length];
		}
		// Rebuilds the group flags from show, which matters after saved flags have been restored.
		checkObjects();
		Loader.setFrameStyle(ANIM_FRAME);
		endGame = -1;
		// Level 4 first opens its info window, with the hint arrow already running.
		if(level == 4 && showInfo)
		{
			hint = getHint();
			if(hint >= 0)
				hintTime = hintTimeMax;
			showInfo = false;
			showWindow(WND_INFO);
		}
		Game.playMusic(Game.MUSIC_BONUS);
	}
	/**	Устанавливается задний фон.*/
	private Image loadBackground(String path)
	{
		Image back = null;
		try
		{
			Image im = Image.createImage(path);
			back = Image.createRGBImage(GameUtil.resizeImg(im, Width, Height), Width, Height, false);
		}
		catch(Throwable ex)
		{
			// Any load or scaling failure ends the app, and the method then returns null.
			Gamelet.instance.destroyApp(false);
		}
		return back;
	}
	public void paintUI()
	{
		Loader.drawImage(backImg, 0, 0, 0);
		
		int objAnim;
		int i;
		int l = touchObj.length;
		for(i = 0; i < l; i++)
		{
			if(!hide[i])
			{
				objAnim = ANIM_OBJECTS + level;
				Loader.drawAnimationTopLeft(objAnim, i + 1, touchObj[i][0], touchObj[i][1]);
			}
		}
		int x, y, animId;
		if(hint >= 0)
		{
			// Centres the arrow horizontally over the hinted object and places it just above the
			// object's top edge.
			x = touchObj[hint][0] + (touchObj[hint][2] - touchObj[hint][0] - arrowSize[0]) / 2;
			y = touchObj[hint][1] - arrowSize[1];
			animId = ANIM_ARROW;
			// Frames 1 to 4 cycle, each held for two ticks because frameDiv is 1.
			Loader.drawAnimation(animId, 1 + ((frame >> frameDiv) & 3), x, y);
		}
		animId = ANIM_PANEL;
		Loader.drawAnimation(animId, level + 1, touch[3][0], touch[3][1]);
		for(i = 0; i < l; i++)
		{
			if(show[i])
			{
				objAnim = ANIM_OBJECTS + level;
				Loader.drawAnimation(objAnim, i + 1, touch[3][0], touch[3][1]);
			}
		}
		animId = ANIM_PARTICLES;
		for(i = 0; i < 5; i++)
		{
			if(complete[i])
			{
				// Addition binds before the shift, so the frame is (frame + i) >> 1; this puts
				// each group's particles out of phase with the others.
				Loader.drawAnimation(animId, 
									(frame + i >> frameDiv) % 11, 
									touch[3][0] + posObj[i][0], 
									touch[3][1] + posObj[i][1]);
			}
		}
		animId = ANIM_BUTTON_PAUSE;
		Loader.drawAnimation(animId, selected == 0 ? 1 : 0, touch[0][0], touch[0][1]);
		animId = ANIM_BUTTON;
		Loader.drawAnimation(animId, selected == 1 ? 1 : 0, touch[1][0], touch[1][1]);
		Loader.drawAnimation(animId, 2, touch[1][0], touch[1][1]);
		Loader.drawAnimation(animId, this.hintTime > 0 ? 1 : (selected == 2 ? 1 : 0), touch[2][0], touch[2][1]);
		if(this.hintTime == 0)
		{
			Loader.drawAnimation(animId, 3, touch[2][0], touch[2][1]);
		}
		// While a hint runs, the hint button stays pressed, and frame 0 is drawn clipped as a
		// progress bar.
		if(this.hintTime > 0)
		{
			// Percent first, then width: with hintTime 2500 and a button 80 wide, (5000 - 2500) *
			// 100 / 5000 = 50, then 50 * 80 / 100 = 40 pixels.
			int ax = (hintTimeMax - this.hintTime) * 100 / hintTimeMax * (touch[2][2] - touch[2][0]) / 100;
			Loader.drawAnimation(animId, 0, touch[2][0], touch[2][1],
					ax, -1, -1);
		}
		
		drawAction();
	}
	public void process()
	{
		deltaT = Game.deltaT;
		millis += deltaT;
		if(millis >= 1000)
		{
			// Only one second is taken per call, so a longer tick leaves the remainder in millis
			// for later calls.
			millis -= 1000;
			if(!levelComplete)
				gameTime++;
		}
		if(hintTime > 0)
		{
			// hintTime is an int, so the compound subtraction of the long deltaT narrows the
			// result back to int.
			hintTime -= deltaT;
			if(hintTime <= 0)
			{
				hintTime = 0;
				hint = -1;
			}
		}
		if(!levelComplete)
		{
			boolean complite = true;
			for(int i = 0; i < touchObj.length; i++)
			{
				if(!show[i])
				{
					complite = false;
					break;
				}
			}
			if(complite)
			{
				endGame = 0;
				levelComplete = true;
				score = scores[level];
				// Each shown object needed one counted tap, so click is at least the object count;
				// 21 objects over 30 clicks give 70.
				accuracy = touchObj.length * 100 / click;
				updateTimeString();
				Game.playSound(Game.SOUND_LEVEL_END);
				showWindow(WND_RESULTS);
			}
		}
		taskAction();
		// KEY_BACK returns to the menu.
		if(keyCode != 0)
		{
			if(Gamelet.gameView.convertKey(keyCode) == GameView.KEY_BACK)
			{
				GameView.setCurrent(Game.menu);
			}
			keyCode = 0;
		}
		frame++;
	}
	private void updateTimeString()
	{
		timeString = GameUtil.formatTimeString(gameTime);
	}
	private void restart()
	{
		// Resets the play state and marks every task finished; millis and frame keep running.
		levelComplete = false;
		gameTime = 0;
		int l = touchObj.length;
		for(int i = 0; i < l; i++)
		{
			hide[i] = false;
			show[i] = false;
		}
		for(int i = 0; i < 5; i++)
			complete[i] = false;
		hintTime = 0;
		hint = -1;
		click = 0;
		clearAllTask();
	}
	/**	Получить индекс первого скрытого объекта.*/
	private int getHint()
	{
		int l = touchObj.length;
		for(int i = 0; i < l; i++)
		{
			// Returns the first object still on the field; it returns -1 once every object was
			// tapped, and the hint then stays off.
			if(!hide[i])
				return i;
		}
		return -1;
	}
	/**
	 * The parameter is a group index. For row {5,4,4,4,4}, group 2 covers
	 * objects 9 to 12.
	 */
	private boolean checkOject(int group)
	{
		// first is the sum of the sizes of the earlier groups in this level's row.
		int first = 0;
		for(int i = 0; i < group; i++)
			first += frameCount[this.level][i];
		int last = frameCount[this.level][group];
		for(int i = 0; i < last; i++)
		{
			if(!show[first + i])
				return false;
		}
		return true;
	}
	private void checkObjects()
	{
		for(int i = 0; i < 5; i++)
		{
			if(!complete[i])
				complete[i] = checkOject(i);
		}
	}
	/**===============================================================================
	**	Реализация взаимодействий.
	*/
	private void drawAction()
	{
		int i, j;
		if(taskN == 0)
			return;
		for(i = 0; i < taskN; i++)
		{
			int[] tmp = task[i];
			int action = tmp[0];
			if (action == TASK_OPEN_OBJECT)
			{
				int objID = tmp[2];
				// Half the object's width and height, so a centre point minus these gives the
				// top-left corner.
				int cX = touchObj[objID][2] - touchObj[objID][0] >> 1;
				int cY = touchObj[objID][3] - touchObj[objID][1] >> 1;
				// Шлейф за летящим объектом.
				for(j = 1; j < 5; j++)
				{
					// tmp[9] is the path length, and tmp[11] to tmp[14] are the distances of the
					// four trail points; a point that has arrived is no longer drawn.
					if(tmp[9] != tmp[10 + j])
					{
						// GameUtil.getPos receives the start, the end, the path length and the
						// distance travelled, for one axis at a time.
						int x = GameUtil.getPos(tmp[3], tmp[5], tmp[9], tmp[10 + j]);
						int y = GameUtil.getPos(tmp[4], tmp[6], tmp[9], tmp[10 + j]);
						Loader.drawAnimation(15, (frame >> frameDiv) % 3, x - cX, y - cY);
					}
				}
				int x0 = GameUtil.getPos(tmp[3], tmp[5], tmp[9], tmp[10]);
				int y0 = GameUtil.getPos(tmp[4], tmp[6], tmp[9], tmp[10]);
				objID = ANIM_OBJECTS + level;
				Loader.drawAnimationTopLeft(objID, 1 + tmp[2], x0 - cX, y0 - cY);

				// Once the object itself has arrived, it blinks between frames 3 and 4 of
				// animation 15 until the trail catches up.
				if(tmp[10] == tmp[9])
				{
					Loader.drawAnimation(15, 3 + ((frame >> frameDiv) & 1), x0 - cX, y0 - cY);
				}
			}
		}
	}
	private void initAction()
	{
		// Phase 1 means running. The first tick only stores the straight-line path length in slot
		// 9 and zeroes the five distances, so movement starts on the next tick.
		currentTask[1] = 1;
		if(currentTask[0] == TASK_OPEN_OBJECT)
		{
			currentTask[9] = GameUtil.sqrt(
			(currentTask[5] - currentTask[3]) * (currentTask[5] - currentTask[3]) + 
			(currentTask[6] - currentTask[4]) * (currentTask[6] - currentTask[4]));
			for(int j = 0; j < 5; j++)
			{
				currentTask[10 + j] = 0;
			}
		}		
	}
	private void processAction()
	{
		if(currentTask[0] == TASK_OPEN_OBJECT)
		{
			// Distance per tick scales with the elapsed time: a path of 200, a duration of 1000
			// and a deltaT of 50 give a step of 10, and the trail points gain 9, 8, 7 and 6.
			int step = (int)(currentTask[9] * deltaT / currentTask[7]);
			currentTask[10] += step;
			currentTask[11] += step - (step * COEF_12 / 100);
			currentTask[12] += step - (step * COEF_24 / 100);
			currentTask[13] += step - (step * COEF_36 / 100);
			currentTask[14] += step - (step * COEF_48 / 100);
			// The task ends only when the last and slowest trail point arrives; each distance is
			// clamped at the path length.
			boolean complete = true;
			for(int j = 0; j < 5; j++)
			{
				if(currentTask[10 + j] >= currentTask[9])
					currentTask[10 + j] = currentTask[9];
				else
					complete = false;
			}
			if(complete)
			{
				currentTask[0] = TASK_NONE;
				// Landing is what sets show, and the completion check in process depends on it.
				show[currentTask[2]] = true;
				checkObjects();
			}	
		}		
	}
	private void taskAction()
	{
		if(taskN == 0)
			return;
		int i;
		boolean delete = false;
		for(i = 0; i < taskN; i++)
		{
			// currentTask is the shared slot that initAction and processAction work on.
			currentTask = task[i];
			if(currentTask[0] == TASK_NONE)
			{
				delete = true;
				continue;
			}
			if(currentTask[1] == 0)
			{
				initAction();
			}
			else
			if(currentTask[1] == 1)
			{
				processAction();
			}
		}
		if(delete)
			deleteTask();
	}
	public void addTask(int parameters[])
	{
		// Reuses the int array already in slot taskN when there is one; taskN must be below
		// MAX_TASK, which is 20. Slots 9 to 14 are filled later by initAction.
		int[] tmp = task[taskN];
		int actionID = parameters[0];
		if (tmp == null)
		{
			tmp = new int[TASK_SIZE];
			task[taskN] = tmp;
		}
		// The slot reads TASK_NONE while its parameters are being written, and receives its action
		// id last.
		tmp[0] = TASK_NONE;
		if (actionID == TASK_OPEN_OBJECT)
		{
			tmp[2] = parameters[1];    
			tmp[3] = parameters[2];    //FromSX
			tmp[4] = parameters[3];    //FromSY
			tmp[5] = parameters[4];    //ToSX
			tmp[6] = parameters[5];    //ToSY
			tmp[7] = parameters[6];    //TimeAnimation;
		}	
		tmp[0] = actionID;
		tmp[1] = 0; //Init
		taskN++;
	}
	private void deleteTask()
	{
		if(taskN == 0)
			return;
		int taskTmpN = 0;
		int n = taskN;
		int i;
		// Active tasks go first and finished ones after them, so their arrays stay in task for
		// addTask to reuse; taskN becomes the active count.
		for(i = 0; i < n; i++)
		{
			if(task[i][0] != TASK_NONE)
			{
				taskTmp[taskTmpN++] = task[i];
			}
		}
		taskN = taskTmpN;
		for(i = 0; i < n; i++)
		{
			if(task[i][0] == TASK_NONE)
			{
				taskTmp[taskTmpN++] = task[i];
			}
		}		
		for(i = 0; i < MAX_TASK; i++)
		{
			task[i] = taskTmp[i];
		}
	}
	private void clearAllTask()
	{
		int[] tmp = null;
		for(int i = 0; i < MAX_TASK; i++)
		{
			tmp = task[i];
			// The arrays are kept and only marked finished.
			if (tmp != null)
				tmp[0] = TASK_NONE;
		}
		taskN = 0;
	}
	
	//*==============================================================================
	//	Диалоговые окна.
	private void showWindow(int id)
	{
		if(id == WND_RESULTS)
		{
			GameView.showModal(new ResultWnd(this, 0, 0));
		}
		else if(id == WND_INFO)
		{
			GameView.showModal(new Window(this, Width >> 1, Height / 3,
					StringManager.getProperty("T118"),
					StringManager.getProperty("T119"),
					new int[]{104}, 1));
		}
		else if(id == WND_REPLAY)
		{
			GameView.showModal(new Window(this, Width >> 1, Height / 3,
					StringManager.getProperty("T117"),
					StringManager.getProperty("T282"),
					new int[]{14, 15}, 2));
		}
	}
	public void modalResult(Window w, int res)
	{
		int id = w.ID;
		if(id == WND_RESULTS)
		{
			// Values 0 and 1048560 end the game; 1 restarts the level in place.
			if(res == 0 || res == 1048560)
			{
				Game.endGame();
			}	
			else
			if(res == 1)
			{
				restart();
				GameView.closeModal();
			}
		}
		else
		if(id == WND_INFO)
		{
			GameView.closeModal();
		}
		else
		if(id == WND_REPLAY)
		{
			// 0 confirms the replay; any answer closes the window.
			if(res == 0)
			{
				restart();
			}
			GameView.closeModal();
		}
	}	
	//*==============================================================================
	//	Работа с указателем.
	public void pointerPressed(int x, int y)
	{
		//1.  Определяются кнопки.
		selected = Loader.downTouch(touch, x, y);
		//2.  Определяются объекты.
		if(selected <= 0)
		{
			// Objects are tested only when no button, or the pause button, was hit.
			int objID = Loader.downTouch(touchObj, pX, pY);
			if(objID >= 0 && !hide[objID])
			{
				Game.vibrate();
				Game.playSound(Game.SOUND_CLICK);
				// The flight starts at the object's centre and ends at its slot's centre, which is
				// the panel origin plus the part offset plus half the object size; it lasts 1000
				// ms.
				int x0 = touchObj[objID][0] + (touchObj[objID][2] - touchObj[objID][0] >> 1);
				int y0 = touchObj[objID][1] + (touchObj[objID][3] - touchObj[objID][1] >> 1);
				addTask(new int[]{
					TASK_OPEN_OBJECT,
					objID,
					x0,	//FromSX
					y0,	//FromSY
					touch[3][0] + posObjPart[objID][0] + (touchObj[objID][2] - touchObj[objID][0] >> 1),	//ToSX
					touch[3][1] + posObjPart[objID][1] + (touchObj[objID][3] - touchObj[objID][1] >> 1),	//ToSY
					1000
					});
				// Hiding at once removes the object from the field, so it can't be tapped again
				// mid-flight; setting selected to -1 stops the pause button from acting on
				// release.
				hide[objID] = true;
				hint = -1;
				selected = -1;
				Game.playSound(Game.SOUND_FLY_GEM);
				click++;
			}
			else
			{
				// A miss, including a tap on an already hidden object, counts as a click; a press
				// on the pause button does not.
				if(selected == 0)
				{
					Game.vibrate();
					Game.playSound(Game.SOUND_CLICK);
				}
				else
				click++;
			}
		}
		if(selected > 0)
		{
			Game.vibrate();
			Game.playSound(Game.SOUND_CLICK);
		}
	}
	public void pointerReleased(int x, int y)
	{
		released = Loader.downTouch(touch, x, y);
		// A button acts only when it is released over the same button it was pressed on.
		if(released != selected)
			released = -1;
		if(released == 0)
			Game.pauseGame();
		else
		if(released == 1)
		{
			showWindow(WND_REPLAY);
		}
		else
		if(released == 2 && hintTime == 0)
		{
			hint = getHint();
			if(hint >= 0)
			{
				hintTime = hintTimeMax;
				Game.playSound(Game.SOUND_ADDGEM_HINT);
			}
		}
		selected = -1;
	}
}
