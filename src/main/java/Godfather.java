import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Godfather extends MIDlet implements Constants {

    static Display d;
    private static boolean started = false;
    static GameScreen2 g;
    private Thread t;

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
        t = null;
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
            d = Display.getDisplay(this);
            d.setCurrent(g);
            t = new Thread(g);
            t.start();
        }
        started = true;
    }
}
