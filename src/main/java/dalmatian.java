import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class dalmatian {
    public Player player;

    public String mimeType;

    public byte[] data;

    public dalmatian() {
        mimeType = new String();
        data = null;
    }

    public final void close() {
        GameObject.lock();
        GameObject.getAlbumState()
                .playerPool.removePlayer(this);
        player.close();
        this.player = null;
        GameObject.unlock();
    }

    public final int getState() {
        GameObject.lock();
        int s = 0;
        if (player != null) {
            s = player.getState();
        }
        GameObject.unlock();
        return s;
    }

    public final void realize() {
        GameObject.lock();
        try {
            player = Manager.createPlayer(
                    new ByteArrayInputStream(data), mimeType);
            player.realize();
        } catch (Throwable t) {
        }
        GameObject.unlock();
    }
}
