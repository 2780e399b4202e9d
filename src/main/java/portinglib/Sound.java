package portinglib;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays numbered MIDI resources through MMAPI. A phone without audio stays quiet.
 */
public class Sound {
	private static Vector players = new Vector();
	private static int musicVolume = 100;
	private static int effectsVolume = 100;

	public static void setMusicVolume(int volume) {
		musicVolume = volume;
	}

	public static void setEffectsVolume(int volume) {
		effectsVolume = volume;
	}

	/**
	 * A looping sound is music and takes the music volume; the others take the effects volume.
	 */
	public static void play(int id, boolean loop) {
		try {
			byte[] data = Resources.load(id);
			if (data == null) {
				return;
			}
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			// -1 makes music loop until it is closed.
			player.setLoopCount(loop ? -1 : 1);
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				// VolumeControl levels run from 0 to 100.
				volume.setLevel(loop ? musicVolume : effectsVolume);
			}
			player.start();
			// Only players that reached start are kept for stopAll.
			players.addElement(player);
		} catch (Throwable t) {
		}
	}

	public static void stopAll() {
		for (int i = 0; i < players.size(); i++) {
			try {
				((Player) players.elementAt(i)).close();
			} catch (Throwable t) {
			}
		}
		// The list is emptied even if closing some players failed.
		players.removeAllElements();
	}
}
