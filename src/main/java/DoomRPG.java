/*
 * Runs the MIDlet lifecycle. The first startApp builds the shared statics, measures the memory the
 * game canvas takes and starts its thread; later calls clear the pause flag and restart music that
 * was playing at pause. pauseApp and destroyApp both raise DoomCanvas.pauseFlag under
 * DoomCanvas.pauseLock, and log replaces the screen with a modal error alert.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class DoomRPG extends MIDlet
{

	public DoomRPG() { }

	public static DoomRPG		app;
	public static DoomCanvas	game;
	public static Random		random;
	public static Display		display;
	public static boolean		exitRequested	= false;
	public static Runtime		runtime;
	public static long			freeMemoryAtStart;

    public final void startApp()
    {
		// game is null only on the first call, so this setup runs once; a resume after pauseApp
		// takes the else path.
		if (game == null)
		{
			runtime = Runtime.getRuntime();
			display = Display.getDisplay(this);
			app = this;

			System.gc();

			freeMemoryAtStart = runtime.freeMemory();

			random = new Random();

			DoomCanvas.initDevice();

			// Measure memory taken by the game ///////////////////////////////

			DoomCanvas.memoryUsage = runtime.freeMemory();

			game = new DoomCanvas(this);
			display.setCurrent(game);
			game.startThread();

			System.gc();

			// Free memory before the canvas exists minus free memory after it is built and
			// collected gives the bytes it holds, e.g. 900000 - 700000 = 200000.
			DoomCanvas.memoryUsage -= runtime.freeMemory();
		}
		else
		{
			DoomCanvas.pauseFlag = false;

			// Track 2 is restarted only if a track was playing when pauseApp ran.
			if (musicWasPlaying) MidiPlayer.play(2);
		}
    }

	public boolean musicWasPlaying;

    public final void pauseApp()
    {
		synchronized(DoomCanvas.pauseLock)
		{
			DoomCanvas.pauseFlag = true;
		}

		// Read before stopTrack so the next startApp knows whether to restart music.
		musicWasPlaying = MidiPlayer.isTrackPlaying();

		MidiPlayer.stopTrack();
		// The box needs the bar image, which is missing while images load, and none is shown
		// once the game is ending.
		if (game != null && MessageBox.barTile != null && !exitRequested) game.fireSoftkey();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
		// Set first so a pauseApp that arrives during shutdown skips fireSoftkey.
		exitRequested = true;

		Display.getDisplay(this).setCurrent(null);

        this.notifyDestroyed();

		synchronized(DoomCanvas.pauseLock)
		{
			DoomCanvas.pauseFlag = true;
		}
    }

	public static final void log(String title, String message)
	{
            Alert alert = new Alert(Strings.errorTitle);
            alert.setType(AlertType.ERROR);
            // FOREVER keeps the alert up until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            alert.setString(TextTemplate.of(Strings.errorFormat).addArgument(title).addArgument(message).toString());
            display.setCurrent(alert);
	}

	// Set while the paused box of DoomCanvas.fireSoftkey is up; the next key closes it.
	public boolean softKeyShown;

	public final void handleSoftKey()
	{
		game.closeSoftkey();
	}

}
