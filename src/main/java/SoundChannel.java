import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundChannel
{
    public dalmatian player;
    public boolean looping;
    public boolean muted;
    public boolean pendingStart;
    public short volume = 0xFF;


    public final void setLooping(boolean value)
    {
        GameObject.enter();

        looping = value;

        if (player != null)
        {
            player.player.setLoopCount(value ? -1 : 1);
        }

        GameObject.leave();
    }

    public final void restart()
    {
        GameObject.enter();

        pendingStart = false;

        dalmatian temp = player;

        GameObject.enter();

        temp.close();
        temp.realize();

        GameObject.leave();

        setVolume(volume);
        setLooping(looping);

        GameObject.leave();
    }

    public final void resume()
    {
        if (player == null)
        {
            return;
        }

        GameObject.enter();

        if (!isPlaying())
        {
            GameObject.enter();

            boolean pending = pendingStart;

            GameObject.leave();

            if (!pending)
            {
                GameObject.leave();

                return;
            }
        }

        restart();

        GameObject.leave();
    }

    public final void setVolume(short value)
    {
        try
        {
            GameObject.enter();

            volume = value;

            if (player != null)
            {
                VolumeControl ctrl = (VolumeControl) player.player.getControl("VolumeControl");

                if (ctrl != null)
                {
                    ctrl.setLevel(value * 100 / 0xFF);
                }
            }

            GameObject.leave();
        }
        catch (Exception e)
        {
        }
    }

    public final boolean isPlaying()
    {
        GameObject.enter();

        boolean result = player != null && player.getState() == Player.STARTED;

        GameObject.leave();

        return result;
    }
}
