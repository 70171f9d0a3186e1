/*
 * Static hub of the game: it holds the shared state, starts the app, stores saves in record
 * stores, controls sound and music, switches between game modes and applies in-app purchases.
 * init() reads the build properties and the stage constants first, then the purchase flags, then
 * the main save, then the current player's profile, and only then the language and the fonts. The
 * main store written by save() holds records, the profile list, the purchased puzzle levels and
 * the current player index. Each profile's own store, written by saveProfile(), holds options,
 * awards, serialized mode data, scores, levels and times. startGame, endGame and saveGame move the
 * live Map or Match3 objects to and from the questData, endlessData and puzzleData byte arrays.
 * Purchases go into the AM_PURCHASES queue, which is saved to its own store, and a worker thread
 * in processAMPurchases applies them to the town or to pokupPuzzleLevels.
 */
package com.jalrorel.game.montezuma2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Game
{
	
	public static final boolean		DEBUGPR				= false;

	public static final boolean		DEBUGpokazPuzz		= false;

	public static final boolean		needGPGS			= true;			// если игра требует и использует google play game services, true, иначе false

	/**
	 * Name of the record store that holds the current main save; save() writes it and load() reads
	 * it first.
	 */
	public static final String		RSNAME				= "montezuma022";

	/**
	 * Name of an older main store; load() reads it only when RSNAME and RSNAME_OLD1 are both
	 * missing, migrates it and then deletes it.
	 */
	public static final String		RSNAME_OLD			= "montezuma020";

	/**
	 * Name of an older main store that load() tries second; its profiles are migrated with
	 * loadProfileOld(j, true) and the store is then deleted.
	 */
	public static final String		RSNAME_OLD1			= "montezuma021";

	/**
	 * Record store holding the pokup4 flag array, written by savePokup4 and read by
	 * loadMarketPokup4.
	 */
	public static final String		RSNAME_POK4			= "montpok4";

	public static final String		RSNAMEFREE			= "montezumafree";

	public static final int			COLOR_BLACK			= 0;

	public static final int			COLOR_LIGHT			= 0x990000;

	public static final int			COLOR_WHITE			= 0xFFFFFF;

	public static final byte		LANDSCAPE			= 0;

	public static final byte		PORTRAIT			= 1;

	/**
	 * Sound ids index soundNames, soundLength and soundPriority; playSound drops ids above 15,
	 * which matches the 16 entries of soundNames.
	 */
	public static final byte		SOUND_CLICK			= 0;

	public static final byte		SOUND_BUY_MIX_ADDHINT = 1;

	public static final byte		SOUND_LEVEL_START			= 2;

	public static final byte		SOUND_LEVEL_END		= 3;

	public static final byte		SOUND_SUPERMODE		= 4;

	public static final byte		SOUND_ADD_BONUS		= 5;

	public static final byte		SOUND_BONUS_DETONATION = 6;

	public static final byte		SOUND_CAP_CLICK		= 7;

	public static final byte		SOUND_CAP_DROP		= 8;

	public static final byte		SOUND_CAP_DESTROY	= 9;

	public static final byte		SOUND_FLY_GEM		= 10;
	
	public static final byte		SOUND_ADDGEM_HINT	= 11;

	public static final byte		SOUND_BONUS_TIME	= 12;

	public static final byte		SOUND_BONUS_SOLIDARITY	= 13;

	public static final byte		SOUND_BONUS_FIREPOST = 14;
	
	public static final byte		SOUND_BONUS_MULTIPLIER = 15;
	
	public static final byte		SOUND_SELECT_TOTEM	= 16;

	public static final byte		SOUND_COMBO2		= 17;

	public static final byte		SOUND_COMBO3		= 18;

	public static final byte		SOUND_COMBO4		= 19;

	public static final byte		SOUND_COMBO5		= 20;

	public static final byte		SOUND_COMBO6		= 21;

	public static final byte		SOUND_COMBO7		= 22;

	/**
	 * Music ids index musicNames and loop and are passed to playMusic.
	 */
	public static final byte		MUSIC_MENU			= 0;

	public static final byte		MUSIC_MAP			= 1;

	public static final byte		MUSIC_GAME1			= 2;

	public static final byte		MUSIC_GAME2			= 3;

	public static final byte		MUSIC_GAME3			= 4;

	public static final byte		MUSIC_BONUS			= 5;

	public static final byte		MODE_MENU			= 0;

	public static final byte		MODE_AWARDS			= 1;

	public static final byte		MODE_RECORDS		= 2;

	public static final byte		MODE_MAP			= 3;

	public static final byte		MODE_TOWN			= 4;

	public static final byte		MODE_GAME			= 5;

	public static final byte		MODE_BONUSLEVEL		= 6;

	/**
	 * Values stored in gameMode; they choose the branch taken in startGame, endGame, saveGame and
	 * setPause.
	 */
	public static final byte		GM_QUEST			= 0;

	public static final byte		GM_ENDLESS			= 1;

	public static final byte		GM_PUZZLE			= 2;

	/**
	 * Indexes into isOption, which is written at the start of every profile record, so options
	 * follow the player.
	 */
	public static final int			OPTION_MUSIC		= 0;

	public static final int			OPTION_SOUND		= 1;

	public static final int			OPTION_VIBRA		= 2;

	public static final int			OPTION_LANG			= 3;

	public static final int			OPTION_MUSIC_VOLUME = 4;

	public static final int			OPTION_SOUND_VOLUME = 5;

	public static Image[]			Img;

	private static Graphics			g;

	/**
	 * Stays -1 until startGame runs; while it is negative, saveGame skips the per-mode capture and
	 * only writes the stores.
	 */
	public static int				gameMode			= -1;

	public static Heroes			heroes;

	/**
	 * save() writes the length of this array as a single byte, and load() reads it back with
	 * db.read().
	 */
	public static Profile[]			profiles;

	/**
	 * Index into profiles of the active player; it is also written as one byte at the end of the
	 * main store.
	 */
	public static int				playerNum;

	public static Profile			player;

	public static Match3			match3;

	public static Town				town;

	public static Town				endlessTown;

	public static MainMenu			menu;

	public static SoundManager		musicManager;

	public static SoundPoolManager	soundManager;

	public static ImageFont[]		imgFnt;

	public static String			abc					= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!?,.:;@#$%^&*(){}[]_|-+=/\\ ";

	/**
	 * During migration these count the quest levels whose levelTime is 0 (green), 1 (yellow) or 2
	 * (blue); otherwise they are loaded and saved with the profile.
	 */
	public static int				blueMask, greenMask, yelloMask;

	public static long				currentTimeMillis;

	public static int				undoPos;

	public static int				endlessTime, endlessScore;

	public static int				endlessLevel;

	public static Awards			awards;

	public static Map				puzzle;

	public static int				puzzleLevel, puzzleTime, puzzleScore;

	/**
	 * Serialized endless game; null means no endless game exists, and startGame then builds a
	 * fresh town and Match3.
	 */
	public static byte[]			endlessData;

	/**
	 * Serialized puzzle map; null makes startGame create new Map(GM_PURCHASE)-style fresh state
	 * through new Map(mode).
	 */
	public static byte[]			puzzleData;

	public static int				correctStageX;

	public static int				correctStageY;

	public static boolean			isTouch;

	public static boolean			isCacheImg;

	public static boolean			isVolumeEnable		= false;

	public static boolean			isBonusEnable		= false;

	public static boolean			isFade				= false;

	public static boolean			isFadeLogo			= false;

	public static boolean			isCheat				= false;

	public static int				orientation;

	public static boolean			isStaticDraw		= false;

	public static boolean			isScrollAbout		= false;

	public static boolean			isStaticAbout		= false;

	/**
	 * Resource paths of the music tracks, indexed by the MUSIC_ ids.
	 */
	private static String[]			musicNames			= { "/m/0", "/m/1", "/m/2", "/m/3", "/m/4", "/m/5" };

	/**
	 * Per-track loop argument handed to musicManager.play together with the track id.
	 */
	private static int[]			loop				= { -1, -1, -1, -1, -1, -1 };

	/**
	 * Sound effect files; the entry at index i is paired with soundLength[i] when the
	 * SoundPoolManager is created.
	 */
	private static String[]			soundNames			= { "/s/0.ogg", "/s/1.ogg", "/s/2.ogg", "/s/3.ogg", "/s/4.ogg", "/s/5.ogg", "/s/6.ogg", "/s/7.ogg", "/s/8.ogg", "/s/9.ogg", "/s/10.ogg", "/s/11.ogg", "/s/12.ogg", "/s/13.ogg", "/s/14.ogg", "/s/15.ogg" };

	private static int[]			soundLength			= { 200, 1500, 3000, 4000, 3000, 600, 800, 100, 50, 200, 1200, 1500, 2200, 400, 400, 400 };

	/**
	 * One entry for each SOUND_ id from 0 to 22, so this table has 23 entries while soundNames has
	 * 16.
	 */
	public static int[]				soundPriority		= { 0, 0, 6, 6, 5, 2, 4, 0, 0, 1, 3, 4, 4, 4, 4, 4, 0, 2, 2, 2, 2, 2, 2 };

	/**
	 * Defaults: music, sound and vibration on, language -1 (no choice yet, which init resolves
	 * from the locale), and both volumes 50; loadProfile replaces the whole array with the stored
	 * one.
	 */
	public static byte[]			isOption			= { 1, 1, 1, -1, 50, 50 };

	/**
	 * currentMusic is the last requested track, and currentPlayMusic is the track actually started
	 * (-1 after stopSound); playMusic restarts playback only when the two differ.
	 */
	public static int				currentMusic		= -1;

	public static int				currentPlayMusic	= -1;

	public static int[]				imgName;

	public static int				TickBeforeSound		= 0;

	public static Records			records;

	public static boolean			konec;

	public static String			strAMmess;

	public static boolean			isAMmess;

	public static int				stepAMmess;

	/**
	 * Built by initAndroidMarket with 56 SKUs: slots 0 to 15 are goods and slots 16 to 55 are
	 * puzzle levels 0 to 39; getIdBySku returns a slot index.
	 */
	public static String[]			AM_PURCHASE_PREFIX_GOODS = null;

	public static Map				quest;

	public static int				questLevel, questTime, questScore;

	public static byte[]			questData;

	public static boolean			isVIP = false;

	public static boolean			isPEREMESH;

	public static int				skokaPEREMESH;

	public static boolean			isPODSKAZ;

	public static int				skokaPODSKAZ;

	public static int				pokupCntMix			= 0;

	public static int				pokupCntHint		= 0;

	public static boolean			isBFT;

	public static Image				pesok;

	public static int				FONT_NUM;

	public static int				LOGO_NUM;

	public static int				LOGO_TIME;

	public static int				LANG_NUM;

	public static boolean			townList;

	public static int				prokrutStep			= 1;

	public static Image				backImg				= null;

	public static Image				backMenuImg			= null;

	public static boolean			byeTab2;

	public static boolean			byeTab3;

	public static int				mode;

	public static Image				offscreen;

	public static Graphics			offscreenGr;

	public static boolean			IMAGE_FONT			= true;

	public static boolean			startMusic			= false;

	public static boolean			nadoMusic			= false;

	public static boolean			isSmsScoring;

	public static boolean			isGlobalScoring;

	public static boolean			format_i_free;

	public static boolean			needDefFont;

	/**
	 * One flag per purchasable puzzle level, indexed by the level purchase id; it is stored in the
	 * main store, so it is shared by all profiles.
	 */
	public static boolean[]			pokupPuzzleLevels	= new boolean[40];

	/**
	 * Taken from dConst.var(79); initSound creates a music manager for SM_MUSIC, both managers for
	 * SM_MUSIC_AND_SOUNDS, and none for SM_MUSIC_OR_SOUNDS.
	 */
	private static int				soundMode;

	private static final int		SM_MUSIC			= 0;

	private static final int		SM_MUSIC_OR_SOUNDS	= 1;

	private static final int		SM_MUSIC_AND_SOUNDS	= 2;

	public static boolean			isNOVRE;

	public static boolean			nadoSynProc;

	public static boolean			isMINUTA;

	public static byte				nadoReklamu			= 1;

	public static boolean			bVIBRATE;

	public static boolean			neNadoVMenu;

	/**
	 * Set by setPause, which returns early when the flag is already set, and cleared by start().
	 */
	public static boolean			paused				= false;

	public static boolean			nepause;

	public static boolean			ECAP;

	/**
	 * Keeps processAMPurchases to one worker thread at a time; the worker clears it in its finally
	 * block.
	 */
	private static boolean			bAMPurchasesProcessing	= false;

	private static final String		AM_RS_NAME			= "AM_RS_NAME";

	/**
	 * Queue of purchased SKU strings waiting to be applied; addAMPurchase, loadAMPurchases,
	 * saveAMPurchases and the worker's snapshot synchronize on this object.
	 */
	public static final Vector		AM_PURCHASES		= new Vector();

	public static String			androidMarket		= null;

	/**
	 * Byte forms of the two SKU prefixes, converted with UtilsM.UTFBytes2String; SKUs for puzzle
	 * levels start with the first and SKUs for goods with the second.
	 */
	protected final static byte[]	AM_PURCHASE_PREFIX_GOL	= new byte []{0,6,'l','e','v','e','l','_'};

	protected final static byte[]	AM_PURCHASE_PREFIX	= new byte []{0,6,'g','o','o','d','s','_'};

	public static GPGS				gpgs;

	public static boolean			monaPokupGol;

	public static boolean			pokazPuzz;

	/**
	 * Purchase flags for the 16 goods; as pokup4Prover shows, ids 0 to 6 are totems, 7 to 12
	 * bonuses and 13 and above upgrades.
	 */
	public static boolean[]			pokup4;

	public static long				timeLogin			= -1;			// время начала игрового сеанса

	/**
	 * Per-profile lesson bytes; they are saved at the end of each profile record and reset to
	 * zeros by initNewGame.
	 */
	public static byte[]			lessons				= new byte[32];

	public static final int[]		lessonsText			= { 297, 298, 299, 300, 301, 302, 303, 304, 306, 307, 305, 308, 319, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330 };

	/**
	 * Image index table; init overwrites some entries for certain stages and screen sizes.
	 */
	public static int[][]			images				= { { -1, -1, 2, 3, 4, -1, -1 }, { -1, 3, 4, -1, -1, -1, -1 }, { -1, 3, 4, -1, -1, -1, -1 },
			{ -1, 3, 4, -1, -1, -1, -1 }, { -1, 3, 5, -1, -1, -1, -1 }, { -1, 3, 6, 7, -1, -1, -1 },
			{ -1, 3, 8, -1, -1, -1, -1 } };

	public static int[][]			extImages			= { { -1, 1, -1, -1, -1, -1, -1 } };

	public static long				deltaT				= 0;

	/**
	 * Loader shares the same target, so both classes always draw to the same surface.
	 */
	public static void setGraphics(Graphics g)
	{
		Game.g = g;
		Loader.g = g;
	}

	public static final Graphics getGraphics()
	{
		return g;
	}

	/**
	 * The full-screen buffer is created only once; later calls only point drawing at it again.
	 */
	public static void setOffscreen()
	{
		if (offscreen == null)
		{
			offscreen = Image.createImage(GameView.Width, GameView.Height);
			offscreenGr = offscreen.getGraphics();
		}
		setGraphics(offscreenGr);
	}

	/**
	 * Copies the buffer onto whatever g is now, so the screen Graphics must be set with
	 * setGraphics again before this call, or the buffer is drawn onto itself.
	 */
	public static void drawOffscreen()
	{
		g.drawImage(offscreen, 0, 0, 0);
	}

	/**
	 * Needs FONT_NUM of at least 6, because indexes 0 to 5 are set directly; init sets it to 6
	 * just before the call. Builds that are not HD, or HD builds without extra glyphs, load each
	 * font from its folder and set the colours afterwards. HD builds with extra glyphs pass the
	 * colours into init, and font 2 is marked image-only before it loads.
	 */
	public static void loadFonts()
	{
		imgFnt = new ImageFont[FONT_NUM];
		if (!dConst.HD || !needDefFont)
		{
			for (int i = 0; i < imgFnt.length; i++)
			{
				imgFnt[i] = new ImageFont();
				imgFnt[i].init("/f" + Integer.toString(i) + "/");
			}
			imgFnt[0].fontColor = ImageFont.font01Color;
			imgFnt[0].ramkaColor = ImageFont.ramka01Color;

			imgFnt[1].fontColor = ImageFont.font01Color;
			imgFnt[1].ramkaColor = ImageFont.ramka01Color;

			imgFnt[2].onlyImageFont = true;

			imgFnt[3].fontColor = ImageFont.font3Color;
			imgFnt[3].ramkaColor = ImageFont.ramka3Color;

			imgFnt[4].fontColor = ImageFont.font4Color;
			imgFnt[4].ramkaColor = ImageFont.ramka4Color;

			imgFnt[5].fontColor = ImageFont.font5Color;
			imgFnt[5].ramkaColor = ImageFont.ramka5Color;

			return;
		}
		imgFnt[0] = new ImageFont();
		imgFnt[0].fontColor = ImageFont.font01Color;
		imgFnt[0].ramkaColor = ImageFont.ramka01Color;
		imgFnt[0].init("/f0/", true, ImageFont.font01Color, ImageFont.ramka01Color);

		imgFnt[1] = new ImageFont();
		imgFnt[1].fontColor = ImageFont.font01Color;
		imgFnt[1].ramkaColor = ImageFont.ramka01Color;
		imgFnt[1].init("/f1/", true, ImageFont.font01Color, ImageFont.ramka01Color);

		imgFnt[2] = new ImageFont();
		imgFnt[2].onlyImageFont = true;
		imgFnt[2].init("/f2/", false, 0, 0);

		imgFnt[3] = new ImageFont();
		imgFnt[3].fontColor = ImageFont.font3Color;
		imgFnt[3].ramkaColor = ImageFont.ramka3Color;
		imgFnt[3].init("/f3/", true, ImageFont.font3Color, ImageFont.ramka3Color);
		imgFnt[4] = new ImageFont();
		imgFnt[4].fontColor = ImageFont.font4Color;
		imgFnt[4].ramkaColor = ImageFont.ramka4Color;
		imgFnt[4].init("/f4/", true, ImageFont.font4Color, ImageFont.ramka4Color);
		imgFnt[5] = new ImageFont();
		imgFnt[5].fontColor = ImageFont.font5Color;
		imgFnt[5].ramkaColor = ImageFont.ramka5Color;
		imgFnt[5].init("/f5/", true, ImageFont.font5Color, ImageFont.ramka5Color);

	}

	public static void init()
	{
		// The stage constants must be set up before the dConst.var reads below; dConst.setData
		// then fills them from stage.d.
		dConst.Init();
		try
		{
			// A failure here is only printed, and start-up goes on with whatever the string table
			// holds.
			StringManager.init("translate", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Platform.initMarketKey();
		// The soft-key codes default to -6 and -7, and each second key code defaults to the first.
		GameView.KEY_LEFTSOFT = StringManager.getProperty("LSK1", -6);
		GameView.KEY_LEFTSOFT2 = StringManager.getProperty("LSK2", GameView.KEY_LEFTSOFT);

		GameView.KEY_RIGHTSOFT = StringManager.getProperty("RSK1", -7);
		GameView.KEY_RIGHTSOFT2 = StringManager.getProperty("RSK2", GameView.KEY_RIGHTSOFT);

		bVIBRATE = (StringManager.getProperty("VIBRA", 0) == 1) ? true : false;
		prokrutStep = StringManager.getProperty("TSS", 1);
		StringManager.uskor = StringManager.getProperty("USKOR", 0) == 1;
		ECAP = StringManager.getProperty("ECAP", 0) == 1;
		// With USKOR set, the board delay is fixed at 100 for both minimum and maximum.
		if (StringManager.uskor)
		{
			Match3Board.processDelayMax = 100;
			Match3Board.processDelayMin = 100;
		}

		// This also loads the stored purchase queue and sets androidMarket, which decides isVIP
		// further down.
		initAndroidMarket();

		// When DMGU is neither an http nor a market link, it is treated as an app property name
		// and replaced by that property's value; if the lookup throws, more-games is switched off.
		if (StringManager.getProperty("WJ").equals("1"))
		{
			String mg = StringManager.getProperty("DMGU");
			if (!mg.startsWith("http://") && !mg.startsWith("market://"))
			{
				try
				{
					mg = Gamelet.instance.getAppProperty(mg);
					StringManager.setProperty("DMGU", mg);
					StringManager.isMoreGame = true;
				}
				catch (Exception ex)
				{
					StringManager.isMoreGame = false;
				}
			}
			else
				StringManager.isMoreGame = true;
		}

		{
			// stage.d holds an int count followed by that many ints, and all later dConst.var
			// reads come from this data.
			byte[] bb = Loader.readData("stage.d");
			DataBuffer db = new DataBuffer(bb);
			int len = db.readInt();
			int[] dd = new int[len];
			for (int i = 0; i < len; i++)
			{
				dd[i] = db.readInt();
			}
			dConst.setData(dd);
		}
		Game.FONT_NUM = 6;
		Game.LOGO_NUM = 2;
		// The logo is shown for 20 ticks on HD builds and for 30 otherwise.
		Game.LOGO_TIME = dConst.HD ? 20 : 30;

		isTouch = dConst.var(70) == 1;

		isCacheImg = true;

		isVolumeEnable = dConst.var(72) == 1;

		isBonusEnable = dConst.var(73) == 1;

		orientation = dConst.var(74);
		
		isStaticDraw = dConst.var(75) == 1;

		isFade = dConst.var(76) == 1;

		isFadeLogo = dConst.var(77) == 1;

		Window.animate = dConst.var(78) == 1;
		
		soundMode = dConst.var(79);

		isScrollAbout = dConst.var(63) == 1;
		isStaticAbout = StringManager.getProperty("DRABO", 0) == 1 && (dConst.STAGE == 17 || dConst.STAGE == 11 || dConst.STAGE == 16);

		isCheat = StringManager.getProperty("CHEAT", 0) == 1;
		
		isCheatPokupPuzz = StringManager.getProperty("CHEPU", 0) == 1;
		
		townList = StringManager.getProperty("LITOW", 0) == 1;
		
		try
		{
			GameView.stageWidth = dConst.var(68);
			GameView.stageHeight = dConst.var(69);
	
			// Example: stage width 480 and screen width 400 give correctStageX 40. In landscape,
			// screen height 480 and stage height 320 give correctStageY 80; in portrait the Y
			// offset is 0 unless the stage 12 rule below applies.
			correctStageX = (GameView.stageWidth - GameView.Width) / 2;
			if (dConst.var(1) == 0)// landscape
			{
				correctStageY = (GameView.Height - GameView.stageHeight) / 2;
			}
			else
			{
				correctStageY = 0;
			}
	
			if (dConst.STAGE == 12 && GameView.Height > 600)
			{
				correctStageY = (GameView.Height - GameView.stageHeight) / 2;
			}

			// Defaults to 1 and is set to 0 for the stage and screen combinations listed next.
			stageTouch = 1;
			
			if (dConst.STAGE == 10 && GameView.Height == 360 ||
				dConst.STAGE == 2 ||
				dConst.STAGE == 3 ||
				dConst.STAGE == 4 ||
				(dConst.STAGE == 5 && GameView.Height != 320) ||
				(dConst.STAGE == 6 && GameView.Width == 400) ||
				dConst.STAGE == 7 ||
				dConst.STAGE == 8 ||
				dConst.STAGE == 9 ||
				dConst.STAGE == 12 ||
				dConst.STAGE == 14 ||
				dConst.STAGE == 17 ||
				(dConst.STAGE == 11 && GameView.Width == 854))
			{
				stageTouch = 0;
			}

			// On stage 16, screens narrower than 1280 or exactly 720 high use image 9 in slot
			// [5][2]; only the narrower screens also clear stageTouch.
			if (dConst.STAGE == 16 && (GameView.Width < 1280 || GameView.Height == 720))
			{
				images[5][2] = 9;
				if (GameView.Width < 1280)
				{
					stageTouch = 0;
				}
			}

			if (dConst.STAGE == 12 && GameView.Height < 600)
			{
				images[5][2] = 9;
			}
			
			if (dConst.STAGE == 12 && GameView.Height > 600)
			{
				images[0][2] = 10;
			}
		}
		catch (Exception ex1)
		{
			ex1.printStackTrace();
		}

		try
		{
			// The purchase flags must be loaded before load and loadProfile, because those build
			// the town through pokup4Prover, which does nothing while pokup4 is null.
			loadMarketPokup4();
			
			// load() fills profiles and playerNum; loadProfile then reads that player's own store.
			load();
			loadProfile(playerNum);

			if (dConst.var(108) == 1)
				backImg = Image.createImage("/img/bg.png");
			if (dConst.HD)
			{
				backMenuImg = Image.createImage("/img/menuback.png");
				pesok = Image.createImage("/img/pesok.png");
			}
			// On stage 12, the stage 16 background is scaled to the screen; if that throws, the
			// backImg loaded earlier stays in place.
			if (dConst.STAGE == 12 && GameView.Height < 600)
			{
				try
				{
					backImg = Image.createRGBImage(
						GameUtil.resizeImg(Image.createImage("/s16/img/bg.png"), GameView.Width, GameView.Height), GameView.Width, GameView.Height, false);
				}
				catch (Throwable th)
				{
					
				}
			}

			if (dConst.STAGE == 12 && GameView.Height > 600)
			{
				try
				{
					backImg = Image.createRGBImage(
						GameUtil.resizeImg(Image.createImage("/s16/img/bg.png"), GameView.Width, GameView.Height), GameView.Width, GameView.Height, false);

					backMenuImg = Image.createImage("/img/c_.png");
				}
				catch (Throwable th)
				{
					
				}
			}
		}
		catch (Exception ex1)
		{
			ex1.printStackTrace();
		}

		SocialNetworks.setEnable(StringManager.getProperty("SOCIALNET_ENABLED", 0) != 0, StringManager.getProperty("SOCIALNET_URL_ACH"), StringManager.getProperty("SOCIALNET_URL_HS"));

		if (SocialNetworks.isEnable())
		{
			isBFT = true;
		}
		// androidMarket is non-null only when the market initialized, so VIP status and level
		// purchasing follow market availability.
		if (androidMarket != null)
		{
			isVIP = true;
		}
		monaPokupGol = isVIP;

		// The menu is created before the strings are loaded, because the first-run branch below
		// sets MainMenu.vseInited.
		GameView.setCurrent(menu = new MainMenu());

		String s = StringManager.getProperty("LANGUAGES");
		// If the LANGUAGES property holds its own key as its value, the build is single-language:
		// option 0 is used and strings load through the -1 path.
		if (s.equals("LANGUAGES"))
		{
			LANG_NUM = 1;
			if (Game.isOption[OPTION_LANG] == -1)
			{
				Game.isOption[OPTION_LANG] = 0;
			}

			loadStrings(-1);
		}
		else
		{
			// LANGUAGES is a comma list of codes; each code gives the menu label from LANG_<code>
			// and the numeric id from ILANG_<code>.
			StringManager.langs = StringManager.SplitValue(s, ',');
			LANG_NUM = StringManager.langs.length;
			StringManager.langMenu = new String[LANG_NUM];
			StringManager.nLangMenu = new int[LANG_NUM];
			for (int i = 0; i < LANG_NUM; i++)
			{
				StringManager.langMenu[i] = StringManager.getProperty("LANG_" + StringManager.langs[i]);
				StringManager.nLangMenu[i] = StringManager.getProperty("ILANG_" + StringManager.langs[i], 0);
			}
			// First run: the locale code is matched against the list, then "en" is tried, then
			// index 0. Example: langs "ru,en,de" with locale "fr" finds no match, so enLang 1 is
			// chosen.
			if (isOption[OPTION_LANG] == -1)
			{
				String locale = "en"; // default
				try
				{
					locale = System.getProperty("microedition.locale");
				}
				catch (Exception ex)
				{
				}

				int enLang = -1;
				for (int i = 0; i < LANG_NUM; i++)
				{
					if (StringManager.langs[i].equals(locale))
					{
						isOption[OPTION_LANG] = (byte) i;
						break;
					}
					else if (StringManager.langs[i].equals("en"))
					{
						enLang = i;
					}
				}
				if (isOption[OPTION_LANG] < 0)
				{
					isOption[OPTION_LANG] = (byte) enLang;
				}
				if (isOption[OPTION_LANG] < 0)
				{
					isOption[OPTION_LANG] = 0;
				}

				// On first run music and sound are switched on and menu music starts. The profile
				// is saved before the player is renamed, and save() then writes the renamed
				// profile list to the main store.
				isOption[OPTION_MUSIC] = 1;
				isOption[OPTION_SOUND] = 1;
				initSound();
				playMusic(Game.MUSIC_MENU);

				saveProfile(playerNum);

				player.name = "PLAYER";
				player.sex = 0;

				save();
				MainMenu.vseInited = true;
			}
			loadStrings(isOption[OPTION_LANG]);
		}
		HCLib.init(
				StringManager.getProperty("GAME_ID", 0),
				StringManager.getProperty("PROV_ID", 0),
				StringManager.getProperty("PORT_ID", 0),
				Gamelet.strVersion,
				StringManager.getProperty("langID"),
				232
		);

		// Analytics is enabled by either property; the endpoint comes from URL_PROP, with
		// DEFAULT_URL as the fallback.
		AppCtrl.appcontrol.analit.init(StringManager.getProperty("ENABLE_PROP", false)
			|| StringManager.getProperty("HCANALYTICS_ENABLED", false),
			StringManager.getProperty("WJ").equals("1"),
			StringManager.getProperty("URL_PROP", new String(DEFAULT_URL)));
		
		trackStartApp();
		
		// Reset before the HD check, because loadFonts picks its loading path from this flag.
		needDefFont = false;
		if (dConst.HD)
		{
			// Extra glyphs for ILANG 9 languages are appended to abc before loadFonts runs, so the
			// fonts include them.
			if (LANG_NUM == 1 && StringManager.getProperty("ILANG", 0) == 9)
			{
				abc += StringManager.getDopChars("t0", abc,null);
				needDefFont = true;
			}
			else if (LANG_NUM > 1 )
			{
				for (int i = 0; i < LANG_NUM; i++)
				{
					if (StringManager.nLangMenu[i]==9)
					{
						abc += StringManager.getDopChars("t0", abc,StringManager.langs[i]);
						needDefFont = true;
					}
				}
			}
		}

		// Fonts must load after abc is extended, so that the extra glyphs are included.
		loadFonts();

		HCLib.downloadServerParams();
		gpgs = new GPGS();
	}

	private static void loadMarketPokup4()
	{
		// A missing store or a record shorter than 5 bytes gives 16 false flags, which are written
		// back at once so the store exists from then on.
		byte[] dd = loadData(RSNAME_POK4);
		if (dd == null || dd.length < 5)
		{
			pokup4 = new boolean[16];
			savePokup4();
		}
		else
		{
			DataBuffer db = new DataBuffer(dd);
			pokup4 = db.readBoolArray();
		}
	}

	public static void savePokup4()
	{
		// 200 is only the starting buffer size given to DataBuffer.
		DataBuffer db = new DataBuffer(200);
		db.write(pokup4);
		saveData(RSNAME_POK4, db.getData());
	}

	/**
	 * проверка пок€.4 и раздача их
	 */
	public static void pokup4Prover()
	{
		if (pokup4 == null)
			return;

		// Each purchased item is raised to level 4, and town.level grows by the number of levels
		// gained. Example: totem 2 at level 1 becomes 4, and town.level increases by 3. Items
		// already at 4 or above are left alone, so running this again on the same town changes
		// nothing.
		for (int i = 0; i < pokup4.length; i++)
		{
			if (pokup4[i])
			{
				int pl;
				if (i < 7)
				{
					if (town.totem[i] < 4)
					{
						pl = town.totem[i];
						town.totem[i] = 4;
						town.level += 4 - pl;
					}
				}
				else if (i < 13)
				{
					if (town.bonus[i - 7] < 4)
					{
						pl = town.bonus[i - 7];
						town.bonus[i - 7] = 4;
						town.level += 4 - pl;
					}
				}
				else
				{
					if (town.upgrade[i - 13] < 4)
					{
						pl = town.upgrade[i - 13];
						town.upgrade[i - 13] = 4;
						town.level += 4 - pl;
					}
				}
			}
		}
	}

	/**
	 * Resets all per-player progress in the static fields, but not isOption, the profile list or
	 * the records. Only the main town gets purchased items applied again; the endless town starts
	 * plain.
	 */
	private static void initNewGame()
	{
		questData = null;
		endlessData = null;
		puzzleData = null;

		questScore = 0;
		endlessScore = 0;
		puzzleScore = 0;

		blueMask = 0;
		greenMask = 0;
		yelloMask = 0;

		questLevel = 0;
		endlessLevel = 0;
		puzzleLevel = 0;

		questTime = 0;
		endlessTime = 0;
		puzzleTime = 0;

		quest = null;

		match3 = null;

		awards = new Awards();

		puzzle = null;

		town = new Town();
		pokup4Prover();
		endlessTown = new Town();
		lessons = new byte[32];
	}

	public static boolean	isCheatMode			= false;												// cheats on/off

	public static boolean	isCheatPokupPuzz	= false;												// cheat kupit puzzle levels

	public static void setCheatMode()
	{
		// The reset runs first, so cheat mode always starts from empty progress, in puzzle mode.
		initNewGame();

		isCheatMode = true;
		player.gameMode = GM_PUZZLE;
	}

	public static void save()
	{
		// Layout, read back in the same order by load(): an int marker, the purchased-level flags,
		// the records block, the profile count as a byte, each profile's data, and playerNum as a
		// byte; 4249 is the starting buffer size.
		DataBuffer db = new DataBuffer(4249);

		db.write(0xec);
		db.write(pokupPuzzleLevels);

		db.write(records.getData());

		int len = profiles.length;
		db.write((byte) len);
		for (int i = 0; i < len; i++)
		{
			db.write(profiles[i].getData());
		}
		db.write((byte) playerNum);

		saveData(RSNAME, db.getData());
	}

	public static void addProfile(String name, int sex)
	{
		// The first profile gets index 0. Otherwise the current player's progress is saved before
		// the static fields are reset, and the new profile is appended, so its index is the old
		// length.
		if (profiles == null)
		{
			profiles = new Profile[1];
			profiles[0] = new Profile(name, sex);
			playerNum = 0;
		}
		else
		{
			saveProfile(playerNum);

			int plen = profiles.length;
			Profile[] tmp = new Profile[plen + 1];

			for (int i = 0; i < plen; i++)
			{
				tmp[i] = profiles[i];
			}
			tmp[plen] = new Profile(name, sex);
			profiles = tmp;
			playerNum = plen;
		}
		// The static progress now belongs to the new player, so it is reset and the gold is zeroed
		// before both stores are written.
		initNewGame();

		player = profiles[playerNum];
		Town.gold = 0;
		save();
		saveProfile(playerNum);
	}

	public static void delProfile(int num)
	{
		// The last remaining profile cannot be deleted. Otherwise the array is rebuilt without
		// entry num, and the first profile becomes active; example: deleting 1 from [A,B,C] gives
		// [A,C] with A selected.
		int plen = profiles.length;
		if (plen < 2)
			return;
		Profile[] tmp = new Profile[plen - 1];

		int x = 0;
		for (int i = 0; i < plen; i++)
		{
			if (i == num)
				continue;
			tmp[x] = profiles[i];
			x++;
		}
		profiles = tmp;
		player = profiles[0];

		playerNum = 0;

		save();

		loadProfile(playerNum);
	}

	public static void loadProfile(int num)
	{
		nadoSynProc = false;
		// Each profile's progress lives in its own record store, named by the profile's ID.
		byte[] bdd = loadData(profiles[num].ID);

		// A missing or short record starts fresh progress, which is saved at once so the store
		// exists on the next load.
		if (bdd == null || bdd.length < 2)
		{
			initNewGame();
			saveProfile(playerNum);

			player = profiles[playerNum];
			System.gc();
			return;
		}

		DataBuffer db = new DataBuffer(bdd);

		// The old music and language options are kept so that sound is reapplied and strings are
		// reloaded only when the loaded profile differs.
		byte prevMusic = isOption[OPTION_MUSIC];
		byte prevLang = isOption[OPTION_LANG];
		// The read order must match saveProfile exactly: options, awards, the three mode blobs,
		// two towns, then scores, masks, levels and times, and finally lessons.
		isOption = db.readArray();

		awards = new Awards(db.readArray());

		quest = null;
		match3 = null;
		puzzle = null;

		questData = db.readArray();

		endlessData = db.readArray();

		puzzleData = db.readArray();

		// pokup4Prover runs after every town rebuild, so purchased items stay at level 4 whatever
		// the saved town says.
		town = new Town(db.readArray());
		pokup4Prover();

		endlessTown = new Town(db.readArray());

		questScore = db.readInt();
		endlessScore = db.readInt();
		puzzleScore = db.readInt();

		greenMask = db.readInt();
		yelloMask = db.readInt();
		blueMask = db.readInt();

		questLevel = db.readInt();
		endlessLevel = db.readInt();
		puzzleLevel = db.readInt();

		questTime = db.readInt();
		endlessTime = db.readInt();
		puzzleTime = db.readInt();
		lessons = db.readArray();

		player = profiles[playerNum];
		if (prevMusic != isOption[OPTION_MUSIC]) setSoundOptions(isOption[OPTION_MUSIC] == 1, isOption[OPTION_SOUND] == 1, isOption[OPTION_MUSIC_VOLUME], isOption[OPTION_SOUND_VOLUME]);

		if (prevLang != isOption[OPTION_LANG] && LANG_NUM > 1)
		{
			loadStrings(isOption[OPTION_LANG]);
		}
		System.gc();
	}

	public static void saveProfile(int num)
	{
		// Writes only the serialized snapshots already held in the static fields; saveGame
		// refreshes them from the live game objects first. 8204 is the starting buffer size.
		DataBuffer db = new DataBuffer(8204);

		db.write(isOption);

		db.write(awards != null ? awards.getData() : null);

		db.write(questData);

		db.write(endlessData);

		db.write(puzzleData);

		db.write(town != null ? town.getData() : null);

		db.write(endlessTown != null ? endlessTown.getData() : null);

		db.write(questScore);
		db.write(endlessScore);
		db.write(puzzleScore);

		db.write(greenMask);
		db.write(yelloMask);
		db.write(blueMask);

		db.write(questLevel);
		db.write(endlessLevel);
		db.write(puzzleLevel);

		db.write(questTime);
		db.write(endlessTime);
		db.write(puzzleTime);
		db.write(lessons);

		saveData(profiles[num].ID, db.getData());
		db = null;
		System.gc();
	}

	/**
	 * Same layout as saveProfile, except that questData and puzzleData are first refreshed from
	 * the live quest and puzzle maps; endlessData is written as it is.
	 */
	public static void saveProfile_(int num)
	{
		DataBuffer db = new DataBuffer(8204);

		db.write(isOption);

		db.write(awards != null ? awards.getData() : null);

		if (quest != null)
			questData = quest.getData();

		db.write(questData);

		db.write(endlessData);

		if (puzzle != null)
			puzzleData = puzzle.getData();

		db.write(puzzleData);

		db.write(town != null ? town.getData() : null);

		db.write(endlessTown != null ? endlessTown.getData() : null);

		db.write(questScore);
		db.write(endlessScore);
		db.write(puzzleScore);

		db.write(greenMask);
		db.write(yelloMask);
		db.write(blueMask);

		db.write(questLevel);
		db.write(endlessLevel);
		db.write(puzzleLevel);

		db.write(questTime);
		db.write(endlessTime);
		db.write(puzzleTime);
		db.write(lessons);

		saveData(profiles[num].ID, db.getData());
		db = null;
		System.gc();
	}

	/**
	 * @param name
	 *            String
	 * @param dd
	 *            byte[]
	 */
	public static void saveData(String name, byte[] dd)
	{
		// Each store holds one record: the first write adds record 1, and later writes overwrite
		// it. Any failure is swallowed, so a failed write leaves the earlier data in place and
		// gives no error.
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try
			{
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(dd, 0, dd.length);
				}
				else
				{
					rs.setRecord(1, dd, 0, dd.length);
				}
			}
			catch (Exception ex)
			{
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	/**
	 * @param name
	 *            String
	 * @return byte[]
	 */
	public static byte[] loadData(String name)
	{

		byte[] dd = null;
		try
		{
			// The store is opened with create set to true, so a missing store is created empty,
			// getRecord(1) fails, and null is returned.
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try
			{
				dd = rs.getRecord(1);
			}
			catch (Exception ex)
			{
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception ex)
		{
		}
		return dd;
	}

	public static void startGame(int mode)
	{
		// Each mode loads its own level table, reuses a live game object when one exists, and
		// otherwise rebuilds it from the saved bytes or creates a new one.
		nadoSynProc = true;
		gameMode = mode;
		if (mode == GM_QUEST)
		{
			Levels.loadLevels("quest.dat");
			if (quest == null)
			{
				if (questData != null)
				{
					quest = new Map(questData);
				}
				else
				{
					quest = new Map(mode);
				}
			}
			GameView.setCurrent(quest);
		}
		else if (mode == GM_ENDLESS)
		{
			Levels.loadLevels("endless.dat");
			if (match3 == null)
			{
				if (endlessData != null)
				{
					match3 = new Match3(endlessTown, endlessData);
				}
				else
				{
					// Without saved endless data, the endless town is replaced as well, so a new
					// endless game starts from a plain town.
					endlessTown = null;
					endlessTown = new Town();
					match3 = new Match3(endlessTown, 0);
				}
			}
			GameView.setCurrent(match3);
		}
		else if (mode == GM_PUZZLE)
		{
			Levels.loadLevels("puzzle.dat");
			// These move limits are set after every load of puzzle.dat and replace the file's
			// values; level 20 allows 4 moves on touch builds and 7 otherwise.
			Levels.levels[10][Levels.PARAM_MOVES_TO_WIN] = 6;
			Levels.levels[11][Levels.PARAM_MOVES_TO_WIN] = 7;
			Levels.levels[14][Levels.PARAM_MOVES_TO_WIN] = 6;
			Levels.levels[15][Levels.PARAM_MOVES_TO_WIN] = 6;
			Levels.levels[20][Levels.PARAM_MOVES_TO_WIN] = isTouch ? 4 : 7;
			Levels.levels[22][Levels.PARAM_MOVES_TO_WIN] = 9;
			Levels.levels[24][Levels.PARAM_MOVES_TO_WIN] = 5;
			Levels.levels[25][Levels.PARAM_MOVES_TO_WIN] = 10;
			Levels.levels[26][Levels.PARAM_MOVES_TO_WIN] = 8;
			Levels.levels[27][Levels.PARAM_MOVES_TO_WIN] = 10;
			Levels.levels[30][Levels.PARAM_MOVES_TO_WIN] = 10;

			if (puzzle == null)
			{
				if (puzzleData != null)
				{
					puzzle = new Map(puzzleData);
				}
				else
				{
					puzzle = new Map(mode);
				}

			}
			GameView.setCurrent(puzzle);
		}
	}

	public static void endGame()
	{
		// Quest and puzzle go back to their map. Endless saves, drops match3 and returns to the
		// menu, so the next startGame rebuilds it from endlessData.
		if (gameMode == GM_QUEST)
			GameView.setCurrent(quest);
		else if (gameMode == GM_ENDLESS)
		{
			saveGame();
			match3 = null;
			GameView.setCurrent(menu);
		}
		else if (gameMode == GM_PUZZLE)
		{
			GameView.setCurrent(puzzle);
		}
	}

	public static void saveGame()
	{
		if (Game.gameMode >= 0)
		{
			if (Game.gameMode == GM_QUEST && quest != null)
			{
				if (AppCtrl.isDemoVersion())
				{
					// In the demo, the level limit is TRLPL capped at 10, plus 6. Example: TRLPL 3
					// gives 9, so a quest past level 9 has its current match dropped before it is
					// serialized.
					int i = StringManager.getProperty("TRLPL", 0);
					if (i > 10)
						i = 10;
					i += 6;// LEVELTABLE;
					if (quest.currentLevel > i)
					{
						quest.match3 = null;
					}
				}

				questData = quest.getData();

			}
			else if (Game.gameMode == GM_ENDLESS && match3 != null)
			{
				endlessTime = match3.gameTime;
				endlessData = match3.getData();
			}
			else if (Game.gameMode == GM_PUZZLE)
			{
				if (puzzle != null)
				{
					puzzleData = puzzle.getData();
				}
			}
		}
		// Both stores are written even when no mode is active, so this also serves as a plain save
		// of the current state.
		saveProfile(playerNum);
		save();
	}

	public static void initSound()
	{
        // Global on flags are set first; the saved options applied at the end decide what actually
        // plays.
        SoundManager.SoundIsOn = true;
        SoundPoolManager.SoundIsOn = true;
        SoundManager.VibraIsOn = true;
        
		if (soundMode == SM_MUSIC ||
			soundMode == SM_MUSIC_AND_SOUNDS)
		{
			currentMusic = -1;
			currentPlayMusic = -1;
	
			// With music and sounds, the music manager gets no priority setting; only the
			// music-only mode sets SOUND_PRIORITY.
			if (soundMode == SM_MUSIC_AND_SOUNDS) musicManager = new SoundManager (Gamelet.instance, null, musicNames, StringManager.getProperty("SMTYPE", 0), false);
			if (Game.soundMode == SM_MUSIC)
			{
				musicManager = new SoundManager (Gamelet.instance, null, musicNames, StringManager.getProperty("SMTYPE", 0), false);
				musicManager.setPriority(StringManager.getProperty("SOUND_PRIORITY"));
			}
		}
		
        if (Game.soundMode == SM_MUSIC_AND_SOUNDS)
        {
            soundManager = new SoundPoolManager(soundNames, soundLength);
            soundManager.init();
        }
        
		// Applies the options stored in isOption to the managers just created.
		setSoundOptions(isOption[OPTION_MUSIC] == 1, isOption[OPTION_SOUND] == 1,
                isOption[OPTION_MUSIC_VOLUME], isOption[OPTION_SOUND_VOLUME]);
	}

	public static void playSound(int id)
	{
		// Returns without playing when sound is off, when the id is above 15 (no file for it), or
		// when no sound pool exists.
		if (isOption[OPTION_SOUND] == 0) return;
		if (id > 15) return;
		if (soundManager != null)
		{
			soundManager.play(id);
		}
	}
	
	public static void destroySound()
	{
		// Failures on destroy are ignored, and both fields are cleared anyway so initSound can
		// build new managers later.
		if (musicManager != null)
		{
			try
			{
				musicManager.destroy();
			}
			catch (Exception ex) {}
		}
		
		if (soundManager != null)
		{
			try
			{
				soundManager.destroy();
			}
			catch (Exception ex){}
		}
		
		musicManager = null;
		soundManager = null;
		
		System.gc();
	}

	public static void setVibraOptions(boolean vibra)
	{
		isOption[OPTION_VIBRA] = (byte) (vibra ? 1 : 0);
	}

	public static void vibrate()
	{
		// Vibration needs both the VIBRA build property (read into bVIBRATE in init) and the
		// player's option.
		if (bVIBRATE && isOption[OPTION_VIBRA] != 0)
			SoundManager.vibrate(100);
	}

	public static void load()
	{
		// Fallback order: the current store with at least 2 bytes; else the RSNAME_OLD1 store;
		// else the RSNAME_OLD store; else one new default profile. An older store is migrated into
		// the current format and then deleted.
		byte[] dd = loadData(RSNAME);
		if (dd == null || dd.length < 2)
		{
			dd = loadData(RSNAME_OLD1);
			if (dd == null)
			{
				dd = loadData(RSNAME_OLD);
				if (dd == null)
				{
					records = new Records();
					playerNum = 0;

					addProfile("PLAYER", 0);
					return;
				}
				try
				{
					DataBuffer db = new DataBuffer(dd);

					// The old formats have the marker int but no purchased-level flags, so the
					// records block follows directly and is read in legacy mode.
					db.readInt();

					dd = db.readArray();
					records = new Records(dd, true);
					int plen = db.read();
					profiles = new Profile[plen];
					for (int i = 0; i < plen; i++)
					{
						profiles[i] = new Profile(db.readArray());
					}
					playerNum = db.read();
					player = profiles[playerNum];
					try
					{
						RecordStore.deleteRecordStore(RSNAME_OLD);
					}
					catch (Exception ex2)
					{
					}

					// Every profile is converted one by one. A profile that fails to convert gets
					// reset progress, so the migration always finishes with each profile saved in
					// the new layout.
					for (int j = 0; j < plen; j++)
					{
						boolean ok = false;

						try
						{
							ok = loadProfileOld(j, false);
						}
						catch (Exception ex2)
						{
						}
						if (ok)
							saveProfile(j);
						else
						{
							initNewGame();
							saveProfile(j);
						}
					}

					save();
					System.gc();
					return;
				}

				catch (Exception ex1)
				{

				}

				try
				{
					RecordStore.deleteRecordStore(RSNAME_OLD);
				}
				catch (Exception ex2)
				{
				}

				playerNum = 0;
				records = new Records();

				addProfile("PLAYER", 0);

				save();
				return;
			}
			try
			{
				DataBuffer db = new DataBuffer(dd);

				db.readInt();

				dd = db.readArray();
				records = new Records(dd, true);
				int plen = db.read();
				profiles = new Profile[plen];
				for (int i = 0; i < plen; i++)
				{
					profiles[i] = new Profile(db.readArray());
				}
				playerNum = db.read();
				player = profiles[playerNum];
				try
				{
					RecordStore.deleteRecordStore(RSNAME_OLD1);
				}
				catch (Exception ex2)
				{
				}

				for (int j = 0; j < plen; j++)
				{
					boolean ok = false;

					try
					{
						ok = loadProfileOld(j, true);
					}
					catch (Exception ex2)
					{
					}
					if (ok)
						saveProfile(j);
					else
					{
						initNewGame();
						saveProfile(j);
					}
				}

				save();
				System.gc();
				return;
			}

			catch (Exception ex1)
			{

			}

			try
			{
				RecordStore.deleteRecordStore(RSNAME_OLD1);
			}
			catch (Exception ex2)
			{
			}

			playerNum = 0;
			records = new Records();

			addProfile("PLAYER", 0);

			save();
			return;
		}

		// The current layout mirrors save(): the marker int, the level flags, the records, the
		// count and the profiles, then playerNum.
		DataBuffer db = new DataBuffer(dd);

		db.readInt();
		
		pokupPuzzleLevels = db.readBoolArray();
		
		dd = db.readArray();
		records = new Records(dd);

		int plen = db.read();
		profiles = new Profile[plen];
		for (int i = 0; i < plen; i++)
		{
			profiles[i] = new Profile(db.readArray());
		}
		playerNum = db.read();
		player = profiles[playerNum];
	}

	/**
	 * Reads a profile stored by an older build and leaves its converted state in the static
	 * fields; the caller then saves it with saveProfile. Returns false when the record is missing
	 * or parsing throws.
	 */
	public static boolean loadProfileOld(int num, boolean isVer21)
	{
		try
		{

			byte[] bdd = loadData(profiles[num].ID);
			if (bdd == null || bdd.length < 2)
			{
				return false;
			}
			DataBuffer db = new DataBuffer(bdd);

			isOption = db.readArray();

			awards = new Awards(db.readArray());

			quest = null;
			match3 = null;
			puzzle = null;

			questData = db.readArray();
			if (questData != null)
			{
				// The little-endian count at bytes 506 and 507 decides whether the data is
				// widened. When it is not zero, 1 byte (isVer21) or 2 bytes are inserted at offset
				// 508 and the count is raised by the same amount. Example: bytes 0x02,0x01 give
				// 258, which becomes 259 for the older store read with isVer21 true.
				int cnt = (questData[506] & 0xff) | (((int) questData[507] & 0xff) << 8);
				if (cnt != 0)
				{
					byte[] dd = new byte[questData.length + (isVer21 ? 1 : 2)];
					for (int i = 0; i < 506; i++)
					{
						dd[i] = questData[i];
					}
					cnt += (isVer21 ? 1 : 2);

					dd[506] = (byte) (cnt & 0xff);
					dd[507] = (byte) ((cnt >> 8) & 0xff);
					dd[508] = (byte) 0;
					
					if (!isVer21) dd[509] = (byte) 2;

					int del = isVer21 ? 1 : 2;
					for (int i = 508; i < questData.length; i++)
					{
						dd[i + del] = questData[i];
					}
					questData = dd;
				}
			}

			endlessData = db.readArray();
			if (endlessData != null)
			{
				// Endless data always gets the new leading bytes: 0 for the RSNAME_OLD1 store, or
				// 0 then 2 for the oldest store. The old content is shifted right by that many
				// bytes.
				byte[] dd = new byte[endlessData.length + (isVer21 ? 1 : 2)];
				dd[0] = (byte) 0;
				
				if (!isVer21) dd[1] = (byte) 2;
				
				int del = isVer21 ? 1 : 2;
				for (int i = 0; i < endlessData.length; i++)
				{
					dd[i + del] = endlessData[i];
				}
				endlessData = dd;
			}

			puzzleData = db.readArray();
			if (puzzleData != null)
			{
				int cnt = (puzzleData[506] & 0xff) | (((int) puzzleData[507] & 0xff) << 8);
				if (cnt != 0)
				{
					byte[] dd = new byte[puzzleData.length + (isVer21 ? 1 : 2)];
					for (int i = 0; i < 506; i++)
					{
						dd[i] = puzzleData[i];
					}
					cnt += (isVer21 ? 1 : 2);

					dd[506] = (byte) (cnt & 0xff);
					dd[507] = (byte) ((cnt >> 8) & 0xff);
					dd[508] = (byte) 0;
					
					if (!isVer21) dd[509] = (byte) 2;
					
					int del = isVer21 ? 1 : 2;
					for (int i = 508; i < puzzleData.length; i++)
					{
						dd[i + del] = puzzleData[i];
					}
					puzzleData = dd;
				}
			}

			town = new Town(db.readArray());

			byte[] endlessTD = db.readArray();
			if (endlessTD == null)
			{
				endlessTown = null;
				endlessTown = new Town();
			}
			else
			{
				endlessTown = new Town(endlessTD);
			}

			// The old field order differs: quest score and time, one unused int, endless score,
			// then puzzle score and time.
			questScore = db.readInt();
			questTime = db.readInt();

			db.readInt();// skipped

			endlessScore = db.readInt();

			puzzleScore = db.readInt();

			puzzleTime = db.readInt();

			blueMask = 0;
			yelloMask = 0;
			greenMask = 0;
			// The quest masks are not stored in the old format; they are rebuilt by counting
			// levelTime values 0, 1 and 2 in a temporary Map.
			if (questData != null)
			{
				quest = new Map(questData);
				questLevel = quest.level;
				int jj = quest.levelTime.length;
				for (int i = 0; i < jj; i++)
				{
					if (quest.levelTime[i] == 0)
					{
						greenMask++;
					}
					else if (quest.levelTime[i] == 1)
					{
						yelloMask++;
					}
					else if (quest.levelTime[i] == 2)
					{
						blueMask++;
					}
				}
				quest = null;
			}
			if (endlessData != null)
			{
				{
					// Skips the leading fields to reach the level byte, stored zero-based, and the
					// time. Example: readShort 2 and readByte 15 give endlessTime 2*60+15 = 135.
					DataBuffer dp = new DataBuffer(endlessData);
					dp.readBoolean();
					dp.read();
					endlessLevel = dp.read() + 1;
					dp.readShort();
					dp.readArray();
					dp.readArray();
					endlessTime = dp.readShort() * 60 + dp.readByte();

				}
			}
			if (puzzleData != null)
			{
				puzzle = new Map(puzzleData);
				puzzleLevel = puzzle.level;
				puzzle = null;
			}
			return true;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	public static void showHeroes()
	{
		if (Game.heroes == null)
			Game.heroes = new Heroes();
		GameView.setCurrent(Game.heroes);
	}

	public static void showMenu(int n)
	{
		// Negative values open menu page 2, the same default that pauseGame uses.
		if (n < 0)
			MainMenu.numMenu = 2;
		else
			MainMenu.numMenu = n;
		GameView.setCurrent(menu);
	}

	/**
	 * A single-language build always uses option 0, saving it when changed. With several
	 * languages, -1 or an index past the last language falls back to 0.
	 */
	public static void loadStrings(int lang)
	{
		// Server parameters are read before the strings so they can take part in the lookups
		// below.
		HCLib.readServerParams();
		
		try
		{
			if (lang == -1 && LANG_NUM == 1)
			{
				StringManager.init("t0", true);
			}
			else if (LANG_NUM == 1)
			{
				Game.isOption[OPTION_LANG] = 0;
				// In a single-language build, a call with an explicit language forces option 0 and
				// saves the main store at once.
				save();
				StringManager.init("t0", true);
			}
			else
			{
				if (lang == -1)
				{
					Game.isOption[OPTION_LANG] = 0;
				}
				if (Game.isOption[OPTION_LANG] >= LANG_NUM)
				{
					Game.isOption[OPTION_LANG] = 0;
				}

				StringManager.init("t0", Game.isOption[OPTION_LANG], true);

			}
			// The version and the provider id are appended to string T238 each time the strings
			// load.
			StringManager.setProperty("T238", StringManager.getProperty("T238") + " " + Gamelet.strVersion + " (" + StringManager.getProperty("PROV_ID") + ")");
			if (isVIP)
			{
				String vip = StringManager.getProperty("VIP");
				// %pp% in the VIP text is replaced by the VIP_SMS_PR value; example: "Buy for
				// %pp%" becomes "Buy for " plus that value. T528 is built from T527 the same way.
				int pos = vip.indexOf("%pp%");
				if (pos != -1)
				{
					vip = vip.substring(0, pos) + StringManager.getProperty("VIP_SMS_PR") + vip.substring(pos + 4);
				}
				StringManager.setProperty("T287", vip);
			}
			if (monaPokupGol)
			{
				String vip = StringManager.getProperty("T527");
				int pos = vip.indexOf("%pp%");
				if (pos != -1)
				{
					vip = vip.substring(0, pos) + StringManager.getProperty("VIP_SMS_PR") + vip.substring(pos + 4);
				}
				StringManager.setProperty("T528", vip);
			}
			// Languages with ILANG 9 switch off image fonts; on stage 5 that also turns on the
			// scrolling about screen.
			IMAGE_FONT = StringManager.getProperty("ILANG", 0) != 9;
			if (IMAGE_FONT == false && dConst.STAGE == 5)
			{
				isScrollAbout = true;
			}
			initSNLocalizations();
		}
		catch (Exception ex)
		{
		}
	}

	public static void start()
	{
		paused = false;

		// Music waits 5 ticks before restarting, and the sound pool is built again because
		// setPause destroys it.
		TickBeforeSound = 5;
		startMusic = true;
		
		if (soundManager != null)
		{
            soundManager.init();
		}

		System.gc();
	}

	public static void setPause()
	{
		// Does nothing before the view is ready, at game end, while pausing is blocked, or when
		// already paused.
		if (!GameView.isInited)
			return;
		if (konec || nepause)
			return;
		
		if (paused) return;
		
		paused = true;

		if (soundManager != null)
		{
			soundManager.destroy();
		}

		if (!GameView.isInited || menu == null)
			return;

		Game.stopSound();
		SoundManager.SoundIsOn = false;
		
		// isGame 0 means no game screen, so only the sound is stopped. Value 2 saves and goes to
		// menu page 2. Any other value saves unless pokazPuzz is set and leaves through the mode's
		// match screen.
		int isGame = GameView.isGame();
		
		if (MainMenu.numMenu < 2 || neNadoVMenu || isGame == 0)
			return;
		
		if (isGame == 2)
		{
			Game.saveGame();
			MainMenu.numMenu = 2;
			GameView.setCurrent(menu);
		}
		else
		{
			if (!pokazPuzz)
			{
				Game.saveGame();
			}
			if (Game.gameMode == GM_QUEST)
			{
				if (quest.match3 != null)
				{
					quest.match3.toMenu();
				}
				else
				{
					GameView.setCurrent(menu);
				}
			}
			else if (Game.gameMode == GM_PUZZLE)
			{
				puzzle.match3.toMenu();
			}
			else
			{
				match3.toMenu();
			}
		}
	}

	public static void pauseGame(int numMp)
	{
		// The save is skipped while pokazPuzz is set; a negative page number selects menu page 2.
		if (!pokazPuzz)
		{
			Game.saveGame();
		}
		if (numMp < 0)
			MainMenu.numMenu = 2;
		else
			MainMenu.numMenu = numMp;
		GameView.setCurrent(menu);
	}

	public static void pauseGame()
	{
		pauseGame(-1);
	}

	/**
	 * @param musicOn
	 *            boolean
	 * @param soundOn
	 *            boolean
	 * @param musicVolume
	 *            int
	 * @param soundVolume
	 *            int
	 */
	public static void setSoundOptions(boolean musicOn, boolean soundOn, int musicVolume, int soundVolume)
	{
		// Volumes are always stored, but they reach the managers only in SM_MUSIC_AND_SOUNDS mode.
		isOption[OPTION_MUSIC_VOLUME] = (byte) musicVolume;
		isOption[OPTION_SOUND_VOLUME] = (byte) soundVolume;
		
		if (soundMode == SM_MUSIC_AND_SOUNDS)
		{
			if (musicManager != null)
			{
				musicManager.setVolume(musicVolume);
			}
			if (soundManager != null)
			{
				soundManager.setVolume(soundVolume);
			}
		}
		
		if (musicOn)
		{
			// Turning music on from off resumes the last requested track. Turning it off calls
			// stopSound, which stops effects as well.
			if (isOption[OPTION_MUSIC] == 0)
			{
				isOption[OPTION_MUSIC] = 1;
				if (Game.currentMusic >= 0) playMusic(currentMusic);
			}
		}
		else
		{
			stopSound();
		}

		if (soundOn)
		{
			if (isOption[OPTION_SOUND] == 0)
			{
				isOption[OPTION_SOUND] = 1;
			}
		}

		// The final flags always match the arguments, whatever the branches above did.
		isOption[OPTION_MUSIC] = (byte) (musicOn ? 1 : 0);
		isOption[OPTION_SOUND] = (byte) (soundOn ? 1 : 0);

		nadoMusic = isOption[OPTION_MUSIC] == 1;
	}

	public static void playMusic(int num)
	{
		// The requested track is stored even when music is off, so setSoundOptions can resume it
		// later; ZVUK1 forces every request to track 0.
		currentMusic = num;

		if (StringManager.getProperty("ZVUK1", 0) == 1)
		{
			currentMusic = 0;
		}

		if (isOption[OPTION_MUSIC] == 0) return;
		
		if (musicManager != null)
		{
			// A track that is already playing is not restarted. Otherwise the old one is stopped,
			// and there is a 50 ms pause before the new one starts.
			if (Game.currentMusic != currentPlayMusic)
			{
				Game.stopSound();

				try
				{
					Thread.sleep(50);
				}
				catch (Exception ex)
				{
				}
				musicManager.play(currentMusic, loop[currentMusic]);
			}
			currentPlayMusic = currentMusic;
		}
	}

	public static void stopSound()
	{
		// Clearing currentPlayMusic makes the next playMusic call start the track again, even when
		// it is the same id.
		currentPlayMusic = -1;
		if (musicManager != null)
		{
			musicManager.stop();
		}
		if (soundManager != null)
		{
			soundManager.stop();
		}
	}

	/**
	 * Copies the vector into an array, so the caller can loop without holding the vector's lock.
	 */
	public static String[] vector2strArray(Vector vector)
	{
		int size = vector.size();
		String[] res = new String[size];
		for (int i = 0; i < size; i++)
		{
			res[i] = (String) vector.elementAt(i);
		}
		return res;
	}
	
	private static void initSNLocalizations()
	{
		String key = "SOCIALNET_LIST";
		String dir = "/social_networks";

		SocialNetworks.initLockedImage(StringManager.getProperty(key), dir, true);
	}

	private static final void	initAndroidMarket()
	{
		Game.loadAMPurchases();

		// Slots 0 to 15 get the goods prefix plus 0 to 15, and slots 16 to 55 get the level prefix
		// plus 0 to 39; all goods types are 0.
		AM_PURCHASE_PREFIX_GOODS = new String[56];
		int cnt = 16;
		int[] goodsTypes = new int[56];
		for (int i = 0; i < cnt; i++)
		{
			AM_PURCHASE_PREFIX_GOODS[i] = UtilsM.UTFBytes2String(AM_PURCHASE_PREFIX, true) + i;
			goodsTypes[i] = 0;
		}
		
		cnt = 40;
		int x = 16; 
		for (int i = 0; i < cnt; i++)
		{
			AM_PURCHASE_PREFIX_GOODS[i + x] = UtilsM.UTFBytes2String(AM_PURCHASE_PREFIX_GOL, true) + i;
			goodsTypes[i + x] = 0;
		}

		// androidMarket becomes non-null only when the market is enabled and accepts this SKU
		// list.
		if (AppCtrl._market3Enabled && Market.getInstance().init(AM_PURCHASE_PREFIX_GOODS, goodsTypes))
		{
			androidMarket = "*";
		}
	}

	public static final boolean addAMPurchase(String Sku, int state)
	{
		synchronized (AM_PURCHASES)
		{
			boolean res = true;
			// Only states 0 and 4 are queued and saved; any other state leaves the queue unchanged
			// and returns true.
			if (state == 0 || state == 4)
			{
				AM_PURCHASES.addElement(Sku);
				res = saveAMPurchases();
			}
			return res;
		}
	}

	public static final void processAMPurchases()
	{
		// A second call while a worker runs returns at once; the queued SKUs are handled by a
		// later call.
		if (bAMPurchasesProcessing)
			return;
		bAMPurchasesProcessing = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					boolean pokGol = false;
					boolean pokPuz = false;
					String[] kupil = null;

					String strGl = "";
					String strPu = "";

					synchronized (AM_PURCHASES)
					{
						kupil = Game.vector2strArray(AM_PURCHASES);
					}

					if (kupil != null && kupil.length > 0)
					{
						for (int i = 0; i < kupil.length; i++)
						{
							try
							{
								// the purchase id is the trailing run of digits in the SKU
								int position = kupil[i].length() - 1;
								for (; position >= 0; position--)
								{
									char c = kupil[i].charAt(position);
									if (c < '0' || c > '9')
										break;
								}
								position++;
								int len = kupil[i].length();
								String substring = kupil[i].substring(position, len);
								// Example: a SKU ending in "12" gives id 12.
								int id = Integer.parseInt(substring);
								boolean procLocal = false;
								if (kupil[i].startsWith(UtilsM.UTFBytes2String(AM_PURCHASE_PREFIX_GOL, true)))
								{
									if (!pokupPuzzleLevels[id])
									{
										pokupPuzzleLevels[id] = true;
										pokPuz = true;
										procLocal = true;
										// A level id is shown as group-place, one-based: (id>>3)+1
										// and (id&7)+1, so id 12 shows as 2-5. A level bought
										// earlier is skipped without a message.
										if (strPu.length() > 1)
											strPu += ", " + ( (id >> 3) + 1) + "-" + Integer.toString( (id & 7) + 1);
										else
											strPu = StringManager.getProperty("T2") + "^" + StringManager.getProperty("T524") + " " + ( (id >> 3) + 1) + "-" + Integer.toString( (id & 7) + 1);
									}
								}
								else
								{
									// Goods are flagged and saved first; then the town item is
									// raised to 4 the same way pokup4Prover does it.
									pokup4[id] = true;
									savePokup4();

									if (id < 7)
									{
										if (town.totem[id] < 4)
										{
											int pl = town.totem[id];
											town.totem[id] = 4;
											town.level += 4 - pl;
											procLocal = true;
										}
									}
									else if (id < 13)
									{
										if (town.bonus[id - 7] < 4)
										{
											int pl = town.bonus[id - 7];
											town.bonus[id - 7] = 4;
											town.level += 4 - pl;
											procLocal = true;
										}
									}
									else
									{
										if (town.upgrade[id - 13] < 4)
										{
											int pl = town.upgrade[id - 13];
											town.upgrade[id - 13] = 4;
											town.level += 4 - pl;
											procLocal = true;
										}
									}
									if (procLocal)
									{
										pokGol = true;
										if (strGl.length() > 1)
											strGl += ", ";
	
										// The item's name is string T(id*5+20); for example, id 2
										// uses T30.
										strGl += StringManager.getProperty("T" + (id * 5 + 20)) + " " + StringManager.getProperty("T110") + " 4";
									}
								}
							}
							catch (Exception ex)
							{
								System.out.println("ERROR processAMPurchases()");
							}
							
							// Each entry leaves the queue even when applying it threw, and the
							// queue is then saved without it.
							AM_PURCHASES.removeElement(kupil[i]);
							
						}

					}

					saveAMPurchases();

					// Only the stores that changed are written: level purchases go to the main
					// store and town changes to the profile store. The message stays up for 200
					// steps.
					if (pokPuz || pokGol)
					{
						isAMmess = true;
						stepAMmess = 200;
						if (pokPuz && pokGol)
						{
							strAMmess = StringManager.getProperty("T532") + "^" + strGl + "^" + strPu;
							save();
							saveProfile(playerNum);// в 2 заходаха
						}
						else if (pokGol)
						{
							strAMmess = StringManager.getProperty("T532") + "^" + strGl;
							saveProfile(playerNum);
						}
						else if (pokPuz)
						{
							strAMmess = StringManager.getProperty("T532") + "^" + strPu;
							save();
						}
						if (gpgs != null && gpgs.isSignedIn()) gpgs.processSave();
					}
					try
					{
						// The guard stays set for another 2 seconds, so calls made during that
						// time return without starting a worker.
						Thread.sleep(2000);
					}
					catch (Exception ex)
					{
					}
				}
				finally
				{
					bAMPurchasesProcessing = false;
				}
			}
		}).start();
		Thread.yield();
	}

	private static final void loadAMPurchases()
	{
		synchronized (AM_PURCHASES)
		{
			RecordStore rs = null;
			try
			{
				try
				{
					// Record 1 holds an int count followed by that many UTF strings. The store is
					// opened without create, so when it is missing the exception is swallowed and
					// the queue is left unchanged.
					rs = RecordStore.openRecordStore(AM_RS_NAME, false);
					byte[] buf = rs.getRecord(1);

					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
					int count = dis.readInt();

					for (int i = 0; i < count; i++)
					{
						AM_PURCHASES.addElement(dis.readUTF());
					}
					try
					{
						dis.close();
					}
					catch (Exception e)
					{
					}
				}
				catch (Exception e)
				{
				}
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	private static final boolean saveAMPurchases()
	{
		synchronized (AM_PURCHASES)
		{
			RecordStore rs = null;
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				int count = AM_PURCHASES.size();

				dos.writeInt(count);

				for (int i = 0; i < count; i++)
				{
					dos.writeUTF(((String) AM_PURCHASES.elementAt(i)));
				}
				byte[] buf = baos.toByteArray();
				try
				{
					dos.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					// The store is deleted and created again, so it always holds exactly one
					// record. Returns false if writing fails.
					RecordStore.deleteRecordStore(AM_RS_NAME);
				}
				catch (Exception e)
				{
				}
				rs = RecordStore.openRecordStore(AM_RS_NAME, true);
				rs.addRecord(buf, 0, buf.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					}
					catch (Exception e)
					{
					}
				}
			}
			return true;
		}
	}

	public static int getIdBySku(String sku)
	{
		// Returns -1 before initAndroidMarket has built the table, for a null or empty SKU, or
		// when no slot matches.
		if (AM_PURCHASE_PREFIX_GOODS != null && AM_PURCHASE_PREFIX_GOODS.length > 0)
		{
			if (sku != null && sku.length() > 0)
			{
				for (int i = 0; i < AM_PURCHASE_PREFIX_GOODS.length; i++)
				{
					if (sku.equals(AM_PURCHASE_PREFIX_GOODS[i]))
					{
						return i;
					}
				}
			}
		}
		return -1;
	}

	protected final static void androidMarketShop(int id)
	{
		if (androidMarket != null)
		{
			String kp;
			// Ids of 100 and above are puzzle levels (id-100), and the tracking number is that
			// level's slot in AM_PURCHASE_PREFIX_GOODS; example: 105 buys level SKU 5 and is
			// tracked as 21. Nothing happens when the market is unavailable.
			if (id >= 100)
			{
				kp = UtilsM.UTFBytes2String(AM_PURCHASE_PREFIX_GOL, true) + (id - 100);
				Utils.track("iap", "play," + (id - 100 + 16));
			}
			else
			{
				kp = UtilsM.UTFBytes2String(AM_PURCHASE_PREFIX, true) + id;
				Utils.track("iap", "play," + id);
			}

			Market.getInstance().start(kp);
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Fallback analytics endpoint, used when URL_PROP is not set.
	 */
	private static final byte[]	DEFAULT_URL	= new byte[] { 'h', 't', 't', 'p', ':', '/', '/', 's', 't', 'a', 't', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'g', 'a', 'm', 'e', '_', 'e', 'v', 'e', 'n', 't', '/' }; // "http://stats.example/game_event/"

	public static void trackStartApp()
	{
		// A flag in private shared preferences marks that the app has started before. The first
		// start sends AppFirstStart and commits the flag; every later start sends app_start.
		SharedPreferences prefs = AppCtrl.context.getSharedPreferences("apfnfst", Context.MODE_PRIVATE);
		
		boolean needInit = prefs.getBoolean("nefst", false);
		Utils.debug_print("!!! nefst = " + needInit, false);
		if (needInit == true)
		{
			Utils.track("app_start");
		}
		else
		{
			Utils.track("AppFirstStart");
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("nefst", true);
			editor.commit();
		}
	}

	/**
	 * Set in init: 1 by default and 0 for the stage and screen combinations listed there.
	 */
	public static int	stageTouch;

	public static void debugPrint(String s)
	{
	}

	public static int proEr14(int er)
	{
		// Maps 14 to 1 and returns every other value unchanged.
		return er == 14 ? 1 : er;
	}

}
