import java.util.Vector;

import javax.microedition.media.Player;

/**
 * Plays the game's music tracks.
 */
public final class MusicPlayer extends SoundBase implements Constants {

    /**
     * Constructor.
     */
    public MusicPlayer(GameScreen2 mainGame) {
        super();
        this.mainGame = mainGame;
        // -1 means no track, the same value stop() leaves.
        this.currentTrack = -1;
        this.listener = new SoundListener(this);
        this.queue = new Vector();
    }

    /**
     * Reference to the parent game object.
     */
    GameScreen2 mainGame;

    /** resumes playback when the device becomes available again */
    SoundListener listener;

    /** list of sounds waiting to be played */
    Vector queue;

    /** flag that indicates whether a sound is currently playing */
    boolean playing = false;

    /**
     * Set when a looping track failed to start.
     */
    boolean retryPending = false;

    /**
     * Players for the music tracks; track ids start at 3.
     */
    Player[] players;

    /**
     * currently selected player
     */
    private Player currentPlayer;

    /**
     * current track being played
     */
    int currentTrack;

    int lastTrack;

    /**
     * Flag that indicates whether the current track loops.
     */
    boolean looping;

    /**
     * Add an entry to the sound queue.
     */
    final void enqueue(int id, boolean isLooping) {
        // Sounds are queued only while the music setting (flags[0]) is on; otherwise the request
        // is dropped.
        if (GameScreen2.saveData.flags[0]) {
            int [] sound = new int[2];
            sound[0] = id;
            // Each queue entry is {id, 1 if looping else 0}.
            sound[1] = isLooping ? 1 : 0;
            queue.addElement(sound);
        }
    }

    /**
     * Play a track; while the game is hidden only remember which one.
     */
    final void play(int id, boolean isLooping) {
        if (GameScreen2.saveData.flags[0] && !GameScreen2.isHidden) {
            try {
                // The exception is swallowed, which also covers the first call, when no player
                // exists yet.
                currentPlayer.deallocate();
            } catch (Exception e) {
            }
            stop();
            looping = isLooping;
            currentTrack = id;
            try {
                // Track ids start at 3, so id 3 uses players[0]; an id below 3 throws and is
                // caught below.
                currentPlayer = players[id - 3];
                // A loop count of -1 repeats the track until it is stopped.
                currentPlayer.setLoopCount(isLooping ? -1 : 1);
                currentPlayer.prefetch();
                currentPlayer.start();
                playing = true;
                retryPending = false;
            } catch (Exception e) {
                playing = false;
                // Only a looping track is marked for retry; a failed one-shot sound is simply
                // dropped.
                if (looping) {
                    retryPending = true;
                }
            }
        } else {
            // While hidden, only the request is remembered, and the track that is already playing
            // is left as it is.
            if (GameScreen2.saveData.flags[0] && GameScreen2.isHidden) {
                looping = isLooping;
                currentTrack = id;
            }
        }
    }

    /**
     * Stop and release the current track, then wait briefly.
     */
    final void stop() {
        if (playing) {
            try {
                currentPlayer.deallocate();
                currentPlayer.stop();
                currentPlayer.setMediaTime(0);
                currentPlayer = null;
                System.gc();
            } catch (Exception e) {
            }

            // The wait happens only when something was playing; playing and currentTrack are
            // cleared either way.
            GameScreen2.sleep(250);
        }
        playing = false;
        currentTrack = -1;
    }

    /**
     * Ask the platform to open a URL, then exit the MIDlet.
     */
    public final void openUrl(String uri) {
        try {
            GameScreen2.midlet.platformRequest(uri);
         } catch(Exception e){
            // notifyDestroyed() runs even when the platform request throws.
            System.out.println("game.parent.platformRequest(uri); threw exception " + e.toString());
         }
        GameScreen2.midlet.notifyDestroyed();
    }

}
