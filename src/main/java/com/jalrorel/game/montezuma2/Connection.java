package com.jalrorel.game.montezuma2;

import java.io.IOException;

/**
 * This class is part of the Android port of JSR-118. 
 */
public interface Connection {

	/**
	 * May throw IOException while releasing the connection.
	 */
	public void close() throws IOException;

}
