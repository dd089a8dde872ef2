/*
 * Plays stage 2's rhythm fight with Phone.playArena until round 2, then to its end, then answers
 * the category 6 hard quiz correctly. The saved score is the pending points plus hardPoints[2][3],
 * capped at 10.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rhythm fight, won by matching every note, then its hard quiz. */
public class RhythmFightTest {

    @Test
    public void matchingEveryNoteKnocksTheOpponentOutTwiceAndOpensTheHardQuiz() throws Exception {
        GameScreen2 g = Phone.startStage(2);
        Phone.waitFor(() -> g.screenState == 10, 5000);
        assertEquals(2, g.lastKey);
        assertEquals(194, g.messageKey);
        GameScreen a = Phone.field(g, "arenaScene");
        // Round 2's intro is recognised by resultDetail changing from this round 1 text.
        String firstBands = Phone.field(g, "resultDetail");
        Phone.playArena(() -> a.round == 2, 120000);
        // the first knock-out starts round 2: its intro again, with round 2's time bands
        Phone.waitFor(() -> a.phase == 0 && !firstBands.equals(Phone.field(g, "resultDetail")), 5000);
        assertEquals(10, g.screenState);
        assertEquals(194, g.messageKey);
        Phone.playArena(() -> false, 120000);
        assertEquals(14, g.screenState);
        Phone.waitForText(335);
        assertEquals(6, g.itemScreen.category);
        int before = g.scoreScreen.pendingPoints;
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            QuizTest.answer(g, true);
            // The third right answer is expected to give cue 13 in place of 10.
            assertEquals(i == 2 ? 13 : 10, g.itemScreen.soundCue);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> g.screenState == 15, 3000);
        // The cap of 10 matches RulesTest, where 14 points are saved as 10.
        assertEquals(Math.min(before + LevelTables.hardPoints[2][3], 10), GameScreen2.saveData.times[2]);
        assertTrue(GameScreen2.saveData.cleared[2]);
        assertEquals(196, g.scoreScreen.messageIndex);
    }
}
