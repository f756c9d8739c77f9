import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.cyreria.GameMIDlet;

/*
 * The sound manager: one SoundPlayer per preloaded sound id, one sound playing
 * at a time, music looping, and vibration. Sounds the host cannot play (their
 * Player could not be created) stay in the list and play as silence.
 */
public final class SoundManager
{
	private ObjectList sounds = new ObjectList();
	private SoundPlayer current;
	private int remaining;
	private int volume = 100;

	public final void preload(int id)
	{
		// At most one entry per sound id.
		if (find(id) == null)
		{
			SoundPlayer sound = new SoundPlayer();
			sound.loadSound(id);
			sounds.add(sound);
		}
	}

	private SoundPlayer find(int id)
	{
		for (int i = 0; i < sounds.size; i++)
		{
			SoundPlayer sound = (SoundPlayer)sounds.elements[i];
			if (sound.soundId == id)
				return sound;
		}
		return null;
	}

	public final int getCount()
	{
		return sounds.size;
	}

	// the sound id of the list entry, or -1 for an empty entry
	public final int getTrack(int index)
	{
		return index < sounds.size ? ((SoundPlayer)sounds.elements[index]).soundId : -1;
	}

	public final boolean isPlaying(int id)
	{
		return current != null && current.soundId == id && remaining != 0;
	}

	public final boolean isBusy()
	{
		return current != null && remaining != 0;
	}

	public final void play(int id)
	{
		start(id, 1);
	}

	public final void playMusic(int id)
	{
		start(id, -1);
	}

	private void start(int id, int loops)
	{
		// Only one sound plays at a time.
		stop();
		preload(id);
		current = find(id);
		// a sound that cannot be played, or never reports its end, lasts a second
		remaining = loops < 0 ? -1 : 1000;
		Player p = current.player;
		if (p == null)
			return;
		try
		{
			p.setLoopCount(loops);
			p.realize();
			VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);
			p.start();
			long duration = p.getDuration();
			// getDuration is in microseconds and is negative when unknown. For example, 3000000
			// gives 3000 ms.
			if (loops > 0 && duration > 0)
				remaining = (int)(duration / 1000);
		}
		catch (Exception e)
		{
		}
	}

	public final void tick(int ms)
	{
		// Only timed sounds count down; music stays at -1.
		if (remaining > 0)
		{
			remaining -= ms;
			if (remaining <= 0)
				stop();
		}
	}

	public final void stop()
	{
		if (current != null && current.player != null)
		{
			try
			{
				current.player.stop();
				// from the start when it is played again
				current.player.setMediaTime(0);
			}
			catch (Exception e)
			{
			}
		}
		current = null;
		remaining = 0;
	}

	// frees what the players hold; they are realized again when next played
	public final void release()
	{
		stop();
		for (int i = 0; i < sounds.size; i++)
		{
			Player p = ((SoundPlayer)sounds.elements[i]).player;
			if (p != null)
				p.deallocate();
		}
	}

	public final void setVolume(int level)
	{
		// Applied on the next start; a playing sound keeps its level. VolumeControl takes 0 to
		// 100.
		volume = level;
	}

	public final void vibrate(int ms)
	{
		GameMIDlet.getMIDletDisplay(this).vibrate(ms);
	}
}
