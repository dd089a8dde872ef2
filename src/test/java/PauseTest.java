import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu stops the timer and the music; resume, restart and leave. */
public class PauseTest {

    @Test
    public void pauseStopsTimerAndMusicAndItsEntriesResumeRestartAndLeave() throws Exception {
        GameScreen2 g = Phone.startStage(0);
        Phone.waitFor(() -> g.screenState == 7 && g.battleScene != null, 5000);
        Phone.press(Phone.FIRE);
        assertTrue(g.timer.running);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, g.screenState);
        assertEquals(10, g.menu.state);
        assertTrue(GameScreen2.paused);
        assertFalse(g.timer.running);
        assertEquals(-1, g.sound.currentTrack);
        long frozen = g.timer.elapsedMillis;
        Thread.sleep(400);
        assertEquals(frozen, g.timer.elapsedMillis);

        // pause options: music off, then on again plays track 14 once
        Phone.choose(2);
        assertEquals(11, g.menu.state);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen2.saveData.flags[0]);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen2.saveData.flags[0]);
        Phone.waitFor(() -> g.sound.currentTrack == 14 && !g.sound.looping, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, g.menu.state);
        Phone.choose(0);
        assertEquals(7, g.screenState);
        assertFalse(GameScreen2.paused);
        assertTrue(g.timer.running);
        Phone.waitFor(() -> g.timer.elapsedMillis > frozen, 3000);

        // hidden and shown again by the host, for as long as a minimised window: the same pause menu
        GameScreen2.midlet.pauseApp();
        Thread.sleep(2000);
        GameScreen2.midlet.startApp();
        Phone.waitFor(() -> g.screenState == 3 && g.menu.state == 10, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(7, g.screenState);
        assertTrue(g.timer.running);
        Phone.press(Phone.SOFT_RIGHT);

        // restart, confirmed: a new gallery waiting for its start key
        SlotGameScreen first = g.battleScene;
        Phone.choose(1);
        assertEquals(17, g.menu.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.screenState == 7 && g.battleScene != null && g.battleScene != first, 5000);
        assertEquals(0, (int) Phone.<Integer>field(g.battleScene, "phase"));

        // main menu, confirmed
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(4);
        assertEquals(12, g.menu.state);
        Phone.press(Phone.FIRE);
        assertEquals(2, g.screenState);
        assertEquals(1, g.menu.state);
        assertFalse(GameScreen2.paused);
        Phone.waitFor(() -> g.sound.currentTrack == 3, 3000);
    }
}
