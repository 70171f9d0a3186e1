/*
 * Receives one result through onResult, stores it, optionally runs a follow-up action inline or on
 * a new thread, and only then marks the result as present. Other threads read it with hasResult
 * and getResult or block in waitResult, which polls every 10 ms. Both follow-up actions in run
 * only print debug output.
 */
package com.jalrorel.game.montezuma2;

public class CommonResultListener implements OnResultListener, Runnable {

	public static final int RESULT_ACTION_NONE = 0;
	public static final int RESULT_ACTION_RATE_ME = 1;
	public static final int RESULT_ACTION_AUTH_NOTIFY = 2;
	
	private boolean separateThread = false;
	/**
	 * Volatile so polling threads in waitResult see the update.
	 */
	private volatile boolean bOnResultCalled = false;
	
	private volatile Object oResult = null;
	
	private int resultAction = RESULT_ACTION_NONE;
	
	public CommonResultListener() {		
	}

	public CommonResultListener(int resultAction, boolean separateThread) {		
		this.resultAction = resultAction;
		this.separateThread = separateThread;
	}

	public void onResult(Object result) {
		
		if( MidletAppConfig.DEBUG )
		{
			Utils.debug_print( "ResultListener.onResult: " + result, false );
		}
		
		oResult = result;
		
		// When run() is called inline, the flag is set only after it returns; with a separate
		// thread, the flag may be set before it finishes.
		if( resultAction != RESULT_ACTION_NONE )
		{
			if( separateThread )
			{
				(new Thread(this)).start();
				Thread.yield();				
			}
			else
			{
				run();
			}
		}
		
		bOnResultCalled = true;
	}
		
	public boolean hasResult() {
		return bOnResultCalled;
	}
	
	public Object getResult() {
		return oResult;
	}
	
	public Object waitResult(long timeout) {
		
		long stm = -1;
		
		// -1 means wait without limit; stm is read only when a limit is set.
		if( timeout != -1 )
		{
			stm = System.currentTimeMillis();
		}
		
		// With timeout 100 the loop sleeps about ten times and then returns getResult, which is
		// null if no result arrived.
		while( !hasResult() && ( timeout == -1 || Math.abs( System.currentTimeMillis() - stm ) < timeout ) )
		{
			Utils.sleep( 10 );
		}	

		return getResult();
	}

	public Object waitResult() {
		return waitResult(-1);
	}	
	
	public void run() {
	
		switch( resultAction )
		{
		case RESULT_ACTION_RATE_ME:
			
			if( MidletAppConfig.DEBUG )
			{
				Utils.debug_print( "RESULT_ACTION_RATE_ME: " + oResult, false );
			}
			
			break;
			
		case RESULT_ACTION_AUTH_NOTIFY:

			if( MidletAppConfig.DEBUG )
			{
				Utils.debug_print( "RESULT_ACTION_AUTH_NOTIFY: " + oResult, false );
			}

			break;
		}
	}
	
}
