/*
 * Tests GameScreen and Menu without a running app: the validate and invalidate cycle, touch press
 * and release on buttons, and arrow and select keys moving the selection. Game.isTouch and
 * Menu.numMenu are shared statics, so each test sets the value it needs and restore() puts back
 * the values seen when the test instance was built.
 */
package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ScreensTest {

	static class TestScreen extends GameScreen {
		/**
		 * These counters record how often the underscore driver methods reach each hook.
		 */
		int inits, validates, ticks;
		ItemMon pressed;

		public void init() {
			inits++;
			start();
		}

		public void validate() {
			validates++;
		}

		public void process() {
			ticks++;
		}

		public void onItemPressed(ItemMon it) {
			pressed = it;
		}
	}

	static class TestMenu extends Menu {
		ItemMon pressed;

		public void onItemPressed(ItemMon it) {
			pressed = it;
		}
	}

	/**
	 * JUnit builds a new instance for each test, so these hold the values from before that test.
	 */
	private final boolean wasTouch = Game.isTouch;
	private final int wasMenu = Menu.numMenu;

	@After
	public void restore() {
		Game.isTouch = wasTouch;
		Menu.numMenu = wasMenu;
	}

	@Test
	public void initRunsOnceAndScreenTakesInputAgainWhenItComesBack() {
		TestScreen s = new TestScreen();
		// The first _validate runs init and validate; the second runs only validate, giving inits
		// 1 and validates 2.
		s._validate();
		s._invalidate();
		assertFalse(s._isValid());
		s._validate();
		assertEquals(1, s.inits);
		assertEquals(2, s.validates);
		assertTrue(s._isValid());
		s.stop();
		assertFalse(s._isValid());
	}

	@Test
	public void pressAndReleaseOnButtonReachOnItemPressedButNotUnderWindow() {
		Game.isTouch = true;
		TestScreen s = new TestScreen();
		s._validate();
		s.addButton(100, 100, 60, 40, 0);

		s._pointerPressed(130, 120);
		// With true the tick still runs, but the press is not handed on and nothing is selected.
		s._process(true);
		assertEquals(1, s.ticks);
		assertEquals(-1, s.selected);

		s._process(false);
		assertNull(s.pressed);
		s._pointerReleased(130, 120);
		s._process(false);
		// The press fires only after the release and the next tick, with items[0] as the added
		// button.
		assertSame(s.items[0], s.pressed);

		// a release that ends off the pressed button fires nothing
		s.pressed = null;
		s._pointerPressed(130, 120);
		s._process(false);
		// (300, 250) lies outside the button's 100..160 by 100..140 area, so the release ends off
		// the button.
		s._pointerReleased(300, 250);
		s._process(false);
		assertNull(s.pressed);
	}

	@Test
	public void arrowKeysMoveTheMainMenuSelection() {
		Game.isTouch = false;
		keys();
		MainMenu m = new MainMenu();
		Menu.numMenu = 2;
		m.addButton(0, 0, 40, 40, 0);
		m.addButton(100, 0, 40, 40, 0);
		m.addButton(100, 100, 40, 40, 0);
		assertEquals(0, m.selected);

		m.keyPressed(54); // right
		assertEquals(1, m.selected);
		m.keyPressed(56); // down
		assertEquals(2, m.selected);
		m.keyPressed(56); // nothing below
		assertEquals(2, m.selected);
		// From (100, 100), left picks item 0 at (0, 0), even though it is not on the same row.
		m.keyPressed(52); // left: nearest item to the left
		assertEquals(0, m.selected);
	}

	@Test
	public void selectPressesTheSelectedItemAndAListTakesTheArrows() {
		Game.isTouch = false;
		keys();
		TestMenu m = new TestMenu();
		List list = new List(m, 0, 0, 100, 100, List.LT_VERTICAL, 0, 0, 0);
		list.add(0, 0);
		list.add(1, 1);
		m.addItem(list, 0);
		m.addButton(0, 200, 40, 40, 0);
		m.start();

		// The list is item 0 and keeps the menu selection while its own selection moves from 0 to
		// 1.
		m._keyPressed(56); // down moves inside the list, not to the button
		m._process(false);
		assertEquals(0, m.selected);
		assertEquals(1, list.selected);

		m.keyPressed(53); // select
		assertSame(list, m.pressed);
	}

	/**
	 * Key codes go through Gamelet.gameView. Outside the app its thread stops at once (it prints
	 * the NullPointerException of the missing AppCtrl), and the screen size it reads is put back.
	 */
	private static void keys() {
		if (Gamelet.gameView == null) {
			int w = GameView.Width, h = GameView.Height;
			Gamelet.gameView = new GameView();
			GameView.Width = w;
			GameView.Height = h;
		}
	}
}
