/*
 * Drives the Pets game through its start and its menus with key presses, one scenario per test,
 * and checks each screen by reading the game's fields and shown items by name or id. Each test
 * starts from the selector or reaches the main menu through a helper. It then presses keys, waits
 * for the expected screen class to reach the top of the scene stack, and asserts on its items,
 * shown strings or flags. Expected texts come from the language string tables through source and
 * str, so the checks follow whatever wording those tables hold. Two tests write a long About text
 * straight into the game's string table to force several pages.
 */
package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import testsupport.Midp;

/** The Pets game's start and menus as a user drives them from the selector: one test per job of issue 3. */
public class MenusTest {

    @Test
    public void splashesEndOnTheSkipKeysThenTheLoadingScreenShowsPipsAndCaption() throws Exception {
        // Each of the four skip keys gets a fresh start. The last game is left on its language
        // list for the rest of the test.
        for (int k : new int[] {FIRE, '5', CLEAR, SOFT_RIGHT}) {
            Object app = pick(true);
            // Waiting for the white top-left pixel makes the key land while the first splash is
            // up.
            assertTrue(Midp.await(() -> Midp.rgb(Midp.screen(), 0, 0) == 0xFFFFFF, 3000)); // the first splash
            Midp.press(k); // the two splashes would take 3 s more
            // A non-empty scene stack means the splashes ended. The 2.5 s limit is shorter than
            // the 3 s they would still run, so only the key can have ended them.
            assertTrue("key " + k, Midp.await(() -> num(app, "sceneStack.size") > 0, 2500));
            Midp.release(k);
            waitTop("ListMenuScreen");
        }
        // FIRE picks the highlighted language, which brings up the sound prompt.
        key(FIRE);
        waitTop("MessageBox");
        // the game held (pauseApp) and its frames run here, to catch the main menu's loading screen
        Object app = app();
        call(app, "pauseApp");
        Thread.sleep(100);
        // FIRE is held while the frames below run, so the prompt handles it inside that loop.
        Midp.press(FIRE);
        // Steps 20 ms frames until a loading scene exists with progress of at least 50. The loop
        // is capped at 100 frames (2 s of game time), so a stalled load fails the assertion below
        // instead of looping on.
        for (int i = 0; i < 100 && !(get(app, "loadingScene") != null && num(app, "loadProgress") >= 50); i++) {
            call(app, "update", 20);
        }
        Midp.release(FIRE);
        assertEquals("MainMenuScreen", get(app, "loadingScene").getClass().getName());
        // Frames are painted into a 240 by 320 image so that their pixels can be read back.
        Image img = Image.createImage(240, 320);
        call(app, "paint", img.getGraphics()); // the frame after a scene change is skipped
        call(app, "paint", img.getGraphics());
        // Resumed only after both paints, so the game then finishes loading for the waitTop at the
        // end.
        call(app, "resumeApp");
        // pips 48 px apart at y 160: the first ones full, the last ones empty
        assertEquals(Midp.rgb(img, 24, 160), Midp.rgb(img, 72, 160));
        assertEquals(Midp.rgb(img, 168, 160), Midp.rgb(img, 216, 160));
        assertNotEquals(Midp.rgb(img, 24, 160), Midp.rgb(img, 216, 160));
        int lines = 0; // of white text below them: "Loading..." and the caption
        // Scans rows from 172 down. A white pixel counts as a new line only when more than 4 rows
        // lie since the last white row. Example: white rows 180 to 187 and 200 to 207 count 2,
        // since 180 - 0 and 200 - 187 both exceed 4.
        for (int y = 172, last = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                if (Midp.rgb(img, x, y) == 0xFFFFFF) {
                    lines += y - last > 4 ? 1 : 0;
                    last = y;
                    // One white pixel is enough to mark a row, so the rest of it is not scanned.
                    break;
                }
            }
        }
        assertEquals(2, lines);
        waitTop("MainMenuScreen");
    }

    @Test
    public void firstRunAsksTheLanguageThenSoundThenShowsTheMainMenu() throws Exception {
        // firstRun leaves the game on the language list of a first start.
        Object list = firstRun();
        // Five language items, ids 1 to 5, each shown with English string 79 + id, so 80 to 84.
        assertEquals(List.of(1, 2, 3, 4, 5), items(list));
        for (int i = 1; i <= 5; i++) {
            assertEquals(source("en", 79 + i), shown(list, i));
        }
        key(DOWN, DOWN, FIRE); // Italiano
        Object prompt = waitTop("MessageBox");
        // Kind 209 is the sound prompt, already worded in the language just chosen.
        assertEquals(209, num(prompt, "kind"));
        assertEquals(source("it", 209), text(get(prompt, "messageText.text")));
        key(DOWN, FIRE); // no
        assertEquals(source("it", 380), shown(waitTop("MainMenuScreen"), 1));
        // Answering no leaves sound flag 1 off.
        assertFalse(flag(1));
    }

    @Test
    public void mainMenuOpensSimCreationAsksBeforeOverwritingAPetAndBeforeQuitting() throws Exception {
        // Starts with no pet and the static more-games mode.
        Object menu = mainMenu(true, "MoreGames_Impl: static");
        assertEquals(List.of(1, 3, 4, 5, 6), items(menu)); // no pet: no continue
        // Item 400 is enabled while there is no pet and disabled once one exists, as checked
        // below.
        assertTrue(enabled(menu, 400));
        // The right soft key asks before quitting (kind 37). FIRE on the first answer, no, returns
        // to the same menu instance.
        key(SOFT_RIGHT);
        assertEquals(37, num(waitTop("MessageBox"), "kind"));
        key(FIRE); // no
        assertEquals(menu, waitTop("MainMenuScreen"));
        key(FIRE); // new game: Sim creation, no pet to lose
        waitTop("SimCreationScreen");
        adopt("Sam", "Rex"); // a Sim and a pet as Sim creation and adoption leave them; back to the main menu
        key(SOFT_RIGHT);
        menu = waitTop("MainMenuScreen");
        assertEquals(List.of(1, 2, 3, 4, 5, 6), items(menu));
        // Items 300 and 302 show the pet's and the Sim's names.
        assertEquals(List.of("Rex", "Sam", false), List.of(shown(menu, 300), shown(menu, 302), enabled(menu, 400)));
        key(FIRE);
        // With a pet, new game asks first (kind 362), and only yes leads on to Sim creation.
        assertEquals(362, num(waitTop("MessageBox"), "kind"));
        key(DOWN, FIRE); // yes
        waitTop("SimCreationScreen");
    }

    @Test
    public void optionsToggleSoundAndVibrationAndSwitchTheLanguageOfOpenScreens() throws Exception {
        Object menu = mainMenu(true);
        key(DOWN, FIRE);
        Object options = waitTop("OptionsScreen");
        // Options offers items 1, 2, 4 and 5.
        assertEquals(List.of(1, 2, 4, 5), items(options));
        // Item 2001 shows the sound state, string 16 while on and 17 while off. Each FIRE toggles
        // flag 1 and the text together.
        assertEquals(str(16), shown(options, 2001));
        key(FIRE);
        assertEquals(List.of(false, str(17)), List.of(flag(1), shown(options, 2001)));
        key(FIRE);
        assertEquals(List.of(true, str(16)), List.of(flag(1), shown(options, 2001)));
        // The second row does the same for vibration: flag 2, item 2002.
        key(DOWN, FIRE);
        assertEquals(List.of(false, str(17)), List.of(flag(2), shown(options, 2002)));
        key(DOWN, FIRE);
        Object list = waitTop("ListMenuScreen");
        // The language list is resource 79, and its cursor starts on item 1, the language in use.
        assertEquals(List.of(79, 1), List.of(num(list, "resourceId"), current(list))); // on the language in use
        key(DOWN, DOWN, DOWN, FIRE); // Deutsch
        assertEquals(options, waitTop("OptionsScreen"));
        // Choosing Deutsch sets language 4 and rewords both the open options screen and the main
        // menu under it, without reopening either.
        assertEquals(4, call(app(), "getLanguage"));
        assertEquals(source("de", 2), shown(options, 900));
        assertEquals(source("de", 17), shown(options, 2002));
        assertEquals(source("de", 2), shown(menu, 3));
        key(DOWN, FIRE); // back
        assertEquals(menu, waitTop("MainMenuScreen"));
    }

    @Test
    public void helpOpensItsPagesAndControlsAndAboutPagesWithUpAndDown() throws Exception {
        Object menu = mainMenu(true);
        key(DOWN, DOWN, FIRE);
        Object help = waitTop("ListMenuScreen");
        // Help is list resource 73 with three items. The first two open pager pages titled strings
        // 123 and 10, and the third opens the controls list 72.
        assertEquals(List.of(73, List.of(1, 2, 3)), List.of(num(help, "resourceId"), items(help)));
        for (int title : new int[] {123, 10}) { // how to play, tips
            key(FIRE);
            assertEquals(str(title), shown(waitTop("TextPagerScreen"), 7000));
            // CLEAR and the right soft key each leave a pager once.
            key(title == 10 ? CLEAR : SOFT_RIGHT);
            waitTop("ListMenuScreen");
            key(DOWN);
        }
        key(FIRE);
        Object controls = waitTop("ListMenuScreen");
        assertEquals(72, num(controls, "resourceId"));
        key(FIRE); // a list to read: select stays
        assertEquals(controls, waitTop("ListMenuScreen"));
        key(SOFT_RIGHT);
        waitTop("ListMenuScreen");
        key(SOFT_RIGHT);
        assertEquals(menu, waitTop("MainMenuScreen"));

        StringBuilder b = new StringBuilder(); // an About text longer than a page
        for (int i = 1; i <= 60; i++) {
            b.append("Line ").append(i).append('\n');
        }
        ((byte[][]) get(app(), "strings"))[264] = (b + "\0").getBytes();
        key(DOWN, FIRE);
        Object about = waitTop("TextPagerScreen");
        assertEquals(str(11), shown(about, 7000));
        int pages = 1;
        // Items 7004 and 7005 are the up and down arrows, enabled only while a page lies above or
        // below.
        assertFalse(enabled(about, 7004)); // up arrow
        // Counts pages by pressing DOWN until none lies below. Sixty lines must make more than
        // two.
        while (enabled(about, 7005)) {     // down arrow
            key(DOWN);
            assertTrue(enabled(about, 7004));
            pages++;
        }
        assertTrue(pages > 2);
        key(DOWN); // past the last page: stays
        assertFalse(enabled(about, 7005));
        // Going back up pages - 1 times must reach the first page, with the down arrow enabled at
        // each step.
        for (int i = 1; i < pages; i++) {
            key(UP);
            assertTrue(enabled(about, 7005));
        }
        assertFalse(enabled(about, 7004));
    }

    @Test
    public void aboutPagesOnPastSixteenPagesAndBackToTheFirst() throws Exception {
        mainMenu(true);
        // With 400 lines, paging has to run past sixteen pages and still return to page one with
        // correct arrows.
        StringBuilder b = new StringBuilder(); // an About text of more than sixteen pages
        for (int i = 1; i <= 400; i++) {
            b.append("Line ").append(i).append('\n');
        }
        ((byte[][]) get(app(), "strings"))[264] = (b + "\0").getBytes();
        // With no pet, About is the fourth row of the main menu.
        key(DOWN, DOWN, DOWN, FIRE);
        Object about = waitTop("TextPagerScreen");
        int pages = 1;
        while (enabled(about, 7005)) {
            key(DOWN);
            pages++;
        }
        assertTrue(pages > 16);
        for (int i = 1; i < pages; i++) {
            key(UP);
        }
        assertFalse(enabled(about, 7004));
        assertTrue(enabled(about, 7005));
    }

    @Test
    public void moreGamesShowsTheStaticPage() throws Exception {
        mainMenu(true, "MoreGames_Impl: static");
        key(UP, FIRE); // up from the first item: the last, more games
        assertEquals(str(360), shown(waitTop("TextPagerScreen"), 7000));
        key(SOFT_RIGHT);
        waitTop("MainMenuScreen");
    }

    @Test
    public void moreGamesByWapAsksThenOpensTheUrlAndEnds() throws Exception {
        // In WAP mode the URI property is opened only after a yes to prompt kind 373.
        mainMenu(true, "MoreGames_Impl: wap", "MoreGames_WAP_URI: http://example.com/pets");
        key(UP, FIRE);
        assertEquals(373, num(waitTop("MessageBox"), "kind"));
        key(DOWN, FIRE); // yes
        // Both the platform request for the URI and the end of the MIDlet must follow within 3 s.
        assertTrue(Midp.await(() -> Midp.requests.contains("http://example.com/pets") && Midp.destroyed(), 3000));
    }

    @Test
    public void soundVibrationAndLanguageAreSavedAndTheNextStartSkipsTheLanguageList() throws Exception {
        firstRun();
        key(DOWN, DOWN, DOWN, FIRE); // Deutsch
        waitTop("MessageBox");
        key(DOWN, FIRE); // no sound
        waitTop("MainMenuScreen");
        key(DOWN, FIRE);
        waitTop("OptionsScreen");
        key(DOWN, FIRE, SOFT_RIGHT); // vibration off, back
        waitTop("MainMenuScreen");
        key(SOFT_RIGHT);
        assertEquals(37, num(waitTop("MessageBox"), "kind"));
        key(DOWN, FIRE); // quit? yes
        // On yes the game ends, and app() turns null once it is gone.
        assertTrue(Midp.await(() -> app() == null, 3000));

        // A fresh start reads the saved language and flags, so it skips the list and shows the
        // sound prompt in German.
        start();
        Object prompt = waitTop("MessageBox"); // the sound prompt, no language list
        assertEquals(source("de", 209), text(get(prompt, "messageText.text")));
        // Language 4 and both flags off come back from the save.
        assertEquals(List.of(4, false, false), List.of(call(app(), "getLanguage"), flag(1), flag(2)));
        key(FIRE);
        assertEquals(source("de", 380), shown(waitTop("MainMenuScreen"), 1));
    }
}
