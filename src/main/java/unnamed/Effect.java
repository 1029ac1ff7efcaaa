package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text wrapped to the box width. Mode 1 shows the lines that fit; mode 2 scrolls
 * the whole text up through the box, speed pixels a tick, and stops once its last line is shown.
 */
final class Effect {

    private final String[] lines;
    private final int width, height, lineHeight, mode, speed;
    private final Font font;
    private int scroll;

    Effect(String text, int width, int height, int lineHeight, int mode, Font font) {
        this(text, width, height, lineHeight, mode, font, 0);
    }

    /**
     * speed matters only in mode 2. The shorter constructor passes 0, and at 0 the text never
     * moves.
     */
    Effect(String text, int width, int height, int lineHeight, int mode, Font font, int speed) {
        this.lines = GameCanvas.wrapText(text, width);
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.mode = mode;
        this.font = font;
        this.speed = speed;
        // Mode 2 starts the text one box height down, just below the box's bottom edge.
        if (mode == 2) {
            scroll = height;
        }
    }

    final void update() {
        // Scrolling stops once the text's bottom, lines x lineHeight + scroll, is within the box:
        // 5 lines of 16 in a box 60 high stop at scroll -20 or below.
        if (mode == 2 && lines.length * lineHeight + scroll > height) {
            scroll -= speed;
        }
    }

    /** Draws the lines from firstLine on, inside the box whose top left is (x, y). */
    final void paint(Graphics g, int x, int y, int firstLine, int color) {
        g.setFont(font);
        g.setColor(color);
        // Lines reaching above the box are still drawn, and the clip cuts them off.
        g.setClip(x, y, width, height);
        for (int i = firstLine; i < lines.length; i++) {
            int lineY = y + scroll + (i - firstLine) * lineHeight;
            if (lineY >= y + height) {
                break;
            }
            g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
        }
        // The clip goes back to the whole screen, not to whatever clip was set before.
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }
}
