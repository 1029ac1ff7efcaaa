package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map read from a map file of the map pack, drawn through a buffer of the view.
 * <p>
 * The map format (big-endian, as DataInputStream reads it): UTF tile image name, short tile
 * width, short tile height, short columns, short rows; then columns x rows bytes each of the
 * ground layer and of the overlay layer (tile indices into the tile image, -1 for none) and of
 * passability (1 passable, 0 blocked); then a short label count and per label a short tile index
 * and a UTF script name, run when the player steps on that tile.
 */
final class TileMap {

    int tileWidth, tileHeight, tileCols, mapWidth, mapHeight;
    /** Set when the buffer must be drawn again. */
    boolean dirty;
    /** 0 draws both layers; any other value leaves out the overlay layer. */
    int displayMode;
    /** Frames of screen shake left. */
    int shakeFrames;

    private int rows;
    private byte[] ground, overlay, passable;
    private Hashtable labels;
    private Image tiles;
    private Image buffer;
    private final int viewWidth, viewHeight;
    private int viewX, viewY;
    private int bufferX = -1, bufferY = -1;

    TileMap(ResourcePack pack, String mapFile, int viewWidth, int viewHeight, boolean buffered) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        reload(pack, mapFile, buffered);
    }

    /** Reads the map file again; a new view buffer is made when newBuffer is set or none exists. */
    final void reload(ResourcePack pack, String mapFile, boolean newBuffer) {
        try {
            // If a read fails, it is logged. The fields read before the failure keep their new
            // values and the rest keep their old ones, and the sizes and buffer below are still
            // set.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.readEntry(mapFile)));
            String tileImage = in.readUTF();
            tileWidth = in.readShort();
            tileHeight = in.readShort();
            tileCols = in.readShort();
            rows = in.readShort();
            // All three layers are tileCols x rows bytes, row by row, so the cell (col, row) is at
            // row * tileCols + col.
            ground = new byte[tileCols * rows];
            overlay = new byte[tileCols * rows];
            passable = new byte[tileCols * rows];
            in.readFully(ground);
            in.readFully(overlay);
            in.readFully(passable);
            labels = new Hashtable();
            for (int n = in.readShort(); n > 0; n--) {
                int tile = in.readShort();
                // If a tile index is repeated, the last script name read is kept.
                labels.put(new Integer(tile), in.readUTF());
            }
            in.close();
            // The tile image comes from the pack when the pack holds it, else from
            // GameCanvas.getImage.
            tiles = pack.contains(tileImage) ? pack.loadImage(tileImage) : GameCanvas.getImage(tileImage);
        } catch (IOException e) {
            Util.logException(e);
        }
        mapWidth = tileCols * tileWidth;
        mapHeight = rows * tileHeight;
        displayMode = 0;
        shakeFrames = 0;
        // The buffer is view-sized, so it can be kept across a reload of a map of another size.
        if (newBuffer || buffer == null) {
            buffer = Image.createImage(viewWidth, viewHeight);
        }
        // Makes the next paint redraw the buffer.
        dirty = true;
    }

    /** The script name labelling the tile, without its leading '/', or null. */
    final String labelFor(int tileIndex) {
        return (String) labels.get(new Integer(tileIndex));
    }

    final boolean isPassableAt(int col, int row) {
        // Any cell outside the map counts as blocked.
        return col >= 0 && row >= 0 && col < tileCols && row < rows && passable[row * tileCols + col] != 0;
    }

    final boolean isPassableAtPixel(int x, int y) {
        // Negative pixels are checked here because integer division rounds toward zero: x = -5
        // with 16-pixel tiles would give column 0.
        return x >= 0 && y >= 0 && isPassableAt(x / tileWidth, y / tileHeight);
    }

    /** The map pixel shown at the top left of the view. */
    final void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    final void paint(Graphics g, int x, int y) {
        // Only the ground layer is buffered; paintOverlay draws the overlay straight to the
        // screen. The buffer is redrawn only when dirty or when the view has moved, so a colour
        // laid on by fillBuffer lasts until then.
        if (dirty || bufferX != viewX || bufferY != viewY) {
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, viewWidth, viewHeight);
            drawLayer(bg, ground);
            bufferX = viewX;
            bufferY = viewY;
            dirty = false;
        }
        // A shake moves the map 2 pixels right on even frames and 2 left on odd ones, never
        // vertically.
        int shake = shakeFrames > 0 ? (shakeFrames % 2 == 0 ? 2 : -2) : 0;
        g.drawImage(buffer, x + shake, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The layer drawn over the actors. */
    final void paintOverlay(Graphics g, int x, int y) {
        if (displayMode == 0) {
            // The translation puts drawLayer's view-relative positions at (x, y) and is undone
            // after drawing.
            g.translate(x, y);
            drawLayer(g, overlay);
            g.translate(-x, -y);
        }
    }

    /** Lays the colour, with its alpha, over the view buffer, until the map is next redrawn. */
    final void fillBuffer(int argb) {
        // The colour goes through an RGB image with alpha because Graphics.setColor ignores the
        // alpha byte, so fillRect could not blend it.
        int[] pixels = new int[viewWidth * viewHeight];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        buffer.getGraphics().drawImage(Image.createRGBImage(pixels, viewWidth, viewHeight, true), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLayer(Graphics g, byte[] layer) {
        // Tiles are numbered row by row across the tile image: a 128-pixel-wide image of 16-pixel
        // tiles holds 8 a row, so tile 10 is at (32, 16).
        int tileColsInImage = tiles.getWidth() / tileWidth;
        // A negative view offset starts at column or row 0.
        int firstCol = viewX > 0 ? viewX / tileWidth : 0;
        int firstRow = viewY > 0 ? viewY / tileHeight : 0;
        // Stops at the last row or when a row starts below the view: with 16-pixel tiles, viewY 40
        // and a view 100 high, rows 2 to 8 are drawn, row 2 at y -8.
        for (int row = firstRow; row < rows && row * tileHeight - viewY < viewHeight; row++) {
            for (int col = firstCol; col < tileCols && col * tileWidth - viewX < viewWidth; col++) {
                int tile = layer[row * tileCols + col];
                // Negative entries mark empty cells.
                if (tile >= 0) {
                    Util.drawImageRegion(g, tiles, tile % tileColsInImage * tileWidth, tile / tileColsInImage * tileHeight,
                            tileWidth, tileHeight, 0, col * tileWidth - viewX, row * tileHeight - viewY);
                }
            }
        }
    }
}
