package elements;

import java.io.DataInputStream;

public final class LevelData {

    public int kind;
    public String[][] labels;
    public int[][] counts;
    public int[][] pointsA;
    public int[][] pointsB;
    public String title;

    public LevelData() {
        kind = 0;
        labels = null;
        counts = null;
        pointsA = null;
        pointsB = null;
        title = "";
    }

    /**
     * Reads one byte of kind, a counted list for slot 2, two counted lists of (byte, short) pairs,
     * and a string. Slots 0, 1 and 3 of labels and counts stay null.
     */
    public final void read(DataInputStream in) throws Exception {
        kind = in.readByte();
        labels = new String[4][];
        counts = new int[4][];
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
                labels[2] = str;
                counts[2] = arr;
            }
        }
        res = in.readByte();
        pointsA = new int[res][2];
        for (val = 0; val < res; val++) {
            pointsA[val][0] = in.readByte();
            pointsA[val][1] = in.readShort();
        }
        byte cols = in.readByte();
        pointsB = new int[cols][2];
        for (val = 0; val < cols; val++) {
            pointsB[val][0] = in.readByte();
            pointsB[val][1] = in.readShort();
        }
        title = in.readUTF();
    }
}
