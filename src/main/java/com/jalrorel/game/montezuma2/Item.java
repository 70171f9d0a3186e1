/*
 * Base for form items. Each item is built around a vertical LinearLayout holding an optional label
 * TextView at index 0, followed by one main view. Subclasses call setMainView to insert their
 * widget after the label, and setLabel and setMainView both check the first child to keep that
 * order. Layout bits become Android gravity for text children, commands are kept without
 * duplicates, and state changes are reported to the containing Screen's listener.
 */
package com.jalrorel.game.montezuma2;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public abstract class Item
{
	protected LinearLayout linearLayout;	
	protected TextView lblLabel;
	protected int iLayout;
	protected int iGravity;
	protected Vector vCommands;
	protected ItemCommandListener itemCommandListener;	
	protected Command commandDefault;
	/**
	 * Screen holding this item, or null. setLabel and notifyStateChanged both check it.
	 */
	protected Screen container;
	
	public static final int PLAIN = 0;
	public static final int HYPERLINK = 1;
	public static final int BUTTON = 2;
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_LEFT = 1;
	public static final int LAYOUT_RIGHT = 2;
	public static final int LAYOUT_CENTER = 3;
	public static final int LAYOUT_TOP = 16;
	public static final int LAYOUT_BOTTOM = 32;
	public static final int LAYOUT_VCENTER = 48;
	public static final int LAYOUT_NEWLINE_BEFORE = 256;
	public static final int LAYOUT_NEWLINE_AFTER = 512;
	public static final int LAYOUT_SHRINK = 1024;
	public static final int LAYOUT_EXPAND = 2048;
	public static final int LAYOUT_VSHRINK = 4096;
	public static final int LAYOUT_VEXPAND = 8192;
	public static final int LAYOUT_2 = 16384;
	
	protected Item()
	{
		linearLayout = new LinearLayout( AppCtrl.context );
		lblLabel = new TextView( AppCtrl.context );
		iLayout = Item.LAYOUT_DEFAULT;
		iGravity = 0; 
		vCommands = new Vector();
		itemCommandListener = null;
		commandDefault = null;
		container = null;

		// The tag lets code that holds only the view get back to its Item.
		linearLayout.setTag( this );
        linearLayout.setOrientation( LinearLayout.VERTICAL );
        linearLayout.setGravity( Gravity.TOP );       
        linearLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );        
        lblLabel.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );        
		setLayout( iLayout );
	}
	
	protected View getView()
	{
		return linearLayout;
	}
	
	protected void setMainView( View view )
	{		
		// The main view's index is 1 when the label is attached and 0 otherwise.
		int iOffset = ( linearLayout.getChildAt( 0 ) == lblLabel ? 1 : 0 );
		// If exactly one view follows the label, it is replaced, unless it is already the given
		// view. Otherwise the view is simply inserted at that index.
		if( linearLayout.getChildCount() == iOffset + 1 )
		{
			if( linearLayout.getChildAt( iOffset ) == view )
			{
				return;
			}
			linearLayout.removeViewAt( iOffset );
		}
		linearLayout.addView( view, iOffset );
	}
	
	protected View getMainView()
	{
		int iOffset = ( linearLayout.getChildAt( 0 ) == lblLabel ? 1 : 0 );
		return linearLayout.getChildAt( iOffset );
	}

	public void setLabel( String label )
	{
		// Labels cannot be changed while the item is inside an Alert.
		if( container != null && container instanceof Alert )
		{
			throw new IllegalStateException();
		}		
		lblLabel.setText( label );
		// A null label detaches the TextView, after which getLabel returns null. A non-null label
		// re-attaches it at index 0 if it is missing.
		if( label == null && linearLayout.getChildAt( 0 ) == lblLabel )
		{
			linearLayout.removeViewAt( 0 );
		}
		else if( label != null && linearLayout.getChildAt( 0 ) != lblLabel )
		{
			linearLayout.addView( lblLabel, 0 );
		}
	}
	
	public String getLabel()
	{
		if( linearLayout.getChildAt( 0 ) == lblLabel )
			return lblLabel.getText().toString();
		return null;
	}
	
	public int getLayout()
	{		
		return iLayout;
	}
	
	public void setLayout( int layout )
	{
		iLayout = layout;		
		iGravity = 0;
		
		// the center values combine both side bits, so they are tested first
		if( ( iLayout & LAYOUT_CENTER ) == LAYOUT_CENTER )
		{
			iGravity |= Gravity.CENTER_HORIZONTAL;
		}
		else if( ( iLayout & LAYOUT_LEFT ) != 0 )
		{
			iGravity |= Gravity.LEFT;
		}
		else if( ( iLayout & LAYOUT_RIGHT ) != 0 )
		{
			iGravity |= Gravity.RIGHT;
		}
		
		// For example, LAYOUT_LEFT | LAYOUT_BOTTOM (33) gives LEFT | BOTTOM, while LAYOUT_VCENTER
		// (48) gives CENTER_VERTICAL rather than TOP.
		if( ( iLayout & LAYOUT_VCENTER ) == LAYOUT_VCENTER )
		{
			iGravity |= Gravity.CENTER_VERTICAL;
		}
		else if( ( iLayout & LAYOUT_TOP ) != 0 )
		{
			iGravity |= Gravity.TOP;
		}
		else if( ( iLayout & LAYOUT_BOTTOM ) != 0 )
		{
			iGravity |= Gravity.BOTTOM;
		}
		
        // Gravity is applied only to TextView children such as the label; other child views are
        // left unchanged.
        int cnt = linearLayout.getChildCount();
        for( int i = 0; i < cnt; ++i )
        {
        	View view = linearLayout.getChildAt( i );
        	if( view == null || !( view instanceof TextView ) )
        		continue;
        	( (TextView) view ).setGravity( iGravity );
        }
	}
	
	public void addCommand( Command cmd )
	{
		// A null command throws NullPointerException, and a command already in the list is not
		// added again.
		if( cmd == null )
			throw new NullPointerException();
		else if( !vCommands.contains(cmd) )
			vCommands.addElement( cmd );
	}
	
	public void removeCommand( Command cmd )
	{
		vCommands.removeElement( cmd );
	}
	
	public void setItemCommandListener( ItemCommandListener l )
	{
		itemCommandListener = l;
	}
	
	public int getPreferredWidth()
	{
		// Returns the current laid-out width, which Android reports as 0 until the view has been
		// laid out.
		return linearLayout.getWidth();
	}
	
	public int getPreferredHeight()
	{
		return linearLayout.getHeight();
	}
	
	public void setPreferredSize( int width, int height )
	{
		// Values below -1 throw; the rest become the layout's minimum width and height.
		if( width < -1 || height < -1 )
			throw new IllegalArgumentException();
		linearLayout.setMinimumWidth(width);
		linearLayout.setMinimumHeight(height);
	}
	
	public int getMinimumWidth()
	{
		return getPreferredWidth();
	}
	
	public int getMinimumHeight()
	{
		return getPreferredHeight();
	}
	
	public void setDefaultCommand( Command cmd )
	{
		// A non-null default is also added to the command list. A null default clears
		// commandDefault but leaves earlier commands listed.
		if( cmd != null )
			addCommand(cmd);		
		commandDefault = cmd;
	}
	
	public void notifyStateChanged()
	{
		// Reports the change only when the item sits in a container that has an item state
		// listener.
		if( container != null && container.itemStateListener != null )
		{
			container.itemStateListener.itemStateChanged( this );
		}
	}		
}
