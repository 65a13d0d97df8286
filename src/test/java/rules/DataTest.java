/*
 * Loads the shipped mission, map 7, scene 7 and the "gongji" effect data through the game's own
 * readers, and checks the values other tests depend on. The static started flag makes the first
 * test that runs do the launch behind the check, and the later tests reuse it.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import abcd.Phone;
import abcd.Play;

/** The readers on the shipped data: only what the jobs rely on. */
@RunWith(Phone.class)
public class DataTest {
	/**
	 * Set once per class load; because tests may run in any order, every test calls phone() first.
	 */
	private static boolean started;

	/** openResource gives null before the launch behind the check. */
	private static void phone() throws Exception {
		if (!started) {
			Play.startBehindCheck();
			started = true;
		}
	}

	@Test
	public void missionsAreNumberedFromOne() throws Exception {
		phone();
		elements.SceneLoader2 missions = new elements.SceneLoader2();
		missions.loadScene("/script/mission.bin");
		assertTrue(missions.entryCount > 0);
		// Records are keyed by the decimal strings "1" up to entryCount, so a gap in the numbering
		// fails and names the missing mission.
		for (int i = 1; i <= missions.entryCount; i++) {
			assertNotNull("mission " + i, missions.records.get(Integer.toString(i)));
		}
		elements.LevelData lock = (elements.LevelData) missions.records.get("3");
		assertEquals(8, lock.kind); // the locked exit's message (job 21)
		assertEquals("前方道路已封锁，无法通行", lock.title);
	}

	@Test
	public void mapHasItsBorderAndExits() throws Exception {
		phone();
		elements.TileMap map = new elements.TileMap(0, 0);
		map.loadMap("/script/map7.bin");
		// A 10 x 12 interior with one border cell on each side gives 10 + 2 = 12 columns and 12 +
		// 2 = 14 rows.
		assertEquals(12, map.mapCols); // 10 x 12 interior cells plus the border
		assertEquals(14, map.mapRows);
		assertEquals(14, map.triggers.length);
		assertEquals(-1, map.triggers[0][0]);
		// Interior cell (x, y) sits at triggers[y + 1][x + 1] because of the border: top exit
		// (4,0) is at [1][5], and shopkeeper (7,8) is at [9][8].
		assertEquals(11, map.triggers[1][5]); // top exit (4,0) -> record 0 of the outputs
		assertEquals(53, map.triggers[9][8]); // shopkeeper (7,8)
	}

	@Test
	public void sceneHasEntriesExitsAndNpcKeysInOrder() throws Exception {
		phone();
		elements.SceneLoader scene = new elements.SceneLoader();
		scene.load("/script/scene7.bin");
		assertEquals(4, scene.inputTable[0][0]); // new game enters at (4,7) facing up
		assertEquals(7, scene.inputTable[0][1]);
		assertEquals(3, scene.outputTable[0][0]); // exit 11 -> stage 3, entry 0
		assertEquals(0, scene.outputTable[0][1]);
		// NPC keys start at "51" with no gap; the size check below pins the count at three, so the
		// keys are 51 to 53.
		for (int i = 0; i < scene.npcs.size(); i++) {
			assertNotNull("npc " + (51 + i), scene.npcs.get(Integer.toString(51 + i)));
		}
		assertEquals(3, scene.npcs.size());
	}

	@Test
	public void attackEffectCoversFourDirectionsAndSevenFrames() throws Exception {
		phone();
		game.TileMap effect = new game.TileMap("gongji");
		assertNotNull(effect.partRects);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				// cellIndex maps each of the 4 rows and 7 columns to a cell, and the first value
				// of every part in that cell must index inside partRects.
				short[][] parts = effect.cellParts[effect.cellIndex[row][col]];
				for (int p = 0; p < parts.length; p++) {
					assertTrue(parts[p][0] < effect.partRects.length);
				}
			}
		}
	}
}
