/*
 * Saves a game into slot 1 from the party menu's system tab and then changes it with a second
 * script and a walk. It then restarts, loads the slot from the title and checks that the position,
 * gold, items, quest, map name and story variable match the saved game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest {

    /** Saves in slot 1 from the system menu, changes the game, loads the slot back from the title. */
    @Test
    public void saveThenLoadFindsTheSavedGame() throws Exception {
        Emulator e = Emulator.onTheMap();
        // Sets the values the end of the test expects; the later script changes them so only the
        // load can bring them back.
        e.run("/s.s", "\u001f101,4,false", "\u0010123", "C0", "B1");
        e.playUntilControl();
        e.walk(Emulator.KEY_LEFT, 3);
        int[] position = e.playerAt();

        PartyMenuTest.tab(e, 4);
        e.waitForScreen(14);
        Emulator.waitOpen(e.game("backButton"));
        e.key(Emulator.KEY_DOWN);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(34);
        Emulator.waitOpen(e.game("nameMenu"));
        // Slot 1 starts empty, its label ending in the no-save text, and one DOWN picks it.
        assertTrue(((String[]) e.game("menuNames"))[1].endsWith("没有存档"));
        e.key(Emulator.KEY_DOWN);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(10);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(18);

        e.run("/c.s", "\u00102000", "\u001f101,9,false", "C1", "B2");
        e.playUntilControl();
        e.walk(Emulator.KEY_DOWN, 2);

        // Restarting drops the running game, so the state checked below can come only from the
        // saved slot.
        e.restart();
        e.waitForScreen(125);
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(1);
        e.key(Emulator.KEY_FIRE);
        e.key(Emulator.KEY_RIGHT);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(35);
        Emulator.waitOpen(e.game("cancelButton"));
        // Slot 1's label now carries the name of the map it was saved on.
        assertEquals("the slot's label shows its map", "存档二:  星谛村", ((String[]) e.game("menuNames"))[1]);
        e.key(Emulator.KEY_DOWN);
        e.key(Emulator.KEY_FIRE);
        e.playUntilControl();

        assertArrayEquals(position, e.playerAt());
        assertEquals(623, e.game("gold"));
        assertEquals(4, ((int[]) e.game("itemCounts"))[101]);
        assertEquals(1, ((int[]) e.game("questIds"))[0]);
        assertEquals("星谛村", e.game("currentName"));
        assertEquals(1, e.var("story"));
    }
}
