/*
 * Writes a button's text, optional icon, link and id to a stream and reads them back in the same
 * order; createButtonFrom builds an empty button and fills it with readFrom.
 */
package com.jalrorel.game.montezuma2;

import java.io.IOException;

public class ButtonRu
{
	public String text;
	public AsyncImage icon;
	public String URL;
	public String ID;
	
	public ButtonRu()
	{
		text = null;
		icon = null;
		URL = null;
		ID = null;
	}
	public ButtonRu(String text, AsyncImage icon, String url, String id)
	{
		this.text = text;
		this.icon = icon;
		this.URL = url;
		this.ID = id;
	}
	public void writeTo(DataOutputStreamEx stream) throws IOException
	{
		stream.writeXUTF(text);
		// A flag written before the icon tells readFrom whether an icon follows.
		stream.writeBoolean(icon != null);
		if(icon != null)	icon.writeTo(stream);
		stream.writeXUTF(URL);
		stream.writeXUTF(ID);
	}
	public void readFrom(DataInputStreamEx stream) throws IOException
	{
		text = stream.readXUTF();
		// When the flag is false, the icon field is left as it is, which is null for a new button.
		if(stream.readBoolean())
		{
			icon = AsyncImage.createAsyncImageFrom(stream);
		}
		URL = stream.readXUTF();
		ID = stream.readXUTF();
	}
	public static final ButtonRu createButtonFrom(DataInputStreamEx stream) throws IOException
	{
		ButtonRu button = new ButtonRu();
		button.readFrom(stream);
		return button;
	}
}
