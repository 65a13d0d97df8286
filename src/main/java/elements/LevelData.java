package elements;

import java.io.DataInputStream;

public final class LevelData {

    public int kind;
    public String[][] strData;
    public int[][] intDataA;
    public int[][] intDataB;
    public int[][] intDataC;
    public String visibility;

    public LevelData() {
        kind = 0;
        strData = (String[][]) null;
        intDataA = (int[][]) null;
        intDataB = (int[][]) null;
        intDataC = (int[][]) null;
        visibility = "";
    }

    /**
     * Reads one byte of kind, a counted list for slot 2, two counted lists of (byte, short) pairs,
     * and a string. Slots 0, 1 and 3 of strData and intDataA stay null.
     */
    public final void readData(DataInputStream in) throws Exception {
        kind = in.readByte();
        strData = new String[4][];
        intDataA = new int[4][];
        int count = 0;
        String[] str;
        byte res;
        int val;
        for (count = 0; count < 3; count++) {
            if (count == 2) {
                // Count bytes are signed. A negative count throws NegativeArraySizeException.
                res = in.readByte();
                str = new String[res];
                int[] arr = new int[res];
                for (int j = 0; j < res; j++) {
                    // Each entry reads two bytes: the first is stored as decimal text, the second
                    // as an int.
                    str[j] = Integer.toString(in.readByte());
                    arr[j] = in.readByte();
                }
                strData[2] = str;
                intDataA[2] = arr;
            }
        }
        res = in.readByte();
        intDataB = new int[res][2];
        for (val = 0; val < res; val++) {
            intDataB[val][0] = in.readByte();
            intDataB[val][1] = in.readShort();
        }
        byte cols = in.readByte();
        intDataC = new int[cols][2];
        for (val = 0; val < cols; val++) {
            intDataC[val][0] = in.readByte();
            intDataC[val][1] = in.readShort();
        }
        visibility = in.readUTF();
    }
}
