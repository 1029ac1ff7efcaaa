package unnamed;

import com.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: one key handler dispatches on screenState, and each screen owns its own menus,
 * which are nulled when the screen is left so their images can be collected. It also holds the RC4
 * and SHA-1 state used to unpack the embedded payload at construction, plus the checks that gate
 * timing, resources and display access.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int lastState;
    private boolean autoScroll;
    static byte volume;
    public static byte screenState;
    private int actionKeyLow;
    private int actionKeyHigh;

    private boolean hasPointer;
    private int pendingX;
    private int pendingY;

    private boolean pointerPending;

    static final Font font;
    static final int fontHeight;
    static final int lineHeight;

    Effect currentScene;

    private Thread gameThread;
    public static MidiPlayer musicPlayer;
    ObjectList overlays;
    
    static Image[] reelImages;
    byte animStep;

    private byte[] slotItems;

    byte questCount;
    private byte mapIndex;
    int lives;

    Image backImage;
    Image foregroundImage;
    Image costBar;

    private Image arrowImage;
    private Image[] headImages;
    private Image imageCursor;
    private byte[] equipList;

    private long lastSaveTime;
    static int offsetX;
    static int offsetY;
    static int panelWidth;
    static int panelHeight;
    private static int pendingCommand;
    private int pageIndex;
    
    int wrapMargin;
    int timer;
    int textMargin;
    private int reservedWidth;
    int[] questIds;

    private int[] cursorPos;
    private int[][] mapGrid;
    static int faceIcon;

    String currentId;
    int charsShown;
    int count;
    private int randomDelay;
    private int titleOption;
    private static int animTick;
    int moveDirection;
    int moveSteps;

    int stepsTaken;
    int screenWidth;

    int messageTimeout;
    int messageElapsed;
    int dialogueLine;
    private int playMinutes;

    private int[] equipSlots;

    private int moveCount;
    
    int sceneMode;
    byte[][] skillRefs;

    boolean canUseItem;
    boolean promptVisible;
    boolean paused;
    private boolean animating2;
    private boolean running;
    private boolean stopped;
    private boolean inMenu;
    private boolean loaded;
    boolean isNewGame;
    boolean lastFlag;
    private static boolean musicOn;
    private boolean soundOn;
    static boolean gameOver;
    private static boolean hintShown;
    static boolean canDrag;
    private static boolean commandReady;

    private String playerName;
    String menuName;
    String currentName;
    String actionName;

    private String[] menuItemNames;
    String[] listItems;
    private String[] creditLines;

    static String[] messageLines;
    static String[] lines;
    private int savedScore;
    private String[][] mapNames;
    private String[] helpLines;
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
    byte dataSize;
    private boolean flagO;
    private boolean flagP;
    private boolean pausedFlag;
    private String[] questTexts;
    static byte mode;
    private static String[] menuNames;
    static String mainMusicPath;

    Image armImage;
    private Image logoImage;
    Image coverImage;
    static Image[] digitImages;
    static Image speakerImage;
    private static Image faceImage;
    static Image arrowDownImage;
    static Image armfImage;
    private static Image barImage;
    private static Image badgeImage;
    private static Image dataImage3;
    private static Image itemTitleImage;
    private static Image roleImage;
    private static byte roleCount;
    private int spriteCount;
    private static Image[] buttonImages;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteFrame;
    private static int[] spriteAnchor;
    
    int cameraX;
    int cameraY;
    
    private int equipIndex;
    
    private static short[] sprIds;
    private static int[][] fightSprTable;
    private static short[][] itemStats;
    private static byte fightSprColumns;
    private static byte armColumns;
    private static byte skillColumns;

    static int globalTick;
    private Image optionImage;
    private Image fireStartImage;
    private Image arrowLeftImage;
    private byte[] comboCounts;

    TileMap map;
    private static boolean bgmStarted;

    static Actor player;
    static ObjectList actors;
    static ObjectList party;

    static int viewOffsetX;
    static int viewOffsetY;
    static int[] statLevels;
    static int[] statValues;

    private String mapName;

    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    static boolean busy;

    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int hitX;
    private int hitRight;
    private int arrowY;
    private int arrowY2;
    private int arrowW;
    private int arrowH;

    int focusIndex;
    String hoverKey;
    boolean shaking;
    private int lastTile;

    String saveName;
    int savedMapX;
    int savedMapY;
    int savedPlayerX;
    int savedPlayerY;
    byte savedDirection;
    int savedCameraX;
    int savedCameraY;

    static Random random;

    static String[] actorNames;
    static String[] actorImages;
    static String[] actorAnimations;

    static String[] fighterNames;
    static String[] fighterImages;
    static String[] fighterAnimations;
    static String[] itemNames;
    private static String itemText;
    static String[] itemDescriptions;
    static String[] skillNames;
    static String[] skillNames2;
    static String[] skillIcons;
    static String[] skillAnimations;
    static boolean scriptedMove;

    long[] heroExperience;
    long[] levelStartExp;

    private long[] lastLevelExp;

    static int[] unitLevel;
    static int[] heroHp;
    static int[] heroMaxHp;
    static int[] heroMp;
    static int[] heroMaxMp;
    static int[][] unitStats;
    static int attrMax;
    static int attackIndex;
    static int defenseIndex;
    static int agilityIndex;
    
    private static int[] counterTable;
    private int[] heroElements;
    private long[] heroExp;
    int gold;
    private int itemMode;
    int selectedIndex;

    static byte rowCount;
    static byte[][] equipIds;

    int[][] recentPositions;

    private static byte[] bagItems;
    static int[] itemCounts;
    static int[] freeCounts;
    static byte[] tradeItems;
    static int[] tradePrices;
    private static int[] freeSlotList;

    private byte slotColumn;
    private byte ownerColumn;
    private boolean showingArrow;
    boolean flashing;
    int flashColor;
    int weatherType;
    int particleCount;
    Image[] weatherFrames;

    int bonusValue;
    int effectStep;
    boolean animating;
    private int cursorX;
    private int cursorY;

    int spawnBase;
    int spawnRange;

    int menuIndex;
    int moveX;
    int moveY;
    int moveStep;
    
    private ItemList menuPanel;
    private ItemList commandMenu;
    private ItemList equipMenu;
    ItemList itemMenu;
    private ItemList backButton;
    ItemList activeMenu;
    private ItemList infoPanel;
    private ItemList menuPanel2;
    private ItemList nameMenu;
    private ItemList cancelButton;
    private ItemList slotMenu;
    ItemList bagMenu;
    private ItemList helpMenu;
    private ItemList nextButton;
    private ItemList actionMenu;
    ItemList closeButton;
    private ItemList confirmMenu;
    private ItemList saveMenu;
    private ItemList equipChoice;
    private ItemList equipSelectMenu;
    private ItemList tabMenu;

    ScriptRunner data;
    BattleScreen battle;
    ItemMenu hud;

    public static Hashtable imageCache;

    private int screenOffsetX;
    private int screenOffsetY;
    public int marginX;
    public int scrollOffset;
    int elapsedTicks;

    private byte[] swayOffsets;
    private int swayIndex;
    private boolean menuClosing;
    private int pathDir;
    private boolean blocked;
    private static String[] splashTexts;
    private static byte[] payload;

    private int splashIndex = 0;
    private int frameDelay;
    private long timestamp;

    private static long checkOffset;
    private static MIDlet midlet;
    private Image cachedImage;
    private byte headerTag = 2;
    private final byte[] sbox = new byte[256];
    private int cipherPosI;
    private int cipherPosJ;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferLength;
    private byte[] buffer;
    private int[] words;
    private static int checksum0 = -278977838;
    private static long checksum1 = 1958196589;
    private static int checksum2 = -470195720;
    private static long checksum3 = -352436311;
    private static int checksum4 = -1919310907;
    private static long checksum5 = 19546;
    private static int checksum6 = 1030937899;
    private static long checksum7 = 879514493;
    private static int checksum8 = -881007307;
    private static long checksum9 = 1579303057;
    private static int checksum10 = -1477439949;
    private static long checksum11 = 1328167076;
    private static int checksum12 = 1778979520;
    private static long checksum13 = -352436311;
    private static int checksum14 = 493809588;
    private static long checksum15 = 567381360;
    private static int checksum16 = -1342359313;
    private static long checksum17 = -441171414;
    private static int checksum18 = -351274243;
    private static long checksum19 = 1332495847;
    boolean inBattle;
    private long endTime;
    private static int authLevel;
    private static String[] tempNames;
    private static String tempPath;
    private static String[] tempFrames;
    private boolean pointerUsed;
    String pendingMessage;
    static int maxLevel = 50;
    private ItemList itemMenu2;
    private ItemList topMenu;
    private ItemList sideMenu;
    private ItemList popupMenu;
    int stepCount;
    static int[] startX;
    static int[] startY;
    int touchWidth = 30;
    int touchHeight = 40;


    static {
        splashTexts = new String[20];
        // The buffer size must match the length of the "/_bb" resource. A single read is used to
        // fill it.
        payload = new byte[20139];
        screenState = -1;
        // Both metrics come from the small system font: fontHeight is its height, and lineHeight
        // is the pixel width of one CJK glyph, which is used as a character cell width.
        fontHeight = ( font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) ).getHeight();
        lineHeight = font.stringWidth( "是" );
        reelImages = new Image[4];
        canDrag = false;

        // One name entry is reserved for each save-slot label.
        menuNames = new String[ GameConstants.saveSlotLabels.length ];
        digitImages = new Image[5];

        // roleCount fixes the length of the button image array and the four sprite arrays below.
        roleCount = 20;
        buttonImages = new Image[ roleCount ];
        spriteX = new int[ roleCount ];
        spriteY = new int[ roleCount ];
        spriteFrame = new int[ roleCount ];
        spriteAnchor = new int[ roleCount ];
        fightSprColumns = 9;
        armColumns = 13;
        skillColumns = 9;

        bgmStarted = false;
        actors = new ObjectList( 30 );
        party = new ObjectList( 3 );
        random = new Random();

        unitLevel = new int[3];
        heroHp = new int[3];
        heroMaxHp = new int[3];
        heroMp = new int[3];
        heroMaxMp = new int[3];
        unitStats = new int[3][3];
        attrMax = 50;
        attackIndex = 0;
        defenseIndex = 1;
        agilityIndex = 2;
        counterTable = new int[3];

        rowCount = 5;
        // Three rows, each with rowCount (5) bytes.
        equipIds = new byte[3][rowCount];

        imageCache = new Hashtable();

        Object placeholder = null;
        byte[] scratch = new byte[20139];

        // Preload the raw data block from the "/_bb" resource.
        try {
            // "".getClass() supplies a Class object whose getResourceAsStream resolves the
            // leading-slash path from the jar root.
            InputStream resourceAsStream = "".getClass().getResourceAsStream( "/_bb" );

            resourceAsStream.read( payload );
            resourceAsStream.close();
        }

        catch ( Exception ex ) {
        }
    }

    public GameCanvas() {
        // This copies the static screenState, which still holds -1 from the static initializer at
        // this point.
        lastState = screenState;
        autoScroll = true;
        actionKeyLow = -6;
        actionKeyHigh = -7;

        hasPointer = false;
        overlays = new ObjectList( 20 );

        animStep = 6;

        // All five slots start at -1.
        slotItems = new byte[]{ -1, -1, -1, -1, -1 };

        questCount = 0;

        headImages = new Image[3];

        pageIndex = 0;

        timer = 60;
        textMargin = 60;

        reservedWidth = 0;
        questIds = new int[50];

        cursorPos = new int[] {20, 122};

        // These are five {x, y} pairs.
        mapGrid = new int[][] {{32, 1}, {7, 26}, {32, 26}, {7, 51}, {32, 51}};

        randomDelay = 0;

        dialogueLine = 0;
        equipSlots = new int[3];
        skillRefs = new byte[3][40];

        canUseItem = true;
        running = true;
        playerName = "";
        listItems = new String[5];

        savedScore = 0;
        mapNames = null;
        equipHead = 0;
        difficulty = 0;
        armorSlot = 0;
        defense = 0;
        attack = 0;
        armor = 0;
        accSlot1 = 0;
        accSlot2 = 0;
        extraSlot1 = 0;
        battleState = 0;
        exitState = 0;
        optionIds = null;
        flagO = false;
        flagP = false;

        equipIndex = 0;

        comboCounts = new byte[3];
        heroExperience = new long[3];
        levelStartExp = new long[3];
        lastLevelExp = new long[3];
        heroElements = new int[3];
        heroExp = new long[3];
        gold = 500;
        itemMode = 0;
        selectedIndex = 0;
        recentPositions = new int[9][3];

        slotColumn = 1;
        ownerColumn = 2;

        screenOffsetX = 0;
        screenOffsetY = 0;
        marginX = 30;
        scrollOffset = 40;

        // The offsets sum to zero (0+0+1+2+2+0-2-2-1+0), so one full pass through the table leaves
        // a swaying element at its starting position.
        swayOffsets = new byte[] {0, 0, 1, 2, 2, 0, -2, -2, -1, 0};

        swayIndex = 0;
        menuClosing = false;

        // Full-screen mode is set before the pointer check and before the thread starts, so later
        // code sees the final canvas size.
        setFullScreenMode(true);
        data = new ScriptRunner(this);
        battle = new BattleScreen(this);
        hud = new ItemMenu(this);
        hasPointer = hasPointerEvents();
        // The thread starts before the constructor finishes, so run() may execute while the fields
        // below are still unset. screenState only becomes 0 at the very end; until then run() sees
        // -1.
        this.gameThread = new Thread(this);
        gameThread.start();
        Object placeholder = null;
        long startValue = 0L;
        Object placeholder2 = null;
        // lastSaveTime marks the construction moment as the baseline for play-time accounting.
        lastSaveTime = timeNow();
        logoImage = getImage("/logo.png");
        ScriptRunner.loadedPack = new ResourcePack( "/ma.pak" );
        mainMusicPath = "/main.mid";
        globalTick = 0;
        // Setting this last signals that the logo and the "/ma.pak" pack are ready.
        screenState = 0;
    }

    private void loadSettings() {
        try {
            RecordStore recordStore;
            // Record 1 holds a byte (volume) followed by an int (savedScore). This read order must
            // stay identical to the write order in saveSettings.
            if ((recordStore = RecordStore.openRecordStore("HTMS", true)).getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn;
                volume = (dataIn = new DataInputStream(byteIn)).readByte();
                savedScore = dataIn.readInt();
            } else {
                // With no record yet, volume starts at 50, and savedScore keeps its field value of
                // 0.
                volume = 50;
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // Any RMS or stream failure is only logged, so volume and savedScore may be left
            // unchanged.
            Util.logException(ex);
        }
    }

    private void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("HTMS", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeByte(volume);
            dataOut.writeInt(savedScore);
            byte[] bytes = byteOut.toByteArray();

            // After the first save the store has a record, so later saves overwrite record 1
            // rather than adding new records. In a fresh store the first added record receives ID
            // 1.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }

            recordStore.closeRecordStore();
            byteOut.close();
            dataOut.close();
        } catch (Exception ex) {
            Util.logException(ex);
        }
    }

    public final void pauseGame() {
        // When volume is non-zero the player is released and set to null on pause. resumeGame builds
        // a new one through playMusic or playFightMusic.
        if (volume != 0 && musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        // Clearing running is how the game loop is told to stand still; resumeGame sets it back.
        running = false;
    }

    public final void resumeGame() {
        // Music is restarted only when volume is non-zero, and fight music is chosen while a battle
        // is active.
        if (volume != 0) {
            if (inBattle) {
                playFightMusic();
            } else {
                playMusic();
            }
        }

        running = true;
    }

    private void reloadResources() {
        logoImage = null;
        ScriptRunner.loadedPack = null;
        // The pack is replaced by a freshly opened "/ma.pak" on every reload.
        ScriptRunner.loadedPack = new ResourcePack( "/ma.pak" );
        // Each menu image loads only when null. startLevel nulls them, so they are loaded again
        // after every return from a level.
        if (coverImage == null) {
            coverImage = getImage("/cover.png");
        }
        
        if (optionImage == null) {
            optionImage = getImage("/option.png");
        }
        
        if (fireStartImage == null) {
            fireStartImage = getImage("/firestart.png");
        }
        
        if (arrowLeftImage == null) {
            arrowLeftImage = getImage("/arrow_l.png");
        }
        
        if (arrowDownImage == null) {
            arrowDownImage = getImage("/arrow_d.png");
        }

        ScriptRunner.defaultPack = new ResourcePack( "/co.pak" );
        // The rain frames load only once, and weatherType and particleCount are set only on that
        // first load.
        if (weatherFrames == null) {
            weatherType = 1;
            particleCount = 10;
            weatherFrames = new Image[2];
            weatherFrames[0] = ScriptRunner.defaultPack.loadImage( "/rain1.png" );
            weatherFrames[1] = ScriptRunner.defaultPack.loadImage( "/rain2.png" );
        }

        mainMusicPath = "/main.mid";
        if (volume != 0) {
            playMusic();
        }

        globalTick = 0;
        // Short-circuit evaluation means slot 1 is probed only when slot 0 is absent, and slot 2
        // only when both are absent. The result of the slot-2 probe is discarded, so only the
        // call's own effects matter.
        if (!slotExists(0) && !slotExists(1)) {
            slotExists(2);
        }

        loaded = false;
        titleOption = 0;
        // State 1 is entered only after every resource above is in place.
        screenState = 1;
    }

    private void startLevel(boolean restore, int slot) {
        // busy stays true for the whole level set-up. An exception thrown before the last line
        // would leave it set.
        busy = true;
        loaded = false;
        // Using -1 keeps the screen out of any regular state while loading. The new-game branch
        // moves it to 2; on restore, restoreGame decides the next state.
        screenState = -1;
        // Menu images are dropped to free memory before the collection below; reloadResources
        // fetches them again when needed.
        coverImage = null;
        optionImage = null;
        fireStartImage = null;
        arrowLeftImage = null;
        if (faceImage == null) {
            faceImage = ScriptRunner.defaultPack.loadImage("/face.png");
        }

        Util.collectGarbage();
        if (restore) {
            restoreGame(restore, slot);
        } else {
            // A new game starts with an empty line list that has an initial capacity of 200.
            ScriptRunner.objects = new ObjectList( 200 );
            int initialState = 3;
            // State 3 is the script runner's starting state for a new game.
            ScriptRunner.state = 3;
            pageIndex = 0;
            inMenu = false;
            screenState = 2;
            globalTick = 0;
            animTick = 0;
        }

        busy = false;
    }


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
                        handleKey(pendingCommand);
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
                            this.data.step();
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
                                    // messageElapsed, reset when the message opens, grows by the
                                    // frame period each tick, so messageTimeout acts as a timeout in
                                    // ms. A messageTimeout of 0 or less never times out.
                                    messageElapsed += GameConstants.framePeriod;
                                    if (messageTimeout > 0 && messageElapsed >= messageTimeout) {
                                        this.closeMessage();
                                    }
                                    break;
                                case 11:
                                    // The scroll moves moveStep per tick toward zero on each axis.
                                    // The camera and viewOffsetX/viewOffsetY shift by the same amount,
                                    // so they stay in step with the remaining distance.
                                    if (moveX > 0) {
                                        moveX -= moveStep;
                                        cameraX -= moveStep;
                                        viewOffsetX -= moveStep;
                                    }
                                    if (moveX < 0) {
                                        moveX += moveStep;
                                        cameraX += moveStep;
                                        viewOffsetX += moveStep;
                                    }
                                    if (moveY > 0) {
                                        moveY -= moveStep;
                                        cameraY -= moveStep;
                                        viewOffsetY -= moveStep;
                                    }
                                    if (moveY < 0) {
                                        moveY += moveStep;
                                        cameraY += moveStep;
                                        viewOffsetY += moveStep;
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
                                        if (scriptedMove) {
                                            busy = true;
                                            // In a scripted move, stepsTaken counts steps up to
                                            // moveSteps in direction moveDirection. If currentId is
                                            // the player, the cursor moves; otherwise the named actor
                                            // is moved.
                                            // After the last step, control returns to the script.
                                            if (stepsTaken++ <= moveSteps) {
                                                if (currentId.equals(player.displayName)) {
                                                    moveCursor(moveDirection);
                                                } else {
                                                    // ends the loop after this pass
                                                    pass = 1;
                                                    Actor actor = ScriptRunner.findActor(currentId);
                                                    actor.setFacing(moveDirection);
                                                    if (canPlace(actor)) {
                                                        actor.move(actor.facing);
                                                    }
                                                }
                                            } else {
                                                // The script's finished state is captured before the
                                                // scripted move is cleared and the script mode is
                                                // reset.
                                                lastFlag = this.data.savedFlag;
                                                scriptedMove = false;
                                                busy = false;
                                                ScriptRunner.state = 3;
                                                currentId = null;
                                            }
                                        } else {
                                            this.handleKeyPress();
                                        }
                                    }

                                    // Actor animation and actions are skipped entirely during
                                    // a battle.
                                    if (!inBattle) {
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
                                                if (canPlace(actor) && ScriptRunner.state == 5 && mode == 8) {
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
                                                // design width of 240 gives screenOffsetX = 60.
                                                screenOffsetX = getWidth() - GameConstants.screenWidth >> 1;
                                                GameConstants.screenCentred = 1;
                                            }

                                            if (getHeight() > GameConstants.screenHeight) {
                                                screenOffsetY = getHeight() - GameConstants.screenHeight >> 1;
                                                GameConstants.screenCentred = 1;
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
                                            // The reelImages length is fixed elsewhere, and files
                                            // load as /reel1.png, /reel2.png and so on. Indices 0
                                            // and 3 are read below, so there must be at least four
                                            // images.
                                            for (int index = 0; index < reelImages.length; ++index) {
                                                reelImages[index] = getImage("/reel" + (index + 1) + ".png");
                                            }

                                            messageElapsed = reelImages[0].getWidth() << 1;
                                            dialogueLine = reelImages[3].getWidth() << 1;
                                        } else if (globalTick == 8) {
                                            ByteArrayInputStream stream = null;
                                            DataInputStream input = null;

                                            try {
                                                // Format: an int count followed by count UTF names.
                                                // Values start at zero. On an IOException the arrays
                                                // keep whatever was read so far.
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedPack.readEntry("/variable.tbd"));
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
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedPack.readEntry("/arm.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                itemStats = new short[count][armColumns];
                                                itemNames = new String[count];
                                                itemDescriptions = new String[count];
                                                itemCounts = new int[count];
                                                freeCounts = new int[count];
                                                bagItems = new byte[count];
                                                tradeItems = new byte[count];
                                                tradePrices = new int[count];

                                                for (int index = 0; index < count; ++index) {
                                                    itemStats[index][0] = input.readShort();
                                                    itemNames[index] = input.readUTF();

                                                    for (int column = 1; column < armColumns; ++column) {
                                                        itemStats[index][column] = input.readShort();
                                                    }

                                                    itemDescriptions[index] = input.readUTF();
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
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedPack.readEntry("/spr.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                sprIds = new short[count];
                                                actorNames = new String[count];
                                                actorImages = new String[count];
                                                actorAnimations = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    sprIds[index] = input.readShort();
                                                    actorNames[index] = input.readUTF();
                                                    actorImages[index] = input.readUTF();
                                                    actorAnimations[index] = input.readUTF();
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
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedPack.readEntry("/fightSpr.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                fightSprTable = new int[count][fightSprColumns];
                                                fighterNames = new String[count];
                                                fighterImages = new String[count];
                                                fighterAnimations = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    fightSprTable[index][0] = input.readInt();
                                                    fighterNames[index] = input.readUTF();

                                                    for (int column = 1; column < fightSprColumns; ++column) {
                                                        fightSprTable[index][column] = input.readInt();
                                                    }

                                                    fighterImages[index] = input.readUTF();
                                                    fighterAnimations[index] = input.readUTF();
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
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedPack.readEntry("/skill.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                BattleScreen.skillTable = new short[count][skillColumns];
                                                skillNames2 = new String[count];
                                                skillNames = new String[count];
                                                skillIcons = new String[count];
                                                skillAnimations = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    BattleScreen.skillTable[index][0] = input.readShort();
                                                    skillNames2[index] = input.readUTF();

                                                    for (int column = 1; column < skillColumns; ++column) {
                                                        BattleScreen.skillTable[index][column] = input.readShort();
                                                    }

                                                    skillNames[index] = input.readUTF();
                                                    skillAnimations[index] = input.readUTF();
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
                                                stream = new ByteArrayInputStream(ScriptRunner.loadedPack.readEntry("/mainMession.tbd"));
                                                input = new DataInputStream(stream);
                                                int count = input.readInt();
                                                this.questTexts = new String[count];

                                                for (int index = 0; index < count; ++index) {
                                                    input.readShort();
                                                    this.questTexts[index] = input.readUTF();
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
                                    // In state 1, weather particles spawn once every 9 ticks
                                    // (globalTick 0..8).
                                    if (globalTick < 8) {
                                        ++globalTick;
                                    } else {
                                        globalTick = 0;
                                        this.spawnWeather();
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
                                overlays.remove(index--);
                            } else {
                                ((ParticleEmitter) overlays.get(index)).update();
                            }
                        }

                        // A shake lasts while map.shakeFrames counts down to 0. Clearing the flag
                        // ends it.
                        if (shaking) {
                            if (map.shakeFrames > 0) {
                                --map.shakeFrames;
                            } else {
                                shaking = false;
                            }
                        }

                        this.repaintNow();
                        long elapsed;
                        // Sleeping for the rest of framePeriod keeps a steady frame period. A
                        // frame that overruns is not made up.
                        if ((elapsed = System.currentTimeMillis() - startMillis) < GameConstants.framePeriod) {
                            try {
                                Thread.sleep(GameConstants.framePeriod - elapsed);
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

  private void drawSplash(Graphics g) {
    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    Util.drawBox(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
    g.drawImage(coverImage, 0, 0, 20);
    if (!showingArrow) {
      // blinking prompt at the bottom of the screen
      if (globalTick % 10 < 5) {
        int promptX = (GameConstants.screenWidth - fireStartImage.getWidth()) >> 1;
        int promptY = GameConstants.screenHeight - 50;
        g.setClip(promptX, promptY, fireStartImage.getWidth(), fireStartImage.getHeight());
        g.drawImage(fireStartImage, promptX, promptY, 0);
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        return;
      }
    } else {
      int x = (GameConstants.screenWidth - 72) >> 1;
      int y = GameConstants.screenHeight - 26 - (lineHeight + (lineHeight >> 1));
      int leftArrowX = (x - arrowLeftImage.getWidth() * 3);
      int rightArrowX = (x + 72 + (arrowLeftImage.getWidth() << 1));
      hitX = leftArrowX - 3;
      hitRight = rightArrowX - 3;

      boxX = x - reelImages[3].getWidth();
      boxY = y - (reelImages[3].getHeight() >> 1);
      boxWidth = (reelImages[3].getWidth() << 1) + 72;
      boxHeight = reelImages[3].getHeight() + 26;
      // panel grows over five frames before it is drawn at full size
      if (animStep < 5) {
        animStep++;
        drawPanel(g, (GameConstants.screenWidth - ((boxWidth * animStep) / 5)) >> 1, boxY, (boxWidth * animStep) / 5, boxHeight,
                true);
      } else {
        drawPanel(g, boxX, boxY, boxWidth, boxHeight, true);
      }

      Util.drawImageRegion(g, optionImage, (72 - ((72 * animStep) / 5)) >> 1, titleOption * 26, (72 * animStep) / 5, 26, 0, (GameConstants.screenWidth - ((72 * animStep) / 5)) >> 1, y);

      if (globalTick % 10 < 5) {
        leftArrowX -= 3;
        rightArrowX += 3;
      } else {
        leftArrowX += 3;
        rightArrowX -= 3;
      }

      arrowY = arrowY2 = y + ((26 - arrowLeftImage.getHeight()) >> 1);
      arrowW = arrowLeftImage.getWidth() << 1;
      arrowH = arrowLeftImage.getHeight();

      Util.drawImageRegion(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 0, leftArrowX, arrowY);

      Util.drawImageRegion(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 2, rightArrowX, arrowY2);
    }
  }

  private void drawIntro(Graphics g) {
    if (currentScene == null) {
      String f = "\u8fdc\u53e4\u65f6\u4ee3\uff0c\u5929\u4e0b\u5927\u4e71\uff0c"
              + "\u70fd\u706b\u56db\u8d77\uff0c\u6b8b\u66b4\u597d\u6218\u7684\u86a9\u5c24"
              + "\u4e0e\u9ec4\u5e1d\u5728\u6dbf\u9e7f\u5c55\u5f00\u6fc0\u6218\uff0c"
              + "\u7ed3\u679c\u9ec4\u5e1d\u80dc\u5c11\u8d25\u591a\uff0c\u773c\u770b"
              + "\u5929\u4e0b\u5c06\u843d\u5165\u9b54\u624b\uff0c\u5fc3\u4e2d\u5f88\u662f"
              + "\u7126\u8651\u4e0d\u5b89\uff0c\u5728\u5076\u7136\u7684\u4e00\u5929\uff0c"
              + "\u9ec4\u5e1d\u82e6\u82e6\u601d\u7d22\u6253\u8d25\u86a9\u5c24\u7684\u65b9\u6cd5\uff0c"
              + "\u4e0d\u77e5\u4e0d\u89c9\u660f\u7136\u7761\u53bb\uff0c\u68a6\u89c1\u4e5d\u5929"
              + "\u7384\u5973\u4ea4\u7ed9\u4ed6\u4e00\u5f20\u5730\u56fe\uff0c\u6307\u5f15"
              + "\u9ec4\u5e1d\u524d\u5f80\u7d22\u53d6\u795e\u754c\u5b9d\u7269\uff0d\u964d\u9b54\u94e0\uff0c"
              + "\u9ec4\u5e1d\u9192\u540e\u53d1\u73b0\u624b\u4e2d\u679c\u771f\u6709"
              + "-\u4e5d\u5929\u6cd5\u56fe\uff0c\u4fbf\u6d3e\u624b\u4e0b[\u9b42]\u4e4b\u7ec4\u7ec7"
              + "\u524d\u5f80\u5bfb\u627e\uff0c\u4e8e\u662f[\u9b42]\u4e4b\u7ec4\u7ec7\u4fbf"
              + "\u79d8\u5bc6\u7684\u5411\u964d\u9b54\u94e0\u6240\u5728\u4e4b\u5730"
              + "\u661f\u8c1b\u6751\u524d\u8fdb\uff0c\u4e0d\u6599\u8fd9\u4e00\u6d88\u606f"
              + "\u5374\u88ab\u86a9\u5c24\u5f97\u77e5\uff0c\u5e76\u6d3e\u624b\u4e0b\u5927\u5c06"
              + "\u524d\u5f80\u963b\u6b62\uff0c\uff3b\u9b42\uff3d\u4e4b\u7ec4\u7ec7\u4ece\u6b64"
              + "\u5931\u53bb\u8e2a\u5f71\u3002\n\n"
              + "\u4e00\u540d\u8eab\u4efd\u60ac\u6b8a\u7684\u5c11\u5e74\uff0c"
              + "\u91cd\u4f24\u660f\u8ff7\uff0c\u4e00\u5e74\u524d\u5728\u5de7\u7f18"
              + "\u4e4b\u4e0b\u88ab\u661f\u8c1b\u6751\u6751\u957f\u6240\u6551\uff0c"
              + "\u6076\u68a6\u4f34\u968f\u7740\u4ed6\u5ea6\u8fc7\u4e86\u90a3\u75c5\u9b54"
              + "\u7f20\u8eab\u7684\u5c81\u6708\uff0c\u6bcf\u665a\u53d7\u5c3d\u4e86"
              + "\u5b83\u7684\u6298\u78e8\uff0c\u8eab\u5fc3\u75b2\u60eb\u7684\u4ed6\u671f\u76fc"
              + "\u7740\u6709\u4e00\u5929\u80fd\u591f\u6062\u590d\u8bb0\u5fc6\uff0c"
              + "\u5728\u8fd9\u79cd\u5bc2\u5bde\u5b64\u72ec\u7684\u65e5\u5b50\u4e4b\u4e0b\uff0c"
              + "\u7a81\u7136\u6751\u5b50\u53d1\u751f\u4e86\u8ba9\u4eba\u610f\u60f3\u4e0d"
              + "\u5230\u7684\u4e8b\u60c5\uff0c\u6545\u4e8b\u7531\u6b64\u5c55\u5f00"
              + "......\n";
      createMessage(f, 5);
    }
    Util.drawBox(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
    currentScene.paint(g, reservedWidth >> 1, lineHeight, 0, GameConstants.colorWhite);
  }

  private void drawVolumeMenu(Graphics g) {
    drawFrame(g);
    int barWidth = GameConstants.screenWidth >> 1;
    int barHeight = lineHeight + 6;
    int volumeX = (GameConstants.screenWidth - barWidth) >> 1;
    int volumeY = (GameConstants.screenHeight - barHeight) >> 1;

    Util.drawBox(g, volumeX, volumeY, barWidth, barHeight, 0, true);

    int fillWidth = ((barWidth) - 2) * volume / 100;
    if (fillWidth > 0) {

      Util.drawBox(g, volumeX + 1, volumeY + 1, fillWidth, barHeight - 2, GameConstants.colorVolume, true);

    }
    String vol = new StringBuffer().append("\u97f3\u91cf\uff1a").append(volume).toString();
    drawOutlinedString(g, vol,
            (GameConstants.screenWidth - font.stringWidth(vol)) >> 1,
            volumeY + 3, GameConstants.colorCyan, GameConstants.colorWhite);
    if (arrowLeftImage == null) {
      arrowLeftImage = getImage("/arrow_l.png");
    }

    arrowY = arrowY2 = (volumeY + (barHeight >> 1) - arrowLeftImage.getHeight());

    hitX = (volumeX - arrowW - arrowLeftImage.getWidth());
    hitRight = (volumeX + (GameConstants.screenWidth >> 1) + arrowLeftImage.getWidth());

    arrowW = (arrowLeftImage.getWidth() << 1);
    arrowH = (arrowLeftImage.getHeight() << 1);
    int j = (animTick % 10 < 5) ? 0 : 3;
    Util.drawImageRegion(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 0, (volumeX - arrowW + j), (volumeY + ((barHeight - arrowLeftImage.getHeight()) >> 1)));

    Util.drawImageRegion(g, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 2, (volumeX + (GameConstants.screenWidth >> 1) + (arrowW >> 1) - j), (volumeY + ((barHeight - arrowLeftImage.getHeight()) >> 1)));

  }

  private static void drawSoundConfirm(Graphics g) {

    Util.drawBox(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
    String text = "\u662f\u5426\u5f00\u542f\u97f3\u4e50?";
    drawOutlinedString(g, text, (GameConstants.screenWidth - font.stringWidth(text)) >> 1,
            (GameConstants.screenHeight - lineHeight) >> 1, GameConstants.colorWhite, 0);
    int margin = 4;
    String yes = "\u662f";
    drawOutlinedString(g, yes, margin, GameConstants.screenHeight - lineHeight - margin, GameConstants.colorWhite, 0);
    String no = "\u5426";
    drawOutlinedString(g, no, GameConstants.screenWidth - font.stringWidth(no) - margin, GameConstants.screenHeight - lineHeight - margin, GameConstants.colorWhite, 0);
  }

  private void drawCredits(Graphics g) {
    Util.drawBox(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
    int textX = reelImages[0].getWidth();
    int textTop = reelImages[1].getHeight();
    int margin = reelImages[1].getHeight() << 1;
    drawPanel(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, false);
    // scroll automatically until the end, then follow the up/down keys
    if (!inMenu) {
      if (creditLines.length * lineHeight + pageIndex >= GameConstants.screenHeight - margin) {
        pageIndex -= 3;
      } else {
        inMenu = true;
      }
    } else if (keyUp) {
      if (pageIndex < 0) {
        pageIndex += 3;
      }
    } else if (keyDown) {
      if (creditLines.length * lineHeight + pageIndex >= GameConstants.screenHeight - margin) {
        pageIndex -= 3;
      }
    }
    g.setColor(0);
    g.setClip(0, textTop, GameConstants.screenWidth, GameConstants.screenHeight - margin);
    for (int i = 0; i < creditLines.length; i++) {
      int y = i * lineHeight + textTop;
      g.drawString(creditLines[i], textX, y + pageIndex, 20);
    }
    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    if (inMenu) {
      int offset = (animTick % 10 < 5) ? 0 : 3;

      if (pageIndex < 0) {
        hitX = (GameConstants.screenWidth >> 1) - arrowDownImage.getWidth();
        arrowY = 10;
        arrowW = arrowDownImage.getWidth() << 1;
        arrowH = arrowDownImage.getHeight();

        Util.drawImageRegion(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 1, ((GameConstants.screenWidth - arrowDownImage.getWidth()) >> 1), arrowY + offset);

      }
      if (creditLines.length * lineHeight + pageIndex >= GameConstants.screenHeight - margin) {
        hitRight = (GameConstants.screenWidth >> 1) - arrowDownImage.getWidth();
        arrowY2 = GameConstants.screenHeight - 10 - arrowDownImage.getHeight();
        arrowW = arrowDownImage.getWidth() << 1;
        arrowH = arrowDownImage.getHeight();
        g.drawImage(arrowDownImage, (GameConstants.screenWidth - arrowDownImage.getWidth()) >> 1, arrowY2 - offset, 20);

      }

    }
  }

  private void drawHelp(Graphics g) {
    Util.drawBox(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
    g.setColor(GameConstants.colorWhite);
    int yPos = 0;
    int textX = reservedWidth >> 1;
    if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240) {
      yPos = lineHeight;
    } else if (GameConstants.screenWidth == 176 || (GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240)) {
      yPos = 0;
    }

    if (dataSize < GameConstants.featureNames.length) {
      g.drawString(GameConstants.featureNames[dataSize],
              (GameConstants.screenWidth - font.stringWidth(GameConstants.featureNames[dataSize])) >> 1,
              yPos, 20);
    } else {
      g.drawString(GameConstants.bonusMenuItems[dataSize - GameConstants.featureNames.length],
              (GameConstants.screenWidth - font.stringWidth(GameConstants.bonusMenuItems[dataSize - GameConstants.featureNames.length])) >> 1,
              yPos, 20);
    }

    int startY = yPos + (lineHeight << 1);
    for (int i = 0; i < helpLines.length; i++) {
      g.drawString(helpLines[i], textX, startY + i * lineHeight, 20);
    }
  }

  private static void drawMessage(Graphics g) {
    Util.drawBox(g, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
    g.setColor(GameConstants.colorWhite);
    g.drawString(GameConstants.sendingText,
            (GameConstants.screenWidth - font.stringWidth(GameConstants.sendingText)) >> 1,
            (GameConstants.screenHeight - lineHeight) >> 1, 20);
  }

  private void showTextPage(int page, String text) {
    dataSize = (byte) page;
    screenState = 110;
    helpLines = wrapText(text, GameConstants.screenWidth - reservedWidth);
  }

  private void onKeyInput(int key) {
    if (key == KEY_NUM2 || key == 100000) {
      keyUp = true;
    } else if (key == KEY_NUM8 || key == 100001) {
      keyDown = true;
    }

    if (key == 100006 || key == -11 || key == 100005) {
      Util.collectGarbage();
      if (pausedFlag) {
        screenState = 1;
      } else {
        screenState = 14;
      }
    }
  }

  private void onCancelKey(int key) {
    if (key == 100005) {
      restoreGame(false, 0);
      currentScene = null;
    }
  }

  /** Splits the text into lines no wider than the given width, breaking at newlines too. */
  static String[] wrapText(String text, int width) {
    int offset = 0;
    int end = 0;
    int lentotal = 0;

    ObjectList lines = new ObjectList(200);
    for (int i = 0; i < text.length(); i++) {
      lentotal += font.charWidth(text.charAt(i));
      if (lentotal >= width || text.charAt(i) == '\n') {
        if (text.charAt(i) == '\n' || lentotal == width) {
          end = i;
          lines.add(new String(text
                  .substring(offset, end)));
          offset = i;
          lentotal = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
        } else {
          end = i - 1;
          lines.add(new String(text
                  .substring(offset, end)));
          offset = i - 1;
          lentotal = font.charWidth(text.charAt(i - 1)) + font.charWidth(text.charAt(i));
        }
      }
    }
    if (end < text.length()) {
      if (text.charAt(end) == '\n') {
        end++;
      }
      lines.add(new String(text.substring(end,
              text.length())));
    }

    String[] strings = new String[lines.size];
    for (int i = 0; i < lines.size; i++) {
      strings[i] = (String) lines.get(i);
      if (i != lines.size - 1) {
        if (strings[i].charAt(0) == '\n') {
          strings[i] = strings[i].substring(1,
                  strings[i].length());
        }
      }
    }

    return strings;
  }

  private void restoreGame(boolean first, int index) {
    screenState = 16;
    elapsedTicks = 0;
    isNewGame = first;
    player = new Actor(0);

    player.dead = true;
    GameConstants.battleHint = 0;
    if (!first) {
      GameConstants.battleHint = 1;
      gameOver = false;
      musicOn = false;
      hintShown = false;

      equipHead = 0;
      difficulty = 0;
      armorSlot = 0;
      defense = 0;
      attack = 0;
      armor = 0;
      accSlot1 = 0;
      accSlot2 = 0;
      extraSlot1 = 0;
      battleState = 0;
      exitState = 0;
    }
    for (int i = 0; i < 3; i++) {
      heroExperience[i] = 0;
      levelStartExp[i] = 0;
      lastLevelExp[i] = 0;
      unitLevel[i] = 1;
      counterTable[i] = fightSprTable[i][1];
      heroHp[i] = fightSprTable[i][2];
      heroMaxHp[i] = fightSprTable[i][3];
      heroMp[i] = fightSprTable[i][4];
      heroMaxMp[i] = fightSprTable[i][5];
      unitStats[i][attackIndex] = fightSprTable[i][6];
      unitStats[i][defenseIndex] = fightSprTable[i][7];
      unitStats[i][agilityIndex] = fightSprTable[i][8];
      equipSlots[i] = i;
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 40; j++) {
        skillRefs[i][j] = 0;
      }
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 40; j++) {
        battle.skillSlots[i][j] = -1;
      }
      battle.skillCounts[i] = -1;
    }
    int cItemID = 0;
    for (int i = 0; i < 90; i++) {
      short type = itemStats[i][4];
      if (type == 0) {
        tradeItems[cItemID] = (byte) i;
        cItemID++;
      }
    }
    if (cItemID > 0) {
      freeSlotList = new int[cItemID];
      for (int i = 0; i < cItemID; i++) {
        freeSlotList[i] = tradeItems[i];
      }
    }

    arrowDownImage = null;
    arrowDownImage = loadImage("/arrow_d.png");
    viewOffsetY = 0;
    viewOffsetX = 0;

    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < rowCount; j++) {
        equipIds[i][j] = -1;
      }
    }
    for (int i = 0; i < itemCounts.length; i++) {
      itemCounts[i] = 0;
      bagItems[i] = -1;
    }
    ScriptRunner script = this.data;
    ScriptRunner.objects = null;
    ScriptRunner.objects = new ObjectList(200);
    for (int i = 0; i < ScriptRunner.varValues.length; i++) {
      ScriptRunner.varValues[i] = 0;
    }

    ScriptRunner.state = 3;
    while (ScriptRunner.state != 5) {
      script.step();
    }
    if (first) {
      try {
        RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("HTCS").append(index).toString(), true);
        if (rs.getNumRecords() <= 0) {
          ScriptRunner.state = 3;
          rs.closeRecordStore();
          return;
        }
        ScriptRunner.state = 5;
        ScriptRunner.objects.clear();
        this.data.loadLimit = 0;
        Util.collectGarbage();
        this.data.loadedPath = " ";
        repaintNow();
        byte[] data = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        short size = in.readShort();
        for (int i = 0; i < size; i++) {
          ScriptRunner.varValues[i] = in.readInt();
        }
        viewOffsetX = in.readShort();
        viewOffsetY = in.readShort();
        player.x = in.readShort();
        player.y = in.readShort();
        player.facing = in.readByte();
        questCount = in.readByte();
        for (int i = 0; i < questCount; i++) {
          questIds[i] = in.readInt();
        }
        savedMapX = viewOffsetX;
        savedMapY = viewOffsetY;

        byte saveNameLen = in.readByte();
        byte[] bys = new byte[saveNameLen];
        in.read(bys);
        saveName = new String(bys);

        byte nameLen = in.readByte();
        byte[] nameBytes = new byte[nameLen];
        in.read(nameBytes);
        String name = new String(nameBytes);

        gold = in.readInt();

        for (int i = 0; i < itemCounts.length; i++) {
          itemCounts[i] = in.readInt();
        }
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < rowCount; j++) {
            equipIds[i][j] = in.readByte();
          }
          for (int j = 0; j < 40; j++) {
            battle.skillSlots[i][j] = in.readByte();
          }
          for (int j = 0; j < 40; j++) {
            skillRefs[i][j] = in.readByte();
          }
          equipSlots[i] = in.readByte();
          battle.skillCounts[i] = in.readByte();
          heroExperience[i] = in.readLong();
          levelStartExp[i] = in.readLong();
          lastLevelExp[i] = in.readLong();
          unitLevel[i] = in.readByte();
          heroHp[i] = in.readInt();
          heroMaxHp[i] = in.readInt();
          heroMp[i] = in.readInt();
          heroMaxMp[i] = in.readInt();
          unitStats[i][attackIndex] = in.readInt();
          unitStats[i][defenseIndex] = in.readInt();
          unitStats[i][agilityIndex] = in.readInt();
          for (int j = 0; j < 9; j++) {
            recentPositions[j][i] = in.readShort();
          }
        }
        cameraX = in.readInt();
        cameraY = in.readInt();
        hintShown = in.readBoolean();
        gameOver = in.readBoolean();
        musicOn = in.readBoolean();
        soundOn = in.readBoolean();
        playerName = in.readUTF();
        currentName = playerName;
        int playedHours = in.readInt();
        playMinutes = playedHours;
        flagO = in.readBoolean();
        flagP = in.readBoolean();
        lives = in.readInt();
        battle.gold = in.readInt();
        this.data.arenaReward = in.readLong();
        this.data.baseHp = in.readInt();
        this.data.baseSpeed = in.readInt();
        this.data.baseAtk = in.readInt();
        this.data.baseDef = in.readInt();

        equipHead = in.readByte();
        difficulty = in.readByte();
        armorSlot = in.readByte();
        defense = in.readByte();
        attack = in.readByte();
        armor = in.readByte();
        accSlot1 = in.readByte();
        accSlot2 = in.readByte();
        extraSlot1 = in.readByte();
        battleState = in.readByte();
        exitState = in.readByte();

        savedPlayerX = player.x;
        savedPlayerY = player.y;
        savedDirection = player.facing;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        this.data.lineIndex = 0;

        ScriptRunner.objects.add(new StringBuffer().append('\u001d').append(saveName).toString());
        ScriptRunner.objects.add(new StringBuffer().append('\u0006').append(name).toString());
        in.close();

        rs.closeRecordStore();
        Util.collectGarbage();
        ScriptRunner.state = 3;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      this.data.runScript(ScriptRunner.defaultPack, "/start.s");
    }

    ScriptRunner runner = this.data;
    ScriptRunner.setVar("Series", 0);
    ScriptRunner.setVar("Screen", 0);
    ScriptRunner.setVar("KeyCodeType", 0);
    ScriptRunner.setVar("keyNum", runner.game.lives);
    ScriptRunner.setVar("sms", 1);
  }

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

            out.writeShort(viewOffsetX);
            out.writeShort(viewOffsetY);
            out.writeShort(player.x);
            out.writeShort(player.y);
            out.writeByte(player.facing);
            out.writeByte(questCount);

            // Only the first questCount entries of questIds are written, after their count as a
            // byte, so questCount must stay between 0 and 127 and must not exceed
            // questIds.length.
            for (i = 0; i < questCount; ++i) {
                out.writeInt(questIds[i]);
            }

            // Each name is written as a byte count followed by the raw bytes from getBytes(), but
            // the count is the string length in chars. The two match only when every char encodes
            // to one byte, and the length must stay under 128 to survive writeByte.
            out.writeByte(saveName.length());
            out.write(saveName.getBytes());
            out.writeByte(mapName.length());
            out.write(mapName.getBytes());
            out.writeInt(gold);

            for (i = 0; i < itemCounts.length; ++i) {
                out.writeInt(itemCounts[i]);
            }

            // per-unit data for the three party members
            for (i = 0; i < 3; ++i) {
                int n;
                for (n = 0; n < 5; ++n) {
                    out.writeByte(equipIds[i][n]);
                }

                for (n = 0; n < 40; ++n) {
                    out.writeByte(battle.skillSlots[i][n]);
                }

                for (n = 0; n < 40; ++n) {
                    out.writeByte(skillRefs[i][n]);
                }

                out.writeByte(equipSlots[i]);
                out.writeByte(battle.skillCounts[i]);
                out.writeLong(heroExperience[i]);
                out.writeLong(levelStartExp[i]);
                out.writeLong(lastLevelExp[i]);
                out.writeByte(unitLevel[i]);
                out.writeInt(heroHp[i]);
                out.writeInt(heroMaxHp[i]);
                out.writeInt(heroMp[i]);
                out.writeInt(heroMaxMp[i]);
                // Only stat columns 0, defenseIndex and agilityIndex are saved; any other columns
                // of unitStats are not kept.
                out.writeInt(unitStats[i][attackIndex]);
                out.writeInt(unitStats[i][defenseIndex]);
                out.writeInt(unitStats[i][agilityIndex]);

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
            int minutes = (int) (timeNow() - lastSaveTime) / '\uea60';
            this.playMinutes += minutes;
            lastSaveTime += minutes * 60000L;
            out.writeInt(this.playMinutes);
            out.writeBoolean(flagO);
            out.writeBoolean(flagP);
            out.writeInt(this.lives);
            out.writeInt(battle.gold);
            out.writeLong(data.arenaReward);
            out.writeInt(data.baseHp);
            out.writeInt(data.baseSpeed);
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
            this.data.showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, false);
        } catch (Exception e) {
            e.printStackTrace();
            this.data.showMessage("\u4fdd\u5b58\u5931\u8d25", 0, false);
        }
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

        byte maxSkill = this.battle.skillCounts[unit];

        int i;
        // Clears the skillRefs entry for each skill the unit currently has; a negative skill entry
        // marks an empty slot. It has to run before the skills are learned again below.
        for (i = 0; i <= maxSkill; ++i) {
            if (this.battle.skillSlots[unit][i] >= 0) {
                this.skillRefs[unit][this.battle.skillSlots[unit][i]] = 0;
            }
        }

        for (i = 0; i < skillCount; ++i) {
            this.data.learnSkill((byte) unit, (byte) (firstSkill + i));
        }

        this.battle.skillCounts[unit] = (byte) (skillCount - 1);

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

        heroHp[unit] = fightSprTable[unit][2];
        heroMaxHp[unit] = fightSprTable[unit][3];
        heroMp[unit] = fightSprTable[unit][4];
        heroMaxMp[unit] = fightSprTable[unit][5];
        unitStats[unit][attackIndex] = fightSprTable[unit][6];
        unitStats[unit][defenseIndex] = fightSprTable[unit][7];
        unitStats[unit][agilityIndex] = fightSprTable[unit][8];
        int cappedLevel = unitLevel[unit];
        if (unitLevel[unit] > 39) {
            cappedLevel = 39;
        }

        int level;
        // Growth starts at level 2, so a level-1 unit keeps its base stats. Each step uses integer
        // division, so rounding down builds up; for example, 50*105/100 gives 52, and then
        // 52*105/100 gives 54.
        for (level = 2; level <= cappedLevel; ++level) {
            heroMaxHp[unit] = heroMaxHp[unit] * growth[0] / 100;
            heroMaxMp[unit] = heroMaxMp[unit] * growth[1] / 100;
            unitStats[unit][attackIndex] = unitStats[unit][attackIndex] * growth[2] / 100;
            unitStats[unit][defenseIndex] = unitStats[unit][defenseIndex] * growth[3] / 100;
            unitStats[unit][agilityIndex] = unitStats[unit][agilityIndex] * growth[4] / 100;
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
                heroMaxHp[unit] = heroMaxHp[unit] * growth[0] / 100;
                heroMaxMp[unit] = heroMaxMp[unit] * growth[1] / 100;
                unitStats[unit][attackIndex] = unitStats[unit][attackIndex] * growth[2] / 100;
                unitStats[unit][defenseIndex] = unitStats[unit][defenseIndex] * growth[3] / 100;
                unitStats[unit][agilityIndex] = unitStats[unit][agilityIndex] * growth[4] / 100;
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
                heroMaxHp[unit] = heroMaxHp[unit] * growth[0] / 105;
                heroMaxMp[unit] = heroMaxMp[unit] * growth[1] / 105;
                unitStats[unit][attackIndex] = unitStats[unit][attackIndex] * growth[2] / 105;
                unitStats[unit][defenseIndex] = unitStats[unit][defenseIndex] * growth[3] / 105;
                unitStats[unit][agilityIndex] = unitStats[unit][agilityIndex] * growth[4] / 105;
            }
        }

        for (n = 0; n < 5; ++n) {
            this.applyItem(unit, equipIds[unit][n], 1);
        }

        heroHp[unit] = heroMaxHp[unit];
        heroMp[unit] = heroMaxMp[unit];
    }

    /**
     * Does one level-up step. lastLevelExp takes the experience needed for the level being left,
     * then the level goes up by one, so expForLevel is evaluated at the old level. The growth step
     * here must give the same result as recalcUnit replaying the same level.
     */
    final void levelUpUnit(int unit) {
        lastLevelExp[unit] = expForLevel(unit);
        unitLevel[unit]++;
        ScriptRunner.setVar("keyNum", lives);
        // skill learned on reaching the new level, if any
        int newSkill = -1;
        switch(unit) {
            case 0:
                if (unitLevel[unit] == 3) {
                    newSkill = 1;
                } else if (unitLevel[unit] == 7) {
                    newSkill = 2;
                } else if (unitLevel[unit] == 12) {
                    newSkill = 3;
                } else if (unitLevel[unit] == 18) {
                    newSkill = 4;
                } else if (unitLevel[unit] == 22) {
                    newSkill = 5;
                } else if (unitLevel[unit] == 25) {
                    newSkill = 6;
                }
                break;
            case 1:
                if (unitLevel[unit] == 3) {
                    newSkill = 8;
                } else if (unitLevel[unit] == 7) {
                    newSkill = 9;
                } else if (unitLevel[unit] == 11) {
                    newSkill = 10;
                } else if (unitLevel[unit] == 15) {
                    newSkill = 11;
                } else if (unitLevel[unit] == 18) {
                    newSkill = 12;
                } else if (unitLevel[unit] == 22) {
                    newSkill = 13;
                } else if (unitLevel[unit] == 25) {
                    newSkill = 14;
                } else if (unitLevel[unit] == 28) {
                    newSkill = 15;
                }
                break;
            case 2:
                if (unitLevel[unit] == 5) {
                    newSkill = 17;
                } else if (unitLevel[unit] == 9) {
                    newSkill = 18;
                } else if (unitLevel[unit] == 14) {
                    newSkill = 19;
                } else if (unitLevel[unit] == 20) {
                    newSkill = 20;
                } else if (unitLevel[unit] == 23) {
                    newSkill = 21;
                } else if (unitLevel[unit] == 27) {
                    newSkill = 22;
                }
        }

        if (newSkill >= 0) {
            data.learnSkill((byte) unit, (byte) newSkill);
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

        heroMaxHp[unit] = heroMaxHp[unit] * growth[0] / divisor;
        heroMaxMp[unit] = heroMaxMp[unit] * growth[1] / divisor;
        unitStats[unit][attackIndex] = unitStats[unit][attackIndex] * growth[2] / divisor;
        unitStats[unit][defenseIndex] = unitStats[unit][defenseIndex] * growth[3] / divisor;
        unitStats[unit][agilityIndex] = unitStats[unit][agilityIndex] * growth[4] / divisor;

        for (i = 0; i < 5; ++i) {
            this.applyItem(unit, equipIds[unit][i], 1);
        }

        heroHp[unit] = heroMaxHp[unit];
        heroMp[unit] = heroMaxMp[unit];
    }

    private void loadRoleImage() {
        int typeId = ((Actor) party.get(this.selectedIndex)).typeId;
        roleImage = null;
        roleImage = loadImage(new StringBuffer().append("/armrole").append(typeId).append(".png").toString());
    }

    /**
     * Resets the per-map state and loads the map named by mapFile. ScriptRunner.state is set to 4
     * while loading and 3 when done.
     */
    final boolean startGame(String mapFile, String unusedName) {
        ScriptRunner.state = 4;
        viewOffsetY = 0;
        viewOffsetX = 0;
        cameraY = 0;
        spriteCount = 0;
        cameraX = 0;
        battle.canFlee = true;
        releaseResources();
        buttonImages = new Image[roleCount];
        ObjectList overlayList;
        (overlayList = overlays).clear();
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        scriptedMove = false;
        animating = false;
        lastFlag = false;
        viewOffsetY = 0;
        viewOffsetX = 0;
        cursorY = 0;
        cursorX = 0;
        weatherType = 0;
        menuIndex = 0;
        canDrag = false;
        ScriptRunner.setVar("level", unitLevel[0]);
        ScriptRunner.setVar("money", gold);
        this.weatherFrames = null;
        // The old frames are released before the map is built, so the old and new images are not
        // held in memory together.
        Util.collectGarbage();
        this.mapName = ScriptRunner.scriptName;
        // The player is added to both lists at index 0. The loop below starts at 1 so that it
        // skips the player.
        actors.add(player);
        party.add(player);
        // The first call builds the TileMap; later calls reload the existing one.
        if (this.map == null) {
            this.map = new TileMap(ScriptRunner.loadedPack, mapFile, GameConstants.screenWidth, GameConstants.screenHeight, true);
        } else {
            this.map.reload(ScriptRunner.loadedPack, mapFile, false);
        }

        if (ScriptRunner.getVar("R1") == 2) {
            // Party members are placed on the player's tile: the pixel position divided by the
            // tile size gives the tile coordinates.
            this.data.addActor(actorNames[1], 1, 1, player.x / this.map.tileWidth, player.y / this.map.tileHeight, true, true, null, null, true);
        }

        if (ScriptRunner.getVar("R2") == 2) {
            this.data.addActor(actorNames[2], 2, 1, player.x / this.map.tileWidth, player.y / this.map.tileHeight, true, true, null, null, true);
        }

        // When gameOver is set, the player gets a fixed animation and every other actor in party
        // is made to act once and then deactivated.
        if (gameOver) {
            (tempNames = new String[1])[0] = "/01_1.png";
            tempPath = "/01_1.a";
            player.animation = loadFrames(tempPath, tempNames);
            tempNames = null;
            tempPath = null;

            for (int i = 1; i < party.size; ++i) {
                Actor actor;
                (actor = (Actor) party.get(i)).act(actor.facing);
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
        this.slotMenu.setOffsets(this.mapGrid, this.cursorPos);
    }

    /**
     * Any release clears all four key flags.
     */
    protected final void pointerReleased(int x, int y) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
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

	// Dispatches a pointer press to the active screen.
	private void handlePointer(int x, int y) {
		// Set on every press before dispatch, whatever screen is active.
		this.pointerUsed = true;
		// The soft-button hit box is twice the line height wide and one font height tall, inset 4
		// pixels from the bottom-right corner; the rects tested below add 4 to each side. Example:
		// lineHeight 12 and fontHeight 14 on a 240x320 screen give sx 212, sy 302 and a 28x18
		// target.
		final int btnW = (lineHeight << 1);
		final int btnH = fontHeight;
		final int sx = GameConstants.screenWidth - 4 - btnW;
		final int sy = GameConstants.screenHeight - 4 - btnH;
		final int menuW = btnW + 4;
		final int menuH = btnH + 4;

		// Only on a centred screen is the press shifted by the screen offset, so hit tests there
		// work in content coordinates rather than screen coordinates.
		if ((GameConstants.screenCentred == 1) && ((this.screenOffsetX != 0) || (this.screenOffsetY != 0))) {
			x -= this.screenOffsetX;
			y -= this.screenOffsetY;
		}

		switch (screenState) {
			case 1:
				// The first press only starts the arrow animation; the box accepts confirm only
				// once animStep reaches 5, the same threshold keyPressed uses.
				if (!this.showingArrow) {
					this.showingArrow = true;
					this.animStep = 0;
				} else if ((this.animStep >= 5) && isPointInRect(x, y, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
					queueCommand(100004);
				} else if (isPointInRect(x, y, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
					queueCommand(100002);
				} else if (isPointInRect(x, y, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
					queueCommand(100003);
				}
				break;

			case 2:
				if (isPointInRect(x, y, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight)) {
					queueCommand(100005);
				}
				break;

			case 8:
			case 10:
				if (isPointInRect(x, y, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight)) {
					queueCommand(100004);
				}
				break;

			case 15:
				// With autoAttack set, the right soft button is checked before the battle
				// sub-state, so it wins over any menu under it.
				if (battle.autoAttack && isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					if (BattleScreen.state == 1) {
						this.battle.skillMenu.handlePointer(x, y, this);
					} else if (BattleScreen.state == 6) {
						if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
							queueCommand(100006);
						} else {
							this.battle.skillMenu.handlePointer(x, y, this);
						}
					} else if (BattleScreen.state == 2) {
						if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
							queueCommand(100006);
						} else {
							this.battle.onPointer(x, y);
						}
					} else if ((BattleScreen.state == 14) || (BattleScreen.state == 16)) {
						queueCommand(100004);
					}
				}
				break;

			case 12:
			case 19:
			case 22:
				if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					if (screenState == 12) {
						// A menu that reports it consumed the press ends handling here, so the
						// icon strip below is not also tested.
						if ((this.battle.skillMenu != null) && this.battle.skillMenu.handlePointer(x, y, this)) {
							return;
						}
					} else if ((screenState == 22) && (bagMenu != null) && bagMenu.handlePointer(x, y, this)) {
						return;
					}

					final int startX = 24 + offsetX;
					final int startY = 37 + offsetY;
					int iw, ih, count;
					if (screenState == 22) {
						// The strip image holds three frames across and two rows, so one icon is a
						// third of the width and half the height; icons sit one pixel apart
						// starting at (24+offsetX, 37+offsetY).
						iw = itemTitleImage.getWidth() / 3;
						ih = itemTitleImage.getHeight() >> 1;
						count = 3;
					} else {
						iw = this.imageCursor.getWidth() / 3;
						ih = this.imageCursor.getHeight() >> 1;
						count = party.size();
					}

					int i;
					for (i = 0; i < count; i++) {
						if (!isPointInRect(x, y, startX + (i * (iw + 1)), startY, iw, ih)) {
							continue;
						}

						if (screenState == 19) {
							this.selectedIndex = i;
							loadRoleImage();
							refreshMap();
						} else if (screenState == 12) {
							// Screen 12 moves selectedIndex one step short of the tapped icon and
							// then queues a left or right command, so the normal key path makes
							// the final step. Tapping the current icon queues nothing.
							if (this.selectedIndex > i) {
								this.selectedIndex = i + 1;
								queueCommand(100002);
							} else if (this.selectedIndex < i) {
								this.selectedIndex = i - 1;
								queueCommand(100003);
							}
						} else if (this.itemMode > i) {
							this.itemMode = i + 1;
							queueCommand(100002);
						} else if (this.itemMode < i) {
							this.itemMode = i - 1;
							queueCommand(100003);
						}
						break;
					}

					// The loop ran to count only when no icon was hit, so only then is the press
					// passed on to the screen's list.
					if (i >= count) {
						if (screenState == 19) {
							if (this.slotMenu != null) {
								this.slotMenu.handlePointer(x, y, this);
							}
						} else if (screenState == 12) {
							if (this.battle.skillMenu != null) {
								this.battle.skillMenu.handlePointer(x, y, this);
							}
						} else if ((screenState == 22) && (bagMenu != null)) {
							bagMenu.handlePointer(x, y, this);
						}
					}
				}
				break;

			case 20:
				if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					this.commandMenu.handlePointer(x, y, this);
				}
				break;

			case 21:
			case 106:
			case 109:
			case 111:
			case 112:
			case 120:
			case 121:
				if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					switch (screenState) {
						case 21:
							this.itemMenu.handlePointer(x, y, this);
							break;
						case 106:
							this.menuPanel.handlePointer(x, y, this);
							break;
						case 109:
							this.hud.mainMenu.handlePointer(x, y, this);
							break;
						case 111:
							this.hud.choiceMenu.handlePointer(x, y, this);
							break;
						case 112:
							this.hud.fetchMenu.handlePointer(x, y, this);
							break;
						case 120:
							// On screen 120 the left soft button sends fire instead of the usual
							// command.
							if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
								queueCommand(100004);
							} else if (isPointInRect(x, y, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
								queueCommand(100002);
							} else if (isPointInRect(x, y, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
								queueCommand(100003);
							} else {
								this.equipChoice.handlePointer(x, y, this);
							}
							break;
						case 121:
							this.equipSelectMenu.handlePointer(x, y, this);
							break;
					}
				}
				break;

			case 33:
			case 36:
				if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
					queueCommand(100005);
				} else if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else if (screenState == 36) {
					if (isPointInRect(x, y, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
						queueCommand(100000);
					} else if (isPointInRect(x, y, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
						queueCommand(100001);
					}
				} else if (isPointInRect(x, y, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
					queueCommand(100002);
				} else if (isPointInRect(x, y, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
					queueCommand(100003);
				}
				break;

			case 110:
				if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
					queueCommand(100004);
				} else if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				}
				break;

			case 7:
			case 14:
			case 34:
			case 35:
			case 113:
			case 114:
			case 115:
			case 116:
			case 123:
				// Each group tests its soft buttons first and leaves the switch on a hit, so the
				// list gets only presses outside them. Screens 113, 116 and 123 have no
				// left-button check.
				if ((screenState == 114) || (screenState == 115) || (screenState == 14) || (screenState == 7)) {
					if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
						queueCommand(100006);
						break;
					}
					if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
						queueCommand(100004);
						break;
					}
				} else if ((screenState == 35) || (screenState == 34)) {
					if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
						queueCommand(100006);
						break;
					}
					if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
						queueCommand(100005);
						break;
					}
				} else if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
					break;
				}

				ItemList target = null;
				if (screenState == 7) {
					target = this.tabMenu;
				} else if (screenState == 14) {
					target = this.backButton;
				} else if (screenState == 35) {
					target = this.cancelButton;
				} else if (screenState == 34) {
					target = this.nameMenu;
				} else if (screenState == 114) {
					target = this.nextButton;
				} else if (screenState == 115) {
					target = this.actionMenu;
				} else if (screenState == 116) {
					target = this.closeButton;
				} else if (screenState == 123) {
					target = this.confirmMenu;
				} else if (screenState == 113) {
					target = this.saveMenu;
				}
				// target is non-null for every case label in this group, since each one is
				// assigned a list above.
				target.handlePointer(x, y, this);
				break;

			case 125:
				if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
					queueCommand(100005);
				} else if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				}
				break;

			case 18:
				if (isPointInRect(x, y, 0, sy, menuW, menuH)) {
					queueCommand(100005);
				} else if (isPointInRect(x, y, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					// The reference point is the player's position shifted by viewOffsetX and
					// viewOffsetY, centred horizontally on the sprite and raised by mapWidth, plus
					// half of scrollOffset.
					final int px = player.x + viewOffsetX - (player.animation.width >> 1);
					final int py = player.y + viewOffsetY - player.animation.height + (this.scrollOffset >> 1);
					final int dx = x - px;
					final int dy = y - py;
					// The two diagonals through the player split the screen into four quadrants.
					// Example: dx 10, dy -20 lies above the line dy = -dx and gives up; dx 10, dy
					// 5 gives right.
					if (dx > 0) {
						if (dy < (dx * -1)) {
							queueCommand(100000);
						} else if (dy > dx) {
							queueCommand(100001);
						} else {
							queueCommand(100003);
						}
					} else if (dy < dx) {
						queueCommand(100000);
					} else if (dy > (dx * -1)) {
						queueCommand(100001);
					} else {
						queueCommand(100002);
					}
				}
				break;
		}
	}

	/**
	 * Maps a key press to a pending command for the game thread.
	 */
	public final void keyPressed(int keyCode) {
		// Input is dropped while busy or while the opening animation runs, and commandReady stays
		// unchanged.
		if (busy || (this.animStep < 5)) {
			return;
		}
		// Screen 125 maps every key through mapKeyCode, skipping the digit and soft-key handling
		// below.
		if (screenState == 125) {
			pendingCommand = mapKeyCode(keyCode);
		} else if ((keyCode == 48) || (keyCode == 49) || (keyCode == 50) || (keyCode == 51)
				|| (keyCode == 52) || (keyCode == 53) || (keyCode == 54) || (keyCode == 55)
				|| (keyCode == 56) || (keyCode == 57) || (keyCode == 42) || (keyCode == 35)) {
			pendingCommand = keyCode;
		} else if (keyCode == this.actionKeyLow) {
			pendingCommand = 100005;
		} else if (keyCode == this.actionKeyHigh) {
			pendingCommand = 100006;
		} else {
			// The raw key code is kept when getGameAction gives none of the five mapped actions.
			pendingCommand = keyCode;
			switch (getGameAction(keyCode)) {
				case Canvas.UP: pendingCommand = 100000; break;
				case Canvas.DOWN: pendingCommand = 100001; break;
				case Canvas.LEFT: pendingCommand = 100002; break;
				case Canvas.RIGHT: pendingCommand = 100003; break;
				case Canvas.FIRE: pendingCommand = 100004; break;
			}
		}
		// The command is only handed over here, for the game thread to pick up. A second press
		// before it is read overwrites pendingCommand.
		commandReady = true;
	}

	/** Hands a command to the game thread, the same way keyPressed does. */
	final void queueCommand(int command) {
		pendingCommand = command;
		commandReady = true;
	}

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
                    titleOption--;
                    if (titleOption < 0) {
                        titleOption = 6;
                    } else if (titleOption == 5) {
                        titleOption = 4;
                    }
                    animStep = 0;
                } else if (keyCode == 100003 || keyCode == KEY_NUM6) {
                    // Moving right from 6 wraps to 0. Moving right onto 5 lands on 6 instead, so
                    // entry 5 is never reached from these keys.
                    titleOption++;
                    if (titleOption > 6) {
                        titleOption = 0;
                    } else if (titleOption == 5) {
                        titleOption = 6;
                    }
                    animStep = 0;
                }

                switch (keyCode) {
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        switch (titleOption) {
                            case 0:
                                currentScene = null;
                                startLevel(false, 0);
                                break;
                            case 1:
                                buildActionMenu();
                                break;
                            case 2:
                            case 4:
                                // Entries 2 and 4 share the page setup. Only the wrapped text
                                // differs, and both are wrapped to the screen width less
                                // wrapMargin.
                                if (titleOption == 2) {
                                    creditLines = GameCanvas.wrapText(" \n\n\u8fdc\u53e4\u65f6\u4ee3\uff0c\u5929\u4e0b\u5927\u4e71\uff0c\u70fd\u706b\u56db\u8d77\uff0c\u6b8b\u66b4\u597d\u6218\u7684\u86a9\u5c24\u4e0e\u9ec4\u5e1d\u5728\u6dbf\u9e7f\u5c55\u5f00\u6fc0\u6218\uff0c\u7ed3\u679c\u9ec4\u5e1d\u80dc\u5c11\u8d25\u591a\uff0c\u773c\u770b\u5929\u4e0b\u5c06\u843d\u5165\u9b54\u624b\uff0c\u5fc3\u4e2d\u5f88\u662f\u7126\u8651\u4e0d\u5b89\uff0c\u5728\u5076\u7136\u7684\u4e00\u5929\uff0c\u9ec4\u5e1d\u82e6\u82e6\u601d\u7d22\u6253\u8d25\u86a9\u5c24\u7684\u65b9\u6cd5\uff0c\u4e0d\u77e5\u4e0d\u89c9\u660f\u7136\u7761\u53bb\uff0c\u68a6\u89c1\u4e5d\u5929\u7384\u5973\u4ea4\u7ed9\u4ed6\u4e00\u5f20\u5730\u56fe\uff0c\u6307\u5f15\u9ec4\u5e1d\u524d\u5f80\u7d22\u53d6\u795e\u754c\u5b9d\u7269\uff0d\u964d\u9b54\u94e0\uff0c\u9ec4\u5e1d\u9192\u540e\u53d1\u73b0\u624b\u4e2d\u679c\u771f\u6709-\u4e5d\u5929\u6cd5\u56fe\uff0c\u4fbf\u6d3e\u624b\u4e0b[\u9b42]\u4e4b\u7ec4\u7ec7\u524d\u5f80\u5bfb\u627e\uff0c\u4e8e\u662f[\u9b42]\u4e4b\u7ec4\u7ec7\u4fbf\u79d8\u5bc6\u7684\u5411\u964d\u9b54\u94e0\u6240\u5728\u4e4b\u5730\u661f\u8c1b\u6751\u524d\u8fdb\uff0c\u4e0d\u6599\u8fd9\u4e00\u6d88\u606f\u5374\u88ab\u86a9\u5c24\u5f97\u77e5\uff0c\u5e76\u6d3e\u624b\u4e0b\u5927\u5c06\u524d\u5f80\u963b\u6b62\uff0c\uff3b\u9b42\uff3d\u4e4b\u7ec4\u7ec7\u4ece\u6b64\u5931\u53bb\u8e2a\u5f71\u3002\n\n\u4e00\u540d\u8eab\u4efd\u60ac\u6b8a\u7684\u5c11\u5e74\uff0c\u91cd\u4f24\u660f\u8ff7\uff0c\u4e00\u5e74\u524d\u5728\u5de7\u7f18\u4e4b\u4e0b\u88ab\u661f\u8c1b\u6751\u6751\u957f\u6240\u6551\uff0c\u6076\u68a6\u4f34\u968f\u7740\u4ed6\u5ea6\u8fc7\u4e86\u90a3\u75c5\u9b54\u7f20\u8eab\u7684\u5c81\u6708\uff0c\u6bcf\u665a\u53d7\u5c3d\u4e86\u5b83\u7684\u6298\u78e8\uff0c\u8eab\u5fc3\u75b2\u60eb\u7684\u4ed6\u671f\u76fc\u7740\u6709\u4e00\u5929\u80fd\u591f\u6062\u590d\u8bb0\u5fc6\uff0c\u5728\u8fd9\u79cd\u5bc2\u5bde\u5b64\u72ec\u7684\u65e5\u5b50\u4e4b\u4e0b\uff0c\u7a81\u7136\u6751\u5b50\u53d1\u751f\u4e86\u8ba9\u4eba\u610f\u60f3\u4e0d\u5230\u7684\u4e8b\u60c5\uff0c\u6545\u4e8b\u7531\u6b64\u5c55\u5f00......\n\n\n\u64cd\u4f5c\u6307\u5357\n2\u952e\u6216\u4e0a: \u4e0a\u8fb9\u79fb\u52a8\n4\u952e\u6216\u5de6: \u5de6\u8fb9\u79fb\u52a8\n6\u952e\u6216\u53f3: \u53f3\u8fb9\u79fb\u52a8\n8\u952e\u6216\u4e0b: \u4e0b\u8fb9\u79fb\u52a8\n5\u952e\u6216\u4e2d\u952e: \u5bf9\u8bdd/\u786e\u5b9a\n\u5de6\u8f6f\u952e: \u83dc\u5355\n\u53f3\u8f6f\u952e: \u4ed9\u5e97\n\u672c\u6e38\u620f\u652f\u6301\u89e6\u6478\uff0c\u70b9\u51fb\u5c4f\u5e55\u5bf9\u5e94\u9009\u9879\u9009\u62e9\u3002\n", GameConstants.screenWidth - wrapMargin);
                                } else {
                                    creditLines = GameCanvas.wrapText(" \n示例游戏出品\n样例科技运营\n客服电话: 01234567\n客服QQ: 10000000\n客服邮箱: service@mail.example\n制作团队: 示例游戏组\n游戏策划: 张三\n关卡制作: 张三\n程序: 李四\n美工: 王五,赵六", GameConstants.screenWidth - wrapMargin);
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
                // While more than two lines remain after dialogueLine, advance by two lines and
                // restart the character reveal from 0.
                if (dialogueLine < lines.length - 2) {
                    promptVisible = false;
                    dialogueLine += 2;
                    charsShown = 0;
                    return;
                }
                // At the last page, sceneMode 0 or 2 pauses. Any other value returns to the map
                // screen (18) with script state 3, and the speaker image is released.
                if ((sceneMode == 0) || (sceneMode == 2)) {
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
                    // The return happens only once messageTimeout has reached 0 or below. Earlier
                    // presses are ignored.
                    if (messageTimeout <= 0) {
                        closeMessage();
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
                        // The no-encounter toggle (autoScroll false means no encounters) only
                        // works once that offer is bought, equipHead at least 1. Otherwise the
                        // not-opened text is shown with no timeout.
                        if (equipHead < 1) {
                            data.showMessage(GameConstants.notOpenedText, 0, false);
                        } else if (!autoScroll) {
                            autoScroll = true;
                            data.showMessage(GameConstants.disableHintText, 1000, false);
                        } else {
                            autoScroll = false;
                            data.showMessage(GameConstants.enableHintText, 1000, false);
                        }
                        break;
                    case KEY_NUM2:
                    case 100000:
                        // Movement flags are set only in script state 5, so input is ignored while
                        // a script is running.
                        if (ScriptRunner.state == 5) {
                            keyUp = true;
                            canDrag = true;
                        }
                        break;
                    case KEY_NUM4:
                    case 100002:
                        if (ScriptRunner.state == 5) {
                            keyLeft = true;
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
                                    data.runScript(ScriptRunner.loadedPack, ScriptRunner.findActor(hoverKey).name);
                                    ScriptRunner.setState(3);
                                }
                            } else {
                                // script bound to the tile in front of the player
                                StringBuffer buf = new StringBuffer("/hide");
                                // The script name is built from the tile of the player's sprite
                                // centre. For example, x 40 with frame width 16 on 16-pixel tiles
                                // gives (40+8)/16 = 3. The column and row digits are joined with
                                // no separator, so (1,23) and (12,3) both give "/hide123.s".
                                buf.append((player.x + player.animation.width / 2) / map.tileWidth);
                                buf.append((player.y + player.animation.height / 2) / map.tileHeight);
                                buf.append(".s");
                                // The script state changes to 3 only when runScript returns true.
                                if (data.runScript(ScriptRunner.loadedPack, buf.toString())) {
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
                        buildOptionMenu();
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
                handleItemKey(keyCode);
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
                            arrowLeftImage = null;
                            backButton.focus();
                        }
                        break;
                    case KEY_NUM2:
                    case KEY_NUM6:
                    case 100000:
                    case 100003:
                        // volume up in steps of 10, wrapping from 100 to off
                        if (volume < 100) {
                            if ((volume += 10) > 100) {
                                volume = 100;
                            }
                            // After adding 10 the volume is always above 0, so the else branch
                            // here is never taken.
                            if (volume > 0) {
                                if (musicPlayer == null) {
                                    playMusic();
                                }
                                musicPlayer.setVolume(volume);
                            } else {
                                // The music player is used here without a null check.
                                musicPlayer.release();
                                musicPlayer.setVolume(volume);
                                musicPlayer.play();
                            }
                        } else {
                            volume = 0;
                            // This relies on musicPlayer being non-null when the volume is at 100.
                            musicPlayer.release();
                            musicPlayer = null;
                        }
                        saveSettings();
                        break;
                    case KEY_NUM4:
                    case KEY_NUM8:
                    case 100001:
                    case 100002:
                        // volume down in steps of 10, wrapping from off to 100
                        if (volume > 0) {
                            if ((volume -= 10) < 0) {
                                volume = 0;
                            }
                            if (volume > 0) {
                                if (musicPlayer == null) {
                                    playMusic();
                                }
                                musicPlayer.setVolume(volume);
                            } else {
                                musicPlayer.release();
                                musicPlayer = null;
                            }
                        } else {
                            volume = 100;
                            if (musicPlayer == null) {
                                playMusic();
                            }
                            musicPlayer.setVolume(volume);
                        }
                        saveSettings();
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
                onKeyInput(keyCode);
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
                        this.data.runScript(ScriptRunner.loadedPack, this.pendingMessage);
                        break;
                    case 100006:
                        this.menuPanel = null;
                        this.screenState = 18;
                        break;
                }
                break;
            case 107:
                this.menuPanel2.handleKey(keyCode);
                if (keyCode == 100006) {
                    this.menuPanel2 = null;
                    this.screenState = 18;
                }
                break;
            case 108:
                this.infoPanel.handleKey(keyCode);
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
                this.hud.choiceMenu.handleKey(keyCode);
                if (keyCode == 100006) {
                    this.hud.choiceMenu = null;
                    // Closing the detail menu returns focus to the sub menu. Closing the sub menu
                    // releases the images and digitImages[0], then returns to hud.mainMenu.
                    this.hud.fetchMenu.focus();
                    this.screenState = 112;
                }
                break;
            case 112:
                this.hud.fetchMenu.handleKey(keyCode);
                if (keyCode == 100006) {
                    this.hud.fetchMenu = null;

                    this.armImage = null;
                    this.foregroundImage = null;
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
                                this.openShopList();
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
                                    int j = party.size();
                                    String lastMessage = null;
                                    int i;
                                    for (i = 0; i < j; ++i) {
                                        Actor actor = (Actor) party.get(i);
                                        if (unitLevel[actor.typeId] >= maxLevel) {
                                            lastMessage = actor.displayName;
                                            break;
                                        }
                                    }
                                    if (i < j) {
                                        data.showMessage(new StringBuffer()
                                                .append("不能再升级了.")
                                                .append(lastMessage).append("已达最高等级").toString(), 0, false);
                                        break;
                                    }
                                    showTextPage(itemKind, GameConstants.confirmChainLevelText);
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
                                    this.data.runScript(ScriptRunner.defaultPack, "/end.s");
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
                this.itemMenu2.handleKey(keyCode);
                int k = this.itemMenu2.getSelected();
                switch (keyCode) {
                    case 100006:
                    case -11:
                        this.itemMenu2 = null;
                        System.gc();
                        this.battle.skillMenu.focus();
                        this.screenState = 12;
                        break;
                    case KEY_NUM5:
                    case 100004:
                    case 100005:
                        // The last entry closes the menu and the second-to-last shows the skill
                        // description. Any other entry is a target index k into party.
                        if (k == this.itemMenu2.count - 1) {
                            this.itemMenu2 = null;
                            System.gc();
                            this.battle.skillMenu.focus();
                            this.screenState = 12;
                        } else if (k == this.itemMenu2.count - 2) {
                            String str = skillNames[this.battle.skillId];
                            this.data.showMessage(str, 0, false);
                        } else {
                            int spell;
                            Actor monster;
                            Actor actor;
                            // Skills 6 and 12 add to one target at index k. Skill 15 adds to every
                            // member. MP is checked before anything changes, and the value is
                            // capped at heroMaxHp.
                            if ((this.battle.skillId == 6) || (this.battle.skillId == 12)) {
                                // single target
                                monster = (Actor) party.get(k);
                                actor = (Actor) party.get(this.selectedIndex);
                                // The amount is the base times (100 + r)/100, where r = nextInt()
                                // % 5 lies between -4 and 4. For example, base 200 gives 192 to
                                // 208.
                                this.battle.damage = (BattleScreen.skillDamage(this.battle.skillId, actor.typeId) * (100 + random.nextInt() % 5) / 100);
                                spell = BattleScreen.skillCost(this.battle.skillId, actor.typeId);
                                if (heroMp[actor.typeId] < spell) {
                                    this.data.showMessage("法力不足，无法使用该技能！", 1000, false);
                                    return;
                                }
                                heroHp[monster.typeId] += this.battle.damage;
                                if (heroHp[monster.typeId] > heroMaxHp[monster.typeId]) {
                                    heroHp[monster.typeId] = heroMaxHp[monster.typeId];
                                }
                                heroMp[actor.typeId] -= spell;
                                this.data.showMessage("技能使用成功！", 1000, false);
                            } else if (this.battle.skillId == 15) {
                                // whole party
                                actor = (Actor) party.get(this.selectedIndex);
                                this.battle.damage = (BattleScreen.skillDamage(this.battle.skillId, actor.typeId) * (100 + random.nextInt() % 5) / 100);
                                spell = BattleScreen.skillCost(this.battle.skillId, actor.typeId);
                                if (heroMp[actor.typeId] < spell) {
                                    this.data.showMessage("法力不足，无法使用该技能！", 1000, false);
                                    return;
                                }
                                for (int n = 0; n < party.size; n++) {
                                    monster = (Actor) party.get(n);
                                    heroHp[monster.typeId] += this.battle.damage;
                                    if (heroHp[monster.typeId] > heroMaxHp[monster.typeId]) {
                                        heroHp[monster.typeId] = heroMaxHp[monster.typeId];
                                    }
                                }
                                heroMp[actor.typeId] -= spell;
                                this.data.showMessage("技能使用成功！", 1000, false);
                            }
                        }
                        break;
                }
                break;
            case 120:
                this.equipChoice.handleKey(keyCode);
                // Only back or -11 closes these equipment choices and returns focus to slotMenu
                // on screen 19.
                if ((keyCode != 100006) && (keyCode != -11)) break;
                this.equipChoice = null;
                this.slotMenu.focus();
                this.screenState = 19;
                break;
            case 121:
                this.equipSelectMenu.handleKey(keyCode);
                if ((keyCode != 100006) && (keyCode != -11)) break;
                this.equipSelectMenu = null;
                this.slotMenu.focus();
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
                // Declining sets the volume to 0 and drops the music player before loading.
                if (keyCode == this.actionKeyLow || keyCode == 100005) {
                    playMusic();
                    reloadResources();
                } else if (keyCode == this.actionKeyHigh || keyCode == 100006) {
                    volume = 0;
                    musicPlayer = null;
                    reloadResources();
                }
                break;
            default:
                break;
        }
    }

    // type 0 confirms the selected entry, type 1 shows its description
    final void handleCommand(Object source, int type, int index) {
        switch (type) {
            case 0:
                if (source == hud.mainMenu) {
                    hud.tradeMode = index;
                    hud.showTradeList();
                    return;
                }
                if (source == hud.fetchMenu) {
                    hud.tradeRow = hud.fetchMenu.getSelected();
                    hud.showFetchMenu();
                    return;
                }
                if (source == hud.choiceMenu) {
                    switch (index) {
                        case 0: {
                            hud.choiceMenu = null;
                            screenState = 112;
                            if (hud.tradeMode == 0) {
                                // Buying checks gold before anything changes, so a rejected
                                // purchase leaves gold and stock untouched. Gold may reach exactly
                                // zero, never below.
                                if (gold - tradePrices[hud.tradeRow] < 0) {
                                    data.showMessage("\u771f\u9057\u61be\uff0c\u94f6\u4e24\u4e0d\u591f\uff01", 0, false);
                                    return;
                                }
                                int category = getItemStat(tradeItems[hud.tradeRow], 2);
                                // Stock caps per item: in hud mode 0, items whose stat 2 is 9 stop
                                // at 3 owned (count above 2 rejects), all others at 20 (count
                                // above 19 rejects); in hud mode 1 every item stops at 20.
                                if (hud.mode == 0 && (category == 9 && itemCounts[tradeItems[hud.tradeRow]] > 2
                                        || category != 9 && itemCounts[tradeItems[hud.tradeRow]] > 19)
                                        || hud.mode == 1 && itemCounts[tradeItems[hud.tradeRow]] > 19) {
                                    data.showMessage("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    return;
                                }
                                // Gold is taken first, then the item is added through
                                // data.addItem, which is expected to raise itemCounts for that
                                // item.
                                gold -= tradePrices[hud.tradeRow];
                                data.addItem(tradeItems[hud.tradeRow], 1, false);
                                data.showMessage("\u83b7\u53d6\u6210\u529f\uff01", 0, false);
                                return;
                            }
                            // Selling (tradeMode other than 0) pays the price back and lowers the
                            // owned count by one without checking it is above zero.
                            gold += tradePrices[hud.tradeRow];
                            // itemCounts is indexed by item id and holds how many of that item are
                            // owned; tradePrices holds the price per trade-list row.
                            itemCounts[tradeItems[hud.tradeRow]]--;
                            data.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            return;
                        }
                        case 1: {
                            hud.choiceMenu = null;
                            hud.fetchMenu.focus();
                            screenState = 112;
                            return;
                        }
                        default:
                            return;
                    }
                }
                if (source == cancelButton) {
                    if (slotExists(index)) {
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
                    if (party.size() == 1) {
                        equipSlots[0] = 0;
                        equipSlots[1] = equipSlots[2] = -1;
                    } else if (party.size() == 2) {
                        equipSlots[0] = 0;
                        equipSlots[2] = -1;
                        for (int i = 0; i < 2; i++) {
                            Actor member = (Actor) actors.get(i);
                            if (member.active) {
                                equipSlots[1] = member.typeId;
                            }
                        }
                    } else if (party.size() == 3) {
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
                            showNameMenu();
                            return;
                        case 2:
                            buildActionMenu();
                            return;
                        case 3:
                            restoreState();
                            return;
                        case 4:
                            creditLines = wrapText(" \n\n\u8fdc\u53e4\u65f6\u4ee3\uff0c\u5929\u4e0b\u5927\u4e71\uff0c\u70fd\u706b\u56db\u8d77\uff0c\u6b8b\u66b4\u597d\u6218\u7684\u86a9\u5c24\u4e0e\u9ec4\u5e1d\u5728\u6dbf\u9e7f\u5c55\u5f00\u6fc0\u6218\uff0c\u7ed3\u679c\u9ec4\u5e1d\u80dc\u5c11\u8d25\u591a\uff0c\u773c\u770b\u5929\u4e0b\u5c06\u843d\u5165\u9b54\u624b\uff0c\u5fc3\u4e2d\u5f88\u662f\u7126\u8651\u4e0d\u5b89\uff0c\u5728\u5076\u7136\u7684\u4e00\u5929\uff0c\u9ec4\u5e1d\u82e6\u82e6\u601d\u7d22\u6253\u8d25\u86a9\u5c24\u7684\u65b9\u6cd5\uff0c\u4e0d\u77e5\u4e0d\u89c9\u660f\u7136\u7761\u53bb\uff0c\u68a6\u89c1\u4e5d\u5929\u7384\u5973\u4ea4\u7ed9\u4ed6\u4e00\u5f20\u5730\u56fe\uff0c\u6307\u5f15\u9ec4\u5e1d\u524d\u5f80\u7d22\u53d6\u795e\u754c\u5b9d\u7269\uff0d\u964d\u9b54\u94e0\uff0c\u9ec4\u5e1d\u9192\u540e\u53d1\u73b0\u624b\u4e2d\u679c\u771f\u6709-\u4e5d\u5929\u6cd5\u56fe\uff0c\u4fbf\u6d3e\u624b\u4e0b[\u9b42]\u4e4b\u7ec4\u7ec7\u524d\u5f80\u5bfb\u627e\uff0c\u4e8e\u662f[\u9b42]\u4e4b\u7ec4\u7ec7\u4fbf\u79d8\u5bc6\u7684\u5411\u964d\u9b54\u94e0\u6240\u5728\u4e4b\u5730\u661f\u8c1b\u6751\u524d\u8fdb\uff0c\u4e0d\u6599\u8fd9\u4e00\u6d88\u606f\u5374\u88ab\u86a9\u5c24\u5f97\u77e5\uff0c\u5e76\u6d3e\u624b\u4e0b\u5927\u5c06\u524d\u5f80\u963b\u6b62\uff0c\uff3b\u9b42\uff3d\u4e4b\u7ec4\u7ec7\u4ece\u6b64\u5931\u53bb\u8e2a\u5f71\u3002\n\n\u4e00\u540d\u8eab\u4efd\u60ac\u6b8a\u7684\u5c11\u5e74\uff0c\u91cd\u4f24\u660f\u8ff7\uff0c\u4e00\u5e74\u524d\u5728\u5de7\u7f18\u4e4b\u4e0b\u88ab\u661f\u8c1b\u6751\u6751\u957f\u6240\u6551\uff0c\u6076\u68a6\u4f34\u968f\u7740\u4ed6\u5ea6\u8fc7\u4e86\u90a3\u75c5\u9b54\u7f20\u8eab\u7684\u5c81\u6708\uff0c\u6bcf\u665a\u53d7\u5c3d\u4e86\u5b83\u7684\u6298\u78e8\uff0c\u8eab\u5fc3\u75b2\u60eb\u7684\u4ed6\u671f\u76fc\u7740\u6709\u4e00\u5929\u80fd\u591f\u6062\u590d\u8bb0\u5fc6\uff0c\u5728\u8fd9\u79cd\u5bc2\u5bde\u5b64\u72ec\u7684\u65e5\u5b50\u4e4b\u4e0b\uff0c\u7a81\u7136\u6751\u5b50\u53d1\u751f\u4e86\u8ba9\u4eba\u610f\u60f3\u4e0d\u5230\u7684\u4e8b\u60c5\uff0c\u6545\u4e8b\u7531\u6b64\u5c55\u5f00......\n\n\n\u64cd\u4f5c\u6307\u5357\n2\u952e\u6216\u4e0a: \u4e0a\u8fb9\u79fb\u52a8\n4\u952e\u6216\u5de6: \u5de6\u8fb9\u79fb\u52a8\n6\u952e\u6216\u53f3: \u53f3\u8fb9\u79fb\u52a8\n8\u952e\u6216\u4e0b: \u4e0b\u8fb9\u79fb\u52a8\n5\u952e\u6216\u4e2d\u952e: \u5bf9\u8bdd/\u786e\u5b9a\n\u5de6\u8f6f\u952e: \u83dc\u5355\n\u53f3\u8f6f\u952e: \u4ed9\u5e97\n\u672c\u6e38\u620f\u652f\u6301\u89e6\u6478\uff0c\u70b9\u51fb\u5c4f\u5e55\u5bf9\u5e94\u9009\u9879\u9009\u62e9\u3002\n",
                                    GameConstants.screenWidth - this.wrapMargin);
                            // The intro and help text is wrapped to the screen width less
                            // wrapMargin and then shown from the first page.
                            this.pageIndex = 0;
                            this.inMenu = false;
                            screenState = 36;
                            this.pausedFlag = false;
                            return;
                        case 5:
                            screenState = -1;
                            // Memory is reclaimed before the game is cleared and the title is
                            // loaded again.
                            Util.collectGarbage();
                            clearGame(0);
                            return;
                        default:
                            return;
                    }
                }
                if (source == battle.commandMenu) {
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
                            equipIndex = slotMenu.getSelected();
                            int heroId = getPartyMember(selectedIndex).typeId;
                            // Unequipping passes -1 to applyItem for the item currently in the
                            // slot, and only afterwards clears the slot to -1, so applyItem still
                            // sees the old item id.
                            applyItem(heroId, equipIds[heroId][equipIndex], -1);
                            equipIds[heroId][equipIndex] = -1;
                            equipSelectMenu = null;
                            // Rebuilds the slot view for the same party member before focus
                            // returns to the equipment list.
                            loadSlots(selectedIndex);
                            slotMenu.focus();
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
                    // bagItems maps a bag row to an item id; -1 marks a row whose item is used up.
                    // A row is usable only if it maps to an item and at least one is owned.
                    if (bagItems[bagMenu.getSelected()] >= 0 && itemCounts[bagItems[bagMenu.getSelected()]] > 0) {
                        // Item kinds above 17 take no target: 18 works only outside battle and 19
                        // only inside battle. Any other kind above 17 is always usable.
                        if (getItemStat(bagItems[bagMenu.getSelected()], 1) > 17) {
                            canUseItem = true;
                            byte itemId = bagItems[bagMenu.getSelected()];
                            if (getItemStat(itemId, 1) == 18) {
                                if (inBattle) {
                                    canUseItem = false;
                                    data.showMessage("\u6218\u6597\u4e2d\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                            1000, false);
                                }
                            } else if (getItemStat(itemId, 1) == 19) {
                                if (!inBattle) {
                                    canUseItem = false;
                                    data.showMessage("\u975e\u6218\u6597\u60c5\u51b5\u4e0b\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                            1000, false);
                                } else {
                                    BattleScreen.specialItemUsed = true;
                                }
                            }
                            if (canUseItem) {
                                // The count is lowered before it is checked, so using the last one
                                // clamps it to zero and marks the row empty in both bagItems and
                                // the menu's item ids.
                                if (--itemCounts[itemId] <= 0) {
                                    itemCounts[itemId] = 0;
                                    bagItems[bagMenu.getSelected()] = -1;
                                    bagMenu.iconIndex[bagMenu.getSelected()] = -1;
                                    currentScene = null;
                                    createMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                                } else {
                                    int level = getItemStat(bagItems[bagMenu.getSelected()], 6);
                                    createMessage(new StringBuffer().append(itemNames[bagItems[bagMenu.getSelected()]]).append("x")
                                            .append(itemCounts[bagItems[bagMenu.getSelected()]]).append("\n")
                                            .append(itemDescriptions[bagItems[bagMenu.getSelected()]]).append("\n")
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
                        menuItemNames = new String[party.size()];
                        for (int i = 0; i < party.size(); i++) {
                            Actor member = (Actor) party.get(i);
                            menuItemNames[i] = member.displayName;
                        }
                        itemMenu = new ItemList(menuItemNames, 0, 0, party.size(), 1, 63, (byte) 0);
                        itemMenu.originX = 20;
                        itemMenu.cellWidth = 63;
                        itemMenu.centerVertically();
                        itemMenu.reset();
                        itemMenu.focus();
                        screenState = 21;
                        return;
                    }
                    return;
                }
                if (source == itemMenu) {
                    byte itemId = bagItems[bagMenu.getSelected()];
                    int target = itemMenu.getSelected();
                    canUseItem = true;
                    // Only kinds 5 to 19 have an effect here; any other kind still counts as used
                    // below without spending the item.
                    if (itemId >= 0 && getItemStat(itemId, 1) >= 5 && getItemStat(itemId, 1) <= 19) {
                        if (getItemStat(itemId, 1) == 5) {
                            applyHpItem(target, itemId);
                        } else if (getItemStat(itemId, 1) == 6) {
                            applyMpItem(target, itemId);
                        } else if (getItemStat(itemId, 1) == 7) {
                            applyHpItem(target, itemId);
                            applyMpItem(target, itemId);
                        } else if (getItemStat(itemId, 1) <= 10) {
                            if (!inBattle) {
                                canUseItem = false;
                                data.showMessage("\u975e\u6218\u6597\u60c5\u51b5\u4e0b\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                        1000, false);
                            } else {
                                battle.useItem(target, itemId, getItemStat(itemId, 1) + 1);
                            }
                        } else if (getItemStat(itemId, 1) <= 15) {
                            if (!inBattle) {
                                applyEquipBonus(target, itemId, getItemStat(itemId, 1) - 10);
                            } else {
                                canUseItem = false;
                                data.showMessage("\u6218\u6597\u4e2d\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000,
                                        false);
                            }
                        } else if (getItemStat(itemId, 1) <= 17) {
                            if (!inBattle) {
                                canUseItem = false;
                                data.showMessage("\u975e\u6218\u6597\u60c5\u51b5\u4e0b\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01",
                                        1000, false);
                            } else {
                                battle.useItemOn(target, getItemStat(itemId, 1) - 15);
                            }
                        }
                        if (canUseItem) {
                            if (--itemCounts[itemId] <= 0) {
                                itemCounts[itemId] = 0;
                                bagItems[bagMenu.getSelected()] = -1;
                                bagMenu.iconIndex[bagMenu.getSelected()] = -1;
                                // The emptied row also loses its label; the bag is rebuilt if
                                // anything usable is left, otherwise the bag is disabled.
                                bagMenu.items[bagMenu.getSelected()] = "";
                                currentScene = null;
                                if (hasUsableItem(0)) {
                                    openShop();
                                    int level = getItemStat(bagItems[bagMenu.getSelected()], 6);
                                    createMessage(new StringBuffer().append(itemNames[bagItems[bagMenu.getSelected()]]).append("x")
                                            .append(itemCounts[bagItems[bagMenu.getSelected()]]).append("\n")
                                            .append(itemDescriptions[bagItems[bagMenu.getSelected()]]).append("\n")
                                            .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                                } else {
                                    bagMenu.enabled = false;
                                    createMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                                }
                            } else {
                                // When some remain, the row label is rewritten to show the new
                                // count, e.g. name " x 4".
                                bagMenu.items[bagMenu.getSelected()] = new StringBuffer()
                                        .append(itemNames[bagItems[bagMenu.getSelected()]]).append(" x ")
                                        .append(itemCounts[bagItems[bagMenu.getSelected()]]).toString();
                                int level = getItemStat(bagItems[bagMenu.getSelected()], 6);
                                createMessage(new StringBuffer().append(itemNames[bagItems[bagMenu.getSelected()]]).append("x")
                                        .append(itemCounts[bagItems[bagMenu.getSelected()]]).append("\n")
                                        .append(itemDescriptions[bagItems[bagMenu.getSelected()]]).append("\n")
                                        .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                            }
                        }
                    }
                    // In battle, using an item spends the hero's turn: the turn timer is reset to
                    // 150 and play goes back to battle state 15.
                    if (canUseItem) {
                        if (inBattle) {
                            BattleScreen.allies[battle.selectedSlot].setState(0);
                            battle.cooldowns[battle.selectedSlot] = 150;
                            battle.release();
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
                    equipItem();
                    return;
                }
                if (source == tabMenu) {
                    mapIndex = (byte) tabMenu.getSelected();
                    if (foregroundImage == null) {
                        foregroundImage = loadImage("/fg.png");
                    }
                    if (backImage == null) {
                        // The map image name is one-based: mapIndex 0 loads /mt1.png. Both images
                        // are loaded only if not already held.
                        backImage = loadImage(new StringBuffer().append("/mt").append(mapIndex + 1).append(".png").toString());
                    }
                    loadForState();
                    return;
                }
                return;
            case 1:
                if (source == equipChoice) {
                    showEquipList(equipChoice);
                    return;
                }
                if (source == commandMenu) {
                    switch (index) {
                        case 0:
                            createMessage(questTexts[this.questIds[0]], 1);
                            return;
                        default:
                            createMessage(questTexts[this.questIds[index]], 1);
                            return;
                    }
                }
                if (source == bagMenu) {
                    // A negative item id in the selected row means the bag has nothing to describe
                    // there.
                    if (bagMenu.iconIndex[bagMenu.getSelected()] >= 0) {
                        switch (itemMode) {
                            case 0:
                                if (bagItems[bagMenu.getSelected()] >= 0) {
                                    int level = getItemStat(bagItems[bagMenu.getSelected()], 6);
                                    createMessage(new StringBuffer().append(itemNames[bagItems[bagMenu.getSelected()]]).append("\n")
                                            .append(itemDescriptions[bagItems[bagMenu.getSelected()]]).append("\n")
                                            .append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(level).toString(), 0);
                                }
                                return;
                            case 1:
                                createMessage(new StringBuffer().append(itemNames[bagMenu.iconIndex[bagMenu.getSelected()]]).append("\n")
                                        .append(itemDescriptions[bagMenu.iconIndex[bagMenu.getSelected()]]).append("\n")
                                        .append("\u7b49\u7ea7\u8981\u6c42\uff1a")
                                        .append(getItemStat(bagMenu.iconIndex[bagMenu.getSelected()], 6)).toString(), 0);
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
                    if (battle.skillMenu.count > 0) {
                        // The description shown is for the skill at the cursor of the hero at
                        // selectedIndex, and only while the skill list is in state 12.
                        battle.skillId = battle.skillSlots[((Actor) party.get(selectedIndex)).typeId][battle.skillMenu.getSelected()];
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
                    // come from the same tradePrices row.
                    if (hud.tradeMode == 1) {
                        priceText = new StringBuffer().append("\u6536\u8d2d\u4ef7\uff1a").append(tradePrices[hud.fetchMenu.getSelected()])
                                .append("\u94f6\u4e24").append("\n").toString();
                    } else {
                        priceText = new StringBuffer().append("\u552e\u4ef7\uff1a").append(tradePrices[hud.fetchMenu.getSelected()])
                                .append("\u94f6\u4e24").append("\n").toString();
                    }
                    createMessage(new StringBuffer().append(priceText).append(itemDescriptions[tradeItems[hud.fetchMenu.getSelected()]]).toString(), 0);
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
        } else if (battle.commandMenu != null) {
            battle.commandMenu.focus();
        }
        activeMenu = null;
        messageElapsed = 0;
        // Outside battle the script runner is set to state 3 when the message closes.
        if (!inBattle) {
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
            itemMenu2.focus();
        } else if (mode == 111) {
            hud.choiceMenu.focus();
        }
        if (mode == 120) {
            equipChoice.focus();
        }
        if (mode == 19) {
            equipChoice = null;
            slotMenu.focus();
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
                menuNames[slot] = new StringBuffer().append(GameConstants.saveSlotLabels[slot]).append("  ").append("\u6ca1\u6709\u5b58\u6863").toString();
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
            // One int is stored per entry of itemCounts, so the record layout depends on how long
            // that array is.
            for (int i = 0; i < itemCounts.length; i++) {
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
            menuNames[slot] = new StringBuffer().append(GameConstants.saveSlotLabels[slot]).append("  ").append(playerName).toString();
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

   public final void keyReleased(int keyCode) {
      // Releasing any key clears every held-key flag at once, not just the one for keyCode.
      keyRight = false;
      keyLeft = false;
      keyDown = false;
      keyUp = false;
      menuClosing = false;
      // Dragging ends on release only in state 18.
      if (screenState == 18) {
         canDrag = false;
      }
   }

   private static Actor getPartyMember(int index) {
      return (Actor) party.get(index);
   }

   private void loadSlots(int index) {
      int typeId = getPartyMember(index).typeId;

      // Five slots are copied, so equipIds rows, slotItems and slotMenu.iconIndex each need at
      // least 5 entries.
      for (int i = 0; i < 5; i++) {
         // Only ids that index itemCounts are shown; anything else, including -1, becomes an empty
         // cell in both slotItems and the menu icons so drawing never reads outside the item
         // tables.
         if (equipIds[typeId][i] >= 0 && equipIds[typeId][i] < itemCounts.length) {
            slotItems[i] = equipIds[typeId][i];
            slotMenu.iconIndex[i] = slotItems[i];
         } else {
            slotItems[i] = -1;
            slotMenu.iconIndex[i] = -1;
         }
      }

   }

   private void handleTechniqueKey(int key) {
      // 100002, 52 and 49 step to the previous member, wrapping from 0 to the last; 100003, 54 and
      // 51 below step to the next, wrapping to 0.
      if (key == 100002 || key == 52 || key == 49) {
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = party.size - 1;
         }

         battle.showSkillMenu(selectedIndex, 0);
         // A member with no learned skills clears the scene preview so no stale skill animation
         // remains.
         if (battle.skillMenu.count > 0) {
            battle.skillId = battle.skillSlots[getPartyMember(selectedIndex).typeId][battle.skillMenu.getSelected()];
            createMessage(skillNames[battle.skillId], 3);
         } else {
            currentScene = null;
            createMessage("还未习得任何法术", 3);
         }
      } else if (key == 100003 || key == 54 || key == 51) {
         ++selectedIndex;
         if (selectedIndex >= party.size) {
            selectedIndex = 0;
         }

         battle.showSkillMenu(selectedIndex, 0);
         if (battle.skillMenu.count > 0) {
            battle.skillId = battle.skillSlots[getPartyMember(selectedIndex).typeId][battle.skillMenu.getSelected()];
            createMessage(skillNames[battle.skillId], 3);
         } else {
            currentScene = null;
            createMessage("还未习得任何法术", 3);
         }
      }

      if (battle.skillMenu != null) {
         battle.skillMenu.handleKey(key);
         // 100006 and -11 close the screen; images are released and the menu dropped before
         // showResultMenu builds its own list.
         if (key == 100006 || key == -11) {
            releaseImages();
            this.selectedIndex = 0;
            this.battle.skillMenu = null;
            Util.collectGarbage();
            this.showResultMenu();
         }
      }

   }

   private void handleSubMenuKey(int key) {
      if (tabMenu != null) {
         tabMenu.handleKey(key);
      }

      // Closing this sub-menu returns straight to state 18 without rebuilding another menu.
      if (key == 100006 || key == -11) {
         releaseImages();
         tabMenu = null;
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
                  short requiredLevel = itemStats[bagItems[this.bagMenu.getSelected()]][6];
                  createMessage((new StringBuffer()).append(itemNames[bagItems[this.bagMenu.getSelected()]]).append("x").append(itemCounts[bagItems[this.bagMenu.getSelected()]]).append("\n").append(itemDescriptions[bagItems[this.bagMenu.getSelected()]]).append("\n").append("等级要求：").append(requiredLevel).toString(), 0);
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
                  short requiredLevel = itemStats[bagItems[this.bagMenu.getSelected()]][6];
                  createMessage((new StringBuffer()).append(itemNames[bagItems[this.bagMenu.getSelected()]]).append("x").append(itemCounts[bagItems[this.bagMenu.getSelected()]]).append("\n").append(itemDescriptions[bagItems[this.bagMenu.getSelected()]]).append("\n").append("等级要求：").append(requiredLevel).toString(), 0);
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
         // In a battle, closing returns to state 15 instead of the result menu.
         if (this.inBattle) {
            screenState = 15;
         } else {
            this.showResultMenu();
         }
      }

   }

   private boolean hasItemForSlot() {
      int slot = slotMenu.getSelected();
      int typeId = getPartyMember(selectedIndex).typeId;
      int found = 0;
      recalcItemCounts();

      // Scans the fixed 90-item range, so freeCounts and itemStats must hold at least 90 entries;
      // recalcItemCounts above must run first or stale counts decide the result.
      for (int i = 0; i < 90; ++i) {
         if (freeCounts[i] > 0) {
            // slotColumn names the itemStats column holding an item's slot and ownerColumn the
            // column holding its owner type; an owner value of 9 matches any member.
            if (itemStats[i][slotColumn] == slot) {
               if (itemStats[i][ownerColumn] == typeId) {
                  ++found;
                  continue;
               }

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
            selectedIndex = party.size - 1;
         }

         loadRoleImage();
         refreshMap();
      } else if (key == 51) {
         ++selectedIndex;
         if (selectedIndex >= party.size) {
            selectedIndex = 0;
         }

         loadRoleImage();
         refreshMap();
      }

      if (slotMenu != null) {
         slotMenu.handleKey(key);
      }

      // Keys 100005, 100004 and 53 select the focused slot; any other key only falls through to
      // the close check.
      if (key != 100005 && key != 100004 && key != 53) {
         if (key == 100006 || key == -11) {
            releaseImages();
            equipMenu = null;
            slotMenu.iconSheet = null;
            slotMenu = null;
            selectedIndex = 0;
            Util.collectGarbage();
            showResultMenu();
         }
      } else {
         equipIndex = slotMenu.getSelected();
         int typeId = getPartyMember(selectedIndex).typeId;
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
      for (int i = 0; i < freeCounts.length; i++) {
         freeCounts[i] = itemCounts[i];
      }
      // The member loop is fixed at 3 and indexes equipIds by typeId elsewhere, so equipIds must
      // have at least 3 rows and each row at least rowCount entries.
      for (int member = 0; member < 3; member++) {
         for (int slot = 0; slot < rowCount; slot++) {
            if (equipIds[member][slot] >= 0 && equipIds[member][slot] < 90) {
               freeCounts[equipIds[member][slot]]--;
            }
         }
      }
   }

   private void showEquipList(ItemList list) {
      int selected = list.getSelected();
      int typeId = getPartyMember(selectedIndex).typeId;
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
      createMessage((new StringBuffer()).append(itemNames[equipList[selected]]).append("x").append(freeCounts[equipList[selected]]).append("：\n").append("等级要求：").append(requiredLevel).append("\n").append(itemDescriptions[equipList[selected]]).append("\n").append(status).toString(), 2);
   }

   private void equipItem() {
      equipIndex = this.slotMenu.getSelected();
      int selected = this.equipChoice.getSelected();
      int typeId = getPartyMember(this.selectedIndex).typeId;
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
         slotMenu.focus();
         screenState = 19;
         data.showMessage("装备成功！", 0, false);
      }
   }

   private void showResultMenu() {
      this.tabMenu = new ItemList(GameConstants.attributeTabs, 0, 0, 5, 1, 100, (byte) 0);
      this.tabMenu.focus();
      this.tabMenu.centerVertically();
      this.tabMenu.centerHorizontally();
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
               if (i < party.size) {
                  Actor member = (Actor) party.get(i);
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
               this.armImage = ScriptRunner.defaultPack.loadImage("/arm.png");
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

            // slotMenu must exist before loadSlots, which writes its icon indices.
            this.slotMenu = new ItemList(this.armImage, this.slotItems, 8, 15, 0, 0, 3, 2);
            this.slotMenu.setOffsets(this.mapGrid, this.cursorPos);
            this.slotMenu.focus();
            this.slotMenu.visible = false;
            this.slotMenu.checkable = true;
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
            // questCount sets the array size, so it must be at least 1 for entries[0]; any later
            // entries stay null.
            String[] entries = new String[this.questCount];
            entries[0] = "剧情任务";
            // At most three rows are shown at once.
            this.commandMenu = new ItemList(entries, 0, offsetY + 42, entries.length >= 3 ? 3 : entries.length, 1, 98, (byte) 0);
            this.commandMenu.cellHeight = 20;
            this.commandMenu.centerHorizontally();
            this.commandMenu.focus();
            this.commandMenu.visible = false;
            this.createMessage(this.questTexts[this.questIds[0]], 1);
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
         this.armImage = ScriptRunner.defaultPack.loadImage("/arm.png");
      }

      if (this.foregroundImage == null) {
         this.foregroundImage = loadImage("/fg.png");
      }

      // Only digit 1 is loaded here, unlike the equipment screen which loads all of them.
      if (digitImages[1] == null) {
         digitImages[1] = loadImage("/num1_1.png");
      }

      if (itemTitleImage == null) {
         itemTitleImage = loadImage("/itemTitle.png");
      }

      if (this.arrowImage == null) {
         this.arrowImage = loadImage("/arrow13.png");
      }

      this.itemMode = 0;
      boolean hasItem = hasUsableItem(0);
      if (hasItem) {
         openShop();
         short requiredLevel = itemStats[bagItems[this.bagMenu.getSelected()]][6];
         createMessage((new StringBuffer()).append(itemNames[bagItems[this.bagMenu.getSelected()]]).append("×").append(itemCounts[bagItems[this.bagMenu.getSelected()]]).append("\n").append(itemDescriptions[bagItems[this.bagMenu.getSelected()]]).append("\n").append("等级要求：").append(requiredLevel).toString(), 0);
      } else {
         createMessage("没有任何物品", 0);
      }

      screenState = 22;
   }

   private void loadTrainingScene() {
      for (int i = 0; i < this.headImages.length; ++i) {
         if (i < party.size) {
            Actor member = (Actor) party.get(i);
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
      // showSkillMenu(0, 0) must leave battle.skillMenu non-null, since count is read right after.
      if (this.battle.skillMenu.count > 0) {
         this.battle.skillId = this.battle.skillSlots[getPartyMember(this.selectedIndex).typeId][this.battle.skillMenu.getSelected()];
         createMessage(skillNames[this.battle.skillId], 3);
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
         loadSlotInfo(i);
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
         loadSlotInfo(i);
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
      int equipSlot = slotMenu.getSelected();
      int typeId = getPartyMember(selectedIndex).typeId;
      int count = 0;
      byte[] temp = new byte[90];
      recalcItemCounts();

      // Same filter as hasItemForSlot: free copies only, matching slot, owned by this member's
      // type or by the shared value 9. Both must change together or the menu can open empty after
      // the check passed.
      for (int i = 0; i < 90; ++i) {
         if (freeCounts[i] > 0) {
            if (itemStats[i][slotColumn] == equipSlot) {
               if (itemStats[i][ownerColumn] == typeId) {
                  // The cast to byte holds because item ids stay below 90.
                  temp[count] = (byte) i;
                  ++count;
               } else {
                  if (itemStats[i][ownerColumn] == 9) {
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
      equipChoice = new ItemList(armImage, equipList, 8, 15, 41 + offsetX, 80 + offsetY, 1, 5);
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
         if (freeCounts[i] > 0) {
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
            labels[i] = (new StringBuffer()).append(itemNames[ids[i]]).append(" x ").append(freeCounts[ids[i]]).toString();
         }

         // ids[0] exists here because owned is non-null only when at least one item was found.
         this.bagMenu = new ItemList(labels, this.armImage, ids, 8, 15, 20 + offsetX, 55 + offsetY, 3, 1, 119);
         this.bagMenu.visible = false;
         this.bagMenu.cellHeight = 20;
         StringBuffer buffer = (new StringBuffer()).append(itemNames[ids[0]]).append("\n").append(itemDescriptions[ids[0]]).append("\n").append("等级要求：");
         byte firstId = ids[0];
         this.createMessage(buffer.append(itemStats[firstId][6]).toString(), 1);
      } else {
         this.bagMenu = null;
         this.createMessage("没有任何物品", 0);
      }

   }

    /**
     * Builds the bag menu from item ids 90 to 99 only, the ones with a positive count in
     * freeCounts. At most ten ids are collected, so the 90-slot buffer is never filled.
     */
    private void showItemList() {
        byte[] ids = new byte[90];
        int count = 0;
        recalcItemCounts();
        for (int id = 90; id < 100; id++) {
            if (freeCounts[id] > 0) {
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
        if (found != null) {
            String[] labels = new String[found.length];
            // Counts are recalculated again so each label shows the current quantity, e.g. "name x
            // 3".
            recalcItemCounts();
            for (int i = 0; i < labels.length; i++) {
                labels[i] = itemNames[found[i]] + " x " + freeCounts[found[i]];
            }
            bagMenu = new ItemList(labels, armImage, found, 8, 15, 20 + offsetX, 55 + offsetY, 3, 1, 119);
            bagMenu.visible = false;
            bagMenu.cellHeight = 20;
            // Opens with the description of the first listed item, since that row is selected
            // first.
            createMessage(itemNames[found[0]] + "\n" + itemDescriptions[found[0]], 1);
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
        foregroundImage = null;
        costBar = null;
        imageCursor = null;
        dataImage3 = null;
        badgeImage = null;
        barImage = null;
        arrowImage = null;
        itemTitleImage = null;
        for (int i = 0; i < headImages.length; i++) {
            headImages[i] = null;
        }
        Util.collectGarbage();
    }

    /**
     * Adds column 7 of the item's stat row to the target's value in heroHp and caps it at
     * heroMaxHp. For example, 80 + 50 with a cap of 100 gives 100. In a battle, the
     * target comes from BattleScreen.allies; otherwise it comes from the party list.
     */
    private void applyHpItem(int slot, int statRow) {
        int typeIndex;
        int typeId;
        if (inBattle) {
            Unit unit = BattleScreen.allies[slot];
            // Paused battle units refuse the item. Clearing canUseItem tells the caller not to go
            // on with the use.
            if (unit.dead) {
                String message = "无法对" + unit.name + "" + "使用该物品！";
                canUseItem = false;
                data.showMessage(message, 1000, false);
                return;
            }
            typeIndex = unit.typeIndex;
            heroHp[typeIndex] += itemStats[statRow][7];
            if (heroHp[typeIndex] > heroMaxHp[typeIndex]) {
                heroHp[typeIndex] = heroMaxHp[typeIndex];
            }
        } else {
            Actor target = (Actor) party.get(slot);
            typeId = target.typeId;
            heroHp[typeId] += itemStats[statRow][7];
            if (heroHp[typeId] > heroMaxHp[typeId]) {
                heroHp[typeId] = heroMaxHp[typeId];
            }
        }
    }

    /**
     * Same pattern as applyHpItem, but adds column 8 to heroMp and caps it at heroMaxMp.
     */
    private void applyMpItem(int slot, int statRow) {
        int typeIndex;
        int typeId;
        if (inBattle) {
            Unit unit = BattleScreen.allies[slot];
            if (unit.dead) {
                String message = "无法对" + unit.name + "" + "使用该物品！";
                canUseItem = false;
                data.showMessage(message, 1000, false);
                return;
            }
            typeIndex = unit.typeIndex;
            heroMp[typeIndex] += itemStats[statRow][8];
            if (heroMp[typeIndex] > heroMaxMp[typeIndex]) {
                heroMp[typeIndex] = heroMaxMp[typeIndex];
            }
        } else {
            Actor target = (Actor) party.get(slot);
            typeId = target.typeId;
            heroMp[typeId] += itemStats[statRow][8];
            if (heroMp[typeId] > heroMaxMp[typeId]) {
                heroMp[typeId] = heroMaxMp[typeId];
            }
        }
    }

    /**
     * Permanent bonuses are only allowed outside a battle. Column 6 of the stat row is the
     * required unitLevel. bonusType 1 to 5 add columns 7 to 11 to the matching stat; any other
     * bonusType changes nothing and shows no message.
     */
    private void applyEquipBonus(int slot, int statRow, int bonusType) {
        if (inBattle) {
            canUseItem = false;
            data.showMessage("无法使用该物品！", 1000, false);
            return;
        }
        int typeId = ((Actor) party.get(slot)).typeId;
        if (unitLevel[typeId] >= itemStats[statRow][6]) {
            if (bonusType == 1) {
                heroMaxHp[typeId] += itemStats[statRow][7];
                return;
            }
            if (bonusType == 2) {
                heroMaxMp[typeId] += itemStats[statRow][8];
                return;
            }
            if (bonusType == 3) {
                unitStats[typeId][attackIndex] += itemStats[statRow][9];
                return;
            }
            if (bonusType == 4) {
                unitStats[typeId][defenseIndex] += itemStats[statRow][10];
                return;
            }
            if (bonusType == 5) {
                unitStats[typeId][agilityIndex] += itemStats[statRow][11];
                return;
            }
        } else {
            canUseItem = false;
            data.showMessage("等级不足，无法使用！", 1000, false);
        }
    }

    /**
     * Appends to the parallel sprite arrays at index spriteCount. Coordinates are shifted left by 4,
     * so they are multiplied by 16: x = 3 is stored as 48.
     */
    final  void addSprite(String name, int x, int y, int frame, int anchor) {
        spriteFrame[spriteCount] = frame;
        spriteAnchor[spriteCount] = anchor;
        buttonImages[spriteCount] = loadImage(name);
        spriteX[spriteCount] = x << 4;
        spriteY[spriteCount] = y << 4;
        spriteCount++;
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
        for (int i = 1; i < party.size; i++) {
            Actor actor = (Actor) party.get(i);
            actor.x = recentPositions[i << 2][0];
            actor.y = recentPositions[i << 2][1];
            actor.facing = (byte) recentPositions[i << 2][2];
            // Marks the follower as moved after its position is overwritten.
            actor.moved = true;
        }
    }

    /**
     * True when some item's value in the slotColumn column lies between 5 and 19 and its itemCounts
     * entry is positive.
     */
    private boolean hasUsableItem(int slot) {
        boolean found = false;
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemStats[i][slotColumn] >= 5) {
                if (itemStats[i][slotColumn] <= 19 && itemCounts[i] > 0) {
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
            for (int i = 1; i < party.size; i++) {
                Actor actor = (Actor) party.get(i);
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
            for (int i = 1; i < party.size; i++) {
                Actor actor = (Actor) party.get(i);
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
     * volume is the music volume, and 0 means no music. Any running player is stopped first so
     * only one track plays. When volume is 0, a track already playing is not stopped.
     */
    static void playMusic() {
        if (volume > 0) {
            if (musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
            musicPlayer = new MidiPlayer(mainMusicPath, -1);
            musicPlayer.setVolume(volume);
            musicPlayer.play();
        }
    }

    static void playFightMusic() {
        if (volume > 0) {
            if (musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
            musicPlayer = new MidiPlayer("/ft.mid", -1);
            musicPlayer.setVolume(volume);
            musicPlayer.play();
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
        if (ScriptRunner.loadedPack != null && ScriptRunner.loadedPack.contains(name)) {
            image = ScriptRunner.loadedPack.loadImage(name);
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
        if (ScriptRunner.defaultPack != null && ScriptRunner.defaultPack.contains(path)) {
            animation = ScriptRunner.defaultPack.loadAnimation(path, image);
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
        for (int i = 0; i < party.size; i++) {
            ((Actor) party.get(i)).releaseAnimation();
        }
        party.clear();
        for (int i = 0; i < actors.size; i++) {
            ((Actor) actors.get(i)).releaseAnimation();
        }
        actors.clear();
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
     * Only one key is handled per call, in the order up, right, left, down. Moves 0 to 3
     * are passed to moveCursor.
     */
    private void handleKeyPress() {
        if (keyUp) {
            moveCursor(0);
            return;
        }
        if (keyRight) {
            moveCursor(3);
            return;
        }
        if (keyLeft) {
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
        if (inBattle) {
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
     * screen cover those behind them. viewOffsetX and viewOffsetY are added as the camera offset.
     */
    private void drawSprites(Graphics graphics) {
        int[] sortKeys = new int[actors.size];
        int[] sortOrder = new int[actors.size];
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
                int drawX = actor.x + viewOffsetX;
                int drawY = actor.y + viewOffsetY;
                Animation anim;
                int frameId;

                // Failures are caught per actor, so one bad frame lookup does not stop the rest of
                // the frame from drawing.
                try {
                    anim = actor.animation;
                    frameId = anim.sequences[actor.action].frames[actor.frame];
                    anim.draw(graphics, frameId, drawX, drawY);
                } catch (Exception e) {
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
        // On a centred screen, a non-zero screen offset clears the screen and then shifts
        // everything drawn after it.
        if (GameConstants.screenCentred == 1) {
            if (screenOffsetX != 0 || screenOffsetY != 0) {
                Util.drawBox(graphics, 0, 0, getWidth(), getHeight(), 0, true);
                graphics.translate(screenOffsetX, screenOffsetY);
            }
        }
        graphics.setFont(font);
        if (map != null) {
            // The map offset is the negated camera value, matching the + viewOffsetX / + viewOffsetY
            // used when placing actors.
            map.setViewOffset(-viewOffsetX, -viewOffsetY);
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
                // The world is not drawn while a battle is shown (inBattle), or on state 33 when
                // mode is 1.
                if (!inBattle && (screenState != 33 || mode != 1)) {
                    // New weather particles appear every 8th tick while weatherType is positive.
                    if (weatherType > 0 && animTick % 8 == 0) {
                        spawnWeather();
                    }
                    Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
                    if (map != null) {
                        map.paint(graphics, 0, 0);
                    }
                    for (int i = 0; i < spriteCount; i++) {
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
                    if (GameConstants.screenCentred == 1) {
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
        for (int i = 0; i < overlays.size(); i++) {
            ((ParticleEmitter) overlays.get(i)).draw(graphics);
        }
        // The battle scene is drawn over the map during a battle, except on the pause
        // screen.
        if (inBattle && screenState != 105) {
            map.paint(graphics, 0, 0);
            battle.paint(graphics);
        }
        switch (screenState) {
            case 0:
                Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true);
                if (logoImage != null) {
                    // 0x14 is TOP | LEFT, so the position is calculated by hand to centre the
                    // title.
                    graphics.drawImage(logoImage, (GameConstants.screenWidth - logoImage.getWidth()) / 2, 
                            (GameConstants.screenHeight - logoImage.getHeight()) / 2, 0x14);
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
                        if (actor.displayName.equals(actionName) && faceIcon > 0) {
                            // The hover icon strip holds 7 frames side by side, and faceIcon
                            // from 1 to 7 picks frame faceIcon - 1. The shift binds after the
                            // subtraction, so the icon is centred on the actor's width.
                            int frameWidth = faceImage.getWidth() / 7;
                            int frameHeight = faceImage.getHeight();
                            Util.drawImageRegion(graphics, faceImage, (faceIcon - 1) * frameWidth, 0, frameWidth, frameHeight, 0, 
                                    viewOffsetX + actor.x + (actor.animation.width - frameWidth >> 1) + 1, 
                                    viewOffsetY + actor.y - actor.animation.frames[0].offsetY - frameHeight);
                        }
                    }
                }
                drawMessageBox(graphics, 10, GameConstants.screenHeight - (34 + (fontHeight << 1)) - (fontHeight >> 1), 8, 
                        GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)) + 5, textMargin >> 1, 
                        GameConstants.screenHeight - (17 + (fontHeight << 1)));
                break;
            case 10:
            case 12:
            case 19:
            case 21:
            case 119:
            case 120:
            case 121:
                if (slotMenu != null) {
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
                if (battle.skillMenu != null && !inBattle) {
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

    /**
     * Draws a frame of width w and height h from tiled edge sprites. The flag picks the corner
     * sprite: true uses reelImages[3], false uses reelImages[0]. reelImages[1] is the edge
     * piece in both styles. The inner fill is painted first so the edges and corners overlay it.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean flag) {
            if (flag) {
                g.setColor(GameConstants.colorPanel);
                // The fill rectangle is inset by the corner size minus a small overlap, so the
                // fill stays inside the border art.
                g.setClip(x + GameCanvas.reelImages[3].getWidth() - 6, y + GameCanvas.reelImages[3].getHeight() - 1,
                        w - (GameCanvas.reelImages[3].getWidth() - 6 << 1), h - (GameCanvas.reelImages[3].getHeight() - 1 << 1));
                g.fillRect(x + GameCanvas.reelImages[3].getWidth() - 6, y + GameCanvas.reelImages[3].getHeight() - 1,
                        w - (GameCanvas.reelImages[3].getWidth() - 6 << 1), h - (GameCanvas.reelImages[3].getHeight() - 1 << 1));
                g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                // Tiles the top and bottom edges. The last pass draws only the remaining width, so
                // the strip ends exactly at the right corner.
                for (int i = 0; i < (w - (GameCanvas.reelImages[3].getWidth() << 1)) / GameCanvas.reelImages[1].getWidth() + 1; i++) {
                    if (i == (w - (GameCanvas.reelImages[3].getWidth() << 1)) / GameCanvas.reelImages[1].getWidth()) {
                        int remaining = w - (GameCanvas.reelImages[3].getWidth() << 1) - i * GameCanvas.reelImages[1].getWidth();
                        // A width of zero or less can occur when the span is an exact multiple of
                        // the tile. It is forced to 1 so drawImageRegion gets a positive width.
                        if (remaining <= 0) {
                            remaining = 1;
                        }
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, remaining, GameCanvas.reelImages[1].getHeight(), 0,
                                x + GameCanvas.reelImages[3].getWidth() + i * GameCanvas.reelImages[1].getWidth(), y + 5);
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, remaining, GameCanvas.reelImages[1].getHeight(), 3,
                                x + GameCanvas.reelImages[3].getWidth() + i * GameCanvas.reelImages[1].getWidth(), y + h - GameCanvas.reelImages[1].getHeight() - 5);
                    } else {
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, GameCanvas.reelImages[1].getWidth(), GameCanvas.reelImages[1].getHeight(), 0,
                                x + GameCanvas.reelImages[3].getWidth() + i * GameCanvas.reelImages[1].getWidth(), y + 5);
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, GameCanvas.reelImages[1].getWidth(), GameCanvas.reelImages[1].getHeight(), 3,
                                x + GameCanvas.reelImages[3].getWidth() + i * GameCanvas.reelImages[1].getWidth(), y + h - GameCanvas.reelImages[1].getHeight() - 5);
                    }
                }
                // Vertical edges reuse the horizontal tile rotated (transforms 5 and 6), so the
                // step is the tile's width rather than its height.
                for (int i = 0; i < (h - (GameCanvas.reelImages[3].getHeight() << 1)) / GameCanvas.reelImages[1].getWidth() + 1; i++) {
                    if (i == (h - (GameCanvas.reelImages[3].getHeight() << 1)) / GameCanvas.reelImages[1].getWidth()) {
                        int remaining = h - (GameCanvas.reelImages[3].getHeight() << 1) - i * GameCanvas.reelImages[1].getWidth();
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, remaining, GameCanvas.reelImages[1].getHeight(), 6, x,
                                y + GameCanvas.reelImages[3].getHeight() + i * GameCanvas.reelImages[1].getWidth());
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, remaining, GameCanvas.reelImages[1].getHeight(), 5, x + w - GameCanvas.reelImages[3].getWidth() + 4,
                                y + GameCanvas.reelImages[3].getHeight() + i * GameCanvas.reelImages[1].getWidth());
                    } else {
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, GameCanvas.reelImages[1].getWidth(), GameCanvas.reelImages[1].getHeight(), 6, x,
                                y + GameCanvas.reelImages[3].getHeight() + i * GameCanvas.reelImages[1].getWidth());
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, GameCanvas.reelImages[1].getWidth(), GameCanvas.reelImages[1].getHeight(), 5,
                                x + w - GameCanvas.reelImages[3].getWidth() + 4, y + GameCanvas.reelImages[3].getHeight() + i * GameCanvas.reelImages[1].getWidth());
                    }
                }
                // Corners are drawn last, so they cover the tile ends.
                Util.drawImageRegion(g, GameCanvas.reelImages[3], 0, 0, GameCanvas.reelImages[3].getWidth(), GameCanvas.reelImages[3].getHeight(), 2, x, y);
                Util.drawImageRegion(g, GameCanvas.reelImages[3], 0, 0, GameCanvas.reelImages[3].getWidth(), GameCanvas.reelImages[3].getHeight(), 3, x, y + h - GameCanvas.reelImages[3].getHeight());
                drawImage(g, GameCanvas.reelImages[3], x + w - GameCanvas.reelImages[3].getWidth(), y, 0);
                Util.drawImageRegion(g, GameCanvas.reelImages[3], 0, 0, GameCanvas.reelImages[3].getWidth(), GameCanvas.reelImages[3].getHeight(), 1, x + w - GameCanvas.reelImages[3].getWidth(),
                        y + h - GameCanvas.reelImages[3].getHeight());
            } else {
                g.setColor(GameConstants.colorPanel);
                g.setClip(x + GameCanvas.reelImages[0].getWidth() - 2, y + GameCanvas.reelImages[0].getHeight() - 7, w - 2 * GameCanvas.reelImages[0].getWidth() + 4,
                        h - 2 * GameCanvas.reelImages[0].getHeight() + 14);
                g.fillRect(x + GameCanvas.reelImages[0].getWidth() - 2, y + GameCanvas.reelImages[0].getHeight() - 7, w - 2 * GameCanvas.reelImages[0].getWidth() + 4,
                        h - 2 * GameCanvas.reelImages[0].getHeight() + 14);
                g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                for (int i = 0; i < (w - (GameCanvas.reelImages[0].getWidth() << 1)) / GameCanvas.reelImages[1].getWidth() + 1; i++) {
                    if (i == (w - (GameCanvas.reelImages[0].getWidth() << 1)) / GameCanvas.reelImages[1].getWidth()) {
                        int remaining = w - (GameCanvas.reelImages[0].getWidth() << 1) - i * GameCanvas.reelImages[1].getWidth();
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, remaining, GameCanvas.reelImages[1].getHeight(), 0, x + GameCanvas.reelImages[0].getWidth() + i * GameCanvas.reelImages[1].getWidth(),
                                y);
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, remaining, GameCanvas.reelImages[1].getHeight(), 3, x + GameCanvas.reelImages[0].getWidth() + i * GameCanvas.reelImages[1].getWidth(),
                                y + h - GameCanvas.reelImages[0].getHeight() + 4);
                    } else {
                        drawImage(g, GameCanvas.reelImages[1], x + GameCanvas.reelImages[0].getWidth() + i * GameCanvas.reelImages[1].getWidth(), y, 0);
                        Util.drawImageRegion(g, GameCanvas.reelImages[1], 0, 0, GameCanvas.reelImages[1].getWidth(), GameCanvas.reelImages[1].getHeight(), 3,
                                x + GameCanvas.reelImages[0].getWidth() + i * GameCanvas.reelImages[1].getWidth(), y + h - GameCanvas.reelImages[0].getHeight() + 4);
                    }
                }
                // In this style the side edges use the separate vertical sprite reelImages[2],
                // stepped by its height.
                for (int i = 0; i < (h - (GameCanvas.reelImages[0].getHeight() << 1)) / GameCanvas.reelImages[2].getHeight() + 1; i++) {
                    if (i == (h - (GameCanvas.reelImages[0].getHeight() << 1)) / GameCanvas.reelImages[2].getHeight()) {
                        int remaining = h - (GameCanvas.reelImages[0].getHeight() << 1) - i * GameCanvas.reelImages[2].getHeight();
                        Util.drawImageRegion(g, GameCanvas.reelImages[2], 0, 0, GameCanvas.reelImages[2].getWidth(), remaining, 0, x + 5,
                                y + GameCanvas.reelImages[0].getHeight() + i * GameCanvas.reelImages[2].getHeight());
                        Util.drawImageRegion(g, GameCanvas.reelImages[2], 0, 0, GameCanvas.reelImages[2].getWidth(), remaining, 2, x + w - 5 - GameCanvas.reelImages[2].getWidth(),
                                y + GameCanvas.reelImages[0].getHeight() + i * GameCanvas.reelImages[2].getHeight());
                    } else {
                        drawImage(g, GameCanvas.reelImages[2], x + 5, y + GameCanvas.reelImages[0].getHeight() + i * GameCanvas.reelImages[2].getHeight(), 0);
                        Util.drawImageRegion(g, GameCanvas.reelImages[2], 0, 0, GameCanvas.reelImages[2].getWidth(), GameCanvas.reelImages[2].getHeight(), 2,
                                x + w - 5 - GameCanvas.reelImages[2].getWidth(), y + GameCanvas.reelImages[0].getHeight() + i * GameCanvas.reelImages[2].getHeight());
                    }
                }
                drawImage(g, GameCanvas.reelImages[0], x, y, 0);
                Util.drawImageRegion(g, GameCanvas.reelImages[0], 0, 0, GameCanvas.reelImages[0].getWidth(), GameCanvas.reelImages[0].getHeight(), 1, x, y + h - GameCanvas.reelImages[0].getHeight());
                Util.drawImageRegion(g, GameCanvas.reelImages[0], 0, 0, GameCanvas.reelImages[0].getWidth(), GameCanvas.reelImages[0].getHeight(), 2, x + w - GameCanvas.reelImages[0].getWidth(), y);
                Util.drawImageRegion(g, GameCanvas.reelImages[0], 0, 0, GameCanvas.reelImages[0].getWidth(), GameCanvas.reelImages[0].getHeight(), 3, x + w - GameCanvas.reelImages[0].getWidth(),
                        y + h - GameCanvas.reelImages[0].getHeight());
            }
        }

    /**
     * Animates a message box at the screen bottom. It opens over five frames, growing centred from
     * 1/5 of the width to full width. For a 240 px screen, step 1 is 48 px wide at x 96. Once
     * open, it types out the text and shows two lines starting at dialogueLine.
     */
    final void drawMessageBox(Graphics g, int nameX, int nameY, int speakerX, int speakerBottom, int textX, int textY) {
            if (paused) {
                // While paused, the box closes only when sceneMode is 0 or 2. Any other value keeps
                // it frozen without drawing.
                if (sceneMode == 0 || sceneMode == 2) {
                    if (animStep > 0) {
                        drawPanel(g, GameConstants.screenWidth - GameConstants.screenWidth * animStep / 5 >> 1, GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)),
                                GameConstants.screenWidth * animStep / 5, 32 + (fontHeight + 1 << 1), true);
                        animStep--;
                    } else {
                        // When fully closed, animStep is reset to 5 for the next box, and the
                        // state moves on to mode 8, phase 3 and screen 18. The speaker image is
                        // dropped and its memory is reclaimed.
                        animStep = 5;
                        mode = 8;
                        ScriptRunner.state = 3;
                        screenState = 18;
                        speakerImage = null;
                        Util.collectGarbage();
                    }
                }
            } else if (animStep < 5) {
                animStep++;
                drawPanel(g, GameConstants.screenWidth - GameConstants.screenWidth * animStep / 5 >> 1, GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)),
                        GameConstants.screenWidth * animStep / 5, 32 + (fontHeight + 1 << 1), true);
            } else {
                drawPanel(g, 0, GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)), GameConstants.screenWidth, 32 + (fontHeight + 1 << 1), true);
                if (speakerImage == null) {
                    drawOutlinedString(g, actionName, nameX, nameY, GameConstants.colorWhite, 0);
                } else {
                    // Shifts the name right by the portrait width so it does not overlap the
                    // speaker image.
                    drawOutlinedString(g, actionName, nameX + speakerImage.getWidth(), nameY, GameConstants.colorWhite, 0);
                }
                if (speakerImage != null) {
                    g.drawImage(speakerImage, speakerX, speakerBottom - speakerImage.getHeight(), 0);
                }
                if (promptVisible) {
                    g.drawImage(arrowDownImage, GameConstants.screenWidth - 25, GameConstants.screenHeight - 20 + screenWidth, 20);
                }
                // The typewriter reveal runs for at most 3 characters of the current line, and
                // only while one or more characters remain unshown. It then jumps straight to the
                // full text.
                int length = lines[dialogueLine].length();
                // Typewriter effect: reveal one more character per frame
                if (charsShown < 3 && charsShown < length - 1) {
                    charsShown++;
                    // The line offset (dialogueLine - dialogueLine) is always 0, so the partial line
                    // draws on the first row.
                    g.drawString(lines[dialogueLine].substring(0, charsShown), textX, textY + (dialogueLine - dialogueLine) * fontHeight,
                            20);
                    return;
                }
                promptVisible = true;
                int lineCount;
                // Two lines are shown unless only one remains from dialogueLine onward. dialogueLine
                // must be below lines.length.
                if (lines.length - dialogueLine < 2) {
                    lineCount = 1;
                } else {
                    lineCount = 2;
                }
                for (int i = 0; i < lineCount; i++) {
                    g.drawString(lines[dialogueLine + i], textX, textY + (dialogueLine + i - dialogueLine) * fontHeight,
                            20);

                }

            }
        }

    /**
     * Same as drawMessageBox, but once open the box sits at the top of the screen. The opening
     * animation draws at the top too, but the closing animation still draws at the bottom
     * position.
     */
    final void drawMessageBoxTop(Graphics g, int nameX, int nameY, int textX, int textY) {
            int h = 32 + (fontHeight + 1 << 1);
            if (paused) {
                if (sceneMode == 0 || sceneMode == 2) {
                    if (animStep > 0) {
                        drawPanel(g, GameConstants.screenWidth - GameConstants.screenWidth * animStep / 5 >> 1, GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)),
                                GameConstants.screenWidth * animStep / 5, 32 + (fontHeight + 1 << 1), true);
                        animStep--;
                    } else {
                        animStep = 5;
                        mode = 8;
                        ScriptRunner.state = 3;
                        screenState = 18;
                        speakerImage = null;
                        Util.collectGarbage();
                    }
                }
            } else if (animStep < 5) {
                animStep++;
                drawPanel(g, GameConstants.screenWidth - GameConstants.screenWidth * animStep / 5 >> 1, 0, GameConstants.screenWidth * animStep / 5, h, true);
            } else {
                drawPanel(g, 0, 0, GameConstants.screenWidth, h, true);
                if (speakerImage == null) {
                    drawOutlinedString(g, actionName, 18, 0, GameConstants.colorWhite, 0);
                } else {
                    drawOutlinedString(g, actionName, 18 + speakerImage.getWidth(), 0, GameConstants.colorWhite, 0);
                }
                if (promptVisible) {
                    g.drawImage(arrowDownImage, GameConstants.screenWidth - 25, h - 20 + screenWidth, 20);
                }
                int length = lines[dialogueLine].length();
                if (charsShown < 3 && charsShown < length - 1) {
                    charsShown++;
                    g.drawString(lines[dialogueLine].substring(0, charsShown), textX, 17 + (dialogueLine - dialogueLine) * fontHeight, 20);
                    return;
                }
                promptVisible = true;
                int lineCount;
                if (lines.length - dialogueLine < 2) {
                    lineCount = 1;
                } else {
                    lineCount = 2;
                }
                for (int i = 0; i < lineCount; i++) {
                    g.drawString(lines[dialogueLine + i], textX, 17 + (dialogueLine + i - dialogueLine) * fontHeight,
                            20);
                }

            }
        }

    /**
     * Draws the slot menu: five 16 px slots spaced 19 px apart, with bouncing left and right
     * arrows. It also records the arrow hit area in hitX, hitRight, arrowW and arrowH.
     */
    private void drawSlotMenu(Graphics g) {
            drawFrame(g);
            drawPanel(g, offsetX + 5, offsetY + 60, panelWidth - 10, panelHeight / 2 + 15, true);
            int startX = offsetX + 41;
            int startY = offsetY + 80;
            int x = 0;
            for (int i = 0; i < 5; i++) {
                x = startX + i * 19;
                Util.drawBox(g, x, startY, 16, 16, GameConstants.colorBox, true);
                Util.drawBox(g, x, startY, 15, 15, GameConstants.colorSlot, true);
            }
            // Arrows are drawn rotated, so their width gives the vertical offset that centres them
            // in a 16 px slot.
            arrowY2 = arrowY = startY + (16 - arrowDownImage.getWidth() >> 1);
            hitX = startX - (arrowDownImage.getHeight() << 1);
            // x holds the last slot's left edge after the loop, so w is the right edge of slot
            // five.
            int w = x + 16;
            hitRight = w + 3 + 3;
            arrowH = arrowDownImage.getHeight() << 1;
            arrowW = arrowDownImage.getWidth() << 1;
            // Arrows bounce outward every five ticks
            int flag = animTick % 10 < 5 ? 0 : 3;
            Util.drawImageRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 5,
                    startX - GameCanvas.arrowDownImage.getHeight() - 3 - flag, arrowY);
            Util.drawImageRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 6, hitRight + flag, arrowY2);
            Util.drawBox(g, offsetX + 38, offsetY + 100, 98, 60, GameConstants.colorBox, true);
            int px = offsetX + 28;
            int py = offsetY + 87;
            if (currentScene != null) {
                currentScene.paint(g, px + 13, py + 16, 0, GameConstants.colorWhite);
            }
            if (equipChoice != null) {
                equipChoice.paint(g);
            }
        }

    /**
     * Skill panel for the selected unit. Nothing but the frame is drawn until the open animation
     * has reached step 5.
     */
    private void drawSkillPanel(Graphics g) {
            drawFrame(g);
            if (animStep < 5) {
                return;
            }
            int bx = 24 + offsetX;
            int by = 37 + offsetY;
            // Stats are indexed by the unit's typeId, not by its list position. headImages,
            // however, is indexed by list position.
            int index = ((Actor) GameCanvas.party.get(selectedIndex)).typeId;
            for (int i = 0; i < GameCanvas.party.size; i++) {
                // imageCursor is a 3-column by 2-row sheet. The column is the typeId, and the
                // lower row marks the selected entry.
                Util.drawImageRegion(g, imageCursor, ((Actor) GameCanvas.party.get(i)).typeId * imageCursor.getWidth() / 3,
                        i == selectedIndex ? imageCursor.getHeight() / 2 : 0,
                        imageCursor.getWidth() / 3, imageCursor.getHeight() >> 1, 0, bx + i * (imageCursor.getWidth() / 3 + 1), by);
            }
            if (GameCanvas.party.size > 1) {
                // The side arrows sway by cycling through swayOffsets, one step per frame. They
                // show only when more than one unit is listed.
                if (swayIndex < swayOffsets.length - 1) {
                    swayIndex++;
                } else {
                    swayIndex = 0;
                }
                bx = offsetX + 12;
                by = offsetY + 40;
                Util.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0, bx - swayOffsets[swayIndex], by);
                int drawX = offsetX + 152;
                int drawY = offsetY + 40;
                Util.drawImageRegion(g, arrowImage, arrowImage.getWidth() >> 1, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0, drawX + swayOffsets[swayIndex], drawY);
            }
            bx = 19 + offsetX;
            by = 55 + offsetY;
            drawImage(g, headImages[selectedIndex], bx, by, 0);
            bx = 17 + offsetX;
            by = 97 + offsetY;
            drawImage(g, GameCanvas.dataImage3, bx, by, 0);
            String heroes = GameCanvas.unitLevel[index] + "";
            bx = 48 + offsetX;
            by = 100 + offsetY;
            drawNumber(g, GameCanvas.digitImages[1], heroes, bx, by, countDigits(GameCanvas.unitLevel[index]), 2);
            bx = 62 + offsetX;
            by = 55 + offsetY;
            Util.drawImageRegion(g, GameCanvas.barImage, 0, 0, GameCanvas.barImage.getWidth(), GameCanvas.barImage.getHeight() / 3, 0, bx, by);
            drawValueBar(g, bx, by + 15, 94, 4, GameCanvas.heroHp[index], GameCanvas.heroMaxHp[index], GameConstants.colorHpBack, GameConstants.colorHpFill, 4, 0);
            Util.drawImageRegion(g, GameCanvas.barImage, 0, GameCanvas.barImage.getHeight() / 3, GameCanvas.barImage.getWidth(), GameCanvas.barImage.getHeight() / 3, 0, bx, by + 21);
            drawValueBar(g, bx, by + 35, 94, 4, GameCanvas.heroMp[index], GameCanvas.heroMaxMp[index], GameConstants.colorMpBack, GameConstants.colorMpFill, 4, 0);
            by = offsetY + 100;
            Util.drawImageRegion(g, GameCanvas.barImage, 0, 2 * GameCanvas.barImage.getHeight() / 3, GameCanvas.barImage.getWidth(), GameCanvas.barImage.getHeight() / 3, 0, bx, by);
            // The experience bar shows gain toward the next level: heroExperience minus
            // levelStartExp, over expForLevel.
            drawValueBar(g, bx, by + 15, 94, 4, heroExperience[index] - levelStartExp[index], GameCanvas.expForLevel(index),
                    GameConstants.colorExpBack, GameConstants.colorExpFill, 5, 0);
            bx = 102 + offsetX;
            by = 124 + offsetY;
            drawImage(g, GameCanvas.badgeImage, bx, by, 0);
            drawNumber(g, GameCanvas.digitImages[1], GameCanvas.unitStats[index][GameCanvas.attackIndex] + "", bx + 30, by + 3,
                    countDigits(GameCanvas.unitStats[index][GameCanvas.attackIndex]), 4);
            drawNumber(g, GameCanvas.digitImages[1], GameCanvas.unitStats[index][GameCanvas.defenseIndex] + "",
                    bx + 30, by + 17, countDigits(GameCanvas.unitStats[index][GameCanvas.defenseIndex]), 4);
            drawNumber(g, GameCanvas.digitImages[1], GameCanvas.unitStats[index][GameCanvas.agilityIndex] + "", bx + 30, by + 31,
                    countDigits(GameCanvas.unitStats[index][GameCanvas.agilityIndex]), 4);
            drawImage(g, GameCanvas.roleImage, cursorPos[0], cursorPos[1], 0);
            if (slotMenu != null && screenState == 19) {
                slotMenu.paint(g);
            }
            // animating2 is cleared when timer reaches exactly 20.
            if (timer == 20) {
                animating2 = false;
            }
        }

    /**
     * Counts decimal digits of a non-negative value, for example 0 gives 1, 9 gives 1 and 1234
     * gives 4. Negative values also return 1, because the loop never runs.
     */
    private static int countDigits(long value) {
        int digits = 0;
        while (value > 9L) {
            value /= 10L;
            digits++;
        }
        return digits + 1;
    }

    /**
     * Draws a value bar; {@code layout} (0-4) selects the layout of the bar and its numbers.
     */
    final void drawValueBar(Graphics g, int x, int y, int w, int h, long v, long max, int backColor, int fillColor, int digitLimit, int layout) {
        g.setClip(x, y, w, h);
        // Digit strips are loaded lazily the first time a bar is drawn. Only the null entries are
        // filled, so images set earlier are kept.
        if (GameCanvas.digitImages[1] == null) {
            for (int i = 0; i < GameCanvas.digitImages.length; i++) {
                if (GameCanvas.digitImages[i] == null) {
                    GameCanvas.digitImages[i] = loadImage("/num1_" + i + ".png");
                }
            }
        }
        if (layout == 0) {
            int curDigits = countDigits(v);
            int maxDigits = countDigits(max);
            // Fill width scales v into the inner w - 1 pixels. The product is computed in long, so
            // large values do not overflow int, but max must be non-zero or the division throws.
            // For w = 94, v = 30 and max = 120, the fill is 23 pixels.
            int fillWidth = (int) ((w - 1) * v / max);
            // Digit counts are capped at digitLimit so the layout matches drawNumber, which draws at
            // most digitLimit cells.
            if (curDigits > digitLimit) {
                curDigits = digitLimit;
            }
            if (maxDigits > digitLimit) {
                maxDigits = digitLimit;
            }
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, backColor, true);
            // Any non-zero value shows at least one pixel of fill, so a small value never looks
            // empty.
            if (fillWidth == 0 && v != 0) {
                fillWidth = 1;
            }
            Util.drawBox(g, x + 1, y + 1, fillWidth, h - 1, fillColor, true);
            // Layout 0 draws "cur", a separator cell from digitImages[2], then "max", all
            // right-aligned above the bar. The text starts (curDigits + maxDigits + 1) cells left
            // of the right edge.
            drawNumber(g, GameCanvas.digitImages[1], v + "",
                    x + w - (curDigits + maxDigits + 1) * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(), curDigits, digitLimit);
            g.drawImage(GameCanvas.digitImages[2], x + w - (maxDigits + 1) * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(), 20);
            drawNumber(g, GameCanvas.digitImages[1], max + "", x + w - maxDigits * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(),
                    maxDigits, digitLimit);
        } else if (layout == 1) {
            // Layout 1 sizes the bar itself to the value, clamped to 15..w, so the number drawn at
            // its right end always has room.
            int width = (int) (w * v / max);
            int index = countDigits(v);
            if (width < 15) {
                width = 15;
            } else if (width > w) {
                width = w;
            }
            Util.drawBox(g, x, y, width, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, width - 1, h - 1, backColor, true);
            drawNumber(g, GameCanvas.digitImages[1], v + "", x + width - index * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight() + 2, index, digitLimit);
        } else if (layout == 2) {
            int curDigits = countDigits(v);
            int maxDigits = countDigits(max);
            int fillWidth = (int) ((w - 1) * v / max);
            if (curDigits > digitLimit) {
                curDigits = digitLimit;
            }
            if (maxDigits > digitLimit) {
                maxDigits = digitLimit;
            }
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, backColor, true);
            if (fillWidth == 0 && v != 0) {
                fillWidth = 1;
            }
            Util.drawBox(g, x + 1, y + 1, fillWidth, h - 1, fillColor, true);
            // Layout 2 stacks the values as a fraction: the current value sits above a one-pixel
            // black rule, and max sits below it.
            drawNumber(g, GameCanvas.digitImages[1], v + "", x + w - curDigits * GameCanvas.digitImages[2].getWidth() + 1, y - (GameCanvas.digitImages[1].getHeight() << 1) - 3, curDigits, digitLimit);
            g.setColor(0);
            g.drawLine(x + w - maxDigits * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight() - 2, x + w,
                    y - GameCanvas.digitImages[1].getHeight() - 2);
            drawNumber(g, GameCanvas.digitImages[1], max + "", x + w - maxDigits * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(), maxDigits, digitLimit);
        } else if (layout == 3) {
            // Layout 3 draws the bar only, with no numbers.
            int fillWidth = (int) ((w - 1) * v / max);
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, backColor, true);
            if (fillWidth == 0 && v != 0) {
                fillWidth = 1;
            }
            Util.drawBox(g, x + 1, y + 1, fillWidth, h - 1, fillColor, true);
        } else if (layout == 4) {
            int curDigits = countDigits(v);
            int maxDigits = countDigits(max);
            int fillWidth = (int) ((w - 1) * v / max);
            if (curDigits > digitLimit) {
                curDigits = digitLimit;
            }
            if (maxDigits > digitLimit) {
                maxDigits = digitLimit;
            }
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, backColor, true);
            if (fillWidth == 0 && v != 0) {
                fillWidth = 1;
            }
            Util.drawBox(g, x + 1, y + 1, fillWidth, h - 1, fillColor, true);
            // Layout 4 is the same as layout 0 but uses the digitImages[0] strip with
            // digitImages[4] as the separator, and has no +1 offset.
            drawNumber(g, GameCanvas.digitImages[0], v + "",
                    x + w - (curDigits + maxDigits + 1) * GameCanvas.digitImages[4].getWidth(), y - GameCanvas.digitImages[0].getHeight(), curDigits, digitLimit);
            g.drawImage(GameCanvas.digitImages[4], x + w - (maxDigits + 1) * GameCanvas.digitImages[4].getWidth(), y - GameCanvas.digitImages[0].getHeight(), 20);
            drawNumber(g, GameCanvas.digitImages[0], max + "", x + w - maxDigits * GameCanvas.digitImages[4].getWidth(), y - GameCanvas.digitImages[0].getHeight(),
                    maxDigits, digitLimit);
        }
        // Restores the full-screen clip; the entry set it to the bar and drawNumber changes it.
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        }

    /**
     * Draws a number from a strip of ten digit cells; a string longer than {@code digitLimit}
     * is drawn with the overflow image instead.
     */
    private static void drawNumber(Graphics g, Image image, String str, int x, int y, int fieldDigits, int digitLimit) {
        int length = str.length() < digitLimit ? str.length() : digitLimit;
        for (int i = 0; i < length; i++) {
            String ch = str.substring(i, i + 1);
            // Right-aligns within a field of fieldDigits cells: with cell width 7, fieldDigits 4 and
            // a two-digit string, the first digit lands at x + 14. Callers pass the clamped digit
            // count here, so the field never shifts left of x.
            int drawX = i * (image.getWidth() / 10) + x + (fieldDigits - length) * (image.getWidth() / 10);
            int digit = Integer.parseInt(ch);
            if (str.length() > digitLimit) {
                g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                drawImage(g, GameCanvas.digitImages[3], drawX, y, 0);
            } else {
                // The clip exposes one cell and the strip is shifted left by digit cells, so only
                // that digit shows. For digit 3 with cell width 7 the strip is drawn at drawX -
                // 21.
                g.setClip(drawX, y, image.getWidth() / 10, image.getHeight());
                g.drawImage(image, drawX - digit * (image.getWidth() / 10), y, 20);
            }
        }
        // Clipping is reset to the full screen because later drawing assumes an unclipped
        // Graphics.
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        }

	private void drawUnitPanel(Graphics page) {
		
		drawFrame(page);
		if (animStep < 5) {
			return;
		}
		
		int leftX = 24 + offsetX;
		int topY = 37 + offsetY;
		
		for (int row = 0; row < party.size; row++) {
			
			// The cursor strip has three columns, picked by typeId, and two rows; the lower half
			// marks the selected entry.
			Util.drawImageRegion(page, imageCursor, (((Actor) party.get(row)).typeId) * imageCursor.getWidth() / 3, 
				(row == selectedIndex) ? (imageCursor.getHeight() / 2) : (0), 
				imageCursor.getWidth() / 3, imageCursor.getHeight() >> 1, 0, leftX + row * (imageCursor.getWidth() / 3 + 1), topY);
		}
		// Side arrows appear only when there is more than one entry. They sway outward by
		// swayOffsets, which advances one step on every paint.
		if (party.size > 1) {
			if (swayIndex < swayOffsets.length - 1) {
				++swayIndex;
			}
			else {
				swayIndex = 0;
			}
			int arrowX = offsetX + 12;
			int arrowY = offsetY + 40;
			Util.drawImageRegion(page, arrowImage, 0, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0, 
				arrowX - swayOffsets[swayIndex], arrowY);
			arrowX = offsetX + 152;
			Util.drawImageRegion(page, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 
				arrowX + swayOffsets[swayIndex], arrowY);
		}
		int index = ((Actor) party.get(selectedIndex)).typeId;

		Util.drawImageRegion(page, barImage, 0, 0, barImage.getWidth(), barImage.getHeight() / 3, 0, offsetX + 12, offsetY + 60);
		drawValueBar(page, offsetX + 16, offsetY + 75, 45, 4, heroHp[index], heroMaxHp[index], 
			GameConstants.colorHpBack, GameConstants.colorHpFill, 4, 2);

		Util.drawImageRegion(page, barImage, 0, barImage.getHeight() / 3, barImage.getWidth(), barImage.getHeight() / 3, 0, offsetX + 12, offsetY + 85);
		drawValueBar(page, offsetX + 16, offsetY + 100, 45, 4, heroMp[index], heroMaxMp[index], 
			GameConstants.colorMpBack, GameConstants.colorMpFill, 4, 2);

		int eqcol = 0;

		if (armImage != null) {
			// The equipment boxes are narrowed by one icon column plus 11 pixels so they leave
			// room for the arm image.
			eqcol += armImage.getWidth() / battle.skillMenu.iconCols + 5 + 6;
		}
		for (int i = 0; i < 3; i++) {
			int x = battle.skillMenu.originX;
			int y = battle.skillMenu.originY + (battle.skillMenu.cellHeight + 5) * i;
			Util.drawBox(page, x - 1 + eqcol, y - 1, battle.skillMenu.cellWidth + 1 - eqcol, battle.skillMenu.cellHeight + 1, GameConstants.colorBox, false);
			Util.drawBox(page, x + eqcol, y, battle.skillMenu.cellWidth - eqcol, battle.skillMenu.cellHeight, GameConstants.colorBox, true);
		}
		int atX = offsetX + 19;
		int atY = offsetY + 131;

		int teX = atX + 4;
		int teY = atY + 3;
		Util.drawBox(page, atX, atY, 138, 60, GameConstants.colorBox, true);

		if (currentScene != null) {
			currentScene.paint(page, teX, teY, 0, GameConstants.colorWhite);
		}
		battle.skillMenu.paint(page);
	}

	private void drawDetailPanel(Graphics page) {
		if (animStep < 5) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			int x = commandMenu.originX;
			int y = commandMenu.originY + (commandMenu.cellHeight + commandMenu.gap) * i;
			Util.drawBox(page, x - 1, y - 1, commandMenu.cellWidth + 1, commandMenu.cellHeight + 1, GameConstants.colorBox, false);
			Util.drawBox(page, x, y, commandMenu.cellWidth, commandMenu.cellHeight, GameConstants.colorBox, true);
		}
		if (commandMenu != null) {
			commandMenu.paint(page);
		}
		int atX = offsetX + 22;
		int atY = offsetY + 130;

		Util.drawBox(page, offsetX + 20, offsetY + 128, 135, 55, GameConstants.colorBox, true);
		if (currentScene != null) {
			currentScene.paint(page, atX, atY, 0, GameConstants.colorWhite);
		}
	}

	private void drawBuildPanel(Graphics page) {
		
		drawFrame(page);
		Util.drawImageRegion(page, costBar, costBar.getWidth() / 2, 0, costBar.getWidth() / 2, costBar.getHeight(), 0, offsetX + 128, offsetY + 183);
		
		// The gold figure is right-aligned against the cost bar. Each digit is one tenth of the
		// digit strip's width.
		int digits = countDigits(gold);
		drawNumber(page, digitImages[1], gold+"", offsetX + 128 - 2 - digits * digitImages[1].getWidth() / 10, offsetY + 186, digits, 7);
		int leftX = 24 + offsetX;
		int topY = 37 + offsetY;
		for (int i = 0; i < 3; i++) {
			Util.drawImageRegion(page, itemTitleImage, (i) * itemTitleImage.getWidth() / 3, 
				(i == itemMode) ? (itemTitleImage.getHeight() / 2) : (0), 
				itemTitleImage.getWidth() / 3, itemTitleImage.getHeight() >> 1, 0, leftX + i * (itemTitleImage.getWidth() / 3 + 1), topY);
		}
		if (party.size > 1) {
			if (swayIndex < swayOffsets.length - 1) {
				++swayIndex;
			}
			else {
				swayIndex = 0;
			}
			int arrowX = offsetX + 12;
			int arrowY = offsetY + 40;
			Util.drawImageRegion(page, arrowImage, 0, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0, 
				arrowX - swayOffsets[swayIndex], arrowY);
			arrowX = offsetX + 152;
			Util.drawImageRegion(page, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 
				arrowX + swayOffsets[swayIndex], arrowY);
		}
		int atX = offsetX + 22;
		int atY = offsetY + 130;

		Util.drawBox(page, offsetX + 20, offsetY + 128, 135, 55, GameConstants.colorBox, true);

		if (currentScene != null) {
			currentScene.paint(page, atX, atY, 0, GameConstants.colorWhite);
		}
		if (bagMenu != null) {
			bagMenu.paint(page);
		}
	}

	private void drawSelectedInfo(Graphics page) {
		int x = offsetX + 128;
		int y = offsetY + 183;
		Util.drawImageRegion(page, costBar, costBar.getWidth() / 2, 0, costBar.getWidth() / 2, costBar.getHeight(), 0, x, y);
		int digits = countDigits(gold);
		drawNumber(page, digitImages[0], gold+"", x - 2 - digits * digitImages[0].getWidth() / 10, y + 3, digits, 7);
		int tX = offsetX + 22;
		int tY = offsetY + 130;

		Util.drawBox(page, offsetX + 20, offsetY + 128, 135, 55, GameConstants.colorBox, true);
		if (currentScene != null) {
			currentScene.paint(page, tX, tY, 0, GameConstants.colorWhite);
		}
		hud.fetchMenu.paint(page);
		if (hud.choiceMenu != null) {
			hud.choiceMenu.paint(page);
		}
	}

	private void drawFrame(Graphics page) {
		
		int x = offsetX;
		int y = offsetY;
		int w = panelWidth;
		int h = panelHeight;
		// While animStep is below 5, each frame draws the panel at h*animStep/5 height, centred
		// vertically, and advances the step. For example, with h=200 and step 2, the height is 80
		// at y+60. Content is drawn only after the panel is fully open.
		if (animStep < 5) {
			// panel opens vertically over five frames
			drawPanel(page, x, y + (h - h * animStep / 5) / 2, w, h * animStep / 5, false);
			++animStep;
		}
		else {
			drawPanel(page, x, y, w, h, false);
			// States 33 to 35 cover the whole screen with a second panel instead of drawing the
			// title and back button.
			switch (screenState) {
				case 33:
				case 34:
				case 35: {
					drawPanel(page, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, false);
					break;
				}
				default: {
					int centerX = x + (w >> 1);
					int titleY = y + 8;
					if (backImage != null) {
						page.drawImage(backImage, centerX, titleY, 17);
					}
					page.drawImage(foregroundImage, x + 16, y + 31, 20);
					if (backButton != null) {
						backButton.paint(page);
					}
					break;
				}
			}
		}
	}

	private void moveCursor(int dir) {
		int sideStep;
		player.setFacing(dir);
		int tx = player.x + player.animation.width / 2;
		int ty = player.y + player.animation.height / 2;
		int tileIndex = tileIndex(tx, ty);
		String label = map.labelFor(tileIndex);
		// The tile's script runs only once when the player enters a labelled tile. Standing still
		// on the same tile does not re-run it, because lastTile is compared first.
		if (lastTile != tileIndex && ScriptRunner.state == 5 && label != null) {
			data.runScript(ScriptRunner.loadedPack, "/" + label);
			ScriptRunner.state = 3;
		}
		blocked = false;
		lastTile = tileIndex;
		// hitWidth is used here to hold the requested direction. It restores the facing after a
		// side-step probe changes it.
		player.hitWidth = dir;
		moveCount = 0;
		byte nextFacing = -1;

		if (canPlace(player)) {
			menuClosing = false;
			nextFacing = player.facing;
			++moveCount;
			focusIndex = -1;

			hoverKey = null;
			player.setFacing(player.hitWidth);
		}
		else {
			// A side lane is searched for only when the move failed on tiles, on an unlabelled
			// tile. The result is cached in pathDir until a successful move clears menuClosing, so
			// the search runs once per obstacle.
			if (label == null && !blocked) {
				if (!menuClosing) {
					// look for a free lane beside the obstacle to slide into
					
					// For vertical moves, both side columns at 16 and 32 pixels must be passable,
					// in the current row and in the row 16 pixels ahead. Left is tried before
					// right.
					if (player.facing == 0 || player.facing == 1) {
						
						boolean leftFarAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 - 32, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						
						boolean leftNearAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 - 16, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						boolean rightFarAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 + 32, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						boolean rightNearAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 + 16, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						boolean leftFar = map.isPassableAtPixel(player.x + player.animation.width / 2 - 32, 
							player.y + player.animation.height / 2);
						boolean leftNear = map.isPassableAtPixel(player.x + player.animation.width / 2 - 16, 
							player.y + player.animation.height / 2);
						boolean rightFar = map.isPassableAtPixel(player.x + player.animation.width / 2 + 32, 
							player.y + player.animation.height / 2);
						boolean rightNear = map.isPassableAtPixel(player.x + player.animation.width / 2 + 16, 
							player.y + player.animation.height / 2);
						if (leftFarAhead && leftFar && leftNearAhead && leftNear) {
							sideStep = 2;
						}
						else {
							
							if (rightFarAhead && rightFar && rightNearAhead && rightNear) {
								sideStep = 3;
							}
							else {
								sideStep = -1;
							}
						}
					}
					else {
						// Horizontal moves mirror this: rows 16 and 32 pixels up or down must be
						// free both here and 16 pixels ahead. Up is preferred over down.
						if (player.facing == 2 || player.facing == 3) {
							
							boolean upFarAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 - 32);
							boolean upNearAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 - 16);
							boolean downFarAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 + 32);
							boolean downNearAhead = map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 + 16);
							boolean upFar = map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 - 32);
							boolean upNear = map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 - 16);
							boolean downFar = map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 + 32);
							boolean downNear = map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 + 16);
							if (upFarAhead && upFar && upNearAhead && upNear) {
								sideStep = 0;
							}
							else {
								
								if (downFarAhead && downFar && downNearAhead && downNear) {
									sideStep = 1;
								}
								else {
									sideStep = -1;
								}
							}
						}
						else {
							sideStep = -1;
						}
					}
					pathDir = sideStep;
					menuClosing = true;
				}
			}
			else {
				pathDir = -1;
			}
			// With no lane, canDrag is cleared, and that also suppresses the random encounter
			// below. With a lane, the player faces it and moves only if that step is itself free.
			if (pathDir == -1) {
				canDrag = false;
				player.setFacing(player.hitWidth);
			}
			else {
				player.setFacing(pathDir);
				if (canPlace(player)) {
					nextFacing = player.facing;
				}
			}
		}
		// Encounter timer: when the step count passes spawnBase plus a random offset, the battle
		// starts and the move is dropped. nextInt() % spawnRange lies between -(spawnRange-1) and
		// spawnRange-1, so the threshold can fall below spawnBase. spawnRange must not be 0.
		if (!gameOver && canDrag && label == null && lastFlag && autoScroll) {
			stepCount++;
			randomDelay = random.nextInt() % spawnRange;
			if (stepCount > spawnBase + randomDelay) {
				stepCount = 0;
				battle.enter(0);
				return;
			}
		}
		// The view is re-centred after the player moves, before shiftPositions runs.
		if (nextFacing != -1) {
			byte facing = nextFacing;
			player.move(facing);
			centerView();
			shiftPositions();
		}
	}

	final boolean canPlace(Actor actor) {
		
		int nx = actor.x;
		int ny = actor.y;
		
		switch (actor.facing) {
			case 0: {
				ny -= actor.speed;
				break;
			}
			case 1: {
				ny += actor.speed;
				break;
			}
			case 2: {
				nx -= actor.speed;
				break;
			}
			case 3: {
				nx += actor.speed;
				break;
			}
		}
		// Only a step that keeps the whole box strictly inside the map is tested; a box touching
		// the edge or hanging past it is refused, even at coordinate 0.
		if (nx > 0 && ny > 0 && nx + actor.animation.width < map.mapWidth && ny + actor.animation.height < map.mapHeight) {
			// Nine probes are taken: the four corners, the four edge midpoints and the centre. A
			// tile narrower than half the box could still slip between probes.
			if (!isWalkable(tileIndex(nx + actor.animation.width / 2, ny))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + actor.animation.width / 2, ny + actor.animation.height))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx, ny + actor.animation.height / 2))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + actor.animation.width, ny + actor.animation.height / 2))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx, ny))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + actor.animation.width, ny))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + actor.animation.width, ny + actor.animation.height))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx, ny + actor.animation.height))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + actor.animation.width / 2, ny + actor.animation.height / 2))) {
				return false;
			}
			int index = 0;
			// Actor 0 is still checked when it is dead; any other dead actor is skipped, and so
			// are actors off the visible view. The first overlap found ends the search with false.
			while (index < actors.size) {
				Actor other;
				if ((other = (Actor) actors.get(index)).dead && index > 0 || other.equals(actor) || !isOnScreen(other) || !(Util.intersects(other.x, other.y, other.animation.width, other.animation.height, nx, ny, actor.animation.width, actor.animation.height))) {
					++index;
					continue;
				}
				// When the actor being moved touches actor 0, its own name is run as a script
				// command. The script state moves from 5 to 3 so that later contacts in the same
				// wait do not fire again.
				if (!actor.dead && index == 0 && ScriptRunner.state == 5) {
					focusIndex = actor.typeId;
					hoverKey = actor.displayName;
					data.runScript(ScriptRunner.loadedPack, actor.name);
					ScriptRunner.state = 3;
				}
				if (actor.equals(player)) {
					focusIndex = other.typeId;
					hoverKey = other.displayName;
					Actor target;
					// The player bumping into an actor starts that actor's script only when
					// pointerUsed is set. Actors with typeId below 30 are turned to face the player
					// first.
					if ((target = ScriptRunner.findActor(hoverKey)) != null && target.name != null && ScriptRunner.state == 5) {
						if (focusIndex < 30) {
							target.turn(player.facing);
						}
						if (pointerUsed) {
							data.runScript(ScriptRunner.loadedPack, target.name);
							ScriptRunner.state = 3;
						}
					}
				}
				// Setting this flag tells moveCursor that the move failed because of an actor, not
				// a tile. That stops it looking for a side lane.
				blocked = true;
				return false;
			}
			return true;
		}
		// Clearing focusIndex only for typeId 0 means a failed move at the map edge leaves the
		// focus of other actors alone.
		if (actor.typeId == 0) {
			focusIndex = -1;
		}
		return false;
	}

	private boolean isWalkable(int tile) {
		TileMap tileMap = this.map;
		// The tile index is split back into column and row, using the map's column count.
		return tileMap.isPassableAt(tile % tileMap.tileCols, tile / tileMap.tileCols);
	}

	private int tileIndex(int px, int py) {
		return py / this.map.tileHeight * this.map.tileCols + px / this.map.tileWidth;
	}

	private static boolean isOnScreen(Actor actor) {
		if (actor.x + actor.animation.width > Math.abs(viewOffsetX) && actor.y + actor.animation.height > Math.abs(viewOffsetY) && actor.x < Math.abs(viewOffsetX) + GameConstants.screenWidth && actor.y < Math.abs(viewOffsetY) + GameConstants.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * viewOffsetX and viewOffsetY hold the negated view origin. isOnScreen uses their absolute values
	 * as the view's left and top.
	 */
	final void centerView() {
		int viewX = player.x + player.animation.width / 2 - GameConstants.screenWidth / 2;
		int viewY = player.y + player.animation.height / 2 - GameConstants.screenHeight / 2;
		// Clamping to the far edge comes before clamping to 0. On a map smaller than the screen,
		// the view therefore ends up at 0.
		if (viewX > map.mapWidth - GameConstants.screenWidth) {
			viewX = map.mapWidth - GameConstants.screenWidth;
		}
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewY > map.mapHeight - GameConstants.screenHeight) {
			viewY = map.mapHeight - GameConstants.screenHeight;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		viewOffsetX = -viewX;
		viewOffsetY = -viewY;
	}

	final void createMessage(String text, int layout) {
		// Layouts 0 and 1 share one size. Layout 5 fills the screen less reservedWidth and two
		// text lines. Any layout above 5 leaves currentScene unchanged.
		if (layout < 2) {
			currentScene = new Effect(text, 130, 50, fontHeight, 1, font);
		}
		else if (layout == 2) {
			currentScene = new Effect(text, 95, 55, fontHeight, 1, font);
		}
		else if (layout == 3) {
			currentScene = new Effect(text, 130, 55, fontHeight, 1, font);
		}
		else if (layout == 4) {
			currentScene = new Effect(text, 130, 36, fontHeight, 1, font);
		}
		else if (layout == 5) {
			currentScene = new Effect(text, GameConstants.screenWidth - reservedWidth, GameConstants.screenHeight - (fontHeight << 1), fontHeight, 2, font, 1);
		}
	}

	/**
	 * States 0 and 1 tear down the map scene, and only state 0 also rewinds the music and resets
	 * game data. Any other state just leaves the battle.
	 */
	final void clearGame(int state) {
		if (state == 0 || state == 1) {
			topMenu = null;
			commandMenu = null;
			hud.mainMenu = null;
			hud.fetchMenu = null;
			hud.choiceMenu = null;
			armImage = null;
			backButton = null;
			currentName = null;
			faceImage = null;
			sideMenu = null;
			popupMenu = null;
			buttonImages = null;
			map = null;
			Util.collectGarbage();
			if (state == 0) {
				if (musicPlayer != null) {
					musicPlayer.rewind();
				}
				reloadResources();
			}
			releaseImages();
			releaseResources();
			ObjectList lines;
			(lines = ScriptRunner.objects).clear();
			data.lineIndex = 0;
			data.loadedPath = " ";
			imageCache.clear();
		}
		else {
			battle.exitBattle();
		}
	}

	/**
	 * amount is the number of pieces added (positive) or removed (negative). An item outside
	 * itemCounts, or one above the unit's level, changes nothing.
	 */
	final void applyItem(int unit, int item, int amount) {
		if (item < 0 || item >= GameCanvas.itemCounts.length || GameCanvas.unitLevel[unit] < GameCanvas.itemStats[item][6]) {
			return;
		}
		short skillId = GameCanvas.itemStats[item][3];
		short setId = GameCanvas.itemStats[item][4];
		int removedAt = 0;
		short maxHpBonus;
		if ((maxHpBonus = GameCanvas.itemStats[item][7]) != 0) {
			GameCanvas.heroMaxHp[unit] += amount * maxHpBonus;
		}
		short maxMpBonus;
		if ((maxMpBonus = GameCanvas.itemStats[item][8]) != 0) {
			GameCanvas.heroMaxMp[unit] += amount * maxMpBonus;
		}
		short attackBonus;
		if ((attackBonus = GameCanvas.itemStats[item][9]) != 0) {
			GameCanvas.unitStats[unit][GameCanvas.attackIndex] += amount * attackBonus;
		}
		short defenseBonus;
		if ((defenseBonus = GameCanvas.itemStats[item][10]) != 0) {
			GameCanvas.unitStats[unit][GameCanvas.defenseIndex] += amount * defenseBonus;
		}
		short agilityBonus;
		if ((agilityBonus = GameCanvas.itemStats[item][11]) != 0) {
			GameCanvas.unitStats[unit][GameCanvas.agilityIndex] += amount * agilityBonus;
		}
		// Items below 90 also grant skillId and count set pieces; a skill id of 99 and a set id of
		// 9 mean none. Every copy of an item raises the reference count in skillRefs, and the skill
		// is learned on the first copy only.
		if (item < 90 && skillId != 99) {
			if (amount > 0) {
				if (this.skillRefs[unit][skillId] == 0) {
					data.learnSkill((byte) unit, (byte) skillId);
				}
				this.skillRefs[unit][skillId]++;
			}
			else {
				// The last copy going away removes the skill from skillLevels by shifting later
				// entries left. If the skill is not found, removedAt stays 0 and the whole row
				// shifts.
				if (this.skillRefs[unit][skillId] == 1) {
					// drop the skill and close the gap in the list
					for (int slot = 0; slot < this.battle.skillSlots[unit].length; ++slot) {
						if (this.battle.skillSlots[unit][slot] == skillId) {
							this.battle.skillSlots[unit][removedAt = slot] = -1;
							break;
						}
					}
					for (int slot = removedAt; slot < this.battle.skillSlots[unit].length - 1; ++slot) {
						this.battle.skillSlots[unit][slot] = this.battle.skillSlots[unit][slot + 1];
					}
					this.battle.skillCounts[unit]--;
				}
				this.skillRefs[unit][skillId]--;
			}
		}
		if (item < 90 && setId != 9) {
			if (amount > 0) {
				// comboCounts counts only pieces whose set matches counterTable for this unit. The
				// five-piece bonus is applied when the count reaches 5.
				if (setId == GameCanvas.counterTable[unit]) {
					this.comboCounts[unit]++;
				}
				// bonus for wearing five pieces of one set
				if (this.comboCounts[unit] == 5) {
					if (setId == 0) {
						GameCanvas.heroMaxHp[unit] += 10;
						GameCanvas.heroMaxMp[unit] += 50;
						GameCanvas.unitStats[unit][GameCanvas.attackIndex] += 60;
						GameCanvas.unitStats[unit][GameCanvas.defenseIndex] += 10;
					}
					else if (setId == 1) {
						GameCanvas.heroMaxHp[unit] += 10;
						GameCanvas.heroMaxMp[unit] += 100;
						GameCanvas.unitStats[unit][GameCanvas.defenseIndex] += 20;
						GameCanvas.unitStats[unit][GameCanvas.agilityIndex]++;
					}
					else if (setId == 2) {
						GameCanvas.heroMaxHp[unit] += 20;
						GameCanvas.unitStats[unit][GameCanvas.attackIndex] += 70;
						GameCanvas.unitStats[unit][GameCanvas.defenseIndex] += 5;
						GameCanvas.unitStats[unit][GameCanvas.agilityIndex]++;
					}
				}
			}
			else {
				// On removal, the bonus comes off before the count is lowered, while the count
				// still reads 5. Swapping these two steps would leave the bonus in place.
				if (this.comboCounts[unit] == 5) {
					if (setId == 0) {
						GameCanvas.heroMaxHp[unit] -= 10;
						GameCanvas.heroMaxMp[unit] -= 50;
						GameCanvas.unitStats[unit][GameCanvas.attackIndex] -= 60;
						GameCanvas.unitStats[unit][GameCanvas.defenseIndex] -= 10;
					}
					else if (setId == 1) {
						GameCanvas.heroMaxHp[unit] -= 10;
						GameCanvas.heroMaxMp[unit] -= 100;
						GameCanvas.unitStats[unit][GameCanvas.defenseIndex] -= 20;
						GameCanvas.unitStats[unit][GameCanvas.agilityIndex]--;
					}
					else if (setId == 2) {
						GameCanvas.heroMaxHp[unit] -= 20;
						GameCanvas.unitStats[unit][GameCanvas.attackIndex] -= 70;
						GameCanvas.unitStats[unit][GameCanvas.defenseIndex] -= 5;
						GameCanvas.unitStats[unit][GameCanvas.agilityIndex]--;
					}
				}
				if (setId == GameCanvas.counterTable[unit]) {
					this.comboCounts[unit]--;
				}
			}
		}
		// The current values are clamped to the new maxima, because a lowered maximum may now sit
		// below them.
		if (GameCanvas.heroHp[unit] > GameCanvas.heroMaxHp[unit]) {
			GameCanvas.heroHp[unit] = GameCanvas.heroMaxHp[unit];
		}
		if (GameCanvas.heroMp[unit] > GameCanvas.heroMaxMp[unit]) {
			GameCanvas.heroMp[unit] = GameCanvas.heroMaxMp[unit];
		}
	}

	static int getItemStat(int row, int col) {
		return GameCanvas.itemStats[row][col];
	}

	static int getFighterStat(int row, int col) {
		return GameCanvas.fightSprTable[row][col];
	}

	private void openShop() {
		int arrayIdx = 0;
		byte[] itemIds = null;
		for (int i = 0; i < GameCanvas.itemCounts.length; ++i) {
			GameCanvas.bagItems[i] = -1;
			// The shop lists items whose stat in the slot column is between 5 and 19 and
			// whose cost is positive. bagItems is refilled with their ids, packed from the front.
			if (itemStats[i][slotColumn] >= 5 && itemStats[i][slotColumn] <= 19 && GameCanvas.itemCounts[i] > 0) {
				GameCanvas.bagItems[arrayIdx] = (byte) i;
				arrayIdx++;
			}
		}
		if (arrayIdx > 0) {
			itemIds = new byte[arrayIdx];
			for (int i = 0; i < arrayIdx; ++i) {
				itemIds[i] = GameCanvas.bagItems[i];
			}
		}
		byte[] listIds = itemIds;
		String[] labels = null;
		// Labels are built only for itemMode 0. Other modes pass null labels to the list.
		switch (itemMode) {

			case 0: {
				arrayIdx = 0;
				for (int i = 0; i < GameCanvas.itemCounts.length; ++i) {
					GameCanvas.bagItems[i] = -1;
					if (itemStats[i][slotColumn] >= 5 && itemStats[i][slotColumn] <= 19 && GameCanvas.itemCounts[i] > 0) {
						GameCanvas.bagItems[arrayIdx] = (byte) i;
						arrayIdx++;
					}
				}
				if (arrayIdx > 0) {
					labels = new String[arrayIdx];
					for (int i = 0; i < arrayIdx; ++i) {
						labels[i] = GameCanvas.itemNames[GameCanvas.bagItems[i]] + " x " + GameCanvas.itemCounts[GameCanvas.bagItems[i]];
					}
				}
				break;
			}
		}
		// itemIds and labels stay null when no item qualifies.
		this.bagMenu = new ItemList(labels, armImage, listIds, 8, 15, 20 + offsetX, 55 + offsetY, 3, 1, 119);
		this.bagMenu.cellHeight = 20;
		this.bagMenu.visible = false;
		this.bagMenu.focus();
		screenState = 22;
	}


    private void drawHud(Graphics g) {
        tabMenu.paint(g);
    }

    /**
     * Gives the player every row of levelTable for actorType, then re-equips the first party
     * member of that type with those rows.
     */
    public final void applyBindings(int actorType) {
        int actorCount = party.size;
        // Items are added once per row, whether or not a party member of this type exists.
        for (byte row = 0; row < rowCount; row = (byte) (row + 1)) {
            data.addItem(GameConstants.levelTable[actorType][row], 1, false);
        }
        byte index = 0;
        while (index < actorCount) {
            Actor actor = (Actor) party.get(index);
            if (actor.typeId != actorType) {
                index = (byte) (index + 1);
            } else {
                // Each old equip is applied with -1 before the new one is applied with +1, so stat
                // bonuses never stack. Swapping the order would double-count the old equip.
                for (byte row = 0; row < rowCount; row = (byte) (row + 1)) {
                    applyItem(actorType, equipIds[actorType][row], -1);
                    equipIds[actorType][row] = (byte) GameConstants.levelTable[actorType][row];
                    applyItem(actorType, equipIds[actorType][row], 1);
                }
                // Only the first actor whose type matches is re-equipped.
                break;
            }
        }
    }

    /**
     * Levels every party member up once per pass. Members already at level 50 are skipped, so 50
     * is the cap. Returns the message shown to the player.
     */
    private String upgradeLevels(int times) {
        int actorCount = party.size;
        for (byte pass = 0; pass < times; pass = (byte) (pass + 1)) {
            for (byte index = 0; index < actorCount; index = (byte) (index + 1)) {
                Actor actor = (Actor) party.get(index);
                int type = actor.typeId;
                if (unitLevel[type] < 50) {
                    // Sets earned experience to exactly the next level's threshold, e.g. current
                    // 300 plus expForLevel 120 gives 420. levelUpUnit then applies the level.
                    heroExperience[type] = levelStartExp[type] + expForLevel(type);
                    levelStartExp[type] = heroExperience[type];
                    levelUpUnit(type);
                }
            }
        }
        return "升级成功，最高上限等级为50．";
    }

    /**
     * Handles the result of a confirm menu. option picks the reward and success says whether the
     * request went through. Most branches return to screenState 18 and show a success or failure
     * message.
     */
    private void handleMenuAction(boolean success, byte option) {
        switch (option) {
            case 0:
                screenState = 18;
                if (success) {
                    autoScroll = false;
                    data.showMessage(GameConstants.fetchSuccessText + GameConstants.enableHintText, 0, false);
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 1:
                screenState = 18;
                if (success) {
                    data.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 2:
                screenState = 18;
                if (success) {
                    data.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 3:
                screenState = 18;
                if (success) {
                    applyBindings(0);
                    data.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 4:
                screenState = 18;
                if (success) {
                    applyBindings(1);
                    data.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 5:
                screenState = 18;
                if (success) {
                    applyBindings(2);
                    data.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 6:
                screenState = 18;
                if (success) {
                    gold += GameConstants.exchangeSilverAmount;
                    data.showMessage("总银两为:" + gold, 0, false);
                    accSlot1 = 0;
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 7:
                screenState = 18;
                if (success) {
                    // Two level-ups are granted and the slot flag is cleared, so this offer is
                    // consumed.
                    String message = upgradeLevels(2);
                    data.showMessage(message, 0, false);
                    accSlot2 = 0;
                } else {
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 8:
                if (success) {
                    upgradeLevels(1);
                    // After the level-up, every party member is restored to its heroMaxHp and
                    // heroMaxMp values before the battle resets.
                    for (int index = 0; index < party.size; index++) {
                        Actor actor = (Actor) party.get(index);
                        int type = actor.typeId;
                        heroHp[type] = heroMaxHp[type];
                        heroMp[type] = heroMaxMp[type];
                    }
                    battle.reset();
                    extraSlot1 = 0;
                } else {
                    closeButton = null;
                    data.runScript(ScriptRunner.defaultPack, "/end.s");
                    screenState = 18;
                    battle.cleanup();
                }
                // Cleared on both success and failure, so this prompt is never shown twice.
                armorSlot = 0;
                break;
            case 9:
                if (success) {
                    battle.winBattle();
                    screenState = 15;
                    battleState = 0;
                } else {
                    saveMenu = null;
                    screenState = 15;
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 10:
                if (success) {
                    ScriptRunner.setVar("right", 0);
                    data.runScript(ScriptRunner.loadedPack, "/arena.s");
                    confirmMenu = null;
                    screenState = 18;
                    exitState = 0;
                } else {
                    confirmMenu = null;
                    screenState = 18;
                    data.showMessage(GameConstants.sendFailedText, 0, false);
                }
        }
    }

    /**
     * Builds one emitter with particleCount particles and adds it to overlays. weatherType 1 and 2
     * choose the pattern. Any other value adds an emitter with no particles set.
     */
    private void spawnWeather() {
        ParticleEmitter emitter = new ParticleEmitter(weatherFrames, particleCount, 0);
        if (weatherType == 1) {
            for (int i = 0; i < particleCount; i++) {
                // random.nextInt() % n can be negative, so Math.abs keeps x within
                // 0..screenWidth-1.
                int x = Math.abs(random.nextInt() % GameConstants.screenWidth);
                int side;
                // For side 0 the particle starts up to 63 px off the left edge, and for side 3 up
                // to 63 px off the right. Sides 1 and 2 keep the on-screen x.
                if ((side = Math.abs(random.nextInt() % 4)) == 0) {
                    x = -1 * Math.abs(random.nextInt() % 64);
                } else if (side == 3) {
                    x = Math.abs(random.nextInt() % 64) + GameConstants.screenWidth;
                }
                emitter.addParticle(i, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, GameConstants.screenHeight / 2);
            }
        } else if (weatherType == 2) {
            for (int i = 0; i < particleCount; i++) {
                // Particles enter from the right edge, with y anywhere from -screenHeight to just
                // under screenHeight. Alternate particles get the values 4 and 3 from 4 - i % 2.
                emitter.addParticle(i, GameConstants.screenWidth, -GameConstants.screenHeight + Math.abs(random.nextInt() % (2 * GameConstants.screenHeight)), -(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, GameConstants.screenHeight / 2);
            }
        }
        overlays.add(emitter);
    }

    /**
     * Always returns keyCode unchanged. As a side effect it records which device soft-key pair the
     * code belongs to in actionKeyLow and actionKeyHigh.
     */
    private int mapKeyCode(int keyCode) {
        int action = 0;
        int[][] keyPairs = new int[][]{{105, 106}, {21, 22}, {-1, -4}, {-6, -7}, {-21, -22}, {-202, -203}};
        byte pair = 0;
        while (pair < keyPairs.length) {
            if (keyCode != keyPairs[pair][0] && keyCode != keyPairs[pair][1]) {
                pair = (byte) (pair + 1);
            } else {
                try {
                    // getGameAction may throw for codes the device does not map, and action then
                    // stays 0.
                    action = getGameAction(keyCode);
                } catch (Exception e) {
                }
                // Action 8 (FIRE) records the pair only for -1 and -4. Codes mapped to directions
                // or game keys A-D never record a pair.
                if (action == 8) {
                    if (keyCode == -1 || keyCode == -4) {
                        actionKeyLow = keyPairs[pair][0];
                        actionKeyHigh = keyPairs[pair][1];
                    }
                } else if (action != 9 && action != 1 && action != 10 && action != 2 && action != 5 && action != 11 && action != 6 && action != 12) {
                    actionKeyLow = keyPairs[pair][0];
                    actionKeyHigh = keyPairs[pair][1];
                }
                break;
            }
        }
        return keyCode;
    }

    // RC4 key schedule
    private void initCipher(byte[] key) {
        // Identity permutation first, then key mixing. The key is reused cyclically, so any key
        // length of at least 1 works.
        for (int i = 0; i < 256; i++) {
            sbox[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Masking the whole sum with 255 keeps j within 0..255 even though sbox holds signed
            // bytes.
            j = j + sbox[i] + key[i % key.length] & 255;
            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
        }
        cipherPosI = 0;
        cipherPosJ = 0;
    }

    /**
     * Folds bytes from last to first: hash = hash * 147 XOR byte, starting at 147. The bytes use
     * the platform default encoding, and overflow wraps.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int index = bytes.length;
            while (index > 0) {
                hash = hash * 147 ^ bytes[--index];
            }
        } catch (Exception e) {
            return hash;
        }
        return hash;
    }

    /**
     * Returns 0 until authLevel reaches 1.
     */
    public static long timeNow() {
        if (authLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0;
    }

    /**
     * Returns null until authLevel reaches 1. With no class given, the path is made absolute and
     * resolved through String's class.
     */
    public static InputStream loadResource(Class cls, String path) {
        if (authLevel >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Each char becomes (c - 1) XOR its index. For example, 'b' (98) at index 0 gives 97, which is
     * 'a'.
     */
    private String decodeSplashText(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int mask = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ mask++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to length bytes of input
    private void cipherCrypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // Position is kept between calls, so consecutive calls continue one keystream.
        int i = cipherPosI;
        int j = cipherPosJ;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 255;
            j = j + sbox[i] & 255;
            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
            // The index is masked because the sum of two signed bytes can be negative.
            output[outOffset + k] = (byte) (input[inOffset + k] ^ sbox[sbox[i] + sbox[j] & 255]);
        }
        cipherPosI = i;
        cipherPosJ = j;
    }

    /**
     * These are the SHA-1 initial chaining values. byteCount actually counts bits, since each
     * block adds 512.
     */
    private final void resetDigest() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = 0;
        byteCount = 0;
        bufferLength = 0;
        digestE = -1009589776;
        buffer = new byte[64];
        words = new int[80];
    }

    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int[] w = words;
        int t = 0;
        while (t < 16) {
            // The first byte needs no mask because shifting by 24 discards its sign-extension
            // bits.
            w[t] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            t++;
            offset += 4;
        }
        for (t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        t = 0;
        while (t < 20) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 60) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        // One 64-byte block is 512 bits.
        byteCount += 512;
    }

    /**
     * Standard SHA-1 padding: 0x80, zeros up to byte 56, then the 64-bit big-endian bit length. If
     * the 0x80 lands past byte 55, an extra block is needed. For example, 60 buffered bytes leave
     * pos at 61, so this takes two blocks. Buffers are released afterwards, so later calls only
     * rewrite the final state.
     */
    private final void finishDigest(byte[] out, int offset) {
        byte[] block = buffer;
        if (block != null) {
            int pos = bufferLength;
            // Bit length = completed-block bits + 8 * buffered bytes. For example, 1 block plus 3
            // bytes gives 512 + 24 = 536.
            long bitCount = byteCount + (pos << 3);
            block[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    block[pos++] = 0;
                }
                processBlock(block, 0);
                pos = 0;
            }
            while (pos < 56) {
                block[pos++] = 0;
            }
            writeInt(block, 56, (int) (bitCount >> 32));
            writeInt(block, 60, (int) bitCount);
            processBlock(block, 0);
            buffer = null;
            words = null;
        }
        writeInt(out, offset, digestA);
        writeInt(out, offset + 4, digestB);
        writeInt(out, offset + 8, digestC);
        writeInt(out, offset + 12, digestD);
        writeInt(out, offset + 16, digestE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    /**
     * Tops up a partial buffer first, hashes whole 64-byte blocks straight from input, and buffers
     * the remainder. If a partial buffer cannot be filled, the input is only appended.
     */
    private final void updateDigest(byte[] input, int offset, int length) {
        if (bufferLength > 0) {
            int fill = 64 - bufferLength;
            if (length >= fill) {
                System.arraycopy(input, offset, buffer, bufferLength, fill);
                processBlock(buffer, 0);
                bufferLength = 0;
                offset += fill;
                length -= fill;
            }
        }
        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    public static Displayable currentDisplayable() {
        // Null both when nothing is shown and when authLevel is below 1.
        return Display.getDisplay(midlet).getCurrent() == null ? null : authLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementAuth() {
        authLevel++;
    }

    private static int readInt2(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    // Decrypts the payload with an RC4 key derived by SHA-1 and checks its SHA-1 tag
    private byte[] decryptPayload(byte[] key, byte[] input) {
        int length = input.length;
        if (length >= 36 && input[0] == headerTag) {
            resetDigest();
            updateDigest(input, 1, 7);
            updateDigest(key, 0, key.length);
            initCipher(digest());
            byte[] plain = new byte[length - 8];
            cipherCrypt(input, 8, plain, 0, length - 8);
            resetDigest();
            updateDigest(input, 0, 8);
            updateDigest(plain, 0, length - 28);
            byte[] tag = digest();
            for (int i = 0; i < 20; i++) {
                if (tag[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt2(plain, 0);
            int marker = readInt2(plain, 4);
            // The result takes the stored size, but only length - 36 body bytes are copied. A
            // stored size smaller than the body makes arraycopy throw.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the 16-byte key from two decoded 8-char strings and returns null on any failure.
     */
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeSplashText("fe1hc2af").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeSplashText("d51h>e5f").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, payload);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadAssets() {
        try {
            payload = loadPayload();
            int offset = 0;
            // The first 4 bytes per entry become decimal strings in splashTexts, which the
            // checksum methods hash later.
            for (int i = 0; i < splashTexts.length; i++) {
                splashTexts[i] = "" + ((payload[offset] & 255) << 24 | (payload[offset + 1] & 255) << 16 | (payload[offset + 2] & 255) << 8 | payload[offset + 3] & 255);
                offset += 4;
            }
            // The image data starts at byte 80, so the first 80 payload bytes are reserved for the
            // header integers.
            logoImage = Image.createImage(payload, 80, payload.length - 80);
            payload = null;
            // Any failure here ends the MIDlet. A null payload fails at the first index.
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text with a one-pixel black outline (four offset copies) and then white on top. Anchor
     * 20 is TOP | LEFT.
     */
    private final static void DrawEffect(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    public void initMidlet() throws Exception {
        ((GameMidlet) midlet).initialize();
        ((GameMidlet) midlet).restartGame();
    }

    private void noop() {
    }

    public GameCanvas(MIDlet owner) {
        // sbox must exist before loadAssets, because decrypting the payload writes into it.
        frameDelay = 64;
        endTime = 2048;
        checkOffset = 0;
        midlet = owner;
        loadAssets();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        (new Thread(this)).start();
    }

    /**
     * Each check compares a hash of a decoded payload string, minus checkOffset, with the stored
     * constant. true means they differ.
     */
    public static boolean isChecksum9Bad() {
        return checksum9 != hashString(splashTexts[9]) - checkOffset;
    }

    public static boolean isChecksum3Bad() {
        return checksum3 != hashString(splashTexts[3]) - checkOffset;
    }

    public static boolean isChecksum8Bad() {
        return checksum8 != hashString(splashTexts[8]) - checkOffset;
    }


    static {
        checksum3 = -352436311;
        checksum8 = -881007307;
        checksum9 = 1579303057;
    }
}
