package com.jalrorel.game.montezuma2;

/**
 * A connection to an http or https URL, as Connector.open gives it.
 */
public interface HttpConnection extends Connection
{
}
