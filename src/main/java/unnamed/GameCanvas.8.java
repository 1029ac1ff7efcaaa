package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static byte mode;
   public static byte screenState;
   static final Font font;
   static final int fontHeight;
   static final int lineHeight;
   Effect currentScene;
   public static MidiPlayer engine;
   byte animStep;
   private byte[] slotItems;
   byte nextScreen;
   private byte mapIndex;
   Image backImage;
   Image backgroundImage2;
   Image costBar;
   private Image arrowImage;
   private Image[] headImages;
   private Image imageCursor;
   private byte[] equipList;
   static int offsetX;
   static int offsetY;
   static int panelWidth;
   static int panelHeight;
   int panelScrollY;
   int curIndex;
   int[] gridCells;
   private int[] cursorPos;
   private int[][] mapGrid;
   static int hoverTicks;
   String currentId;
   int charsShown;
   int count;
   int menuX;
   int menuY;
   int lastKey;
   int screenWidth;
   int anchorY;
   int cellStartX;
   int cellSize;
   boolean dragging;
   static boolean canDrag;
   String[] listItems;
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
   private byte[] optionIds;
   private String[] commandNames;
   private static String[] menuNames;
   Image armImage;
   static Image[] digitImages;
   static Image armfImage;
   private static Image barImage;
   private static Image badgeImage;
   private static Image dataImage3;
   private static Image arrowImage2;
   private static Image roleImage;
   private int equipIndex;
   private static short[][] itemStats;
   static ObjectList items;
   private static boolean keyFire;
   private static boolean keyDown;
   private static boolean keyDown2;
   private static boolean keyRight;
   static String[] itemNames;
   static String[] armTexts;
   static String[] skillNames;
   static int[] unitLevel;
   private int itemMode;
   int selectedIndex;
   static byte rowCount;
   static byte[][] equipIds;
   private static byte[] armFlags;
   static int[] armCosts;
   static int[] armRanges;
   private byte selectedTab;
   private byte statB;
   int bonusValue;
   private ItemList menuPanel;
   private ItemList commandMenu;
   private ItemList equipMenu;
   private ItemList backButton;
   private ItemList nameMenu;
   private ItemList cancelButton;
   private ItemList equipMenu2;
   ItemList bagMenu;
   private ItemList nextButton;
   private ItemList actionMenu;
   ItemList closeButton;
   private ItemList confirmMenu;
   private ItemList saveMenu;
   private ItemList equipChoice;
   private ItemList equipSelectMenu;
   private ItemList hud2;
   ScriptRunner data;
   BattleScreen battle;
   private boolean menuClosing;

   public final void keyReleased(int keyCode) {
      // Releasing any key clears every held-key flag at once, not just the one for keyCode.
      keyRight = false;
      keyDown2 = false;
      keyDown = false;
      keyFire = false;
      menuClosing = false;
      // Dragging ends on release only in state 18.
      if (screenState == 18) {
         canDrag = false;
      }
   }

   private static Actor getTechnique(int index) {
      return (Actor) items.get(index);
   }

   private void loadSlots(int index) {
      int typeId = getTechnique(index).typeId;

      // Five slots are copied, so equipIds rows, slotItems and equipMenu2.iconIndex each need at
      // least 5 entries.
      for (int i = 0; i < 5; i++) {
         // Only ids that index armCosts are shown; anything else, including -1, becomes an empty
         // cell in both slotItems and the menu icons so drawing never reads outside the item
         // tables.
         if (equipIds[typeId][i] >= 0 && equipIds[typeId][i] < armCosts.length) {
            slotItems[i] = equipIds[typeId][i];
            equipMenu2.iconIndex[i] = slotItems[i];
         } else {
            slotItems[i] = -1;
            equipMenu2.iconIndex[i] = -1;
         }
      }

   }

   private void handleTechniqueKey(int key) {
      // 100002, 52 and 49 step to the previous member, wrapping from 0 to the last; 100003, 54 and
      // 51 below step to the next, wrapping to 0.
      if (key == 100002 || key == 52 || key == 49) {
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = items.size - 1;
         }

         battle.showSkillMenu(selectedIndex, 0);
         // A member with no learned skills clears the scene preview so no stale skill animation
         // remains.
         if (battle.itemMenu.count > 0) {
            battle.selectedSkill = battle.skillLevels[getTechnique(selectedIndex).typeId][battle.itemMenu.getSelected()];
            createMessage(skillNames[battle.selectedSkill], 3);
         } else {
            currentScene = null;
            createMessage("还未习得任何法术", 3);
         }
      } else if (key == 100003 || key == 54 || key == 51) {
         ++selectedIndex;
         if (selectedIndex >= items.size) {
            selectedIndex = 0;
         }

         battle.showSkillMenu(selectedIndex, 0);
         if (battle.itemMenu.count > 0) {
            battle.selectedSkill = battle.skillLevels[getTechnique(selectedIndex).typeId][battle.itemMenu.getSelected()];
            createMessage(skillNames[battle.selectedSkill], 3);
         } else {
            currentScene = null;
            createMessage("还未习得任何法术", 3);
         }
      }

      if (battle.itemMenu != null) {
         battle.itemMenu.handleKey(key);
         // 100006 and -11 close the screen; images are released and the menu dropped before
         // showResultMenu builds its own list.
         if (key == 100006 || key == -11) {
            releaseImages();
            this.selectedIndex = 0;
            this.battle.itemMenu = null;
            Util.collectGarbage();
            this.showResultMenu();
         }
      }

   }

   private void handleSubMenuKey(int key) {
      if (hud2 != null) {
         hud2.handleKey(key);
      }

      // Closing this sub-menu returns straight to state 18 without rebuilding another menu.
      if (key == 100006 || key == -11) {
         releaseImages();
         hud2 = null;
         System.gc();
         screenState = 18;
      }

   }

   private void handleItemKey(int key) {
      if (key == 100002 || key == 52 || key == 49) {
         // itemMode cycles through 0..2 in both directions: 0 is the usable-item list, 1 the
         // owned-item list, 2 the third list view.
         --this.itemMode;
         if (this.itemMode < 0) {
            this.itemMode = 2;
         }

         switch (this.itemMode) {
            case 0:
               boolean hasItem = hasUsableItem(0);
               if (hasItem) {
                  openShop();
                  // Column 6 of itemStats holds the level requirement, shown in the item
                  // description.
                  short requiredLevel = itemStats[armFlags[this.bagMenu.getSelected()]][6];
                  createMessage((new StringBuffer()).append(itemNames[armFlags[this.bagMenu.getSelected()]]).append("x").append(armCosts[armFlags[this.bagMenu.getSelected()]]).append("\n").append(armTexts[armFlags[this.bagMenu.getSelected()]]).append("\n").append("等级要求：").append(requiredLevel).toString(), 0);
               } else {
                  createMessage("没有任何物品", 0);
               }
               break;
            case 1:
               this.openItemList();
               break;
            case 2:
               this.showItemList();
         }
      } else if (key == 100003 || key == 54 || key == 51) {
         ++this.itemMode;
         if (this.itemMode > 2) {
            this.itemMode = 0;
         }

         switch (this.itemMode) {
            case 0:
               boolean hasItem = hasUsableItem(0);
               if (hasItem) {
                  openShop();
                  short requiredLevel = itemStats[armFlags[this.bagMenu.getSelected()]][6];
                  createMessage((new StringBuffer()).append(itemNames[armFlags[this.bagMenu.getSelected()]]).append("x").append(armCosts[armFlags[this.bagMenu.getSelected()]]).append("\n").append(armTexts[armFlags[this.bagMenu.getSelected()]]).append("\n").append("等级要求：").append(requiredLevel).toString(), 0);
               } else {
                  createMessage("没有任何物品", 0);
               }
               break;
            case 1:
               this.openItemList();
               break;
            case 2:
               this.showItemList();
         }
      }

      if (this.bagMenu != null) {
         this.bagMenu.handleKey(key);
      }

      if (key == 100006 || key == -11) {
         releaseImages();
         if (this.bagMenu != null) {
            this.bagMenu.iconSheet = null;
            this.bagMenu = null;
         }

         Util.collectGarbage();
         // When dragging is set, closing returns to state 15 instead of the result menu.
         if (this.dragging) {
            screenState = 15;
         } else {
            this.showResultMenu();
         }
      }

   }

   private boolean hasItemForSlot() {
      int slot = equipMenu2.getSelected();
      int typeId = getTechnique(selectedIndex).typeId;
      int found = 0;
      recalcItemCounts();

      // Scans the fixed 90-item range, so armRanges and itemStats must hold at least 90 entries;
      // recalcItemCounts above must run first or stale counts decide the result.
      for (int i = 0; i < 90; ++i) {
         if (armRanges[i] > 0) {
            // selectedTab names the itemStats column holding an item's slot and statB the column
            // holding its owner type; an owner value of 9 matches any member.
            byte slotColumn = selectedTab;
            if (itemStats[i][slotColumn] == slot) {
               byte ownerColumn = statB;
               if (itemStats[i][ownerColumn] == typeId) {
                  ++found;
                  continue;
               }

               ownerColumn = statB;
               if (itemStats[i][ownerColumn] == 9) {
                  ++found;
               }
            }
         }
      }

      // Only whether at least one item matches matters, not how many.
      if (found == 0) {
         return false;
      } else {
         return true;
      }
   }

   private void handleEquipKey(int key) {
      if (key == 49) {
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = items.size - 1;
         }

         loadRoleImage();
         refreshMap();
      } else if (key == 51) {
         ++selectedIndex;
         if (selectedIndex >= items.size) {
            selectedIndex = 0;
         }

         loadRoleImage();
         refreshMap();
      }

      if (equipMenu2 != null) {
         equipMenu2.handleKey(key);
      }

      // Keys 100005, 100004 and 53 select the focused slot; any other key only falls through to
      // the close check.
      if (key != 100005 && key != 100004 && key != 53) {
         if (key == 100006 || key == -11) {
            releaseImages();
            equipMenu = null;
            equipMenu2.iconSheet = null;
            equipMenu2 = null;
            selectedIndex = 0;
            Util.collectGarbage();
            showResultMenu();
         }
      } else {
         equipIndex = equipMenu2.getSelected();
         int typeId = getTechnique(selectedIndex).typeId;
         // An occupied slot opens the action menu for that item instead of the item list; -1 marks
         // an empty slot.
         if (equipIds[typeId][equipIndex] != -1) {
            // slot is occupied
            String[] actions = new String[GameConstants.equipActionItems.length];
            for (int i = 0; i < GameConstants.equipActionItems.length; i++) {
               actions[i] = GameConstants.equipActionItems[i];
            }
            equipSelectMenu = new ItemList(actions, 0, 40, 2, 1, 100, (byte) 0);
            equipSelectMenu.centerHorizontally();
            equipSelectMenu.centerVertically();
            screenState = 121;
            return;
         }

         if (hasItemForSlot()) {
            openEquipList();
         } else {
            data.showMessage("无可用装备", 0, false);
         }
      }

   }

   // counts of each item that are not currently equipped by any member
   static void recalcItemCounts() {
      for (int i = 0; i < armRanges.length; i++) {
         armRanges[i] = armCosts[i];
      }
      // The member loop is fixed at 3 and indexes equipIds by typeId elsewhere, so equipIds must
      // have at least 3 rows and each row at least rowCount entries.
      for (int member = 0; member < 3; member++) {
         for (int slot = 0; slot < rowCount; slot++) {
            if (equipIds[member][slot] >= 0 && equipIds[member][slot] < 90) {
               armRanges[equipIds[member][slot]]--;
            }
         }
      }
   }

   private void showEquipList(ItemList list) {
      int selected = list.getSelected();
      int typeId = getTechnique(selectedIndex).typeId;
      byte itemId = equipList[selected];
      short requiredLevel = itemStats[itemId][6];
      String status;
      // status only informs the player; equipItem repeats the same level check before equipping.
      if (unitLevel[typeId] >= requiredLevel) {
         status = "可以装备";
      } else {
         status = "无法装备";
      }

      // Counts are recomputed so the shown quantity counts free copies, not the owned total.
      recalcItemCounts();
      createMessage((new StringBuffer()).append(itemNames[equipList[selected]]).append("x").append(armRanges[equipList[selected]]).append("：\n").append("等级要求：").append(requiredLevel).append("\n").append(armTexts[equipList[selected]]).append("\n").append(status).toString(), 2);
   }

   private void equipItem() {
      equipIndex = this.equipMenu2.getSelected();
      int selected = this.equipChoice.getSelected();
      int typeId = getTechnique(this.selectedIndex).typeId;
      byte itemId = equipList[selected];
      short requiredLevel = itemStats[itemId][6];
      byte oldItem = equipIds[typeId][equipIndex];
      // The level check comes before any change, so a refused item leaves the current equipment
      // and its stat effects untouched.
      if (unitLevel[typeId] < requiredLevel) {
         data.showMessage("等级不足无法装备", 0, false);
      } else {
         // The old item's effect is removed before the new one is stored and applied; reversing
         // the order would leave the old bonus in place or remove the new one.
         applyItem(typeId, oldItem, -1);
         equipIds[typeId][equipIndex] = equipList[selected];
         applyItem(typeId, equipIds[typeId][equipIndex], 1);
         // Reloading the slots refreshes the icons so the menu shows the new item at once.
         loadSlots(this.selectedIndex);
         equipMenu2.focus();
         screenState = 19;
         data.showMessage("装备成功！", 0, false);
      }
   }

   private void showResultMenu() {
      this.hud2 = new ItemList(GameConstants.attributeTabs, 0, 0, 5, 1, 100, (byte) 0);
      this.hud2.focus();
      this.hud2.centerVertically();
      this.hud2.centerHorizontally();
      mode = 18;
      screenState = 7;
   }

   /**
    * mapIndex picks which screen to build: 0 equipment, 1 items, 2 training, 3 quest list, 4 main
    * menu.
    */
   private void loadForState() {
      switch (this.mapIndex) {
         case 0:
            // Head images are loaded only for existing party members and kept once loaded, so
            // re-entering the screen reuses them.
            for (int i = 0; i < this.headImages.length; ++i) {
               if (i < items.size) {
                  Actor member = (Actor) items.get(i);
                  if (this.headImages[i] == null) {
                     this.headImages[i] = loadImage((new StringBuffer()).append("/head_").append(member.typeId).append(".png").toString());
                  }
               }
            }

            if (armfImage == null) {
               armfImage = loadImage("/armf.png");
            }

            if (roleImage == null) {
               roleImage = loadImage("/armrole0.png");
            }

            if (this.armImage == null) {
               this.armImage = ScriptRunner.resources.loadImage("/arm.png");
            }

            for (int i = 0; i < digitImages.length; ++i) {
               if (digitImages[i] == null) {
                  digitImages[i] = loadImage((new StringBuffer()).append("/num1_").append(i).append(".png").toString());
               }
            }

            if (this.imageCursor == null) {
               this.imageCursor = loadImage("/name.png");
            }

            if (barImage == null) {
               barImage = loadImage("/armdata1.png");
            }

            if (badgeImage == null) {
               badgeImage = loadImage("/armdata2.png");
            }

            if (dataImage3 == null) {
               dataImage3 = loadImage("/armdata3.png");
            }

            if (this.arrowImage == null) {
               this.arrowImage = loadImage("/arrow13.png");
            }

            // equipMenu2 must exist before loadSlots, which writes its icon indices.
            this.equipMenu2 = new ItemList(this.armImage, this.slotItems, 8, 15, 0, 0, 3, 2);
            this.equipMenu2.setOffsets(this.mapGrid, this.cursorPos);
            this.equipMenu2.focus();
            this.equipMenu2.visible = false;
            this.equipMenu2.checkable = true;
            this.loadSlots(0);
            mode = 18;
            screenState = 19;
            this.loadRoleImage();
            break;
         case 1:
            showItemPanel();
            break;
         case 2:
            loadTrainingScene();
            break;
         case 3:
            // nextScreen sets the array size, so it must be at least 1 for entries[0]; any later
            // entries stay null.
            String[] entries = new String[this.nextScreen];
            entries[0] = "剧情任务";
            // At most three rows are shown at once.
            this.commandMenu = new ItemList(entries, 0, offsetY + 42, entries.length >= 3 ? 3 : entries.length, 1, 98, (byte) 0);
            this.commandMenu.cellHeight = 20;
            this.commandMenu.centerHorizontally();
            this.commandMenu.focus();
            this.commandMenu.visible = false;
            this.createMessage(this.commandNames[this.gridCells[0]], 1);
            mode = 18;
            screenState = 20;
            break;
         case 4:
            this.backButton = new ItemList(GameConstants.mainMenuItems, 0, 0, 6, 1, 110, (byte) 0);
            this.backButton.visible = false;
            this.backButton.focus();
            this.backButton.centerVertically();
            this.backButton.centerHorizontally();
            mode = 18;
            screenState = 14;
      }

   }

   final void showItemPanel() {
      if (this.costBar == null) {
         this.costBar = loadImage("/km.png");
      }

      if (this.backImage == null) {
         this.backImage = loadImage((new StringBuffer()).append("/mt").append(this.mapIndex + 1).append(".png").toString());
      }

      if (this.armImage == null) {
         this.armImage = ScriptRunner.resources.loadImage("/arm.png");
      }

      if (this.backgroundImage2 == null) {
         this.backgroundImage2 = loadImage("/fg.png");
      }

      // Only digit 1 is loaded here, unlike the equipment screen which loads all of them.
      if (digitImages[1] == null) {
         digitImages[1] = loadImage("/num1_1.png");
      }

      if (arrowImage2 == null) {
         arrowImage2 = loadImage("/itemTitle.png");
      }

      if (this.arrowImage == null) {
         this.arrowImage = loadImage("/arrow13.png");
      }

      this.itemMode = 0;
      boolean hasItem = hasUsableItem(0);
      if (hasItem) {
         openShop();
         short requiredLevel = itemStats[armFlags[this.bagMenu.getSelected()]][6];
         createMessage((new StringBuffer()).append(itemNames[armFlags[this.bagMenu.getSelected()]]).append("×").append(armCosts[armFlags[this.bagMenu.getSelected()]]).append("\n").append(armTexts[armFlags[this.bagMenu.getSelected()]]).append("\n").append("等级要求：").append(requiredLevel).toString(), 0);
      } else {
         createMessage("没有任何物品", 0);
      }

      screenState = 22;
   }

   private void loadTrainingScene() {
      for (int i = 0; i < this.headImages.length; ++i) {
         if (i < items.size) {
            Actor member = (Actor) items.get(i);
            if (this.headImages[i] == null) {
               this.headImages[i] = loadImage((new StringBuffer()).append("/head_").append(member.typeId).append(".png").toString());
            }
         }
      }

      for (int i = 0; i < 4; ++i) {
         if (digitImages[i] == null) {
            digitImages[i] = loadImage((new StringBuffer()).append("/num1_").append(i).append(".png").toString());
         }
      }

      if (this.imageCursor == null) {
         this.imageCursor = loadImage("/name.png");
      }

      if (barImage == null) {
         barImage = loadImage("/armdata1.png");
      }

      if (this.arrowImage == null) {
         this.arrowImage = loadImage("/arrow13.png");
      }

      mode = 18;
      this.battle.showSkillMenu(0, 0);
      // showSkillMenu(0, 0) must leave battle.itemMenu non-null, since count is read right after.
      if (this.battle.itemMenu.count > 0) {
         this.battle.selectedSkill = this.battle.skillLevels[getTechnique(this.selectedIndex).typeId][this.battle.itemMenu.getSelected()];
         createMessage(skillNames[this.battle.selectedSkill], 3);
      } else {
         this.currentScene = null;
         createMessage("还未习得任何法术", 3);
      }

   }

   private void showNameMenu() {
      int maxWidth = 0;

      int width;
      for (int i = 0; i < GameConstants.saveSlotLabels.length; ++i) {
         // readSaveSlot fills menuNames[i] before its width is measured, so the widest label sets
         // the menu width.
         readSaveSlot(i);
         width = font.stringWidth(menuNames[i]);
         maxWidth = width > maxWidth ? width : maxWidth;
      }

      this.nameMenu = new ItemList(menuNames, 0, 0, 3, 1, maxWidth, (byte) 0);
      this.nameMenu.visible = false;
      this.nameMenu.flatText = true;
      this.nameMenu.centerVertically();
      this.nameMenu.centerHorizontally();
      this.nameMenu.focus();
      mode = 14;
      screenState = 34;
   }

   private static void restoreState() {
      // The current state is kept in mode so the caller can return to it after state 33.
      mode = screenState;
      screenState = 33;
   }

   final void openSaveMenu() {
      this.saveMenu = new ItemList(GameConstants.infoMenuItems, 0, 40, 3, 1, 100, (byte) 0);
      this.saveMenu.centerHorizontally();
      screenState = 113;
   }

   final void openExitMenu() {
      String[] labels = new String[2];
      labels[0] = "即时复活";
      if (battle.arenaMode) {
         labels[1] = "退出训练";
      } else {
         labels[1] = "退出游戏";
      }

      closeButton = new ItemList(labels, 0, 40, 2, 1, 100, (byte) 0);
      closeButton.centerHorizontally();
      screenState = 116;
   }

   final void openConfirmMenu() {
      this.confirmMenu = new ItemList(GameConstants.enterMenuItems, 0, 40, 3, 1, 100, (byte) 0);
      this.confirmMenu.centerHorizontally();
      screenState = 123;
   }

   private int getEquipSlot(int index) {
      byte value = -1;
      switch (index) {
         case 0:
            value = this.equipHead;
            break;
         case 1:
            value = this.difficulty;
            break;
         case 2:
            value = this.armorSlot;
            break;
         case 3:
            value = this.defense;
            break;
         case 4:
            value = this.attack;
            break;
         case 5:
            value = this.armor;
            break;
         case 6:
            value = this.accSlot1;
            break;
         case 7:
            value = this.accSlot2;
            break;
         case 8:
            value = this.extraSlot1;
            break;
         case 9:
            value = this.battleState;
            break;
         case 10:
            value = this.exitState;
      }

      return value;
   }

   private void buildOptionMenu() {
      // options 1..5 are only offered while the matching value is below 1
      int size = 0;
      // Option 0 is always present, and options 6 and 7 are always added at the end; e.g. with
      // only difficulty below 1 the list is 0, 1, 6, 7.
      ++size;
      if (this.difficulty < 1) {
         ++size;
      }

      if (this.armorSlot < 1) {
         ++size;
      }

      if (this.defense < 1) {
         ++size;
      }

      if (this.attack < 1) {
         ++size;
      }

      if (this.armor < 1) {
         ++size;
      }

      ++size;
      ++size;
      this.optionIds = null;
      this.optionIds = new byte[size];
      int pos = 0;
      this.optionIds[pos++] = 0;
      if (this.difficulty < 1) {
         this.optionIds[pos++] = 1;
      }

      if (this.armorSlot < 1) {
         this.optionIds[pos++] = 2;
      }

      if (this.defense < 1) {
         this.optionIds[pos++] = 3;
      }

      if (this.attack < 1) {
         this.optionIds[pos++] = 4;
      }

      if (this.armor < 1) {
         this.optionIds[pos++] = 5;
      }

      this.optionIds[pos++] = 6;
      this.optionIds[pos] = 7;
      String[] labels = new String[this.optionIds.length];

      for (int i = 0; i < this.optionIds.length; ++i) {
         labels[i] = GameConstants.featureNames[this.optionIds[i]];
      }

      // At most five options are visible at once.
      this.nextButton = new ItemList(labels, GameConstants.screenWidth - 100 >> 1, 40, this.optionIds.length >= 5 ? 5 : this.optionIds.length, 1, 100, (byte) 0);
      this.nextButton.centerHorizontally();
      screenState = 114;
   }

   private void openShopList() {
      String[] options;
      // A flag above 1 adds a third choice between get and back.
      if (GameConstants.enabledFlags[this.itemKind] > 1) {
         options = new String[]{"获取", "已发送短信", "返回"};
      } else {
         options = new String[]{"获取", "返回"};
      }

      this.actionMenu = new ItemList(options, GameConstants.screenWidth - 50 >> 1, 40, options.length, 1, 50, (byte) 0);
      this.actionMenu.centerHorizontally();
      screenState = 115;
   }

   private void buildActionMenu() {
      int maxWidth = 0;

      int width;
      for (int i = 0; i < GameConstants.saveSlotLabels.length; ++i) {
         readSaveSlot(i);
         width = font.stringWidth(menuNames[i]);
         maxWidth = width > maxWidth ? width : maxWidth;
      }

      // Six pixels of padding on top of the widest save-slot name.
      maxWidth += 6;
      this.cancelButton = new ItemList(menuNames, 0, 0, 3, 1, maxWidth, (byte) 0);
      this.cancelButton.visible = false;
      this.cancelButton.flatText = true;
      this.cancelButton.centerVertically();
      this.cancelButton.centerHorizontally();
      this.cancelButton.focus();
      mode = screenState;
      screenState = 35;
   }

   final void openListMenu() {
      // count must not exceed listItems.length; the first count entries are copied.
      final String[] entries = new String[count];
      for (int i = 0; i < count; i++) {
         entries[i] = listItems[i];
      }
      menuPanel = new ItemList(entries, 0, 40, count, 1, 130, (byte) 0);
      menuPanel.centerHorizontally();
      screenState = 106;
   }

   private void openEquipList() {
      GameCanvas canvas = this;
      int equipSlot = canvas.equipMenu2.getSelected();
      int techIndex = getTechnique(canvas.selectedIndex).typeId;
      int count = 0;
      byte[] temp = new byte[90];
      recalcItemCounts();

      // Same filter as hasItemForSlot: free copies only, matching slot, owned by this member's
      // type or by the shared value 9. Both must change together or the menu can open empty after
      // the check passed.
      for (int i = 0; i < 90; ++i) {
         if (armRanges[i] > 0) {
            byte selectedTab = canvas.selectedTab;
            if (itemStats[i][selectedTab] == equipSlot) {
               byte statB = canvas.statB;
               if (itemStats[i][statB] == techIndex) {
                  // The cast to byte holds because item ids stay below 90.
                  temp[count] = (byte) i;
                  ++count;
               } else {
                  statB = canvas.statB;
                  if (itemStats[i][statB] == 9) {
                     temp[count] = (byte) i;
                     ++count;
                  }
               }
            }
         }
      }

      byte[] found;
      if (count > 0) {
         found = new byte[count];

         for (int i = 0; i < count; ++i) {
            found[i] = temp[i];
         }
      } else {
         found = new byte[1];
         found[0] = -1;
      }

      equipList = found;
      equipChoice = new ItemList(canvas.armImage, equipList, 8, 15, 41 + offsetX, 80 + offsetY, 1, 5);
      equipChoice.cellWidth = 19;
      equipChoice.cellHeight = 19;
      equipChoice.visible = false;
      equipChoice.focus();
      showEquipList(equipChoice);
      mode = 19;
      screenState = 120;
   }

   private void openItemList() {
      int found = 0;
      byte[] temp = new byte[90];
      recalcItemCounts();

      int i;
      for (i = 0; i < 90; ++i) {
         if (armRanges[i] > 0) {
            temp[found] = (byte) i;
            ++found;
         }
      }

      byte[] owned;
      // owned stays null when nothing is free, and bagMenu is then cleared instead of built.
      if (found > 0) {
         owned = new byte[found];

         for (i = 0; i < found; ++i) {
            owned[i] = temp[i];
         }
      } else {
         owned = null;
      }

      byte[] ids = owned;
      if (owned != null) {
         String[] labels = new String[ids.length];
         // Counts are already current from the call above; this second pass leaves them unchanged.
         recalcItemCounts();

         for (i = 0; i < ids.length; ++i) {
            labels[i] = (new StringBuffer()).append(itemNames[ids[i]]).append(" x ").append(armRanges[ids[i]]).toString();
         }

         // ids[0] exists here because owned is non-null only when at least one item was found.
         this.bagMenu = new ItemList(labels, this.armImage, ids, 8, 15, 20 + offsetX, 55 + offsetY, 3, 1, 119);
         this.bagMenu.visible = false;
         this.bagMenu.cellHeight = 20;
         StringBuffer buffer = (new StringBuffer()).append(itemNames[ids[0]]).append("\n").append(armTexts[ids[0]]).append("\n").append("等级要求：");
         byte firstId = ids[0];
         this.createMessage(buffer.append(itemStats[firstId][6]).toString(), 1);
      } else {
         this.bagMenu = null;
         this.createMessage("没有任何物品", 0);
      }

   }
}
