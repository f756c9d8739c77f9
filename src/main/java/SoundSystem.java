/**
 * Holds up to four SoundClip slots with matching handles. removePlayer clears the first slot
 * holding the same instance, under the shared lock. setSoundEnabled stores its flag in the audio
 * system's silenced field and, when true, refreshes its children.
 */
public final class SoundSystem {
    public SoundClip[] players;

    public int[] handles;

    public int playerCount;

    public SoundSystem() {
        players = new SoundClip[4];
        handles = new int[4];
    }

    public final void removePlayer(SoundClip player) {
        GameObject.acquireLock();
        for (int playerIdx = 0; playerIdx < 4; playerIdx++) {
            if (players[playerIdx] ==
                    player) {
                players[playerIdx] = null;
                break;
            }
        }
        GameObject.releaseLock();
    }

    public static void setSoundEnabled(boolean enabled) {
        GameObject.getAudioSystem().silenced = enabled;
        if (enabled) {
            GameObject.getAudioSystem().updateChildren();
        }
    }
}
