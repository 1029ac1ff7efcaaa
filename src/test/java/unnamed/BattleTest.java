/*
 * Battle behaviour, tested through the Emulator harness on the game's shipped data. Each test gets
 * the game to the map, starts a battle by meeting enemies or by running a battle script with a
 * comma-separated argument string, then sends commands and keys. It reads game state by field name
 * through e.game, e.battleField and e.get. Waits poll an Emulator.Condition or a screen number, so
 * steps run in order only once the game has caught up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /** A battle of the script's own: one 毒蛇 (row 5), no reward item, the given experience and after-script. */
    private static void fight(Emulator e, int experience, String afterScript) throws Exception {
        e.run("/fight.s", "\u00145,-1,0,0," + afterScript + ",0," + experience + ",0,0,0,0,0");
        // Commands are only sent once screen 15 is reached, the screen the other tests also wait
        // for after starting a battle.
        e.waitForScreen(15);
    }

    private static int hp(Emulator e, int hero) throws Exception {
        return ((int[]) e.game("heroHp"))[hero];
    }

    @Test
    public void randomBattleWonByAttacking() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The gold is read before the battle so the win can be judged as an increase, whatever the
        // starting amount.
        int gold = (Integer) e.game("gold");
        e.meetEnemies();
        assertTrue((Boolean) e.game("inBattle"));
        e.attackUntilWon();
        assertFalse((Boolean) e.game("inBattle"));
        assertTrue("gold won", (Integer) e.game("gold") > gold);
        assertTrue("experience won", ((long[]) e.game("heroExperience"))[0] > 0);
    }

    @Test
    public void scriptedBattleRunsItsAfterScript() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The assertions below check values from this argument string: item 91, after-script
        // /won.s and quest 2.
        e.run("/boss.s", "\u001417,91,0,0,/won.s,2,300,0,0,0,0,0");
        e.waitForScreen(15);
        assertFalse("no fleeing from a scripted battle", (Boolean) e.battleField("canFlee"));
        e.attackUntilWon();
        // The after-script and reward are only seen once play returns control, not right at the
        // battle's end.
        e.playUntilControl();
        assertEquals("the reward item", 1, ((int[]) e.game("itemCounts"))[91]);
        assertEquals("/won.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
        assertEquals("its quest", 2, ((int[]) e.game("questIds"))[0]);
        assertEquals("its skill", 6, ((byte[][]) e.battleField("skillSlots"))[0][1]);
    }

    @Test
    public void aSkillCostsItsMpAndHurts() throws Exception {
        Emulator e = Emulator.onTheMap();
        fight(e, 0, "");
        // The enemy object is kept, not its hp, so a second read through Emulator.of sees the hp
        // after the skill.
        Object enemy = ((Object[]) e.get("unnamed.BattleScreen", null, "enemies"))[0];
        int enemyHp = (Integer) Emulator.of(enemy, "hp");
        int mp = ((int[]) e.game("heroMp"))[0];
        // Command 1 opens the skill menu; the wait below is for battle state 6 and an open menu,
        // since a key sent earlier could be lost.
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
                // The skill ends either back at battle state 0 or, if the enemy dies, at state 15.
                return e.battle() == 0 || e.battle() == 15;
            }
        });
        // Integer division: 5 + 2 x 1 / 2 = 5 + 1 = 6 mp.
        assertEquals("追风剑 costs 5 + 2 x level 1 / 2", mp - 6, ((int[]) e.game("heroMp"))[0]);
        assertTrue("and hurts", (Integer) Emulator.of(enemy, "hp") < enemyHp);
    }

    /** In the skill menu the cost shown is that of the highlighted skill, also after another skill was used. */
    @Test
    public void theSkillMenuShowsTheCostOfTheHighlightedSkill() throws Exception {
        final Emulator e = Emulator.onTheMap();
        // The hero learns a second skill first, so the menu holds two entries to move between.
        e.run("/learn.s", "\u001e0,1,true");
        e.playUntilControl();
        ((String[]) e.game("skillIcons"))[1] = "/sk.png";
        e.run("/boss.s", "\u001417,-1,0,0,,0,0,0,0,0,0,0");
        e.waitForScreen(15);
        ((int[]) e.game("heroHp"))[0] = 999;
        e.command(1);
        // The menu's first line ends with the cost of the highlighted skill: 6 for the first
        // skill.
        assertTrue(skillText(e).endsWith(": 6"));
        e.key(Emulator.KEY_DOWN);
        // Moving down shows 10 + 3 x 1 / 2 = 10 + 1 = 11.
        assertTrue("烈火斩 costs 10 + 3 x 1 / 2", skillText(e).endsWith(": 11"));
        e.key(Emulator.KEY_FIRE);
        e.waitFor("烈火斩 done, a single image its icon", new Emulator.Condition() {
            public boolean met() throws Exception {
                return e.battle() == 0;
            }
        });
        // After 烈火斩 the menu opens again on the first skill, and its cost must read 6, not the 11
        // shown last.
        e.command(1);
        assertTrue(skillText(e).endsWith(": 6"));
    }

    private static String skillText(final Emulator e) throws Exception {
        e.waitFor("the skill menu", new Emulator.Condition() {
            public boolean met() throws Exception {
                return e.battle() == 6 && e.game("currentScene") != null;
            }
        });
        // skillText waits for the menu to be open before reading, so the line read is the one now
        // shown.
        Emulator.waitOpen(e.battleField("skillMenu"));
        return ((String[]) Emulator.of(e.game("currentScene"), "lines"))[0];
    }

    /** 力量符 twice on 林依莲 (party 萧天凡, 林依莲): her attack is raised once, and after the battle back to what it was. */
    @Test
    public void aBuffItemUsedTwiceIsTakenBackOnce() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/give.s", "S2,true,1", "\u001f107,2,false");
        e.playUntilControl();
        // Row 2 of unitStats is 林依莲's; index 0 is attack, read before the battle as the base.
        int attack = ((int[][]) e.game("unitStats"))[2][0];
        fight(e, 0, "");
        for (int i = 0; i < 2; i++) {
            e.command(3);
            e.useFirstBagItem(1);
            e.waitForScreen(15);
            // For example, an attack of 50 becomes 50 x 6 / 5 = 60 after both uses, not 72.
            assertEquals("raised by 20% once", attack * 6 / 5, ((int[][]) e.game("unitStats"))[2][0]);
        }
        e.attackUntilWon();
        // After the win the attack returns to the base exactly once, not lowered by a second undo.
        assertEquals(attack, ((int[][]) e.game("unitStats"))[2][0]);
    }

    /** Sparks of one hit: the emitter goes on while one of its particles still lives. */
    @Test
    public void anEmitterEndsWithItsLastParticle() throws Exception {
        Emulator e = Emulator.behindProtection();
        Class<?> type = e.type("unnamed.ParticleEmitter");
        Object sparks = type.getConstructor(javax.microedition.lcdui.Image[].class, int.class, int.class)
                .newInstance(new javax.microedition.lcdui.Image[1], 2, 0);
        // The second particle's last argument is 5, the first's 0, so the emitter must last past
        // the first particle's end.
        Emulator.method(type, "addParticle").invoke(sparks, 0, 0, 0, 1, 1, 0);
        Emulator.method(type, "addParticle").invoke(sparks, 1, 0, 0, 1, 1, 5);
        // finished is checked before each update, so it stays false through seven updates and is
        // only true after the seventh.
        for (int tick = 1; tick <= 7; tick++) {
            assertFalse("tick " + tick, (Boolean) Emulator.of(sparks, "finished"));
            Emulator.method(type, "update").invoke(sparks);
        }
        assertTrue((Boolean) Emulator.of(sparks, "finished"));
    }

    @Test
    public void anItemUsedInBattleHeals() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/give.s", "\u001f101,2,false");
        e.playUntilControl();
        ((int[]) e.game("heroHp"))[0] = 100;
        fight(e, 0, "");
        e.command(3);
        e.useFirstBagItem(0);
        e.waitForScreen(15);
        // 100 + 60 = 160, the heal BootTest reads from itemStats[101][7]; one of the two herbs
        // given is used.
        assertEquals("止血草 heals 60", 160, hp(e, 0));
        assertEquals(1, ((int[]) e.game("itemCounts"))[101]);
    }

    @Test
    public void fleeingEndsARandomBattle() throws Exception {
        final Emulator e = Emulator.onTheMap();
        e.meetEnemies();
        // Fleeing can fail, so command 4 is sent again each time the battle screen 15 is back, for
        // up to 60 of the wait's units, until screen 18.
        Emulator.waitFor("a successful flight", 60, new Emulator.Condition() {
            public boolean met() throws Exception {
                if (e.screen() == 15) {
                    e.command(4);
                    Thread.sleep(300);
                }
                return e.screen() == 18;
            }
        });
        assertFalse((Boolean) e.game("inBattle"));
    }

    @Test
    public void defeatOpensTheDefeatMenuThenTheEndScript() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The down key then fire picks the defeat menu's second entry, which leads to screen 10
        // and /end.s.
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
        // With 700 experience, 200 + 460 = 660 is reached, so level 3 and its skill 烈火斩 in slot 1.
        assertEquals("200 + 460 experience make level 3", 3, ((int[]) e.game("unitLevel"))[0]);
        assertEquals("烈火斩, learned at level 3", 1, ((byte[][]) e.battleField("skillSlots"))[0][1]);
    }
}
