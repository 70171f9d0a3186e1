/*
 * Keeps the achievement state and shows it as a scrollable list screen with three tabs. The static
 * awards array holds an earned flag and a progress counter for each entry of the static AWARDS
 * table. checkAward updates it from gameplay events, toGlobalScore sums the points of earned
 * entries, and getData and the byte[] constructor save and restore it in the same order. On
 * screen, validate lays out the rects, sortAwards picks the row indices for the current tab,
 * paintUI draws the visible rows from scrollY, and the pointer and key handlers together with
 * process drag the list and snap it to rows. process also runs a short step machine that shows a
 * sync window and then calls Game.proEr14.
 */
package com.jalrorel.game.montezuma2;

public class Awards extends GameScreen
{
	/**
	 * Current tab, kept in 0..2 by prevTab and nextTab: 0 lists all awards, 1 earned ones and 2
	 * not yet earned ones, as sortAwards filters them.
	 */
	public int tab;

	/**
	 * Sum of the AWARDS points of every entry whose earned flag is 1; recomputed by the
	 * constructors, init and toGlobalScore.
	 */
	private static int globalScore;
	/**
	 * One row per AWARDS entry: [0] is the earned flag (1 earned, 0 not) and [1] is the progress
	 * counter that checkAward advances and paintUI shows against the target in AWARDS.
	 */
	public static int awards[][];

	/**
	 * Window ids passed to showWindow and read back as view.ID in modalResult.
	 */
	private static final int WND_XOTITE_SINX	= 0;
	private static final int WND_VIP_REG		= 1;
	private static final int WND_ERR_YCR		= 2;
	private static final int WND_SYNC			= 3;

	/**
	 * Result of the last Game.proEr14 call made by process.
	 */
	private static int 			nError;

	/**
	 * Step of the sync machine in process; -1 means idle, and modalResult sets it to 0 to start a
	 * run.
	 */
	private int synchronizeStep = -1;
	/**
	 * Selects what process does once the sync steps reach 2: 1 and 3 run Game.proEr14 once, while
	 * 2 may restart the steps as mode 3.
	 */
	private int	kudaPosleGdite	= 0;

	/**
	 * Indices into AWARDS and awards, and the keyAward values that checkAward switches on.
	 */
	public static final int AWARD_1 = 0;
	public static final int AWARD_2 = 1;
	public static final int AWARD_3 = 2;
	public static final int AWARD_4 = 3;
	public static final int AWARD_5 = 4;
	public static final int AWARD_6 = 5;
	public static final int AWARD_7 = 6;
	public static final int AWARD_8 = 7;
	public static final int AWARD_9 = 8;
	public static final int AWARD_10 = 9;
	public static final int AWARD_11 = 10;
	public static final int AWARD_12 = 11;
	public static final int AWARD_13 = 12;
	public static final int AWARD_14 = 13;
	public static final int AWARD_15 = 14;
	public static final int AWARD_16 = 15;
	public static final int AWARD_17 = 16;
	public static final int AWARD_18 = 17;
	public static final int AWARD_19 = 18;
	public static final int AWARD_20 = 19;
	public static final int AWARD_21 = 20;
	public static final int AWARD_22 = 21;
	public static final int AWARD_23 = 22;
	public static final int AWARD_24 = 23;
	public static final int AWARD_25 = 24;
	public static final int AWARD_26 = 25;
	public static final int AWARD_27 = 26;
	public static final int AWARD_28 = 27;
	public static final int AWARD_29 = 28;

	public static int[][] AWARDS = {
		// 0 - значение достижения, по которому оно выполняется, 0 - если выполняется с одного раза
		// 1 - количество очков, зарабатываемых через это достижение
		{0,  15}
		,{0,  20}
		,{0,  20}
		,{0,  15}
		,{0,  20}
		,{0,  30}
		,{0,  10}
		,{0,  25}
		,{0,  15}
		,{0,  20}
		,{0,  20}
		,{30,  15}
		,{0,  15}
		,{20,  10}
		,{0,  20}
		,{0,  15}
		,{0,  15}
		,{60,  20}
		,{10000,  25}
		,{2500,  20}
		,{0,  20}
		,{1000000,  20}
		,{40,  25}
		,{5,  30}
		,{0,  20}
		,{0,  30}
		,{0,  20}
		,{0,  25}
		,{0,  30}
	};

	/**
	 * Running totals for the 5 second windows of AWARD_4 (destroy) and AWARD_3 (crystals), with
	 * the time each window opened.
	 */
	private static int		destroy;
	private static long		destroyTime;
	private static int		crystals;
	private static long		crystalsTime;
	/**
	 * Set by toGlobalScore when the score changes, so the next paintUI rebuilds sort and tabs 1
	 * and 2 show the new earned state.
	 */
	private static boolean	needSort;
	/**
	 * Requests a redraw of the static frame (tabs, table header, background) in paintUI.
	 */
	public static boolean	updateBackground;

	public Awards()
	{
        egoKod = "Awards";
		tab = 0;
		globalScore = 0;
		// Every row starts at flag 0 and progress 0, so globalScore stays 0.
		awards = new int[AWARDS.length][2];
	}

	public Awards (byte[] data)
	{
        egoKod = "Awards";
		tab = 0;
		// Reads entries in AWARDS index order as a flag byte followed by an int counter, the exact
		// layout getData writes; changing one side needs the same change in the other.
		DataBuffer srcAward = new DataBuffer(data);

		int count = AWARDS.length;
		awards = new int[count][2];
		globalScore = 0;
		for (int i = 0; i < count; i++) {
			awards[i][0] = srcAward.read();
			awards[i][1] = srcAward.readInt();
		}
		// Restores the total points from the loaded flags; only a flag equal to 1 counts.
		for (int i = 0; i < count; i++) {
			if (awards[i][0] == 1)
				globalScore += AWARDS[i][1];
		}
	}

