/*
 * Gathers device-level helpers: resource and connection lookup, a logo fade, app icon loading,
 * market key setup, and a blocking dialog shown when the screen resolution is not supported. init
 * loads the icon and polls until AppCtrl allows the library to start. When resourceIndex is -1 it
 * then checks the resolution against a fixed list and shows the dialog if the check fails. The
 * dialog runs on its own Looper thread, and the static handler, dialog and wait flag are shared
 * between that thread and the caller, which spins until the looper ends.
 */
package com.jalrorel.game.montezuma2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements platform-specific features, which your application
 * should implement for real platform SW.
 * 
 * You should suply your own implementations here, rewriting content of this class.
 */
public final class Platform {

    private static int xorp = 232;
	private static final int MSG_EXIT_SIZE = 1;
	private static volatile Object oSynch = new Object();
    private static volatile Handler handlerMessageBox;
    private static volatile AlertDialog adMessageBox;
    private static volatile boolean bMessageBoxWait = true;

	/**
	 * Return the InputStream for the file, which name is given in the argument.
	 */
	public static final InputStream getResourceAsStream(String path) {
		return AppCtrl.getResourceAsStream(path);
	}

	/**
	 * Return the HTTP connection object for a given URLString.
	 *
	 * @return the connection object
     *
	 * @throws IOException
     * if error occurs
     */
	public static final HttpConnection getConnection(String URLString)
			throws IOException {
        return (HttpConnection) Connector.open(URLString, 3);
	}

    // application icon, loaded in init()
	public static Drawable icon;

    public static void forLogo(int frame, Graphics g)
    {
        // In non-HD mode this draws black that fades out over the first 10 frames and back in over
        // the last 10: frame 4 gives alpha 255-4*25 = 155, and with 3 frames left the alpha is
        // 180.
        if (!dConst.HD)
        {
            if (frame < 10) g.drawARGB(255 - frame * 25, 0, 0, 0);
            else if (Game.LOGO_TIME - frame < 10) g.drawARGB(255 - (Game.LOGO_TIME - frame) * 25, 0, 0, 0);
        }
    }

    public static void init()
    {
        // The icon is loaded once; a failure leaves it null and is only logged.
        if(icon == null){
            try {
                PackageManager manager = AppCtrl.context.getPackageManager();
                icon = manager.getPackageInfo(AppCtrl.context.getPackageName(), 0).applicationInfo.loadIcon(manager);
            } catch (Throwable ex) {
                icon = null;
                ex.printStackTrace();
            }
        }

		// Blocks the calling thread, polling every 30 ms, until AppCtrl reports that the library
		// may start.
		while (!AppCtrl.isLibCanStart())
		{
			try
			{
				Thread.sleep(30);
			}
			catch (Exception ex)
			{
				
			}
		}

		if (AppCtrl.resourceIndex == -1)
		{
			if (!checkScreenSize())
			{
				try
				{
					// messageBox blocks until the dialog is dismissed; any exception from it is
					// ignored and init returns normally.
					messageBox();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
    }

    public static void closeMessageBox()
    {
    	// Cancels the dialog and waits until it is hidden, then stops its looper thread. It then
    	// waits for that thread to clear adMessageBox, which happens only after Looper.loop
    	// returns.
    	adMessageBox.cancel();
		while(adMessageBox.isShowing()){SystemClock.sleep(20);}
        quitLooper(handlerMessageBox);
		while(adMessageBox != null){SystemClock.sleep(20);}
    }
    
    private static void quitLooper(Handler hHadlerlooper)
    {
        // The exit request goes through a Messenger to the handler on the dialog's thread, whose
        // handleMessage quits that looper; send failures are ignored.
        Message msg = new Message();
        msg.what = MSG_EXIT_SIZE;
        Messenger msgr = new Messenger(hHadlerlooper);

        try
        {
            msgr.send(msg);
        }
        catch (RemoteException ex)
        {
        }
    }
    public static void messageBox()
    {
    	
        // A dialog that is already showing is torn down first, so only one looper thread uses the
        // shared fields.
        if (adMessageBox != null)
        {
        	closeMessageBox();
        }
    	
        synchronized (oSynch)
        {
            bMessageBoxWait = true;
            new Thread()
            {
                @Override
                public void run()
                {
                    // Looper.prepare gives the new thread a message queue, so the dialog's handler
                    // and Looper.loop run here rather than on the caller's thread.
                    Looper.prepare();
                    if(!(Looper.myLooper() != null)){return;}

                    handlerMessageBox = new Handler()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            if (msg.what == MSG_EXIT_SIZE)
                            {
                                getLooper().quit();
                            }
                        }
                    };
                	final AlertDialog.Builder b = new AlertDialog.Builder(AppCtrl.context);
                	b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // ignore all key events
                            return true;
                            }
                        });

                	b.setTitle("We are really sorry");
                	b.setMessage(Html.fromHtml("Your device (screen resolution " + AppCtrl.WIDTHPIXELS + "x" + AppCtrl.HEIGHTPIXELS + ") is not compatible with this game. Please, cancel your purchase or contact us at support@games.example."));
                    b.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which)
                        {
                            // OK hides the dialog and quits the looper. The code after Looper.loop
                            // then clears the shared fields and releases messageBox's caller.
                            Platform.adMessageBox.cancel();
                            while(adMessageBox.isShowing()){SystemClock.sleep(20);}
                            quitLooper(handlerMessageBox);
                        }
                    });

                    adMessageBox = b.create();
                    // Together with the key listener, making the dialog non-cancelable leaves the
                    // OK button or closeMessageBox as the only ways to close it.
                    adMessageBox.setCancelable(false);
                    adMessageBox.show();
                    Looper.loop();
                    adMessageBox = null;
                    handlerMessageBox = null;
                    bMessageBoxWait = false;
                }
            }.start();
        }
        // The caller polls every 20 ms until the dialog thread clears bMessageBoxWait after its
        // loop ends.
        while(bMessageBoxWait){SystemClock.sleep(20);}
    }

    public static void initMarketKey()
	{
		String sTmp = StringManager.getProperty("GPBPK", "1");
		// A value longer than two characters is decoded with UtilsM.hexToBytes and xorp into
		// Utils.AM_KEY; the short default leaves the key null.
		if (sTmp.length() > 2)
		{
			Utils.AM_KEY = new String(UtilsM.hexToBytes(sTmp, xorp, false));
		}
		else
		{
			Utils.AM_KEY = null;
		}
	}
    
    // screen resolutions the game supports
    private static boolean checkScreenSize()
    {
    	int w = AppCtrl.WIDTHPIXELS;
    	int h = AppCtrl.HEIGHTPIXELS;
    	
    	// Worked cases: 800x480 matches the h == 480 line, 1280x800 matches h >= 752 with w >=
    	// 1280, and 1024x600 matches the w == 1024 line, while 640x480 matches none.
    	return (( h == 240 && (w == 320 || w == 400)) 
    			|| (h == 320 && (w == 480))
    			|| (h == 480 && (w == 800 || w == 854))
    			|| (h == 540 && w <= 960 && w >= 880)
    			|| (w == 1024 && h > 500 && h <=800)
    			|| (h >= 752 && w >= 1280)
    			|| (h == 720 && w > 1100 && w <=1280)
                || (h > 720 && h <=800 && w == 1280));
    }
}
