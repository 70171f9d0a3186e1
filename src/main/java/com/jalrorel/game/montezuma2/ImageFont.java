/*
 * Renders text from a bitmap glyph image described by a .dat file, or from a platform font for
 * strings the image glyphs are not meant to cover, and measures text by the same rules so that
 * alignment matches drawing. One of the init methods must run first: it fills sFont and the
 * per-glyph offset and width arrays, whose indices line up so that sFont.indexOf(c) selects a
 * glyph's rectangle. The four-argument init can also paint an outlined atlas of Game.abc with the
 * platform font at the image font's height. drawString and stringWidth choose the glyph source
 * through the same tests, so their advances agree.
 */
package com.jalrorel.game.montezuma2;

import java.io.DataInputStream;

public final class ImageFont {
	private Image pImageFont;
	/**
	 * Per-glyph source rectangles in pImageFont, indexed by the glyph's position in sFont. Y
	 * offsets are allocated only when the HD layout is read, because the non-HD strip keeps every
	 * glyph in row zero.
	 */
	private int fontLetterOffsetX[];
	private int fontLetterOffsetY[];
	private byte fontLetterWidth[];
	/**
	 * Glyph cell height read from the .dat file in the HD layout. getHeight returns it on HD, and
	 * it sets the size of the generated default font.
	 */
	private byte fontLetterHeight;
	public String sFont;
	/**
	 * @label default ImageFont
	 */
	private Image pImageFontDef;
	/**
	 * @label default ImageFont
	 */
	private int fontLetterOffsetXDef[];
	/**
	 * @label default ImageFont
	 */
	private int fontLetterOffsetYDef[];
	/**
	 * @label default ImageFont
	 */
	private byte fontLetterWidthDef[];
	/**
	 * @label default ImageFont
	 */
	public String sFontDef;
	
	/**
	 * When true, drawString and stringWidth skip the platform font and use only the image glyphs,
	 * as Game.IMAGE_FONT does for every font.
	 */
	public boolean onlyImageFont = false;
	public static int font01Color  = 0x00f3b011;
	public static int font3Color  = 0x003a1f02;
	public static int font4Color  = 0x00533d19;
	public static int font5Color  = 0x00ffffff;
	/**
	 * Fill colour for text drawn through the platform-font path of drawString; ramkaColor is the
	 * one-pixel outline drawn around it.
	 */
	public int fontColor = 0;
	
	public static int ramka01Color  = 0x00000000;
	public static int ramka3Color  = 0x00fff000;
	public static int ramka4Color  = 0x00ac9452;
	public static int ramka5Color  = 0x00201803;
	public int ramkaColor = 0x00ffffff;
	
	/**
	 * Extra pixels added after every drawn glyph. It is read as a signed byte, so a negative value
	 * tightens the spacing.
	 */
	public int tracing = 0;
	
	private boolean needDefFont = false;
	
	/**
	 * Reads font_0.png and font_0.dat from path. The header holds the glyph count, tracing, space
	 * width and baseline, plus the glyph height when dConst.HD is set. Each glyph record is a UTF
	 * string followed by x, y and width on HD, or by the width alone otherwise.
	 */
	public void init( String path )
	{
		try {
			pImageFont = Image.createImage( path+"font_0.png" );
			StringBuffer rStr = new StringBuffer();
			DataInputStream ds = new DataInputStream( Platform.getResourceAsStream( path + "font_0.dat" ));
			try {
				// Masking with 0xFF makes the count unsigned, so a byte of 0xC8 gives 200 glyphs
				// rather than -56.
				int l = (int) ds.readByte() & 0xFF;
				tracing = ds.readByte();
				spaceWidth = ds.readByte() & 0xFF;
				baseline = (int)ds.readByte();
				if ( dConst.HD ) {
					fontLetterHeight = ds.readByte();
					fontLetterOffsetY = new int[l];
				}
				// The extra slot lets the non-HD loop write the running x of glyph i+1 without
				// overflowing the array.
				fontLetterOffsetX = new int[l+1];
				fontLetterWidth = new byte[l+1];
				for( int i = 0; i < l; ++i){
					// Each record is appended whole, so each record must be exactly one character
					// for sFont.indexOf to equal the array index.
					rStr.append( ds.readUTF() );
					if ( dConst.HD ) {
						fontLetterOffsetX[i] = ds.readInt();
						fontLetterOffsetY[i] = ds.readInt();
						fontLetterWidth[i] = ds.readByte();
					}
					else {
						fontLetterWidth[i] = ds.readByte();
						// Non-HD glyphs sit side by side in one row, so each x is the sum of the
						// earlier widths. For example, widths 5, 7 and 6 give x positions 0, 5 and
						// 12.
						fontLetterOffsetX[i+1] = fontLetterOffsetX[i]+fontLetterWidth[i];
					}
				}
				ds.close();
			
			}
			catch (Exception ee) {}
			// This also runs after a swallowed read failure, so sFont then holds only the glyphs
			// parsed before it.
			sFont = rStr.toString();
		}
		catch (Exception ee) {}
	}
	
