package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptTest {

    /** A remainder by zero is refused as a division by zero is: the variable gets 0 and the script goes on. */
    @Test
    public void aRemainderByZeroGivesZeroAndTheScriptGoesOn() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/zero.s", "\bmoney=7", "\blevel=money%0", "\belder=3");
        e.playUntilControl();
        assertEquals(0, e.var("level"));
        assertEquals(3, e.var("elder"));
    }

    /** The engine's variables, conditions with their jumps, and a choice menu, on a script of the test's own. */
    @Test
    public void variablesConditionsAndChoice() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/pick.s",
                "\tright=1,0", "\bstory=7", "1");
        e.run("/test.s",
                "\bmoney=7", "\bmoney=money*6", "\bmoney=money-2", "\blevel=money%7", "\blevel=money/level",
                "\barena=level",
                "\tmoney=40&&level]8,0", "\belder=1", "1",
                "\tmoney<40||level!8,1", "\barena=99", "11",
                "\tarena[7,2", "\barena=98", "12",
                "\u001b/pick.s,甲,乙,丙");
        e.waitForScreen(106);
        assertEquals(40, e.var("money"));
        assertEquals(8, e.var("level"));
        assertEquals("a true condition goes on", 1, e.var("elder"));
        assertEquals("a false one jumps to its label", 8, e.var("arena"));

        Emulator.waitOpen(e.game("menuPanel"));
        e.key(Emulator.KEY_DOWN);
        e.key(Emulator.KEY_FIRE);
        e.waitFor("the choice's script", new Emulator.Condition() {
            public boolean met() throws Exception {
                return e.script() == 5;
            }
        });
        assertEquals("the choice in right", 1, e.var("right"));
        assertEquals(7, e.var("story"));
        assertEquals(18, e.screen());
    }
}
