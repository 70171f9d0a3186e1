/*
 * Callback that receives an Item whose state has changed.
 */
package com.jalrorel.game.montezuma2;

public interface ItemStateListener {
	public void itemStateChanged(final Item item);
}
