/*
 * Plays stage 0's gallery in both of its parts with Phone.playGallery, the second call starting
 * only after the first has left the scene in mode 3 with points pending, then answers the
 * three-question hard quiz and checks the save marks stage 0 cleared with a positive score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Game 1 won: both gallery parts cleared open the hard quiz of category 3. */
public class Game1WinTest {

    @Test
    public void clearingBothGalleryPartsOpensTheHardQuiz() throws Exception {
        GameScreen2 g = Phone.startStage(0);
        Phone.waitFor(() -> g.screenState == 7 && g.battleScene != null, 5000);
        Phone.playGallery(120000);
        assertEquals(3, g.battleScene.mode);
        assertEquals(265, g.messageKey);
        assertTrue(g.scoreScreen.pendingPoints > 0);
        Phone.playGallery(150000);
        Phone.waitFor(() -> g.screenState == 14, 5000);
        Phone.waitForText(333);
        assertEquals(3, g.itemScreen.category);
        assertTrue(g.itemScreen.hard);
        Phone.press(Phone.FIRE);
        // The first answer is wrong and the next two right, and the stage is still expected to
        // count as cleared.
        for (int i = 0; i < 3; i++) {
            QuizTest.answer(g, i > 0);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> g.screenState == 15, 3000);
        assertTrue(GameScreen2.saveData.cleared[0]);
        assertTrue(GameScreen2.saveData.times[0] > 0);
    }
}