	/**
	 * Reads the .dat file like init(String), but always in the HD record layout, and the space
	 * width is read as a signed byte here. When needDefFont is true, it then measures, sizes and
	 * paints an outlined atlas of every character in Game.abc, storing each glyph's rectangle in
	 * the Def arrays.
	 */
	public void init( String path, boolean needDefFont, int fontColor, int ramkaColor )
	{
		try {
			pImageFont = Image.createImage( path+"font_0.png" );
			StringBuffer rStr = new StringBuffer();
			DataInputStream ds = new DataInputStream( Platform.getResourceAsStream( path + "font_0.dat" ));
			try {
				int l = (int) ds.readByte() & 0xFF;
				tracing = ds.readByte();
				spaceWidth = ds.readByte();
				baseline = (int)ds.readByte();
				fontLetterHeight = ds.readByte();
				fontLetterOffsetX = new int[l];
				fontLetterOffsetY = new int[l];
				fontLetterWidth = new byte[l];
				for( int i = 0; i < l; ++i){
					rStr.append( ds.readUTF() );
					fontLetterOffsetX[i] = ds.readInt();
					fontLetterOffsetY[i] = ds.readInt();
					fontLetterWidth[i] = ds.readByte();
				}
				ds.close();
			}
			catch (Exception ee) {}
			sFont = rStr.toString();
		}
		catch (Exception ee) {}
		if ( needDefFont ) {
			this.needDefFont = needDefFont;
			sFontDef = new String(Game.abc);
			fontLetterOffsetXDef = new int[sFontDef.length()];
			fontLetterOffsetYDef = new int[sFontDef.length()];
			fontLetterWidthDef = new byte[sFontDef.length()];
			// The text size equals the image font's glyph height, so each letter fits the row
			// height reserved by the layout passes below.
			Font font =  new Font( 64, 0, fontLetterHeight-2 );
			font.paint.setTextSize( fontLetterHeight );
			int offsetX = 0;
			int offsetY = 0;
			int imgWidth = 512;
			int imgHeight = 128;
			// Starting x at the full width forces the first glyph to wrap to (2, 2). After that,
			// each glyph advances x by its width plus 4, and each new row advances y by
			// fontLetterHeight plus 4.
			offsetX = imgWidth;
			offsetY = -1;
			for( int i = 0; i < sFontDef.length(); i++ ) {
				int w = font.stringWidth( String.valueOf(sFontDef.charAt( i ) ) );
				if ( offsetX+w > imgWidth ) {
					if ( offsetY == -1 ) {
						offsetY = 2;
						offsetX = 2;
					} else {
						offsetY += fontLetterHeight+4;
						offsetX = 2;
					}
				}
				offsetX += w+4;
			}
			// Worked example: 100 glyphs of width 12 at height 20 fit 32 per row, so the rows
			// start at y 2, 24, 46 and 68. Then 68 + 4 + 20 = 92, which is under 128, so the
			// texture is 512 by 128.
			offsetY += 4;
			// The height rounds up to a power of two. A total under 128 keeps 128, under 256 gives
			// 256, 256 to 511 gives 512, and 512 to 1023 gives 1024. Anything taller is laid out
			// again at width 1024.
			if ( offsetY+fontLetterHeight < 128 );
			else if ( offsetY+fontLetterHeight < 256 ) {
				imgHeight = 256;
			} else if ( offsetY+fontLetterHeight >= 512 ) {
				if ( offsetY+fontLetterHeight < 1024 ) {
					imgHeight = 1024;
				} else {
					// too tall for a 512 wide texture: lay the glyphs out on a 1024 wide one
					imgWidth = 1024;
					offsetX = imgWidth;
					offsetY = -1;
					for( int i = 0; i < sFontDef.length(); i++ ) {
						int w = font.stringWidth( String.valueOf(sFontDef.charAt( i ) ) );
						if ( offsetX+w > imgWidth ) {
							if ( offsetY == -1 ) {
								offsetY = 2;
								offsetX = 2;
							} else {
								offsetY += fontLetterHeight+4;
								offsetX = 2;
							}
						}
						offsetX += w+4;
					}
					offsetY += 4;
					if ( offsetY+fontLetterHeight < 128 );
					else if ( offsetY+fontLetterHeight < 256 ) {
						imgHeight = 256;
					} else if ( offsetY+fontLetterHeight >= 512 ) {
						imgHeight = 1024;
					} else {
						imgHeight = 512;
					}
				}
			} else {
				imgHeight = 512;
			}
			// This pass repeats the same layout steps, so the recorded rectangles match the
			// texture size chosen above.
			pImageFontDef =  Image.createImageTr( imgWidth, imgHeight );
			Graphics g = pImageFontDef.getGraphics();
			
			g.setFont( font );
			offsetX = imgWidth;
			offsetY = -1;
			for( int i = 0; i < sFontDef.length(); i++ ) {
				char c = sFontDef.charAt( i );
				int w = font.stringWidth( String.valueOf(c) );
				if ( offsetX+w > imgWidth ) {
					if ( offsetY == -1 ) {
						offsetY = 2;
						offsetX = 2;
					} else {
						offsetY += fontLetterHeight+4;
						offsetX = 2;
					}
				}
				// Draws the character four times, offset one pixel left, up, right and down in the
				// outline colour, then once on top in the fill colour.
				g.setColor( ramkaColor );
				g.drawChar( c, offsetX-1, offsetY, Graphics.LEFT | Graphics.TOP );
				g.drawChar( c, offsetX, offsetY-1, Graphics.LEFT | Graphics.TOP );
				g.drawChar( c, offsetX+1, offsetY, Graphics.LEFT | Graphics.TOP );
				g.drawChar( c, offsetX, offsetY+1, Graphics.LEFT | Graphics.TOP );
				g.setColor( fontColor );
				g.drawChar( c, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
				// The stored rectangle starts one pixel up and left and is two pixels wider, so it
				// includes the outline. For the same reason, drawString reads these rectangles at
				// height getHeight()+2.
				fontLetterOffsetXDef[i] = offsetX-1;
				fontLetterOffsetYDef[i] = offsetY-1;
				fontLetterWidthDef[i] =(byte)( w+2);
				offsetX += w+4;
			}
		}
	}
	
	
	private int spaceWidth = 2;
	public int baseline = 2;
	
	/**
	 * Strings made only of characters accepted by testStringNumbers, or any string in image-only
	 * mode, are drawn with the image glyphs. Other strings use the generated atlas on HD, or the
	 * platform font otherwise.
	 */
	public void drawString( String str, int x, int y, int align ) {
		boolean onlyImage;
		if ( onlyImageFont || Game.IMAGE_FONT )
			onlyImage = true;
		else
			onlyImage = testStringNumbers( str );
		Graphics g = Game.getGraphics();
		if( dConst.HD ) {
			if ( needDefFont && !onlyImage ) {
				if ( (align & Graphics.HCENTER) == Graphics.HCENTER ) {
					x -= stringWidth( str ) >> 1;
				}
				if ( (align & Graphics.VCENTER) == Graphics.VCENTER ) {
					y -= getHeight() >> 1;
				}
				if ( (align & Graphics.RIGHT) == Graphics.RIGHT ) {
					x -= stringWidth( str );
				}
				if ( ( align & Graphics.BASELINE ) == Graphics.BASELINE ) {
					// BASELINE lifts y by the height minus baseline. With height 20 and baseline
					// 4, y 100 becomes 84, so the line at y 100 lies 4 pixels above the cell
					// bottom.
					y -= getHeight()-baseline;
				}
				if ( ( align & Graphics.BOTTOM ) == Graphics.BOTTOM ) {
					y -= getHeight();
				}
				for( int i = 0; i < str.length(); i++ ) {
					// A space advances by spaceWidth, and '~' and '|' draw nothing and take no
					// width. Characters missing from the font are skipped without advancing;
					// stringWidth follows the same rules.
					if ( str.charAt( i ) == ' ' ) {
						x += spaceWidth;
					}
					else if ( str.charAt( i ) == '~' || str.charAt( i ) == '|' ) {
			
					} else {
						int sw = sFontDef.indexOf( str.charAt( i ));
						if ( sw != -1 ) {
							g.drawRegion( pImageFontDef, fontLetterOffsetXDef[sw], fontLetterOffsetYDef[sw], fontLetterWidthDef[sw], getHeight()+2, 0, x, y, 0 );
							x += fontLetterWidthDef[sw]+tracing;
						}
					}
				}
			}
			else {
				if ( (align & Graphics.HCENTER) == Graphics.HCENTER ) {
					x -= stringWidth( str ) >> 1;
				}
				if ( (align & Graphics.VCENTER) == Graphics.VCENTER ) {
					y -= getHeight() >> 1;
				}
				if ( (align & Graphics.RIGHT) == Graphics.RIGHT ) {
					x -= stringWidth( str );
				}
				if ( ( align & Graphics.BASELINE ) == Graphics.BASELINE ) {
					y -= getHeight()-baseline;
				}
				if ( ( align & Graphics.BOTTOM ) == Graphics.BOTTOM ) {
					y -= getHeight();
				}
				for( int i = 0; i < str.length(); i++ ) {
					if ( str.charAt( i ) == ' ' ) {
						x += spaceWidth;
					}
					else if ( str.charAt( i ) == '~' || str.charAt( i ) == '|' ) {
			
					} else {
						int sw = sFont.indexOf( str.charAt( i ));
						if ( sw != -1 ) {
							g.drawRegion( pImageFont, fontLetterOffsetX[sw], fontLetterOffsetY[sw], fontLetterWidth[sw], getHeight(), 0, x, y, 0 );
							x += fontLetterWidth[sw]+tracing;
						}
					}
				}
			}
		}
		else {
			if ( !onlyImage ) {
				try {
					// This path aligns with the default font's height, and BASELINE moves y by
					// half of that height, the same as VCENTER.
					int h = Font.getDefaultFont().getHeight();
					
					if ( (align & Graphics.HCENTER) == Graphics.HCENTER ) {
						x -= stringWidth( str ) >> 1;
					}
					if ( (align & Graphics.RIGHT) == Graphics.RIGHT ) {
						x -= stringWidth( str );
					}
					if ( ( align & Graphics.BASELINE ) == Graphics.BASELINE ) {
						y -= h >> 1;
					}
					if ( ( align & Graphics.BOTTOM ) == Graphics.BOTTOM ) {
						y -= h;
					}
					if ( (align & Graphics.VCENTER) == Graphics.VCENTER ) {
						y -= h >> 1;
					}
					g.setColor( ramkaColor  );
					g.drawString( str, x-1, y, Graphics.LEFT | Graphics.TOP );
					g.drawString( str, x, y-1, Graphics.LEFT | Graphics.TOP );
					g.drawString( str, x+1, y, Graphics.LEFT | Graphics.TOP );
					g.drawString( str, x, y+1, Graphics.LEFT | Graphics.TOP );
					g.setColor( fontColor );
					g.drawString( str, x, y, Graphics.LEFT | Graphics.TOP );
				}
				catch (Exception ee) {  }
			}
			else {				
				if ( (align & Graphics.HCENTER) == Graphics.HCENTER ) {
					x -= stringWidth( str ) >> 1;
				}
				if ( (align & Graphics.VCENTER) == Graphics.VCENTER ) {
					y -= getHeight() >> 1;
				}
				if ( (align & Graphics.RIGHT) == Graphics.RIGHT ) {
					x -= stringWidth( str );
				}			
				if ( ( align & Graphics.BASELINE ) == Graphics.BASELINE ) {
					y -= getHeight()-baseline;
				}
				if ( ( align & Graphics.BOTTOM ) == Graphics.BOTTOM ) {
					y -= getHeight();
				}
				for( int i = 0; i < str.length(); i++ ) {
					// On the non-HD image path, '|' counts as a space, while '~' is looked up in
					// sFont like any other character.
					if ( str.charAt( i ) == ' ' || str.charAt( i ) == '|' ) {
						x += spaceWidth;
					} else {
						int sw = sFont.indexOf( str.charAt( i ));
						if ( sw != -1 ) {
							int h =  getHeight();
							// Without HD the glyphs form a single strip, so the source y is 0 and
							// the height is the full strip height.
							if ( !dConst.HD ) {
								g.drawRegion( pImageFont, fontLetterOffsetX[sw], 0, fontLetterWidth[sw], h, 0, x, y, 0 );
							} else {
								g.drawRegion( pImageFont, fontLetterOffsetX[sw], fontLetterOffsetY[sw], fontLetterWidth[sw], h, 0, x, y, 0 );
							}
							x += fontLetterWidth[sw];
							x += tracing;
						}
					}
				}
			}
		}
	}
	
	/**
	 * On HD this is the glyph height from the .dat file. Otherwise it is the strip height, or the
	 * taller of the strip and the default font when platform text may be drawn.
	 */
	public int getHeight() {
		if ( dConst.HD ) 
			return fontLetterHeight;
		if ( onlyImageFont || Game.IMAGE_FONT ) {
			return pImageFont.getHeight();
		} else {
			return Math.max( Font.getDefaultFont().getHeight(), pImageFont.getHeight() );
		}
	}
	/**
	 * Adds up the same advances drawString uses, including tracing after the last glyph. For
	 * example, widths 7 and 8 with tracing 1 give 7+1+8+1 = 17.
	 */
	public int stringWidth( String str ) {
		boolean onlyImage;
		if ( onlyImageFont || Game.IMAGE_FONT )
			onlyImage = true;
		else
			onlyImage = testStringNumbers( str );
		if ( dConst.HD ) {
			int w = 0;
			if ( needDefFont && !onlyImage ) {
				for( int i = 0; i < str.length(); i++ ) {
					if ( str.charAt( i ) == ' ' ) {
						w += spaceWidth;
					} else if ( str.charAt( i ) == '~' || str.charAt( i ) == '|' ) {
			
					} else {
						int sw = sFontDef.indexOf( str.charAt( i ));
						if ( sw != -1 ) {
							w += fontLetterWidthDef[sw];
							w += tracing;
						}
					}
				}
			}
			else {
				for( int i = 0; i < str.length(); i++ ) {
					if ( str.charAt( i ) == ' ' ) {
						w += spaceWidth;
					} else if ( str.charAt( i ) == '~' || str.charAt( i ) == '|' ) {
			
					} else {
						int sw = sFont.indexOf( str.charAt( i ));
						if ( sw != -1 ) {
							w += fontLetterWidth[sw];
							w += tracing;
						}
					}
				}
			}
			return w;
		}
		else {
			if ( !onlyImage ) {
				return Font.getDefaultFont().stringWidth( str );
			} else {
				int w = 0;
				for( int i = 0; i < str.length(); i++ ) {
					if ( str.charAt( i ) == ' ' || str.charAt( i ) == '|' ) {
						w+=spaceWidth;
					} else {
						int sw = sFont.indexOf( str.charAt( i ));
						if ( sw != -1 ) {
							w += fontLetterWidth[sw];
							w += tracing;
						}
					}
				
				}
				return w;
			}
		}
	}  
	
	/**
	 * Returns true when every character is a digit, a space or one of "K/[]$:X+"; an empty string
	 * also returns true.
	 */
	public static boolean testStringNumbers( String str ) {
		int l = str.length();
		for( int i = 0; i < l; i++ ) {
			if ( "0123456789K/[]$:X+ ".indexOf( str.charAt(i) ) < 0 ) {
				return false;
			}
		}
		return true;
	}
}
