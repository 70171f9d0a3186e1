/*
 * Orders two serialized records, returning PRECEDES, FOLLOWS or EQUIVALENT, which are -1, 1 and 0.
 */
package com.jalrorel.game.montezuma2;

public abstract interface RecordComparator {

	int PRECEDES = -1;
	int FOLLOWS = 1;
	int EQUIVALENT = 0;
	int compare(byte[] first, byte[] second);
}
