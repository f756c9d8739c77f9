/*
 * Checks Pets data against its sources: the string table loaded for each language against the
 * source texts, each scene `ResourceScene` builds against its lines in layouts.txt, and settings
 * written by `saveGame` and read by `loadGame`, including defaults once the record is forgotten.
 * It also drives keys on the options screen, the main menu and the quit box to check toggles and
 * wrap-around.
 */
package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import testsupport.Midp;

/** The rules the Pets menus rest on: string tables, layouts, saved settings, option keys, wrap-around. */
public class MenuRulesTest {

    @Test
    public void stringTablesHoldTheTextsOfTheirSources() throws Exception {
        firstRun();
        String[] langs = {"en", "fr", "it", "de", "es"};
        // The table must be `last + 1` long, so each string id indexes it directly.
        int last = table("en").keySet().stream().max(Integer::compare).get();
        for (int k = 1; k <= 5; k++) {
            // Languages 1 to 5 map to `langs[k - 1]`: en, fr, it, de, es.
            call(app(), "setLanguage", k);
            byte[][] t = (byte[][]) get(app(), "strings");
            assertEquals(last + 1, t.length); // getString is null past the last id
            for (int id : table("en").keySet()) {
                assertEquals(langs[k - 1] + " " + id, source(langs[k - 1], id), text(t[id]));
            }
        }
    }

    @Test
    public void menuLayoutsLoadAsLayoutsTxtWritesThem() throws Exception {
        firstRun();
        Constructor<?> make = Midp.midletClass("ResourceScene").getConstructor(int.class);
        Map<String, String> classes = Map.of("node", "Widget", "sprite", "AnimatedSprite", "text", "TextWidget",
                "shape", "ShapeWidget");
        Object scene = null;
        int objects = 0;
        for (String line : Files.readAllLines(Path.of("tools/pets/layouts.txt"))) {
            // Text after # is a comment; the first token is the line's kind.
            String code = line.replaceAll("#.*", "");
            String[] t = code.trim().split("\\s+");
            // The surrounding spaces let " text=" match at the start of the line and let `split("
            // ")` end the value at the end of the line.
            String extras = " " + code + " ";
            String textId = extras.contains(" text=") ? extras.split(" text=")[1].split(" ")[0] : null;
            if (t[0].equals("layout")) {
                // When a new layout starts, the objects counted for the previous one, softkeys
                // included, must equal its child count.
                assertTrue(scene == null || objects == num(scene, "children.size"));
                // Only the listed layout ids are built; for any other, `scene` is null and its
                // lines are skipped.
                scene = List.of(70, 72, 73, 75, 76, 77, 79).contains(Integer.valueOf(t[1]))
                        ? make.newInstance(Integer.valueOf(t[1])) : null;
                objects = 0;
                // `loadStep` returns the next step; loading stops once it reaches 100.
                for (int p = 0; scene != null && p < 100; ) {
                    p = (Integer) call(scene, "loadStep", p);
                }
                if (scene != null) {
                    // The colour is the hex digits after the fifth character of the fourth token.
                    assertEquals(line, Integer.parseInt(t[3].substring(5), 16), num(scene, "color"));
                }
            } else if (scene != null && t[0].equals("softkey")) {
                objects++;
                // Softkey id 99 is the left label; any other id is the right.
                Object key = get(scene, t[1].equals("99") ? "leftKeyLabel" : "rightKeyLabel");
                assertEquals(line, str(Integer.parseInt(textId)), text(get(key, "text")));
            } else if (scene != null && classes.containsKey(t[0])) {
                objects++;
                Object o = child(scene, Integer.parseInt(t[1]));
                assertEquals(line, classes.get(t[0]), o.getClass().getName());
                int[] v = new int[9];
                for (int i = 2; i < 9; i++) {
                    v[i] = Integer.parseInt(t[i]);
                }
                // Tokens 2-8 are tag, enabled (1 means true), x, y, layer, width and height.
                // Position, layer and size are shifted left by 12, so 10 is compared as 40960.
                assertEquals(line, List.of(v[2], v[3] == 1, v[4] << 12, v[5] << 12, v[6] << 12),
                        List.of(get(o, "tag"), get(o, "enabled"), get(o, "posX"), get(o, "posY"), get(o, "layer")));
                if (!t[0].equals("sprite")) { // a sprite takes the size of its frame
                    assertEquals(line, List.of(v[7] << 12, v[8] << 12), List.of(get(o, "width"), get(o, "height")));
                }
                if (textId != null) {
                    assertEquals(line, str(Integer.parseInt(textId)), text(get(o, "text")));
                }
            }
        }
    }

    @Test
    public void settingsAreSavedAndReadBackAndDefaultToSoundVibrationAndNoLanguage() throws Exception {
        firstRun();
        Object app = app();
        // The saved state has sound off and language 5; the values changed after the save must be
        // replaced by it on load.
        call(app, "clearStatFlag", 1);
        call(app, "setLanguage", 5);
        call(app, "saveGame");
        call(app, "setStatFlag", 1);
        call(app, "setLanguage", 2);
        call(app, "loadGame");
        assertEquals(List.of(false, true, 5), List.of(flag(1), flag(2), call(app, "getLanguage")));
        // With the record gone, `loadGame` gives the defaults: both flags on and language 0.
        forget();
        call(app, "loadGame");
        assertEquals(List.of(true, true, 0), List.of(flag(1), flag(2), call(app, "getLanguage")));
    }

    @Test
    public void optionsToggleWithSelectLeftAndRightAndOpenShowingTheSettings() throws Exception {
        mainMenu(true);
        key(DOWN, FIRE);
        Object options = waitTop("OptionsScreen");
        // Each of these keys flips flag 1; row 2001 then shows string 17 when the flag was on
        // before the key and 16 when it was off.
        for (int k : new int[] {LEFT, '6', RIGHT, '4', '5'}) {
            boolean on = flag(1);
            key(k);
            assertEquals(!on, flag(1));
            assertEquals(str(on ? 17 : 16), shown(options, 2001));
        }
        // DOWN moves to the vibration row and LEFT toggles it.
        key(DOWN, LEFT, SOFT_RIGHT); // vibration off, back
        waitTop("MainMenuScreen");
        key(FIRE);
        options = waitTop("OptionsScreen");
        assertEquals(List.of(str(17), str(17)), List.of(shown(options, 2001), shown(options, 2002)));
    }

    @Test
    public void listsWrapAroundBothWays() throws Exception {
        Object menu = mainMenu(true); // no more games without MoreGames_Impl, no continue without a pet
        // Only items 1, 3, 4 and 5 are listed.
        assertEquals(List.of(1, 3, 4, 5), items(menu));
        int[] seen = new int[4];
        int[] keys = {UP, DOWN, '8', '2'};
        for (int i = 0; i < 4; i++) {
            key(keys[i]);
            seen[i] = current(menu);
        }
        // UP from the first item wraps to 5, DOWN wraps back to 1, 8 moves down to 3 and 2 moves
        // up to 1.
        assertEquals(List.of(5, 1, 3, 1), List.of(seen[0], seen[1], seen[2], seen[3]));
        key(SOFT_RIGHT);
        Object quit = waitTop("MessageBox"); // No (-1: closes), Yes (38)
        assertEquals(-1, current(quit));
        // With two entries, every UP or DOWN moves to the other one, wrapping either way.
        for (int k : new int[] {DOWN, DOWN, UP, UP}) {
            int before = current(quit);
            key(k);
            assertEquals(before == -1 ? 38 : -1, current(quit));
        }
    }
}
