package com.jalrorel.game.montezuma2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Music: one track at a time through a MediaPlayer, from the assets named in names (e.g. "/m/0",
 * no extension; the player finds the format from the data). Also the vibration of the device.
 * A track that can't be read or decoded is skipped without an error.
 */
public class SoundManager
{
	// False while the game is paused: play then starts nothing.
	public static boolean			SoundIsOn	= true;
	public static boolean			VibraIsOn	= true;

	// Assets already copied to the cache in this process.
	private static HashSet<String>	copied		= new HashSet<String>();

	private String[]				names;
	private MediaPlayer				player;
	private int						volume		= 100;

	/**
	 * midlet, types (content types; null lets the player find them), type (SMTYPE) and preload
	 * are what the J2ME player needed; MediaPlayer needs only the names.
	 */
	public SoundManager(MIDlet midlet, String[] types, String[] names, int type, boolean preload)
	{
		this.names = names;
	}

	/**
	 * One MediaPlayer plays one track at a time and playMusic stops the old track first, so
	 * there is nothing to rank.
	 */
	public void setPriority(String priority)
	{
	}

	/**
	 * 0..100, also for the track that plays.
	 */
	public synchronized void setVolume(int volume)
	{
		this.volume = volume;
		if (player != null)
		{
			player.setVolume(volume / 100f, volume / 100f);
		}
	}

	/**
	 * loop -1 repeats the track until stop; any other value plays it once.
	 */
	public synchronized void play(int idx, int loop)
	{
		stop();
		if (!SoundIsOn)
		{
			return;
		}
		try
		{
			player = new MediaPlayer();
			player.setDataSource(assetFile(names[idx]).getPath());
			player.setLooping(loop == -1);
			player.setVolume(volume / 100f, volume / 100f);
			player.prepare();
			player.start();
		}
		catch (Exception ex)
		{
			stop();
		}
	}

	public synchronized void stop()
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception ex)
			{
			}
			player.release();
			player = null;
		}
	}

	public void destroy()
	{
		stop();
	}

	public static void vibrate(int ms)
	{
		if (!VibraIsOn || AppCtrl.context == null)
		{
			return;
		}
		try
		{
			Vibrator vibrator = (Vibrator) AppCtrl.context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(ms);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The asset as a file in the app's cache, for the players that read files. Assets without
	 * an extension are stored compressed in the package and can't be opened in place.
	 */
	static File assetFile(String name) throws IOException
	{
		File file = new File(AppCtrl.context.getCacheDir(), name.startsWith("/") ? name.substring(1) : name);
		synchronized (copied)
		{
			if (!copied.contains(name))
			{
				InputStream in = AppCtrl.getResourceAsStream(name);
				if (in == null)
				{
					throw new IOException("no file " + name);
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try
				{
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0)
					{
						out.write(buf, 0, n);
					}
				}
				finally
				{
					in.close();
					out.close();
				}
				copied.add(name);
			}
		}
		return file;
	}
}
