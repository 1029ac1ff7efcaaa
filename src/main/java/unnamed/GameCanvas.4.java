package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static byte mode;
    public static byte screenState;
    private int pendingX;
    private int pendingY;
    private boolean pointerPending;
    static final Font font;
    static final int fontHeight;
    ObjectList overlays;
    byte animStep;
    byte nextScreen;
    int lives;
    Image backImage;
    private long lastSaveTime;
    static int offsetX;
    int curIndex;
    int[] gridCells;
    private int[] cursorPos;
    private int[][] mapGrid;
    private int playMinutes;
    private int[] equipSlots;
    byte[][] mapData;
    boolean lastFlag;
    private static boolean musicOn;
    private boolean soundOn;
    static boolean gameOver;
    private static boolean hintShown;
    static boolean canDrag;
    String currentName;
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
    private boolean flagO;
    private boolean flagP;
    private static Image roleImage;
    private static byte roleCount;
    private int animTick2;
    private static Image[] buttonImages;
    int cameraX;
    int cameraY;
    private static int[][] fightSprTable;
    TileMap map;
    static Actor player;
    static ObjectList actors;
    static ObjectList items;
    static int goldCount;
    static int gemCount;
    private String mapName;
    private static boolean keyFire;
    private static boolean keyDown;
    private static boolean keyDown2;
    private static boolean keyRight;
    static boolean busy;
    String saveName;
    static String[] dialogTexts;
    private static String[] tempNames;
    private static String tempPath;
    static boolean gameOver2;
    long[] goldEarned;
    long[] currentValues;
    private long[] timerC;
    static int[] unitLevel;
    static int[] attackValues;
    static int[] attackMax;
    static int[] currentMp;
    static int[] defenseMax;
    static int[][] unitStats;
    static int attackStatIndex;
    static int attrIndexB;
    private static int[] counterTable;
    int gold;
    int selectedIndex;
    static byte[][] equipIds;
    int[][] recentPositions;
    static int[] armCosts;
    int effectTimer;
    Image[] frames;
    int bonusValue;
    boolean animating;
    private int cursorX;
    private int cursorY;
    int menuIndex;
    private ItemList equipMenu2;
    ScriptRunner data;
    BattleScreen battle;
    private int digestE;

    /**
     * Writes one save record to the record store named "HTCS" plus the slot number, replacing the
     * old store, so each slot holds exactly one record. The field order here is the file format:
     * any loader must read the same fields, with the same widths, in the same order.
     */
    private void saveGame(int slot) {
        try {
            // The old store is deleted first so that the single addRecord below leaves one record
            // rather than adding to earlier saves. If no store exists yet, the exception jumps to
            // the catch block and nothing is written for this call.
            RecordStore.deleteRecordStore(new StringBuffer().append("HTCS").append(slot).toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(ScriptRunner.varCount);

            int i;
            for (i = 0; i < ScriptRunner.varCount; ++i) {
                out.writeInt(ScriptRunner.varValues[i]);
            }

            out.writeShort(goldCount);
            out.writeShort(gemCount);
            out.writeShort(player.x);
            out.writeShort(player.y);
            out.writeByte(player.facing);
            out.writeByte(nextScreen);

            // Only the first nextScreen entries of gridCells are written, after their count as a
            // byte, so nextScreen must stay between 0 and 127 and must not exceed
            // gridCells.length.
            for (i = 0; i < nextScreen; ++i) {
                out.writeInt(gridCells[i]);
            }

            // Each name is written as a byte count followed by the raw bytes from getBytes(), but
            // the count is the string length in chars. The two match only when every char encodes
            // to one byte, and the length must stay under 128 to survive writeByte.
            out.writeByte(saveName.length());
            out.write(saveName.getBytes());
            out.writeByte(mapName.length());
            out.write(mapName.getBytes());
            out.writeInt(gold);

            for (i = 0; i < armCosts.length; ++i) {
                out.writeInt(armCosts[i]);
            }

            // per-unit data for the three party members
            for (i = 0; i < 3; ++i) {
                int n;
                for (n = 0; n < 5; ++n) {
                    out.writeByte(equipIds[i][n]);
                }

                for (n = 0; n < 40; ++n) {
                    out.writeByte(battle.skillLevels[i][n]);
                }

                for (n = 0; n < 40; ++n) {
                    out.writeByte(mapData[i][n]);
                }

                out.writeByte(equipSlots[i]);
                out.writeByte(battle.skillMaxLevels[i]);
                out.writeLong(goldEarned[i]);
                out.writeLong(currentValues[i]);
                out.writeLong(timerC[i]);
                out.writeByte(unitLevel[i]);
                out.writeInt(attackValues[i]);
                out.writeInt(attackMax[i]);
                out.writeInt(currentMp[i]);
                out.writeInt(defenseMax[i]);
                // Only stat columns 0, attackStatIndex and attrIndexB are saved; any other columns
                // of unitStats are not kept.
                out.writeInt(unitStats[i][0]);
                out.writeInt(unitStats[i][attackStatIndex]);
                out.writeInt(unitStats[i][attrIndexB]);

                // recentPositions is indexed position first, then unit, which is the reverse of
                // the other per-unit arrays.
                for (n = 0; n < 9; ++n) {
                    out.writeShort(recentPositions[n][i]);
                }
            }

            out.writeInt(cameraX);
            out.writeInt(cameraY);
            out.writeBoolean(hintShown);
            out.writeBoolean(gameOver);
            out.writeBoolean(musicOn);
            out.writeBoolean(soundOn);
            out.writeUTF(currentName);
            // add the minutes played since the last save
            this.playMinutes += (int) (timeNow() - lastSaveTime) / '\uea60';
            lastSaveTime = timeNow();
            out.writeInt(this.playMinutes);
            out.writeBoolean(flagO);
            out.writeBoolean(flagP);
            out.writeInt(this.lives);
            out.writeInt(battle.gold);
            out.writeLong(data.costStep);
            out.writeInt(data.baseHp);
            out.writeInt(data.baseExp);
            out.writeInt(data.baseAtk);
            out.writeInt(data.baseDef);
            out.writeByte(equipHead);
            out.writeByte(difficulty);
            out.writeByte(armorSlot);
            out.writeByte(defense);
            out.writeByte(attack);
            out.writeByte(armor);
            out.writeByte(accSlot1);
            out.writeByte(accSlot2);
            out.writeByte(extraSlot1);
            out.writeByte(battleState);
            out.writeByte(exitState);
            // The store is written only after the whole buffer has been built, so a failure while
            // building leaves no store for this slot, because the delete above has already run.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(slot).toString(), true);
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.data.showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, false);
    }

    /**
     * The store is opened with create set to true, so checking an unused slot leaves an empty
     * store behind. Any error makes the method report false.
     */
    private static boolean slotExists(int slot) {
        boolean exists = false;

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(slot).toString(), true)).getNumRecords() > 0) {
                exists = true;
            } else {
                exists = false;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return exists;
    }

    /**
     * Returns the experience needed to go from the unit's current level to the next one. Each band
     * uses a curve that rises toward its top level, with a fixed value at 9, 19 and 29; for
     * example, level 5 needs 120*7/5+400 = 568. Inside each band the divisor stays positive:
     * 10-level for levels up to 8, 20-level up to 18, 30-level up to 28, 50-level up to 49. For
     * levels of 50 and above the divisor 51-level is 1 at level 50, 0 at level 51 and negative
     * beyond.
     */
    static long expForLevel(int unit) {
        long exp;
        if (unitLevel[unit] == 0) {
            exp = 100L;
        } else if (unitLevel[unit] == 1) {
            exp = 200L;
        } else if (unitLevel[unit] < 9) {
            exp = 120 * (unitLevel[unit] + 2) / (10 - unitLevel[unit]) + 400;
        } else if (unitLevel[unit] == 9) {
            exp = 1300L;
        } else if (unitLevel[unit] < 19) {
            exp = 1200 * (unitLevel[unit] + 3) / (20 - unitLevel[unit]) + 700;
        } else if (unitLevel[unit] == 19) {
            exp = 15500L;
        } else if (unitLevel[unit] < 29) {
            exp = 4000 * unitLevel[unit] / (30 - unitLevel[unit]) + 1000;
        } else if (unitLevel[unit] == 29) {
            exp = 170000L;
        } else if (unitLevel[unit] <= 49) {
            exp = 20000 * (unitLevel[unit] + 10) / (50 - unitLevel[unit]) + 10000;
        } else {
            exp = 80000 * (unitLevel[unit] + 10) / (51 - unitLevel[unit]) + 10000;
        }

        return exp;
    }

    /**
     * Rebuilds a unit from its base stats for its current level. It resets the learned skills,
     * takes off the equipment bonuses, replays the growth for every level, then puts the bonuses
     * back and refills both current values to their maximums.
     */
    final void recalcUnit(int unit) {
        // number of skills learned at the current level
        int skillCount = 0;
        switch(unit) {
            case 0:
                if (unitLevel[unit] < 3) {
                    skillCount = 1;
                } else if (unitLevel[unit] < 7) {
                    skillCount = 2;
                } else if (unitLevel[unit] < 12) {
                    skillCount = 3;
                } else if (unitLevel[unit] < 18) {
                    skillCount = 4;
                } else if (unitLevel[unit] < 22) {
                    skillCount = 5;
                } else if (unitLevel[unit] < 25) {
                    skillCount = 6;
                } else {
                    skillCount = 7;
                }
                break;
            case 1:
                if (unitLevel[unit] < 3) {
                    skillCount = 1;
                } else if (unitLevel[unit] < 7) {
                    skillCount = 2;
                } else if (unitLevel[unit] < 11) {
                    skillCount = 3;
                } else if (unitLevel[unit] < 15) {
                    skillCount = 4;
                } else if (unitLevel[unit] < 18) {
                    skillCount = 5;
                } else if (unitLevel[unit] < 22) {
                    skillCount = 6;
                } else if (unitLevel[unit] < 25) {
                    skillCount = 7;
                } else if (unitLevel[unit] < 28) {
                    skillCount = 8;
                } else {
                    skillCount = 9;
                }
                break;
            case 2:
                if (unitLevel[unit] < 5) {
                    skillCount = 1;
                } else if (unitLevel[unit] < 9) {
                    skillCount = 2;
                } else if (unitLevel[unit] < 14) {
                    skillCount = 3;
                } else if (unitLevel[unit] < 20) {
                    skillCount = 4;
                } else if (unitLevel[unit] < 23) {
                    skillCount = 5;
                } else if (unitLevel[unit] < 27) {
                    skillCount = 6;
                } else {
                    skillCount = 7;
                }
        }

        // first skill id of this unit
        int firstSkill = 0;
        if (unit == 0) {
            firstSkill = 0;
        } else if (unit == 1) {
            firstSkill = 7;
        } else if (unit == 2) {
            firstSkill = 16;
        }

        byte maxSkill = this.battle.skillMaxLevels[unit];

        int i;
        // Clears the mapData entry for each skill the unit currently has; a negative skill entry
        // marks an empty slot. It has to run before the skills are learned again below.
        for (i = 0; i <= maxSkill; ++i) {
            if (this.battle.skillLevels[unit][i] >= 0) {
                this.mapData[unit][this.battle.skillLevels[unit][i]] = 0;
            }
        }

        for (i = 0; i < skillCount; ++i) {
            this.data.learnSkill((byte) unit, (byte) (firstSkill + i));
        }

        this.battle.skillMaxLevels[unit] = (byte) (skillCount - 1);

        // Equipment bonuses are removed before growth is applied and added back afterwards, so
        // percentage growth only ever scales the base stats.
        for (i = 0; i < 5; ++i) {
            this.applyItem(unit, equipIds[unit][i], -1);
        }

        // growth rates in percent per level
        int[] growth = new int[5];
        switch(counterTable[unit]) {
            case 0:
                growth[0] = 105;
                growth[1] = 104;
                growth[2] = 106;
                growth[3] = 104;
                growth[4] = 103;
                break;
            case 1:
                growth[0] = 103;
                growth[1] = 107;
                growth[2] = 103;
                growth[3] = 102;
                growth[4] = 104;
                break;
            case 2:
                growth[0] = 103;
                growth[1] = 106;
                growth[2] = 108;
                growth[3] = 103;
                growth[4] = 102;
        }

        attackValues[unit] = fightSprTable[unit][2];
        attackMax[unit] = fightSprTable[unit][3];
        currentMp[unit] = fightSprTable[unit][4];
        defenseMax[unit] = fightSprTable[unit][5];
        unitStats[unit][0] = fightSprTable[unit][6];
        unitStats[unit][attackStatIndex] = fightSprTable[unit][7];
        unitStats[unit][attrIndexB] = fightSprTable[unit][8];
        int cappedLevel = unitLevel[unit];
        if (unitLevel[unit] > 39) {
            cappedLevel = 39;
        }

        int level;
        // Growth starts at level 2, so a level-1 unit keeps its base stats. Each step uses integer
        // division, so rounding down builds up; for example, 50*105/100 gives 52, and then
        // 52*105/100 gives 54.
        for (level = 2; level <= cappedLevel; ++level) {
            attackMax[unit] = attackMax[unit] * growth[0] / 100;
            defenseMax[unit] = defenseMax[unit] * growth[1] / 100;
            unitStats[unit][0] = unitStats[unit][0] * growth[2] / 100;
            unitStats[unit][attackStatIndex] = unitStats[unit][attackStatIndex] * growth[3] / 100;
            unitStats[unit][attrIndexB] = unitStats[unit][attrIndexB] * growth[4] / 100;
        }

        int n;
        // Levels 40 to 49 grow by 1% per level. Small stats stop growing here, because x*101/100
        // equals x whenever x is below 100.
        if (unitLevel[unit] > 39) {
            for (n = 0; n < 5; ++n) {
                growth[n] = 101;
            }

            n = unitLevel[unit];
            if (unitLevel[unit] > 49) {
                n = 49;
            }

            for (level = 40; level <= n; ++level) {
                attackMax[unit] = attackMax[unit] * growth[0] / 100;
                defenseMax[unit] = defenseMax[unit] * growth[1] / 100;
                unitStats[unit][0] = unitStats[unit][0] * growth[2] / 100;
                unitStats[unit][attackStatIndex] = unitStats[unit][attackStatIndex] * growth[3] / 100;
                unitStats[unit][attrIndexB] = unitStats[unit][attrIndexB] * growth[4] / 100;
            }
        }

        // From level 50 on, each step multiplies by 108/105, about 2.9%, with no upper cap on the
        // level.
        if (unitLevel[unit] > 49) {
            for (n = 0; n < 5; ++n) {
                growth[n] = 108;
            }

            n = unitLevel[unit];

            for (level = 50; level <= n; ++level) {
                attackMax[unit] = attackMax[unit] * growth[0] / 105;
                defenseMax[unit] = defenseMax[unit] * growth[1] / 105;
                unitStats[unit][0] = unitStats[unit][0] * growth[2] / 105;
                unitStats[unit][attackStatIndex] = unitStats[unit][attackStatIndex] * growth[3] / 105;
                unitStats[unit][attrIndexB] = unitStats[unit][attrIndexB] * growth[4] / 105;
            }
        }

        for (n = 0; n < 5; ++n) {
            this.applyItem(unit, equipIds[unit][n], 1);
        }

        attackValues[unit] = attackMax[unit];
        currentMp[unit] = defenseMax[unit];
    }

    /**
     * Does one level-up step. timerC takes the experience needed for the level being left, then
     * the level goes up by one, so expForLevel is evaluated at the old level. The growth step here
     * must give the same result as recalcUnit replaying the same level.
     */
    final void levelUpUnit(int unit) {
        timerC[unit] = expForLevel(unit);
        unitLevel[unit]++;
        ScriptRunner.setVar("keyNum", lives);
        int index = unit;
        GameCanvas canvas = this;
        // skill learned on reaching the new level, if any
        int newSkill = -1;
        switch(index) {
            case 0:
                if (unitLevel[index] == 3) {
                    newSkill = 1;
                } else if (unitLevel[index] == 7) {
                    newSkill = 2;
                } else if (unitLevel[index] == 12) {
                    newSkill = 3;
                } else if (unitLevel[index] == 18) {
                    newSkill = 4;
                } else if (unitLevel[index] == 22) {
                    newSkill = 5;
                } else if (unitLevel[index] == 25) {
                    newSkill = 6;
                }
                break;
            case 1:
                if (unitLevel[index] == 3) {
                    newSkill = 8;
                } else if (unitLevel[index] == 7) {
                    newSkill = 9;
                } else if (unitLevel[index] == 11) {
                    newSkill = 10;
                } else if (unitLevel[index] == 15) {
                    newSkill = 11;
                } else if (unitLevel[index] == 18) {
                    newSkill = 12;
                } else if (unitLevel[index] == 22) {
                    newSkill = 13;
                } else if (unitLevel[index] == 25) {
                    newSkill = 14;
                } else if (unitLevel[index] == 28) {
                    newSkill = 15;
                }
                break;
            case 2:
                if (unitLevel[index] == 5) {
                    newSkill = 17;
                } else if (unitLevel[index] == 9) {
                    newSkill = 18;
                } else if (unitLevel[index] == 14) {
                    newSkill = 19;
                } else if (unitLevel[index] == 20) {
                    newSkill = 20;
                } else if (unitLevel[index] == 23) {
                    newSkill = 21;
                } else if (unitLevel[index] == 27) {
                    newSkill = 22;
                }
        }

        if (newSkill >= 0) {
            canvas.data.learnSkill((byte) index, (byte) newSkill);
        }

        int[] growth = new int[5];

        int i;
        for (i = 0; i < 5; ++i) {
            this.applyItem(unit, equipIds[unit][i], -1);
        }

        int divisor = 100;
        // At level 60 and above no branch matches, so every growth factor stays 0 and the five
        // stats become 0.
        if (unitLevel[unit] < 40) {
            switch(counterTable[unit]) {
                case 0:
                    growth[0] = 105;
                    growth[1] = 104;
                    growth[2] = 106;
                    growth[3] = 104;
                    growth[4] = 103;
                    break;
                case 1:
                    growth[0] = 103;
                    growth[1] = 107;
                    growth[2] = 103;
                    growth[3] = 102;
                    growth[4] = 104;
                    break;
                case 2:
                    growth[0] = 103;
                    growth[1] = 106;
                    growth[2] = 108;
                    growth[3] = 103;
                    growth[4] = 102;
            }
        } else if (unitLevel[unit] < 50) {
            for (i = 0; i < 5; ++i) {
                growth[i] = 101;
            }
        } else if (unitLevel[unit] < 60) {
            for (i = 0; i < 5; ++i) {
                growth[i] = 108;
            }

            divisor = 105;
        }

        attackMax[unit] = attackMax[unit] * growth[0] / divisor;
        defenseMax[unit] = defenseMax[unit] * growth[1] / divisor;
        unitStats[unit][0] = unitStats[unit][0] * growth[2] / divisor;
        unitStats[unit][attackStatIndex] = unitStats[unit][attackStatIndex] * growth[3] / divisor;
        unitStats[unit][attrIndexB] = unitStats[unit][attrIndexB] * growth[4] / divisor;

        for (i = 0; i < 5; ++i) {
            this.applyItem(unit, equipIds[unit][i], 1);
        }

        attackValues[unit] = attackMax[unit];
        currentMp[unit] = defenseMax[unit];
    }

    private void loadRoleImage() {
        int typeId = ((Actor) items.get(this.selectedIndex)).typeId;
        roleImage = null;
        roleImage = loadImage(new StringBuffer().append("/armrole").append(typeId).append(".png").toString());
    }

    /**
     * Resets the per-map state and loads the map named by mapFile. ScriptRunner.state is set to 4
     * while loading and 3 when done.
     */
    final boolean startGame(String mapFile, String unusedName) {
        ScriptRunner.state = 4;
        gemCount = 0;
        goldCount = 0;
        cameraY = 0;
        animTick2 = 0;
        cameraX = 0;
        battle.canFlee = true;
        releaseResources();
        buttonImages = new Image[roleCount];
        ObjectList overlayList;
        (overlayList = overlays).clear();
        keyRight = false;
        keyDown2 = false;
        keyDown = false;
        keyFire = false;
        gameOver2 = false;
        animating = false;
        lastFlag = false;
        gemCount = 0;
        goldCount = 0;
        cursorY = 0;
        cursorX = 0;
        effectTimer = 0;
        menuIndex = 0;
        canDrag = false;
        ScriptRunner.setVar("level", unitLevel[0]);
        ScriptRunner.setVar("money", gold);
        this.frames = null;
        // The old frames are released before the map is built, so the old and new images are not
        // held in memory together.
        Util.collectGarbage();
        this.mapName = ScriptRunner.scriptName;
        // The player is added to both lists at index 0. The loop below starts at 1 so that it
        // skips the player.
        actors.add(player);
        items.add(player);
        // The first call builds the TileMap; later calls reload the existing one.
        if (this.map == null) {
            this.map = new TileMap(ScriptRunner.loadedScript, mapFile, GameConstants.screenWidth, GameConstants.screenHeight, true);
        } else {
            this.map.reload(ScriptRunner.loadedScript, mapFile, false);
        }

        if (ScriptRunner.getVar("R1") == 2) {
            // Party members are placed on the player's tile: the pixel position divided by the
            // tile size gives the tile coordinates.
            this.data.addActor(dialogTexts[1], 1, 1, player.x / this.map.tileWidth, player.y / this.map.tileHeight, true, true, null, null, true);
        }

        if (ScriptRunner.getVar("R2") == 2) {
            this.data.addActor(dialogTexts[2], 2, 1, player.x / this.map.tileWidth, player.y / this.map.tileHeight, true, true, null, null, true);
        }

        // When gameOver is set, the player gets a fixed animation and every other actor in items
        // is made to act once and then deactivated.
        if (gameOver) {
            (tempNames = new String[1])[0] = "/01_1.png";
            tempPath = "/01_1.a";
            player.animation = loadFrames(tempPath, tempNames);
            tempNames = null;
            tempPath = null;

            for (int i = 1; i < items.size; ++i) {
                Actor actor;
                (actor = (Actor) items.get(i)).act(actor.facing);
                actor.active = false;
            }
        } else if (player.animation == null) {
            player.loadAnimation();
        }

        ScriptRunner.state = 3;
        return true;
    }

    static boolean isActionKey(int keyCode) {
        // 53 is the key code for '5' on the keypad; the other two values are also accepted.
        return keyCode == 100005 || keyCode == 53 || keyCode == 100004;
    }

    private void refreshMap() {
        this.loadSlots(this.selectedIndex);
        this.equipMenu2.setOffsets(this.mapGrid, this.cursorPos);
    }

    /**
     * Any release clears all four key flags.
     */
    protected final void pointerReleased(int x, int y) {
        keyRight = false;
        keyDown2 = false;
        keyDown = false;
        keyFire = false;
        if (screenState == 18) {
            canDrag = false;
        }

    }

    protected final void pointerPressed(int x, int y) {
        // A press is only stored for later handling, and is dropped while busy or before animStep
        // reaches 5. A later press overwrites an unhandled one.
        if (!busy && animStep >= 5) {
            this.pendingX = x;
            this.pendingY = y;
            this.pointerPending = true;
        }
    }

    static boolean isPointInRect(int px, int py, int x, int y, int width, int height) {
        // The comparisons are strict, so points on the rectangle's edges count as outside.
        return px > x && px < x + width && py > y && py < y + height;
    }
}
