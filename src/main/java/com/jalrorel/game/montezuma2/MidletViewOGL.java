/*
 * Renders frames on a dedicated high-priority thread that owns the OpenGL context, while the
 * thread calling draw hands over a canvas and blocks until that frame's paint call returns. The
 * two threads meet on the runnable's own monitor, which passes work to the draw thread, and on
 * oDrawWaiter, which releases the caller. The bDraw, bMainThreadContinue and canvas fields carry
 * the state between them. Surface changes and surface re-creation only set
 * GraphicsOGL.bNeedReinitGL, and the draw thread rebuilds the context itself before its next
 * paint. destroy ends the loop and joins the thread.
 */
package com.jalrorel.game.montezuma2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class MidletViewOGL extends com.jalrorel.game.montezuma2.MidletView
{

	private final DrawThreadRunnable drawThreadRunnable = new DrawThreadRunnable();
	private Thread drawThread = null;
    private GraphicsOGL graphMain = null;	
    
	public MidletViewOGL(Context context) 
	{
		super(context);
		construct();
	}

	public MidletViewOGL(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		construct();
	}
	
	private final void construct()
	{
		// Requests a GPU surface type on the holder inherited from MidletView before any GL setup
		// happens.
		surfHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		graphMain = new GraphicsOGL();
	}
	  
	protected void init()
	{

	}
	
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		init();
		// The size is not applied here; the flag makes the draw thread destroy and re-init GL on
		// its next pass.
		GraphicsOGL.bNeedReinitGL = true;
	}

	@Override
    public void surfaceCreated(SurfaceHolder holder)
	{
		super.surfaceCreated(holder);
		init();
		// The thread is started only once; a later surfaceCreated keeps the running thread and
		// asks it to rebuild GL for the new surface.
		if (drawThread == null)
		{
			drawThreadRunnable.bRun = true;
			drawThread = new Thread(drawThreadRunnable);
			drawThread.setPriority(Thread.MAX_PRIORITY);
			drawThread.start();
		}
		else
		{
			GraphicsOGL.bNeedReinitGL = true;			
		}
	}

	@Override
	public void draw(Canvas c)
	{
		// When the view is not ready, there is no canvas, or the game is paused, the caller sleeps
		// 30 ms instead of handing over a frame, which throttles its loop.
		if (!isReady() || c == null || AppCtrl.bStatePause)
		{
			Utils.sleep(30);
			return;
		}

		synchronized (surfHolder)
		{
			// If the previous frame is still marked in progress, this waits until the draw thread
			// clears it, so a canvas is never replaced mid-paint.
			synchronized(drawThreadRunnable.oDrawWaiter)
			{  
				if (drawThreadRunnable.bDraw)
				{
					try
					{
						drawThreadRunnable.oDrawWaiter.wait();
					}
					catch (Exception ex)
					{

					}
				}
			}
			synchronized (drawThreadRunnable)
			{
				drawThreadRunnable.canvas = c;
				drawThreadRunnable.bDraw = true;
				// bMainThreadContinue is cleared before the notify, so the check below passes only
				// after the draw thread has signalled for this frame.
				drawThreadRunnable.bMainThreadContinue = false;
				drawThreadRunnable.notify();
			}
			synchronized (drawThreadRunnable.oDrawWaiter) 
			{
				// The caller goes on once canvas.paint has finished, before endPaint, or at once
				// if the thread already signalled.
				if (!drawThreadRunnable.bMainThreadContinue)
				{
					try
					{
						drawThreadRunnable.oDrawWaiter.wait();
					}
					catch (Exception ex)
					{

					}
				}
			}
		}		
	}

	private class DrawThreadRunnable implements Runnable
	{
		private static final String DEBUG_TAG = "DRAWTH_CLS";
		public boolean bRun = true;
		public boolean bDraw = false;
		public boolean bMainThreadContinue = false;
		public Object oDrawWaiter = new Object();
		public Canvas canvas = null;
		private long lDebugTime = 0;
		
		public DrawThreadRunnable()
		{
			
		}

		@Override
		public void run()
		{
			// Initial GL setup waits until the view reports ready so iWidth and iHeight are set; a
			// failure leaves the reinit flag on for the loop to retry.
			Utils.sleep(500);
			while(!isReady())
			{
				Utils.sleep(50);
			}
			try
			{
				GraphicsOGL.init(getHolder(), iWidth, iHeight);	
				GraphicsOGL.bNeedReinitGL = false;
			} 
			catch (Throwable ex)
			{
				System.out.println("!!!!! V O T");
				GraphicsOGL.bNeedReinitGL = true;
				ex.printStackTrace();
			}
			
			
			while (bRun)
			{
				// While paused the thread polls every 100 ms and keeps releasing any waiting
				// caller, so draw does not stay blocked during a pause.
				if (AppCtrl.bStatePause)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{

					}
					synchronized(oDrawWaiter)
					{
						bMainThreadContinue = true;
						canvas = null;
						bDraw = false;
						oDrawWaiter.notify();
					}
				}
				else
				{
					// On a failed reinit, the caller is released and the loop retries on the next pass
					// without painting.
					if (GraphicsOGL.bNeedReinitGL)
					{
						Utils.sleep(500);
						GraphicsOGL.destroy();
						try
						{
							GraphicsOGL.init(getHolder(), iWidth, iHeight);
							GraphicsOGL.bNeedReinitGL = false;
						}
						catch (Throwable ex)
						{
							System.out.println("!!!!! V O T  (1)");
							ex.printStackTrace();
							synchronized(oDrawWaiter)
							{
								canvas = null;
								bDraw = false;
								bMainThreadContinue = true;
								oDrawWaiter.notify();
							}
							continue;
						}
					}

					// Waits for draw to post a canvas; destroy also notifies here after clearing
					// bRun, which skips the paint below.
					synchronized(this)
					{
						if (!bDraw)
						{
							try
							{
								wait();
							}
							catch (InterruptedException e)
							{
								
							}
						}
					}
					try
					{
						if (bRun)
						{
							GraphicsOGL.beginPaint();
							canvas.paint(graphMain);													
							// The caller is released as soon as the frame is painted, so it runs
							// on while endPaint finishes on this thread.
							synchronized(oDrawWaiter)
							{
								bMainThreadContinue = true;
								oDrawWaiter.notify();
							}
							GraphicsOGL.endPaint();
						}
					}
					catch (Throwable ex)
					{
						// On a paint failure the caller is released before the rethrow so it is
						// not left waiting; the exception ends this thread.
						synchronized(oDrawWaiter)
						{
							canvas = null;
							bDraw = false;
							bMainThreadContinue = true;
							oDrawWaiter.notify();
						}
						throw ex;
					}
					// Clearing bDraw and canvas marks the frame done, which frees a draw call
					// waiting at its first check.
					synchronized(oDrawWaiter)
					{
						canvas = null;
						bDraw = false;
						bMainThreadContinue = true;
						oDrawWaiter.notify();
					}
				}
			}
			// GL resources are released on this thread, the same one that created them.
			GraphicsOGL.destroy();
		}

	}

	@Override
	public void destroy()
	{
		if (drawThreadRunnable == null)
		{	
			return;
		}
		
		// bRun is cleared under the runnable's monitor, and notify wakes a thread waiting for a
		// canvas so it can leave its loop; join then blocks until GraphicsOGL.destroy has run.
		synchronized (drawThreadRunnable)
		{
			drawThreadRunnable.bDraw = false;
			drawThreadRunnable.bRun = false;
			drawThreadRunnable.notify();
		}
		
        try
        {
        	drawThread.join();
        }
        catch (Exception ex)
        {
        }
		drawThread = null;
	}

}
