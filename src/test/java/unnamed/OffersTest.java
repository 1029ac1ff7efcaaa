/*
 * Buys entries of the right soft key's offer list from the map, with billing.SmsBilling marked
 * paid or left unpaid, and checks what each purchase changes. buy walks the list, the detail
 * screen and the confirmation page. message waits for screen 10 and returns its first line, which
 * an unpaid send must match sendFailedText. Battle offers are reached by losing a battle or by
 * starting one from a script, then sent through the same confirmation page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 仙店 offers, sent through the billing stand-in, and the training ground. */
public class OffersTest {

    private static void pay(Emulator e) throws Exception {
        // Sets the billing class's static paid flag by reflection so later sends succeed; tests
        // that skip this run unpaid.
        Emulator.method(e.type("billing.SmsBilling"), "setPaid").invoke(null, true);
    }

    /** From the map: the right soft key's list, its entry n, 获取, then the confirmation. */
    private static void buy(Emulator e, int n) throws Exception {
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(114);
        // Waiting for nextButton keeps the DOWN presses from arriving before the list takes keys.
        Emulator.waitOpen(e.game("nextButton"));
        // Entry n is n DOWN presses from the top, for example 6 for the silver exchange and 7 for
        // two levels.
        for (int i = 0; i < n; i++) {
            e.key(Emulator.KEY_DOWN);
        }
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(115);
        Emulator.waitOpen(e.game("actionMenu"));
        e.key(Emulator.KEY_FIRE);
        confirm(e);
    }

    /** The confirmation page of an offer (110): send. */
    private static void confirm(Emulator e) throws Exception {
        e.waitForScreen(110);
        e.key(Emulator.KEY_FIRE);
    }

    private static String message(Emulator e) throws Exception {
        e.waitForScreen(10);
        return ((String[]) e.game("messageLines"))[0];
    }

    private static String sendFailed(Emulator e) throws Exception {
        return (String) e.get("unnamed.GameConstants", null, "sendFailedText");
    }

    @Test
    public void unpaidAnOfferChangesNothing() throws Exception {
        Emulator e = Emulator.onTheMap();
        buy(e, 6);
        // Unpaid, entry 6 shows the send-failed text and gold stays at the starting 500.
        assertEquals(sendFailed(e), message(e));
        assertEquals(500, e.game("gold"));
    }

    @Test
    public void unpaidTheReviveEndsTheGame() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.loseABattle();
        // loseABattle leaves the revive offer showing. Sent unpaid, it runs /end.s, whose message
        // leads back to screen 1.
        e.key(Emulator.KEY_FIRE);
        confirm(e);
        assertEquals("/end.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
        message(e);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(1);
    }

    @Test
    public void paidNoEncountersAndTheZeroKeyToggle() throws Exception {
        Emulator e = Emulator.onTheMap();
        pay(e);
        buy(e, 0);
        // Paid entry 0 clears autoScroll, the flag the assertion names random encounters.
        assertTrue(message(e).startsWith("获取成功"));
        assertFalse("no random encounters", (Boolean) e.game("autoScroll"));
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(18);
        // Key 48 is the MIDP KEY_NUM0 code; on the map it sets autoScroll again and shows
        // disableHintText.
        e.key(48);
        assertEquals("encounters back", e.get("unnamed.GameConstants", null, "disableHintText"), message(e));
        assertTrue((Boolean) e.game("autoScroll"));
    }

    @Test
    public void paidSilverExchange() throws Exception {
        Emulator e = Emulator.onTheMap();
        pay(e);
        buy(e, 6);
        message(e);
        // Paid entry 6 raises gold from 500 to 3500.
        assertEquals(3500, e.game("gold"));
    }

    @Test
    public void paidTwoLevels() throws Exception {
        Emulator e = Emulator.onTheMap();
        pay(e);
        buy(e, 7);
        message(e);
        // Paid entry 7 takes the first hero from level 1 to 3.
        assertEquals(3, ((int[]) e.game("unitLevel"))[0]);
    }

    @Test
    public void paidInstantKillWinsTheBattle() throws Exception {
        Emulator e = Emulator.onTheMap();
        pay(e);
        e.run("/boss.s", "\u001417,-1,0,0,,0,0,0,0,0,0,0");
        e.waitForScreen(15);
        // Battle command 5 opens the paid offer on screen 113. Confirming it ends the fight and
        // returns to screen 18 with inBattle false.
        e.command(5);
        e.waitForScreen(113);
        Emulator.waitOpen(e.game("saveMenu"));
        e.key(Emulator.KEY_FIRE);
        confirm(e);
        e.waitForScreen(18);
        assertFalse((Boolean) e.game("inBattle"));
    }

    @Test
    public void paidReviveGoesOnWithTheBattle() throws Exception {
        Emulator e = Emulator.onTheMap();
        pay(e);
        e.loseABattle();
        e.key(Emulator.KEY_FIRE);
        confirm(e);
        e.waitForScreen(15);
        // Paid, the revive returns to battle screen 15 with the hero one level up, at full health
        // and not dead.
        assertEquals("a level more", 2, ((int[]) e.game("unitLevel"))[0]);
        assertEquals("full health", ((int[]) e.game("heroMaxHp"))[0], ((int[]) e.game("heroHp"))[0]);
        assertFalse(Emulator.of(((Object[]) e.get("unnamed.BattleScreen", null, "allies"))[0], "dead").equals(true));
    }

    @Test
    public void paidTrainingGroundFightsInTheArena() throws Exception {
        Emulator e = Emulator.onTheMap();
        pay(e);
        // The script opens the training ground's confirm menu on screen 123. Paid, it leads into
        // /arena.s with arenaMode set on the battle.
        e.run("/t.s", "\n");
        e.waitForScreen(123);
        Emulator.waitOpen(e.game("confirmMenu"));
        e.key(Emulator.KEY_FIRE);
        confirm(e);
        e.waitForScreen(15);
        assertEquals("/arena.s", e.get("unnamed.ScriptRunner", null, "scriptName"));
        assertTrue((Boolean) e.battleField("arenaMode"));
    }
}