	public byte[] getData()
	{
		// Writes the same flag-byte and int-counter pairs, in the order the byte[] constructor
		// reads them back.
		DataBuffer trgAward = new DataBuffer(256);
		int count = AWARDS.length;
		for (int i = 0; i < count; i++) {
			trgAward.write((byte)awards[i][0]);
			trgAward.write(awards[i][1]);
		}
		return trgAward.getData();
	}

	public void init() {
        // When dConst.var(73) is 0, raises the points of four awards by 5 in the shared static
        // AWARDS table, before the total is summed.
        if (dConst.var(73) == 0)
        {
            AWARDS[AWARD_12][1] += 5;
            AWARDS[AWARD_13][1] += 5;
            AWARDS[AWARD_14][1] += 5;
            AWARDS[AWARD_17][1] += 5;
        }

		globalScore = 0;
		int cnt = awards.length;
		for (int i = 0; i < cnt; i++) {
			if (awards[i][0] == 1) {
				globalScore += AWARDS[i][1];
			}
		}
		// The total is recomputed here so that it uses the possibly raised point values.
		start();
	}

	public void validate() {
		Loader.init("/c.l", 1);
        updateBackground = true;
		// The layout below runs only while touch is still null, so it is computed once and kept
		// for later validate calls; only the tab and scroll state after it are reset every time.
		if (touch == null) {
			touch	= Loader.getAnimationRect(0, Game.stageTouch);
			{
				// Moves rect 0 to the bottom-right corner of the screen, keeping its width and
				// height.
				touch[0][0]	= Width - (touch[0][2] - touch[0][0]);
				touch[0][1]	= Height - (touch[0][3] - touch[0][1]);
				touch[0][3]	= Height;
				touch[0][2]	= Width;
			}

			{
				// Moves rect 5 to the bottom edge, keeping its height; the stage Y correction is
				// then taken off it separately.
				touch[5][1]	= Height - (touch[5][3] - touch[5][1]);
				touch[5][3]	= Height;
			}

			GameUtil.correctRects(touch, 1, 0, Game.correctStageY);
			touch[5][1] -= Game.correctStageY;
			touch[5][3] -= Game.correctStageY;

			int [][]backRects	= Loader.getAnimationRect(3, 0);
			// Centers the table horizontally; rows is the number of award rows visible at once.
			tableX	= (Width - backRects[0][2]) >> 1;
			rows	= dConst.var(3);

			backRects		= Loader.getAnimationRect(3, 1);
			// Row geometry comes from animation 3, frame 1: its rect 0 is the row box, and its
			// rects 1 to 4 (title, info, progress bar, score) are turned into offsets from the row
			// top so that they can be added to each row's y.
			rowX	= tableX + backRects[0][0];
			rowY	= touch[2][3] + backRects[0][1];
			rowW	= backRects[0][2] - backRects[0][0];
			rowH	= backRects[0][3] - backRects[0][1];

			textX	= tableX + backRects[1][0];
			textY	= backRects[1][1] - backRects[0][1];

			infoX	= textX;
			infoY	= backRects[2][1] - backRects[0][1];

			progX	= tableX + backRects[3][0];
			progY	= backRects[3][1] - backRects[0][1];
			progW	= backRects[3][2] - backRects[3][0];
			// Progress text is centered on the bar, e.g. a bar from 100 to 300 gives progTextX =
			// 200.
			progTextX	= progX + (progW >> 1);
			progTextY	= progY + ((backRects[3][3] - backRects[3][1]) >> 1);

			scoreX	= rowX + backRects[4][0] + ((backRects[4][2] - backRects[4][0]) >> 1);
			scoreY	= infoY;

			// With several rows the info text runs from textX up to the left edge of a two-digit
			// score plus a space; with one row the text is centered and may span the row width
			// minus twice the info inset.
			if (rows > 1) {
				infoW	= scoreX - (Game.imgFnt[0].stringWidth("00")>>1) - Game.imgFnt[0].stringWidth(" ") - rowX - backRects[1][0];
			} else {
				textX	= Width >> 1;
				infoX	= Width >> 1;
				infoW	= backRects[0][2] + backRects[0][0] - (backRects[2][0] << 1);

				scoreY	= backRects[4][1] - backRects[0][1] + ((backRects[4][3] - backRects[4][1]) >> 1);
			}

			scoreX += dConst.var(82);
			scoreY += dConst.var(83);

			// Clip and hit box of the list, covering exactly rows * rowH pixels below rowY.
			scrollBox = new int[4];
			scrollBox[0] = rowX;
			scrollBox[1] = rowY;
			scrollBox[2] = scrollBox[0] + rowW;
			scrollBox[3] = scrollBox[1] + rows*rowH;

			backRects = Loader.getAnimationRect(3, 2);
			scrollerX = tableX + backRects[0][0];
			scrollerSize = backRects[0][3] - backRects[0][1];
			// Vertical travel of the scroller knob: box height minus knob height.
			scrollHeight = scrollBox[3] - scrollBox[1] - scrollerSize;

            globalScoreX = dConst.var(97);
            if (dConst.STAGE == 2)
                globalScoreX -= 20;
            globalScoreY = Height - (Game.imgFnt[0].getHeight() >> 1);
		}
		tab = 0;
		fScroll = false;
		isScroll = false;
		scrollY = 0;
		speed = 0;
		// Tab 0 is selected and its row list built every time the screen is validated.
		sortAwards(0);
		Loader.setFrameStyle(6);
	}

