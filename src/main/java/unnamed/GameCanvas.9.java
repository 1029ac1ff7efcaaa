package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    
    static byte mode;
    public static byte screenState; 
    final static Font font;
    final static int fontHeight;
    final static int lineHeight;
    Effect currentScene;
    public static MidiPlayer engine;
    ObjectList overlays;
    byte animStep;
    byte nextScreen;
    int lives;
    Image backImage;
    Image backgroundImage2;
    Image costBar;
    private Image arrowImage;
    private Image[] headImages;
    private Image imageCursor;
    static int offsetX;
    static int offsetY;
    static int panelWidth;
    static int panelHeight;
    int curIndex;
    int cursorY2;
    int[] gridCells;
    static int hoverTicks;
    private static int animTick;
    int screenWidth;
    int anchorY;
    int cellStartX;
    int cellStartY;
    int cellSize;
    byte[][] mapData;
    boolean dragging;
    boolean canUseItem;
    static boolean gameOver;
    String currentName;
    String actionName;
    static String[] messageLines;
    static byte mode2;
    static String mainMusicPath;
    Image armImage;
    private Image imageTitle;
    static Image[] digitImages;
    private static Image imageItems;
    static Image armfImage;    
    private static Image barImage;
    private static Image badgeImage;
    private static Image dataImage3;
    private static Image arrowImage2;   
    private static Image roleImage;
    private int animTick2;
    private static Image[] buttonImages;
    private static int[] spriteX; 
    private static int[] spriteY;
    private static int[] spriteFrame;  
    private static int[] spriteAnchor;
    int cameraX;
    int cameraY;
    private static short[][] itemStats;
    TileMap map;
    static Actor player;
    static ObjectList actors;
    static ObjectList items;
    static int goldCount;
    static int gemCount;
    private static boolean keyFire;
    private static boolean keyDown;
    private static boolean keyDown2;
    private static boolean keyRight;
    private static String[] tempFrames;
    private static String tempPath;
    static String[] itemNames;
    static String[] armTexts;
    static int[] unitLevel;
    static int[] attackValues;
    static int[] attackMax;
    static int[] currentMp;
    static int[] defenseMax;
    static int[][] unitStats;
    static int attackStatIndex;
    static int attrIndexB;
    int[][] recentPositions;
    static int[] armCosts;
    static int[] armRanges;
    private byte selectedTab;
    boolean flashing;
    int flashColor;
    int effectTimer;
    int bonusValue;
    int effectStep;
    boolean animating;
    private ItemList menuPanel;
    ItemList itemMenu;
    private ItemList backButton;
    ItemList activeMenu;
    private ItemList infoPanel;
    private ItemList menuPanel2;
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
    ScriptRunner data;
    BattleScreen battle;
    ItemMenu hud;  
    public static Hashtable imageCache;
    private int dragX;
    private int dragY;
    int elapsedTicks;
    private static String[] splashTexts;
    private int splashIndex = 0;
    private Image logoImage;
    private long splashTime;
    private static int authLevel;


    /**
     * Builds the bag menu from item ids 90 to 99 only, the ones with a positive count in
     * armRanges. At most ten ids are collected, so the 90-slot buffer is never filled.
     */
    private void showItemList() {
        byte[] ids = new byte[90];
        int count = 0;
        recalcItemCounts();
        for (int id = 90; id < 100; id++) {
            if (armRanges[id] > 0) {
                ids[count] = (byte) id;
                count++;
            }
        }
        byte[] found = null;
        // The ids are copied into an array of exact length so the menu and its id array match the
        // number of items held.
        if (count > 0) {
            found = new byte[count];
            for (int i = 0; i < count; i++) {
                found[i] = ids[i];
            }
        } 
        byte ids2[] = found;    
        if (ids2 != null) {
            String items2[] = new String[ids2.length];
            // Counts are recalculated again so each label shows the current quantity, e.g. "name x
            // 3".
            recalcItemCounts();
            for (int i = 0; i < items2.length; i++) {
                items2[i] = itemNames[ids2[i]] + " x " + armRanges[ids2[i]];
            }
            bagMenu = new ItemList(items2, armImage, ids2, 8, 15, 20 + offsetX, 55 + offsetY, 3, 1, 119);
            bagMenu.visible = false;
            bagMenu.cellHeight = 20;
            // Opens with the description of the first listed item, since that row is selected
            // first.
            createMessage(itemNames[ids2[0]] + "\n" + armTexts[ids2[0]], 1);
            return;
        }
        // With nothing held, bagMenu is left null; the draw code checks for null before painting
        // the build panel.
        bagMenu = null;
        createMessage("没有任何物品", 0);
    }

    private void releaseImages() {
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = null;
        }
        armImage = null;
        armfImage = null;
        roleImage = null;
        backImage = null;
        backgroundImage2 = null;
        costBar = null;
        imageCursor = null;
        dataImage3 = null;
        badgeImage = null;
        barImage = null;
        arrowImage = null;
        arrowImage2 = null;
        for (int i = 0; i < headImages.length; i++) {
            headImages[i] = null;
        }
        Util.collectGarbage();
    }

    /**
     * Adds column 7 of the item's stat row to the target's value in attackValues and caps it at
     * attackMax. For example, 80 + 50 with a cap of 100 gives 100. When dragging is set, the
     * target comes from BattleScreen.allies; otherwise it comes from the party list items.
     */
    private void applyHpItem(int slot, int statRow) {
        int typeIndex;
        int typeId;
        if (dragging) {
            Unit unit = BattleScreen.allies[slot];
            // Paused battle units refuse the item. Clearing canUseItem tells the caller not to go
            // on with the use.
            if (unit.paused) {
                String message = "无法对" + unit.name + "" + "使用该物品！";
                canUseItem = false;
                data.showMessage(message, 1000, false);
                return;
            }
            typeIndex = unit.typeIndex;
            attackValues[typeIndex] += itemStats[statRow][7];
            if (attackValues[typeIndex] > attackMax[typeIndex]) {
                attackValues[typeIndex] = attackMax[typeIndex];
            }
        } else {
            Actor target = (Actor) items.get(slot);
            typeId = target.typeId;
            attackValues[typeId] += itemStats[statRow][7];
            if (attackValues[typeId] > attackMax[typeId]) {
                attackValues[typeId] = attackMax[typeId];
            }
        }
    }

    /**
     * Same pattern as applyHpItem, but adds column 8 to currentMp and caps it at defenseMax.
     */
    private void applyMpItem(int slot, int statRow) {
        int typeIndex;
        int typeId;
        if (dragging) {
            Unit unit = BattleScreen.allies[slot];
            if (unit.paused) {
                String message = "无法对" + unit.name + "" + "使用该物品！";
                canUseItem = false;
                data.showMessage(message, 1000, false);
                return;
            }
            typeIndex = unit.typeIndex;
            currentMp[typeIndex] += itemStats[statRow][8];
            if (currentMp[typeIndex] > defenseMax[typeIndex]) {
                currentMp[typeIndex] = defenseMax[typeIndex];
            }
        } else {
            Actor target = (Actor) items.get(slot);
            typeId = target.typeId;
            currentMp[typeId] += itemStats[statRow][8];
            if (currentMp[typeId] > defenseMax[typeId]) {
                currentMp[typeId] = defenseMax[typeId];
            }
        }
    }

    /**
     * Permanent bonuses are only allowed outside dragging mode. Column 6 of the stat row is the
     * required unitLevel. bonusType 1 to 5 add columns 7 to 11 to the matching stat; any other
     * bonusType changes nothing and shows no message.
     */
    private void applyEquipBonus(int slot, int statRow, int bonusType) {
        if (dragging) {
            canUseItem = false;
            data.showMessage("无法使用该物品！", 1000, false);
            return;
        }
        int typeId = ((Actor) items.get(slot)).typeId;
        if (unitLevel[typeId] >= itemStats[statRow][6]) {
            if (bonusType == 1) {
                attackMax[typeId] += itemStats[statRow][7];
                return;
            }
            if (bonusType == 2) {
                defenseMax[typeId] += itemStats[statRow][8];
                return;
            }
            if (bonusType == 3) {
                unitStats[typeId][0] += itemStats[statRow][9];
                return;
            }
            if (bonusType == 4) {
                unitStats[typeId][attackStatIndex] += itemStats[statRow][10];
                return;
            }
            if (bonusType == 5) {
                unitStats[typeId][attrIndexB] += itemStats[statRow][11];
                return;
            }
        } else {
            canUseItem = false;
            data.showMessage("等级不足，无法使用！", 1000, false);
        }
    }

    /**
     * Appends to the parallel sprite arrays at index animTick2. Coordinates are shifted left by 4,
     * so they are multiplied by 16: x = 3 is stored as 48.
     */
    final  void addSprite(String name, int x, int y, int frame, int anchor) {
        spriteFrame[animTick2] = frame;
        spriteAnchor[animTick2] = anchor;
        buttonImages[animTick2] = loadImage(name);
        spriteX[animTick2] = x << 4;
        spriteY[animTick2] = y << 4;
        animTick2++;
    }

    /**
     * Pushes the player's current x, y and facing onto the front of the history, dropping the
     * oldest entry.
     */
    private void shiftPositions() {
        for (int i = recentPositions.length - 1; i > 0; i--) {
            recentPositions[i][0] = recentPositions[i - 1][0];
            recentPositions[i][1] = recentPositions[i - 1][1];
            recentPositions[i][2] = recentPositions[i - 1][2];
        }
        recentPositions[0][0] = player.x;
        recentPositions[0][1] = player.y;
        recentPositions[0][2] = player.facing;

        // each follower takes the leader's position from 4 * its index steps back
        ObjectList itemList = items;
        for (int i = 1; i < itemList.size; i++) {
            Actor actor = (Actor) items.get(i);
            actor.x = recentPositions[i << 2][0];
            actor.y = recentPositions[i << 2][1];
            actor.facing = (byte) recentPositions[i << 2][2];
            // Marks the follower as moved after its position is overwritten.
            actor.moved = true;
        }
    }

    /**
     * True when some item's value in the selectedTab column lies between 5 and 19 and its armCosts
     * entry is positive.
     */
    private boolean hasUsableItem(int slot) {
        boolean found = false;
        for (int i = 0; i < armCosts.length; i++) {
            byte selected = selectedTab;
            if (itemStats[i][selected] >= 5) {
                selected = selectedTab;
                if (itemStats[i][selected] <= 19 && armCosts[i] > 0) {
                    return true;
                }
            }
        }
        return found;
    }

    /**
     * For stage 0, swaps the player to the single-frame "/01_1" animation and hides every
     * follower. The gameOver flag keeps the swap from running twice. The temporary frame path
     * fields are cleared right after loading.
     */
    final void loadStage(int stage) {
        if (stage == 0 && !gameOver) {
            gameOver = true;
            player.releaseAnimation();
            tempFrames = new String[1];
            tempFrames[0] = "/01_1.png";
            tempPath = "/01_1.a";
            player.animation = loadFrames(tempPath, tempFrames);
            tempFrames = null;
            tempPath = null;
            for (int i = 1; i < items.size; i++) {
                Actor actor = (Actor) items.get(i);
                actor.active = false;
            }
        }
        menuPanel2 = null;
        screenState = 18;
    }

    /**
     * Reverses loadStage: restores the player's normal animation and shows the followers again.
     */
    final void unloadStage(int stage) {
        if (stage == 0 && gameOver) {
            gameOver = false;
            player.releaseAnimation();
            player.loadAnimation();
            for (int i = 1; i < items.size; i++) {
                Actor actor = (Actor) items.get(i);
                actor.active = true;
            }
        }
        infoPanel = null;
        // State 16 is the loading screen, so it is kept rather than replaced by 18.
        if (screenState != 16) {
            screenState = 18;
        }
    }

    static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        Util.drawImageRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y);
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the frame is on screen when
     * this method returns.
     */
    private synchronized void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * mode2 is used as the volume, and 0 means no music. Any running player is stopped first so
     * only one track plays. When mode2 is 0, a track already playing is not stopped.
     */
    static void playMusic() {
        if (mode2 > 0) {
            if (engine != null) {
                engine.stop();
                engine = null;
            }
            engine = new MidiPlayer(mainMusicPath, -1);
            engine.setVolume(mode2);
            engine.play();
        }
    }

    static void playFightMusic() {
        if (mode2 > 0) {
            if (engine != null) {
                engine.stop();
                engine = null;
            }
            engine = new MidiPlayer("/ft.mid", -1);
            engine.setVolume(mode2);
            engine.play();
        }
    }

    /**
     * If the image cannot be created, a blank 2x2 image is returned so callers always get an image
     * to draw.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return Image.createImage(2, 2);
        }
    }

    /**
     * A name found in the loaded script package is read from there; otherwise it falls back to the
     * application resources.
     */
    public static Image getImage(String name) {
        Image image;
        if (ScriptRunner.loadedScript != null && ScriptRunner.loadedScript.contains(name)) {
            image = ScriptRunner.loadedScript.loadImage(name);
        } else {
            image = loadImage(name);
        }
        return image;
    }

    /**
     * Uses the default script package when it holds the path; otherwise uses Animation.load.
     */
    static Animation loadFrames(String path, String[] image) {
        Animation animation;
        if (ScriptRunner.defaultScript != null && ScriptRunner.defaultScript.contains(path)) {
            animation = ScriptRunner.defaultScript.loadText(path, image);
        } else {
            animation = Animation.load(path, image);
        }
        return animation;
    }

    /**
     * Animations are released before each list is cleared, because after clear the actors can no
     * longer be reached. The three enemy slots are reset and then emptied, and the image cache is
     * dropped before garbage is collected.
     */
    static void releaseResources() {
        ObjectList itemList = items;
        for (int i = 0; i < itemList.size; i++) {
            ((Actor) items.get(i)).releaseAnimation();
        }
        ObjectList itemList2 = items;
        itemList2.clear();
        ObjectList actorList = actors;
        for (int i = 0; i < actorList.size; i++) {
            ((Actor) actors.get(i)).releaseAnimation();
        }
        ObjectList itemList22 = actors;
        itemList22.clear();
        for (int i = 0; i < 3; i++) {
            if (BattleScreen.enemies[i] != null) {
                BattleScreen.enemies[i].reset();
                BattleScreen.enemies[i] = null;
            }
        }
        imageCache.clear();
        Util.collectGarbage();
    }

    /**
     * Only one key is handled per call, in the order fire, right, keyDown2, keyDown. Moves 0 to 3
     * are passed to moveCursor.
     */
    private void handleKeyPress() {
        if (keyFire) {
            moveCursor(0);
            return;
        }
        if (keyRight) {
            moveCursor(3);
            return;
        }
        if (keyDown2) {
            moveCursor(2);
            return;
        }
        if (keyDown) {
            moveCursor(1);
            return;
        }
    }

    /**
     * Soft key labels depend on screenState. In state 15 the right label depends on the battle
     * state and on autoAttack.
     */
    private void drawButtons(Graphics graphics) {
        String softTwo = null;
        String softFour = null;
        switch (screenState) {
            case 2:
                softTwo = "确定";
                break;
            case 7:
            case 33:
            case 34:
            case 35:
            case 36:
            case 110:
            case 114:
            case 115:
            case 120: 
                softTwo = "确定";
                softFour = "返回";
                break;
            case 12:
            case 14:
            case 19:
            case 20:
            case 21:
            case 22:
            case 106:
            case 109:
            case 111:
            case 112:
            case 121:
                softTwo = null;
                softFour = "返回";
                break;
            case 15:
                if (BattleScreen.state != 6 && BattleScreen.state != 2) {
                    if (battle.autoAttack) {
                        softTwo = null;
                        softFour = "取消";
                    } else {
                        softTwo = null;
                        softFour = null;
                    }
                } else {
                    softTwo = null;
                    softFour = "返回";
                }
                break;
            case 18:
                softTwo = "菜单";
                softFour = "仙店";
                break;
            default:
                softTwo = null;
                softFour = null;
                break;
        }
        int softkeyY = GameConstants.screenHeight - fontHeight;
        if (dragging) {
            softkeyY = GameConstants.screenHeight - fontHeight;
        }
        // Each label is drawn in black one pixel up and to the left, then in white, which gives a
        // drop shadow. Anchor 20 is TOP | LEFT.
        graphics.setColor(0);
        if (softTwo != null) {
            graphics.drawString(softTwo, 2, softkeyY - 2, 20);
        }
        if (softFour != null) {
            graphics.drawString(softFour, GameConstants.screenWidth - font.stringWidth(softFour) - 2, softkeyY - 2, 20);
        }
        graphics.setColor(GameConstants.colorWhite);
        if (softTwo != null) {
            graphics.drawString(softTwo, 3, softkeyY - 1, 20);
        }
        if (softFour != null) {
            graphics.drawString(softFour, GameConstants.screenWidth - font.stringWidth(softFour) - 1, softkeyY - 1, 20);
        }
    }

    /**
     * Draws the actors in order of their bottom edge (y plus animation height), so actors lower on
     * screen cover those behind them. goldCount and gemCount are added as the camera offset.
     */
    private void drawSprites(Graphics graphics) {
        ObjectList actorList = actors;
        int[] sortKeys = new int[actorList.size];
        ObjectList actorList2 = actors;
        int[] sortOrder = new int[actorList2.size];
        for (int i = 0; i < sortKeys.length; i++) {
            sortKeys[i] = ((Actor) actors.get(i)).y + ((Actor) actors.get(i)).animation.height;
            sortOrder[i] = i;
        }
        // selection sort by bottom edge so lower actors are drawn on top
        for (int i = 0; i < actors.size - 1; i++) {
            int minKey = sortKeys[i];
            int minOrder = sortOrder[i];
            int minIndex = i;
            for (int j = i + 1; j < actors.size; j++) {
                if (sortKeys[j] < minKey) {
                    minKey = sortKeys[j];
                    minOrder = sortOrder[j];
                    minIndex = j;
                }
            }
            sortKeys[minIndex] = sortKeys[i];
            sortKeys[i] = minKey;
            sortOrder[minIndex] = sortOrder[i];
            sortOrder[i] = minOrder;
        }
        for (int i = 0; i < sortOrder.length; i++) {
            Actor actor = (Actor) actors.get(sortOrder[i]);
            if (actor.active && isOnScreen(actor)) {
                int drawX = actor.x + goldCount;
                int drawY = actor.y + gemCount;
                Animation anim;
                int frameId;

                int _x = drawX;
                Graphics _g = graphics;
                Actor _actor = actor;
                // Failures are caught per actor, so one bad frame lookup does not stop the rest of
                // the frame from drawing.
                try {
                    anim = _actor.animation;
                    frameId = anim.frameTable[_actor.action].frameIds[_actor.direction];
                    anim.draw(_g, frameId, _x, drawY);
                } catch (Exception e) {
                    Exception _ex = e;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While authLevel is below 1, only the logo screen is drawn. One entry of splashTexts is
     * processed per paint, up to 20. Anchor 0x3 is HCENTER | VCENTER.
     */
    public final void paint(Graphics graphics) {
        if (authLevel < 1) {
            if (splashIndex < 20) {
                splashTexts[splashIndex] = decodeSplashText(splashTexts[splashIndex]);
                splashIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (logoImage != null) {
                graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 0x3);
            }
            return;
        }
        drawGame(graphics);
    }

    private void drawGame(Graphics graphics) {
        // On tab 1, a non-zero drag offset clears the screen and then shifts everything drawn
        // after it.
        if (GameConstants.currentTab == 1) {
            if (dragX != 0 || dragY != 0) {
                Util.drawBox(graphics, 0, 0, getWidth(), getHeight(), 0, true);
                graphics.translate(dragX, dragY);
            }
        }
        graphics.setFont(font);
        if (map != null) {
            // The map offset is the negated camera value, matching the + goldCount / + gemCount
            // used when placing actors.
            map.setViewOffset(-goldCount, -gemCount);
        }
        switch (screenState) {
            case 1:
                drawSplash(graphics);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 33:
            case 106:
            case 107:
            case 108:
            case 109:
            case 111:
            case 112:
            case 114:
            case 115:
            case 116:
            case 119:
            case 120:
            case 121:
            case 123:
            case 125:
                // The world is not drawn while a battle is shown (dragging), or on state 33 when
                // mode is 1.
                if (!dragging && (screenState != 33 || mode != 1)) {
                    // New bullets appear every 8th tick while effectTimer is positive.
                    if (effectTimer > 0 && animTick % 8 == 0) {
                        spawnBullets();
                    }
                    Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
                    if (map != null) {
                        map.paint(graphics, 0, 0);
                    }
                    for (int i = 0; i < animTick2; i++) {
                        if (buttonImages[i] != null) {
                            int drawX = spriteX[i] + cameraX;
                            int drawY = spriteY[i] + cameraY;
                            // Anchors 1 to 4 nudge a sprite 8 pixels up, left, down or right.
                            if (spriteAnchor[i] == 1) {
                                drawY -= 8;
                            } else if (spriteAnchor[i] == 2) {
                                drawX -= 8;
                            } else if (spriteAnchor[i] == 3) {
                                drawY += 8;
                            } else if (spriteAnchor[i] == 4) {
                                drawX += 8;
                            }
                            Util.drawImageRegion(graphics, buttonImages[i], 0, 0, buttonImages[i].getWidth(), buttonImages[i].getHeight(), spriteFrame[i], drawX, drawY);
                        }
                    }
                    if (GameConstants.currentTab == 1) {
                        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    }
                    drawSprites(graphics);
                    if (map != null) {
                        map.paintOverlay(graphics, 0, 0);
                    }
                    // Drawing order: map, sprites, actors, map overlay, then full-screen flash
                    // effects on top.
                    if (flashing) {
                        Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, flashColor, true);
                    }
                    // The white flash shows on odd ticks only, and effectStep counts frames until
                    // it reaches bonusValue.
                    if (animating && effectStep < bonusValue) {
                        if (animTick % 2 == 1) {
                            Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, GameConstants.colorWhite, true);
                        }
                        effectStep++;
                    }
                    if (currentName != null) {
                        drawOutlinedString(graphics, currentName, GameConstants.screenWidth - font.stringWidth(currentName) - 3, 2, 0, GameConstants.colorYellow);
                    }
                }
                break;
            case 105:
                Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
                // Lines are 22 pixels apart and the block is centred vertically. For example, 4
                // lines take 88 pixels, starting at (screenHeight - 88) / 2.
                String[] lines = wrapText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", GameConstants.screenWidth);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedString(graphics, lines[i], (GameConstants.screenWidth - font.stringWidth(lines[i])) / 2, 
                            (GameConstants.screenHeight - lines.length * 22) / 2 + i * 22, 
                            GameConstants.colorYellow, 0);
                }
                break;
        }
        // Overlays are drawn over the world but under the battle and the menus.
        for (int i = 0; i < overlays.count(); i++) {
            ((ParticleEmitter) overlays.get(i)).draw(graphics);
        }
        // The battle scene is drawn over the map whenever dragging is set, except on the pause
        // screen.
        if (dragging && screenState != 105) {
            map.paint(graphics, 0, 0);
            battle.paint(graphics);
        }
        switch (screenState) {
            case 0:
                Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
                if (imageTitle != null) {
                    // 0x14 is TOP | LEFT, so the position is calculated by hand to centre the
                    // title.
                    graphics.drawImage(imageTitle, (GameConstants.screenWidth - imageTitle.getWidth()) / 2, 
                            (GameConstants.screenHeight - imageTitle.getHeight()) / 2, 0x14);
                }
                break;
            case 2:
                drawIntro(graphics);
                break;
            case 7:
                drawHud(graphics);
                break;
            case 8:
                if (screenState == 8) {
                    for (int i = 0; i < actors.size; i++) {
                        Actor actor = (Actor) actors.get(i);
                        if (actor.imageName.equals(actionName) && hoverTicks > 0) {
                            // The hover icon strip holds 7 frames side by side, and hoverTicks
                            // from 1 to 7 picks frame hoverTicks - 1. The shift binds after the
                            // subtraction, so the icon is centred on the actor's width.
                            int frameWidth = imageItems.getWidth() / 7;
                            int frameHeight = imageItems.getHeight();
                            Util.drawImageRegion(graphics, imageItems, (hoverTicks - 1) * frameWidth, 0, frameWidth, frameHeight, 0, 
                                    goldCount + actor.x + (actor.animation.width - frameWidth >> 1) + 1, 
                                    gemCount + actor.y - actor.animation.frames[0].image.height - frameHeight);
                        }
                    }
                }
                drawMessageBox(graphics, 10, GameConstants.screenHeight - (34 + (fontHeight << 1)) - (fontHeight >> 1), 8, 
                        GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)) + 5, cursorY2 >> 1, 
                        GameConstants.screenHeight - (17 + (fontHeight << 1)));
                break;
            case 10:
            case 12:
            case 19:
            case 21:
            case 119:
            case 120:
            case 121:
                if (equipMenu2 != null) {
                    drawSkillPanel(graphics);
                }
                if (equipChoice != null) {
                    drawSlotMenu(graphics);
                }
                if (equipSelectMenu != null) {
                    equipSelectMenu.paint(graphics);
                }
                if (bagMenu != null) {
                    drawBuildPanel(graphics);
                }
                if (itemMenu != null) {
                    itemMenu.paint(graphics);
                }
                if (battle.itemMenu != null && !dragging) {
                    drawUnitPanel(graphics);
                }
                if (activeMenu != null) {
                    // lastCondition blanks the screen behind the active menu, and an empty
                    // messageLines hides the menu.
                    if (data.lastCondition) {
                        Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
                    }
                    if (messageLines.length > 0) {
                        activeMenu.paint(graphics);
                    }
                }
                break;
            case 14:
                drawFrame(graphics);
                backButton.paint(graphics);
                break;
            case 16:
                drawLoading(graphics);
                break;
            case 20:
                drawFrame(graphics);
                drawDetailPanel(graphics);
                break;
            case 22:
                drawFrame(graphics);
                drawBuildPanel(graphics);
                break;
            case 33:
                drawVolumeMenu(graphics);
                break;
            case 34:
                drawFrame(graphics);
                nameMenu.paint(graphics);
                break;
            case 35:
                drawFrame(graphics);
                cancelButton.paint(graphics);
                break;
            case 36:
                drawCredits(graphics);
                break;
            case 106:
                if (menuPanel != null) {
                    menuPanel.paint(graphics);
                }
                break;
            case 109:
                hud.mainMenu.paint(graphics);
                break;
            case 110:
                drawHelp(graphics);
                break;
            case 111:
            case 112:
                drawFrame(graphics);
                drawSelectedInfo(graphics);
                break;
            case 113:
                if (saveMenu != null) {
                    saveMenu.paint(graphics);
                }
                break;
            case 114:
                if (nextButton != null) {
                    nextButton.paint(graphics);
                }
                break;
            case 115:
                if (actionMenu != null) {
                    actionMenu.paint(graphics);
                }
                break;
            case 116:
                if (closeButton != null) {
                    closeButton.paint(graphics);
                }
                break;
            case 123:
                if (confirmMenu != null) {
                    confirmMenu.paint(graphics);
                }
                break;
            case 124:
                drawMessage(graphics);
                break;
            case 125:
                drawSoundConfirm(graphics);
                break;
            default:
                break;
        }
        drawButtons(graphics);
    }

    /**
     * Shows one more character of the text each frame. The shift binds after the subtraction, so x
     * is (screenWidth - stringWidth) / 2.
     */
    private void drawLoading(Graphics graphics)  {
        String text = "载入中...";
        Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
        elapsedTicks++;
        int stringWidth = font.stringWidth(text);
        int x = GameConstants.screenWidth - stringWidth >> 1;
        int y = GameConstants.screenHeight - fontHeight >> 1;
        // Resets to 1 when the counter reaches the text length, so the substring end stays in the
        // range 1 to length - 1.
        if (elapsedTicks >= text.length()) {
            elapsedTicks = 1;
        }
        graphics.setColor(GameConstants.colorWhite);
        graphics.drawString(text.substring(0, elapsedTicks), x, y, Util.anchor);
    }
}
