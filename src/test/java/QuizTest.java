/*
 * answer finds the correct slot by matching q.choices against the answer table and then moves the
 * cursor with DOWN. The test plays stage 3's quiz through categories 0 to 2, six questions each,
 * and then plays it again with four misses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The regular quiz and its rules: answer check, category points, miss slot and the fourth miss. */
public class QuizTest {

    /** Picks the right answer, or the one after it, with the cursor and FIRE. */
    static void answer(GameScreen2 g, boolean right) throws Exception {
        QuizScreen q = g.itemScreen;
        int[][] kinds = {Constants.category0Answers, Constants.category1Answers, Constants.category2Answers};
        // Hard quizzes read LevelTables.hardAnswers by category. Regular quizzes read one of the
        // three Constants tables, so only categories 0 to 2 can be looked up there.
        int kind = q.hard ? LevelTables.hardAnswers[q.category][q.questionIndex] : kinds[q.category][q.questionIndex];
        int slot = 0;
        for (int m = 0; m < 4; m++) {
            if (q.choices[m] == kind) {
                slot = m;
            }
        }
        // A wrong pick is the next slot modulo 4, so correct slot 3 gives wrong slot 0.
        slot = right ? slot : (slot + 1) % 4;
        // Only DOWN is pressed, so reaching a slot above the cursor relies on the cursor wrapping
        // from 3 to 0.
        while (q.cursor != slot) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(right ? 3 : 4, q.lastState);
    }

    @Test
    public void rightAnswersScoreTheCategoryAndTheFourthMissEndsOnTheScoreScreen() throws Exception {
        GameScreen2 g = Phone.startStage(3);
        Phone.waitFor(() -> g.screenState == 11, 5000);
        Phone.waitForText(336);
        assertEquals(5, g.messageKey);
        QuizScreen q = g.itemScreen;
        Phone.press(Phone.FIRE);
        assertEquals(2, q.lastState);
        assertEquals(1, q.round);
        assertTrue(g.timer.running);
        String shown = g.itemScreen.questionText.replace('|', ' ');
        assertEquals(g.strings[Constants.category0Questions[q.questionIndex]], shown);

        for (int i = 0; i < 6; i++) {
            answer(g, true);
            assertEquals(i + 1, q.correctCount);
            assertEquals(i == 5 ? 11 : 10, q.soundCue);
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, q.category);
        assertEquals(3, g.scoreScreen.pendingPoints);

        // category 1: three misses among six questions, then category 2 all right
        for (int i = 0; i < 6; i++) {
            answer(g, i >= 3);
            if (i < 3) {
                assertEquals(Constants.missCues[1][i], q.soundCue);
            }
            Phone.press(Phone.FIRE);
            // Misses at i 0 to 2 give slot 1, 2 and 3, right answers at i 3 and 4 keep 3, and the
            // category's last answer at i 5 resets it to 0.
            assertEquals(i < 3 ? i + 1 : i < 5 ? 3 : 0, q.slot);
        }
        assertEquals(2, q.category);
        assertEquals(3 + 1, g.scoreScreen.pendingPoints);
        for (int i = 0; i < 6; i++) {
            answer(g, true);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> g.screenState == 15, 3000);
        // Category points 3, 1 and 4, from zero, three and zero misses, sum to the saved 8.
        assertEquals(3 + 1 + 4, GameScreen2.saveData.times[3]);
        assertEquals(196, g.scoreScreen.messageIndex);

        // again, and four misses end it with no new points
        Phone.press(Phone.FIRE);
        assertEquals(2, g.menu.state);
        Phone.choose(3);
        Phone.waitFor(() -> g.screenState == 11 && g.itemScreen != q && g.itemScreen.choices != null, 5000);
        Phone.press(Phone.FIRE);
        for (int miss = 1; miss <= 4; miss++) {
            answer(g, false);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> g.screenState == 15, 3000);
        assertEquals(198, g.scoreScreen.messageIndex);
        // Four misses end the quiz with message 198 and the stored best of 8 unchanged.
        assertEquals(8, GameScreen2.saveData.times[3]);
    }
}
