package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // --- Main mode and screen state --------------------------------------

    /**
     * Main mode switch.
     */
    static byte mode;

    /**
     * Screen state ID.
     */
    public static byte screenState;

    static final int fontHeight;

    /** Effect drawn in the slot menu. */
    Effect currentScene;

    static Image[] digitImages;
    static Image speakerImage, arrowDownImage, arrowImages[];
    byte animStep;
    Image backImage, titleImage;
    private Image arrowImage;
    private Image[] headImages;
    private Image imageCursor;
    static int offsetX, offsetY;
    static int panelWidth, panelHeight;
    int selectedIndex, state;
    private int timer;
    private int[] cursorPos;
    private static int animTick;
    int screenWidth, cellStartY, cellSize;
    boolean promptVisible;
    boolean paused;
    private boolean animating2;
    String actionName;
    static String[] lines;

    /** Skill panel sprites. */
    private static Image barImage, badgeImage, dataImage3, roleImage;

    static ObjectList items;

    private int hitX, hitRight, arrowY, arrowY2, arrowW, arrowH;
    int charsShown;

    long[] goldEarned, currentValues;
    static int[] unitLevel, attackValues, attackMax, currentMp, defenseMax;
    static int[][] unitStats;
    static int attackStatIndex, attrIndexB;

    private Popup equipMenu2, equipChoice;

    private byte[] swayOffsets;

    private int swayIndex;

    /**
     * Draws a frame of width w and height h from tiled edge sprites. The flag picks the corner
     * sprite: true uses arrowImages[3], false uses arrowImages[0]. arrowImages[1] is the edge
     * piece in both styles. The inner fill is painted first so the edges and corners overlay it.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean flag) {
            if (flag) {
                g.setColor(GameConstants.colorShadeR);
                // The fill rectangle is inset by the corner size minus a small overlap, so the
                // fill stays inside the border art.
                g.setClip(x + GameCanvas.arrowImages[3].getWidth() - 6, y + GameCanvas.arrowImages[3].getHeight() - 1,
                        w - (GameCanvas.arrowImages[3].getWidth() - 6 << 1), h - (GameCanvas.arrowImages[3].getHeight() - 1 << 1));
                g.fillRect(x + GameCanvas.arrowImages[3].getWidth() - 6, y + GameCanvas.arrowImages[3].getHeight() - 1,
                        w - (GameCanvas.arrowImages[3].getWidth() - 6 << 1), h - (GameCanvas.arrowImages[3].getHeight() - 1 << 1));
                g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                // Tiles the top and bottom edges. The last pass draws only the remaining width, so
                // the strip ends exactly at the right corner.
                for (int i = 0; i < (w - (GameCanvas.arrowImages[3].getWidth() << 1)) / GameCanvas.arrowImages[1].getWidth() + 1; i++) {
                    if (i == (w - (GameCanvas.arrowImages[3].getWidth() << 1)) / GameCanvas.arrowImages[1].getWidth()) {
                        int h2 = w - (GameCanvas.arrowImages[3].getWidth() << 1) - i * GameCanvas.arrowImages[1].getWidth();
                        // A width of zero or less can occur when the span is an exact multiple of
                        // the tile. It is forced to 1 so drawImageRegion gets a positive width.
                        if (h2 <= 0) {
                            h2 = 1;
                        }
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, h2, GameCanvas.arrowImages[1].getHeight(), 0,
                                x + GameCanvas.arrowImages[3].getWidth() + i * GameCanvas.arrowImages[1].getWidth(), y + 5);
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, h2, GameCanvas.arrowImages[1].getHeight(), 3,
                                x + GameCanvas.arrowImages[3].getWidth() + i * GameCanvas.arrowImages[1].getWidth(), y + h - GameCanvas.arrowImages[1].getHeight() - 5);
                    } else {
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, GameCanvas.arrowImages[1].getWidth(), GameCanvas.arrowImages[1].getHeight(), 0,
                                x + GameCanvas.arrowImages[3].getWidth() + i * GameCanvas.arrowImages[1].getWidth(), y + 5);
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, GameCanvas.arrowImages[1].getWidth(), GameCanvas.arrowImages[1].getHeight(), 3,
                                x + GameCanvas.arrowImages[3].getWidth() + i * GameCanvas.arrowImages[1].getWidth(), y + h - GameCanvas.arrowImages[1].getHeight() - 5);
                    }
                }
                // Vertical edges reuse the horizontal tile rotated (transforms 5 and 6), so the
                // step is the tile's width rather than its height.
                for (int i = 0; i < (h - (GameCanvas.arrowImages[3].getHeight() << 1)) / GameCanvas.arrowImages[1].getWidth() + 1; i++) {
                    if (i == (h - (GameCanvas.arrowImages[3].getHeight() << 1)) / GameCanvas.arrowImages[1].getWidth()) {
                        int w2 = h - (GameCanvas.arrowImages[3].getHeight() << 1) - i * GameCanvas.arrowImages[1].getWidth();
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, w2, GameCanvas.arrowImages[1].getHeight(), 6, x,
                                y + GameCanvas.arrowImages[3].getHeight() + i * GameCanvas.arrowImages[1].getWidth());
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, w2, GameCanvas.arrowImages[1].getHeight(), 5, x + w - GameCanvas.arrowImages[3].getWidth() + 4,
                                y + GameCanvas.arrowImages[3].getHeight() + i * GameCanvas.arrowImages[1].getWidth());
                    } else {
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, GameCanvas.arrowImages[1].getWidth(), GameCanvas.arrowImages[1].getHeight(), 6, x,
                                y + GameCanvas.arrowImages[3].getHeight() + i * GameCanvas.arrowImages[1].getWidth());
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, GameCanvas.arrowImages[1].getWidth(), GameCanvas.arrowImages[1].getHeight(), 5,
                                x + w - GameCanvas.arrowImages[3].getWidth() + 4, y + GameCanvas.arrowImages[3].getHeight() + i * GameCanvas.arrowImages[1].getWidth());
                    }
                }
                // Corners are drawn last, so they cover the tile ends.
                Util.drawImageRegion(g, GameCanvas.arrowImages[3], 0, 0, GameCanvas.arrowImages[3].getWidth(), GameCanvas.arrowImages[3].getHeight(), 2, x, y);
                Util.drawImageRegion(g, GameCanvas.arrowImages[3], 0, 0, GameCanvas.arrowImages[3].getWidth(), GameCanvas.arrowImages[3].getHeight(), 3, x, y + h - GameCanvas.arrowImages[3].getHeight());
                drawImage(g, GameCanvas.arrowImages[3], x + w - GameCanvas.arrowImages[3].getWidth(), y, 0);
                Util.drawImageRegion(g, GameCanvas.arrowImages[3], 0, 0, GameCanvas.arrowImages[3].getWidth(), GameCanvas.arrowImages[3].getHeight(), 1, x + w - GameCanvas.arrowImages[3].getWidth(),
                        y + h - GameCanvas.arrowImages[3].getHeight());
            } else {
                g.setColor(GameConstants.colorShadeR);
                g.setClip(x + GameCanvas.arrowImages[0].getWidth() - 2, y + GameCanvas.arrowImages[0].getHeight() - 7, w - 2 * GameCanvas.arrowImages[0].getWidth() + 4,
                        h - 2 * GameCanvas.arrowImages[0].getHeight() + 14);
                g.fillRect(x + GameCanvas.arrowImages[0].getWidth() - 2, y + GameCanvas.arrowImages[0].getHeight() - 7, w - 2 * GameCanvas.arrowImages[0].getWidth() + 4,
                        h - 2 * GameCanvas.arrowImages[0].getHeight() + 14);
                g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                for (int i = 0; i < (w - (GameCanvas.arrowImages[0].getWidth() << 1)) / GameCanvas.arrowImages[1].getWidth() + 1; i++) {
                    if (i == (w - (GameCanvas.arrowImages[0].getWidth() << 1)) / GameCanvas.arrowImages[1].getWidth()) {
                        int h2 = w - (GameCanvas.arrowImages[0].getWidth() << 1) - i * GameCanvas.arrowImages[1].getWidth();
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, h2, GameCanvas.arrowImages[1].getHeight(), 0, x + GameCanvas.arrowImages[0].getWidth() + i * GameCanvas.arrowImages[1].getWidth(),
                                y);
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, h2, GameCanvas.arrowImages[1].getHeight(), 3, x + GameCanvas.arrowImages[0].getWidth() + i * GameCanvas.arrowImages[1].getWidth(),
                                y + h - GameCanvas.arrowImages[0].getHeight() + 4);
                    } else {
                        drawImage(g, GameCanvas.arrowImages[1], x + GameCanvas.arrowImages[0].getWidth() + i * GameCanvas.arrowImages[1].getWidth(), y, 0);
                        Util.drawImageRegion(g, GameCanvas.arrowImages[1], 0, 0, GameCanvas.arrowImages[1].getWidth(), GameCanvas.arrowImages[1].getHeight(), 3,
                                x + GameCanvas.arrowImages[0].getWidth() + i * GameCanvas.arrowImages[1].getWidth(), y + h - GameCanvas.arrowImages[0].getHeight() + 4);
                    }
                }
                // In this style the side edges use the separate vertical sprite arrowImages[2],
                // stepped by its height.
                for (int i = 0; i < (h - (GameCanvas.arrowImages[0].getHeight() << 1)) / GameCanvas.arrowImages[2].getHeight() + 1; i++) {
                    if (i == (h - (GameCanvas.arrowImages[0].getHeight() << 1)) / GameCanvas.arrowImages[2].getHeight()) {
                        int h2 = h - (GameCanvas.arrowImages[0].getHeight() << 1) - i * GameCanvas.arrowImages[2].getHeight();
                        Util.drawImageRegion(g, GameCanvas.arrowImages[2], 0, 0, GameCanvas.arrowImages[2].getWidth(), h2, 0, x + 5,
                                y + GameCanvas.arrowImages[0].getHeight() + i * GameCanvas.arrowImages[2].getHeight());
                        Util.drawImageRegion(g, GameCanvas.arrowImages[2], 0, 0, GameCanvas.arrowImages[2].getWidth(), h2, 2, x + w - 5 - GameCanvas.arrowImages[2].getWidth(),
                                y + GameCanvas.arrowImages[0].getHeight() + i * GameCanvas.arrowImages[2].getHeight());
                    } else {
                        drawImage(g, GameCanvas.arrowImages[2], x + 5, y + GameCanvas.arrowImages[0].getHeight() + i * GameCanvas.arrowImages[2].getHeight(), 0);
                        Util.drawImageRegion(g, GameCanvas.arrowImages[2], 0, 0, GameCanvas.arrowImages[2].getWidth(), GameCanvas.arrowImages[2].getHeight(), 2,
                                x + w - 5 - GameCanvas.arrowImages[2].getWidth(), y + GameCanvas.arrowImages[0].getHeight() + i * GameCanvas.arrowImages[2].getHeight());
                    }
                }
                drawImage(g, GameCanvas.arrowImages[0], x, y, 0);
                Util.drawImageRegion(g, GameCanvas.arrowImages[0], 0, 0, GameCanvas.arrowImages[0].getWidth(), GameCanvas.arrowImages[0].getHeight(), 1, x, y + h - GameCanvas.arrowImages[0].getHeight());
                Util.drawImageRegion(g, GameCanvas.arrowImages[0], 0, 0, GameCanvas.arrowImages[0].getWidth(), GameCanvas.arrowImages[0].getHeight(), 2, x + w - GameCanvas.arrowImages[0].getWidth(), y);
                Util.drawImageRegion(g, GameCanvas.arrowImages[0], 0, 0, GameCanvas.arrowImages[0].getWidth(), GameCanvas.arrowImages[0].getHeight(), 3, x + w - GameCanvas.arrowImages[0].getWidth(),
                        y + h - GameCanvas.arrowImages[0].getHeight());
            }
        }

    /**
     * Animates a message box at the screen bottom. It opens over five frames, growing centred from
     * 1/5 of the width to full width. For a 240 px screen, step 1 is 48 px wide at x 96. Once
     * open, it types out the text and shows two lines starting at cellStartY.
     */
    final void drawMessageBox(Graphics g, int textColor, int randomParam, int waitTimer, int flagC, int directionAngle, int flagD) {
            if (paused) {
                // While paused, the box closes only when cellSize is 0 or 2. Any other value keeps
                // it frozen without drawing.
                if (cellSize == 0 || cellSize == 2) {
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
                        GameState.phase = 3;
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
                    drawOutlinedString(g, actionName, textColor, randomParam, GameConstants.colorWhite, 0);
                } else {
                    // Shifts the name right by the portrait width so it does not overlap the
                    // speaker image.
                    drawOutlinedString(g, actionName, textColor + speakerImage.getWidth(), randomParam, GameConstants.colorWhite, 0);
                }
                if (speakerImage != null) {
                    g.drawImage(speakerImage, waitTimer, flagC - speakerImage.getHeight(), 0);
                }
                if (promptVisible) {
                    g.drawImage(arrowDownImage, GameConstants.screenWidth - 25, GameConstants.screenHeight - 20 + screenWidth, 20);
                }
                // The typewriter reveal runs for at most 3 characters of the current line, and
                // only while one or more characters remain unshown. It then jumps straight to the
                // full text.
                int length = lines[cellStartY].length();
                // Typewriter effect: reveal one more character per frame
                if (charsShown < 3 && charsShown < length - 1) {
                    charsShown++;
                    // The line offset (cellStartY - cellStartY) is always 0, so the partial line
                    // draws on the first row.
                    g.drawString(lines[cellStartY].substring(0, charsShown), directionAngle, flagD + (cellStartY - cellStartY) * fontHeight,
                            20);
                    return;
                }
                promptVisible = true;
                int length2;
                // Two lines are shown unless only one remains from cellStartY onward. cellStartY
                // must be below lines.length.
                if (lines.length - cellStartY < 2) {
                    length2 = 1;
                } else {
                    length2 = 2;
                }
                for (int i = 0; i < length2; i++) {
                    g.drawString(lines[cellStartY + i], directionAngle, flagD + (cellStartY + i - cellStartY) * fontHeight,
                            20);

                }

            }
        }

    /**
     * Same as drawMessageBox, but once open the box sits at the top of the screen. The opening
     * animation draws at the top too, but the closing animation still draws at the bottom
     * position.
     */
    final void drawMessageBoxTop(Graphics g, int randomParam, int waitTimer, int directionAngle, int flagD) {
            int h = 32 + (fontHeight + 1 << 1);
            if (paused) {
                if (cellSize == 0 || cellSize == 2) {
                    if (animStep > 0) {
                        drawPanel(g, GameConstants.screenWidth - GameConstants.screenWidth * animStep / 5 >> 1, GameConstants.screenHeight - (32 + (fontHeight + 1 << 1)),
                                GameConstants.screenWidth * animStep / 5, 32 + (fontHeight + 1 << 1), true);
                        animStep--;
                    } else {
                        animStep = 5;
                        mode = 8;
                        GameState.phase = 3;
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
                int length = lines[cellStartY].length();
                if (charsShown < 3 && charsShown < length - 1) {
                    charsShown++;
                    g.drawString(lines[cellStartY].substring(0, charsShown), directionAngle, 17 + (cellStartY - cellStartY) * fontHeight, 20);
                    return;
                }
                promptVisible = true;
                int length2;
                if (lines.length - cellStartY < 2) {
                    length2 = 1;
                } else {
                    length2 = 2;
                }
                for (int i = 0; i < length2; i++) {
                    g.drawString(lines[cellStartY + i], directionAngle, 17 + (cellStartY + i - cellStartY) * fontHeight,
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
                Util.drawBox(g, x, startY, 16, 16, GameConstants.colorShadeI, true);
                Util.drawBox(g, x, startY, 15, 15, GameConstants.colorShadeK, true);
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
            Util.drawBox(g, offsetX + 38, offsetY + 100, 98, 60, GameConstants.colorShadeI, true);
            int px = offsetX + 28;
            int py = offsetY + 87;
            if (currentScene != null) {
                currentScene.draw(g, px + 13, py + 16, 0, GameConstants.colorWhiteAlt);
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
            int index = ((Actor) GameCanvas.items.get(selectedIndex)).typeId;
            for (int i = 0; i < GameCanvas.items.count; i++) {
                // imageCursor is a 3-column by 2-row sheet. The column is the typeId, and the
                // lower row marks the selected entry.
                Util.drawImageRegion(g, imageCursor, ((Actor) GameCanvas.items.get(i)).typeId * imageCursor.getWidth() / 3,
                        i == selectedIndex ? imageCursor.getHeight() / 2 : 0,
                        imageCursor.getWidth() / 3, imageCursor.getHeight() >> 1, 0, bx + i * (imageCursor.getWidth() / 3 + 1), by);
            }
            if (GameCanvas.items.count > 1) {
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
            drawValueBar(g, bx, by + 15, 94, 4, GameCanvas.attackValues[index], GameCanvas.attackMax[index], GameConstants.colorShadeL, GameConstants.colorShadeM, 4, 0);
            Util.drawImageRegion(g, GameCanvas.barImage, 0, GameCanvas.barImage.getHeight() / 3, GameCanvas.barImage.getWidth(), GameCanvas.barImage.getHeight() / 3, 0, bx, by + 21);
            drawValueBar(g, bx, by + 35, 94, 4, GameCanvas.currentMp[index], GameCanvas.defenseMax[index], GameConstants.colorShadeN, GameConstants.colorShadeO, 4, 0);
            by = offsetY + 100;
            Util.drawImageRegion(g, GameCanvas.barImage, 0, 2 * GameCanvas.barImage.getHeight() / 3, GameCanvas.barImage.getWidth(), GameCanvas.barImage.getHeight() / 3, 0, bx, by);
            // The experience bar shows gain toward the next level: goldEarned minus currentValues,
            // over expForLevel.
            drawValueBar(g, bx, by + 15, 94, 4, goldEarned[index] - currentValues[index], GameCanvas.expForLevel(index),
                    GameConstants.colorShadeP, GameConstants.colorShadeQ, 5, 0);
            bx = 102 + offsetX;
            by = 124 + offsetY;
            drawImage(g, GameCanvas.badgeImage, bx, by, 0);
            drawNumber(g, GameCanvas.digitImages[1], GameCanvas.unitStats[index][0] + "", bx + 30, by + 3,
                    countDigits(GameCanvas.unitStats[index][0]), 4);
            drawNumber(g, GameCanvas.digitImages[1], GameCanvas.unitStats[index][GameCanvas.attackStatIndex] + "",
                    bx + 30, by + 17, countDigits(GameCanvas.unitStats[index][GameCanvas.attackStatIndex]), 4);
            drawNumber(g, GameCanvas.digitImages[1], GameCanvas.unitStats[index][GameCanvas.attrIndexB] + "", bx + 30, by + 31,
                    countDigits(GameCanvas.unitStats[index][GameCanvas.attrIndexB]), 4);
            drawImage(g, GameCanvas.roleImage, cursorPos[0], cursorPos[1], 0);
            if (equipMenu2 != null && screenState == 19) {
                equipMenu2.paint(g);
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
    private static int countDigits(long lenth) {
        int n = 0;
        while (lenth > 9L) {
            lenth /= 10L;
            n++;
        }
        return n + 1;
    }

    /**
     * Draws a value bar; {@code sxVal} (0-4) selects the layout of the bar and its numbers.
     */
    final void drawValueBar(Graphics g, int x, int y, int w, int h, long v, long max, int chosenPct, int angle, int flagChar, int sxVal) {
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
        if (sxVal == 0) {
            int curDigits = countDigits(v);
            int maxDigits = countDigits(max);
            // Fill width scales v into the inner w - 1 pixels. The product is computed in long, so
            // large values do not overflow int, but max must be non-zero or the division throws.
            // For w = 94, v = 30 and max = 120, the fill is 23 pixels.
            int curPercent = (int) ((w - 1) * v / max);
            // Digit counts are capped at flagChar so the layout matches drawNumber, which draws at
            // most flagChar cells.
            if (curDigits > flagChar) {
                curDigits = flagChar;
            }
            if (maxDigits > flagChar) {
                maxDigits = flagChar;
            }
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, chosenPct, true);
            // Any non-zero value shows at least one pixel of fill, so a small value never looks
            // empty.
            if (curPercent == 0 && v != 0) {
                curPercent = 1;
            }
            Util.drawBox(g, x + 1, y + 1, curPercent, h - 1, angle, true);
            // Layout 0 draws "cur", a separator cell from digitImages[2], then "max", all
            // right-aligned above the bar. The text starts (curDigits + maxDigits + 1) cells left
            // of the right edge.
            drawNumber(g, GameCanvas.digitImages[1], v + "",
                    x + w - (curDigits + maxDigits + 1) * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(), curDigits, flagChar);
            g.drawImage(GameCanvas.digitImages[2], x + w - (maxDigits + 1) * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(), 20);
            drawNumber(g, GameCanvas.digitImages[1], max + "", x + w - maxDigits * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(),
                    maxDigits, flagChar);
        } else if (sxVal == 1) {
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
            Util.drawBox(g, x + 1, y + 1, width - 1, h - 1, chosenPct, true);
            drawNumber(g, GameCanvas.digitImages[1], v + "", x + width - index * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight() + 2, index, flagChar);
        } else if (sxVal == 2) {
            int curDigits = countDigits(v);
            int maxDigits = countDigits(max);
            int curPercent = (int) ((w - 1) * v / max);
            if (curDigits > flagChar) {
                curDigits = flagChar;
            }
            if (maxDigits > flagChar) {
                maxDigits = flagChar;
            }
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, chosenPct, true);
            if (curPercent == 0 && v != 0) {
                curPercent = 1;
            }
            Util.drawBox(g, x + 1, y + 1, curPercent, h - 1, angle, true);
            // Layout 2 stacks the values as a fraction: the current value sits above a one-pixel
            // black rule, and max sits below it.
            drawNumber(g, GameCanvas.digitImages[1], v + "", x + w - curDigits * GameCanvas.digitImages[2].getWidth() + 1, y - (GameCanvas.digitImages[1].getHeight() << 1) - 3, curDigits, flagChar);
            g.setColor(0);
            g.drawLine(x + w - maxDigits * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight() - 2, x + w,
                    y - GameCanvas.digitImages[1].getHeight() - 2);
            drawNumber(g, GameCanvas.digitImages[1], max + "", x + w - maxDigits * GameCanvas.digitImages[2].getWidth() + 1, y - GameCanvas.digitImages[1].getHeight(), maxDigits, flagChar);
        } else if (sxVal == 3) {
            // Layout 3 draws the bar only, with no numbers.
            int curPercent = (int) ((w - 1) * v / max);
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, chosenPct, true);
            if (curPercent == 0 && v != 0) {
                curPercent = 1;
            }
            Util.drawBox(g, x + 1, y + 1, curPercent, h - 1, angle, true);
        } else if (sxVal == 4) {
            int curDigits = countDigits(v);
            int maxDigits = countDigits(max);
            int curPercent = (int) ((w - 1) * v / max);
            if (curDigits > flagChar) {
                curDigits = flagChar;
            }
            if (maxDigits > flagChar) {
                maxDigits = flagChar;
            }
            Util.drawBox(g, x, y, w, h, 0, true);
            Util.drawBox(g, x + 1, y + 1, w - 1, h - 1, chosenPct, true);
            if (curPercent == 0 && v != 0) {
                curPercent = 1;
            }
            Util.drawBox(g, x + 1, y + 1, curPercent, h - 1, angle, true);
            // Layout 4 is the same as layout 0 but uses the digitImages[0] strip with
            // digitImages[4] as the separator, and has no +1 offset.
            drawNumber(g, GameCanvas.digitImages[0], v + "",
                    x + w - (curDigits + maxDigits + 1) * GameCanvas.digitImages[4].getWidth(), y - GameCanvas.digitImages[0].getHeight(), curDigits, flagChar);
            g.drawImage(GameCanvas.digitImages[4], x + w - (maxDigits + 1) * GameCanvas.digitImages[4].getWidth(), y - GameCanvas.digitImages[0].getHeight(), 20);
            drawNumber(g, GameCanvas.digitImages[0], max + "", x + w - maxDigits * GameCanvas.digitImages[4].getWidth(), y - GameCanvas.digitImages[0].getHeight(),
                    maxDigits, flagChar);
        }
        // Restores the full-screen clip set at entry and changed by drawNumber.
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        }

    /**
     * Draws a number from a strip of ten digit cells; a string longer than {@code flagC}
     * is drawn with the overflow image instead.
     */
    private static void drawNumber(Graphics g, Image image, String str, int x, int y, int flagDigit, int flagC) {
        int length = str.length() < flagC ? str.length() : flagC;
        for (int i = 0; i < length; i++) {
            String ch = str.substring(i, i + 1);
            // Right-aligns within a field of flagDigit cells: with cell width 7, flagDigit 4 and a
            // two-digit string, the first digit lands at x + 14. Callers pass the clamped digit
            // count here, so the field never shifts left of x.
            int drawX = i * (image.getWidth() / 10) + x + (flagDigit - length) * (image.getWidth() / 10);
            int digit = Integer.parseInt(ch);
            if (str.length() > flagC) {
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
}
