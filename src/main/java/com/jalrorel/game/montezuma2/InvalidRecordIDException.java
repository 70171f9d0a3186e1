/*
 * RecordStoreException subtype for invalid record IDs, built with or without a message.
 */
package com.jalrorel.game.montezuma2;

public class InvalidRecordIDException extends RecordStoreException
{

	public InvalidRecordIDException(String message) {
		super(message);
	}
	
	public InvalidRecordIDException() {
		
	}
}
