/*
 * Loads a packed resource file once, decodes it with PackCodec, and keeps its named byte blobs in
 * a table for lookup. Each blob is decoded again when read, and loadImage and loadAnimation turn
 * the result into an Image or an Animation.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack {

    private Hashtable entries = new Hashtable();

    /**
     * Decoded layout: an int count, then per entry a UTF name, a short length and that many bytes.
     * An IOException is printed and keeps whatever entries were read before it.
     */
    public ResourcePack(String packFileName) {
        try {
            InputStream stream = GameCanvas.loadResource(getClass(), packFileName);
            byte[] packData = Util.readStream(stream);
            stream.close();
            byte[] unpacked = PackCodec.decode(packData);
            ByteArrayInputStream bis = new ByteArrayInputStream(unpacked);
            DataInputStream dis = new DataInputStream(bis);
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String id = dis.readUTF();
                short len = dis.readShort();
                byte[] blob = new byte[len];
                dis.read(blob, 0, blob.length);
                // A repeated name replaces the earlier blob.
                entries.put(id, blob);
            }
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * Blobs that PackCodec cannot decode are returned as stored; an unknown key gives null.
     */
    public final byte[] readEntry(String key) {
        if (entries.containsKey(key)) {
            byte[] raw = (byte[]) entries.get(key);
            try {
                return PackCodec.decode(raw);
            } catch (IOException e) {
                return raw;
            }
        }
        return null;
    }

    /**
     * Returns null with a console message when the key is absent.
     */
    public final Image loadImage(String key) {
        if (entries.containsKey(key)) {
            byte[] data = readEntry(key);
            Image img = Image.createImage(data, 0, data.length);
            return img;
        }
        System.out.println(new StringBuffer().append(key).append("pak里不存在").toString());
        return null;
    }

    /**
     * Parses the entry as an Animation with those image names. Null when the key is absent.
     */
    public final Animation loadAnimation(String key, String[] imageNames) {
        if (entries.containsKey(key)) {
            byte[] data = readEntry(key);
            Animation anim = Animation.parse(data, imageNames);
            return anim;
        }
        System.out.println(new StringBuffer().append(key).append("不存在").toString());
        return null;
    }
}
