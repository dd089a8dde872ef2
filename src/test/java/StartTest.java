import static org.junit.Assert.*;

import org.junit.Test;

/** The launch sequence, the sound prompt answered with FIRE (sound on) and the music it starts. */
public class StartTest {

    @Test
    public void launchShowsSplashLogoAndCornersThenSoundOnStartsTrackThree() throws Exception {
        GameScreen2 g = Phone.start();
        int splash = Phone.seen.indexOf(19), logo = Phone.seen.indexOf(16), corners = Phone.seen.indexOf(0);
        assertTrue(Phone.seen.toString(), splash >= 0 && splash < logo && logo < corners);
        assertEquals("Una historia de familia", g.strings[293]);

        Phone.press(Phone.FIRE);
        assertEquals(1, g.menu.state);
        assertTrue(GameScreen2.saveData.flags[0]);
        SaveStore saved = new SaveStore(g);
        assertTrue(saved.load());
        assertTrue(saved.flags[0]);
        String[] labels = Phone.field(g.menu, "labels");
        assertEquals(5, labels.length);
        assertEquals(g.strings[210], labels[0]);
        assertEquals(g.strings[214], labels[4]);
        Phone.waitFor(() -> g.sound.currentTrack == 3 && g.sound.looping, 3000);
        assertTrue(g.sound.queue.isEmpty());
        // tracks 3..14, each telling the listener that resumes playback when the device is back
        assertNotNull(g.sound.listener);
        assertEquals(12, g.sound.players.length);
        for (int i = 0; i < 12; i++) {
            assertTrue(Phone.<java.util.Vector>field(g.sound.players[i], "vListeners").contains(g.sound.listener));
        }
    }
}
