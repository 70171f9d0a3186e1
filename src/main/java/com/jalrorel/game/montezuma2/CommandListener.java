package com.jalrorel.game.montezuma2;

/**
 * This class implements MIDP 2.0 CommandListener.
 */
public interface CommandListener
{
	/**
	 * Receives the activated command and the displayable it was activated on.
	 */
	public void commandAction(Command c, Displayable d);
}
