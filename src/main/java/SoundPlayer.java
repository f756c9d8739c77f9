/*
 * Reads a sound resource by id and wraps it in a Player whose content type depends on the id; the
 * id and resulting player stay in public fields.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public Player player;
    public int soundId;

    public final boolean loadSound(int id) {
        this.soundId = id;
        this.player = null;

        try {
            byte[] data = GameApp.readResource(id);

            // Ids 85 to 94 load as AMR and 95 alone as MIDI; any other id, or a read or creation
            // failure, leaves player null, so false is returned.
            if (id >= 85 && id <= 94)
                this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");

            else if (id >= 95 && id <= 95)
                this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");

        } catch (Exception e) {
            // Ignore :)
        }

        return this.player != null;
    }
}
