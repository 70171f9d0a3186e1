package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Saves as the game keeps them: DataBuffer layouts written and read back by the game's own
 * classes, and records in RecordStore files through Game.saveData/loadData.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void profileKeepsEveryField() {
		Profile p = new Profile("Anna Ñ", 1);
		p.gameMode = 2;
		p.login = "log";
		p.parol = "pw";
		p.isReg = true;
		p.awardNadoSlat = false;
		p.recordIDadventure = 70000;
		p.recordIDsurvival = -1;
		p.recordIDpuzzle = 3;
		Profile q = new Profile(p.getData());
		assertEquals(p.name, q.name);
		assertEquals(p.ID, q.ID);
		assertEquals(1, q.sex);
		assertEquals(2, q.gameMode);
		assertEquals("log", q.login);
		assertEquals("pw", q.parol);
		assertTrue(q.isReg);
		assertFalse(q.awardNadoSlat);
		assertEquals(70000, q.recordIDadventure);
		assertEquals(-1, q.recordIDsurvival);
		assertEquals(3, q.recordIDpuzzle);
	}

	@Test
	public void recordSurvivesClosingAndReopening() throws Exception {
		Game.saveData("montezuma022", new byte[] {1, 2, 3});
		// the second save replaces record 1 instead of adding one
		Game.saveData("montezuma022", new byte[] {4, 5});
		assertArrayEquals(new byte[] {4, 5}, Game.loadData("montezuma022"));
		RecordStore rs = RecordStore.openRecordStore("montezuma022", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		// a name never saved gives no data
		assertNull(Game.loadData("12345"));
	}

	@Test
	public void recordStoreIdsAndMissingStores() throws Exception {
		try {
			RecordStore.openRecordStore("AM_RS_NAME", false);
			fail("opened a missing store");
		} catch (RecordStoreException e) {
		}
		RecordStore rs = RecordStore.openRecordStore("AM_RS_NAME", true);
		assertEquals(1, rs.addRecord(new byte[] {9, 8, 7}, 1, 2));
		assertEquals(2, rs.addRecord(new byte[] {6}, 0, 1));
		assertArrayEquals(new byte[] {8, 7}, rs.getRecord(1));
		try {
			rs.getRecord(3);
			fail("read a record never added");
		} catch (InvalidRecordIDException e) {
		}
		rs.closeRecordStore();
		// saveAMPurchases deletes and recreates the store and loadAMPurchases reads record 1
		RecordStore.deleteRecordStore("AM_RS_NAME");
		rs = RecordStore.openRecordStore("AM_RS_NAME", true);
		assertEquals(0, rs.getNumRecords());
		assertEquals(1, rs.addRecord(new byte[] {5}, 0, 1));
		rs.closeRecordStore();
		try {
			RecordStore.deleteRecordStore("montpok4");
			fail("deleted a missing store");
		} catch (RecordStoreException e) {
		}
	}

	@Test
	public void mapSaveHasItsMatch3CountAtBytes506And507() {
		// Game.loadProfileOld patches a stored Map at these bytes: u8, u8, then arrays with u16
		// little-endian counts and 4-byte ints
		Map m = new Map(0);
		m.levelTime[3] = 0x12345678;
		byte[] d = m.getData();
		assertEquals(510, d.length);
		byte[] withMatch3 = new byte[d.length + 300];
		System.arraycopy(d, 0, withMatch3, 0, 506);
		withMatch3[506] = (byte) 0x2c;
		withMatch3[507] = 1;
		Map back = new Map(withMatch3);
		assertEquals(0x12345678, back.levelTime[3]);
		assertEquals(-1, back.bonusLevelTime[4]);
		assertEquals(120, back.levelTime.length);
	}

	@Test
	public void olderProfileConvertsItsQuestAndPuzzleMapsAlike() {
		// a Map saved by a build before 21 with a level in progress: its Match3 data (counted at
		// 506) lacks the two bytes that the conversion puts first
		byte[] d = new Map(0).getData();
		byte[] map = new byte[d.length + 3];
		System.arraycopy(d, 0, map, 0, 506);
		map[506] = 3;
		map[508] = 5;
		map[509] = 7;
		map[510] = 9;
		DataBuffer db = new DataBuffer(4096);
		db.write(new byte[8]);
		db.write(new Awards().getData());
		db.write(map);
		db.write((byte[]) null);
		db.write(map);
		db.write(new Town().getData());
		db.write((byte[]) null);
		for (int i = 0; i < 6; i++) {
			db.write(0);
		}
		Game.profiles = new Profile[] {new Profile("OLD", 0)};
		Game.saveData(Game.profiles[0].ID, db.getData());
		assertTrue(Game.loadProfileOld(0, false));
		assertEquals(5, Game.puzzleData[506]);
		assertArrayEquals(Game.questData, Game.puzzleData);
	}

	@Test
	public void dataBufferNullsSignsAndShortData() {
		DataBuffer db = new DataBuffer(2);
		db.write((byte[]) null);
		db.write(new int[0]);
		db.write((boolean[]) null);
		db.write((byte) -1);
		db.write((short) -2);
		db.writeMy(new int[] {300, -5, 7}, 2);
		byte[] d = db.getData();
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, -1, -2, -1, 2, 0, 44, -5}, d);
		DataBuffer r = new DataBuffer(d);
		assertNull(r.readArray());
		assertNull(r.readIntArray());
		assertNull(r.readBoolArray());
		assertEquals(255, new DataBuffer(new byte[] {-1}).read());
		assertEquals(-1, r.readByte());
		assertEquals(-2, r.readShort());
		assertArrayEquals(new byte[] {44, -5}, r.readArray());
		// GPGS.razobr counts on a throw for data shorter than its layout
		try {
			r.read();
			fail("read past the end");
		} catch (RuntimeException e) {
		}
		try {
			new DataBuffer(new byte[] {3, 0, 1, 2}).readArray();
			fail("read an array past the end");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void purchasePrefixesReadFromTheirWriteUtfForm() {
		assertEquals("goods_", UtilsM.UTFBytes2String(Game.AM_PURCHASE_PREFIX, true));
		assertEquals("level_", UtilsM.UTFBytes2String(Game.AM_PURCHASE_PREFIX_GOL, true));
	}

	@Test
	public void nearPointSkipsMissingPointsAndKeepsCurrentAtTheEdge() {
		// GameView keys: 0 right, 1 left, 2 up, 3 down
		int[][] pts = {{0, 0}, null, {100, 0}, {50, 5}, {50, 100}};
		int[] w = {1, 1, 1, 1};
		assertEquals(3, GameUtil.getNearPoint(0, 0, pts, w));
		assertEquals(2, GameUtil.getNearPoint(3, 0, pts, w));
		assertEquals(0, GameUtil.getNearPoint(0, 1, pts, w));
		assertEquals(4, GameUtil.getNearPoint(3, 3, pts, w));
		assertEquals(3, GameUtil.getNearPoint(4, 2, pts, w));
		// Town keeps -1 when there is no point at all
		assertEquals(-1, GameUtil.getNearPoint(-1, 0, new int[2][], w));
	}

	@Test
	public void utilGuardsTheCasesTheGameHits() {
		// no bonus owned: Match3 draws from an empty list
		assertEquals(0, GameUtil.getRandom(0));
		// a flight that starts where it ends
		assertEquals(40, GameUtil.getPos(40, 40, 0, 0));
		assertEquals(25, GameUtil.getPos(10, 40, 6, 3));
		assertEquals(1773, GameUtil.sqrt(3145728));
		assertEquals("1:05", GameUtil.formatTimeString(65));
		assertEquals("0:45", GameUtil.formatTimeString(45));
		assertEquals(3 << 16, GameUtil.fixMul(GameUtil.int2Fixed(6), 1 << 15));
	}
}
