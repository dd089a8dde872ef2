import static org.junit.Assert.*;

import org.junit.Test;

/** Game 2: the gallery and then the balance stage, lost when the slider leaves the bar. */
public class StageSceneTest {

    @Test
    public void galleryThenBalanceLostOffTheBarEndsOnTheScoreScreen() throws Exception {
        GameScreen2 g = Phone.startStage(1);
        Phone.waitFor(() -> g.screenState == 9 && g.battleScene != null, 5000);
        assertEquals(4, g.battleScene.mode);
        assertEquals(268, g.messageKey);
        Phone.playGallery(120000);
        Phone.waitFor(() -> g.stageScene != null && g.stageScene.mode == 2 && g.resultPending, 10000);
        GameScene s = g.stageScene;
        assertEquals(272, g.messageKey);
        assertEquals(0, s.state);
        assertTrue(g.scoreScreen.pendingPoints > 0);
        Phone.press(Phone.FIRE);
        assertEquals(2, s.state);
        // no key: the slider drifts away from the centre until it leaves the bar
        Phone.waitFor(() -> s.state == 6, 20000);
        assertEquals(269, g.messageKey);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.screenState == 15, 3000);
        assertEquals(197, g.scoreScreen.messageIndex);
        assertFalse(GameScreen2.saveData.cleared[1]);
    }
}
