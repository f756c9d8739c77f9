package bowling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;

/** Save rules: at start a save with a bad CRC is re-created, one of another version wipes both. */
public class SaveTest {

    byte[] options;
    byte[] state;

    /** A first run with the player "Ann" saved, then the game ended: its saves as it left them. */
    @Before
    public void saved() throws Exception {
        firstRun();
        player("Ann");
        Midp.endBowling();
        options = record("option.bin0");
        state = record("state.bin0");
    }

    /** Starts the bundle again and waits until the game checked its saves (the sound prompt is up). */
    static void restart() throws Exception {
        pick("en", false);
        screen(DIALOG);
    }

    @Test
    public void aStateWithABadCrcIsMadeAgainAndTheOptionsKept() throws Exception {
        // Flipping one bit of the last byte is enough to fail the CRC check.
        state[state.length - 1] ^= 1;
        write("state.bin0", state);
        restart();
        byte[] made = record("state.bin0");
        assertTrue(crcOk(made));
        // The short at offset 4 is the save version. The re-created state carries 79.
        assertEquals(79, ByteBuffer.wrap(made).getShort(4));
        // The name lives in the options, so it survives the state being re-created.
        assertEquals("Ann", name());
        assertArrayEquals(options, record("option.bin0"));
    }

    @Test
    public void optionsWithABadCrcAreMadeAgainAndTheStateKept() throws Exception {
        options[options.length - 1] ^= 1;
        write("option.bin0", options);
        restart();
        assertTrue(crcOk(record("option.bin0")));
        // With the options re-created the name is gone, while the state stays byte for byte.
        assertEquals("", name());
        assertArrayEquals(state, record("state.bin0"));
    }

    @Test
    public void aStateOfAnotherVersionWipesBothSaves() throws Exception {
        // Only the version differs, because withCrc keeps the CRC valid. The version alone has to
        // trigger the wipe.
        ByteBuffer.wrap(state).putShort(4, (short) 78);
        write("state.bin0", withCrc(state));
        restart();
        assertTrue(crcOk(record("option.bin0")));
        assertEquals("", name());
        // The state is then written again at version 79.
        assertEquals(79, ByteBuffer.wrap(record("state.bin0")).getShort(4));
    }
}
