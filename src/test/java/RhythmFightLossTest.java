import static org.junit.Assert.*;

import org.junit.Test;

/** The rhythm fight lost by missing every note, the fatal hit shown, then the score screen. */
public class RhythmFightLossTest {

    @Test
    public void missingEveryNoteKnocksThePlayerOutWithTheDeathAnimation() throws Exception {
        GameScreen2 g = Phone.startStage(2);
        Phone.waitFor(() -> g.screenState == 10, 5000);
        GameScreen a = Phone.field(g, "arenaScene");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> a.rightAnim == 8 || g.screenState != 10, 180000);
        assertEquals(0, a.playerHealthPrev);
        assertEquals(8, a.rightAnim);
        Phone.waitFor(() -> g.screenState == 15, 10000);
        assertEquals(0, a.playerHealth);
        assertFalse(GameScreen2.saveData.cleared[2]);
    }
}