	/**
	 * Fills sort with the award indices to show on the given tab, resets scrollY to the top and
	 * sets scrollMax. When dConst.var(73) is 0, AWARD_11 is left out on every tab. On tabs 1 and 2
	 * sort stays null when nothing matches, and paintUI and the scroll code treat null as an empty
	 * list.
	 */
	private void sortAwards(int tab) {
		int size = 0;
		int dest = 0;
		sort	= null;
		scrollY = 0;
		size	= AWARDS.length;

		if (tab == 0) {
            if (dConst.var(73) == 0)
            {
                // First pass counts the entries so that sort can be sized exactly, and the second
                // pass fills it in the same order.
                int count = 0;
                for (int i = 0; i < size; i++)
                {
                    if ((i != AWARD_11) || (dConst.var(73) != 0))
                    {
                       count++;
                    }
                }
                sort	= new int[count];

                dest	= 0;
                for (int i = 0; i < size; i++)
                {
                   if ((i != AWARD_11) || (dConst.var(73) != 0))
                   {
                      sort[dest++]	= i;
                   }
                }
            }
            else
            {
                sort	= new int[size];
                for (int i = 0; i < size; i++) {
                    sort[i]	= i;
                }
            }
		} else if (tab == 1) {
			int [][]awards = Awards.awards;
			int count = 0;
			for (int i = 0; i < size; i++) {
				if (awards[i][0] == 1)
                {
                    if ((dConst.var(73) != 0) || (i != AWARD_11))
                       count++;
				}
            }
			if (count > 0) {
				sort	= new int[count];
				dest = 0;
				for (int i = 0; i < size; i++) {
					if (awards[i][0] == 1)
                    {
                       if ((dConst.var(73) != 0) || (i != AWARD_11))
                          sort[dest++]	= i;
                    }
                }
			}
		} else {
			int [][]awards = Awards.awards;

			int count = 0;
			for (int i = 0; i < size; i++) {
				if (awards[i][0] == 0)
                {
                    if ((dConst.var(73) != 0) || (i != AWARD_11))
                       count++;
                }
            }

			if (count > 0) {
				sort	= new int[count];

				dest	= 0;
				for (int i = 0; i < size; i++) {
					if (awards[i][0] == 0)
                    {
                       if ((dConst.var(73) != 0) || (i != AWARD_11))
                          sort[dest++]	= i;
                    }
                }
			}
		}

		// Only rows past the visible ones can be scrolled to, e.g. 28 entries, 4 rows and rowH 60
		// give scrollMax = 24 * 60 = 1440, and a list that fits gives 0.
		int count = (sort != null ? sort.length : 0) - rows;
		if (count < 0)
		   count = 0;

		scrollMax = count*rowH;
	}

