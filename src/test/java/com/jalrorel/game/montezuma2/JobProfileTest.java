package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * Options > profile opens the heroes screen's name keyboard. An empty name (by enter or
 * Back) and another profile's name are refused; a typed name and avatar are saved and kept by a
 * fresh load.
 */
public class JobProfileTest extends JobDriver {

	private KeyboardWnd kbd() {
		return (KeyboardWnd) window();
	}

	/** Taps keyboard key n: 0-25 letters, 26 delete, 27 enter, 28/29 avatar. */
	private void key(KeyboardWnd k, int n) {
		tap(((int[][]) get(k, "touch"))[n], k.x, k.y);
	}

	private void type(String s) {
		for (char ch : s.toCharArray()) {
			key(kbd(), ch - 'A');
		}
	}

	@Test
	public void nameAndAvatarAreSaved() {
		start();
		// The profile list cannot be reached from the screens, so the second profile is made the
		// way the game makes one; it becomes the current player.
		Game.addProfile("ANNA", 1);
		tapItem(screen(), 4);
		waitFor("options", () -> Menu.numMenu == 3, 5000);
		pass(300);
		tap(((int[][]) get(screen(), "optionsCoord"))[4], 0, 0);
		waitFor("name keyboard", () -> window() instanceof KeyboardWnd, 5000);
		assertTrue(screen() instanceof Heroes);
		pass(800);
		assertEquals("ANNA", kbd().name);

		for (int i = 0; i < 4; i++) {
			key(kbd(), 26);
		}
		key(kbd(), 27);
		assertTrue("an empty name is refused", window() instanceof KeyboardWnd);
		assertEquals("", kbd().name);
		key(KeyEvent.KEYCODE_BACK);
		pass(300);
		assertTrue("Back refuses it too", window() instanceof KeyboardWnd);
		assertEquals("ANNA", Game.player.name);

		type("PLAYER");
		key(kbd(), 27);
		tapWindowButton(2, 0);
		waitFor("keyboard back after the bad-name notice", () -> window() instanceof KeyboardWnd, 5000);
		assertEquals("another profile's name is refused", "ANNA", Game.player.name);
		pass(800);

		for (int i = 0; i < 6; i++) {
			key(kbd(), 26);
		}
		type("ZOE");
		key(kbd(), 28);
		key(kbd(), 27);
		waitFor("options again", () -> screen() instanceof MainMenu && Menu.numMenu == 3, 5000);
		assertEquals("ZOE", Game.player.name);

		Game.load();
		assertEquals("saved name", "ZOE", Game.player.name);
		assertEquals("saved avatar", 0, Game.player.sex);
		assertEquals("the other profile is kept", "PLAYER", Game.profiles[0].name);
	}
}
