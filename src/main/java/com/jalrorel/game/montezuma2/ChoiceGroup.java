/*
 * Implements a list of choices on an Android RadioGroup, whose child views are the only record of
 * the elements: each is a CheckBox when the type is 2 and a RadioButton otherwise. Index-based
 * methods check bounds against the child count and then read or change the child at that index.
 * Images are accepted but not kept, and one font is shared by all elements. Every checked-state
 * change of any child calls notifyStateChanged through the Internals listener.
 */
package com.jalrorel.game.montezuma2;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * This class is part of the Android port of JSR-118. 
 */
public class ChoiceGroup  extends Item implements Choice
{
	protected int iType  = 0;
    protected int iFitPolicy  = 0;
	protected RadioGroup rgGroup;
	protected Internals internals;
	protected Font fontAll;
	
	public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements)
	{
		rgGroup = new RadioGroup( AppCtrl.context );
		internals = new Internals();
		fontAll = Font.getDefaultFont();
		
		// Only types 1, 2 and 4 are accepted.
		if( choiceType != 1 && choiceType != 2 && choiceType != 4 )
		{
			throw new IllegalArgumentException();
		}
		
      	// When images are given there must be exactly one per string.
      	if( imageElements != null && imageElements.length != stringElements.length )
      	{
      		throw new IllegalArgumentException();
      	}
      	
      	iType =  choiceType;
      	
      	for (int i = 0; i < stringElements.length; i++)
      	{
      		append( stringElements[i], imageElements == null ? null : imageElements[i] );
      	}
      	
      	setLabel( label );
      	setMainView( rgGroup );
	}
	
	public ChoiceGroup(String label, int choiceType)
	{
		this( label, choiceType, new String[0], null);
	}
	
	public int size()
	{
		// Element count is the RadioGroup's child count, with no separate list.
		return rgGroup.getChildCount();
	}

	public String getString(int elementNum)
	{
		if( elementNum < 0 || elementNum >= size() )
		{
			throw new IndexOutOfBoundsException();
		}
		
		// Works for both child kinds, since CheckBox and RadioButton are TextView subclasses.
		return ((TextView )rgGroup.getChildAt(elementNum)).getText().toString();
	}
	
	public Image getImage(int elementNum)
	{
		if( elementNum < 0 || elementNum >= size() )
		{
			throw new IndexOutOfBoundsException();
		}
		
		return null;
	}
	
	public int append(String stringPart, Image imagePart)
	{
		insert( size(), stringPart, imagePart );
		
		return size()-1;
	}
	
	public void insert(int elementNum, String stringPart, Image imagePart)
	{
		// Throws NullPointerException for a null string before any view is created.
		stringPart.getClass();
		
		// elementNum may equal size(), which appends at the end.
		if( elementNum < 0 || elementNum > size() )
		{
			throw new IndexOutOfBoundsException();
		}
		
		CompoundButton tv;
		
		if( iType == 2 )
		{
			tv = new CheckBox( AppCtrl.context );
		}
		else
		{
			tv = new RadioButton( AppCtrl.context );
		}
		
		tv.setText( stringPart );
		tv.setOnCheckedChangeListener( internals );
		// Children at and after elementNum shift up by one.
		rgGroup.addView( tv, elementNum );
	}
	
	public void delete(int elementNum)
	{
		if( elementNum < 0 || elementNum >= size() )
		{
			throw new IndexOutOfBoundsException();
		}
		
		rgGroup.removeViewAt( elementNum );
	}
	
	public void deleteAll()
	{
		rgGroup.removeAllViews();
	}
	
	public void set(int elementNum, String stringPart, Image imagePart)
	{
		// The new element is inserted first, so the old one has moved to elementNum+1 and is
		// removed there.
		insert( elementNum, stringPart, imagePart );
		delete( elementNum+1 );
	}
	
	public boolean isSelected(int elementNum)
	{
		if( elementNum < 0 || elementNum >= size() )
		{
			throw new IndexOutOfBoundsException();
		}
		
		return ((CompoundButton)rgGroup.getChildAt(elementNum)).isChecked();
	}

	public int getSelectedIndex()
	{
	    // Type 2 always gives -1; otherwise the first checked index, or -1 when none is checked.
	    if( iType != 2 && size() != 0 )
	    {
			for(int i=0; i<size(); ++i)
			{
			    if( isSelected( i ) )
			        return i;
			}
	    }
	    
		return -1;
	}
	
	public int getSelectedFlags(boolean[] selectedArray_return)
	{
		selectedArray_return.getClass();
		
		if( selectedArray_return.length < size() )
		{
			throw new IllegalArgumentException();
		}
		
		int count = 0;
		int thisSize = size();

		for( int i = 0; i < selectedArray_return.length; i++ )
		{
			// Fills and counts in one pass; entries beyond size() are set false, so size 3, array
			// length 5 and only the second checked gives [F,T,F,F,F] and returns 1.
			if( i < thisSize && ( selectedArray_return[i] = isSelected( i ) ) )
			{
				++count;
			}
			else
			{
				selectedArray_return[i] = false;
			}
		}
		
		return count;
	}
	
	public void setSelectedIndex(int elementNum, boolean selected)
	{
		if( elementNum < 0 || elementNum >= size() )
		{
			throw new IndexOutOfBoundsException();
		}

		((CompoundButton)rgGroup.getChildAt(elementNum)).setChecked( selected );
	}
	
	public void setSelectedFlags(final boolean[] selectedArray)
	{
		// Checks, length test included, run on the UI thread inside the runnable.
		AppCtrl.context.runOnUiThread( new Runnable()
		{
			public void run() 
			{
				selectedArray.getClass();
				
				if( selectedArray.length < size() )
				{
					throw new IllegalArgumentException();
				}
				
				boolean oneSelect = false;
				for(int i=0; i<size(); ++i)
				{
					setSelectedIndex(i, selectedArray[i]);
					oneSelect = oneSelect || selectedArray[i];
					
					// For types other than 2 the loop stops at the first true entry, so later
					// elements keep their state.
					if( iType != 2 && selectedArray[i] )
					{
						break;
					}
				}
				
				// For types other than 2, if no entry was true, the first element is checked.
				if( iType != 2 && !oneSelect && size() > 0 )
				{
					setSelectedIndex(0, true);
				}
			}
		});

		
		// Only yields the processor; the method may return before the runnable has run.
		Thread.yield();
	}
	
	public void setFitPolicy(int fitPolicy)
	{
		if( fitPolicy != 0 && fitPolicy != 1 && fitPolicy != 2
		)
		{
			throw new IllegalArgumentException();
		}
		
		iFitPolicy = fitPolicy;
	}

	public int getFitPolicy()
	{
		return iFitPolicy;
	}
	
	public void setFont(int elementNum, Font font)
	{
		if( elementNum < 0 || elementNum >= size() )
		{
			throw new IndexOutOfBoundsException();
		}
		
		// Index is only bounds-checked; the font applies to all elements, and getFont ignores its
		// index.
		fontAll = font;
	}
	
	public Font getFont(int elementNum)
	{
		return fontAll;
	}
	
	private class Internals implements CompoundButton.OnCheckedChangeListener
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			notifyStateChanged();
		}
	}
}
