package unnamed;

import com.GameMidlet;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: one key handler dispatches on screenState, and each screen owns its own menus,
 * which are nulled when the screen is left so their images can be collected.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private boolean autoScroll;
    static byte mode;

    public static byte screenState;
    private int actionKeyLow;
    private int actionKeyHigh;

    static final Font font;
    static final int fontHeight;
    static final int lineHeight;

    Dialog currentScene;
    public static MidiPlayer engine;            //音乐引擎
    ObjectList overlays;
    byte animStep;
    byte nextScreen;
    private byte mapIndex;
    Image backImage;
    Image backgroundImage2;
    Image costBar;
    static int offsetX;
    static int panelWidth;
    static int offsetY;

    private int pageIndex;
    int curIndex;
    int cursorY2;
    static int hoverTicks;

    int charsShown;

    int count;
    private int pageIndex2;
    int menuX;
    int menuY;
    int screenWidth;
    int anchorY;
    int cellStartX;
    int cellStartY;
    int cellSize;

    boolean dragging;

    boolean canUseItem;
    boolean promptVisible;

    boolean paused;
    private boolean stopped;
    private boolean inMenu;

    boolean isNewGame;
    boolean lastFlag;

    static boolean canDrag;
    private static boolean commandReady;

    String pendingMessage;
    String actionName;
    String[] listItems;
    private String[] creditLines;

    static String[] messageLines;
    static String[] lines;

    private String[][] mapNames;

    private byte itemKind;
    private byte equipHead;
    byte difficulty;
    byte armorSlot;
    private byte defense;
    private byte attack;
    private byte armor;
    private byte accSlot1;
    private byte accSlot2;
    private byte extraSlot1;
    private byte battleState;
    private byte exitState;

    private byte[] optionIds;//物品选择对应数组

    byte dataSize;
    private boolean pausedFlag;

    static byte mode2;
    Image armImage;
    static Image[] digitImages;
    static Image speakerImage;
    static Image arrowDownImage;
    static Image armfImage;

    int cameraX;
    private Image arrowImage3;
    TileMap map;            //地图控制
    static Actor player;
    static ObjectList items;

    private static boolean keyFire;
    private static boolean keyDown;
    private static boolean keyDown2;
    private static boolean keyRight;

    static boolean busy;

    String hoverKey;
    static Random random;

    static String[] skillNames;
    static int[] unitLevel;
    static int[] attackValues;
    static int[] attackMax;
    static int[] currentMp;

    static int maxLevel;

    int gold;

    int selectedIndex;            //选择索引

    private boolean showingArrow;


    private ItemList menuPanel;
    private ItemList commandMenu;
    ItemList itemMenu;
    private ItemList backButton;
    private ItemList infoPanel;
    private ItemList menuPanel2;
    private ItemList nameMenu;
    private ItemList cancelButton;
    private ItemList equipMenu2;
    ItemList bagMenu;
    private ItemList itemMenu2;
    private ItemList nextButton;
    private ItemList actionMenu;
    ItemList closeButton;
    private ItemList confirmMenu;
    private ItemList saveMenu;
    private ItemList equipChoice;
    private ItemList equipSelectMenu;

    ScriptRunner data;

    BattleScreen battle;            //战斗逻辑控制
    ItemMenu hud;

    /**
     * Key handler for every screen. It does nothing while busy is set. Key codes 100000 to 100006
     * are handled next to the number keys: 100000 to 100003 pair with 2, 8, 4 and 6, 100004 and
     * 100005 with 5, and 100006 acts as back or cancel. -11 is also taken as back on several
     * screens.
     */
    final synchronized void handleKey(int keyCode) {
        if (busy) return;
        // The star key forces a garbage collection on every screen before normal dispatch.
        if (keyCode == Canvas.KEY_STAR) System.gc();

        switch (screenState) {
            case 1:
                // The first key on the title screen only shows the arrow, and only once
                // commandReady is set. That key press is consumed and does not move the selection.
                if (!showingArrow) {
                    if (commandReady) {
                        showingArrow = true;
                        animStep = 0;
                    }
                    return;
                }

                // entry 5 is skipped when moving through the title menu
                if (keyCode == 100002 || keyCode == KEY_NUM4) {
                    // Moving left from 0 wraps to 6. Moving left onto 5 lands on 4 instead.
                    pageIndex2--;
                    if (pageIndex2 < 0) {
                        pageIndex2 = 6;
                    } else if (pageIndex2 == 5) {
                        pageIndex2 = 4;
                    }
                    animStep = 0;
                } else if (keyCode == 100003 || keyCode == KEY_NUM6) {
                    // Moving right from 6 wraps to 0. Moving right onto 5 lands on 6 instead, so
                    // entry 5 is never reached from these keys.
                    pageIndex2++;
                    if (pageIndex2 > 6) {
                        pageIndex2 = 0;
                    } else if (pageIndex2 == 5) {
                        pageIndex2 = 6;
                    }
                    animStep = 0;
                }

                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        switch (pageIndex2) {
                            case 0:
                                currentScene = null;
                                handleMenuAction(false, 0);
                                break;
                            case 1:
                                showPaddedNameMenu();
                                break;
                            case 2:
                            case 4:
                                // Entries 2 and 4 share the page setup. Only the wrapped text
                                // differs, and both are wrapped to the screen width less curIndex.
                                if (pageIndex2 == 2) {
                                    creditLines = GameCanvas.wrapText(" \n\n\u8fdc\u53e4\u65f6\u4ee3\uff0c\u5929\u4e0b\u5927\u4e71\uff0c\u70fd\u706b\u56db\u8d77\uff0c\u6b8b\u66b4\u597d\u6218\u7684\u86a9\u5c24\u4e0e\u9ec4\u5e1d\u5728\u6dbf\u9e7f\u5c55\u5f00\u6fc0\u6218\uff0c\u7ed3\u679c\u9ec4\u5e1d\u80dc\u5c11\u8d25\u591a\uff0c\u773c\u770b\u5929\u4e0b\u5c06\u843d\u5165\u9b54\u624b\uff0c\u5fc3\u4e2d\u5f88\u662f\u7126\u8651\u4e0d\u5b89\uff0c\u5728\u5076\u7136\u7684\u4e00\u5929\uff0c\u9ec4\u5e1d\u82e6\u82e6\u601d\u7d22\u6253\u8d25\u86a9\u5c24\u7684\u65b9\u6cd5\uff0c\u4e0d\u77e5\u4e0d\u89c9\u660f\u7136\u7761\u53bb\uff0c\u68a6\u89c1\u4e5d\u5929\u7384\u5973\u4ea4\u7ed9\u4ed6\u4e00\u5f20\u5730\u56fe\uff0c\u6307\u5f15\u9ec4\u5e1d\u524d\u5f80\u7d22\u53d6\u795e\u754c\u5b9d\u7269\uff0d\u964d\u9b54\u94e0\uff0c\u9ec4\u5e1d\u9192\u540e\u53d1\u73b0\u624b\u4e2d\u679c\u771f\u6709-\u4e5d\u5929\u6cd5\u56fe\uff0c\u4fbf\u6d3e\u624b\u4e0b[\u9b42]\u4e4b\u7ec4\u7ec7\u524d\u5f80\u5bfb\u627e\uff0c\u4e8e\u662f[\u9b42]\u4e4b\u7ec4\u7ec7\u4fbf\u79d8\u5bc6\u7684\u5411\u964d\u9b54\u94e0\u6240\u5728\u4e4b\u5730\u661f\u8c1b\u6751\u524d\u8fdb\uff0c\u4e0d\u6599\u8fd9\u4e00\u6d88\u606f\u5374\u88ab\u86a9\u5c24\u5f97\u77e5\uff0c\u5e76\u6d3e\u624b\u4e0b\u5927\u5c06\u524d\u5f80\u963b\u6b62\uff0c\uff3b\u9b42\uff3d\u4e4b\u7ec4\u7ec7\u4ece\u6b64\u5931\u53bb\u8e2a\u5f71\u3002\n\n\u4e00\u540d\u8eab\u4efd\u60ac\u6b8a\u7684\u5c11\u5e74\uff0c\u91cd\u4f24\u660f\u8ff7\uff0c\u4e00\u5e74\u524d\u5728\u5de7\u7f18\u4e4b\u4e0b\u88ab\u661f\u8c1b\u6751\u6751\u957f\u6240\u6551\uff0c\u6076\u68a6\u4f34\u968f\u7740\u4ed6\u5ea6\u8fc7\u4e86\u90a3\u75c5\u9b54\u7f20\u8eab\u7684\u5c81\u6708\uff0c\u6bcf\u665a\u53d7\u5c3d\u4e86\u5b83\u7684\u6298\u78e8\uff0c\u8eab\u5fc3\u75b2\u60eb\u7684\u4ed6\u671f\u76fc\u7740\u6709\u4e00\u5929\u80fd\u591f\u6062\u590d\u8bb0\u5fc6\uff0c\u5728\u8fd9\u79cd\u5bc2\u5bde\u5b64\u72ec\u7684\u65e5\u5b50\u4e4b\u4e0b\uff0c\u7a81\u7136\u6751\u5b50\u53d1\u751f\u4e86\u8ba9\u4eba\u610f\u60f3\u4e0d\u5230\u7684\u4e8b\u60c5\uff0c\u6545\u4e8b\u7531\u6b64\u5c55\u5f00......\n\n\n\u64cd\u4f5c\u6307\u5357\n2\u952e\u6216\u4e0a: \u4e0a\u8fb9\u79fb\u52a8\n4\u952e\u6216\u5de6: \u5de6\u8fb9\u79fb\u52a8\n6\u952e\u6216\u53f3: \u53f3\u8fb9\u79fb\u52a8\n8\u952e\u6216\u4e0b: \u4e0b\u8fb9\u79fb\u52a8\n5\u952e\u6216\u4e2d\u952e: \u5bf9\u8bdd/\u786e\u5b9a\n\u5de6\u8f6f\u952e: \u83dc\u5355\n\u53f3\u8f6f\u952e: \u4ed9\u5e97\n\u672c\u6e38\u620f\u652f\u6301\u89e6\u6478\uff0c\u70b9\u51fb\u5c4f\u5e55\u5bf9\u5e94\u9009\u9879\u9009\u62e9\u3002\n", GameConstants.screenWidth - curIndex);
                                } else {
                                    creditLines = GameCanvas.wrapText(" \n示例游戏出品\n样例科技运营\n客服电话: 01234567\n客服QQ: 10000000\n客服邮箱: service@mail.example\n制作团队: 示例游戏组\n游戏策划: 张三\n关卡制作: 张三\n程序: 李四\n美工: 王五,赵六", GameConstants.screenWidth - curIndex);
                                }
                                // The text page always starts at its first page. It is shown by
                                // screenState 36.
                                pageIndex = 0;
                                inMenu = false;
                                pausedFlag = true;
                                screenState = 36;
                                break;
                            case 3:
                                restoreState();
                                break;
                            case 5:
                                // Any exception from the platform request is swallowed, so a
                                // failure leaves the title screen unchanged.
                                try {
                                    ((MIDlet) GameMidlet.instance).platformRequest("more_game_url.flag");
                                } catch (Exception ignored) {
                                }
                                break;
                            case 6:
                                // Setting stopped returns without the break, so nothing else on
                                // this screen runs for this key.
                                stopped = true;
                                return;
                            default:
                                return;
                        }
                        break;
                    case 100006:
                        screenState = 1;
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                onCancelKey(keyCode);
                break;
            case 7:
                handleSubMenuKey(keyCode);
                break;
            case 8:
                // Dialog screen: only action keys are handled. The first press reveals the prompt.
                // Later presses advance two lines at a time.
                if (!isActionKey(keyCode)) return;
                if (!promptVisible) {
                    promptVisible = true;
                    return;
                }
                // While more than two lines remain after cellStartY, advance by two lines and
                // restart the character reveal from 0.
                if (cellStartY < lines.length - 2) {
                    promptVisible = false;
                    cellStartY += 2;
                    charsShown = 0;
                    return;
                }
                // At the last page, cellSize 0 or 2 pauses. Any other value returns to the map
                // screen (18) with script state 3, and the speaker image is released.
                if ((cellSize == 0) || (cellSize == 2)) {
                    paused = true;
                } else {
                    mode = 8;
                    ScriptRunner.setState(3);
                    screenState = 18;
                    speakerImage = null;
                    System.gc();
                }
                break;
            case 10:
                if (isActionKey(keyCode)) {
                    // The return happens only once anchorY has reached 0 or below. Earlier presses
                    // are ignored.
                    if (anchorY <= 0) {
                        returnToPreviousScreen();
                    }
                }
                break;
            case 12:
                handleTechniqueKey(keyCode);
                break;
            case 14:
                if (backButton != null) this.backButton.handleKey(keyCode);
                // backButton can be null, but back still releases images and returns to the result
                // menu.
                if ((keyCode == 100006) || (keyCode == -11)) {
                    this.releaseImages();
                    this.backButton = null;
                    System.gc();
                    showResultMenu();
                    return;
                }
                break;
            case 15:
                battle.onKey(keyCode);
                break;
            case 18:
                switch (keyCode) {
                    case KEY_NUM0:
                        // The auto-scroll toggle only works when equipHead is at least 1.
                        // Otherwise the not-opened text is shown with no timeout.
                        if (equipHead < 1) {
                            data.showMessage(GameConstants.notOpenedText, 0, false);
                        } else if (!autoScroll) {
                            autoScroll = true;
                            data.showMessage(GameConstants.enableHintText, 1000, false);
                        } else {
                            autoScroll = false;
                            data.showMessage(GameConstants.disableHintText, 1000, false);
                        }
                        break;
                    case KEY_NUM2:
                    case 100000:
                        // Movement flags are set only in script state 5, so input is ignored while
                        // a script is running.
                        if (ScriptRunner.state == 5) {
                            keyFire = true;
                            canDrag = true;
                        }
                        break;
                    case KEY_NUM4:
                    case 100002:
                        if (ScriptRunner.state == 5) {
                            keyDown2 = true;
                            canDrag = true;
                        }
                        break;
                    case KEY_NUM5:
                    case 100004:
                        if (ScriptRunner.state == 5) {
                            // These variables are exported before running the script, so the
                            // script sees the current facing, gold and level of unit 0.
                            ScriptRunner.setVar("roleWay", player.facing);
                            ScriptRunner.setVar("money", gold);
                            ScriptRunner.setVar("level", unitLevel[0]);
                            // An actor under hoverKey takes priority over the tile script. The
                            // actor's script runs only when its name is non-null.
                            if (ScriptRunner.findActor(hoverKey) != null) {
                                if (ScriptRunner.findActor(hoverKey).name != null) {
                                    data.runScript(ScriptRunner.loadedScript, ScriptRunner.findActor(hoverKey).name);
                                    ScriptRunner.setState(3);
                                }
                            } else {
                                // script bound to the tile in front of the player
                                StringBuffer buf = new StringBuffer("/hide");
                                // The script name is built from the tile of the player's sprite
                                // centre. For example, x 40 with frame width 16 on 16-pixel tiles
                                // gives (40+8)/16 = 3. The column and row digits are joined with
                                // no separator, so (1,23) and (12,3) both give "/hide123.s".
                                buf.append((player.x + player.animation.frameWidth / 2) / map.tileWidth);
                                buf.append((player.y + player.animation.frameHeight / 2) / map.tileHeight);
                                buf.append(".s");
                                // The script state changes to 3 only when runScript returns true.
                                if (data.runScript(ScriptRunner.loadedScript, buf.toString())) {
                                    ScriptRunner.setState(3);
                                }
                            }
                        }
                        break;
                    case KEY_NUM6:
                    case 100003:
                        if (ScriptRunner.state == 5) {
                            keyRight = true;
                            canDrag = true;
                        }
                        break;
                    case KEY_NUM8:
                    case 100001:
                        if (ScriptRunner.state == 5) {
                            keyDown = true;
                            canDrag = true;
                        }
                        break;
                    case 100005:
                        this.mapIndex = (byte) 0;
                        this.showResultMenu();
                        break;
                    // mode records that the game menu was opened from the map screen.
                    case 100006:
                        openGameMenu();
                        mode = 18;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                handleEquipKey(keyCode);
                break;
            case 20:
                if (commandMenu != null) this.commandMenu.handleKey(keyCode);
                if ((keyCode == 100006) || (keyCode == -11)) {
                    this.releaseImages();
                    this.commandMenu = null;
                    System.gc();
                    showResultMenu();
                    return;
                }
                break;
            case 21:
                this.itemMenu.handleKey(keyCode);
                if ((keyCode == 100006) || (keyCode == -11)) {
                    this.bagMenu.focus();
                    if (this.itemMenu != null) {
                        this.itemMenu = null;
                    }
                    this.screenState = 22;
                }
                break;
            case 22:
                handleBagKey(keyCode);
                break;
            case 33:
                switch (keyCode) {
                    case -11:
                    case 100005:
                    case 100006:
                        // Closing settings: mode 0 reloads resources. Any other mode becomes the
                        // screen again, and mode 14 also refocuses backButton.
                        if (mode == 0) {
                            reloadResources();
                        } else if ((screenState = mode) == 14) {
                            arrowImage3 = null;
                            backButton.focus();
                        }
                        break;
                    case KEY_NUM2:
                    case KEY_NUM6:
                    case 100000:
                    case 100003:
                        // volume up in steps of 10, wrapping from 100 to off
                        if (mode2 < 100) {
                            if ((mode2 += 10) > 100) {
                                mode2 = 100;
                            }
                            // After adding 10 the volume is always above 0, so the else branch
                            // here is never taken.
                            if (mode2 > 0) {
                                if (engine == null) {
                                    initMusic();
                                }
                                engine.setVolume(mode2);
                            } else {
                                // The engine is used here without a null check.
                                engine.stop();
                                engine.setVolume(mode2);
                                engine.start();
                            }
                        } else {
                            mode2 = 0;
                            // This relies on engine being non-null when the volume is at 100.
                            engine.close();
                            engine = null;
                        }
                        onVolumeChanged();
                        break;
                    case KEY_NUM4:
                    case KEY_NUM8:
                    case 100001:
                    case 100002:
                        // volume down in steps of 10, wrapping from off to 100
                        if (mode2 > 0) {
                            if ((mode2 -= 10) < 0) {
                                mode2 = 0;
                            }
                            if (mode2 > 0) {
                                if (engine == null) {
                                    initMusic();
                                }
                                engine.setVolume(mode2);
                            } else {
                                engine.close();
                                engine = null;
                            }
                        } else {
                            mode2 = 100;
                            if (engine == null) {
                                initMusic();
                            }
                            engine.setVolume(mode2);
                        }
                        onVolumeChanged();
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                this.nameMenu.handleKey(keyCode);
                switch (keyCode) {
                    case -11:
                    case 100006:
                        if (backButton != null) {
                            backButton.focus();
                        }
                        screenState = mode;
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                this.cancelButton.handleKey(keyCode);
                switch (keyCode) {
                    case -11:
                    case 100006:
                        if (backButton != null) {
                            backButton.focus();
                        }
                        screenState = mode;
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                handleCreditsKey(keyCode);
                break;
            case 106:
                this.menuPanel.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        // The selection must be read before menuPanel is nulled. It is passed to
                        // the pending script as the "right" variable.
                        int i = this.menuPanel.getSelected();
                        this.menuPanel = null;
                        this.screenState = 18;
                        ScriptRunner.setVar("right", i);
                        this.data.runScript(ScriptRunner.loadedScript, this.pendingMessage);
                        break;
                    case 100006:
                        this.menuPanel = null;
                        this.screenState = 18;
                        break;
                }
                break;
            case 107:
                ((ItemList) null).handleKey(keyCode);
                if (keyCode == 100006) {
                    this.menuPanel2 = null;
                    this.screenState = 18;
                }
                break;
            case 108:
                ((ItemList) null).handleKey(keyCode);
                if (keyCode == 100006) {
                    this.infoPanel = null;
                    this.screenState = 18;
                }
                break;
            case 109:
                // While 109 is active, hud.mainMenu must be non-null. Back drops it and returns to
                // the map screen.
                this.hud.mainMenu.handleKey(keyCode);
                if (keyCode == 100006) {
                    this.hud.mainMenu = null;
                    this.screenState = 18;
                }
                break;
            case 110:
                boolean flag = true;
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        // The screen is switched to 124 before the loop below, so it shows while
                        // the sends block.
                        this.screenState = 124;
                        // keep sending until the item is bought or a send fails
                        switch (this.dataSize) {
                            case 0:
                                // Each purchase case is the same. Sends repeat while they succeed
                                // and the flag byte is below 1. The flag byte caps at 1, so one
                                // success ends the loop. A failed send also ends it, and the
                                // result goes to handleMenuAction.
                                while ((flag) && (this.equipHead < 1)) {
                                    // mapNames has an entry for each cacheBuffer value. Column 0
                                    // and column 1 are passed as the first and third sendSms
                                    // arguments.
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.equipHead = ((byte) (this.equipHead < 1 ? (byte) this.equipHead + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 1:
                                while ((flag) && (this.difficulty < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.difficulty = ((byte) (this.difficulty < 1 ? (byte) this.difficulty + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 2:
                                while ((flag) && (this.armorSlot < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.armorSlot = ((byte) (this.armorSlot < 1 ? (byte) this.armorSlot + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 3:
                                while ((flag) && (this.defense < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.defense = ((byte) (this.defense < 1 ? (byte) this.defense + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 4:
                                while ((flag) && (this.attack < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.attack = ((byte) (this.attack < 1 ? (byte) this.attack + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 5:
                                while ((flag) && (this.armor < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.armor = ((byte) (this.armor < 1 ? (byte) this.armor + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 6:
                                while ((flag) && (this.accSlot1 < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.accSlot1 = ((byte) (this.accSlot1 < 1 ? (byte) this.accSlot1 + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 7:
                                while ((flag) && (this.accSlot2 < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.accSlot2 = ((byte) (this.accSlot2 < 1 ? (byte) this.accSlot2 + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 8:
                                while ((flag) && (this.extraSlot1 < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.extraSlot1 = ((byte) (this.extraSlot1 < 1 ? (byte) this.extraSlot1 + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 9:
                                while ((flag) && (this.battleState < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.battleState = ((byte) (this.battleState < 1 ? (byte) this.battleState + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                            case 10:
                                while ((flag) && (this.exitState < 1)) {
                                    flag = Util.sendSms(mapNames[GameConstants.cacheBuffer[this.dataSize]][0], "", mapNames[GameConstants.cacheBuffer[this.dataSize]][1]);
                                    if (flag) {
                                        this.exitState = ((byte) (this.exitState < 1 ? (byte) this.exitState + 1 : 1));
                                    }
                                }
                                this.handleMenuAction(flag, this.dataSize);
                                break;
                        }
                        break;
                    case 100006:
                        switch (this.dataSize) {
                            // Back goes to a different screen for some purchases: 8 goes to 116, 9
                            // to 113, 10 to 123, and every other value to 115.
                            case 8:
                                this.screenState = 116;
                                break;
                            case 9:
                                this.screenState = 113;
                                break;
                            case 10:
                                this.screenState = 123;
                                break;
                            default:
                                this.screenState = 115;
                        }
                        break;
                }
                break;
            case 111:
                this.hud.detailMenu.handleKey(keyCode);
                if (keyCode == 100006) {
                    this.hud.detailMenu = null;
                    // Closing the detail menu returns focus to the sub menu. Closing the sub menu
                    // releases the images and digitImages[0], then returns to hud.mainMenu.
                    this.hud.subMenu.focus();
                    this.screenState = 112;
                }
                break;
            case 112:
                this.hud.subMenu.handleKey(keyCode);
                if (keyCode == 100006) {
                    this.hud.subMenu = null;

                    this.armImage = null;
                    this.backgroundImage2 = null;
                    this.backImage = null;
                    this.costBar = null;
                    digitImages[0] = null;
                    this.hud.mainMenu.focus();
                    this.screenState = 109;
                }
                break;
            case 113:
                saveMenu.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        int i = saveMenu.getSelected();
                        // Option 0 asks for confirmation with page kind 9. Option 1 only shows a
                        // description. Any other option drops the menu and returns to battle (15).
                        if (i == 0) {
                            showTextPage(9, GameConstants.confirmKillAllText);
                            return;
                        }
                        if (i == 1) {
                            data.showMessage("即时消灭所有敌人。", 0, false);
                            return;
                        }
                        saveMenu = null;
                        screenState = 15;
                        return;
                }
                break;
            case 114:
                this.nextButton.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        this.itemKind = ((byte) this.nextButton.getSelected());
                        // The list position is mapped through optionIds to the item kind.
                        this.itemKind = this.optionIds[this.itemKind];
                        switch (this.itemKind) {
                            case 0:
                                // Kind 0 that is already owned toggles auto-scroll by re-entering
                                // handleKey with key 0 on the map screen. If it is not owned, it
                                // falls through to the purchase menu.
                                if (this.equipHead >= 1) {
                                    this.nextButton = null;
                                    this.optionIds = null;
                                    this.screenState = 18;
                                    handleKey(KEY_NUM0);
                                    return;
                                }
                            default:
                                this.buildActionMenu();
                                return;
                        }
                    case 100006:
                        this.nextButton = null;
                        this.optionIds = null;
                        this.screenState = 18;
                        break;
                }
                break;
            case 115:
                this.actionMenu.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        switch (this.actionMenu.getSelected()) {
                            case 0:
                                // Kind 7 is refused when any party member has reached maxLevel.
                                // The message names the first such member.
                                if (itemKind == 7) {
                                    int j = items.size();
                                    String lastMessage = null;
                                    int i;
                                    for (i = 0; i < j; ++i) {
                                        Actor actor = (Actor) items.get(i);
                                        if (unitLevel[actor.typeId] >= maxLevel) {
                                            lastMessage = actor.imageName;
                                            break;
                                        }
                                    }
                                    if (i < j) {
                                        data.showMessage(new StringBuffer()
                                                .append("不能再升级了.")
                                                .append(lastMessage).append("已达最高等级").toString(), 0, false);
                                        break;
                                    }
                                    showTextPage(itemKind, GameConstants.confirmLevelUpText);
                                } else {
                                    switch (this.itemKind) {
                                        case 0:
                                            showTextPage(itemKind, GameConstants.confirmNoEncounterText);
                                            break;
                                        case 1:
                                            showTextPage(itemKind, GameConstants.confirmDoubleMoneyText);
                                            break;
                                        case 2:
                                            showTextPage(itemKind, GameConstants.confirmDoubleExpText);
                                            break;
                                        case 3:
                                            showTextPage(itemKind, GameConstants.confirmGodGearText);
                                            break;
                                        case 4:
                                            showTextPage(itemKind, GameConstants.confirmBlueGearText);
                                            break;
                                        case 5:
                                            showTextPage(itemKind, GameConstants.confirmForestGearText);
                                            break;
                                        case 6:
                                            showTextPage(itemKind, GameConstants.exchangeSilverText);
                                    }
                                }
                                return;
                            case 1:
                                // Option 1 is a description only when the menu has more than two
                                // entries. Otherwise it acts as back.
                                if (this.actionMenu.items.length > 2) {
                                    data.showMessage("已发送短信" + getEquipSlot(this.itemKind) + "条", 0, false);
                                } else {
                                    this.actionMenu = null;
                                    this.nextButton.focus();
                                    this.screenState = 114;
                                }
                                return;
                            case 2:
                                // Option 2 falls into default and returns, so break is not needed.
                                this.actionMenu = null;
                                this.nextButton.focus();
                                this.screenState = 114;
                            default:
                                return;
                        }
                    case 100006:
                        this.actionMenu = null;
                        this.nextButton.focus();
                        this.screenState = 114;
                        break;
                }
                break;

            case 116:
                this.closeButton.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        switch (this.closeButton.getSelected()) {
                            case 0:
                                showTextPage(8, GameConstants.confirmReviveText);
                                break;
                            case 1:
                                // Arena mode gives up the arena: it sets right to 1, lowers the
                                // arena counter by 1 and restores HP. Outside the arena, "/end.s"
                                // is run. Both paths then leave battle for the map screen.
                                if (battle.arenaMode) {
                                    battle.arenaMode = false;
                                    ScriptRunner.setVar("right", 1);
                                    ScriptRunner.setVar("arena", ScriptRunner.getVar("arena") - 1);
                                    BattleScreen.restoreHp();
                                } else {
                                    this.data.runScript(ScriptRunner.defaultScript, "/end.s");
                                }
                                this.screenState = 18;
                                this.battle.cleanup();
                                this.closeButton = null;
                                break;
                        }
                        break;
                }
                break;
            case 119:
                ((ItemList) null).handleKey(keyCode);
                int k = ((ItemList) null).getSelected();
                switch (keyCode) {
                    case 100006:
                    case -11:
                        this.itemMenu2 = null;
                        System.gc();
                        this.battle.itemMenu.focus();
                        this.screenState = 12;
                        break;
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        // The last entry closes the menu and the second-to-last shows the skill
                        // description. Any other entry is a target index k into items.
                        if (k == ((ItemList) null).count - 1) {
                            this.itemMenu2 = null;
                            System.gc();
                            this.battle.itemMenu.focus();
                            this.screenState = 12;
                        } else if (k == ((ItemList) null).count - 2) {
                            String str = skillNames[this.battle.selectedSkill];
                            this.data.showMessage(str, 0, false);
                        } else {
                            int spell;
                            Actor monster;
                            Actor actor;
                            // Skills 6 and 12 add to one target at index k. Skill 15 adds to every
                            // member. MP is checked before anything changes, and the value is
                            // capped at attackMax.
                            if ((this.battle.selectedSkill == 6) || (this.battle.selectedSkill == 12)) {
                                // single target
                                monster = (Actor) items.get(k);
                                actor = (Actor) items.get(this.selectedIndex);
                                // The amount is the base times (100 + r)/100, where r = nextInt()
                                // % 5 lies between -4 and 4. For example, base 200 gives 192 to
                                // 208.
                                this.battle.skillAmount = (BattleScreen.skillDamage(this.battle.selectedSkill, actor.typeId) * (100 + random.nextInt() % 5) / 100);
                                spell = BattleScreen.skillRange(this.battle.selectedSkill, actor.typeId);
                                if (currentMp[actor.typeId] < spell) {
                                    this.data.showMessage("法力不足，无法使用该技能！", 1000, false);
                                    return;
                                }
                                attackValues[monster.typeId] += this.battle.skillAmount;
                                if (attackValues[monster.typeId] > attackMax[monster.typeId]) {
                                    attackValues[monster.typeId] = attackMax[monster.typeId];
                                }
                                currentMp[actor.typeId] -= spell;
                                this.data.showMessage("技能使用成功！", 1000, false);
                            } else if (this.battle.selectedSkill == 15) {
                                // whole party
                                actor = (Actor) items.get(this.selectedIndex);
                                this.battle.skillAmount = (BattleScreen.skillDamage(this.battle.selectedSkill, actor.typeId) * (100 + random.nextInt() % 5) / 100);
                                spell = BattleScreen.skillRange(this.battle.selectedSkill, actor.typeId);
                                if (currentMp[actor.typeId] < spell) {
                                    this.data.showMessage("法力不足，无法使用该技能！", 1000, false);
                                    return;
                                }
                                for (int n = 0; n < items.count; n++) {
                                    monster = (Actor) items.get(n);
                                    attackValues[monster.typeId] += this.battle.skillAmount;
                                    if (attackValues[monster.typeId] > attackMax[monster.typeId]) {
                                        attackValues[monster.typeId] = attackMax[monster.typeId];
                                    }
                                }
                                currentMp[actor.typeId] -= spell;
                                this.data.showMessage("技能使用成功！", 1000, false);
                            }
                        }
                        break;
                }
                break;
            case 120:
                this.equipChoice.handleKey(keyCode);
                // Only back or -11 closes these equipment choices and returns focus to equipMenu2
                // on screen 19.
                if ((keyCode != 100006) && (keyCode != -11)) break;
                this.equipChoice = null;
                this.equipMenu2.focus();
                this.screenState = 19;
                break;
            case 121:
                this.equipSelectMenu.handleKey(keyCode);
                if ((keyCode != 100006) && (keyCode != -11)) break;
                this.equipSelectMenu = null;
                this.equipMenu2.focus();
                this.screenState = 19;
                break;
            case 123:
                this.confirmMenu.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        switch (this.confirmMenu.getSelected()) {
                            case 0:
                                showTextPage(10, GameConstants.confirmTrainingText);
                                break;
                            case 1:
                                data.showMessage("通过训练，获取高额经验奖励", 0, false);
                                break;
                            case 2:
                                this.confirmMenu = null;
                                // Leaving training sets right to 1 for the script before returning
                                // to the map screen.
                                ScriptRunner.setVar("right", 1);
                                this.screenState = 18;
                                break;
                        }
                        break;
                }
                break;
            case 125:
                // The sound prompt accepts either the stored action keys or the soft keys.
                // Declining sets the volume to 0 and drops the engine before loading.
                if (keyCode == this.actionKeyLow || keyCode == 100005) {
                    initMusic();
                    reloadResources();
                } else if (keyCode == this.actionKeyHigh || keyCode == 100006) {
                    mode2 = 0;
                    engine = null;
                    reloadResources();
                }
                break;
            default:
                break;
        }
    }
}
