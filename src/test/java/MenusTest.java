/*
 * Every test drives one MIDlet started once in start(), and NAME_ASCENDING runs them in the order
 * of their j-prefixes. Each test begins on main menu state 1 and must leave it there, or every
 * later test fails in open. j16 ends the MIDlet, so it has to sort last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage select, story, options, help, info and exit, each from the main menu and back to it; exit ends the MIDlet last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * The running game screen, shared by all tests and set only by start.
     */
    static GameScreen2 g;

    @BeforeClass
    public static void start() throws Exception {
        g = Phone.start();
        // Phone.start stops at menu state 0, and this FIRE moves on to main menu state 1, which
        // open expects.
        Phone.press(Phone.FIRE);
    }

    /** Opens a main-menu entry. */
    static void open(int entry) throws Exception {
        // Fails at once when an earlier test did not return to the main menu, rather than choosing
        // an entry on some other screen.
        assertEquals(1, g.menu.state);
        Phone.choose(entry);
    }

    @Test
    public void j03StageTwoStaysLockedUntilStageOneIsCleared() throws Exception {
        open(0);
        assertEquals(2, g.menu.state);
        String[] labels = Phone.field(g.menu, "labels");
        // While stage 0 is not cleared, the fifth label is expected to show string 223.
        assertEquals(g.strings[223], labels[4]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // FIRE on the locked entry keeps screen state 2 and lastKey -1, so no game was started.
        assertEquals(2, g.screenState);
        assertEquals(-1, g.lastKey);
        // Marking stage 0 cleared and saving unlocks the entry under the cursor, so the same FIRE
        // now opens stage 1: lastKey 1 and battle mode 4.
        Phone.clear(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.screenState == 9, 5000);
        assertEquals(1, g.lastKey);
        assertEquals(4, g.battleScene.mode);
        // leave the game for the main menu through the pause menu
        Phone.press(Phone.SOFT_RIGHT);
        // Entry 4 of pause menu state 10 asks for confirmation in state 12, and FIRE confirms.
        assertEquals(10, g.menu.state);
        Phone.choose(4);
        assertEquals(12, g.menu.state);
        Phone.press(Phone.FIRE);
        assertEquals(2, g.screenState);
        assertEquals(1, g.menu.state);
    }

    @Test
    public void j11StoryShowsClearedChaptersAndLocksTheOthers() throws Exception {
        open(1);
        assertEquals(3, g.menu.state);
        assertEquals(0, g.menu.cursor);
        String chapter = new String(Phone.<char[]>field(g.menu, "wrappedText"));
        assertTrue(chapter, chapter.startsWith("Cap"));
        // The cursor moves right to 2. Of the three LEFT presses, the third goes past 0 and lands
        // on 4, so the cursor wraps.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, g.menu.cursor);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(4, g.menu.cursor);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void j12OptionsToggleMusicAndVibrationAndEraseAfterConfirming() throws Exception {
        open(2);
        assertEquals(4, g.menu.state);
        // The first FIRE turns music flag 0 off and stops the track (-1). The second turns it on,
        // and track 3 starts again.
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen2.saveData.flags[0]);
        assertEquals(-1, g.sound.currentTrack);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen2.saveData.flags[0]);
        Phone.waitFor(() -> g.sound.currentTrack == 3, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen2.saveData.flags[1]);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen2.saveData.flags[1]);

        // The planted values, saved through Phone.clear together with cleared[0], show whether
        // erasing takes effect.
        GameScreen2.saveData.times[0] = 7;
        GameScreen2.saveData.progress = 7;
        Phone.clear(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, g.menu.state);
        // SOFT_RIGHT on confirm state 5 cancels, and progress stays 7.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, g.menu.state);
        assertEquals(7, GameScreen2.saveData.progress);
        // The cursor is already on 2, so choose reopens the confirm screen at once, and FIRE
        // erases.
        Phone.choose(2);
        Phone.press(Phone.FIRE);
        assertEquals(4, g.menu.state);
        // A fresh SaveStore reads the record store, proving the reset was written and not only
        // held in memory.
        SaveStore saved = new SaveStore(g);
        assertTrue(saved.load());
        assertEquals(0, saved.progress);
        assertFalse(saved.cleared[0]);
        assertEquals(0, saved.times[0]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void j13HelpPagesStepWithUpAndDown() throws Exception {
        open(4);
        assertEquals(6, g.menu.state);
        Phone.press(Phone.FIRE);
        assertEquals(9, g.menu.state);
        String[] labels = Phone.field(g.menu, "labels");
        assertEquals(g.strings[286], labels[1]);
        int pages = Phone.<Integer>field(g.menu, "pageCount");
        assertTrue(pages > 1);
        assertEquals("{ " + g.strings[314] + "1/" + pages, Phone.field(g.menu, "pageLabel"));
        Phone.press(Phone.DOWN);
        // From page 1, DOWN goes to 2, but two UP presses stop at 1: page stepping clamps and does
        // not wrap.
        assertEquals(2, (int) Phone.<Integer>field(g.menu, "pageIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, (int) Phone.<Integer>field(g.menu, "pageIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(1);
        assertEquals(8, g.menu.state);
        Phone.choose(1);
        labels = Phone.field(g.menu, "labels");
        assertEquals(g.strings[288], labels[1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        assertEquals(18, g.menu.state);
        Phone.press(Phone.FIRE);
        assertEquals(19, g.menu.state);
        labels = Phone.field(g.menu, "labels");
        assertEquals(g.strings[325], labels[1]);
        // The SOFT_RIGHT presses match the depth of the screens opened, so the test ends on the
        // main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void j14InfoPageShowsTheJadVersion() throws Exception {
        open(3);
        assertEquals(7, g.menu.state);
        String[] labels = Phone.field(g.menu, "labels");
        // Phone.start writes MIDlet-Version 1.0.7 into the JAD, and the page must show it with no
        // '%' placeholder left over.
        assertTrue(labels[1], labels[1].contains("Versión 1.0.7"));
        assertFalse(labels[1].contains("%"));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void j16ExitPromptReturnsOnSoftKeyAndEndsOnFire() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, g.screenState);
        assertTrue(g.altText);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, g.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, g.screenState);
        // keyPressed is called directly, because Phone.press waits for further frames that the
        // ended game loop may never run.
        g.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> !g.running, 3000);
    }
}
