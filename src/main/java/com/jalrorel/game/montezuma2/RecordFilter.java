/*
 * Accepts or rejects one serialized record through matches.
 */
package com.jalrorel.game.montezuma2;

public abstract interface RecordFilter {

	boolean matches(byte[] candidate);
}
