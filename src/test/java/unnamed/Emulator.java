package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs com.GameMidlet in MicroEmulator the way org.microemu.app.Headless does (no
 * window, record stores in memory). The game's classes live in the MIDlet's own class loader, so
 * they are reached by reflection.
 */
class Emulator extends Common {

    /**
     * Written by notifyDestroyed on the game's side and polled by restart; volatile so the poll
     * sees the change.
     */
    volatile boolean destroyed;
    ClassLoader loader;

    Emulator() {
        super(new Context());
        // "--rms memory" keeps the record stores in memory rather than on disk.
        initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "com.GameMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    @Override
    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
        // The MIDlet's loader is kept, so type() can still reach the game's classes after the game
        // has quit.
        loader = context.getMIDlet().getClass().getClassLoader();
        super.notifyDestroyed(context);
    }

    /** The test's own splash texts; the stored checks are made to agree with them. */
    static final String[] SPLASH_TEXTS = {"t0", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9",
            "t10", "t11", "t12", "t13", "t14", "t15", "t16", "t17", "t18", "t19"};

    MIDlet midlet;

    /**
     * Starts the game where the splash hands over: GameCanvas in the state the splash phase leaves
     * (authLevel 1, checkOffset at endTime, the splash texts and the stored checks agreeing with
     * them), then GameMidlet.initialize() and restartGame(), as initMidlet calls them.
     */
    static Emulator behindProtection() throws Exception {
        Emulator e = new Emulator();
        e.boot();
        return e;
    }

    /**
     * MIDP codes of the number keys 2, 8, 4 and 6 for directions and 5 for fire (the character
     * codes of '2' to '8'); -6 and -7 are the soft keys.
     */
    static final int KEY_UP = 50, KEY_DOWN = 56, KEY_LEFT = 52, KEY_RIGHT = 54, KEY_FIRE = 53;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Behind the protection, music off, title, new game, through the intro, to the village in the player's hands. */
    static Emulator onTheMap() throws Exception {
        Emulator e = behindProtection();
        // Music prompt, right soft key for no music, the title, two fires for a new game, screen
        // 2, then the left soft key.
        e.waitForScreen(125);
        e.key(SOFT_RIGHT);
        e.waitForScreen(1);
        e.key(KEY_FIRE);
        e.key(KEY_FIRE);
        e.waitForScreen(2);
        e.key(SOFT_LEFT);
        e.playUntilControl();
        return e;
    }

    /** Lets the running script go on, closing each dialogue with fire, until the player has control. */
    void playUntilControl() throws Exception {
        waitFor("control on the map", new Condition() {
            public boolean met() throws Exception {
                // Screen 8 is a dialogue, which is closed with fire.
                if (screen() == 8) {
                    key(KEY_FIRE);
                }
                // The player has control on map screen 18 with the script in state 5.
                return screen() == 18 && script() == 5;
            }
        });
    }

    /** Boots the game again on this emulator, the same record stores, as the phone's next start. */
    void restart() throws Exception {
        Object canvas = canvas();
        // Setting stopped makes the game quit; its notifyDestroyed sets destroyed.
        field(canvas.getClass(), "stopped").set(canvas, true);
        waitFor("the game quit", new Condition() {
            public boolean met() {
                return destroyed;
            }
        });
        // Cleared before booting, so a later restart waits afresh.
        destroyed = false;
        boot();
    }

    private void boot() throws Exception {
        // createMIDletClassLoader is not public in Common, so it is called by reflection.
        MIDletClassLoader midletLoader = (MIDletClassLoader) method(Common.class, "createMIDletClassLoader").invoke(this, false);
        midletLoader.addClassURL("com.GameMidlet");
        loader = midletLoader;
        MIDletContext context = new MIDletContext();
        // The context must be set on this thread before the record store manager is started and
        // the MIDlet is made.
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = (MIDlet) type("com.GameMidlet").newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);

