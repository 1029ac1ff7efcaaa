package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** The README's start: MicroEmulator starts com.GameMidlet, and without /_bb its own check ends it. */
    @Test
    public void realStartEndsAtTheProtection() throws Exception {
        Emulator emulator = new Emulator();
        emulator.initMIDlet(true);

        assertTrue("the MIDlet ended itself", emulator.destroyed);
        assertEquals("com.GameMidlet", emulator.type("com.GameMidlet").getName());
        assertEquals("no game screen reached", (byte) -1, emulator.get("unnamed.GameCanvas", null, "screenState"));
        assertEquals(0, emulator.get("unnamed.GameCanvas", null, "authLevel"));
    }
}
