package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    private static void openList(Emulator e, int entry) throws Exception {
        Emulator.waitOpen(Emulator.of(e.game("hud"), "mainMenu"));
        if (entry == 1) {
            e.key(Emulator.KEY_DOWN);
        }
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(112);
        Emulator.waitOpen(Emulator.of(e.game("hud"), "fetchMenu"));
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(111);
        Emulator.waitOpen(Emulator.of(e.game("hud"), "choiceMenu"));
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(10);
    }

    /** The script's item shop: buying takes the price, selling gives half of it back. */
    @Test
    public void buyThenSell() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/shop.s", "\"1,0");
        e.waitForScreen(109);
        openList(e, 0);
        assertEquals("止血草 costs 30", 470, e.game("gold"));
        assertEquals(1, ((int[]) e.game("itemCounts"))[101]);

        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(112);
        e.key(Emulator.SOFT_RIGHT);
        e.waitForScreen(109);
        openList(e, 1);
        assertEquals("sold for half", 485, e.game("gold"));
        assertEquals(0, ((int[]) e.game("itemCounts"))[101]);
    }

    /** Short of gold, a purchase is refused and changes nothing. */
    @Test
    public void aPurchaseBeyondTheGoldIsRefused() throws Exception {
        Emulator e = Emulator.onTheMap();
        Emulator.field(e.canvas().getClass(), "gold").set(e.canvas(), 10);
        e.run("/shop.s", "\"1,0");
        e.waitForScreen(109);
        openList(e, 0);
        assertEquals(10, e.game("gold"));
        assertEquals(0, ((int[]) e.game("itemCounts"))[101]);
    }
}
