package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas implements Runnable {
    static byte mode;
    public static byte screenState;
    static final Font font;
    static final int fontHeight;
    static final int lineHeight;
    Effect currentScene;
    public static MidiPlayer engine;
    byte animStep;
    byte nextScreen;
    private byte mapIndex;
    int lives;
    Image backImage;
    Image backgroundImage2;
    static int offsetX;
    static int offsetY;
    static int panelWidth;
    static int panelHeight;
    private int pageIndex;
    int curIndex;
    int[] gridCells;
    String currentId;
    int charsShown;
    int menuY;
    int lastKey;
    int screenWidth;
    int cellStartX;
    private int[] equipSlots;
    boolean dragging;
    boolean canUseItem;
    private boolean inMenu;
    private static boolean musicOn;
    private String playerName;
    private String[] menuItemNames;
    private String[] creditLines;
    private boolean pausedFlag;
    private String[] commandNames;
    private static String[] menuNames;
    private int equipIndex;
    static ObjectList actors;
    static ObjectList items;
    static String[] itemNames;
    static String[] armTexts;
    static String[] skillNames;
    private int[] heroElements;
    private long[] heroExp;
    int gold;
    private int itemMode;
    int selectedIndex;
    static byte[][] equipIds;
    private static byte[] armFlags;
    static int[] armCosts;
    static byte[] armLevels;
    static int[] armCooldowns;
    private ItemList commandMenu;
    ItemList itemMenu;
    private ItemList backButton;
    ItemList activeMenu;
    private ItemList nameMenu;
    private ItemList cancelButton;
    private ItemList equipMenu2;
    ItemList bagMenu;
    private ItemList actionMenu;
    private ItemList confirmMenu;
    private ItemList saveMenu;
    private ItemList equipChoice;
    private ItemList equipSelectMenu;
    private ItemList hud2;
    ScriptRunner data;
    BattleScreen battle;
    ItemMenu hud;

    // type 0 confirms the selected entry, type 1 shows its description
    final void handleCommand(Object source, int type, int index) {
        switch (type) {
            case 0:
                if (source == null) {
                    if (index == 0) {
                        musicOn = true;
                    }
                    onTitleSelect(index);
                    return;
                }
                // Unreachable in practice: the check above already returns whenever source is
                // null, so onOptionSelect is never reached from here.
                if (source == null) {
                    onOptionSelect(index);
                    return;
                }
                if (source == hud.mainMenu) {
                    hud.tradeMode = index;
                    hud.showTradeList();
                    return;
                }
                if (source == hud.fetchMenu) {
                    hud.reserved = hud.fetchMenu.getSelected();
                    hud.showFetchMenu();
                    return;
                }
                if (source == hud.equipMenu) {
                    switch (index) {
                        case 0: {
                            hud.equipMenu = null;
                            screenState = 112;
                            if (hud.tradeMode == 0) {
                                // Buying checks gold before anything changes, so a rejected
                                // purchase leaves gold and stock untouched. Gold may reach exactly
                                // zero, never below.
                                if (gold - armCooldowns[hud.reserved] < 0) {
                                    data.showMessage("\u771f\u9057\u61be\uff0c\u94f6\u4e24\u4e0d\u591f\uff01", 0, false);
                                    return;
                                }
                                int category = getItemStat(armLevels[hud.reserved], 2);
                                // Stock caps per item: in hud mode 0, items whose stat 2 is 9 stop
                                // at 3 owned (count above 2 rejects), all others at 20 (count
                                // above 19 rejects); in hud mode 1 every item stops at 20.
                                if (hud.mode == 0 && (category == 9 && armCosts[armLevels[hud.reserved]] > 2
                                        || category != 9 && armCosts[armLevels[hud.reserved]] > 19)
                                        || hud.mode == 1 && armCosts[armLevels[hud.reserved]] > 19) {
                                    data.showMessage("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    return;
                                }
                                // Gold is taken first, then the item is added through
                                // data.addItem, which is expected to raise armCosts for that item.
                                gold -= armCooldowns[hud.reserved];
                                data.addItem(armLevels[hud.reserved], 1, false);
                                data.showMessage("\u83b7\u53d6\u6210\u529f\uff01", 0, false);
                                return;
                            }
                            // Selling (tradeMode other than 0) pays the price back and lowers the
                            // owned count by one without checking it is above zero.
                            gold += armCooldowns[hud.reserved];
                            // armCosts is indexed by item id and, despite its name, holds how many
                            // of that item are owned; armCooldowns holds the price per trade-list
                            // row.
                            armCosts[armLevels[hud.reserved]]--;
                            data.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            return;
                        }
                        case 1: {
                            hud.equipMenu = null;
                            hud.fetchMenu.focus();
                            screenState = 112;
                            return;
                        }
                        default:
                            return;
                    }
                }
                if (source == cancelButton) {
                    if (canStartLevel(index)) {
                        releaseImages();
                        cancelButton = null;
                        backButton = null;
                        startLevel(true, index);
                    }
                    return;
                }
                if (source == nameMenu) {
                    // The number of party members fixes which hero ids go into the three slots; -1
                    // marks an empty slot. With two members, slot 1 takes the type id of whichever
                    // of the first two actors is active.
                    if (items.size() == 1) {
                        equipSlots[0] = 0;
                        equipSlots[1] = equipSlots[2] = -1;
                    } else if (items.size() == 2) {
                        equipSlots[0] = 0;
                        equipSlots[2] = -1;
                        for (int i = 0; i < 2; i++) {
                            Actor member = (Actor) actors.get(i);
                            if (member.active) {
                                equipSlots[1] = member.typeId;
                            }
                        }
                    } else if (items.size() == 3) {
                        for (int i = 0; i < 3; i++) {
                            equipSlots[i] = i;
                        }
                    }
                    // Slots are filled before saving so the record written by saveGame carries the
                    // current party layout.
                    saveGame(index);
                    releaseImages();
                    return;
                }
                if (source == backButton) {
                    switch (index) {
                        case 0:
                            screenState = 18;
                            backButton = null;
                            releaseImages();
                            return;
                        case 1:
                            showLoadMenu();
                            return;
                        case 2:
                            showOptionsMenu();
                            return;
                        case 3:
                            showAboutPage();
                            return;
                        case 4:
                            creditLines = wrapText(" \n\n\u8fdc\u53e4\u65f6\u4ee3\uff0c\u5929\u4e0b\u5927\u4e71\uff0c\u70fd\u706b\u56db\u8d77\uff0c\u6b8b\u66b4\u597d\u6218\u7684\u86a9\u5c24\u4e0e\u9ec4\u5e1d\u5728\u6dbf\u9e7f\u5c55\u5f00\u6fc0\u6218\uff0c\u7ed3\u679c\u9ec4\u5e1d\u80dc\u5c11\u8d25\u591a\uff0c\u773c\u770b\u5929\u4e0b\u5c06\u843d\u5165\u9b54\u624b\uff0c\u5fc3\u4e2d\u5f88\u662f\u7126\u8651\u4e0d\u5b89\uff0c\u5728\u5076\u7136\u7684\u4e00\u5929\uff0c\u9ec4\u5e1d\u82e6\u82e6\u601d\u7d22\u6253\u8d25\u86a9\u5c24\u7684\u65b9\u6cd5\uff0c\u4e0d\u77e5\u4e0d\u89c9\u660f\u7136\u7761\u53bb\uff0c\u68a6\u89c1\u4e5d\u5929\u7384\u5973\u4ea4\u7ed9\u4ed6\u4e00\u5f20\u5730\u56fe\uff0c\u6307\u5f15\u9ec4\u5e1d\u524d\u5f80\u7d22\u53d6\u795e\u754c\u5b9d\u7269\uff0d\u964d\u9b54\u94e0\uff0c\u9ec4\u5e1d\u9192\u540e\u53d1\u73b0\u624b\u4e2d\u679c\u771f\u6709-\u4e5d\u5929\u6cd5\u56fe\uff0c\u4fbf\u6d3e\u624b\u4e0b[\u9b42]\u4e4b\u7ec4\u7ec7\u524d\u5f80\u5bfb\u627e\uff0c\u4e8e\u662f[\u9b42]\u4e4b\u7ec4\u7ec7\u4fbf\u79d8\u5bc6\u7684\u5411\u964d\u9b54\u94e0\u6240\u5728\u4e4b\u5730\u661f\u8c1b\u6751\u524d\u8fdb\uff0c\u4e0d\u6599\u8fd9\u4e00\u6d88\u606f\u5374\u88ab\u86a9\u5c24\u5f97\u77e5\uff0c\u5e76\u6d3e\u624b\u4e0b\u5927\u5c06\u524d\u5f80\u963b\u6b62\uff0c\uff3b\u9b42\uff3d\u4e4b\u7ec4\u7ec7\u4ece\u6b64\u5931\u53bb\u8e2a\u5f71\u3002\n\n\u4e00\u540d\u8eab\u4efd\u60ac\u6b8a\u7684\u5c11\u5e74\uff0c\u91cd\u4f24\u660f\u8ff7\uff0c\u4e00\u5e74\u524d\u5728\u5de7\u7f18\u4e4b\u4e0b\u88ab\u661f\u8c1b\u6751\u6751\u957f\u6240\u6551\uff0c\u6076\u68a6\u4f34\u968f\u7740\u4ed6\u5ea6\u8fc7\u4e86\u90a3\u75c5\u9b54\u7f20\u8eab\u7684\u5c81\u6708\uff0c\u6bcf\u665a\u53d7\u5c3d\u4e86\u5b83\u7684\u6298\u78e8\uff0c\u8eab\u5fc3\u75b2\u60eb\u7684\u4ed6\u671f\u76fc\u7740\u6709\u4e00\u5929\u80fd\u591f\u6062\u590d\u8bb0\u5fc6\uff0c\u5728\u8fd9\u79cd\u5bc2\u5bde\u5b64\u72ec\u7684\u65e5\u5b50\u4e4b\u4e0b\uff0c\u7a81\u7136\u6751\u5b50\u53d1\u751f\u4e86\u8ba9\u4eba\u610f\u60f3\u4e0d\u5230\u7684\u4e8b\u60c5\uff0c\u6545\u4e8b\u7531\u6b64\u5c55\u5f00......\n\n\n\u64cd\u4f5c\u6307\u5357\n2\u952e\u6216\u4e0a: \u4e0a\u8fb9\u79fb\u52a8\n4\u952e\u6216\u5de6: \u5de6\u8fb9\u79fb\u52a8\n6\u952e\u6216\u53f3: \u53f3\u8fb9\u79fb\u52a8\n8\u952e\u6216\u4e0b: \u4e0b\u8fb9\u79fb\u52a8\n5\u952e\u6216\u4e2d\u952e: \u5bf9\u8bdd/\u786e\u5b9a\n\u5de6\u8f6f\u952e: \u83dc\u5355\n\u53f3\u8f6f\u952e: \u4ed9\u5e97\n\u672c\u6e38\u620f\u652f\u6301\u89e6\u6478\uff0c\u70b9\u51fb\u5c4f\u5e55\u5bf9\u5e94\u9009\u9879\u9009\u62e9\u3002\n",
                                    Globals.screenWidth - this.curIndex);
                            // The intro and help text is wrapped to the screen width less curIndex
                            // and then shown from the first page.
                            this.pageIndex = 0;
                            this.inMenu = false;
                            screenState = 36;
                            this.pausedFlag = false;
                            return;
                        case 5:
                            screenState = -1;
                            // Memory is reclaimed before the stage is unloaded when leaving to
                            // state -1.
                            Util.collectGarbage();
                            unloadStage(0);
                            return;
                        default:
                            return;
                    }
                }
                if (source == battle.actionMenu) {
                    battle.onAction(index);
                    return;
                }
                if (source == equipSelectMenu) {
                    switch (index) {
                        case 0:
                            if (hasItemForSlot()) {
                                equipSelectMenu = null;
                                openEquipList();
                                return;
                            }
                            data.showMessage("\u65e0\u5176\u4ed6\u53ef\u7528\u88c5\u5907", 0, false);
                            return;
                        case 1: {
                            equipIndex = equipMenu2.getSelected();
                            int heroId = getPartyMember(selectedIndex).typeId;
                            // Unequipping passes -1 to applyItem for the item currently in the
                            // slot, and only afterwards clears the slot to -1, so applyItem still
                            // sees the old item id.
                            applyItem(heroId, equipIds[heroId][equipIndex], -1);
                            equipIds[heroId][equipIndex] = -1;
                            equipSelectMenu = null;
                            // Rebuilds the slot view for the same party member before focus
                            // returns to the equipment list.
                            slotExists(selectedIndex);
                            equipMenu2.focus();
                            screenState = 19;
                            return;
                        }
                        default:
                            return;
                    }
                }
                if (source == bagMenu) {
                    if (itemMode != 0) {
                        return;
                    }
                    // armFlags maps a bag row to an item id; -1 marks a row whose item is used up.
                    // A row is usable only if it maps to an item and at least one is owned.
                    if (armFlags[bagMenu.getSelected()] >= 0 && armCosts[armFlags[bagMenu.getSelected()]] > 0) {
                        // Item kinds above 17 take no target: 18 works only outside battle and 19
                        // only inside battle. Any other kind above 17 is always usable.
                        if (getItemStat(armFlags[bagMenu.getSelected()], 1) > 17) {
                            canUseItem = true;
                            byte itemId = armFlags[bagMenu.getSelected()];
                            if (getItemStat(itemId, 1) == 18) {
                                if (dragging) {
                                    canUseItem = false;
                                    data.showMessage("\u6218\u6597\u4e2d\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                            1000, false);
                                }
                            } else if (getItemStat(itemId, 1) == 19) {
                                if (!dragging) {
                                    canUseItem = false;
                                    data.showMessage("\u975e\u6218\u6597\u60c5\u51b5\u4e0b\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                            1000, false);
                                } else {
                                    BattleScreen.specialItemUsed = true;
                                }
                            }
                            if (canUseItem) {
                                // The count is lowered before it is checked, so using the last one
                                // clamps it to zero and marks the row empty in both armFlags and
                                // the menu's item ids.
                                if (--armCosts[itemId] <= 0) {
                                    armCosts[itemId] = 0;
                                    armFlags[bagMenu.getSelected()] = -1;
                                    bagMenu.itemIds[bagMenu.getSelected()] = -1;
                                    currentScene = null;
                                    createMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                                } else {
                                    int level = getItemStat(armFlags[bagMenu.getSelected()], 6);
                                    createMessage(new StringBuffer().append(itemNames[armFlags[bagMenu.getSelected()]]).append("x")
                                            .append(armCosts[armFlags[bagMenu.getSelected()]]).append("\n")
                                            .append(armTexts[armFlags[bagMenu.getSelected()]]).append("\n")
                                            .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                                }
                                // The target list is dropped once the item is spent so that
                                // closeMessage gives focus back to the bag instead.
                                if (itemMenu != null) {
                                    itemMenu = null;
                                    Util.collectGarbage();
                                }
                                bagMenu.focus();
                                screenState = 22;
                            }
                            return;
                        }
                        // the item needs a target: list the party members
                        menuItemNames = new String[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            Actor member = (Actor) items.get(i);
                            menuItemNames[i] = member.name;
                        }
                        itemMenu = new ItemList(menuItemNames, 0, 0, items.size(), 1, 63, (byte) 0);
                        itemMenu.posX = 20;
                        itemMenu.boxWidth = 63;
                        itemMenu.measure();
                        itemMenu.resetCursor();
                        itemMenu.build();
                        itemMenu.focus();
                        screenState = 21;
                        return;
                    }
                    return;
                }
                if (source == itemMenu) {
                    byte itemId = armFlags[bagMenu.getSelected()];
                    int target = itemMenu.getSelected();
                    canUseItem = true;
                    // Only kinds 5 to 19 have an effect here; any other kind still counts as used
                    // below without spending the item.
                    if (itemId >= 0 && getItemStat(itemId, 1) >= 5 && getItemStat(itemId, 1) <= 19) {
                        if (getItemStat(itemId, 1) == 5) {
                            restoreHp(target, itemId);
                        } else if (getItemStat(itemId, 1) == 6) {
                            restoreMp(target, itemId);
                        } else if (getItemStat(itemId, 1) == 7) {
                            restoreHp(target, itemId);
                            restoreMp(target, itemId);
                        } else if (getItemStat(itemId, 1) <= 10) {
                            if (!dragging) {
                                canUseItem = false;
                                data.showMessage("\u975e\u6218\u6597\u60c5\u51b5\u4e0b\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                        1000, false);
                            } else {
                                battle.useBattleItem(target, itemId, getItemStat(itemId, 1) + 1);
                            }
                        } else if (getItemStat(itemId, 1) <= 15) {
                            if (!dragging) {
                                applyFieldItem(target, itemId, getItemStat(itemId, 1) - 10);
                            } else {
                                canUseItem = false;
                                data.showMessage("\u6218\u6597\u4e2d\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000,
                                        false);
                            }
                        } else if (getItemStat(itemId, 1) <= 17) {
                            if (!dragging) {
                                canUseItem = false;
                                data.showMessage("\u975e\u6218\u6597\u60c5\u51b5\u4e0b\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                        1000, false);
                            } else {
                                battle.applyItemEffect(target, getItemStat(itemId, 1) - 15);
                            }
                        }
                        if (canUseItem) {
                            if (--armCosts[itemId] <= 0) {
                                armCosts[itemId] = 0;
                                armFlags[bagMenu.getSelected()] = -1;
                                bagMenu.itemIds[bagMenu.getSelected()] = -1;
                                // The emptied row also loses its label; the bag is rebuilt if
                                // anything usable is left, otherwise the bag is disabled.
                                bagMenu.labels[bagMenu.getSelected()] = "";
                                currentScene = null;
                                if (hasUsableItem(0)) {
                                    refreshBag();
                                    int level = getItemStat(armFlags[bagMenu.getSelected()], 6);
                                    createMessage(new StringBuffer().append(itemNames[armFlags[bagMenu.getSelected()]]).append("x")
                                            .append(armCosts[armFlags[bagMenu.getSelected()]]).append("\n")
                                            .append(armTexts[armFlags[bagMenu.getSelected()]]).append("\n")
                                            .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                                } else {
                                    bagMenu.enabled = false;
                                    createMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                                }
                            } else {
                                // When some remain, the row label is rewritten to show the new
                                // count, e.g. name " x 4".
                                bagMenu.labels[bagMenu.getSelected()] = new StringBuffer()
                                        .append(itemNames[armFlags[bagMenu.getSelected()]]).append(" x ")
                                        .append(armCosts[armFlags[bagMenu.getSelected()]]).toString();
                                int level = getItemStat(armFlags[bagMenu.getSelected()], 6);
                                createMessage(new StringBuffer().append(itemNames[armFlags[bagMenu.getSelected()]]).append("x")
                                        .append(armCosts[armFlags[bagMenu.getSelected()]]).append("\n")
                                        .append(armTexts[armFlags[bagMenu.getSelected()]]).append("\n")
                                        .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                            }
                        }
                    }
                    // In battle, using an item spends the hero's turn: the turn timer is reset to
                    // 150 and play goes back to battle state 15.
                    if (canUseItem) {
                        if (dragging) {
                            battle.finishTurn(battle.heroIndex);
                            battle.turnTimers[battle.heroIndex] = 150;
                            battle.proceed();
                            screenState = 15;
                            return;
                        }
                        if (itemMenu != null) {
                            itemMenu = null;
                            Util.collectGarbage();
                        }
                        bagMenu.focus();
                        screenState = 22;
                    }
                    return;
                }
                if (source == equipChoice) {
                    confirmEquipChoice();
                    return;
                }
                if (source == hud2) {
                    mapIndex = (byte) hud2.getSelected();
                    if (backgroundImage2 == null) {
                        backgroundImage2 = loadImage("/fg.png");
                    }
                    if (backImage == null) {
                        // The map image name is one-based: mapIndex 0 loads /mt1.png. Both images
                        // are loaded only if not already held.
                        backImage = loadImage(new StringBuffer().append("/mt").append(mapIndex + 1).append(".png").toString());
                    }
                    startMap();
                    return;
                }
                return;
            case 1:
                if (source == equipChoice) {
                    showMenuInfo(equipChoice);
                    return;
                }
                if (source == commandMenu) {
                    switch (index) {
                        case 0:
                            createMessage(commandNames[this.gridCells[0]], 1);
                            return;
                        default:
                            createMessage(commandNames[this.gridCells[index]], 1);
                            return;
                    }
                }
                if (source == bagMenu) {
                    // A negative item id in the selected row means the bag has nothing to describe
                    // there.
                    if (bagMenu.itemIds[bagMenu.getSelected()] >= 0) {
                        switch (itemMode) {
                            case 0:
                                if (armFlags[bagMenu.getSelected()] >= 0) {
                                    int level = getItemStat(armFlags[bagMenu.getSelected()], 6);
                                    createMessage(new StringBuffer().append(itemNames[armFlags[bagMenu.getSelected()]]).append("\n")
                                            .append(armTexts[armFlags[bagMenu.getSelected()]]).append("\n")
                                            .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                                }
                                return;
                            case 1:
                                createMessage(new StringBuffer().append(itemNames[bagMenu.itemIds[bagMenu.getSelected()]]).append("\n")
                                        .append(armTexts[bagMenu.itemIds[bagMenu.getSelected()]]).append("\n")
                                        .append("\u7b49\u7ea7\u8981\u6c42\uff1a")
                                        .append(getItemStat(bagMenu.itemIds[bagMenu.getSelected()], 6)).toString(), 0);
                                return;
                            default:
                                return;
                        }
                    }
                    currentScene = null;
                    createMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                    return;
                }
                if (source == battle.skillMenu && screenState == 12) {
                    if (battle.skillMenu.itemCount > 0) {
                        // The description shown is for the skill at the cursor of the hero at
                        // selectedIndex, and only while the skill list is in state 12.
                        battle.skillId = battle.heroSkills[((Actor) items.get(selectedIndex)).typeId][battle.skillMenu.getSelected()];
                        createMessage(skillNames[battle.skillId], 3);
                        return;
                    }
                    currentScene = null;
                    createMessage("\u8fd8\u672a\u4e60\u5f97\u4efb\u4f55\u6cd5\u672f", 3);
                    return;
                }
                if (source == hud.fetchMenu) {
                    String priceText;
                    // Trade mode 1 shows the buy-back price, any other mode the sale price; both
                    // come from the same armCooldowns row.
                    if (hud.tradeMode == 1) {
                        priceText = new StringBuffer().append("\u6536\u8d2d\u4ef7\uff1a").append(armCooldowns[hud.fetchMenu.getSelected()])
                                .append("\u94f6\u4e24").append("\n").toString();
                    } else {
                        priceText = new StringBuffer().append("\u552e\u4ef7\uff1a").append(armCooldowns[hud.fetchMenu.getSelected()])
                                .append("\u94f6\u4e24").append("\n").toString();
                    }
                    createMessage(new StringBuffer().append(priceText).append(armTexts[armLevels[hud.fetchMenu.getSelected()]]).toString(), 0);
                }
                return;
            default:
                return;
        }
    }

    // closes the message box and gives focus back to the menu it covered
    private void closeMessage() {
        if (battle.skillMenu != null) {
            battle.skillMenu.focus();
            battle.skillMenu.visible = true;
        } else if (itemMenu != null) {
            itemMenu.focus();
        } else if (bagMenu != null) {
            bagMenu.focus();
        } else if (battle.actionMenu != null) {
            battle.actionMenu.focus();
        }
        activeMenu = null;
        cellStartX = 0;
        // Outside battle the script runner is set to state 3 when the message closes.
        if (!dragging) {
            ScriptRunner.state = 3;
        }
        Util.collectGarbage();
        // Mode 112 is the trade list: while buying, focus stays on the list; otherwise the list is
        // dropped and rebuilt so sold-out rows vanish.
        if (mode == 112) {
            if (hud.tradeMode == 0) {
                screenState = 112;
                hud.fetchMenu.focus();
                return;
            }
            hud.fetchMenu = null;
            screenState = 109;
            hud.showTradeList();
            return;
        }
        // Mode 34 goes back to state 18 and drops the title and name menus instead of restoring
        // mode.
        if (mode == 34) {
            backButton = null;
            nameMenu = null;
            screenState = 18;
            return;
        }
        screenState = mode;
        if (mode == 113) {
            saveMenu.focus();
        }
        if (mode == 123) {
            confirmMenu.focus();
        }
        if (mode == 115) {
            actionMenu.focus();
        }
        if (mode == 119) {
            ((ItemList) null).focus();
        } else if (mode == 111) {
            hud.equipMenu.focus();
        }
        if (mode == 120) {
            equipChoice.focus();
        }
        if (mode == 19) {
            equipChoice = null;
            equipMenu2.focus();
        }
        if (mode == 121) {
            equipSelectMenu.focus();
        }
    }

    // reads the save record of a slot far enough to build its label
    private void loadSlotInfo(int slot) {
        // Each slot has its own record store named HTCS plus the slot number, created if absent;
        // an empty store labels the slot as having no save.
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(slot).toString(), true);
            if (store.getNumRecords() <= 0) {
                menuNames[slot] = new StringBuffer().append(Globals.slotNames[slot]).append("  ").append("\u6ca1\u6709\u5b58\u6863").toString();
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            // The reads must follow the exact field order the save writes. Most values are only
            // skipped; what is kept is each hero's slot byte, experience and element, plus the
            // player name for the label.
            short count = input.readShort();
            for (int i = 0; i < count; i++) {
                input.readInt();
            }
            input.readShort();
            input.readShort();
            input.readShort();
            input.readShort();
            input.readByte();
            byte flagCount = input.readByte();
            for (int i = 0; i < flagCount; i++) {
                input.readInt();
            }
            // Each of these two fields is a length byte followed by that many bytes.
            input.read(new byte[input.readByte()]);
            input.read(new byte[input.readByte()]);
            input.readInt();
            // One int is stored per entry of armCosts, so the record layout depends on how long
            // that array is.
            for (int i = 0; i < armCosts.length; i++) {
                input.readInt();
            }
            // Three hero blocks are always read, whatever the party size, each in the same layout.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    input.readByte();
                }
                for (int j = 0; j < 40; j++) {
                    input.readByte();
                }
                for (int j = 0; j < 40; j++) {
                    input.readByte();
                }
                equipSlots[i] = input.readByte();
                input.readByte();
                heroExp[i] = input.readLong();
                input.readLong();
                input.readLong();
                heroElements[i] = input.readByte();
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
                for (int j = 0; j < 9; j++) {
                    input.readShort();
                }
            }
            input.readInt();
            input.readInt();
            input.readBoolean();
            input.readBoolean();
            input.readBoolean();
            input.readBoolean();
            playerName = input.readUTF();
            // The slot label is the slot name, two spaces, then the saved player name.
            menuNames[slot] = new StringBuffer().append(Globals.slotNames[slot]).append("  ").append(playerName).toString();
            input.readInt();
            input.readBoolean();
            input.readBoolean();
            input.readInt();
            input.readInt();
            input.readLong();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            input.close();
            store.closeRecordStore();
            stream.close();
            input.close();
            Util.collectGarbage();
        } catch (Exception e) {
            // an unreadable record leaves the slot label as it was
        }
    }
}
