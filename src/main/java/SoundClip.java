/*
 * Wraps a MIDP Player built from data and mimeType, and makes every Player call between
 * GameObject.acquireLock and releaseLock. realize creates the player that the other calls use.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundClip {
    public Player player;

    public String mimeType;

    public byte[] data;

    public SoundClip() {
        mimeType = new String();
        data = null;
    }

    public final void close() {
        GameObject.acquireLock();
        GameObject.getAudioSystem()
                .playerCache.removePlayer(this);
        if (player != null) {
            player.close();
        }
        this.player = null;
        GameObject.releaseLock();
    }

    public final int getState() {
        GameObject.acquireLock();
        // 0 equals Player.CLOSED and is returned when no player exists.
        int s = 0;
        if (player != null) {
            s = player.getState();
        }
        GameObject.releaseLock();
        return s;
    }

    public final void realize() {
        GameObject.acquireLock();
        try {
            // Any error is ignored, so player may afterwards be missing or unrealized.
            player = Manager.createPlayer(
                    new ByteArrayInputStream(data), mimeType);
            player.realize();
        } catch (Throwable t) {
        }
        GameObject.releaseLock();
    }

    public final void stop() {
        GameObject.acquireLock();
        if (player != null) {
            try {
                player.stop();
                // Rewinding makes the next start play from the beginning.
                player.setMediaTime(0);
            } catch (Exception e) {
            }
        }
        GameObject.releaseLock();
    }
}
