package com.jalrorel.game.montezuma2;

/**
 * A Screen that shows a message; an Item in it may not change its label.
 */
public class Alert extends Screen
{
}
