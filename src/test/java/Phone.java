import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a JAD would, and drives it by keys.
 * Surefire runs every test class in its own JVM, so each class starts the MIDlet once.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Screen states seen from the launch until the sound prompt. */
    static final List<Integer> seen = new ArrayList<Integer>();

    static GameScreen2 g;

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
        long end = System.currentTimeMillis() + 30000;
        while (!(Godfather.g != null && Godfather.g.screenState == 2 && Godfather.g.menu.state == 0)) {
            if (Godfather.g != null && (seen.isEmpty() || seen.get(seen.size() - 1) != Godfather.g.screenState)) {
                seen.add(Godfather.g.screenState);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no sound prompt; states " + seen);
            }
            Thread.sleep(5);
        }
        g = Godfather.g;
        return g;
    }

    /** Starts the MIDlet with sound on and opens stage n (0 to 4), the stages before it marked cleared. */
    static GameScreen2 startStage(int n) throws Exception {
        start();
        press(FIRE);
        press(FIRE);
        clear(n);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        return g;
    }

    /** Moves the cursor of the menu shown to an entry and picks it. */
    static void choose(int entry) throws Exception {
        while (g.menu.cursor != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Marks stages 1..n cleared through the game's own save, as n won games would. */
    static void clear(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen2.saveData.cleared[i] = true;
        }
        GameScreen2.saveData.save();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds; fails after the timeout. */
    static void waitFor(Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the result box holds the start of string id, as prepareResultText writes it last. */
    static void waitForText(int id) throws Exception {
        waitFor(() -> {
            String text = field(g, "resultText");
            return text != null && text.replace('|', ' ').contains(g.strings[id].substring(0, 20));
        }, 5000);
    }

    /** Presses a key and waits until the game loop has taken it and run one more frame. */
    static void press(int key) throws Exception {
        g.keyPressed(key);
        waitFor(() -> g.pressedKey == 0, 5000);
        int frame = g.frameCounter;
        waitFor(() -> g.frameCounter > frame + 1, 5000);
    }

    /** Reads a field, private ones included. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Plays the gallery with lane 0 until it leaves the mode it is in: aims at live targets, never at the bonus. */
    static void playGallery(long timeoutMs) throws Exception {
        SlotGameScreen s = g.battleScene;
        int mode = s.mode;
        long end = System.currentTimeMillis() + timeoutMs;
        while (g.battleScene == s && s.mode == mode && g.screenState != 15) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("gallery not finished");
            }
            if (Phone.<Integer>field(s, "phase") == 0) {
                press(FIRE);
                continue;
            }
            boolean[] row = Phone.<boolean[][]>field(s, "targets")[Phone.<Integer>field(s, "roundIndex")];
            int[] kinds = field(s, "slotKinds");
            int target = -1;
            for (int i = 0; i < 3; i++) {
                if (row[i] && kinds[i] != 3) {
                    target = i;
                }
            }
            if (target < 0 || Phone.<Integer>field(s, "phase") != 1) {
                Thread.sleep(20);
            } else if (Phone.<int[]>field(s, "ammo")[0] == 0) {
                if (!Phone.<boolean[]>field(s, "reloading")[0]) {
                    press(DOWN);
                }
                Thread.sleep(50);
            } else if (Phone.<Integer>field(s, "selectedSlot") != target) {
                press(Phone.<Integer>field(s, "selectedSlot") < target ? RIGHT : LEFT);
            } else {
                press(FIRE);
            }
        }
    }

    /** Plays the rhythm fight, matching every note in the zone, until the check holds or the fight screen is left. */
    static void playArena(Check until, long timeoutMs) throws Exception {
        int[] keys = {UP, RIGHT, DOWN, LEFT, FIRE};
        long end = System.currentTimeMillis() + timeoutMs;
        while (g.screenState == 10 && !until.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fight not finished");
            }
            GameScreen a = field(g, "arenaScene");
            if (a.phase == 0) {
                press(FIRE);
                continue;
            }
            int key = 0;
            for (int i = 0; i < a.notes.size(); i++) {
                SpriteState note = (SpriteState) a.notes.elementAt(i);
                if (note.frame == 3) {
                    key = keys[note.level];
                    break;
                }
            }
            if (key != 0) {
                press(key);
            } else {
                Thread.sleep(10);
            }
        }
    }
}
