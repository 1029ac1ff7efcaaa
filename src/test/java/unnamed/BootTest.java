/*
 * Boot tests on the shipped data. Each test gets the emulator through Emulator.behindProtection,
 * waits for screen 125, the music prompt, and checks what loading read into the game's arrays.
 * SOFT_LEFT answers the prompt with music and SOFT_RIGHT without, both leading to the title on
 * screen 1. A table removed from the loaded pack during loading shows that loading halts at that
 * table's tick.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** Behind the protection: loading, the music prompt and the title, on the data shipped in src/main. */
public class BootTest {

    @Test
    public void bootsToTheTitleWithMusic() throws Exception {
        Emulator e = Emulator.behindProtection();
        e.waitForScreen(125);
        // the loading screen read the offers table and every table into the arrays the game reads
        assertEquals("10086001", ((String[][]) e.game("mapNames"))[0][0]);
        assertTrue(Arrays.asList((String[]) e.get("unnamed.ScriptRunner", null, "varNames")).contains("right"));
        assertEquals(119, ((String[]) e.game("itemNames")).length);
        assertEquals("止血草", ((String[]) e.game("itemNames"))[101]);
        // Index 7 of an item's stats is its heal amount; 止血草's 60 is what BattleTest's heal check
        // relies on.
        assertEquals(60, ((short[][]) e.game("itemStats"))[101][7]);
        assertArrayEquals(new short[] {0, 1, 2, 3, 4}, (short[]) e.game("sprIds"));
        assertEquals("/r0.a", ((String[]) e.game("actorAnimations"))[0]);
        assertEquals(33, ((String[]) e.game("fighterNames")).length);
        assertEquals(300, ((int[][]) e.game("fightSprTable"))[0][2]);
        assertEquals(23, ((short[][]) e.get("unnamed.BattleScreen", null, "skillTable")).length);
        assertEquals("/skill.a", ((String[]) e.game("skillAnimations"))[0]);
        assertEquals(3, ((String[]) e.game("questTexts")).length);
        // With no stored settings, the volume is the default 50 until the prompt is answered.
        assertEquals("no stored settings: the volume starts at 50", (byte) 50, e.game("volume"));

        e.key(Emulator.SOFT_LEFT);
        e.waitForScreen(1);
        assertNotNull("music on", e.game("musicPlayer"));
        assertNotNull(e.game("coverImage"));
        assertNotNull(e.get("unnamed.ScriptRunner", null, "defaultPack"));
    }

    @Test
    public void bootsToTheTitleWithoutMusic() throws Exception {
        Emulator e = Emulator.behindProtection();
        e.waitForScreen(125);
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(1);
        assertNull("music off", e.game("musicPlayer"));
        // Declining music sets the volume to 0 rather than just not starting the player.
        assertEquals((byte) 0, e.game("volume"));
    }

    /** A table missing from /ma.pak stops the loading: the game thread ends before the prompt. */
    @Test
    public void aMissingTableStopsTheLoading() throws Exception {
        Emulator e = Emulator.behindProtection();
        Object pack = e.get("unnamed.ScriptRunner", null, "loadedPack");
        ((Hashtable<?, ?>) Emulator.field(pack.getClass(), "entries").get(pack)).remove("/arm.tbd");
        Thread.sleep(3000);
        assertEquals(0, e.screen());
        // globalTick stays 10 because the game thread ends at the item table's loading step and
        // never ticks again.
        assertEquals("loading stopped at the item table's tick", 10, e.game("globalTick"));
        assertNull(e.game("itemNames"));
    }
}
