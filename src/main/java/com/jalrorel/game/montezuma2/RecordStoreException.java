package com.jalrorel.game.montezuma2;

/**
 * A record store operation failed (the store is missing, not open, or a record id is unknown).
 */
public class RecordStoreException extends Exception
{
	public RecordStoreException()
	{
		super();
	}

	public RecordStoreException(String message)
	{
		super(message);
	}
}
