/*
 * Contract for a positioned on-screen element: read its bounds and anchor, move it, close it, or
 * refresh it.
 */
package com.jalrorel.game.montezuma2;

public interface WindowController {
	
	public int getX();
	
	public int getY();
	
	public int getWidth();
	
	public int getHeight();
	
	public void setPosition(int x, int y, int anchor);
	
	public int getAnchor();
	
	public void close();
	
	public void refresh();
	
}
