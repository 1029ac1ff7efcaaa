package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /** A battle of the script's own: one 毒蛇 (row 5), no reward item, the given experience and after-script. */
    private static void fight(Emulator e, int experience, String afterScript) throws Exception {
        e.run("/fight.s", "\u00145,-1,0,0," + afterScript + ",0," + experience + ",0,0,0,0,0");
        e.waitForScreen(15);
    }

    private static int hp(Emulator e, int hero) throws Exception {
        return ((int[]) e.game("attackValues"))[hero];
    }

    @Test
    public void randomBattleWonByAttacking() throws Exception {
        Emulator e = Emulator.onTheMap();
        int gold = (Integer) e.game("gold");
        e.meetEnemies();
        assertTrue((Boolean) e.game("dragging"));
        e.attackUntilWon();
        assertFalse((Boolean) e.game("dragging"));
        assertTrue("gold won", (Integer) e.game("gold") > gold);
        assertTrue("experience won", ((long[]) e.game("goldEarned"))[0] > 0);
    }

    @Test
    public void scriptedBattleRunsItsAfterScript() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/boss.s", "\u001417,91,0,0,/won.s,2,300,0,0,0,0,0");
        e.waitForScreen(15);
        assertFalse("no fleeing from a scripted battle", (Boolean) e.battleField("canFlee"));
        e.attackUntilWon();
        e.playUntilControl();
        assertEquals("the reward item", 1, ((int[]) e.game("armCosts"))[91]);
        assertEquals("/won.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
        assertEquals("its quest", 2, ((int[]) e.game("gridCells"))[0]);
        assertEquals("its skill", 6, ((byte[][]) e.battleField("skillSlots"))[0][1]);
    }

    @Test
    public void aSkillCostsItsMpAndHurts() throws Exception {
        Emulator e = Emulator.onTheMap();
        fight(e, 0, "");
        Object enemy = ((Object[]) e.get("unnamed.BattleScreen", null, "enemies"))[0];
        int enemyHp = (Integer) Emulator.of(enemy, "hp");
        int mp = ((int[]) e.game("currentMp"))[0];
        e.command(1);
        e.waitFor("the skill menu", new Emulator.Condition() {
            public boolean met() throws Exception {
                return e.battle() == 6;
            }
        });
        Emulator.waitOpen(e.battleField("skillMenu"));
        e.key(Emulator.KEY_FIRE);
        e.waitFor("the skill done", new Emulator.Condition() {
            public boolean met() throws Exception {
                return e.battle() == 0 || e.battle() == 15;
            }
        });
        assertEquals("追风剑 costs 5 + 2 x level 1 / 2", mp - 6, ((int[]) e.game("currentMp"))[0]);
        assertTrue("and hurts", (Integer) Emulator.of(enemy, "hp") < enemyHp);
    }

    @Test
    public void anItemUsedInBattleHeals() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/give.s", "\u001f101,2,false");
        e.playUntilControl();
        ((int[]) e.game("attackValues"))[0] = 100;
        fight(e, 0, "");
        e.command(3);
        e.useFirstBagItem();
        e.waitForScreen(15);
        assertEquals("止血草 heals 60", 160, hp(e, 0));
        assertEquals(1, ((int[]) e.game("armCosts"))[101]);
    }

    @Test
    public void fleeingEndsARandomBattle() throws Exception {
        final Emulator e = Emulator.onTheMap();
        e.meetEnemies();
        Emulator.waitFor("a successful flight", 60, new Emulator.Condition() {
            public boolean met() throws Exception {
                if (e.screen() == 15) {
                    e.command(4);
                    Thread.sleep(300);
                }
                return e.screen() == 18;
            }
        });
        assertFalse((Boolean) e.game("dragging"));
    }

    @Test
    public void defeatOpensTheDefeatMenuThenTheEndScript() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.loseABattle();
        e.key(Emulator.KEY_DOWN);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(10);
        assertEquals("/end.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(1);
    }

    @Test
    public void aLevelUpTeachesItsSkill() throws Exception {
        Emulator e = Emulator.onTheMap();
        fight(e, 700, "");
        e.attackUntilWon();
        assertEquals("200 + 460 experience make level 3", 3, ((int[]) e.game("unitLevel"))[0]);
        assertEquals("烈火斩, learned at level 3", 1, ((byte[][]) e.battleField("skillSlots"))[0][1]);
    }
}
