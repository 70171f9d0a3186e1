/*
 * Form item that shows an Image in an Android ImageView placed after the optional label, and keeps
 * alt text and an appearance mode alongside it.
 */
package com.jalrorel.game.montezuma2;

import android.widget.ImageView;

public class ImageItem extends Item
{
	protected ImageView imgImageView;
	protected Image imgImage;
	protected String strAltText;
	protected int iAppearanceMode;
	
	public ImageItem( String label, Image image, int layout, String altText, int appearanceMode )
	{
		imgImageView = new ImageView( AppCtrl.context );
		imgImage = null;
		strAltText = null;
		iAppearanceMode = PLAIN;
		
		// Only PLAIN, HYPERLINK and BUTTON are accepted; any other mode throws before the label,
		// image or layout are applied.
		if( appearanceMode != PLAIN && appearanceMode != HYPERLINK && appearanceMode != BUTTON )
		{
			throw new IllegalArgumentException();
		}
		
		iAppearanceMode = appearanceMode;
		strAltText = altText;
		// The label is attached first, so setMainView inserts the image view after it at index 1.
		setLabel( label );
		setImage( image );
		setLayout( layout );
		setMainView( imgImageView );
	}
	
	public ImageItem( String label, Image image, int layout, String altText )
	{
		this( label, image, layout, altText, PLAIN );
	}
	
	public Image getImage()
	{
		return imgImage;
	}
	
	public void setImage( Image img )
	{	
		imgImage = img;
		// A null image clears the view's bitmap; otherwise the view displays the image's bitmap.
		if( img == null )
			imgImageView.setImageBitmap(null);
		else
			imgImageView.setImageBitmap(img.bitmap);
	}
	
	public String getAltText()
	{
		return strAltText;
	}
	
	public void setAltText( String text )
	{
		strAltText = text;
	}
	
	public int getAppearanceMode()
	{
		return iAppearanceMode;
	}
}
