/*
 * Skips four bytes, keeps the next byte as mapType, and when mapType is nonzero also skips two UTF
 * strings.
 */
package elements;

import java.io.DataInputStream;

public final class Header {

    public int mapType;

    public Header() {
        mapType = 0;
    }

    public final void readHeader(DataInputStream in) throws Exception {
        in.readByte();
        in.readByte();
        in.readByte();
        in.readByte();
        mapType = in.readByte();
        if (mapType != 0) {
            in.readUTF();
            in.readUTF();
        }
    }
}