	public void paintUI() {
		ImageFont[]imgFnt = Game.imgFnt;

		// Rebuilding here rather than inside checkAward keeps the rebuild on the drawing path, and
		// it also resets scrollY to 0.
		if (needSort) {
			needSort = false;
			sortAwards(tab);
		}
		// The frame, tab captions and table header are drawn only when updateBackground is set.
		// Without HD they go to an offscreen image and the flag is cleared, so later frames just
		// copy that image. With HD the flag stays set and the frame is redrawn every call.
		if (updateBackground) {
			Graphics g = Game.getGraphics();
            if (!dConst.HD)
            {
                updateBackground = false;
                Game.setOffscreen();
            }
            if (dConst.STAGE == 12 && GameView.Height > 600 && Game.backImg != null)
            {
               Loader.drawImage(Game.backImg, 0, 0, 0);
            }
            if (dConst.var(108) == 1)
            {
               Loader.drawImage(Game.backImg, 0, 0, 0);
            }
			Loader.drawAnimation(4, Game.stageTouch, 0, 0);
			Loader.drawAnimation(1, tab, touch[1][0], touch[1][1]);
			int tabY = touch[4][1];
			// When dConst.var(41) is 0 all three tab captions (T121 to T123) are drawn over their
			// touch rects; otherwise only the current tab's caption is drawn, inside rect 1.
			if (dConst.var(41) == 0) {
				for (int i = 0; i < 3; i++) {
					int thisX = touch[i + 1][0] + ((touch[i + 1][2] - touch[i + 1][0]) >> 1);
					imgFnt[1].drawString(StringManager.getProperty("T" + (i + 121)), thisX, tabY, 1);
				}
			} else {
				int thisX = touch[1][0] + ((touch[1][2] - touch[1][0]) >> 1);
				imgFnt[1].drawString(StringManager.getProperty("T" + (tab + 121)), thisX, tabY, 1);
			}
			Loader.drawAnimation(1, 38, tableX, touch[2][3]);
			Game.setGraphics(g);
		}
        if (!dConst.HD)
        {
            Game.drawOffscreen();
        }
		if (dConst.var(41) == 1) {
			// Arrow offset swings with the sine table, scaled by dConst.var(43)/1024, so the two
			// arrows move apart and back together as frame grows.
			int couner = (dConst.var(43) * dConst.sin[frame % dConst.sin.length]) / 1024;
			Loader.drawAnimation(1, 39, touch[6][0] - couner, touch[6][1]);
			Loader.drawAnimation(1, 40, touch[7][0] + couner, touch[7][1]);
        }

		// Maps the scroll offset to rows, e.g. rowH 60 and scrollY 130 give firstRow 2 and rest
		// 10. The first row then starts 10 px above rowY, and one extra row is drawn to fill the
		// gap at the bottom.
		int firstRow	= scrollY / rowH;
		int rest        = scrollY % rowH;
		int y			= rowY - rest;
		int infoAnchor = 0;
		int scoreAnchor = 1;
		if (rows == 1) {
			infoAnchor = 1;
			scoreAnchor = 3;
		}

		int[][] awards = Awards.awards;
		int rowCount	= rows;
		if (rest != 0)
			 rowCount++;

		int entryCount = 0;
		if (sort != null)
			entryCount = sort.length;

		// Everything in the row loop is clipped to the list box, so partly scrolled rows are cut
		// at its edges.
		Loader.canvasClip(scrollBox[0], scrollBox[1], scrollBox[2] - scrollBox[0], scrollBox[3] - scrollBox[1]);
		for (int j = 0; j < rowCount; j++) {
			int i = (firstRow + j);

			// The loop stops at the first index past the list, or past AWARD_29.
			if (i < entryCount && i <= AWARD_29) {
				int sID = sort[i];
				// Title and description keys are T(125 + 2*sID) and the next one, e.g. sID 3 uses
				// T131 and T132; frame 3 is the plain row and 4 the earned row, and an earned row
				// also gets icon frame 8 + sID.
				boolean has = (awards[sID][0] == 1);

                if (dConst.STAGE == 2)
                {
                    int ofs = has ? 1 : 0;
                    Loader.drawAnimation(1, 3 + ofs, tableX, y);

                    int[] rBox = scrollBox;
                    // For STAGE 2 the row frame is drawn again 8 px lower under a clip that starts
                    // 11 px below the box top, and the earned icon is drawn only inside that clip.
                    Loader.canvasClip(rBox[0], rBox[1] + 11, rBox[2] - rBox[0], rBox[3] - rBox[1] - 11);
                    Loader.drawAnimation(1, 3 + ofs, tableX, y + 8);
                    if (ofs != 0)
                        Loader.drawAnimation(1, 8 + sID, tableX, y + 8);
                    Loader.canvasRestore();

                    int ti = 125 + (sID << 1);
                    Loader.drawBlockText(StringManager.getProperty("T" + ti), 5, textX, y + textY, infoAnchor, infoW, 0);
                    Loader.drawBlockText(StringManager.getProperty("T" + (ti+1)), 5, infoX, y + infoY + 8, infoAnchor, infoW, 0);

                    imgFnt[0].drawString(Integer.toString(AWARDS[sID][1]), scoreX, y + scoreY, scoreAnchor);

                    // A progress bar is drawn only for awards with a target (AWARDS[sID][0] > 0);
                    // one-shot awards show just their points.
                    if (AWARDS[sID][0] > 0) {

                        Loader.drawAnimation(1, 6, tableX, y);
                        int defData = awards[sID][1];
                        // AWARD_24 counts in steps of which 3600 make one unit of its target 5,
                        // e.g. a counter of 9000 shows as 2 and fills 2/5 of the bar.
                        if(sID == AWARD_24)
                           defData/=3600;
                        // The fill width is progW * value / target, computed in long so that large
                        // counters such as AWARD_22 (up to 1000000) times progW cannot overflow
                        // int; the clip then shows only that part of bar frame 7.
                        long draw = (long)defData * progW / AWARDS[sID][0];
                        Loader.canvasClip(progX, scrollBox[1], (int)draw, scrollBox[3] - scrollBox[1]);
                        Loader.drawAnimation(1, 7, progX, y + progY);
                        Loader.canvasRestore();

                        // Shows "value/target", except for AWARD_22 or when dConst.var(28) is 1,
                        // where only the value is shown.
                        String txt = (sID != AWARD_22 && dConst.var(28) != 1)? Integer.toString(defData) + "/" + Integer.toString(AWARDS[sID][0]) : Integer.toString(defData);
                        imgFnt[3].drawString(txt, progTextX, y + progTextY + dConst.var(15), 3);
                    }
                }
                else if (dConst.STAGE == 9 && StringManager.getProperty("ILANG", 0) == 7)
                {
                    int ofs = has ? 1 : 0;
                    Loader.drawAnimation(1, 3 + ofs, tableX, y);

                    if (ofs != 0)
                        Loader.drawAnimation(1, 8 + sID, tableX, y);

                    imgFnt[dConst.var(88)].drawString(StringManager.getProperty("T" + ((sID << 1) + 125)), textX, y + textY, infoAnchor);
                    Loader.drawBlockText(StringManager.getProperty("T" + ((sID << 1) + 126)), 5, infoX, y + infoY, infoAnchor, infoW, 0);

                    imgFnt[0].drawString(Integer.toString(AWARDS[sID][1]), scoreX, y + scoreY, scoreAnchor);

                    if (AWARDS[sID][0] > 0) {

                        // This STAGE 9 layout, used when the ILANG property is 7, shifts the
                        // progress bar and its text 40 px to the right and draws the title with
                        // font dConst.var(88).
                        Loader.drawAnimation(1, 6, tableX + 40, y);
                        int defData = awards[sID][1];
                        if(sID == AWARD_24)
                           defData/=3600;
                        long draw = (long)defData * progW / (long)AWARDS[sID][0];
                        Loader.canvasClip(progX + 40, scrollBox[1], (int)draw, scrollBox[3] - scrollBox[1]);
                        Loader.drawAnimation(1, 7, progX + 40, y + progY);
                        Loader.canvasRestore();

                        String txt = (sID != AWARD_22 && dConst.var(28) != 1)? Integer.toString(defData) + "/" + Integer.toString(AWARDS[sID][0]) : Integer.toString(defData);
                        imgFnt[3].drawString(txt, progTextX+40, y + progTextY + dConst.var(15), 3);
                    }
                }
				else
                {
                int ofs = has ? 1 : 0;
                Loader.drawAnimation(1, has ? 4 : 3, tableX, y);

                if (ofs != 0)
                    Loader.drawAnimation(1, 8 + sID, tableX, y);

				imgFnt[dConst.var(88)].drawString(StringManager.getProperty("T" + ((sID << 1) + 125)), textX, y + textY, infoAnchor);
    			Loader.drawBlockText(StringManager.getProperty("T" + ((sID << 1) + 126)), 5, infoX, y + infoY, infoAnchor, infoW, 0);

    			// On STAGE 6 the score sits 5 px below the row top, and the progress bar moves 2
    			// px right and scoreY + 12 px down.
    			imgFnt[0].drawString(Integer.toString(AWARDS[sID][1]), scoreX, (dConst.STAGE == 6 ? 5 : scoreY) + y, scoreAnchor);
    			if (AWARDS[sID][0] > 0) {
    				Loader.drawAnimation(1, 6, tableX + (dConst.STAGE == 6 ? 2 : 0), y + (dConst.STAGE == 6 ? scoreY + 12 : 0));
                    int defData = awards[sID][1];
                    if(sID == AWARD_24)
                       defData/=3600;
                    long draw = (long)defData * progW / AWARDS[sID][0];
    				Loader.canvasClip(progX + (dConst.STAGE == 6 ? 2 : 0), scrollBox[1], (int)draw, scrollBox[3] - scrollBox[1]);
    				Loader.drawAnimation(1, 7, progX + (dConst.STAGE == 6 ? 2 : 0), y + progY + (dConst.STAGE == 6 ? scoreY + 12 : 0));
    				Loader.canvasRestore();
                    String txt = (sID != AWARD_22 && dConst.var(28) != 1)? Integer.toString(defData) + "/" + Integer.toString(AWARDS[sID][0]) : Integer.toString(defData);
    				imgFnt[3].drawString(txt, progTextX + (dConst.STAGE == 6 ? 2 : 0), y + progTextY + dConst.var(15) + (dConst.STAGE == 6 ? scoreY + 12 : 0), 3);
    			}
                }
			} else {
				break;
			}
			y += rowH;
		}

		// Pads a short list with empty row frames (frame 5), so the table always shows rows rows.
		if (entryCount < rows) {
			int count	= rows - entryCount;
			for (int i = 0; i < count; i++) {
				Loader.drawAnimation(1, 5, tableX, y);
				y	+= rowH;
			}
		}
		Loader.canvasRestore();

		// Knob position is proportional to scroll, e.g. scrollY equal to scrollMax puts its top at
		// scrollBox[3] - scrollerSize.
		if (scrollMax > 0)
			Loader.drawAnimation(1, 37, scrollerX, scrollBox[1] + scrollY*scrollHeight/scrollMax);

		// In single-row mode a "current / total" counter is shown, e.g. firstRow 0 of 28 entries
		// reads "1 / 28".
		if (rows == 1 && sort != null)
			imgFnt[1].drawString(Integer.toString(firstRow + 1)+ " / " + Integer.toString(sort.length), Width >> 1, touch[8][1], 1);

		String globalScoreIS = getDemoSign(Gamelet.strVersion) + StringManager.getProperty("T" + dConst.var(102));

        // On STAGE 3 label and score form one centered block text between both globalScoreX
        // margins; if it is wider than that it wraps, so it starts one line higher.
        if (dConst.STAGE == 3)
        {
            globalScoreIS += " " + Integer.toString(globalScore);
            int strW = GameView.Width - (globalScoreX << 1);
            int strH = globalScoreY;
            if (imgFnt[dConst.var(18)].stringWidth(globalScoreIS) > strW)
                strH -= imgFnt[dConst.var(18)].getHeight();
            Loader.drawBlockText(globalScoreIS, dConst.var(18), globalScoreX + (strW >> 1), strH, 3, strW, 0);
        }
        else if (dConst.STAGE == 5 && StringManager.getProperty("ILANG", 0) == 2)
        {
            imgFnt[dConst.var(18)].drawString(globalScoreIS, globalScoreX-15, globalScoreY, 2);
            imgFnt[dConst.var(18)].drawString(Integer.toString(globalScore), globalScoreX-15+ imgFnt[dConst.var(18)].stringWidth(StringManager.getProperty("T" + dConst.var(102)) + " "), globalScoreY, 2);
        }
        else
        {
            imgFnt[dConst.var(18)].drawString(globalScoreIS, globalScoreX, globalScoreY, 2);
            imgFnt[dConst.var(19)].drawString(Integer.toString(globalScore), globalScoreX + imgFnt[dConst.var(18)].stringWidth(StringManager.getProperty("T" + dConst.var(102)) + " "), globalScoreY, 2);
        }

		// The back button uses frame 1 while rect 0 is the pressed rect, and frame 0 otherwise.
		Loader.drawAnimation(2, selected == 0 ? 1 : 0, touch[0][0], touch[0][1]);
	}

