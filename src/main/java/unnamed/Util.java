package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import billing.SmsBilling;

/**
 * Static helpers: drawing, streams, strings, the SMS offers table and the SMS send.
 */
final class Util {

    /** TOP | LEFT. */
    static int anchor = 20;

    private Util() {
    }

    static void collectGarbage() {
        System.gc();
    }

    /** Fills the rectangle, or outlines it when fill is false. */
    static void drawBox(Graphics g, int x, int y, int w, int h, int rgb, boolean fill) {
        g.setColor(rgb);
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            // drawRect covers w + 1 by h + 1 pixels, one more each way than fillRect.
            g.drawRect(x, y, w, h);
        }
    }

    /** Draws the w x h region at (sx, sy) of the image, transformed, with its top left at (dx, dy). */
    static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        // A region of no width or height has nothing to draw.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the text one glyph a line, going down from (x, y), outlined like drawOutlinedString. */
    static void drawVerticalText(Graphics g, String text, int x, int y, int outline, int color) {
        for (int i = 0; i < text.length(); i++) {
            // Each glyph is its own string, outlined on its own. Glyphs are fontHeight apart.
            GameCanvas.drawOutlinedString(g, text.substring(i, i + 1), x, y + i * GameCanvas.fontHeight, outline, color);
        }
    }

    static void logException(Exception e) {
        e.printStackTrace();
    }

    static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Stops at end of stream (-1), and also on a read that returns 0 bytes.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The parts between the separators, or null when the separator does not occur. */
    static String[] splitString(String text, char separator) {
        // With no separator the result is null, not a one-element array.
        if (text == null || text.indexOf(separator) < 0) {
            return null;
        }
        // Every separator adds a part: "a,,b" gives "a", "", "b", and "a," gives "a", "".
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            // The last part runs to the end of the text.
            if (end < 0) {
                end = text.length();
            }
            parts[i] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /**
     * The SMS offers table, /sms.txt: one "address=message" line a row. Null when the file is
     * missing, unreadable or holds no row.
     */
    static String[][] readKeyValueTable() {
        try {
            InputStream in = GameCanvas.loadResource("".getClass(), "/sms.txt");
            if (in == null) {
                return null;
            }
            String text = new String(readStream(in), "UTF-8");
            in.close();
            ObjectList rows = new ObjectList(11);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops the '\r' of CRLF line ends.
                String line = text.substring(start, end).trim();
                int split = line.indexOf('=');
                // Lines with no '=', or starting with one, are skipped. Only the first '=' splits,
                // so a value may itself hold '='.
                if (split > 0) {
                    rows.add(new String[] {line.substring(0, split).trim(), line.substring(split + 1).trim()});
                }
                start = end + 1;
            }
            // An empty table is returned as null, not as an empty array.
            if (rows.size == 0) {
                return null;
            }
            String[][] table = new String[rows.size][];
            for (int i = 0; i < rows.size; i++) {
                table[i] = (String[]) rows.get(i);
            }
            return table;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /** Sends one billing SMS and blocks until it is answered; true only when it was paid. */
    static boolean sendSms(String address, String port, String message) {
        return SmsBilling.send(address, port, message);
    }

    /** Whether the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap. */
    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 10, 10) give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
