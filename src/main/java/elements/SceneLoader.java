/*
 * Reads a tagged scene resource into tables and hashtables: input and output interface rows, NPCs
 * keyed by name and events keyed by name, with dialog sections passed to DialogScreen. Every
 * section reader shares one DataInputStream, so each next tag is read wherever the previous reader
 * stopped. clear empties the hashtables and drops the tables before another scene is loaded.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import dialog.DialogScreen;
import game.TileMap;
import tools.TextUtil;

// 场景文件加载器
public final class SceneLoader {
	
	/**
	 * Each row holds three byte fields. Its mission and dialog lists sit at the same index in
	 * inputMissions and inputDialogs.
	 */
	public int[][] inputTable = null;
	public int[][] outputTable = null;
	public int[][] inputMissions = null;
	public int[][] inputDialogs = null;
	public Hashtable npcs = null;
	public Hashtable events = null;  // Hashtable 的值不能为 null

	public SceneLoader() {
		npcs = new Hashtable();
		events = new Hashtable();
	}

	public final void clear() {
		npcs.clear();
		events.clear();
		// inputDialogs is not cleared here.
		inputTable = null;
		outputTable = null;
		inputMissions = null;
	}

	/**
	 * The first string must begin with SceneB or IllegalStateException is thrown; tags are then
	 * read until one begins with SceneE. A repeated input or output section replaces its table,
	 * and NPCs or events with an existing key overwrite it.
	 */
	public final void load(String path) throws Exception {
		InputStream s = DialogScreen.openResource(getClass(), path);
		DataInputStream input = new DataInputStream(s);

		String header = input.readUTF();  // check header
		if (!header.startsWith("SceneB")) {
			throw new IllegalStateException("scene file error");
		} else {
			while (!(header = input.readUTF()).startsWith("SceneE")) {  // for header
				if (header.startsWith("IInterfaceB")) { // Input
					readInputs(input);
				} else if (header.startsWith("OInterfaceB")) { // Output
					readOutputs(input);
				} else if (header.startsWith("NPCB")) { // NPC
					readNpcs(input);
				} else if (header.startsWith("DialogB")) { // Dialog
					DialogScreen.loadDialogs(input);
				} else if (header.startsWith("EventB")) { // Event
					readEvents(input);
				}
			}

			input.close();
			System.gc();
		}
	}

	private void readInputs(DataInputStream input) throws Exception {
		// Counts and sizes are signed bytes, so 0 to 127; a byte above 127 reads negative and the
		// array creation throws NegativeArraySizeException.
		byte count = input.readByte();
		// Rows have five slots, but only the first three are filled here.
		inputTable = new int[count][5];
		inputMissions = new int[count][];
		inputDialogs = new int[count][];

		for (int i = 0; i < inputTable.length; i++) {  // 接口表 
			inputTable[i][0] = input.readByte();
			inputTable[i][1] = input.readByte();
			inputTable[i][2] = input.readByte();
			byte size = input.readByte();
			if (size == 0) {
				inputMissions[i] = new int[0];
			} else {
				inputMissions[i] = new int[size];

				for (int k = 0; k < inputMissions[i].length; k++) {
					inputMissions[i][k] = input.readByte();
				}
			}

			size = input.readByte();
			if (size == 0) {
				inputDialogs[i] = new int[0];
			} else {
				inputDialogs[i] = new int[size];

				for (int k = 0; k < inputDialogs[i].length; k++) {
					inputDialogs[i][k] = input.readByte();
				}
			}
		}
	}

	private void readOutputs(DataInputStream input) throws Exception {
		byte size = input.readByte();
		outputTable = new int[size][3];

		for (int i = 0; i < outputTable.length; i++) {
			outputTable[i][0] = input.readByte();
			// The second field is stored one lower, so a stored 1 becomes 0.
			outputTable[i][1] = input.readByte() - 1;
			outputTable[i][2] = input.readByte();
		}
	}

	private void readNpcs(DataInputStream input) throws Exception {
		byte count = input.readByte();  // NPC 数量
		String[] imageNames = new String[count];
		String[] keys = new String[count];

		for (int i = 0; i < count; i++) {
			keys[i] = input.readUTF().trim();
			imageNames[i] = input.readUTF();
			// x is widened to int and shifted up by 256 when negative, so a byte read as -56
			// becomes 200; y stays signed, from -128 to 127.
			int x = input.readByte();  // 坐标X
			byte y = input.readByte();  // 坐标Y
			if (x < 0) {
				x += 256;
			}

			Enemy enemy = null;
			// An NPC whose image name matches an earlier one reuses that NPC's animation and
			// image; only when the backward scan reaches index 0 with no match is a fresh Enemy
			// built.
			if (i != 0) {  // 非第一个: 查找之前图片相同的 NPC
				for (int j = i - 1; j >= 0; j--) {
					if (imageNames[j].equals(imageNames[i])) {  // 图片相同
						Enemy previous = (Enemy) npcs.get(keys[j]);
						enemy = new Enemy(previous.animation, previous.image, x, y);
						break;
					}

					if (j == 0) {
						// The tile map name is the image name up to its first underscore, so
						// "boss_1.png" uses TileMap "boss" and image "/game/boss_1.png". A map
						// without partRects gives a null animation, and the name "Null" gives
						// neither map nor image.
						if (!imageNames[i].equals("Null")) {
							int underscorePos = imageNames[i].indexOf("_");
							enemy = new Enemy(new TileMap(imageNames[i].substring(0, underscorePos == -1 ? 0 : underscorePos)).partRects != null ? new TileMap(imageNames[i].substring(0, underscorePos == -1 ? 0 : underscorePos)) : null, 
									TextUtil.loadImage("/game/" + imageNames[i]), 
									x, y);
						} else {
							enemy = new Enemy(null, null, x, y);
						}
					}
				}
			} else if (!imageNames[i].equals("Null")) {
				int underscorePos = imageNames[i].indexOf("_");
				enemy = new Enemy(new TileMap(imageNames[i].substring(0, underscorePos == -1 ? 0 : underscorePos)).partRects != null ? new TileMap(imageNames[i].substring(0, underscorePos == -1 ? 0 : underscorePos)) : null, 
						TextUtil.loadImage("/game/" + imageNames[i]), 
						x, y);
			} else {
				enemy = new Enemy(null, null, x, y);
			}

			// Enemy.load receives the stream positioned just after this NPC's y byte.
			enemy.load(input);  // Enemy的读取逻辑
			npcs.put(keys[i], enemy);
		}

	}

	private void readEvents(DataInputStream input) throws Exception {
		byte size = input.readByte();

		for (int i = 0; i < size; i++) {
			// Unlike NPC keys, event keys are not trimmed.
			String key = input.readUTF();
			Header event = new Header();
			event.readHeader(input);
			events.put(key, event);
		}

	}

}
