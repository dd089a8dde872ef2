import java.io.File;
import java.io.FileWriter;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a JAD would, and drives it by keys.
 * Surefire runs every test class in its own JVM, so each class starts the MIDlet once.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the given extra JAD lines and waits for the sound prompt. */
    static GameScreen2 start(String... jadLines) throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Program,,Godfather\nMIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0.7\n");
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        w.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Godfather", "--propertiesjad", jad.getPath()});
        waitFor(() -> Godfather.g != null && Godfather.g.screenState == 2 && Godfather.g.menu.state == 0, 20000);
        return Godfather.g;
    }

    interface Check {
        boolean ok();
    }

    /** Waits until the check holds; fails after the timeout. */
    static void waitFor(Check check, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state still being built
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key and waits until the game loop has taken it. */
    static void press(int key) throws InterruptedException {
        GameScreen2 g = Godfather.g;
        g.keyPressed(key);
        Thread.sleep(250);
    }
}