        Class<?> canvas = type("unnamed.GameCanvas");
        // Each stored check is set to hashString of its splash text minus endTime, so the texts,
        // offset and checks agree: a hash of 5000 gives 2952.
        long endTime = 2048;
        field(canvas, "authLevel").set(null, 1);
        field(canvas, "checkOffset").set(null, endTime);
        field(canvas, "midlet").set(null, midlet);
        field(canvas, "splashTexts").set(null, SPLASH_TEXTS.clone());
        Method hash = method(canvas, "hashString");
        for (int n : new int[] {3, 8, 9}) {
            long value = (Integer) hash.invoke(null, SPLASH_TEXTS[n]) - endTime;
            Field check = field(canvas, "checksum" + n);
            // Field.set refuses a Long for an int field, so the value is narrowed there; a long
            // field takes the Long as it is.
            if (check.getType() == int.class) {
                check.set(null, (int) value);
            } else {
                check.set(null, value);
            }
        }
        field(type("com.GameMidlet"), "startCount").set(null, 1);
        method(midlet.getClass(), "initialize").invoke(midlet);
        method(midlet.getClass(), "restartGame").invoke(midlet);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Waits, up to twenty seconds, for the condition. */
    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 20, condition);
    }

    static void waitFor(String what, int seconds, Condition condition) throws Exception {
        // The 1000L keeps the product a long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polled every 20 ms on the test's thread, so a condition that sends keys sends them on
        // each poll. A condition met on the last poll still counts.
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The game's canvas, GameMidlet.gameCanvas. */
    Object canvas() throws Exception {
        return get("com.GameMidlet", null, "gameCanvas");
    }

    /** A field of GameCanvas: the static one, or the canvas's own. */
    Object game(String name) throws Exception {
        Field f = field(type("unnamed.GameCanvas"), name);
        // For a static field the target is ignored, so null is passed.
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    int screen() throws Exception {
        return (Byte) game("screenState");
    }

    void waitForScreen(final int state) throws Exception {
        waitFor("screen " + state, new Condition() {
            public boolean met() throws Exception {
                return screen() == state;
            }
        });
    }

    /** Holds a key down for the given time, then lets it go. */
    void hold(int keyCode, long millis) throws Exception {
        Object canvas = canvas();
        method(canvas.getClass(), "keyPressed").invoke(canvas, keyCode);
        Thread.sleep(millis);
        method(canvas.getClass(), "keyReleased").invoke(canvas, keyCode);
    }

    /** BattleScreen's state: 0 gauges filling, 1 command menu, 2 target choice, 6 skill menu, 15 result. */
    int battle() throws Exception {
        return (Byte) get("unnamed.BattleScreen", null, "state");
    }

    Object battleField(String name) throws Exception {
        return field(type("unnamed.BattleScreen"), name).get(game("battle"));
    }

    /** Waits for the battle's command menu, then picks entry n: 0 attack, 1 skill, 2 auto, 3 item, 4 flee. */
    void command(int n) throws Exception {
        waitFor("the command menu", 60, new Condition() {
            public boolean met() throws Exception {
                // Battle states 14 and 16 wait for fire before the menu comes.
                if (battle() == 14 || battle() == 16) {
                    key(KEY_FIRE);
                }
                // the first battle of a new game shows a hint over the menu first
                return battle() == 1 && battleField("commandMenu") != null
                        && (Byte) get("unnamed.GameConstants", null, "battleHint") == 0;
            }
        });
        // Keys sent before the menu has opened would be lost.
        waitOpen(battleField("commandMenu"));
        for (int i = 0; i < n; i++) {
            // Each right press moves one entry along the menu.
            key(KEY_RIGHT);
        }
        key(KEY_FIRE);
    }

    /** The hero at 1 HP against the bandit chief (row 17): one attack, then the defeat menu, open. */
    void loseABattle() throws Exception {
        ((int[]) game("heroHp"))[0] = 1;
        run("/boss.s", "\u001417,-1,0,0,,0,0,0,0,0,0,0");
        waitForScreen(15);
        command(0);
        waitForScreen(116);
        // Screen 116 is the defeat menu.
        waitOpen(game("closeButton"));
    }

    /** In the bag (22): the first usable item, used on the party's member number hero. */
    void useFirstBagItem(int hero) throws Exception {
        // Screen 22 is the bag; screen 21, reached below, is the item menu where the party member
        // is chosen.
        waitForScreen(22);
        waitOpen(game("bagMenu"));
        key(KEY_FIRE);
        waitForScreen(21);
        waitOpen(game("itemMenu"));
        // Each down press moves one member along the party's order.
        for (int i = 0; i < hero; i++) {
            key(KEY_DOWN);
        }
        key(KEY_FIRE);
    }

    /** Random battles until one starts: walks left and right on the map. */
    void meetEnemies() throws Exception {
        waitFor("a random battle", 60, new Condition() {
            int direction = KEY_LEFT;

            public boolean met() throws Exception {
                if (screen() == 18) {
                    // Each hold lasts 500 ms, and the direction alternates, so the player stays
                    // near the spot.
                    hold(direction, 500);
                    direction = direction == KEY_LEFT ? KEY_RIGHT : KEY_LEFT;
                }
                return screen() == 15;
            }
        });
    }

    /** Attacks, each turn the first living enemy, until the battle is over and the map is back. */
    void attackUntilWon() throws Exception {
        waitFor("the battle won", 120, new Condition() {
            public boolean met() throws Exception {
                int state = battle();
                // States 14 and 16 wait for fire; in state 2, fire takes the highlighted target.
                if (screen() == 15 && (state == 14 || state == 16 || state == 2)) {
                    key(KEY_FIRE);
                } else if (screen() == 15 && state == 1 && battleField("commandMenu") != null) {
                    // Fire on the menu's first entry, attack.
                    waitOpen(battleField("commandMenu"));
                    key(KEY_FIRE);
                }
                return screen() == 18 && !(Boolean) game("inBattle");
            }
        });
    }

    /** Waits until the list (an ItemList) has opened far enough to take keys. */
    static void waitOpen(final Object list) throws Exception {
        waitFor("the list open", new Condition() {
            public boolean met() throws Exception {
                // The list takes keys once animTick is above 5.
                return (Integer) of(list, "animTick") > 5;
            }
        });
    }

    /** Holds a direction key until the player has moved the given number of steps. */
    void walk(int keyCode, final int steps) throws Exception {
        final Object player = game("player");
        Object canvas = canvas();
        method(canvas.getClass(), "keyPressed").invoke(canvas, keyCode);
        waitFor(steps + " steps", new Condition() {
            int moved;
            // The start position is taken when the condition is made, before the first poll.
            int x = (Integer) of(player, "x"), y = (Integer) of(player, "y");

            public boolean met() throws Exception {
                int nx = (Integer) of(player, "x"), ny = (Integer) of(player, "y");
                // Any change between two polls counts as one step, however far the player moved.
                if (nx != x || ny != y) {
                    moved++;
                    x = nx;
                    y = ny;
                }
                return moved >= steps;
            }
        });
        method(canvas.getClass(), "keyReleased").invoke(canvas, keyCode);
    }

    int[] playerAt() throws Exception {
        Object player = game("player");
        return new int[] {(Integer) of(player, "x"), (Integer) of(player, "y")};
    }

    /** A tap on the canvas: pressed, taken by the game, released a frame or two later. */
    void tap(int x, int y) throws Exception {
        final Object canvas = canvas();
        final Field pending = field(canvas.getClass(), "pointerPending");
        final Field ready = field(canvas.getClass(), "commandReady");
        method(canvas.getClass(), "pointerPressed").invoke(canvas, x, y);
        waitFor("the tap taken", new Condition() {
            public boolean met() throws Exception {
                // The tap counts as taken once pointerPending and commandReady are both clear.
                return !pending.getBoolean(canvas) && !ready.getBoolean(null);
            }
        });
        // The press is held for 200 ms before release.
        Thread.sleep(200);
        method(canvas.getClass(), "pointerReleased").invoke(canvas, x, y);
    }

    /** A field of one of the game's objects. */
    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /** ScriptRunner's state: 3 running, 4 waiting, 5 the player has control. */
    int script() throws Exception {
        return (Integer) get("unnamed.ScriptRunner", null, "state");
    }

    int var(String name) throws Exception {
        return (Integer) method(type("unnamed.ScriptRunner"), "getVar").invoke(null, name);
    }

    /**
     * Puts a script of the test's own into the map pack, one command a string in the engine's
     * encoding, and starts it as the game starts a script.
     */
    void run(String name, String... lines) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (String line : lines) {
            // writeUTF puts a two-byte length before each line.
            out.writeUTF(line);
        }
        Object pack = get("unnamed.ScriptRunner", null, "loadedPack");
        @SuppressWarnings("unchecked")
        java.util.Hashtable<String, byte[]> entries = (java.util.Hashtable<String, byte[]>) field(pack.getClass(), "entries").get(pack);
        // Replaces any entry of the same name.
        entries.put(name, bytes.toByteArray());
        Object runner = game("data");
        method(runner.getClass(), "runScript").invoke(runner, pack, name);
    }

    /** A key press and release on the canvas, as the display hands them in; waits until the game took it. */
    void key(int keyCode) throws Exception {
        final Object canvas = canvas();
        final Field ready = field(canvas.getClass(), "commandReady");
        waitFor("the game ready for a key", new Condition() {
            public boolean met() throws Exception {
                // A key pressed while the game is busy, animating or holding an untaken command
                // would be lost.
                return !ready.getBoolean(null) && !field(canvas.getClass(), "busy").getBoolean(null)
                        && field(canvas.getClass(), "animStep").getByte(canvas) >= 5;
            }
        });
        method(canvas.getClass(), "keyPressed").invoke(canvas, keyCode);
        waitFor("the key taken", new Condition() {
            public boolean met() throws Exception {
                // Released only after the game has taken the press and cleared commandReady.
                return !ready.getBoolean(null);
            }
        });
        method(canvas.getClass(), "keyReleased").invoke(canvas, keyCode);
    }

    Class<?> type(String name) throws Exception {
        // The class comes through the MIDlet's loader. A class of the same name from the test's
        // own loader would be a separate copy, whose static fields the game never reads.
        return Class.forName(name, true, loader);
    }

    /** A field of the class, static or of the given object, whatever its access. */
    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that very class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String className, Object target, String name) throws Exception {
        return field(type(className), name).get(target);
    }

    static Method method(Class<?> type, String name) {
        // Overloads are not told apart: the first declared method of that name is returned.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The same context Headless gives the emulator. */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent display = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            // Resolved through the current MIDlet's class, so resources come from its loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Every platform request is refused.
            return false;
        }
    }
}
