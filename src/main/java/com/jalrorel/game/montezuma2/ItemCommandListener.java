/*
 * Callback for a command invoked on a specific Item, receiving both the command and the item.
 */
package com.jalrorel.game.montezuma2;

public interface ItemCommandListener
{
	public void commandAction( Command cmd, Item item );
}
