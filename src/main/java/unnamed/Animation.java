package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation read from a .a file: frames cut from the sprite's images, and sequences of
 * frames, one per action or unit state.
 * <p>
 * The .a format (big-endian, as DataInputStream reads it): short width, short height (the
 * sprite's box); byte frame count, then per frame byte image index, short x, y, w, h (the region
 * of that image), short dx (drawn at x + dx) and short offsetY (drawn at y - offsetY); byte
 * sequence count, then per sequence a boolean loop, a byte length and that many frame indices.
 */
final class Animation {

    /** One frame: a region of one of the images, placed relative to the sprite's position. */
    static final class Frame {
        int image, x, y, w, h, dx;
        /** How far the frame reaches above the sprite's y. */
        int offsetY;
    }

    /** One action: its frames in order; a sequence that does not loop stops on its last frame. */
    static final class Sequence {
        byte[] frames;
        boolean loop;
    }

    int width, height;
    Frame[] frames;
    Sequence[] sequences;
    /** The frame index that advance computed. */
    byte currentFrame;
    private String[] imageNames;
    private Image[] images;

    /**
     * Returns null, after printing the path, when the resource cannot be read or parsed, so
     * callers must check for it.
     */
    static Animation load(String path, String[] imageNames) {
        try {
            InputStream in = GameCanvas.loadResource("".getClass(), path);
            byte[] data = Util.readStream(in);
            in.close();
            return parse(data, imageNames);
        } catch (Exception e) {
            System.out.println(path + " 不存在");
            return null;
        }
    }

    /**
     * Returns null when the data ends early, since readShort and readFully then throw
     * EOFException. Counts are single signed bytes, so one file holds at most 127 frames and 127
     * sequences.
     */
    static Animation parse(byte[] data, String[] imageNames) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Animation anim = new Animation();
            anim.width = in.readShort();
            anim.height = in.readShort();
            anim.frames = new Frame[in.readByte()];
            for (int i = 0; i < anim.frames.length; i++) {
                Frame f = new Frame();
                f.image = in.readByte();
                f.x = in.readShort();
                f.y = in.readShort();
                f.w = in.readShort();
                f.h = in.readShort();
                f.dx = in.readShort();
                f.offsetY = in.readShort();
                anim.frames[i] = f;
            }
            anim.sequences = new Sequence[in.readByte()];
            for (int i = 0; i < anim.sequences.length; i++) {
                Sequence s = new Sequence();
                s.loop = in.readBoolean();
                // A sequence's entries are indices into frames, one byte each.
                s.frames = new byte[in.readByte()];
                in.readFully(s.frames);
                anim.sequences[i] = s;
            }
            in.close();
            // The names must be set before loadImages, which reads them.
            anim.imageNames = imageNames;
            anim.loadImages();
            return anim;
        } catch (IOException e) {
            Util.logException(e);
            return null;
        }
    }

    /** Images come from the default pack when it holds them, else from the map pack or the jar. */
    private void loadImages() {
        images = new Image[imageNames.length];
        for (int i = 0; i < images.length; i++) {
            if (ScriptRunner.defaultPack != null && ScriptRunner.defaultPack.contains(imageNames[i])) {
                images[i] = ScriptRunner.defaultPack.loadImage(imageNames[i]);
            } else {
                images[i] = GameCanvas.getImage(imageNames[i]);
            }
        }
    }

    /**
     * Computes the frame after the given one in sequence seq into currentFrame. A looping sequence
     * wraps to 0; one that does not loop stays on its last frame and then returns true.
     */
    final boolean advance(int seq, int frame) {
        // frame is a position within the sequence, not an index into frames, and so is
        // currentFrame; the frame to draw is s.frames[currentFrame].
        Sequence s = sequences[seq];
        // With three frames, frame 1 gives 2. Frame 2 gives 0 when looping; otherwise it stays 2
        // and the call returns true.
        if (frame + 1 < s.frames.length) {
            currentFrame = (byte) (frame + 1);
            return false;
        }
        if (s.loop) {
            currentFrame = 0;
            return false;
        }
        currentFrame = (byte) (s.frames.length - 1);
        return true;
    }

    /** Draws frame frameId for a sprite at (x, y); images dropped by release are read again. */
    final void draw(Graphics g, int frameId, int x, int y) {
        // Images dropped by release are loaded again here, on the first draw after it.
        if (images == null) {
            loadImages();
        }
        Frame f = frames[frameId];
        // The region is drawn at x + dx and y - offsetY: x 100, y 50, dx -8 and offsetY 40 give
        // (92, 10).
        Util.drawImageRegion(g, images[f.image], f.x, f.y, f.w, f.h, 0, x + f.dx, y - f.offsetY);
    }

    /**
     * Drops the images only. Frames, sequences and names stay, so draw can load the images again.
     */
    final void release() {
        images = null;
    }
}
