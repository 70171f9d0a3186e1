/*
 * Loads the level table and cap options from one packed data file into static arrays shared across
 * the game. The file holds two counts followed by three nested arrays: per-level parameters,
 * optional per-level byte blobs, and cap settings. loadLevels must run before any of the arrays
 * are read, and each call replaces them all. Game.gameMode is read at load time.
 */
package com.jalrorel.game.montezuma2;

public class Levels
{
	/**
	 * Column indexes into each levels row. Columns 5 and 8 are filled but have no named constant.
	 */
	public static final int PARAM_GEMS = 0;
	public static final int PARAM_FORBID_CAPS = 1;
	public static final int PARAM_FORBID_STEEL = 2;
	public static final int PARAM_FORBID_CHAIN = 3;
	public static final int PARAM_GOLD_TIME = 4;
	public static final int PARAM_GOLD_MONEY = 6;
	public static final int PARAM_SILVER_TIME = 7;
	public static final int PARAM_SILVER_MONEY = 9;
	public static final int PARAM_DEF_MONEY = 10;
	public static final int PARAM_DUST_OUT_SPEED = 11;
	public static final int PARAM_BUILDING_ID = 12;
	public static final int PARAM_BUILDING_LEVEL = 13;
	public static final int PARAM_MOVES_TO_WIN = 14;
	public static final int PARAM_LEVEL_ID = 15;

	/**
	 * Column indexes into each capsOptions row: two flags, then four groups of base, step, koef
	 * and level values.
	 */
	public static final int CHAIN_ON_STEEL = 0;
	public static final int BONUS_ON_STEEL = 1;
	public static final int STEEL_PROBABILITY_BASE = 2;
	public static final int STEEL_PROBABILITY_STEP = 3;
	public static final int STEEL_PROBABILITY_KOEF = 4;
	public static final int STEEL_PROBABILITY_LEVEL = 5;
	public static final int STEEL_MAX_BASE = 6;
	public static final int STEEL_MAX_STEP = 7;
	public static final int STEEL_MAX_KOEF = 8;
	public static final int STEEL_MAX_LEVEL = 9;
	public static final int CHAIN_PROBABILITY_BASE = 10;
	public static final int CHAIN_PROBABILITY_STEP = 11;
	public static final int CHAIN_PROBABILITY_KOEF = 12;
	public static final int CHAIN_PROBABILITY_LEVEL = 13;
	public static final int CHAIN_MAX_BASE = 14;
	public static final int CHAIN_MAX_STEP = 15;
	public static final int CHAIN_MAX_KOEF = 16;
	public static final int CHAIN_MAX_LEVEL = 17;

	public static int[][] levels;
	public static int[][] capsOptions;

	/**
	 * Indexed by the count of levels with a non-negative level ID, not by row of levels.
	 */
	public static byte[][] levelsData;
	public static byte[][] bonusData;

	public static void loadLevels(final String sFile)
	{
		byte[]     data;
		DataBuffer dbLev;
		DataBuffer dbCaps;
		DataBuffer dbLevData;
		DataBuffer dbLevArrays;
		int capsCount;
		int levelCount;
		int i, j;
		int count;

		data  = Loader.readData(sFile);

		dbLev = new DataBuffer(data);

		capsCount  = dbLev.read();
		levelCount = dbLev.read();

		// The section order is fixed: level parameters, then the optional per-level arrays, then
		// caps. Reading them in another order would misparse the buffer.
		dbLevData  = new DataBuffer(dbLev.readArray());

		byte[] dt = dbLev.readArray();

		if(dt != null)
		{
			dbLevArrays = new DataBuffer(dt);
		} else {
			dbLevArrays = null;
		}

		dbCaps = new DataBuffer(dbLev.readArray());

		levels = new int[levelCount][16];

		int levCount = 0;
		for(i=0;i<levelCount;++i)
		{
			levels[i][PARAM_GEMS] = dbLevData.read();
			levels[i][PARAM_FORBID_CAPS] = dbLevData.read();

			// One byte packs two values. Bit 0 is the steel flag and the remaining bits give the
			// chain value, so byte 3 yields steel 1 and chain 1.
			count = dbLevData.read();
			levels[i][PARAM_FORBID_STEEL] = count&1;
			levels[i][PARAM_FORBID_CHAIN] = count>>1;
			levels[i][PARAM_GOLD_TIME] = dbLevData.read();

			// Has no named constant, but this read must stay to keep the stream aligned for the
			// fields after it.
			levels[i][5] = dbLevData.read();
			levels[i][PARAM_GOLD_MONEY]   = dbLevData.readShort();
			levels[i][PARAM_SILVER_TIME] = dbLevData.read();
			levels[i][8] = dbLevData.read();
			levels[i][PARAM_SILVER_MONEY] = dbLevData.readShort();
			levels[i][PARAM_DEF_MONEY]    = dbLevData.readShort();

			levels[i][PARAM_DUST_OUT_SPEED] = dbLevData.readShort();
			levels[i][PARAM_BUILDING_ID]  = dbLevData.readByte();
			levels[i][PARAM_BUILDING_LEVEL] = dbLevData.readByte();
			levels[i][PARAM_MOVES_TO_WIN] = dbLevData.readByte();
			levels[i][PARAM_LEVEL_ID] = dbLevData.readByte();

			// The number of levels with a non-negative ID sets how many array pairs are read
			// below.
			if (levels[i][PARAM_LEVEL_ID] >= 0) {
				levCount++;
			}
		}

		if (Game.gameMode == Game.GM_PUZZLE) {
			levels[26][PARAM_GEMS] --;
		}

		//Вытаскиваем данные по каждому уровню.
		if (levCount > 0)
		{
			levelsData = new byte[levCount][];
			bonusData = new byte[levCount][];

			// Each counted level owns two consecutive arrays: its level data, then its bonus data.
			for (i=0; i < levCount; i++)
			{
				levelsData[i] = dbLevArrays.readArray();
				bonusData[i] = dbLevArrays.readArray();
			}
		}

		capsOptions = new int[capsCount][18];

		for(i=0; i<capsCount; ++i)
		{
			count = dbCaps.read();
			capsOptions[i][CHAIN_ON_STEEL] = count&1;
			capsOptions[i][BONUS_ON_STEEL] = count>>1;
			// Each cap record is a flags byte followed by four groups of three ints and one byte,
			// filling columns 2–17 in order. The first group lands in columns 2, 3, 4 and 5.
			for(count=0,j=2; count<4; ++count)
			{
				capsOptions[i][j++] = dbCaps.readInt();
				capsOptions[i][j++] = dbCaps.readInt();
				capsOptions[i][j++] = dbCaps.readInt();
				capsOptions[i][j++] = dbCaps.read();
			}
		}
	}
}
