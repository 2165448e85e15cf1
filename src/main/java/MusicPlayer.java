/*
 * Plays MIDI music through the MIDP media API. loadTracks creates one Player per resource a single
 * time and maps each resource name to its slot in trackIndexes. queueTrack records the next
 * track's name and loop flag, and playTrack stops the current player and starts either fixed track
 * 0 or 1 or the queued one. enabled gates queueTrack, playTrack, isTrackPlaying and resumeTrack,
 * and locked blocks queuing and every track but 1. Exceptions while loading, starting or stopping
 * are caught and dropped.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	public static boolean enabled = false;

	public static boolean looping = false;
	public static Hashtable trackIndexes = new Hashtable();
	/**
	 * Slots 0 to 11 hold "/0.mid" to "/11.mid"; slots 12 to 17 hold e, i, m, n, p and t in that
	 * order.
	 */
	public static final Player[] players = new Player[18];
	public static Player currentPlayer = null;
	public static String currentTrackName = null;
	/**
	 * Loop flag from the last queueTrack; while set, playTrack accepts only track 2.
	 */
	public static boolean loopRequested = false;
	public static boolean tracksLoaded = false;
	/**
	 * Last value passed to playTrack; resumeTrack replays only when it is 2.
	 */
	public static int currentTrack = 1;
	public static boolean locked = false;
	public static int highPriority = 2;
	public static int lowPriority = 1;

	public static final void loadTracks()
	{
		if (tracksLoaded)
			return;

		String name = null;
		Player player = null;
		int i = 0;

		try {
			for (i = 0; i <= 11; i++) {
				name = "/" + i + ".mid";
				trackIndexes.put(name, new Integer(i));
				InputStream stream = Resources.loaderClass.getResourceAsStream(name);
				player = Manager.createPlayer(stream, "audio/midi");
				players[i] = player;
				player = null;
				stream = null;
			}
			name = "/e.mid";
			trackIndexes.put(name, new Integer(i));
			InputStream stream = Resources.loaderClass.getResourceAsStream(name);
			player = Manager.createPlayer(stream, "audio/midi");
			players[i++] = player;

			player = null;
			stream = null;

			name = "/i.mid";
			trackIndexes.put(name, new Integer(i));
			stream = Resources.loaderClass.getResourceAsStream(name);
			player = Manager.createPlayer(stream, "audio/midi");
			players[i++] = player;

			player = null;
			stream = null;

			name = "/m.mid";
			trackIndexes.put(name, new Integer(i));
			stream = Resources.loaderClass.getResourceAsStream(name);
			player = Manager.createPlayer(stream, "audio/midi");
			players[i++] = player;

			player = null;
			stream = null;

			name = "/n.mid";
			trackIndexes.put(name, new Integer(i));
			stream = Resources.loaderClass.getResourceAsStream(name);
			player = Manager.createPlayer(stream, "audio/midi");
			players[i++] = player;

			player = null;
			stream = null;

			name = "/p.mid";
			trackIndexes.put(name, new Integer(i));
			stream = Resources.loaderClass.getResourceAsStream(name);
			player = Manager.createPlayer(stream, "audio/midi");
			players[i++] = player;

			player = null;
			stream = null;

			name = "/t.mid";
			trackIndexes.put(name, new Integer(i));
			stream = Resources.loaderClass.getResourceAsStream(name);
			player = Manager.createPlayer(stream, "audio/midi");
			players[i] = player;

			// Set only after all 18 players exist; an exception leaves it false, so the next call
			// starts again from slot 0.
			tracksLoaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Plays a track: 0 and 1 are fixed tracks, any other value plays the queued track.
	 * @param track
	 */
	public static final void playTrack(int track)
	{
		if (!enabled)
			return;

		// While locked, only track 1 plays.
		if (locked && track != 1)
			return;

		if (loopRequested && track != 2)
			return;

		stopTrack();

		// Fixed tracks 0 and 1 never loop; the queued track loops when queueTrack asked for it.
		looping = loopRequested;
		currentTrack = track;

		int index;

		if (track == 0) {
			index = ((Integer) trackIndexes.get("/n.mid")).intValue();
			looping = false;
		} else if (track == 1) {
			index = ((Integer) trackIndexes.get("/p.mid")).intValue();
			looping = false;
		} else {
			// queued track
			if (currentTrackName == null)
				return;

			index = ((Integer) trackIndexes.get((Object) currentTrackName)).intValue();
		}

		currentPlayer = players[index];

		try {
			// A loop count of -1 repeats without end.
			if (looping)
				currentPlayer.setLoopCount(-1);
			else
				currentPlayer.setLoopCount(1);
			// Realizing first lets the VolumeControl be obtained; 59 is on its 0 to 100 scale.
			currentPlayer.realize();
			VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
			vc.setLevel(59);
			currentPlayer.start();
		} catch (Exception e) {
		}
	}

	public static final void queueTrack(String name, boolean loop)
	{
		if (!enabled)
			return;

		loadTracks();

		if (locked)
			return;

		currentTrackName = name;
		loopRequested = loop;
	}

	/**
	 * Stops and deallocates the currently playing music track, if any.
	 *
	 */
	public static final void stopTrack()
	{
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				// Releases the player's resources; a later playTrack realizes it again.
				currentPlayer.deallocate();
				currentPlayer = null;
				looping = false;
				System.gc();
			} catch (Exception e) {
			}
		}
	}

	public static final boolean isTrackPlaying()
	{
		if (!enabled)
			return false;

		// Only a looping track counts as playing; a one-shot track reports false even while
		// started.
		if (looping && currentPlayer != null && currentPlayer.getState() >= Player.STARTED)
			return true;

		return false;
	}

	public static final void resumeTrack()
	{
		if (!enabled) {
			return;
		} else if (currentTrack == 2) {
			playTrack(currentTrack);
		}
	}
}
