package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private int lastState;
    private boolean autoScroll;
    static byte musicMode;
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
    public static MidiPlayer engine;
    ObjectList overlays;
    
    static Image[] arrowImages;
    byte animStep;

    private byte[] slotItems;

    byte nextScreen;
    private byte mapIndex;
    int lives;

    Image backImage;
    Image backgroundImage2;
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
    
    private int curIndex;
    int timer;
    int cursorY2;
    private int reservedWidth;
    int[] gridCells;

    private int[] cursorPos;
    private int[][] mapGrid;
    static int hoverTicks;

    String currentId;
    int charsShown;
    int count;
    private int randomDelay;
    private int pageIndex2;
    private static int animTick;
    int menuX;
    int menuY;

    int lastKey;
    int screenWidth;

    int anchorY;
    int cellStartX;
    int cellStartY;
    private int playMinutes;

    private int[] equipSlots;

    private int moveCount;
    
    int cellSize;
    byte[][] mapData;
    boolean fighting;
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
    private String[] commandNames;
    static byte mode;
    private static String[] menuNames;
    static String mainMusicPath;

    Image armImage;
    private Image logoImage;
    private Image coverImage;
    static Image[] digitImages;
    static Image speakerImage;
    private static Image faceImage;
    static Image arrowDownImage;
    static Image armfImage;
    private static Image barImage;
    private static Image badgeImage;
    private static Image dataImage3;
    private static Image arrowImage2;
    private static Image roleImage;
    private static byte roleCount;
    private int animTick2;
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
    private Image arrowImage3;
    private byte[] comboCounts;

    TileMap map;
    private static boolean bgmStarted;

    static Actor player;
    static ObjectList actors;
    static ObjectList items;

    static int goldCount;
    static int gemCount;
    static int[] statLevels;
    static int[] statValues;

    private String mapName;

    private static boolean keyFire;
    private static boolean keyDown;
    private static boolean keyDown2;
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
    int savedTime;
    int savedSteps;

    static Random random;

    static String[] dialogTexts;
    static String[] sprLabels;
    static String[] sprTexts;

    static String[] fightSprKeys;
    static String[] fightSprLabels;
    static String[] fightSprTexts;
    private static String[] itemNames;
    private static String itemText;
    static String[] armTexts;
    static String[] skillNames;
    static String[] skillNames2;
    static String[] skillIcons;
    static String[] skillLabels;
    static String[] skillDescriptions;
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
    static int attrMax;
    static int attrIndexA;
    static int attackStatIndex;
    static int attrIndexB;
    
    private static int[] counterTable;
    private int[] heroElements;
    private long[] heroExp;
    int gold;
    private int itemMode;
    int selectedIndex;

    static byte rowCount;
    static byte[][] equipIds;

    int[][] recentPositions;

    private static byte[] armFlags;
    static int[] armCosts;
    static int[] armRanges;
    static byte[] armLevels;
    static int[] armCooldowns;
    private static int[] freeSlotList;

    private byte selectedTab;
    private byte statB;
    private boolean showingArrow;
    boolean flashing;
    int flashColor;
    int effectTimer;
    int enemyCount;
    Image[] frames;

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
    private ItemList equipMenu2;
    ItemList bagMenu;
    private ItemList helpMenu;
    private ItemList nextButton;
    private ItemList actionMenu;
    ItemList closeButton;
    private ItemList confirmMenu;
    private ItemList saveMenu;
    private ItemList equipChoice;
    private ItemList equipSelectMenu;
    private ItemList hud2;

    ScriptRunner scriptRunner;
    BattleScreen battle;
    ItemMenu hud;

    public static Hashtable imageCache;

    private int dragX;
    private int dragY;
    public int marginX;
    public int scrollOffset;
    int elapsedTicks;

    private byte[] swayOffsets;
    private int swayIndex;
    private boolean menuClosing;
    private int pathDir;
    private boolean blocked;
    private static String[] splashTexts;
    private static byte[] data;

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
    private static int authLevelSum;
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

    static {
        splashTexts = new String[20];
        // The buffer size must match the length of the "/_bb" resource. A single read is used to
        // fill it.
        data = new byte[20139];
        authLevelSum = 0;
        screenState = -1;
        // Both metrics come from the small system font: fontHeight is its height, and lineHeight
        // is the pixel width of one CJK glyph, which is used as a character cell width.
        fontHeight = ( font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) ).getHeight();
        lineHeight = font.stringWidth( "是" );
        arrowImages = new Image[4];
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
        items = new ObjectList( 3 );
        random = new Random();

        unitLevel = new int[3];
        attackValues = new int[3];
        attackMax = new int[3];
        currentMp = new int[3];
        defenseMax = new int[3];
        unitStats = new int[3][3];
        attrMax = 50;
        attrIndexA = 0;
        attackStatIndex = 1;
        attrIndexB = 2;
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

            resourceAsStream.read( data );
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

        nextScreen = 0;

        headImages = new Image[3];

        pageIndex = 0;

        timer = 60;
        cursorY2 = 60;

        reservedWidth = 0;
        gridCells = new int[50];

        cursorPos = new int[] {20, 122};

        // These are five {x, y} pairs.
        mapGrid = new int[][] {{32, 1}, {7, 26}, {32, 26}, {7, 51}, {32, 51}};

        randomDelay = 0;

        cellStartY = 0;
        equipSlots = new int[3];
        mapData = new byte[3][40];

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
        goldEarned = new long[3];
        currentValues = new long[3];
        timerC = new long[3];
        heroElements = new int[3];
        heroExp = new long[3];
        gold = 500;
        itemMode = 0;
        selectedIndex = 0;
        recentPositions = new int[9][3];

        selectedTab = 1;
        statB = 2;

        dragX = 0;
        dragY = 0;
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
        scriptRunner = new ScriptRunner(this);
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
        lastSaveTime = currentTime();
        GameCanvas self = this;
        logoImage = getImage("/logo.png");
        ScriptRunner.loadedScript = new ResourcePack( "/ma.pak" );
        mainMusicPath = "/main.mid";
        globalTick = 0;
        // Setting this last signals that the logo and the "/ma.pak" pack are ready.
        screenState = 0;
    }

    private void loadSettings() {
        try {
            RecordStore recordStore;
            // Record 1 holds a byte (mode) followed by an int (savedScore). This read order must
            // stay identical to the write order in saveSettings.
            if ((recordStore = RecordStore.openRecordStore("HTMS", true)).getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn;
                mode = (dataIn = new DataInputStream(byteIn)).readByte();
                savedScore = dataIn.readInt();
            } else {
                // With no record yet, mode starts at 50, and savedScore keeps its field value of
                // 0.
                mode = 50;
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            Exception error = ex;
            // Any RMS or stream failure is only logged, so mode and savedScore may be left
            // unchanged.
            Util.logException(ex);
        }
    }

    private void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("HTMS", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeByte(mode);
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
            Exception error = ex;
            Util.logException(ex);
        }
    }

    public final void pauseGame() {
        // When mode is non-zero the player is released and set to null on pause. resumeGame builds
        // a new one through playMusic or playFightMusic.
        if (mode != 0 && engine != null) {
            engine.release();
            engine = null;
        }

        // Clearing running is how the game loop is told to stand still; resumeGame sets it back.
        running = false;
    }

    public final void resumeGame() {
        // Music is restarted only when mode is non-zero, and fight music is chosen while a battle
        // is active.
        if (mode != 0) {
            if (fighting) {
                playFightMusic();
            } else {
                playMusic();
            }
        }

        running = true;
    }

    private void reloadResources() {
        logoImage = null;
        ScriptRunner.loadedScript = null;
        // The pack is replaced by a freshly opened "/ma.pak" on every reload.
        ScriptRunner.loadedScript = new ResourcePack( "/ma.pak" );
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
        
        if (arrowImage3 == null) {
            arrowImage3 = getImage("/arrow_l.png");
        }
        
        if (arrowDownImage == null) {
            arrowDownImage = getImage("/arrow_d.png");
        }

        ScriptRunner.defaultScript = new ResourcePack( "/co.pak" );
        // The rain frames load only once, and effectTimer and enemyCount are set only on that
        // first load.
        if (frames == null) {
            effectTimer = 1;
            enemyCount = 10;
            frames = new Image[2];
            frames[0] = ScriptRunner.defaultScript.loadImage( "/rain1.png" );
            frames[1] = ScriptRunner.defaultScript.loadImage( "/rain2.png" );
        }

        mainMusicPath = "/main.mid";
        if (musicMode != 0) {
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
        pageIndex2 = 0;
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
        arrowImage3 = null;
        if (faceImage == null) {
            faceImage = ScriptRunner.defaultScript.loadImage("/face.png");
        }

        Util.collectGarbage();
        if (restore) {
            restoreGame(restore, slot);
        } else {
            // A new game starts with an empty line list that has an initial capacity of 200.
            ScriptRunner.lines = new ObjectList( 200 );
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

}
