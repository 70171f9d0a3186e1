package com.jalrorel.game.montezuma2;

/**
 * A Displayable that holds Items; it tells its listener when an item's state changes.
 */
public abstract class Screen extends Displayable
{
	protected ItemStateListener itemStateListener;
}
