package com.jalrorel.game.montezuma2;

/**
 * A Displayable that holds Items; they tell its listener when their state changes.
 */
public abstract class Screen extends Displayable
{
	protected ItemStateListener itemStateListener;
}
