package com.jalrorel.game.montezuma2;

/**
 * A puzzle solution. Match3 only declares a field of this type; the solutions the demo plays are
 * the lists in Golovo.xodi.
 */
class Match3Solution {
}
