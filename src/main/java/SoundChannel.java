import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundChannel
{
    public SoundClip player;
    public boolean looping;
    public boolean muted;
    public boolean pendingStart;
    public short volume = 0xFF;


    public final void setLooping(boolean value)
    {
        SyncLock.enter();

        looping = value;

        if (player != null)
        {
            player.player.setLoopCount(value ? -1 : 1);
        }

        SyncLock.leave();
    }

    public final void restart()
    {
        SyncLock.enter();

        pendingStart = false;

        SoundClip temp = player;

        SyncLock.enter();

        temp.close();
        temp.realize();

        SyncLock.leave();

        setVolume(volume);
        setLooping(looping);

        SyncLock.leave();
    }

    public final void resume()
    {
        if (player == null)
        {
            return;
        }

        SyncLock.enter();

        if (!isPlaying())
        {
            SyncLock.enter();

            boolean pending = pendingStart;

            SyncLock.leave();

            if (!pending)
            {
                SyncLock.leave();

                return;
            }
        }

        restart();

        SyncLock.leave();
    }

    public final void setVolume(short value)
    {
        try
        {
            SyncLock.enter();

            volume = value;

            if (player != null)
            {
                VolumeControl ctrl = (VolumeControl) player.player.getControl("VolumeControl");

                if (ctrl != null)
                {
                    ctrl.setLevel(value * 100 / 0xFF);
                }
            }

            SyncLock.leave();
        }
        catch (Exception e)
        {
        }
    }

    public final boolean isPlaying()
    {
        SyncLock.enter();

        boolean result = player != null && player.getState() == Player.STARTED;

        SyncLock.leave();

        return result;
    }
}
