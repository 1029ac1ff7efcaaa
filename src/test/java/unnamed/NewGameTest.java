/*
 * Plays a fresh start from the title through a menu, the story intro and the opening scripts, then
 * checks what a new game leaves in place. That means the village map and its width, the player's
 * tile, the first quest, the story variable, the hero's level and first skill slot, and the elder
 * on the map.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {

    /** Title, new game, the intro, /start.s and the village script, to the map in the player's hands. */
    @Test
    public void newGameRunsTheStartScriptToTheMap() throws Exception {
        // Unlike onTheMap, this starts ahead of the title screen 125, so every step of a new game
        // runs.
        final Emulator e = Emulator.behindProtection();
        e.waitForScreen(125);
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(1);
        e.key(Emulator.KEY_FIRE);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(2);
        // Polls until currentScene is set, the sign that the intro has begun.
        Emulator.waitFor("the story intro", new Emulator.Condition() {
            public boolean met() throws Exception {
                return e.game("currentScene") != null;
            }
        });
        // The left soft key leaves the intro. Screen 16 follows, then screen 8 with the hero's
        // name as actionName.
        e.key(Emulator.SOFT_LEFT);
        e.waitForScreen(16);
        e.waitForScreen(8);
        assertEquals("萧天凡", e.game("actionName"));
        e.playUntilControl();

        assertEquals("/village.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
        assertEquals("星谛村", e.game("currentName"));
        assertEquals(320, Emulator.of(e.game("map"), "mapWidth"));
        assertArrayEquals(new int[] {144, 176}, e.playerAt());
        assertEquals("the first quest", (byte) 1, e.game("questCount"));
        assertEquals(0, ((int[]) e.game("questIds"))[0]);
        assertEquals(1, e.var("story"));
        assertEquals(1, ((int[]) e.game("unitLevel"))[0]);
        Object battle = e.game("battle");
        assertEquals("the level-1 skill", 0, ((byte[][]) Emulator.of(battle, "skillSlots"))[0][0]);
        assertNotNull(Emulator.method(e.type("unnamed.ScriptRunner"), "findActor").invoke(null, "村长"));
    }
}
