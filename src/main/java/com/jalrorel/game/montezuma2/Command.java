/*
 * Holds a command's short label, optional long label, type and priority, fixed at construction.
 * The full constructor rejects a null short label and any type outside SCREEN..ITEM; the
 * three-argument constructor delegates with no long label. Type codes run 1 to 8, so 0 or 9 throws
 * IllegalArgumentException.
 */
package com.jalrorel.game.montezuma2;

/**
 * This class implements MIDP 2.0 Command for Android.
 */
public class Command 
{
    public static final int SCREEN  = 0x01 ; 
    public static final int BACK    = 0x02 ; 
    public static final int CANCEL  = 0x03 ; 
    public static final int OK      = 0x04 ; 
    public static final int HELP    = 0x05 ; 
    public static final int STOP    = 0x06 ; 
    public static final int EXIT    = 0x07 ; 
    public static final int ITEM    = 0x08 ; 

    protected String strShortLabel = null;
    protected String strLongLabel = null;
	protected int iCommandType = 0;
	protected int iPriority = 0;
	
	public Command(String shortLabel, String longLabel, int commandType, int priority)
    	throws NullPointerException, IllegalArgumentException
    {
    	if( shortLabel == null )
    	{
    		throw new NullPointerException( "shortLabel == null" );
    	}
    	
    	if( commandType < SCREEN || commandType > ITEM )
    	{
    		throw new IllegalArgumentException( "Illegal commandType" );
    	}
    	
    	strShortLabel = shortLabel;
		strLongLabel = longLabel;
		iCommandType = commandType;
    	iPriority = priority;
    }
    
	public Command(String shortLabel, int commandType, int priority)
    	throws NullPointerException, IllegalArgumentException
	{
		// Leaves the long label null, which getLongLabel then returns.
		this( shortLabel, null, commandType, priority );
	}
	
    public String getLabel() 
    {
        return strShortLabel;
    }
    
    public String getLongLabel() 
    {
        return strLongLabel;
    }

    public int getCommandType() 
    {
        return iCommandType;
    }

    public int getPriority() 
    {
        return iPriority;
    }
}
