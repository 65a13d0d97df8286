package dialog;

/**
 * One queued script move, parsed from a "(key,direction,steps)" line. key "0" is the player,
 * any other key names an NPC of the scene. direction is one of (0 up, 1 down, 2 left,
 * 3 right). remaining counts the ticks still to walk; duration keeps the starting count, so
 * remaining == duration marks the first tick.
 */
public final class DialogLine {

	/**
	 * Null until a script line is parsed into this move.
	 */
	public String key = null;
	public int direction = 0;
	public int remaining = 0;
	public int duration = 0;

	public DialogLine() {
	}
}
