package com.jalrorel.game.montezuma2;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Sound effects through a SoundPool, one sound per name (e.g. "/s/0.ogg"). lengths holds how
 * long each sound lasts in ms, so stop only stops the sounds still playing. init may run again
 * after destroy (the game releases the pool when it pauses and loads it again when it resumes).
 * A sound that can't be read or decoded stays silent.
 */
public class SoundPoolManager
{
	public static boolean	SoundIsOn	= true;

	private static final int	STREAMS	= 4;

	private String[]		names;
	private int[]			lengths;
	private SoundPool		pool;
	private int[]			soundIds;
	private int[]			streams;
	private long[]			endTimes;
	private float			volume		= 1f;

	public SoundPoolManager(String[] names, int[] lengths)
	{
		this.names = names;
		this.lengths = lengths;
	}

	/**
	 * Loads every sound into a new pool, releasing one loaded before.
	 */
	public synchronized void init()
	{
		destroy();
		pool = new SoundPool.Builder().setMaxStreams(STREAMS).setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
		soundIds = new int[names.length];
		streams = new int[names.length];
		endTimes = new long[names.length];
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				soundIds[i] = pool.load(SoundManager.assetFile(names[i]).getPath(), 1);
			}
			catch (Exception ex)
			{
				soundIds[i] = 0;
			}
		}
	}

	public synchronized void play(int idx)
	{
		if (!SoundIsOn || pool == null || soundIds[idx] == 0)
		{
			return;
		}
		streams[idx] = pool.play(soundIds[idx], volume, volume, 1, 0, 1f);
		endTimes[idx] = System.currentTimeMillis() + lengths[idx];
	}

	/**
	 * 0..100, for the sounds played after it.
	 */
	public synchronized void setVolume(int volume)
	{
		this.volume = volume / 100f;
	}

	public synchronized void stop()
	{
		if (pool == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < streams.length; i++)
		{
			if (streams[i] != 0 && endTimes[i] > now)
			{
				pool.stop(streams[i]);
			}
			streams[i] = 0;
		}
	}

	public synchronized void destroy()
	{
		if (pool != null)
		{
			pool.release();
			pool = null;
		}
	}
}
