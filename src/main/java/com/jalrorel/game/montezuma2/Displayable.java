package com.jalrorel.game.montezuma2;

/**
 * MIDP Displayable: what Display shows. Canvas and Screen extend it.
 */
public abstract class Displayable {
}
