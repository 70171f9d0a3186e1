/*
 * Opens a connection by passing the URL and mode straight to Connector.open.
 */
package com.jalrorel.game.montezuma2;

import java.io.IOException;

public final class Http
{
  public static final Connection openConnection(String url, int mode)
    throws IOException
  {
    return Connector.open(url, mode);
  }
}
