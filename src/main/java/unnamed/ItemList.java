/*
 * Draws and drives a scrolling menu of cells laid out in rows and columns, each cell showing an
 * icon cut from a sprite sheet, a text label, or both. The constructors size the grid and cells,
 * then reset() allocates the per-cell box tables. paint() animates the panel opening over five
 * frames, then draws only the window of cells starting at topRow and leftCol, recording where each
 * cell and scroll arrow landed. handleKey() moves the selection and scroll window and reports
 * through GameCanvas.handleCommand, while handlePointer() turns taps on the recorded boxes into
 * queued key commands. The static focusedList decides which list shows its selection highlight.
 */
package unnamed;

import com.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {

    public String[] items;
    public Image iconSheet;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean flatText = false;
    /**
     * Number of selectable cells, taken from the icon id count when ids are given, otherwise from
     * the label count.
     */
    public int count;
    public int originX;
    public int originY;
    /**
     * Visible rows in the window, not total rows; pageCount holds the total.
     */
    public int rows;
    public int cellWidth;
    public int cellHeight;
    /**
     * Cells per row; a cell's item index is row * columns + column.
     */
    private int columns;
    int iconCols;
    /**
     * Frames since reset, capped at 10; values up to 5 mean the panel is still opening, and
     * handleKey ignores input until it passes 5.
     */
    private int animTick;
    private int scrollOffset = 0;
    private int textColor = GameConstants.colorWhite;
    private int selected = -1;
    /**
     * First total row shown, the vertical scroll position.
     */
    private int topRow;
    /**
     * First column shown; handleKey only moves it in single-row strips.
     */
    private int leftCol;
    /**
     * Total rows needed for count cells, rounded up: 10 cells in 4 columns give 3.
     */
    private int pageCount;
    private int iconRows;
    /**
     * Per-icon screen positions filled by setOffsets and used to place icons and checkable hit
     * boxes outside the cell-drawn screen states.
     */
    private int[][] offsets = new int[5][2];
    boolean showMoreBelow = false;
    boolean readOnly = false;
    boolean checkable;
    boolean active = true;
    private boolean dirty = false;
    byte[] iconIndex;
    private byte lastKey = -2;
    /**
     * Set only by the strip constructor; switches to labels drawn top to bottom in a single row
     * with gaps between cells.
     */
    private boolean horizontal = false;
    public static int blinkTick = 0;
    /**
     * Extra width and height added around the cell block for the panel frame, half on each side.
     */
    private int pad = 40;
    /**
     * Screen rectangles (x, y, width, height) recorded by the last paint, indexed by visible row
     * and column rather than item index; handlePointer tests taps against them, so before the
     * first paint every box has zero size.
     */
    private int[][][] hitBoxes = null;
    private int[][][] itemBoxes = null;
    /**
     * Arrow rectangles: slot 0 left, 1 right, 2 up, 3 down, matching the commands handlePointer
     * queues for each slot.
     */
    private int[][]  arrowBoxes = null;
    /**
     * The list that shows the selection highlight; the text-list constructors and focus() set it,
     * so the most recent such list wins.
     */
    private static ItemList focusedList;
    /**
     * Pixels between rows, and between cells in horizontal strips; paint sets it to 0 for
     * read-only lists.
     */
    int gap = 5;

    /**
     * Icon grid: items is still null when setLayout runs, so the cell width comes out as 2 and
     * only cellHeight follows the font; the sheet is cut as 8 columns by 15 rows.
     */
    public ItemList(Image img, byte[] ids, int sheetColumns, int sheetRows, int x, int y, int rows, int cols) {
        iconSheet = img;
        // Copies the ids so later changes to the caller's array do not alter drawing.
        iconIndex = new byte[ids.length];
        for (int i = 0; i < ids.length; i++) iconIndex[i] = ids[i];
        iconCols = 8;
        iconRows = 15;
        setLayout(ids.length, x, y, rows, cols);
        reset();
    }

    /**
     * Single-column text list. cellWidth is raised to at least minWidth, and this list takes focus
     * at once.
     */
    public ItemList(String[] names, int x, int y, int rows, int cols, int minWidth, byte unused) {
        items = names;
        // A null label array gives an empty list, for which getSelected returns -1.
        int length = (names == null) ? 0 : names.length;
        setLayout(length, x, y, rows, 1);
        if (cellWidth < minWidth) cellWidth = minWidth;
        reset();
        ItemList.focusedList = this;
    }

    /**
     * Label list with an icon per row: the layout is three visible rows in one column, count comes
     * from ids, and names is set before setLayout so the label widths decide cellWidth.
     */
    public ItemList(String[] names, Image img, byte[] ids, int sheetColumns, int sheetRows, int x, int y, int rows, int cols, int minWidth) {
        items = names;
        iconSheet = img;
        iconIndex = new byte[ids.length];
        for (int i = 0; i < ids.length; i++) iconIndex[i] = ids[i];
        iconCols = 8;
        iconRows = 15;
        setLayout(ids.length, x, y, 3, 1);
        if (cellWidth < minWidth) cellWidth = minWidth;
        // Rows shorter than 15 pixels are raised to 19.
        if (cellHeight < 15) cellHeight = 19;
        reset();
        ItemList.focusedList = this;
    }

    /**
     * Horizontal strip: one row of cols visible cells whose labels run top to bottom, one
     * character per font height, placed at y = 130.
     */
    public ItemList(String[] names, int x, int y, int rows, int cols, int maxLen) {
        items = names;
        horizontal = true;
        originX = x;
        originY = 130;
        this.rows = 1;
        columns = cols;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Cell height fits the longest label stacked one character per line: 4 characters
                // with a font height of 12 give 48, then plus 2.
                int h = GameCanvas.fontHeight * items[i].length();
                if (h > cellHeight) cellHeight = h;
            }
        }
        cellHeight += 2;
        // At least 30 pixels tall even for short labels.
        if (cellHeight < 30) cellHeight = 30;
        cellWidth = GameCanvas.lineHeight + 2;
        count = (names == null) ? 0 : names.length;
        // Page count is count over columns rounded up, as in setLayout.
        pageCount = count / columns;
        if (pageCount * columns < count) pageCount++;
        reset();
    }

    /**
     * Shared sizing: cell width is the widest label plus 2, cell height the font height plus 2,
     * and pageCount is count divided by columns rounded up, so 7 items in 3 columns give 3 rows.
     */
    private void setLayout(int total, int x, int y, int rows, int cols) {
        originX = x;
        originY = y;
        this.rows = rows;
        this.columns = cols;
        cellWidth = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                int w = GameCanvas.font.stringWidth(items[i]);
                if (w > cellWidth) cellWidth = GameCanvas.font.stringWidth(items[i]);
            }
        }
        cellWidth += 2;
        cellHeight = GameCanvas.fontHeight + 2;
        count = total;
        pageCount = count / columns;
        if (pageCount * columns < count) pageCount++;
    }

    /**
     * Returns the list to its first frame and first item and allocates fresh box tables sized to
     * the current rows and columns; must run after any change to rows or columns, since paint and
     * handlePointer index these tables by visible row and column.
     */
    public final void reset() {
        animTick = 0;
        leftCol = 0;
        topRow = 0;
        selected = 0;
        itemBoxes = null;
        itemBoxes = new int[rows][columns][4];
        hitBoxes = new int[rows][columns][4];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++) {
                itemBoxes[i][j][0] = 0;
                itemBoxes[i][j][1] = 0;
                itemBoxes[i][j][2] = 0;
                itemBoxes[i][j][3] = 0;
                hitBoxes[i][j][0] = 0;
                hitBoxes[i][j][1] = 0;
                hitBoxes[i][j][2] = 0;
                hitBoxes[i][j][3] = 0;
            }
        arrowBoxes = null;
        arrowBoxes = new int[4][4];
        for (int i = 0; i < 4; i++) {
            arrowBoxes[i][0] = 0;
            arrowBoxes[i][1] = 0;
            arrowBoxes[i][2] = 0;
            arrowBoxes[i][3] = 0;
        }
    }

    /**
     * Reports to the game canvas with this list as source; handleKey sends type 0 for an action
     * key and type 1 after each direction key.
     */
    private void fireEvent(int type, int index) {
        GameMidlet.gameCanvas.handleCommand(this, type, index);
    }

    public final void focus() {
        ItemList.focusedList = this;
    }

    /**
     * Places each icon at the shared base point off plus its own entry in arr; arr needs a row per
     * icon id, and offsets has five rows.
     */
    public final void setOffsets(int[][] arr, int[] off) {
        for (int i = 0; i < iconIndex.length; i++) {
            for (int j = 0; j < 2; j++) {
                offsets[i][j] = off[j] + arr[i][j];
            }
        }
    }

    /**
     * Shift binds looser than minus, so the whole free width is halved: screen 240 with 3 cells of
     * 30 plus gap 5 gives (240 - 105) >> 1 = 67.
     */
    public final void centerHorizontally() {
        if (horizontal) {
            originX = GameConstants.screenWidth - (cellWidth + gap) * columns >> 1;
        } else {
            originX = GameCanvas.offsetX + (GameCanvas.panelWidth - cellWidth * columns >> 1);
        }
    }

    /**
     * Centres the visible block, cellHeight * rows without gaps, inside the canvas panel.
     */
    public final void centerVertically() {
        originY = GameCanvas.offsetY + (GameCanvas.panelHeight - getBlockHeight() >> 1);
    }

    public final int getBlockHeight() {
        return cellHeight * rows;
    }

    /**
     * Draws the panel and then the visible window of cells; as a side effect it records the cell,
     * hit and arrow rectangles that handlePointer relies on.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.isChecksum3Bad()) return;
        animTick++;
        // Hidden or read-only lists skip the opening animation by jumping straight to 10.
        if (!visible || readOnly || animTick >= 10) animTick = 10;
        // Inactive lists still advance the animation counter but draw nothing.
        if (!active) return;
        if (readOnly) gap = 0;
        if (visible) {
            boolean strongBorder = false;
            if (readOnly || horizontal) strongBorder = true;
            // Panel size is the cell block plus pad; horizontal strips add gaps between columns,
            // other lists add gaps between rows.
            int w = cellWidth * columns + pad;
            if (horizontal) w = (cellWidth + gap) * columns - gap + pad;
            int h = (cellHeight + gap) * rows - gap + pad;
            if (horizontal) h = cellHeight * rows + pad;
            // The opening panel grows by fifths and stays vertically centred: h = 100 at tick 2 is
            // drawn 40 high, starting 30 below its full top.
            if (animTick <= 5) {
                // panel is still opening, items are not drawn yet
                GameCanvas.drawPanel(g, originX - (pad >> 1), originY - (pad >> 1) + (h - h * animTick / 5 >> 1), w, h * animTick / 5, strongBorder);
                return;
            } else {
                // The fully open panel is clamped to the left screen edge and to the screen width.
                GameCanvas.drawPanel(g, originX - (pad >> 1) < 0 ? 0 : originX - (pad >> 1), originY - (pad >> 1), w > GameConstants.screenWidth ? GameConstants.screenWidth : w, h, strongBorder);
            }
        }
        // An arrow not drawn this frame takes no taps.
        for (int i = 0; i < 4; i++) arrowBoxes[i][2] = 0;
        // Walks only the visible window; r and c are total row and column, while r - topRow and c
        // - leftCol index the box tables.
        for (int r = topRow; r < topRow + rows; r++) {
            for (int c = leftCol; c < columns + leftCol; c++) {
                int drawX = horizontal ? originX + (cellWidth + gap) * (c - leftCol) : originX + cellWidth * (c - leftCol);
                int drawY = originY + (cellHeight + gap) * (r - topRow);
                if (horizontal) drawY = originY + cellHeight * (r - topRow);
                int iconY = originY + cellHeight * (r - topRow);
                // Item index in row-major order; cells past the end are skipped by the length
                // checks below.
                int idx = r * columns + c;
                if (iconSheet != null && idx < iconIndex.length) {
                    // Icon-only grids mark the selection with two nested frames, only on the
                    // focused list.
                    if (selected == idx && ItemList.focusedList == this && !checkable && items == null) {
                        g.setColor(GameConstants.colorWhite);
                        g.drawRect(drawX - 1, iconY - 1, 16, 16);
                        g.setColor(992292);
                        g.drawRect(drawX - 3, iconY - 3, 19, 19);
                    }
                    if (iconSheet != null) {
                        // Checkable lists put the tap target and a blinking marker at the icon's
                        // offsets position; the marker is hidden while (blinkTick >> 1) % 3 is 0,
                        // two of every six ticks.
                        if (checkable) {
                            hitBoxes[r - topRow][c - leftCol][0] = offsets[idx][0] - 3;
                            hitBoxes[r - topRow][c - leftCol][1] = offsets[idx][1] - 3;
                            hitBoxes[r - topRow][c - leftCol][2] = GameCanvas.armfImage.getWidth();
                            hitBoxes[r - topRow][c - leftCol][3] = GameCanvas.armfImage.getHeight();
                            if (selected == idx && (blinkTick >> 1) % 3 != 0) {
                                g.drawImage(GameCanvas.armfImage, offsets[selected][0] - 3, offsets[selected][1] - 3, 20);
                            }
                        }
                        int ix = 0;
                        int iy = 0;
                        // Size of one sheet cell, the sheet being split into iconCols by iconRows
                        // equal cells.
                        int iw = iconSheet.getWidth() / iconCols;
                        int ih = iconSheet.getHeight() / iconRows;
                        // Outside these screen states icons are centred in a 24-pixel slot at
                        // their offsets position; in the listed states they are drawn inside the
                        // grid cell itself.
                        if (GameCanvas.screenState != 22 && GameCanvas.screenState != 21 && GameCanvas.screenState != 10 && GameCanvas.screenState != 120
                                && GameCanvas.screenState != 112 && GameCanvas.screenState != 111) {
                            // A negative icon id draws nothing and leaves no position.
                            if (iconIndex[idx] >= 0) {
                                ix = offsets[idx][0] + (24 - iw - 1) / 2 + 1;
                                iy = offsets[idx][1] + (24 - ih) / 2 + 1;
                            }
                        } else {
                            int inset = 0;
                            if (iconIndex[idx] >= 0) {
                                // The tap target is a square of cell height at the cell's top-left
                                // corner.
                                hitBoxes[r - topRow][c - leftCol][0] = drawX;
                                hitBoxes[r - topRow][c - leftCol][1] = drawY;
                                hitBoxes[r - topRow][c - leftCol][2] = cellHeight;
                                hitBoxes[r - topRow][c - leftCol][3] = cellHeight;
                                // Labelled, editable lists get a filled square slot behind the
                                // icon, coloured by selection, and the icon moves 3 pixels inward.
                                if (!readOnly && items != null) {
                                    if (selected == idx && ItemList.focusedList == this) g.setColor(GameConstants.colorSlotSelected);
                                    else g.setColor(GameConstants.colorSlot);
                                    g.fillRect(drawX, drawY, cellHeight, cellHeight);
                                    g.setColor(0);
                                    g.drawRect(drawX - 1, drawY - 1, cellHeight + 1, cellHeight + 1);
                                    inset = 3;
                                    iconY = drawY + 3;
                                }
                                ix = drawX + inset;
                                iy = iconY;
                            }
                        }
                        if (iconIndex[idx] >= 0) {
                            // Cuts the icon from the sheet: id 19 with 8 columns takes column 19 %
                            // 8 = 3 and row 19 / 8 = 2; it is drawn one pixel up and left of ix,
                            // iy.
                            Util.drawImageRegion(g, iconSheet, iconIndex[idx] % iconCols * iw, iconIndex[idx] / iconCols * ih, iw, ih, 0, ix - 1, iy - 1);
                        }
                    }
                }
                if (items != null) {
                    int offsetX = 0;
                    g.setColor(0);
                    // Selection frame around the label, only when the list accepts input and has
                    // focus.
                    if (enabled && selected == idx && ItemList.focusedList == this) {
                        g.setColor(GameConstants.colorWhite);
                        g.drawRect(drawX - 2, drawY - 2, cellWidth + 3, cellHeight + 3);
                        g.setColor(3035232);
                        g.drawRect(drawX - 3, drawY - 3, cellWidth + 5, cellHeight + 5);
                    }
                    if (iconSheet != null) {
                        // Labels start after one icon width plus 11 pixels when an icon sheet is
                        // present.
                        offsetX += iconSheet.getWidth() / iconCols + 5 + 6;
                    }
                    // The window may run past the last label; such cells get no label or box.
                    if (idx < items.length) {
                        if (!readOnly) {
                            if (selected == idx && ItemList.focusedList == this) g.setColor(GameConstants.colorSlotSelected);
                            else g.setColor(GameConstants.colorSlot);
                            // The label box is saved for hit-testing; read-only lists never set
                            // it, so their labels take no taps through itemBoxes.
                            itemBoxes[r - topRow][c - leftCol][0] = drawX - 1 + offsetX;
                            itemBoxes[r - topRow][c - leftCol][1] = drawY - 1;
                            itemBoxes[r - topRow][c - leftCol][2] = cellWidth + 1 - offsetX;
                            itemBoxes[r - topRow][c - leftCol][3] = cellHeight + 1;
                            g.drawRect(itemBoxes[r - topRow][c - leftCol][0], itemBoxes[r - topRow][c - leftCol][1], itemBoxes[r - topRow][c - leftCol][2],
                                    itemBoxes[r - topRow][c - leftCol][3]);
                            g.fillRect(itemBoxes[r - topRow][c - leftCol][0] + 1, itemBoxes[r - topRow][c - leftCol][1] + 1, itemBoxes[r - topRow][c - leftCol][2] - 1,
                                    itemBoxes[r - topRow][c - leftCol][3] - 1);
                        }
                        g.setFont(GameCanvas.font);
                        if (horizontal) {
                            Util.drawVerticalText(g, items[idx], drawX + offsetX + (cellWidth - GameCanvas.lineHeight - offsetX >> 1),
                                    drawY + (cellHeight - GameCanvas.fontHeight * items[idx].length() >> 1), scrollOffset, textColor);
                        } else {
                            // flatText left-aligns the label 5 pixels in; otherwise it is centred
                            // in the space right of the icon.
                            if (flatText) {
                                GameCanvas.drawOutlinedString(g, items[idx], drawX + offsetX + 5, drawY + (cellHeight - GameCanvas.fontHeight >> 1), scrollOffset, textColor);
                            } else {
                                GameCanvas.drawOutlinedString(g, items[idx], drawX + offsetX + (cellWidth - GameCanvas.font.stringWidth(items[idx]) - offsetX >> 1) - 1,
                                        drawY + (cellHeight - GameCanvas.fontHeight >> 1), scrollOffset, textColor);
                            }
                        }
                        // scrollOffset applies to one label only and is cleared once it is drawn.
                        scrollOffset = 0;
                        // draw arrows where appropriate
                        if (topRow > 0 && r == topRow && rows > 1) {
                            // Up arrow above the first visible row when rows are hidden above; it
                            // is the down image drawn with transform 1, bobbing upward with
                            // blinkTick.
                            arrowBoxes[2][0] = drawX - (GameCanvas.arrowDownImage.getWidth() >> 1) + (cellWidth >> 1);
                            arrowBoxes[2][1] = drawY + cellHeight - 31;
                            arrowBoxes[2][2] = GameCanvas.arrowDownImage.getWidth();
                            arrowBoxes[2][3] = GameCanvas.arrowDownImage.getHeight();
                            Util.drawImageRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 1, arrowBoxes[2][0], arrowBoxes[2][1] - (blinkTick >> 1) % 3);
                        }
                        // Down arrow below the last visible row; the test compares against the
                        // label count, which equals the row count in single-column lists.
                        if (topRow + rows < items.length && r == topRow + rows - 1 && rows > 1) {
                            arrowBoxes[3][0] = drawX + (cellWidth >> 1) - (GameCanvas.arrowDownImage.getWidth() >> 1);
                            arrowBoxes[3][1] = drawY + cellHeight - 1;
                            arrowBoxes[3][2] = GameCanvas.arrowDownImage.getWidth();
                            arrowBoxes[3][3] = GameCanvas.arrowDownImage.getHeight();
                            // (blinkTick >> 1) % 3 gives the bounce 0, 0, 1, 1, 2, 2 as blinkTick
                            // counts from 0 to 5.
                            g.drawImage(GameCanvas.arrowDownImage, arrowBoxes[3][0], arrowBoxes[3][1] + (blinkTick >> 1) % 3, 20);
                        }
                        if (leftCol > 0 && c == leftCol && columns > 1) {
                            // Left arrow before the first visible column once the strip has
                            // scrolled right.
                            arrowBoxes[0][0] = drawX - GameCanvas.arrowDownImage.getHeight();
                            arrowBoxes[0][1] = drawY + (cellHeight - GameCanvas.arrowDownImage.getWidth() >> 1);
                            arrowBoxes[0][2] = GameCanvas.arrowDownImage.getWidth();
                            arrowBoxes[0][3] = GameCanvas.arrowDownImage.getHeight();
                            Util.drawImageRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 5, arrowBoxes[0][0] - (blinkTick >> 1) % 3, arrowBoxes[0][1]);
                        }
                        if (c == leftCol + columns - 1 && columns > 1 && rows == 1 && leftCol < count - columns) {
                            // Right arrow only for single-row strips with items beyond the last
                            // visible column: count 6 with 4 columns shows it while leftCol is
                            // below 2.
                            arrowBoxes[1][0] = drawX + cellWidth;
                            arrowBoxes[1][1] = drawY + (cellHeight - GameCanvas.arrowDownImage.getWidth() >> 1);
                            arrowBoxes[1][2] = GameCanvas.arrowDownImage.getWidth();
                            arrowBoxes[1][3] = GameCanvas.arrowDownImage.getHeight();
                            Util.drawImageRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 6, arrowBoxes[1][0] + (blinkTick >> 1) % 3, arrowBoxes[1][1]);
                        }
                    }
                }
            }
        }
        if (showMoreBelow) {
            // Optional hint arrow centred across the screen just below the block.
            g.drawImage(GameCanvas.arrowDownImage, GameConstants.screenWidth - GameCanvas.arrowDownImage.getWidth() >> 1, originY + getBlockHeight() - 1 + (blinkTick >> 1) % 3, 20);
        }
        // Leaves the full screen as the clip for whatever draws next.
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * -1 for an empty list or a selection past the end, otherwise the selected index.
     */
    public final int getSelected() {
        if (count <= 0 || selected >= count) return -1;
        return selected;
    }

    public final void handleKey(int key) {
        // Keys are ignored while disabled or while the panel is still opening, the first five
        // frames after reset.
        if (!enabled || animTick <= 5) return;
        if (GameCanvas.isActionKey(key) && (getSelected() >= 0 && getSelected() < count) && getSelected() != lastKey) {
            // An action key reports event 0 for the current item before any movement.
            fireEvent(0, getSelected());
        }
        switch (key) {
            case 52:
            case 100002:
                // Step back one item; nothing moves in single-column lists, yet event 1 is still
                // sent below.
                if (columns > 1) {
                    if (selected >= 1) {
                        selected--;
                        if (rows == 1 && columns > 1) {
                            // Strip: scrolls left one column, only once the selection is within
                            // the first count - columns items.
                            if (leftCol > 0 && selected < count - columns) leftCol--;
                        } else if ((selected % columns == columns - 1) && pageCount > rows && (selected / columns - topRow <= rows / 2) && topRow > 0) {
                            // Grid: scrolls up when stepping back wraps to the previous row's last
                            // column while in the top half of the window.
                            topRow--;
                        }
                    } else {
                        // Wraps from the first item to the last and scrolls to show it: count 10,
                        // columns 4, rows 2 gives pageCount 3 and topRow 1.
                        selected = count - 1;
                        if (rows == 1 && columns > 1) leftCol = count - columns;
                        else {
                            if (pageCount > rows) topRow = pageCount - rows; else topRow = 0;
                        }
                    }
                }
                // Sent even when nothing moved.
                fireEvent(1, getSelected());
                break;
            case 54:
            case 100003:
                if (columns > 1) {
                    if (selected < count - 1) {
                        selected++;
                        if (rows == 1 && columns > 1) {
                            // Strip: rows is 1, so selected / rows is the selection; moving from 2
                            // to 3 with leftCol 0 and 3 columns scrolls leftCol to 1.
                            if (selected / rows - leftCol >= columns) leftCol++;
                        } else if ((pageCount - topRow) > rows && (selected / columns - topRow >= rows / 2)) {
                            // Grid: scrolls down while rows remain below the window and the
                            // selection has reached the window's middle row.
                            topRow++;
                        }
                    } else {
                        // Past the last item the selection and both scroll positions wrap to the
                        // start.
                        selected = 0;
                        topRow = 0;
                        leftCol = 0;
                    }
                }
                fireEvent(1, getSelected());
                break;
            case 50:
            case 100000:
                // Vertical moves need more than one total row.
                if (pageCount > 1) {
                    // Scrolls up when the selection is in the window's top row.
                    if (topRow > 0 && selected / columns - topRow <= 0) topRow--;
                    if (selected >= columns) {
                        selected -= columns;
                    } else {
                        // From the first row, wraps to the same column of the last row, or to the
                        // last item if that row is shorter: count 10, columns 4 gives lastCol 1,
                        // so column 3 goes to 9 and column 0 to 8.
                        int col = selected % columns;
                        int lastCol = (count - 1) % columns;
                        if (col >= lastCol) selected = count - 1; else selected = count - 1 + col - lastCol;
                        // The window jumps to the bottom rows, or to the top when every row fits.
                        if (rows > pageCount) topRow = 0; else topRow = pageCount - rows;
                    }
                }
                fireEvent(1, getSelected());
                break;
            case 56:
            case 100001:
                if (pageCount > 1) {
                    // Scrolls down when rows remain below and the selection is in the window's
                    // bottom row.
                    if ((pageCount - topRow) > rows && selected / columns - topRow >= rows - 1) topRow++;
                    selected += columns;
                    // Past the end wraps to the same column of the first row: count 10, columns 4,
                    // selected 7 gives 11, then 11 % 4 = 3.
                    if (selected > count - 1) {
                        topRow = 0;
                        selected = selected % columns;
                    }
                }
                fireEvent(1, getSelected());
                break;
        }
    }

    /**
     * Hit-tests a tap against the rectangles saved by the last paint and answers with queued key
     * commands, so taps reuse handleKey's movement and events; returns whether anything was hit.
     */
    public final boolean handlePointer(int px, int py, GameCanvas gc) {
        int i;
        // An arrow not drawn in the last paint has no width, so it takes no tap.
        for (i = 0; i < 4 && !GameCanvas.isPointInRect(px, py, arrowBoxes[i][0], arrowBoxes[i][1], arrowBoxes[i][2], arrowBoxes[i][3]); i++);
        // Arrow slots 0 to 3 become the same commands as the matching direction keys.
        if (i < 4) {
            switch (i) {
                case 0: i = 100002; break;
                case 1: i = 100003; break;
                case 2: i = 100000; break;
                default: i = 100001;
            }
            gc.queueCommand(i);
            return true;
        }
        int upKey = 100000;
        int downKey = 100001;
        // Strips, checkable grids and screen state 120 step with the back/forward commands, other
        // lists with the up/down ones.
        if (horizontal || checkable || GameCanvas.screenState == 120) {
            upKey = 100002;
            downKey = 100003;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int index = 0;
                if (GameCanvas.isPointInRect(px, py, itemBoxes[r][c][0], itemBoxes[r][c][1], itemBoxes[r][c][2], itemBoxes[r][c][3]) ||
                    GameCanvas.isPointInRect(px, py, hitBoxes[r][c][0], hitBoxes[r][c][1], hitBoxes[r][c][2], hitBoxes[r][c][3])) {
                    // The box position maps back to an item: plain lists add topRow, checkable
                    // grids use row-major order, strips add leftCol.
                    if (!horizontal && !checkable && GameCanvas.screenState != 120) index = topRow + r;
                    else if (!horizontal && GameCanvas.screenState != 120) index = r * columns + c;
                    else index = leftCol + c;
                    // Tapping the item already selected queues command 100004 instead of moving.
                    if (selected == index) {
                        gc.queueCommand(100004);
                        return true;
                    }
                    // Otherwise the selection is set one step short of the target and a single
                    // step command is queued, so handleKey lands on it and fires its event:
                    // selected 5 and a tap on 2 sets 3, then steps back to 2.
                    if (selected > index) {
                        selected = index + 1;
                        gc.queueCommand(upKey);
                    } else {
                        selected = index - 1;
                        gc.queueCommand(downKey);
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
