import static org.junit.Assert.*;

import org.junit.Test;

/** The sound prompt answered with the soft key: sound off is saved, nothing plays, and a later load reads the saved progress. */
public class SoundOffTest {

    @Test
    public void softKeyTurnsMusicOffAndTheSavedStoreIsReadBackByLoad() throws Exception {
        GameScreen2 g = Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, g.menu.state);
        assertFalse(GameScreen2.saveData.flags[0]);
        Thread.sleep(300);
        assertEquals(-1, g.sound.currentTrack);
        assertTrue(g.sound.queue.isEmpty());

        // options: vibration on, saved by the menu itself
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen2.saveData.flags[1]);

        SaveStore next = new SaveStore(g);
        assertTrue(next.load());
        assertFalse(next.flags[0]);
        assertTrue(next.flags[1]);
        assertEquals(0, next.progress);
    }
}
