package unnamed;

import java.io.IOException;

/**
 * Codec of the resource packs. Packs and their entries are stored plain, so decoding returns the
 * bytes as they are; ResourcePack reads an IOException from here as "use the stored bytes".
 */
final class PackCodec {

    private PackCodec() {
    }

    /**
     * Returns the very array passed in, not a copy.
     */
    static byte[] decode(byte[] data) throws IOException {
        return data;
    }
}