	public void process() {
		// While the sync machine runs, scrolling and the frame counter are paused. Step 0 shows
		// WND_SYNC unless GameView already reports it, and step 1 only advances through default.
		// So at least one further call passes before step 2 ends the run and calls Game.proEr14.
		if (synchronizeStep >= 0) {
			Window.animate = false;
			switch (synchronizeStep) {
				case 0:
					if(!GameView.netWND(WND_SYNC))
						showWindow(WND_SYNC);
					synchronizeStep++;
					break;
				case 2:
					synchronizeStep = -1;
					Window.animate = dConst.var(78) == 1;
					if (kudaPosleGdite == 1)
					{
						Game.neNadoVMenu = true;
						nError = 0;
						nError = Game.proEr14(0);

						GameView.closeModal();
						showWindow(WND_ERR_YCR);
						Game.neNadoVMenu = false;
					}
					else if (kudaPosleGdite == 2)
					{	//нажал ок в меню
						Game.neNadoVMenu = true;
						nError = 0;
						nError = Game.proEr14(0);
						// A result of 9191 just closes the window, 0 restarts the steps in mode 3
						// and returns without clearing neNadoVMenu, and any other value shows
						// WND_ERR_YCR.
						if (nError != 9191)
						{
						   if (nError == 0)
						   {
							  synchronizeStep = 0;
							  kudaPosleGdite = 3;
							  return;
						   }
						   else
						   {
							  GameView.closeModal();
							  showWindow(WND_ERR_YCR);

						   }
						}
						else
							GameView.closeModal();

						Game.neNadoVMenu = false;
					}
					else if (kudaPosleGdite == 3)
					{//контрольная синхронизация
						Game.neNadoVMenu = true;nError = 0;
						nError = Game.proEr14(0);

						GameView.closeModal();
						showWindow(WND_ERR_YCR);
						Game.neNadoVMenu = false;
					}

					break;

				default:
					synchronizeStep++;
				break;
			}
			return;
		}

		// While the pointer is down, the list moves by the pointer's travel since the last step,
		// dragging up to scroll down. Movement only starts after the pointer has moved more than
		// 10 px in one step, and the last nonzero delta is kept in oldDy for the snap.
		if (fScroll) {
			int cy = oldY - sY;
			if (cy != 0)
				oldDy	= cy;

			if (!isScroll && GameUtil.abs(cy) > 10) {
				isScroll = true;
				oldY	= sY;
			}
			if (isScroll) {
				scrollY += cy;
				if (scrollY < 0) {
					scrollY = 0;
				} else if (scrollY >= scrollMax) {
					scrollY = scrollMax;
				}
				oldY	= sY;
			}
		} else {
			// After release the list snaps to a whole row in the direction of the last movement,
			// with speed doubling each call. With rowH 60, scrollY 130 and oldDy 4 it moves to
			// 134, 142 and 158, then jumps to 180. With oldDy -4 it moves to 126, then snaps back
			// to 120.
			int rest	= scrollY%rowH;
			if (rest == 0) {
				speed = 0;
			} else {
				if (speed == 0)
					speed = oldDy;
				if (speed != 0) {
					if (rest + speed <= 0) { // есть сдвиг вверх
						scrollY -= rest;
						speed = 0;
					} else {
						if (rest + speed >= rowH) { // есть сдвиг вниз
							scrollY +=	rowH - rest;
							speed 	= 0;
						} else {
							scrollY += speed;
						}
					}
					if (scrollY < 0) {
						scrollY = 0;
					} else if (scrollY >= scrollMax) {
						scrollY = scrollMax;
					}
					if (speed != 0)
						speed *= 2;
				}
			}
		}
		frame++;
	}

