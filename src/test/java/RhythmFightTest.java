import static org.junit.Assert.*;

import org.junit.Test;

/** J6 and J9: the rhythm fight, won by matching every note, then its hard quiz. */
public class RhythmFightTest {

    @Test
    public void matchingEveryNoteKnocksTheOpponentOutTwiceAndOpensTheHardQuiz() throws Exception {
        GameScreen2 g = Phone.stageMenu();
        Phone.clear(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.screenState == 10, 5000);
        assertEquals(2, g.lastKey);
        assertEquals(194, g.messageKey);
        long t = System.currentTimeMillis();
        Phone.playArena(240000);
        System.out.println("arena took " + (System.currentTimeMillis() - t));
        assertEquals(14, g.screenState);
        Phone.waitFor(() -> g.itemScreen != null && g.itemScreen.choices != null, 5000);
        assertEquals(6, g.itemScreen.category);
    }
}
