package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  static byte mode;
  public static byte screenState;
  static final Font font;
  static final int lineHeight;
  static final int fontHeight;
  Dialog currentScene;
  public static GameData gameData;
  static Image[] arrowImages;
  byte animStep;
  byte nextScreen;
  int lives;
  Image cachedImage;
  static int sharedCounter;
  private int pageIndex;
  int cursor;
  private int reservedWidth;
  int[] gridCells;
  private int pageIndex2;
  private static int blinkTick;
  private int playMinutes;
  private int[] equipSlots;
  int scrollValue;
  byte[][] mapData;
  private boolean inMenu;
  boolean isNewGame;
  private static boolean musicOn;
  private boolean soundOn;
  static boolean gameOver;
  private static boolean hintShown;
  private String playerName;
  String currentName;
  private String[] creditLines;
  private String[] helpLines;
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
  byte count;
  private boolean firstSavedFlag;
  private boolean secondSavedFlag;
  private boolean pausedFlag;
  static byte mode2;
  private Image backgroundImage;
  static Image arrowDownImage;
  int cameraX;
  int cameraY;
  private static int[][] fightSprTable;
  private static short[][] itemStats;
  static int globalTick;
  private Image barImage2;
  private Image promptImage;
  private Image arrowImage3;
  static Actor player;
  static int goldCount;
  static int gemCount;
  private static boolean keyFire;
  private static boolean keyDown;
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
  String saveName;
  int savedMapX;
  int savedMapY;
  int savedPlayerX;
  int savedPlayerY;
  byte savedDirection;
  int savedTime;
  int savedSteps;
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
  static byte rowCount;
  static byte[][] equipIds;
  int[][] recentPositions;
  private static byte[] armFlags;
  static int[] armCosts;
  static byte[] armLevels;
  private static int[] freeSlotList;
  private boolean showingArrow;
  int selectionValue;
  ScriptRunner script;
  Battle battle;
  int elapsedTicks;

  private void drawSplash(Graphics g) {
    g.setClip(0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);
    Util.drawBox(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, 0, true);
    g.drawImage(backgroundImage, 0, 0, 20);
    if (!showingArrow) {
      // blinking prompt at the bottom of the screen
      if (globalTick % 10 < 5) {
        int promptX = (Globals.SCREEN_WIDTH - promptImage.getWidth()) >> 1;
        int promptY = Globals.SCREEN_HEIGHT - 50;
        g.setClip(promptX, promptY, promptImage.getWidth(), promptImage.getHeight());
        g.drawImage(promptImage, promptX, promptY, 0);
        g.setClip(0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);
        return;
      }
    } else {
      int x = (Globals.SCREEN_WIDTH - 72) >> 1;
      int y = Globals.SCREEN_HEIGHT - 26 - (lineHeight + (lineHeight >> 1));
      int startSlotRightBorderOnePixelLeftX = (x - arrowImage3.getWidth() * 3);
      int startSlotLeftBorderRightX = (x + 72 + (arrowImage3.getWidth() << 1));
      hitX = startSlotRightBorderOnePixelLeftX - 3;
      hitRight = startSlotLeftBorderRightX - 3;

      boxX = x - arrowImages[3].getWidth();
      boxY = y - (arrowImages[3].getHeight() >> 1);
      boxWidth = (arrowImages[3].getWidth() << 1) + 72;
      boxHeight = arrowImages[3].getHeight() + 26;
      // panel grows over five frames before it is drawn at full size
      if (animStep < 5) {
        animStep++;
        drawPanel(g, (Globals.SCREEN_WIDTH - ((boxWidth * animStep) / 5)) >> 1, boxY, (boxWidth * animStep) / 5, boxHeight,
                true);
      } else {
        drawPanel(g, boxX, boxY, boxWidth, boxHeight, true);
      }

      Util.drawImageRegion(g, barImage2, (72 - ((72 * animStep) / 5)) >> 1, pageIndex2 * 26, (72 * animStep) / 5, 26, 0, (Globals.SCREEN_WIDTH - ((72 * animStep) / 5)) >> 1, y);

      if (globalTick % 10 < 5) {
        startSlotRightBorderOnePixelLeftX -= 3;
        startSlotLeftBorderRightX += 3;
      } else {
        startSlotRightBorderOnePixelLeftX += 3;
        startSlotLeftBorderRightX -= 3;
      }

      arrowY = arrowY2 = y + ((26 - arrowImage3.getHeight()) >> 1);
      arrowW = arrowImage3.getWidth() << 1;
      arrowH = arrowImage3.getHeight();

      Util.drawImageRegion(g, arrowImage3, 0, 0, arrowImage3.getWidth(), arrowImage3.getHeight(), 0, startSlotRightBorderOnePixelLeftX, arrowY);

      Util.drawImageRegion(g, arrowImage3, 0, 0, arrowImage3.getWidth(), arrowImage3.getHeight(), 2, startSlotLeftBorderRightX, arrowY2);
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
    Util.drawBox(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, 0, true);
    currentScene.draw(g, reservedWidth >> 1, lineHeight, 0, Globals.colorWhiteAlt);
  }

  private void drawVolumeMenu(Graphics g) {
    drawFrame(g);
    int barWidth = Globals.SCREEN_WIDTH >> 1;
    int barHeight = lineHeight + 6;
    int volumeX = (Globals.SCREEN_WIDTH - barWidth) >> 1;
    int volumeY = (Globals.SCREEN_HEIGHT - barHeight) >> 1;

    Util.drawBox(g, volumeX, volumeY, barWidth, barHeight, 0, true);

    int fillWidth = ((barWidth) - 2) * mode2 / 100;
    if (fillWidth > 0) {

      Util.drawBox(g, volumeX + 1, volumeY + 1, fillWidth, barHeight - 2, Globals.colorShadeU, true);

    }
    String vol = new StringBuffer().append("\u97f3\u91cf\uff1a").append(mode2).toString();
    Util.drawOutlinedString(g, vol,
            (Globals.SCREEN_WIDTH - font.stringWidth(vol)) >> 1,
            volumeY + 3, Globals.colorCyan, Globals.colorWhite);
    if (arrowImage3 == null) {
      arrowImage3 = getImage("/arrow_l.png");
    }

    arrowY = arrowY2 = (volumeY + (barHeight >> 1) - arrowImage3.getHeight());

    hitX = (volumeX - arrowW - arrowImage3.getWidth());
    hitRight = (volumeX + (Globals.SCREEN_WIDTH >> 1) + arrowImage3.getWidth());

    arrowW = (arrowImage3.getWidth() << 1);
    arrowH = (arrowImage3.getHeight() << 1);
    int j = (blinkTick % 10 < 5) ? 0 : 3;
    Util.drawImageRegion(g, arrowImage3, 0, 0, arrowImage3.getWidth(), arrowImage3.getHeight(), 0, (volumeX - arrowW + j), (volumeY + ((barHeight - arrowImage3.getHeight()) >> 1)));

    Util.drawImageRegion(g, arrowImage3, 0, 0, arrowImage3.getWidth(), arrowImage3.getHeight(), 2, (volumeX + (Globals.SCREEN_WIDTH >> 1) + (arrowW >> 1) - j), (volumeY + ((barHeight - arrowImage3.getHeight()) >> 1)));

  }

  private static void drawSoundConfirm(Graphics g) {

    Util.drawBox(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, 0, true);
    String text = "\u662f\u5426\u5f00\u542f\u97f3\u4e50?";
    Util.drawOutlinedString(g, text, (Globals.SCREEN_WIDTH - font.stringWidth(text)) >> 1,
            (Globals.SCREEN_HEIGHT - lineHeight) >> 1, Globals.colorWhite, 0);
    int margin = 4;
    String yes = "\u662f";
    Util.drawOutlinedString(g, yes, margin, Globals.SCREEN_HEIGHT - lineHeight - margin, Globals.colorWhite, 0);
    String no = "\u5426";
    Util.drawOutlinedString(g, no, Globals.SCREEN_WIDTH - font.stringWidth(no) - margin, Globals.SCREEN_HEIGHT - lineHeight - margin, Globals.colorWhite, 0);
  }

  private void drawCredits(Graphics g) {
    Util.drawBox(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, 0, true);
    int textX = arrowImages[0].getWidth();
    int textTop = arrowImages[1].getHeight();
    int margin = arrowImages[1].getHeight() << 1;
    drawPanel(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, false);
    // scroll automatically until the end, then follow the up/down keys
    if (!inMenu) {
      if (creditLines.length * lineHeight + pageIndex >= Globals.SCREEN_HEIGHT - margin) {
        pageIndex -= 3;
      } else {
        inMenu = true;
      }
    } else if (keyFire) {
      if (pageIndex < 0) {
        pageIndex += 3;
      }
    } else if (keyDown) {
      if (creditLines.length * lineHeight + pageIndex >= Globals.SCREEN_HEIGHT - margin) {
        pageIndex -= 3;
      }
    }
    g.setColor(0);
    g.setClip(0, textTop, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT - margin);
    for (int i = 0; i < creditLines.length; i++) {
      int y = i * lineHeight + textTop;
      g.drawString(creditLines[i], textX, y + pageIndex, 20);
    }
    g.setClip(0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT);
    if (inMenu) {
      int offset = (blinkTick % 10 < 5) ? 0 : 3;

      if (pageIndex < 0) {
        hitX = (Globals.SCREEN_WIDTH >> 1) - arrowDownImage.getWidth();
        arrowY = 10;
        arrowW = arrowDownImage.getWidth() << 1;
        arrowH = arrowDownImage.getHeight();

        Util.drawImageRegion(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 1, ((Globals.SCREEN_WIDTH - arrowDownImage.getWidth()) >> 1), arrowY + offset);

      }
      if (creditLines.length * lineHeight + pageIndex >= Globals.SCREEN_HEIGHT - margin) {
        hitRight = (Globals.SCREEN_WIDTH >> 1) - arrowDownImage.getWidth();
        arrowY2 = Globals.SCREEN_HEIGHT - 10 - arrowDownImage.getHeight();
        arrowW = arrowDownImage.getWidth() << 1;
        arrowH = arrowDownImage.getHeight();
        g.drawImage(arrowDownImage, (Globals.SCREEN_WIDTH - arrowDownImage.getWidth()) >> 1, arrowY2 - offset, 20);

      }

    }
  }

  private void drawHelp(Graphics g) {
    Util.drawBox(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, 0, true);
    g.setColor(Globals.colorWhite);
    int yPos = 0;
    int textX = reservedWidth >> 1;
    if (Globals.SCREEN_WIDTH >= 240 && Globals.SCREEN_HEIGHT != 240) {
      yPos = lineHeight;
    } else if (Globals.SCREEN_WIDTH == 176 || (Globals.SCREEN_WIDTH == 320 && Globals.SCREEN_HEIGHT == 240)) {
      yPos = 0;
    }

    if (count < Globals.featureNames.length) {
      g.drawString(Globals.featureNames[count],
              (Globals.SCREEN_WIDTH - font.stringWidth(Globals.featureNames[count])) >> 1,
              yPos, 20);
    } else {
      g.drawString(Globals.bonusMenuItems[count - Globals.featureNames.length],
              (Globals.SCREEN_WIDTH - font.stringWidth(Globals.bonusMenuItems[count - Globals.featureNames.length])) >> 1,
              yPos, 20);
    }

    int startY = yPos + (lineHeight << 1);
    for (int i = 0; i < helpLines.length; i++) {
      g.drawString(helpLines[i], textX, startY + i * lineHeight, 20);
    }
  }

  private static void drawMessage(Graphics g) {
    Util.drawBox(g, 0, 0, Globals.SCREEN_WIDTH, Globals.SCREEN_HEIGHT, 0, true);
    g.setColor(Globals.colorWhite);
    g.drawString(Globals.sendingText,
            (Globals.SCREEN_WIDTH - font.stringWidth(Globals.sendingText)) >> 1,
            (Globals.SCREEN_HEIGHT - lineHeight) >> 1, 20);
  }

  private void showTextPage(int page, String text) {
    count = (byte) page;
    screenState = 110;
    helpLines = wrapText(text, Globals.SCREEN_WIDTH - reservedWidth);
  }

  private void onKeyInput(int key) {
    if (key == KEY_NUM2 || key == 100000) {
      keyFire = true;
    } else if (key == KEY_NUM8 || key == 100001) {
      keyDown = true;
    }

    if (key == 100006 || key == -11 || key == 100005) {
      Util.freeMemory();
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
          lentotal = 0;
        } else {
          end = i - 1;
          lines.add(new String(text
                  .substring(offset, end)));
          offset = i - 1;
          lentotal = font.charWidth(text.charAt(i));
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
    Globals.defaultState = 0;
    if (!first) {
      Globals.defaultState = 1;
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
      goldEarned[i] = 0;
      currentValues[i] = 0;
      timerC[i] = 0;
      unitLevel[i] = 1;
      counterTable[i] = fightSprTable[i][1];
      attackValues[i] = fightSprTable[i][2];
      attackMax[i] = fightSprTable[i][3];
      currentMp[i] = fightSprTable[i][4];
      defenseMax[i] = fightSprTable[i][5];
      unitStats[i][0] = fightSprTable[i][6];
      unitStats[i][attackStatIndex] = fightSprTable[i][7];
      unitStats[i][attrIndexB] = fightSprTable[i][8];
      equipSlots[i] = i;
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 40; j++) {
        mapData[i][j] = 0;
      }
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 40; j++) {
        battle.slotItems[i][j] = -1;
      }
      battle.selectedSlots[i] = -1;
    }
    int cItemID = 0;
    for (int i = 0; i < 90; i++) {
      short type = itemStats[i][4];
      if (type == 0) {
        armLevels[cItemID] = (byte) i;
        cItemID++;
      }
    }
    if (cItemID > 0) {
      freeSlotList = new int[cItemID];
      for (int i = 0; i < cItemID; i++) {
        freeSlotList[i] = armLevels[i];
      }
    }

    arrowDownImage = null;
    arrowDownImage = Util.loadImage("/arrow_d.png");
    gemCount = 0;
    goldCount = 0;

    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < rowCount; j++) {
        equipIds[i][j] = -1;
      }
    }
    for (int i = 0; i < armCosts.length; i++) {
      armCosts[i] = 0;
      armFlags[i] = -1;
    }
    ScriptRunner script = this.script;
    ScriptRunner.lines = null;
    ScriptRunner.lines = new ObjectList(200);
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
        ObjectList ab = ScriptRunner.lines;
        ab.clear();
        this.script.loadLimit = 0;
        Util.freeMemory();
        this.script.loadedPath = " ";
        repaintNow();
        byte[] data = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        short size = in.readShort();
        for (int i = 0; i < size; i++) {
          ScriptRunner.varValues[i] = in.readInt();
        }
        goldCount = in.readShort();
        gemCount = in.readShort();
        player.x = in.readShort();
        player.y = in.readShort();
        player.facing = in.readByte();
        nextScreen = in.readByte();
        for (int i = 0; i < nextScreen; i++) {
          gridCells[i] = in.readInt();
        }
        savedMapX = goldCount;
        savedMapY = gemCount;

        byte saveNameLen = in.readByte();
        byte[] bys = new byte[saveNameLen];
        in.read(bys);
        saveName = new String(bys);

        byte nameLen = in.readByte();
        byte[] bys2 = new byte[nameLen];
        in.read(bys2);
        String name = new String(bys2);

        gold = in.readInt();

        for (int i = 0; i < armCosts.length; i++) {
          armCosts[i] = in.readInt();
        }
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < rowCount; j++) {
            equipIds[i][j] = in.readByte();
          }
          for (int j = 0; j < 40; j++) {
            battle.slotItems[i][j] = in.readByte();
          }
          for (int j = 0; j < 40; j++) {
            mapData[i][j] = in.readByte();
          }
          equipSlots[i] = in.readByte();
          battle.selectedSlots[i] = in.readByte();
          goldEarned[i] = in.readLong();
          currentValues[i] = in.readLong();
          timerC[i] = in.readLong();
          unitLevel[i] = in.readByte();
          attackValues[i] = in.readInt();
          attackMax[i] = in.readInt();
          currentMp[i] = in.readInt();
          defenseMax[i] = in.readInt();
          unitStats[i][0] = in.readInt();
          unitStats[i][attackStatIndex] = in.readInt();
          unitStats[i][attrIndexB] = in.readInt();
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
        firstSavedFlag = in.readBoolean();
        secondSavedFlag = in.readBoolean();
        lives = in.readInt();
        battle.progress = in.readInt();
        this.script.costStep = in.readLong();
        this.script.baseHp = in.readInt();
        this.script.baseExp = in.readInt();
        this.script.baseAtk = in.readInt();
        this.script.baseDef = in.readInt();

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
        savedTime = cameraX;
        savedSteps = cameraY;
        this.script.lineIndex = 0;

        ScriptRunner.lines.add(new StringBuffer().append('\u001d').append(saveName).toString());
        ScriptRunner.lines.add(new StringBuffer().append('\u0006').append(name).toString());
        in.close();

        rs.closeRecordStore();
        Util.freeMemory();
        ScriptRunner.state = 3;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      this.script.runScript(ScriptRunner.defaultScript, "/start.s");
    }

    ScriptRunner runner = this.script;
    ScriptRunner.setVar("Series", 0);
    ScriptRunner.setVar("Screen", 0);
    ScriptRunner.setVar("KeyCodeType", 0);
    ScriptRunner.setVar("keyNum", runner.game.lives);
    ScriptRunner.setVar("sms", 1);
  }
}
