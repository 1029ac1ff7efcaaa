/*
 * Drives the game on its village map through Emulator, each test starting from Emulator.onTheMap()
 * and then moving the player with walk, hold, tap or key presses. After each move the tests read
 * the player's tile, the view offset, the running script's name or named game fields. Every screen
 * change or script is awaited with waitForScreen or playUntilControl before anything is read, so
 * the state checked is the one the move produced.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The village map in the player's hands: walking, the camera, a tile's script, talking, the soft keys. */
public class MapTest {

    @Test
    public void walkingIntoAWallStopsAndTheCameraFollows() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The view starts at -63. Walking left 25 steps pins the player at x 19 against column 0,
        // and the view clamps to offset 0.
        assertEquals(-63, e.game("viewOffsetX"));
        e.walk(Emulator.KEY_LEFT, 25);
        // Gives the last step time to finish before the position and offset are read.
        Thread.sleep(500);
        assertArrayEquals("stopped by the wall tiles of column 0", new int[] {19, 176}, e.playerAt());
        assertEquals("the view followed to the map's left edge", 0, e.game("viewOffsetX"));

        // The tap at (12, 20) lies above the player at y 176, so x stays 19 and only a smaller y
        // is required.
        e.tap(12, 20);
        int[] at = e.playerAt();
        assertEquals("a tap above the player walks up", 19, at[0]);
        assertTrue(at[1] < 176);
    }

    @Test
    public void steppingOnTheSignTileRunsItsScript() throws Exception {
        Emulator e = Emulator.onTheMap();
        // Two steps down and two right reach (154, 186). Holding right for 300 ms then pushes onto
        // the sign's tile, whose script brings up screen 10.
        e.walk(Emulator.KEY_DOWN, 2);
        e.walk(Emulator.KEY_RIGHT, 2);
        assertArrayEquals(new int[] {154, 186}, e.playerAt());
        e.hold(Emulator.KEY_RIGHT, 300);
        e.waitForScreen(10);
        assertEquals("/sign.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
    }

    @Test
    public void talkingToTheElderOpensHisDialogue() throws Exception {
        Emulator e = Emulator.onTheMap();
        // Nineteen steps and a held key stop the player against the elder at (144, 81). The bump
        // sets hoverKey to his name, and FIRE opens his dialogue under that name with /elder.s.
        e.walk(Emulator.KEY_UP, 19);
        e.hold(Emulator.KEY_UP, 300);
        assertArrayEquals("stopped by the elder", new int[] {144, 81}, e.playerAt());
        assertEquals("村长", e.game("hoverKey"));
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(8);
        assertEquals("村长", e.game("actionName"));
        assertEquals("/elder.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
    }

    @Test
    public void talkingAgainToAGirlWhoJoinedKeepsHerInThePartyOnce() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.walk(Emulator.KEY_UP, 8);
        e.hold(Emulator.KEY_RIGHT, 1500);
        assertEquals("蓝裙", e.game("hoverKey"));
        // Two talks to the same actor, each waited out by playUntilControl so the second FIRE
        // reaches her again.
        for (int talk = 0; talk < 2; talk++) {
            e.key(Emulator.KEY_FIRE);
            e.waitForScreen(8);
            e.playUntilControl();
        }
        // A party size of 2 shows the second talk did not add her a second time.
        assertEquals("the hero and 蓝裙, once", 2, Emulator.of(e.game("party"), "size"));
        assertEquals(2, e.var("R1"));
    }

    /** A script removes the actor the player faces, named as the bump named it. */
    @Test
    public void aScriptRemovesTheActorThePlayerFaces() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.walk(Emulator.KEY_UP, 8);
        e.hold(Emulator.KEY_RIGHT, 1500);
        // The script runs against the actor the bump chose, and findActor returning null for her
        // name shows she is off the map.
        e.run("/gone.s", "*\u84dd\u88d9");
        e.playUntilControl();
        assertEquals(null, Emulator.method(e.type("unnamed.ScriptRunner"), "findActor").invoke(null, "蓝裙"));
    }

    @Test
    public void softKeysOpenThePartyMenuAndTheShopOfOffers() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The left soft key opens screen 7, and its right soft key returns to screen 18. There the
        // right soft key opens screen 114, the list of offers.
        e.key(Emulator.SOFT_LEFT);
        e.waitForScreen(7);
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(18);
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(114);
    }
}
