import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable {
    // The midi Player object.
    public Player player;

    /* Loads the midi resource and prepares it for playback. */
    public MidiPlayer() {
	// Any media or I/O failure is swallowed here, so player can stay null and run will then throw,
	// which its own catch absorbs.
	try {
	    // Get the midi resources.
	    player =
		    Manager.createPlayer(getClass().getResourceAsStream("/z.res"),
				    "audio/midi");
	    // Plays once per start.
	    player.setLoopCount(1);
	    player.realize();
	    // Realizing and prefetching up front keeps run from doing that work at play time.
	    player.prefetch();
	} catch (MediaException msee) {
	} catch (IOException ioee) {
	}
    }

    /*
     * Stops the player if it is currently playing and starts it again from
     * the beginning.
     */
    public final void run() {
	try {
	    // Rewind to the start before playing again.
	    player.stop();
	    // Stopping alone keeps the position, so play resumes rather than restarts without this
	    // rewind.
	    player.setMediaTime(0L);
	    player.start();
	} catch (Exception exce) {
	}
    }
}
