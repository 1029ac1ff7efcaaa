package unnamed;

import com.GameMidlet;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas and runner. It also holds the RC4 and SHA-1 state used to unpack the embedded
 * payload at construction, plus the checks that gate timing, resources and display access.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private boolean autoScroll;
    static byte mode;
    public static byte screenState;
    private int actionKeyLow;
    private int actionKeyHigh;
    final static Font font;
    ObjectList overlays;
    int lives;
    Image backImage;
    static int panelWidth;
    static int panelHeight;
    int curIndex;
    int charsShown;
    int count;
    boolean canUseItem;
    private boolean loaded;
    private byte accSlot1;
    private byte accSlot2;
    private byte extraSlot1;
    private byte battleState;
    private byte exitState;
    byte armorSlot;
    static ObjectList items;
    static Random random;
    long[] goldEarned;
    long[] currentValues;
    static int[] unitLevel;
    static int[] attackValues;
    static int[] attackMax;
    static int[] currentMp;
    static int[] defenseMax;
    int gold;
    static byte rowCount;
    static byte[][] equipIds;
    int effectTimer;
    int enemyCount;
    Image[] frames;
    int bonusValue;
    ItemList closeButton;
    private ItemList confirmMenu;
    private ItemList saveMenu;
    private ItemList hud2;
    ScriptRunner scriptRunner;
    BattleScreen battle;
    private static String[] splashTexts;
    private static byte[] data;
    private int frameDelay;
    private long endTime;
    private static long checkOffset;
    private static MIDlet midlet;
    private Image logoImage;
    private byte headerTag = 2;
    private final byte[] sbox;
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
    private static int authLevel;
    private static long checksum3;
    private static int checksum8;
    private static long checksum9;

    private void drawHud(Graphics g) {
        hud2.paint(g);
    }

    /**
     * Gives the player every row of levelTable for actorType, then re-equips the first party
     * member of that type with those rows.
     */
    public final void applyBindings(int actorType) {
        int actorCount = items.size;
        // Items are added once per row, whether or not a party member of this type exists.
        for (byte row = 0; row < rowCount; row = (byte) (row + 1)) {
            scriptRunner.addItem(GameConstants.levelTable[actorType][row], 1, false);
        }
        byte index = 0;
        while (index < actorCount) {
            Actor actor = (Actor) items.get(index);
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
        int actorCount = items.size;
        for (byte pass = 0; pass < times; pass = (byte) (pass + 1)) {
            for (byte index = 0; index < actorCount; index = (byte) (index + 1)) {
                Actor actor = (Actor) items.get(index);
                int type = actor.typeId;
                if (unitLevel[type] < 50) {
                    // Sets earned experience to exactly the next level's threshold, e.g. current
                    // 300 plus expForLevel 120 gives 420. levelUpUnit then applies the level.
                    goldEarned[type] = currentValues[type] + expForLevel(type);
                    currentValues[type] = goldEarned[type];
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
                    scriptRunner.showMessage(GameConstants.fetchSuccessText + GameConstants.enableHintText, 0, false);
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 1:
                screenState = 18;
                if (success) {
                    scriptRunner.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 2:
                screenState = 18;
                if (success) {
                    scriptRunner.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 3:
                screenState = 18;
                if (success) {
                    applyBindings(0);
                    scriptRunner.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 4:
                screenState = 18;
                if (success) {
                    applyBindings(1);
                    scriptRunner.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 5:
                screenState = 18;
                if (success) {
                    applyBindings(2);
                    scriptRunner.showMessage(GameConstants.fetchSuccessText, 0, false);
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 6:
                screenState = 18;
                if (success) {
                    gold += GameConstants.exchangeSilverAmount;
                    scriptRunner.showMessage("总银两为:" + gold, 0, false);
                    accSlot1 = 0;
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 7:
                screenState = 18;
                if (success) {
                    // Two level-ups are granted and the slot flag is cleared, so this offer is
                    // consumed.
                    String message = upgradeLevels(2);
                    scriptRunner.showMessage(message, 0, false);
                    accSlot2 = 0;
                } else {
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 8:
                if (success) {
                    upgradeLevels(1);
                    // After the level-up, every party member is restored to its attackMax and
                    // defenseMax values before the battle resets.
                    for (int index = 0; index < items.size; index++) {
                        Actor actor = (Actor) items.get(index);
                        int type = actor.typeId;
                        attackValues[type] = attackMax[type];
                        currentMp[type] = defenseMax[type];
                    }
                    battle.reset();
                    extraSlot1 = 0;
                } else {
                    closeButton = null;
                    scriptRunner.runScript(ScriptRunner.defaultScript, "/end.s");
                }
                // Cleared on both success and failure, so this prompt is never shown twice.
                armorSlot = 0;
                break;
            case 9:
                if (success) {
                    battle.endBattle();
                    screenState = 15;
                    battleState = 0;
                } else {
                    saveMenu = null;
                    screenState = 15;
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
                break;
            case 10:
                if (success) {
                    ScriptRunner.setVar("right", 0);
                    scriptRunner.runScript(ScriptRunner.loadedScript, "/arena.s");
                    confirmMenu = null;
                    screenState = 18;
                    exitState = 0;
                } else {
                    confirmMenu = null;
                    screenState = 18;
                    scriptRunner.showMessage(GameConstants.sendFailedText, 0, false);
                }
        }
    }

    /**
     * Builds one emitter with enemyCount particles and adds it to overlays. effectTimer 1 and 2
     * choose the pattern. Any other value adds an emitter with no particles set.
     */
    private void spawnBullets() {
        ParticleEmitter emitter = new ParticleEmitter(frames, enemyCount, 0);
        if (effectTimer == 1) {
            for (int i = 0; i < enemyCount; i++) {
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
        } else if (effectTimer == 2) {
            for (int i = 0; i < enemyCount; i++) {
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
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadAssets() {
        try {
            data = loadPayload();
            int offset = 0;
            // The first 4 bytes per entry become decimal strings in splashTexts, which the
            // checksum methods hash later.
            for (int i = 0; i < splashTexts.length; i++) {
                splashTexts[i] = "" + ((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                offset += 4;
            }
            // The image data starts at byte 80, so the first 80 payload bytes are reserved for the
            // header integers.
            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            // Any failure here ends the MIDlet. A null payload fails at the first index.
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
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
        sbox = new byte[256];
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
