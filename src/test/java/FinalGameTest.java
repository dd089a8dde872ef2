import static org.junit.Assert.*;

import org.junit.Test;

/** Game 5: the gallery and then the balance stage; balanced, every shot costs a life. */
public class FinalGameTest {

    @Test
    public void galleryThenBalanceThenShotsEndOnTheScoreScreenWithoutQuiz() throws Exception {
        GameScreen2 g = Phone.startStage(4);
        Phone.waitFor(() -> g.screenState == 9 && g.battleScene != null, 5000);
        assertEquals(5, g.battleScene.mode);
        assertEquals(277, g.messageKey);
        Phone.playGallery(150000);
        Phone.waitFor(() -> g.stageScene != null && g.stageScene.mode == 3 && g.resultPending, 10000);
        GameScene s = g.stageScene;
        assertEquals(275, g.messageKey);
        Phone.press(Phone.FIRE);
        assertEquals(2, s.state);

        // keep the slider on the bar for the 30 s of balance
        Motion slider = Phone.field(s, "sliderPosition");
        Motion centre = Phone.field(s, "barCenter");
        while (s.state == 2) {
            Phone.press(slider.x > centre.x ? Phone.LEFT : Phone.RIGHT);
            Thread.sleep(100);
        }
        assertEquals(1, s.state);

        // aiming: every shot costs one life; the stage ends won on a hit or lost with no life left
        int lives = s.lives;
        Phone.press(Phone.FIRE);
        assertEquals(lives - 1, s.lives);
        while (s.state != 6) {
            Phone.press(Phone.FIRE);
        }
        boolean won = g.messageKey == 284;
        assertTrue(won || g.messageKey == 271);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.screenState == 15, 3000);
        assertNull(g.itemScreen);
        assertEquals(won ? 196 : 197, g.scoreScreen.messageIndex);
        assertEquals(won, GameScreen2.saveData.cleared[4]);
    }
}
