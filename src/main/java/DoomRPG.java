import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class DoomRPG extends MIDlet
{

	public DoomRPG() { }

	public static DoomRPG		instance;
	public static Game			game;
	public static Random		random;
	public static Display		display;
	public static boolean		destroyed	= false;
	public static Runtime		runtime;
	public static long			freeMemoryAtStart;

    public final void startApp() throws MIDletStateChangeException
    {
		// Only the first call builds the game; after a pause, startApp runs again and just
		// unpauses and restarts music that was playing.
		if (game == null)
		{
			runtime = Runtime.getRuntime();
			display = Display.getDisplay(this);
			instance = this;

			// Collect garbage first so the free memory readings are not skewed by leftover
			// objects.
			System.gc();

			freeMemoryAtStart = runtime.freeMemory();

			random = new Random();

			Game.initStatics();

			// Measure memory taken by the game ///////////////////////////////

			Game.memoryUsage = runtime.freeMemory();

			game = new Game(this);
			display.setCurrent(game);
			game.start();

			System.gc();

			// memoryUsage is free memory before minus free memory after; 900000 before and 600000
			// after gives 300000 bytes.
			Game.memoryUsage -= runtime.freeMemory();
		}
		else
		{
			Game.paused = false;

			if (musicWasPlaying) Music.resume();
		}
    }

	public boolean musicWasPlaying;

    public final void pauseApp()
    {
		synchronized(Game.pauseLock)
		{
			Game.paused = true;
		}

		// Read before stop, because stop clears player and looping, after which isPlaying is
		// always false.
		musicWasPlaying = Music.isPlaying();

		Music.stop();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
		destroyed = true;

		Display.getDisplay(this).setCurrent(null);

        this.notifyDestroyed();

		synchronized(Game.pauseLock)
		{
			Game.paused = true;
		}
    }

	public static final void showError(String title, String message)
	{
            Alert alert = new Alert(Messages.errorTitle);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.setString(TextBuilder.create(Messages.errorFormat).append(title).append(message).toString());
            display.setCurrent(alert);
	}

}
