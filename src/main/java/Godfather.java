import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Godfather extends MIDlet implements Constants {

    static Display display;
    private static boolean started = false;
    static GameScreen2 g;
    private Thread thread;

    protected void pauseApp() {
        if (g != null) {
            g.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (g != null) {
            g.running = false;
            g = null;
        }
        thread = null;
        notifyDestroyed();
    }

    /**
     * startApp runs again after every pauseApp. The started flag makes a resume reuse the existing
     * canvas and thread, so only the first call starts a game loop. The canvas stays current while
     * paused: setting it again makes the host queue its hideNotify after the showNotify below.
     */
    protected void startApp() {
        if (started) {
            g.showNotify();
        } else {
            g = new GameScreen2(this);
            display = Display.getDisplay(this);
            display.setCurrent(g);
            thread = new Thread(g);
            thread.start();
        }
        started = true;
    }
}
