import static org.junit.Assert.*;

import org.junit.Test;

/** J6 and J9: the rhythm fight, won by matching every note, then its hard quiz. */
public class RhythmFightTest {

    @Test
    public void matchingEveryNoteKnocksTheOpponentOutTwiceAndOpensTheHardQuiz() throws Exception {
        GameScreen2 g = Phone.startStage(2);
        Phone.waitFor(() -> g.screenState == 10, 5000);
        assertEquals(2, g.lastKey);
        assertEquals(194, g.messageKey);
        Phone.playArena(240000);
        assertEquals(14, g.screenState);
        Phone.waitFor(() -> g.itemScreen != null && g.itemScreen.choices != null, 5000);
        assertEquals(6, g.itemScreen.category);
        String intro = Phone.<String>field(g, "resultText").replace('|', ' ');
        assertTrue(intro.contains(g.strings[335].substring(0, 20)));
        int before = g.scoreScreen.pendingPoints;
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            QuizTest.answer(g, true);
            assertEquals(i == 2 ? 13 : 10, g.itemScreen.soundCue);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> g.screenState == 15, 3000);
        assertEquals(Math.min(before + LevelTables.hardPoints[2][3], 10), GameScreen2.saveData.times[2]);
        assertTrue(GameScreen2.saveData.cleared[2]);
        assertEquals(196, g.scoreScreen.messageIndex);
    }
}
