/*
 * Lifecycle tests: the stored volume, exit from the title, and the MIDlet pause and resume. Each
 * test reaches the title through toTheTitle, which answers the music prompt with the given key.
 * Settings are driven by keys on the title and the settings screen (33); restart and the
 * MIDletAccess calls then check what the game keeps or releases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Settings, exit, pause and resume. */
public class LifecycleTest {

    /**
     * Waits for the prompt at screen 125, answers it with the given key and waits for the title,
     * screen 1.
     */
    private static Emulator toTheTitle(Emulator e, int answer) throws Exception {
        e.waitForScreen(125);
        e.key(answer);
        e.waitForScreen(1);
        return e;
    }

    /** The volume set on the settings screen is kept in "HTMS" and read back at the next start. */
    @Test
    public void theMusicSettingSurvivesARestart() throws Exception {
        Emulator e = toTheTitle(Emulator.behindProtection(), Emulator.SOFT_LEFT);
        assertNotNull(e.game("musicPlayer"));
        // Fire then three rights then fire opens the settings screen, number 33.
        e.key(Emulator.KEY_FIRE);
        for (int i = 0; i < 3; i++) {
            e.key(Emulator.KEY_RIGHT);
        }
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(33);
        // Five left presses bring the volume to 0, and the music player is dropped right away.
        for (int i = 0; i < 5; i++) {
            e.key(Emulator.KEY_LEFT);
        }
        assertEquals((byte) 0, e.game("volume"));
        assertNull("music stopped", e.game("musicPlayer"));
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(1);

        // restart starts the game again; the volume comes back from the "HTMS" store, not from the
        // default 50.
        e.restart();
        e.waitForScreen(125);
        assertEquals("read back from HTMS", (byte) 0, e.game("volume"));
        // Even with the music answer at the prompt, a stored volume of 0 keeps the player null.
        e.key(Emulator.SOFT_LEFT);
        e.waitForScreen(1);
        assertNull("music stays off", e.game("musicPlayer"));
    }

    @Test
    public void exitFromTheTitleEndsTheMidlet() throws Exception {
        Emulator e = toTheTitle(Emulator.behindProtection(), Emulator.SOFT_LEFT);
        // Fire, left, fire on the title picks exit; the wait ends only when the MIDlet reports
        // itself destroyed.
        e.key(Emulator.KEY_FIRE);
        e.key(Emulator.KEY_LEFT);
        e.key(Emulator.KEY_FIRE);
        Emulator.waitFor("the MIDlet's end", new Emulator.Condition() {
            public boolean met() {
                return e.destroyed;
            }
        });
        assertNull("the music released", e.game("musicPlayer"));
    }

    @Test
    public void pauseThenResumeContinuesTheLoop() throws Exception {
        Emulator e = toTheTitle(Emulator.behindProtection(), Emulator.SOFT_LEFT);
        MIDletAccess access = MIDletBridge.getMIDletAccess(e.midlet);
        // pauseApp stops the loop and frees the player at once, as the next two asserts check.
        access.pauseApp();
        assertFalse((Boolean) e.game("running"));
        assertNull("the music released", e.game("musicPlayer"));
        // Two tick reads 600 ms apart must match, proving the loop is halted and not only slowed.
        Thread.sleep(600);
        int tick = (Integer) e.game("globalTick");
        Thread.sleep(600);
        assertEquals("the loop stands still", tick, e.game("globalTick"));

        // startApp restarts the loop and the music; the tick moving past the paused value proves
        // the loop runs again.
        access.startApp();
        assertTrue((Boolean) e.game("running"));
        assertNotNull("the music again", e.game("musicPlayer"));
        Thread.sleep(600);
        assertTrue("the loop goes on", tick != (Integer) e.game("globalTick"));
    }
}
