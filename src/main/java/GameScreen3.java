import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base class for the game's full-screen canvas.
 */
abstract class GameScreen3 extends GameCanvas implements Constants {

    /**
     * Construct a full-screen canvas that still receives key events.
     */
    GameScreen3() {
        // false keeps key events reaching the key handlers instead of suppressing them.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Generate a vibration if they'd like that.
     */
    static void vibrate(int duration) {
        // Vibrates only when the vibration setting (flags[1]) is on.
        if (GameScreen2.saveData.flags[1]) {
            Godfather.display.vibrate(duration);
        }
    }
}
