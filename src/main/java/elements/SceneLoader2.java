/*
 * Reads a binary mission file: a header string that must start with a fixed tag, a one-byte entry
 * count, then for each entry a UTF id followed by the fields LevelData.read consumes. Each entry
 * is stored under its id in records.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import dialog.DialogScreen;

/**
 * Reads the mission scene file into records, which maps each mission id to its LevelData.
 */
public final class SceneLoader2 {

    public Hashtable records = null;
    public int entryCount = 0; // entry count

    public SceneLoader2() {
        this.records = new Hashtable();
    }

    public final void loadScene(String filename) throws Exception {
        InputStream in = DialogScreen.openResource(getClass(), filename);
        DataInputStream dis = new DataInputStream(in);

        if (dis.readUTF().startsWith("MissionB")) {
            // readByte is signed, so a count above 127 reads as negative and the loop reads
            // nothing.
            entryCount = dis.readByte();

            for (int i = 0; i < entryCount; i++) {
                String missionId = dis.readUTF();
                LevelData mission = new LevelData();
                mission.read(dis);
                // A repeated id replaces the earlier entry.
                this.records.put(missionId, mission);
            }
            dis.close();
            System.gc();
        } else {
            throw new IllegalStateException("scene file error");
        }
    }
}
