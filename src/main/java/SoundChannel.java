/*
 * Wraps one SoundClip with its playback settings: looping, volume (0-255) and the pending-start
 * flag are kept here and pushed to the clip's player. Each method takes GameObject's lock around
 * its field changes and player calls. Calls nest while the lock is held: restart runs setVolume
 * and setLooping, and resume runs isPlaying and restart.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundChannel
{
    public SoundClip clip;
    public boolean looping;
    public boolean muted;
    public boolean pendingStart;
    public short volume = 0xFF;


    public final void setLooping(boolean value)
    {
        GameObject.acquireLock();

        looping = value;

        if (clip != null && clip.player != null)
        {
            // A loop count of -1 repeats until stopped; 1 plays once.
            clip.player.setLoopCount(value ? -1 : 1);
        }

        GameObject.releaseLock();
    }

    public final void restart()
    {
        GameObject.acquireLock();

        pendingStart = false;

        GameObject.acquireLock();

        // After close and realize, the stored volume and looping are applied to the clip's player
        // again below.
        clip.close();
        clip.realize();

        GameObject.releaseLock();

        setVolume(volume);
        setLooping(looping);

        GameObject.releaseLock();
    }

    public final void resume()
    {
        if (clip == null)
        {
            return;
        }

        GameObject.acquireLock();

        // Restarts when the clip is already playing or a start is pending; otherwise returns
        // without touching it.
        if (!isPlaying())
        {
            GameObject.acquireLock();

            boolean pending = pendingStart;

            GameObject.releaseLock();

            if (!pending)
            {
                GameObject.releaseLock();

                return;
            }
        }

        restart();

        GameObject.releaseLock();
    }

    public final void setVolume(short value)
    {
        try
        {
            GameObject.acquireLock();

            volume = value;

            if (clip != null)
            {
                VolumeControl ctrl = (VolumeControl) clip.player.getControl("VolumeControl");

                if (ctrl != null)
                {
                    // Maps 0..255 to the player's 0..100 scale: 255 gives 100, 128 gives 50.
                    ctrl.setLevel(value * 100 / 0xFF);
                }
            }

            GameObject.releaseLock();
        }
        catch (Exception e)
        {
            // Any failure, such as a clip without a player, is dropped after releasing the lock;
            // volume is already stored by then.
            GameObject.releaseLock();
        }
    }

    public final boolean isPlaying()
    {
        GameObject.acquireLock();

        boolean result = clip != null && clip.getState() == Player.STARTED;

        GameObject.releaseLock();

        return result;
    }

    public final void stop()
    {
        GameObject.acquireLock();

        pendingStart = false;

        if (clip != null)
        {
            clip.stop();
        }

        GameObject.releaseLock();
    }

    public final void reset()
    {
        GameObject.acquireLock();

        // volume is not reset here.
        stop();
        clip = null;
        looping = false;
        muted = false;

        GameObject.releaseLock();
    }

    public final void setMuted(boolean value)
    {
        GameObject.acquireLock();

        muted = value;

        GameObject.releaseLock();
    }
}
