import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-bar timer whose value is advanced inside paint(), so it moves only while frames are drawn.
 */
final class TimerPanel implements Constants {

    Image timerIcon;

    /** current time string shown in the top bar */
    private String timeText;

    /** flag indicating the countdown/count-up timer has finished */
    boolean finished;

    /** flag indicating the timer is currently running */
    boolean running;

    /** when false (and countingUp is false) the timer counts down instead of up */
    boolean stopped;

    /** current timer value in milliseconds */
    long elapsedMillis;

    /** true forces counting up */
    boolean countingUp;

    /** last system time (ms) when updated */
    long lastTickMillis;

    /** parent reference, used for its fonts */
    private GameScreen2 mainGame;

    /**
     * Constructor, associate with the main game instance.
     */
    TimerPanel(GameScreen2 mainGame) {
        this.mainGame = mainGame;
    }

    /**
     * Reset / initialize the timer to a default state.
     */
    final void reset() {
        if (timerIcon == null) {
            timerIcon = GameScreen2.loadSprite(5, 25);
        }

        finished = false;
        running = false;
        countingUp = false;
        stopped = true;
        elapsedMillis = 0;
        // -1 makes the next paint() only record the clock, because paint() counts time only when
        // lastTickMillis is above 0.
        lastTickMillis = -1;
    }

    /**
     * Draw the timer icon and time text in the top bar.
     */
    final void paint(Graphics g) {
        int minutes = 0;
        int seconds = 0;
        long nowMillis = System.currentTimeMillis();
        int deltaMillis = 0;

        // While not running, the clock is still recorded, so time spent paused is never added when
        // the timer resumes.
        if (running && lastTickMillis > 0) {
            deltaMillis =  (int) (nowMillis - lastTickMillis);
            // Gaps of a second or more are dropped rather than counted, so a stall or a hidden app
            // does not jump the timer.
            if (deltaMillis < 1000) {
                // The timer counts down only when both stopped and countingUp are false; reset()
                // sets stopped, so a fresh timer counts up.
                if ( stopped || countingUp) {
                    elapsedMillis += deltaMillis;
                } else {
                    elapsedMillis -= deltaMillis;
                }
            }
            lastTickMillis = nowMillis;
        } else {
            lastTickMillis= nowMillis;
        }

        /* value shown this frame, kept even if the timer wraps below */
        long shownMillis = elapsedMillis;
        if (shownMillis < 0) {
            timeText = "00:00";
        } else {
            // For example, 125500 ms is 125 s, which gives 2 min 5 s and shows as "02:05".
            int elapsedSeconds = (int) (shownMillis / 1000);
            seconds = elapsedSeconds % 60;
            minutes = elapsedSeconds / 60;

            String minuteText = Integer.toString(minutes);
            String secondText = Integer.toString(seconds);
            if (seconds < 10) {
                secondText = "0" + secondText;
            }
            if (minutes < 10) {
                minuteText = "0" + minuteText;
            }
            timeText = minuteText + ":" + secondText;

            /* wrap the timer around when it reaches 999:59 */
            if (minutes == 999 && seconds == 59) {
                elapsedMillis = 0;
            }
        }

        // This fires whenever the shown value is under one second, including a fresh 0, and at
        // 59:58; only reset() clears finished.
        if ((shownMillis / 1000) <= 0 || minutes == 59 && seconds >= 58) {
            /* countdown reached zero, or the count-up limit was reached */
            finished = true;
        }

        g.drawImage(timerIcon, 0, 2, Graphics.LEFT | Graphics.TOP );
        // timerIcon must have been loaded by reset(); after releaseImage() this call fails until
        // reset() runs again.
        mainGame.fonts[3].drawString(g,
                                   timeText,
                                   33,
                                   2 + (timerIcon.getHeight() >> 1),
                                   3);
    }

    /**
     * Release the timer image to free memory.
     */
    final void releaseImage() {
        this.timerIcon = null;
        // Only the reference is dropped here; reset() reloads the sprite when it is next called.
        System.gc();
    }
}
