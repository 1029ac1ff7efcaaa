package unnamed;

import com.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int lastState;
    static byte mode;
    public static byte screenState;
    private int pendingX;
    private int pendingY;
    private boolean pointerPending;
    static final Font font;
    static final int fontHeight;
    static final int lineHeight;
    Scene currentScene;
    public static Store store;
    ObjectList overlays;
    static Image[] arrowImages;
    byte subState;
    int counter;
    Image bufferImage;
    Image overlayImage;
    static int offsetX;
    static int offsetY;
    static int panelWidth;
    static int panelHeight;
    private static int pendingCommand;
    int cellStartX;
    int cellStartY;
    private int reservedWidth;
    private int[] cursorPos;
    static int cursorIndex;
    String currentId;
    private static int animTick;
    int menuX;
    int lastKey;
    int menuY;
    int screenWidth;
    int anchorY;
    int waitTime;
    int timer;
    int duration;
    byte[][] grid;
    boolean dragging;
    boolean locked;
    private boolean running;
    private boolean stopped;
    boolean lastFlag;
    static boolean gameOver;
    private static boolean commandReady;
    private String[][] mapNames;
    byte selection;
    private String[] commandNames;
    static byte level;
    int cameraX;
    int cameraY;
    private static short[] sprIds;
    private static int[][] fightSprTable;
    private static short[][] itemStats;
    private static byte fightSprColumns;
    private static byte armColumns;
    private static byte skillColumns;
    static int globalTick;
    GameMap map;
    static Actor player;
    static ObjectList actors;
    static int goldCount;
    static int gemCount;
    static boolean busy;
    int focusIndex;
    boolean shaking;
    static String[] dialogTexts;
    static String[] sprLabels;
    static String[] sprTexts;
    static String[] fightSprKeys;
    static String[] fightSprLabels;
    static String[] fightSprTexts;
    static String[] itemNames;
    static String[] armTexts;
    static String[] skillNames;
    static String[] skillNames2;
    static String[] skillIcons;
    static String[] skillLabels;
    static boolean gameOver2;
    private static byte[] armFlags;
    static int[] armCosts;
    static int[] armRanges;
    static byte[] armLevels;
    static int[] armCooldowns;
    int moveX;
    int moveY;
    int moveStep;
    ScriptRunner data;
    BattleScreen battle;
    private int dragX;
    private int dragY;
    private int frameDelay;
    private long endTime;
    private static long checkOffset;
    private byte frameStep = 2;
    private int tickCount;
    private int tickLimit;
    private static int authLevel;

    public final void run() {
        // Timed frame loop until checkOffset reaches endTime, then start-up
        if (authLevel < 1) {
            // This loop counts simulated time rather than wall-clock time. checkOffset advances by
            // exactly frameDelay per frame, whether the frame slept or overran. While the canvas
            // is hidden nothing advances and the loop keeps spinning, so the phase lasts endTime /
            // frameDelay shown frames.
            while (checkOffset < endTime) {
                if (isShown()) {
                    long startMillis = System.currentTimeMillis();
                    noop();
                    this.repaint();
                    this.serviceRepaints();
                    int spent = (int) (System.currentTimeMillis() - startMillis);
                    if (spent < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - spent);
                        } catch (java.lang.Exception e) {
                        }
                        checkOffset = checkOffset + frameDelay;
                    } else {
                        checkOffset = checkOffset + frameDelay;
                    }
                }
            }
            // Once the timed phase ends, authLevel is raised and the midlet is initialised. This
            // thread then returns, so the frame loop below only runs in a thread started with
            // authLevel at 1 or more. Any exception from initMidlet is swallowed.
            incrementAuth();
            try {
                this.initMidlet();
            } catch (java.lang.Exception e) {
            }
            return;
        } else {
            // This is the main game loop. The only ways out are the stopped flag or a null
            // key-value table during loading, and both quit the midlet.
            while (true) {
                if (this.lastState != screenState) {
                    this.lastState = screenState;
                }
                if (!this.stopped) {
                    // Commands and pointer events are only recorded by the event callbacks and are
                    // executed here, on the game thread, between frames. Each flag is cleared
                    // after its handler returns.
                    if (commandReady) {
                        runCommand(pendingCommand);
                        commandReady = false;
                    }

                    if (pointerPending) {
                        handlePointer(pendingX, pendingY);
                        pointerPending = false;
                    }

                    // When not running, the loop only polls every 500 ms, so queued commands and
                    // pointer events are still handled while paused.
                    if (this.running) {
                        long startMillis = System.currentTimeMillis();

                        if (this.currentScene != null) {
                            this.currentScene.update();
                        }

                        // These counters cycle through 0..100, which is 101 values. Checks such as
                        // animTick % 2 therefore do not alternate evenly at the wrap from 100 to
                        // 0.
                        if (ItemList.blinkTick < 100) {
                            ++ItemList.blinkTick;
                        } else {
                            ItemList.blinkTick = 0;
                        }

                        if (animTick < 100) {
                            ++animTick;
                        } else {
                            animTick = 0;
                        }

                        // States 7 to 99 are the in-game states. The script runner and globalTick
                        // advance only here. Below 7 and from 100 up, globalTick is instead used
                        // by the loading and other steps in the second switch.
                        if (screenState >= 7 && screenState < 100) {
                            this.data.update();
                            if (globalTick < 100) {
                                ++globalTick;
                            } else {
                                globalTick = 0;
                            }

                            switch (screenState) {
                                case 8:
                                    // This is a post-increment tested against 3, so screenWidth
                                    // cycles 0,1,2,3,4 and then resets to 0.
                                    if (screenWidth++ > 3) {
                                        screenWidth = 0;
                                    }
                                    break;
                                case 10:
                                    // waitTime grows by the frame period each tick, so anchorY
                                    // acts as a timeout in the same units. An anchorY of 0 or less
                                    // never times out.
                                    waitTime += GameConstants.defaultLimit;
                                    if (anchorY > 0 && waitTime >= anchorY) {
                                        this.returnToPreviousScreen();
                                    }
                                    break;
                                case 11:
                                    // The scroll moves moveStep per tick toward zero on each axis.
                                    // The camera and goldCount/gemCount shift by the same amount,
                                    // so they stay in step with the remaining distance.
                                    if (moveX > 0) {
                                        moveX -= moveStep;
                                        cameraX -= moveStep;
                                        goldCount -= moveStep;
                                    }
                                    if (moveX < 0) {
                                        moveX += moveStep;
                                        cameraX += moveStep;
                                        goldCount += moveStep;
                                    }
                                    if (moveY > 0) {
                                        moveY -= moveStep;
                                        cameraY -= moveStep;
                                        gemCount -= moveStep;
                                    }
                                    if (moveY < 0) {
                                        moveY += moveStep;
                                        cameraY += moveStep;
                                        gemCount += moveStep;
                                    }
                                    // When both axes are done, the scroll releases busy and hands
                                    // control back to the script and to state 18.
                                    if (moveX == 0 && moveY == 0) {
                                        busy = false;
                                        ScriptRunner.setState(3);
                                        screenState = 18;
                                    }
                                    break;
                                case 15:
                                    this.battle.update();
                                    break;
                                case 18: {
                                    // Moved flags are cleared before this tick's moves, so
                                    // attack-versus-act below only sees moves made in this tick.
                                    for (int index = 0; index < actors.size(); ++index) {
                                        ((Actor) actors.get(index)).moved = false;
                                    }

                                    // Normally there is one pass (pass 1). When gameOver is set,
                                    // the loop starts at pass 0 and gets a second pass in the same
                                    // tick.
                                    byte pass = 1;

                                    if (gameOver) {
                                        pass = 0;
                                    }

                                    for (; pass < 2; ++pass) {
                                        if (gameOver2) {
                                            busy = true;
                                            // In a scripted move, lastKey counts steps up to menuY
                                            // in direction menuX. If currentId is the player, the
                                            // cursor moves; otherwise the named actor is moved.
                                            // After the last step, control returns to the script.
                                            if (lastKey++ <= menuY) {
                                                if (currentId.equals(player.imageName)) {
                                                    moveCursor(menuX);
                                                } else {
                                                    // ends the loop after this pass
                                                    pass = 1;
                                                    Actor actor = ScriptRunner.findActor(currentId);
                                                    actor.setFacing(menuX);
                                                    if (canPlace(actor)) {
                                                        actor.move(actor.facing);
                                                    }
                                                }
                                            } else {
                                                // The script's finished state is captured before the
                                                // scripted move is cleared and the script mode is
                                                // reset.
                                                lastFlag = this.data.finished;
                                                gameOver2 = false;
                                                busy = false;
                                                ScriptRunner.mode = 3;
                                                currentId = null;
                                            }
                                        } else {
                                            this.handleKeyPress();
                                        }
                                    }

                                    // Actor animation and actions are skipped entirely while
                                    // dragging.
                                    if (!dragging) {
                                        for (int index = 0; index < actors.size(); ++index) {
                                            Actor actor = (Actor) actors.get(index);
                                            // Animation steps only on even animTick values, and
                                            // only for live actors with a positive frame limit
                                            // (centerX). centerY counts from 0 up to centerX and
                                            // then wraps to 0.
                                            if (!actor.dead && actor.centerX > 0 && animTick % 2 == 0) {
                                                byte facing = actor.facing;
                                                // setFacing is re-applied with the unchanged facing,
                                                // presumably to refresh the actor's frame from its
                                                // current state.
                                                actor.setFacing(facing);
                                                // Placement is tested at this point. If it succeeds
                                                // while the script is in mode 5 and the canvas is in
                                                // mode 8, focus is cleared and the canvas switches
                                                // to mode 18.
                                                if (canPlace(actor) && ScriptRunner.mode == 5 && mode == 8) {
                                                    focusIndex = -1;
                                                    mode = 18;
                                                }

                                                actor.setFacing(facing);
                                                ++actor.centerY;
                                                if (actor.centerY > actor.centerX) {
                                                    actor.centerY = 0;
                                                    actor.setFacing(facing);
                                                }
                                            }

                                            // Actors that moved this tick and are active attack in
                                            // their facing; all others run their idle action.
                                            if (actor.moved && actor.active) {
                                                actor.attack(actor.facing);
                                            } else {
                                                actor.act(actor.facing);
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            switch (screenState) {
                                case 0:
                                    // Loading screen: one setup step per tick
                                    if (globalTick < 25) {
                                        ++globalTick;
                                        if (globalTick == 1) {
                                            if (getWidth() > GameConstants.screenWidth) {
                                                // This centres the fixed design area on a larger
                                                // screen. For example, a screen 360 wide with a
                                                // design width of 240 gives dragX = 60.
                                                dragX = getWidth() - GameConstants.screenWidth >> 1;
                                                GameConstants.currentTab = 1;
                                            }

                                            if (getHeight() > GameConstants.screenHeight) {
                                                dragY = getHeight() - GameConstants.screenHeight >> 1;
                                                GameConstants.currentTab = 1;
                                            }

                                            // Loading cannot continue without this table, so a
                                            // null result quits the midlet.
                                            this.mapNames = Util.readKeyValueTable();
                                            if (this.mapNames == null) {
                                                GameMidlet.quit();
                                                return;
                                            }

                                            // The cache gets one zeroed byte per feature.
                                            // featureCount must be known before this tick.
                                            GameConstants.cacheBuffer = new byte[GameConstants.featureCount];

                                            for (int index = 0; index < GameConstants.featureCount; ++index) {
                                                GameConstants.cacheBuffer[index] = 0;
                                            }

                                            if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 320) {
                                                this.reservedWidth = fontHeight << 1;
                                            } else if (GameConstants.screenWidth == 176 || GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240) {
                                                this.reservedWidth = fontHeight;
                                            }

                                            // Large screens centre a 176x208 panel. On 240x320
                                            // this gives offsetX = 32 and offsetY = 56, and the
                                            // battle rows sit at 106, 166 and 226.
                                            if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240) {
                                                panelWidth = 176;
                                                panelHeight = 208;
                                                offsetX = GameConstants.screenWidth - panelWidth >> 1;
                                                offsetY = GameConstants.screenHeight - panelHeight >> 1;
                                                int rowY = GameConstants.screenHeight / 3;
                                                int columnX = GameConstants.screenWidth - 36;
                                                BattleScreen.enemyPositions = new int[][]{{20, rowY + 60}, {20, rowY}, {20, rowY + 120}};
                                                BattleScreen.playerPositions = new int[][]{{columnX, rowY + 60}, {columnX, rowY}, {columnX, rowY + 120}};
                                            } else if (GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240) {
                                                panelWidth = 176;
                                                panelHeight = 208;
                                                offsetX = GameConstants.screenWidth - panelWidth >> 1;
                                                offsetY = GameConstants.screenHeight - panelHeight >> 1;
                                                int columnX = GameConstants.screenWidth - 66;
                                                BattleScreen.enemyPositions = new int[][]{{50, 100}, {50, 40}, {50, 160}};
                                                BattleScreen.playerPositions = new int[][]{{columnX, 100}, {columnX, 40}, {columnX, 160}};
                                            } else {
                                                offsetX = 0;
                                                offsetY = 0;
                                                panelWidth = GameConstants.screenWidth;
                                                panelHeight = GameConstants.screenHeight;
                                                int columnX = GameConstants.screenWidth - 36;
                                                // On small screens the panel fills the whole screen.
                                                // The battle rows are fixed at 35, 89 and 143, and
                                                // the player column is 36 px from the right edge.
                                                BattleScreen.enemyPositions = new int[][]{{20, 89}, {20, 35}, {20, 143}};
                                                BattleScreen.playerPositions = new int[][]{{columnX, 89}, {columnX, 35}, {columnX, 143}};
                                            }

                                            // The cursor is shifted by the panel offset exactly
                                            // once. That is why this runs only on tick 1.
                                            cursorPos[0] += offsetX;
                                            cursorPos[1] += offsetY;
                                        } else if (globalTick == 5) {
                                            // The arrowImages length is fixed elsewhere, and files
                                            // load as /reel1.png, /reel2.png and so on. Indices 0
                                            // and 3 are read below, so there must be at least four
                                            // images.
                                            for (int index = 0; index < arrowImages.length; ++index) {
                                                arrowImages[index] = getImage("/reel" + (index + 1) + ".png");
                                            }

                                            cellStartX = arrowImages[0].getWidth() << 1;
                                            cellStartY = arrowImages[3].getWidth() << 1;
                                        } else if (globalTick == 8) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Format: an int count followed by count UTF names.
                                                // Values start at zero. On an IOException the arrays
                                                // keep whatever was read so far.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedScript.readEntry("/variable.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                ScriptRunner.varNames = new String[count];
                                                ScriptRunner.varCount = count;
                                                ScriptRunner.varValues = new int[count];

                                                for (int index = 0; index < count; ++index) {
                                                    ScriptRunner.varNames[index] = input.readUTF();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                try {
                                                    if (input != null) {
                                                        input.close();
                                                    }

                                                    if (stream != null) {
                                                        stream.close();
                                                    }
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (globalTick == 10) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Per record: a short, a UTF name, armColumns - 1
                                                // shorts, then a UTF text. armColumns must be set
                                                // before this tick. The cost, range, flag, level and
                                                // cooldown arrays are only sized here.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedScript.readEntry("/arm.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                itemStats = new short[count][armColumns];
                                                itemNames = new String[count];
                                                armTexts = new String[count];
                                                armCosts = new int[count];
                                                armRanges = new int[count];
                                                armFlags = new byte[count];
                                                armLevels = new byte[count];
                                                armCooldowns = new int[count];

                                                for (int index = 0; index < count; ++index) {
                                                    itemStats[index][0] = input.readShort();
                                                    itemNames[index] = input.readUTF();

                                                    for (int column = 1; column < armColumns; ++column) {
                                                        itemStats[index][column] = input.readShort();
                                                    }

                                                    armTexts[index] = input.readUTF();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                try {
                                                    if (input != null) {
                                                        input.close();
                                                    }

                                                    if (stream != null) {
                                                        stream.close();
                                                    }
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (globalTick == 12) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Per record: a short id followed by three UTF
                                                // strings, read in this order.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedScript.readEntry("/spr.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                sprIds = new short[count];
                                                dialogTexts = new String[count];
                                                sprLabels = new String[count];
                                                sprTexts = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    sprIds[index] = input.readShort();
                                                    dialogTexts[index] = input.readUTF();
                                                    sprLabels[index] = input.readUTF();
                                                    sprTexts[index] = input.readUTF();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                try {
                                                    if (input != null) {
                                                        input.close();
                                                    }

                                                    if (stream != null) {
                                                        stream.close();
                                                    }
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (globalTick == 14) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Per record: an int, a UTF key, fightSprColumns - 1
                                                // ints, then two UTF strings.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedScript.readEntry("/fightSpr.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                fightSprTable = new int[count][fightSprColumns];
                                                fightSprKeys = new String[count];
                                                fightSprLabels = new String[count];
                                                fightSprTexts = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    fightSprTable[index][0] = input.readInt();
                                                    fightSprKeys[index] = input.readUTF();

                                                    for (int column = 1; column < fightSprColumns; ++column) {
                                                        fightSprTable[index][column] = input.readInt();
                                                    }

                                                    fightSprLabels[index] = input.readUTF();
                                                    fightSprTexts[index] = input.readUTF();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                try {
                                                    if (input != null) {
                                                        input.close();
                                                    }

                                                    if (stream != null) {
                                                        stream.close();
                                                    }
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (globalTick == 16) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Per record: a short, a UTF name, skillColumns - 1
                                                // shorts, then UTF name, label and icon. The icon is
                                                // read last even though its array is created before
                                                // the labels.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedScript.readEntry("/skill.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                BattleScreen.skillTable = new short[count][skillColumns];
                                                skillNames2 = new String[count];
                                                skillNames = new String[count];
                                                skillIcons = new String[count];
                                                skillLabels = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    BattleScreen.skillTable[index][0] = input.readShort();
                                                    skillNames2[index] = input.readUTF();

                                                    for (int column = 1; column < skillColumns; ++column) {
                                                        BattleScreen.skillTable[index][column] = input.readShort();
                                                    }

                                                    skillNames[index] = input.readUTF();
                                                    skillLabels[index] = input.readUTF();
                                                    skillIcons[index] = input.readUTF();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                try {
                                                    if (input != null) {
                                                        input.close();
                                                    }

                                                    if (stream != null) {
                                                        stream.close();
                                                    }
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (globalTick == 18) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Per record: a short that is read and discarded,
                                                // then a UTF name.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedScript.readEntry("/mainMession.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                this.commandNames = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    input.readShort();
                                                    this.commandNames[index] = input.readUTF();
                                                }
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                try {
                                                    if (input != null) {
                                                        input.close();
                                                    }

                                                    if (stream != null) {
                                                        stream.close();
                                                    }
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        }
                                    } else {
                                        loadSettings();
                                        mode = screenState;
                                        screenState = 125;
                                    }
                                    break;
                                case 1:
                                    // In state 1, bullets spawn once every 9 ticks (globalTick
                                    // 0..8).
                                    if (globalTick < 8) {
                                        ++globalTick;
                                    } else {
                                        globalTick = 0;
                                        this.spawnBullets();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Finished emitters are dropped from the overlay list and the rest are
                        // updated.
                        for (int index = 0; index < overlays.size(); ++index) {
                            if (((ParticleEmitter) overlays.get(index)).finished) {
                                overlays.remove(index);
                            } else {
                                ((ParticleEmitter) overlays.get(index)).update();
                            }
                        }

                        // A shake lasts while map.phase counts down to 0. Clearing the flag ends
                        // it.
                        if (shaking) {
                            if (map.phase > 0) {
                                --map.phase;
                            } else {
                                shaking = false;
                            }
                        }

                        this.repaintNow();
                        long elapsed;
                        // Sleeping for the rest of defaultLimit keeps a steady frame period. A
                        // frame that overruns is not made up.
                        if ((elapsed = System.currentTimeMillis() - startMillis) < GameConstants.defaultLimit) {
                            try {
                                Thread.sleep(GameConstants.defaultLimit - elapsed);
                            } catch (java.lang.Exception e) {
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(500L);
                        } catch (java.lang.Exception e) {
                        }
                    }
                } else {
                    GameMidlet.quit();
                    return;
                }
            }
        }

    }

    /**
     * Draws the text four times in the shadow colour, offset by 1 px up, down, left and right,
     * then draws it on top in textColor. The shadow copies use anchor 20 (TOP | LEFT).
     */
    static void drawOutlinedString(Graphics graphics, String text, int x, int y, int shadowColor, int textColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Util.anchor);
    }
}