	/**
	 * Edges count as inside; the box spans the visible rows only.
	 */
	private boolean inScrollBox(int x, int y) {
		boolean res = (x >= scrollBox[0]);
		res &= (y >= scrollBox[1]);
		res &= (x <= scrollBox[2]);
		res &= (y <= scrollBox[3]);
		return res;
	}

	public void keyRepeated(int key) {
		_keyPressed(key);
	}

	/**
	 * Left and right switch tabs, and back returns to Game.menu. Up and down nudge by rowH/16
	 * (e.g. 4 px for rowH 64) and set oldDy to ±4, so process finishes the snap in that direction.
	 */
	public void keyPressed(int key) {
		int code = Gamelet.gameView.convertKey(key);
		if (code == GameView.KEY_BACK) {
			Game.vibrate();
			GameView.setCurrent(Game.menu);
		} else if (code == GameView.KEY_LEFT) {
			Game.vibrate();
			prevTab();
		} else if (code == GameView.KEY_RIGHT) {
			Game.vibrate();
			nextTab();
		} else if (code == GameView.KEY_UP) {
			oldDy = -4;
			scrollY -= (rowH >> 4);
			if (scrollY < 0)
				scrollY = 0;
		} else if (code == GameView.KEY_DOWN) {
			oldDy = 4;
			scrollY += (rowH >> 4);
			if (scrollY >= scrollMax)
				scrollY = scrollMax;
		}
	}

	private void prevTab() {
		if (tab > 0)
			tab--;
		// The list is rebuilt even when the tab is already at its limit, which also resets
		// scrollY.
		sortAwards(tab);
		updateBackground = true;
	}

	private void nextTab() {
		if (tab < 2)
			tab++;
		sortAwards(tab);
		updateBackground = true;
	}

	/**
	 * Rect 5 never counts as a press. In tab layout (dConst.var(41) is 0) rects 1 to 3 pick tabs 0
	 * to 2 and rect 4 acts like rect 1; otherwise rects 6 and 7 step to the previous or next tab.
	 */
	public void pointerPressed(int _x, int _y) {
		selected = Loader.downTouch(touch, _x, _y);
		if (selected == 5)
			selected = -1;
		if (dConst.var(41) == 0) {
			if (selected == 4)
				selected = 1;
			if (selected > 0 && selected < 4) {
				updateBackground = true;
				tab = selected - 1;
				sortAwards(tab);
			}
		} else {
			if (selected == 6 && dConst.var(41) == 1) {
				prevTab();
			} else if (selected == 7 && dConst.var(41) == 1) {
				nextTab();
			}
		}
		if (selected >= 0) {
		    Game.vibrate();
			Game.playSound(Game.SOUND_CLICK);
		}
		speed = 0;
		// A press that hits no rect may start a drag, but only when it lands inside the list box;
		// sY and oldY both start at the pointer's y so the first delta is 0.
		if (selected < 0) {
			fScroll	= inScrollBox(_x, _y);
			sY = oldY = _y;
			if (!fScroll)
				Game.playSound(Game.SOUND_CLICK);
		}
	}

	private int inRow(int _x, int _y) {
		return (_y - scrollBox[1])/rowH;
	}

	public void pointerDragged(int _x, int _y) {
		if (fScroll) {
			// Leaving the list box ends the drag at once.
			fScroll = inScrollBox(_x, _y);
			sY = _y;
		}
	}

