/*
 * Starts the game through the selector and follows it from the first run to home and out again.
 * The static helpers home and again chain a first run, a saved player "Ann" and a second start
 * through the sound prompt and the mood's Menu item, so other tests can reach home with one call.
 * Optional JAD lines are passed to each start. The tests check the thread, canvas and engine after
 * launch, both save records, the language and sound choices kept across starts, and how quitting
 * and more games end the application.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import testsupport.Midp;

/** Sims Bowling starts from the selector, its first run up to home, leaving it. */
public class StartTest {

    /**
     * A player "Ann" saved, the bundle started again, the sound prompt answered: after the title the
     * Sim's mood, whose "Menu" item leads home.
     */
    static Object home(String... jadLines) throws Exception {
        // The same JAD lines go to both starts, so the restarted game reads the same attributes.
        firstRun(jadLines);
        player("Ann");
        return again(jadLines);
    }

    /** The bundle started again with its saves, the sound prompt answered, the mood's "Menu": home. */
    static Object again(String... jadLines) throws Exception {
        pick("en", false, jadLines);
        // Waits for the sound prompt dialog before FIRE answers it.
        screen(DIALOG);
        key(FIRE);
        // Mode 4 is the Sim's mood, whose Menu item (49) leads home.
        choose(list(hurry(4)), 49);
        key(FIRE);
        return hurry(HOME);
    }

    @Test
    public void choosingSimsBowlingStartsItsThreadCanvasAndEngineThenTheSoundPrompt() throws Exception {
        Object prompt = firstRun();
        assertTrue(((Thread) get(host(), "gameThread")).isAlive());
        Canvas canvas = (Canvas) canvas();
        assertSame(canvas, Midp.current());
        assertEquals(List.of(240, 320), List.of(canvas.getWidth(), canvas.getHeight()));
        Object engine = engine();
        assertEquals(2, num(engine, "screenId"));
        Object[] bundles = (Object[]) get(get(engine, "assets"), "children");
        // Bundle 0 and the others listed must all be loaded by the time the prompt is up.
        for (int b : new int[] {0, 1, 14, 15, 16, 17, 18, 19, 20}) { // 0: the loading widget
            assertTrue("bundle " + b, (Boolean) call(bundles[b], "isLoaded"));
        }
        // The prompt offers No, then Yes.
        assertEquals(List.of(124, 123), actions(list(prompt))); // No, Yes
        assertEquals(source("en", "msg_sound"), shown(entry(prompt, 7)));
    }

    @Test
    public void aFirstRunCreatesBothSavesWithTheirCrc() throws Exception {
        firstRun();
        assertTrue(crcOk(record("option.bin0")));
        byte[] state = record("state.bin0");
        assertTrue(crcOk(state));
        // The state record holds the short 79 at byte 4 and the int 982357 at byte 6. SaveTest
        // treats a different short as another version that wipes both saves.
        assertEquals(79, ByteBuffer.wrap(state).getShort(4));
        assertEquals(982357, ByteBuffer.wrap(state).getInt(6));
    }

    @Test
    public void anUnknownLocaleAsksTheLanguageWhichSwitchesTheTextsAndIsKeptForTheNextStart() throws Exception {
        pick("pt-BR", true);
        Object languages = list(screen(LANGUAGE));
        // An unrecognised locale such as pt-BR brings up five language choices, 113 to 117.
        assertEquals(List.of(113, 114, 115, 116, 117), actions(languages));
        choose(languages, 114); // French
        key(FIRE);
        assertEquals(source("fr", "select"), shown(get(screen(DIALOG), "leftLabel")));
        key(FIRE);
        screen(TITLE);
        pick("pt-BR", false);
        // The second start with the same locale skips the language list and shows the French text
        // directly, so the choice was saved.
        assertEquals(source("fr", "select"), shown(get(screen(DIALOG), "leftLabel")));
    }

    @Test
    public void theSoundPromptSetsTheProfilesSoundWhichTheNextStartReads() throws Exception {
        Object prompt = list(firstRun());
        // Yes is preselected on a first run.
        assertEquals(123, selected(prompt)); // Yes
        choose(prompt, 124);
        key(FIRE);
        screen(TITLE);
        // Choosing No leaves the profile's mask at 0, and the next start preselects No.
        assertEquals(0, num(get(engine(), "profile"), "pinMask"));
        pick("en", false);
        assertEquals(124, selected(list(screen(DIALOG))));
    }

    @Test
    public void afterTheTitleANewPlayerIsAskedForAProfile() throws Exception {
        firstRun();
        key(FIRE);
        screen(TITLE);
        hurry(PROFILE);
    }

    @Test
    public void aPlayerWithAProfileComesHomeGreetedWithTheSimAndItsMenuLeadsOn() throws Exception {
        Object home = home();
        assertEquals(source("en", "hello") + "Ann", shown(entry(home, 4)));
        Object frame = get(home, "focusNode");
        // The Sim may appear in the focus frame after home is shown, so its first child is polled
        // for up to ten seconds.
        assertTrue("the Sim", await(() -> get(frame, "firstChild") != null, 10000));
        choose(list(home), 37); // about
        key(FIRE);
        hurry(10);
    }

    @Test
    public void quittingFromHomeEndsTheGame() throws Exception {
        choose(list(home()), 32);
        key(FIRE);
        // 25 is Yes in the quit dialog.
        choose(list(hurry(DIALOG)), 25); // yes
        key(FIRE);
        assertTrue(Midp.await(Midp::destroyed, 10000));
        // Quitting makes no platform request.
        assertEquals(List.of(), Midp.requests);
    }

    @Test
    public void moreGamesWithTheJadsLinkOpensItAndEndsTheGame() throws Exception {
        String uri = "http://example.com/more";
        // With MoreGames_Impl set to wap, a URI and browser launch enabled, choosing 81 requests
        // that URI and the application is destroyed.
        choose(list(home("MoreGames_Impl: wap", "MoreGames_WAP_URI: " + uri, "Browser-Launch-Enabled: 1")), 81);
        key(FIRE);
        assertTrue(Midp.await(Midp::destroyed, 10000));
        assertEquals(List.of(uri), Midp.requests);
    }
}
