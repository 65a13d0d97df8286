/*
 * Parses one level record from a stream into public arrays: a kind byte, one list of linked id and
 * kind pairs stored in slot 2, then condition pairs, reward pairs and a title. Each read replaces
 * every field, so one instance can be reused for successive records.
 */
package elements;

import java.io.DataInputStream;

public final class LevelData {

    public int kind;
    public String[][] linkedIds;
    public int[][] linkedKinds;
    public int[][] conditions;
    public int[][] rewards;
    public String title;

    public LevelData() {
        kind = 0;
        linkedIds = null;
        linkedKinds = null;
        conditions = null;
        rewards = null;
        title = "";
    }

    /**
     * Reads one byte of kind, a counted list for slot 2, two counted lists of (byte, short) pairs,
     * and a string. Slots 0, 1 and 3 of linkedIds and linkedKinds stay null.
     */
    public final void read(DataInputStream in) throws Exception {
        kind = in.readByte();
        linkedIds = new String[4][];
        linkedKinds = new int[4][];
        int slot = 0;
        String[] ids;
        byte count;
        int i;
        for (slot = 0; slot < 3; slot++) {
            if (slot == 2) {
                count = in.readByte();
                ids = new String[count];
                int[] kinds = new int[count];
                for (int j = 0; j < count; j++) {
                    // Ids are kept as the decimal text of a signed byte, so a byte of -3 becomes
                    // "-3".
                    ids[j] = Integer.toString(in.readByte());
                    kinds[j] = in.readByte();
                }
                linkedIds[2] = ids;
                linkedKinds[2] = kinds;
            }
        }
        count = in.readByte();
        // Counts are signed bytes, so a value above 127 reads as negative and the array allocation
        // throws NegativeArraySizeException.
        conditions = new int[count][2];
        for (i = 0; i < count; i++) {
            conditions[i][0] = in.readByte();
            conditions[i][1] = in.readShort();
        }
        byte rewardCount = in.readByte();
        rewards = new int[rewardCount][2];
        for (i = 0; i < rewardCount; i++) {
            rewards[i][0] = in.readByte();
            rewards[i][1] = in.readShort();
        }
        title = in.readUTF();
    }
}
