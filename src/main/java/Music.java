/*
 * Plays MIDI tracks through MMAPI with one static Player at a time. setPendingTrack picks the
 * resource name and priority, playTrack stops the old player and starts a new one for that name,
 * and stop releases it. init must run first so createPlayer can register the instance as listener.
 * Nothing plays while enabled is false, and locked blocks new names and every type but the title.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Music implements PlayerListener
{

	public static final void init()
	{
		instance = new Music();
	}

	public static Music instance;

	public static boolean enabled = false;
								// if set, music will loop
	public static boolean looping = false;
								// name of the pending (next) track
	public static String musicName = null;
								// pending (next) track has priority
	public static boolean priority = false;
								// current player
	public static Player player;
								// player locked
	public static boolean locked = false;

	public static int maxTracks = 2;

	public static final int
		TYPE_INTRO	=	0,
		TYPE_TITLE	=	1,
		TYPE_PLAY	= 	2;

    public static int loopCount = 1;

    public static final Player createPlayer(String name)
    {
		Player p = null;
                InputStream is;

                // Only these three constants pass; since != compares references, the caller must
                // pass the same string literal, not an equal copy.
                if (name != "/i.mid" && name != "/t.mid" && name != "/p.mid") return null;
		try
		{
			is = "a".getClass().getResourceAsStream(name);

			(p = Manager.createPlayer(is, "audio/midi")).addPlayerListener(instance);
			p.realize();
		}
		catch (Exception ex) { }

		return p;
    }

    public static final void stop()
    {
		if (player == null) return;

		// Each release step has its own try so one failure does not skip the rest, and player is
		// cleared either way.
		try
		{
			player.stop();
		}
		catch (Exception _ex) { }
		try
		{
			player.deallocate();
		}
		catch (Exception _ex) { }
		try
		{
			player.close();
		}
		catch (Exception _ex) { }
		player = null;
		looping = false;
    }

    public static final void playTrack(int type)
    {
		long start;

		if (enabled == false) return;

        if (locked == true && type != TYPE_TITLE) return;

		// a priority track can only be replaced by a play track
		if (priority)
		{
			// While a priority track is pending, title and intro requests are dropped; a play
			// request stops the current player first.
			if (type != TYPE_PLAY) return;
			stop();
		}

		switch (type)
		{
		// Title and intro only clear looping and start nothing.
		case TYPE_TITLE:
			looping = false;
			return;
		case TYPE_INTRO:
			looping = false;
			return;
		default:
			if (musicName == null) return;
			stop();
			// type is always TYPE_PLAY here, so looping equals priority: a priority track repeats
			// forever (loop count -1), others play once.
			looping = type == TYPE_INTRO || type == TYPE_TITLE ? false : priority;
			break;
		}
		start = System.currentTimeMillis();
		try
		{
			if ((player = createPlayer(musicName)) != null)
			{
				if (looping)
				    player.setLoopCount(-1);
                    else
						player.setLoopCount(1);

				player.prefetch();

				((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel((100));

				player.start();
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * No player events are acted on.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
	}

    public static final void setPendingTrack(String name, boolean busy)
    {
		// While locked, the pending name and priority stay unchanged.
		if (locked) return;

		musicName = name;
		priority = busy;
    }

    public static final void resume()
	{
		if (player == null) return;
		try
		{
			// Restarts the existing player with the loop count that matches looping.
			player.prefetch();
            if (looping)
			    player.setLoopCount(-1);
                else
                player.setLoopCount(1);
			player.start();
		}
		catch (Exception ex) { }
	}

	public static final boolean isPlaying()
	{
		// A non-looping track reports false even while it plays; any state from STARTED up counts
		// as playing.
		if (looping && player != null && player.getState() >= Player.STARTED)
			return true;
		else
			return false;
	}

}
