/*
 * Checks the party menu reached from the map's left soft key, and ItemList, the list widget, on
 * its own. tab opens the menu, waits for tabMenu and moves down to a tab, and stat reads one
 * column of the first hero's unitStats row. Tests first put heroes, items or quests in place by
 * running small scripts with playUntilControl. They then read levels, health, item counts,
 * equipment and quest text back through e.game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The party menu from the map's left soft key: attributes and equipment, the bag, the quests. */
public class PartyMenuTest {

    /** Opens the party menu and its tab n: 0 attributes, 1 bag, 2 skills, 3 quests, 4 system. */
    static void tab(Emulator e, int n) throws Exception {
        e.key(Emulator.SOFT_LEFT);
        e.waitForScreen(7);
        // Waiting for tabMenu keeps the DOWN presses from arriving before the menu takes keys.
        Emulator.waitOpen(e.game("tabMenu"));
        for (int i = 0; i < n; i++) {
            e.key(Emulator.KEY_DOWN);
        }
        e.key(Emulator.KEY_FIRE);
    }

    private static int stat(Emulator e, int column) throws Exception {
        // Row 0 is the first hero; the equip test reads column 0 as attack.
        return ((int[][]) e.game("unitStats"))[0][column];
    }

    /** A list scrolled down shows its up arrow; scrolled back, a tap where the arrow was is no arrow step. */
    @Test
    public void aTapWhereAnArrowWasIsNoArrowStep() throws Exception {
        Emulator e = Emulator.onTheMap();
        Class<?> type = e.type("unnamed.ItemList");
        // Built directly rather than through a screen, so only the list's own scrolling and arrow
        // boxes are under check.
        Object list = type.getConstructor(String[].class, int.class, int.class, int.class, int.class, int.class, byte.class)
                .newInstance(new String[] {"甲", "乙", "丙", "丁", "戊"}, 20, 60, 3, 1, 100, (byte) 0);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        java.lang.reflect.Method paint = Emulator.method(type, "paint");
        java.lang.reflect.Method key = Emulator.method(type, "handleKey");
        for (int i = 0; i < 10; i++) {
            paint.invoke(list, g);
        }
        for (int i = 0; i < 3; i++) {
            key.invoke(list, Emulator.KEY_DOWN);
        }
        paint.invoke(list, g);
        // Box 2 of arrowBoxes is the up arrow as x, y, width and height, and a width above 0 means
        // it was drawn. It is cloned so later paints cannot change the copy the tap uses.
        int[] up = ((int[][]) Emulator.of(list, "arrowBoxes"))[2].clone();
        assertTrue("the up arrow drawn", up[2] > 0);
        for (int i = 0; i < 3; i++) {
            key.invoke(list, Emulator.KEY_UP);
        }
        paint.invoke(list, g);
        // Scrolled back to the top, the arrow is gone, so a tap at the old box's centre must make
        // handlePointer return false.
        assertEquals(false, Emulator.method(type, "handlePointer").invoke(list, up[0] + up[2] / 2, up[1] + up[3] / 2, e.canvas()));
    }

    @Test
    public void theAttributesTabShowsEachHero() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The script adds a second hero at index 1, and the checks below find her at level 4.
        e.run("/join.s", "\f蓝裙,1,1,12,11,false,false,,,", "S1,true,4");
        e.playUntilControl();
        tab(e, 0);
        e.waitForScreen(19);
        assertEquals(0, e.game("selectedIndex"));
        // Key 51 is the MIDP KEY_NUM3 code; on the attributes page it moves to the next hero.
        e.key(51);
        assertEquals("the next hero", 1, e.game("selectedIndex"));
        assertEquals(4, ((int[]) e.game("unitLevel"))[1]);
        assertTrue("her stats grown to level 4", ((int[]) e.game("heroMaxHp"))[1] > 240);
    }

    @Test
    public void anHpItemHealsAHurtHero() throws Exception {
        Emulator e = Emulator.onTheMap();
        e.run("/give.s", "\u001f101,2,false");
        e.playUntilControl();
        ((int[]) e.game("heroHp"))[0] = 100;
        tab(e, 1);
        e.useFirstBagItem(0);
        e.waitForScreen(22);
        // One of the two items given heals 60, taking 100 to 160 and leaving a count of 1.
        assertEquals("止血草 heals 60", 160, ((int[]) e.game("heroHp"))[0]);
        assertEquals(1, ((int[]) e.game("itemCounts"))[101]);
    }

    @Test
    public void equippingRaisesTheStatAndUnequippingRestoresIt() throws Exception {
        Emulator e = Emulator.onTheMap();
        // Item 36 is equipped in the first hero's slot 0, then removed by the equip menu's second
        // choice. Attack returns to its old value and the slot holds -1.
        e.run("/give.s", "\u001f36,1,false");
        e.playUntilControl();
        int attack = stat(e, 0);
        tab(e, 0);
        e.waitForScreen(19);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(120);
        Emulator.waitOpen(e.game("equipChoice"));
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(10);
        assertEquals("萧兵器1 adds 3 attack", attack + 3, stat(e, 0));
        assertEquals(36, ((byte[][]) e.game("equipIds"))[0][0]);

        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(19);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(121);
        Emulator.waitOpen(e.game("equipSelectMenu"));
        e.key(Emulator.KEY_DOWN);
        e.key(Emulator.KEY_FIRE);
        e.waitForScreen(19);
        assertEquals(attack, stat(e, 0));
        assertEquals(-1, ((byte[][]) e.game("equipIds"))[0][0]);
    }

    @Test
    public void aQuestAddedByAScriptShowsInTheQuestList() throws Exception {
        Emulator e = Emulator.onTheMap();
        // The added quest shows under tab 3, with its category as the first command item and its
        // text in currentScene's lines.
        e.run("/quest.s", "C0", "B1");
        e.playUntilControl();
        tab(e, 3);
        e.waitForScreen(20);
        assertEquals("剧情任务", ((String[]) Emulator.of(e.game("commandMenu"), "items"))[0]);
        String[] text = (String[]) Emulator.of(e.game("currentScene"), "lines");
        assertTrue(text[0].startsWith("替村长"));
    }
}
