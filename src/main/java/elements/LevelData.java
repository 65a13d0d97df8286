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
        int slot = 0;
        String[] ids;
        byte count;
        int i;
        for (slot = 0; slot < 3; slot++) {
            if (slot == 2) {
                // Count bytes are signed. A negative count throws NegativeArraySizeException.
                count = in.readByte();
                ids = new String[count];
                int[] kinds = new int[count];
                for (int j = 0; j < count; j++) {
                    // Each entry reads two bytes: the first is stored as decimal text, the second
                    // as an int.
                    ids[j] = Integer.toString(in.readByte());
                    kinds[j] = in.readByte();
                }
                labels[2] = ids;
                counts[2] = kinds;
            }
        }
        count = in.readByte();
        pointsA = new int[count][2];
        for (i = 0; i < count; i++) {
            pointsA[i][0] = in.readByte();
            pointsA[i][1] = in.readShort();
        }
        byte rewardCount = in.readByte();
        pointsB = new int[rewardCount][2];
        for (i = 0; i < rewardCount; i++) {
            pointsB[i][0] = in.readByte();
            pointsB[i][1] = in.readShort();
        }
        title = in.readUTF();
    }
}
