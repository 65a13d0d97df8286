package tools;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a MIDI resource through MMAPI. A missing resource or a phone without sound leaves the
 * player empty, and every call then does nothing, so the game goes on silently.
 */
public final class SoundPlayer {
	private Player player = null;

	/**
	 * @param resource the MIDI resource path
	 * @param type 0 for MIDI, the only type the game uses
	 * @param loops how often to play it, -1 for ever
	 */
	public SoundPlayer(String resource, int type, int loops) {
		try {
			InputStream in = getClass().getResourceAsStream(resource);
			// A missing resource gives a null stream, which createPlayer rejects, so player stays
			// null.
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			// setLoopCount rejects 0, so loops 0 also leaves the player empty.
			player.setLoopCount(loops);
		} catch (Throwable e) {
			player = null;
		}
	}

	public void play() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Throwable e) {
		}
	}

	/** Stops playback and keeps the position, so play() goes on from there. */
	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Throwable e) {
		}
	}

	public void close() {
		if (player != null) {
			// Setting player to null makes every later call do nothing.
			player.close();
			player = null;
		}
	}
}
