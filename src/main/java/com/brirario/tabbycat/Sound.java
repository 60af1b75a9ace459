/*
 * Plays short effects through a SoundPool and one music track through a MediaPlayer. load returns
 * its own id at once and resolves it to a SoundPool id on the shared thread pool, while play turns
 * that id back into a pool id and plays nothing until loading has finished. onPause pauses both
 * players and records whether music was running, and onResume restarts music only in that case.
 */
package com.brirario.tabbycat;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class Sound
{
	static SoundPool pool;
	static float musicVolume = 1.0f;
	static MediaPlayer mediaPlayer;
	// Whether the music was playing when the game paused, so resume starts only that.
	static boolean musicPlaying;

	/**
	 * Maps ids handed out by load to SoundPool ids: -99 while the load is pending and -1 if it
	 * failed.
	 */
	static final HashMap<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
	static int soundIdGen = 0;

	static void init()
	{
		if (pool == null)
		{
			// Up to 16 streams play at once.
			pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
			GameActivity.I.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	// Returns pool id
	static int tryLoadSound(String path)
	{
		// Any failure, a missing asset included, returns -1, which load uses to fall back from
		// .mp3 to .wav.
		try
		{
			AssetFileDescriptor desc = GameActivity.getAssetFileDescriptor(path);
			final int soundId = pool.load(desc, 1);

			desc.close();

			return soundId;
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	static int load(final String path)
	{
		init();

		final int givenId;
		synchronized (soundIdMap)
		{
			// Ids start at 0 and are drawn under the lock, so concurrent loads never share one.
			givenId = soundIdGen++;
			soundIdMap.put(givenId, -99);
		}

		GameActivity.threadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The path is given without an extension.
				int soundId = tryLoadSound(path + ".mp3");
				if (soundId == -1)
				{
					soundId = tryLoadSound(path + ".wav");
				}
				synchronized (soundIdMap)
				{
					soundIdMap.put(givenId, soundId);
				}
			}
		});

		return givenId;
	}

	static int getSoundPoolId(int id)
	{
		synchronized (soundIdMap)
		{
			Integer soundId = soundIdMap.get(id);
			if (soundId == null)
				return -1;
			return soundId.intValue();
		}
	}

	static int play(int id)
	{
		if (id == -1)
			return -1;

		if (GameActivity.I.paused)
			return -1;

		int poolId = getSoundPoolId(id);

		// A negative id covers both the pending -99 and the failed -1, so playing too early is a
		// silent no-op.
		if (poolId < 0)
			return -1;

		init();

		// try again due to thread race!
		if (GameActivity.I.paused)
			return -1;

		// Returns a stream id, not the load id; stop expects that stream id.
		return pool.play(poolId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	static void stop(int id)
	{
		init();

		try
		{
			pool.stop(id);
		}
		catch (Exception e)
		{
		}
	}

	static void onPause()
	{
		if (pool != null)
		{
			pool.autoPause();
		}
		try
		{
			if (mediaPlayer != null)
			{
				musicPlaying = mediaPlayer.isPlaying();
				mediaPlayer.pause();
			}
		}
		catch (Exception e)
		{
		}
	}

	static void onResume()
	{
		if (pool != null)
		{
			pool.autoResume();
		}
		if (mediaPlayer != null && musicPlaying)
		{
			mediaPlayer.start();
		}
	}

	static void stopMusic()
	{
		if (mediaPlayer != null)
		{
			try
			{
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
				}
				mediaPlayer.seekTo(0);
				mediaPlayer.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Cleared even when release throws, so the next playMusic starts from a null player.
		mediaPlayer = null;
	}

	static void playMusic(final String path, boolean loop)
	{
		// Only one track plays at a time; any previous one is released first.
		stopMusic();

		AssetFileDescriptor desc = null;
		try
		{
			System.out.println("play: " + path);
			desc = GameActivity.getAssetFileDescriptor(path);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
			desc.close();
			mediaPlayer.prepare();
			// Applies the stored volume, so a setMusicVolume made before playback still takes
			// effect.
			mediaPlayer.setVolume(musicVolume, musicVolume);
			mediaPlayer.setLooping(loop);
			mediaPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A player that failed to start is released, with its descriptor.
			IOUtils.closeQuietly(desc);
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	static void setMusicVolume(double volume)
	{
		musicVolume = (float)volume;
		if (mediaPlayer != null)
		{
			mediaPlayer.setVolume(musicVolume, musicVolume);
		}
	}
}