	public void pointerReleased(int _x, int _y) {
		if (fScroll) {
			sY = _y;
			fScroll = false;
			isScroll = false;
		}
		// A release counts only on the same rect that was pressed; rect 0 returns to Game.menu.
		released = Loader.downTouch(touch, _x, _y);

		if (released < 0) {
			sY = oldY = _y;
			if (!fScroll)
				Game.playSound(Game.SOUND_CLICK);
		}
		if (released == 5)
			released = -1;
		if (released != selected)
			released =-1;
		if (released == 0) {
			GameView.setCurrent(Game.menu);
		} else if (released == 5) {
			showWindow(WND_XOTITE_SINX);
		}
		selected = -1;
	}

	/**
	 * Advances award keyAward from one gameplay event whose meaning depends on the award, usually
	 * data[0], then sums the score again. It does nothing while Game.pokazPuzz is set. Once a flag
	 * is 1 it is not cleared here, and a changed total for a player with isReg set raises
	 * Game.player.awardNadoSlat.
	 */
	public static void checkAward(int keyAward, int[] data) {

		if (Game.pokazPuzz)
			return;

		long nowTime = Game.currentTimeMillis;
		int oldScore = globalScore;

		switch (keyAward) {
			case AWARD_1:
				if (awards[keyAward][0] == 0 && data[0] >= 10) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_2:
				if (awards[keyAward][0] == 0 && data[0] >= 10) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_3:
				// >= 10 crystals within 5 seconds
				if (awards[keyAward][0] == 0) {
					// The window opens at the first event and lasts 5000 ms. For example, 4 at t=0
					// and 6 at t=3000 make 10 and earn it, but 6 at t=6000 would open a new window
					// holding 6.
					if (crystals == 0
						|| nowTime - crystalsTime > 5000) {

						crystalsTime	= nowTime;
						crystals 		= data[0];
					} else {
						crystals 		+= data[0];
						if (crystals >= 10)
							awards[keyAward][0] = 1;
					}
				}
				break;
			case AWARD_4:
				// >= 25 destroyed within 5 seconds
				if (awards[keyAward][0] == 0) {
					if (destroy == 0
						|| nowTime - destroyTime > 5000) {

						destroyTime	= nowTime;
						destroy 	= data[0];
					} else {
						destroy 	+= data[0];
						if (destroy >= 25) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_5:
				if (awards[keyAward][0] == 0 && data[0] >= 40) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_6:
				if (awards[keyAward][0] == 0) {
					// Streak counter: an event with data[0] of 0 resets progress to 0, and 5
					// events in a row with a nonzero value earn the award.
					if (data[0] == 0) {
						awards[keyAward][1] = 0;
						break;
					}
					if (awards[keyAward][1] < 5) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] >= 5) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_7:
				if (awards[keyAward][0] == 0 && data[0] >= 7) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_8:
				if (awards[keyAward][0] == 0 && data[0] >= 5) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_9:
				if (awards[keyAward][0] == 0 && data[0] >= 7) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_10:
				if (awards[keyAward][0] == 0) {
					if (data[0] == 0) {
						awards[keyAward][1] = 0;
						break;
					}
					if (awards[keyAward][1] < 15) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 15) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_11:
				if (awards[keyAward][0] == 0 && data[0] <= 60) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_12:
				if (awards[keyAward][0] == 0) {
					if (awards[keyAward][1] < 30) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 30) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;

			case AWARD_13:
				// Progress is recomputed as how many of data[0..2] are at least 1, so data needs
				// at least 3 entries; all 3 earn it, and once 3 is reached no more events are
				// read.
				if (awards[keyAward][1] < 3) {
					int good	= 0;
					for (int i = 0; i < 3; i++) {
						if (data[i] >= 1)
							good++;
					}
					awards[keyAward][1]	= good;
					if (awards[keyAward][1] == 3) {
						awards[keyAward][0] = 1;
					}
				}
				break;
			case AWARD_14:
				if (awards[keyAward][0] == 0) {
					if (awards[keyAward][1] < 20) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 20) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_15:
				if (awards[keyAward][1] < 6) {
					int good	= 0;
					for (int i = 0; i < 6; i++) {
						if (data[i] >= 1)
							good++;
					}
					awards[keyAward][1]	= good;
					if (awards[keyAward][1] == 6) {
						awards[keyAward][0] = 1;
					}
				}
				break;
			case AWARD_16:
				if (awards[keyAward][1] < 7) {
					int good	= 0;
					for (int i = 0; i < 7; i++) {
						if (data[i] >= 1)
							good++;
					}
					awards[keyAward][1]	= good;
					if (awards[keyAward][1] == 7) {
						awards[keyAward][0] = 1;
					}
				}
				break;
			case AWARD_17:
				if (awards[keyAward][0] == 0) {
					if (data[0] == 0) {
						awards[keyAward][1] = 0;
						break;
					}
					if (awards[keyAward][1] < 50) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] >= 50) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_18:
				if (awards[keyAward][0] == 0) {
					if (awards[keyAward][1] < 60) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] >= 60) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_19:
				// Adds data[0] and clamps at the 10000 target, so the stored value never exceeds
				// what paintUI divides by.
				if (awards[keyAward][1] < 10000) {
					awards[keyAward][1]	+= data[0];
					if (awards[keyAward][1] >= 10000) {
						awards[keyAward][0] = 1;
						awards[keyAward][1] = 10000;
					}
				}
				break;
			case AWARD_20:
				if (awards[keyAward][1] < 2500) {
					awards[keyAward][1]++;
					if (awards[keyAward][1] >= 2500) {
						awards[keyAward][0] = 1;
						awards[keyAward][1] = 2500;
						}
				}
				break;
			case AWARD_21:
				if (awards[keyAward][0] == 0) {
					if (awards[keyAward][1] < 40) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 40) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_22:
				if (awards[keyAward][0] == 0) {
					if ((awards[keyAward][1] += data[0]) >= 1000000) {
						awards[keyAward][0] = 1;
						awards[keyAward][1] = 1000000;
					}
				}
				break;
			case AWARD_23:
				if (awards[keyAward][0] == 0) {
					// Stores the latest value rather than a sum; any single event of 40 or more
					// earns it.
					if ((awards[keyAward][1] = data[0]) >= 40) {
						awards[keyAward][0] = 1;
					}
				}
				break;
			case AWARD_24:
				if (awards[keyAward][0] == 0) {
					// 18000 events earn this award; paintUI shows the counter divided by 3600
					// against the target 5.
					if (awards[keyAward][1] < 18000) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 18000) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_25:
				// every value must be at least 3
				if (awards[keyAward][0] == 0) {
					// A single value below 3 returns at once, so the score is not summed again for
					// that call.
					for (int i : data)
						if (i < 3)
							return;
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_26:
				if (awards[keyAward][0] == 0) {
					if (data[0] == 0) {
						awards[keyAward][1] = 0;
						break;
					}
					if (awards[keyAward][1] < 15) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 15) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
			case AWARD_27:
				if (awards[keyAward][0] == 0) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_28:
				if (awards[keyAward][0] == 0) {
					awards[keyAward][0] = 1;
				}
				break;
			case AWARD_29:
				if (awards[keyAward][0] == 0) {
					if (awards[keyAward][1] < 120) {
						awards[keyAward][1]++;
						if (awards[keyAward][1] == 120) {
							awards[keyAward][0] = 1;
						}
					}
				}
				break;
		};

		// The total is summed after every event, and toGlobalScore also asks for a background
		// redraw.
		toGlobalScore();
		if (oldScore != globalScore) {
			if (Game.player.isReg)
				Game.player.awardNadoSlat	= true;
		}
	}
	/**
	 * WND_SYNC is shown as a stay-on-top window through GameView.show, while the other two are
	 * modal dialogs passing this screen as their handler.
	 */
	private void showWindow(int id)	{
		if(id==WND_XOTITE_SINX)
			GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"),StringManager.getProperty("T512"), new int[]{14,15}, WND_XOTITE_SINX));
		else if(id==WND_VIP_REG)
			GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"),StringManager.getProperty("T514"), new int[]{14,15}, WND_VIP_REG));
		else if(id==WND_ERR_YCR)
			;
		else if(id == WND_SYNC)
			GameView.show(new Window(this, dConst.var(101), Height >> 2, StringManager.getProperty("T502"), StringManager.getProperty("T314"), 0, WND_SYNC), GameView.WM_STAY_ON_TOP);

	}
	public void modalResult(Window view, int result)
	{
		// The dialog is closed before acting on its result, and the background is marked for a
		// redraw.
		GameView.closeModal();
		updateBackground = true;
		// In WND_XOTITE_SINX a registered player starts sync mode 1, and anyone else
		// gets WND_VIP_REG. Choosing result 0 in WND_VIP_REG starts sync mode 2.
		if(view.ID==WND_XOTITE_SINX)
		{
			if(result==0)
			{
				if(Game.player.isReg) 
				{
					synchronizeStep = 0;
					kudaPosleGdite = 1;
				}
				else
					showWindow(WND_VIP_REG);
			}
				
		}
		else if (view.ID == WND_VIP_REG)
		{
			if (result == 0)
			{
				synchronizeStep = 0;
				kudaPosleGdite = 2;
			}
		}
	}
	/**
	 * Sums the points of all earned awards; needSort is raised only when the total changes, since
	 * only then can an earned flag have changed the tab 1 and tab 2 lists.
	 */
	public static void toGlobalScore() {
		int old	= globalScore;
		globalScore	= 0;
		int cnt = AWARDS.length;
		for (int i = 0; i < cnt; i++) {
			if (awards[i][0] == 1) {
				globalScore += AWARDS[i][1];
			}
		}
		updateBackground = true;
		if (old != globalScore) {
			needSort	= true;
		}
	}
	/**
	 * Returns "." when AppCtrl.isDemoVersion() is true and "" otherwise; ver only sets how many
	 * passes run (two when null, one otherwise) and does not change the result.
	 */
	private static final String getDemoSign(String ver) {
		String res		= "";
		for (int i = 0; i < (ver == null ? 2 : 1); i++) {
			if (AppCtrl.isDemoVersion()) {
				res	= ".";
				if (!".".equals(ver)) {
				   break;
				}
			}
		}
		return res;
	}

	/**
	 * Layout computed once in validate; row offsets such as textY, infoY, progY and scoreY are
	 * relative to each row's top.
	 */
	private int tableX, rowX, rowY, rowW, rowH, rows, textX, textY, scoreX, scoreY;
	private int progX, progY, progW, scrollMax, scrollerX;
	public int scrollY;
	private int scrollerSize, progTextX, progTextY, infoX, infoY, infoW;
	/**
	 * List box as left, top, right and bottom, used for clipping, hit tests and scroller travel.
	 */
	private int []scrollBox;
	private int scrollHeight;
	private static int globalScoreX;
	private static int globalScoreY;

 	/**
 	 * Award indices shown on the current tab in display order, or null when the tab is empty.
 	 */
 	private int []sort;

 	private int frameDiv= 1;
 	private int frame;

	private boolean fScroll;
	private boolean isScroll;
	/**
	 * sY is the latest pointer y and oldY the y already applied to scrollY. speed is the snap step
	 * in pixels per process call, and oldDy the last nonzero movement that seeds it.
	 */
	private int sY, oldY, speed, oldDy;

}
