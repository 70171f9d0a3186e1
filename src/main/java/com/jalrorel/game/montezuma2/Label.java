/*
 * Mutable holder for one text string set at construction.
 */
package com.jalrorel.game.montezuma2;

public class Label {

	public String text;

	public Label(String s) {
		text = s;
	}
}
