/*
 * Static settings shared by every class. GameMIDlet fills the screen fields and separator flags at
 * start-up, and GameCanvas reads audio, audioEnabled and dashFlag to stop or restart sound on
 * pause and resume.
 */
package abcd;

import tools.SoundPlayer;

public final class GameSettings {
    public static int stageId = 1;
    public static int entry = 0;
    public static int previousStageId = 1;
    public static SoundPlayer audio = null;
    public static boolean audioEnabled = false;
    public static boolean loadFromSave = false;
    
    public static int saveSlot = 0;
    
	public static int helpHint = 0;
    
	public static int fieldHeight = 158;
    
    public static boolean tutorialDone = false;

	public static boolean wideScreen = false;  // true: 屏幕宽度为 240

	public static byte screenType = 0;

	public static boolean active = true;

	public static boolean underscoreFlag = false;

	public static boolean dashFlag = false;
}
