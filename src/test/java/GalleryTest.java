import static org.junit.Assert.*;

import org.junit.Test;

/** The gallery lost, the score screen and the gallery rules: lanes, ammo, reload and lives. */
public class GalleryTest {

    /** A slot of the current row with a live regular target, or -1. */
    static int liveTarget(SlotGameScreen s) throws Exception {
        boolean[] row = Phone.<boolean[][]>field(s, "targets")[Phone.<Integer>field(s, "roundIndex")];
        int[] kinds = Phone.field(s, "slotKinds");
        for (int i = 0; i < 3; i++) {
            if (row[i] && kinds[i] != 3 && Phone.<Integer>field(s, "phase") == 1) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void lanesReloadAndFiveLostLivesEndOnTheScoreScreen() throws Exception {
        GameScreen2 g = Phone.startStage(0);
        Phone.waitFor(() -> g.screenState == 7 && g.battleScene != null, 5000);
        SlotGameScreen s = g.battleScene;
        assertEquals(0, g.lastKey);
        assertEquals(2, s.mode);
        assertEquals(267, g.messageKey);
        Phone.press(Phone.FIRE);
        assertEquals(1, (int) Phone.<Integer>field(s, "phase"));
        int[] ammo = Phone.field(s, "ammo");
        assertArrayEquals(Constants.laneAmmo, ammo);

        // lane 0: one shot at a live target scores one hit
        Phone.waitFor(() -> liveTarget(s) >= 0, 15000);
        boolean[] row = Phone.<boolean[][]>field(s, "targets")[Phone.<Integer>field(s, "roundIndex")];
        int target = liveTarget(s);
        while (Phone.<Integer>field(s, "selectedSlot") != target) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, (int) Phone.<Integer>field(s, "hitCount"));
        assertFalse(row[target]);
        assertEquals(5, ammo[0]);

        // lane 2: one shot, then empty until reloaded after 3 s
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(2, (int) Phone.<Integer>field(s, "selectedLane"));
        Phone.press(Phone.FIRE);
        assertEquals(0, ammo[2]);
        Phone.press(Phone.DOWN);
        assertTrue(Phone.<boolean[]>field(s, "reloading")[2]);
        Phone.press(Phone.FIRE);
        assertEquals(0, ammo[2]);
        Phone.waitFor(() -> ammo[2] == 1, 5000);

        // idle: escaped targets cost lives, five end the game
        Phone.waitFor(() -> g.screenState == 15, 60000);
        assertTrue(Phone.<Integer>field(s, "missCount") >= 5);
        assertEquals(197, g.scoreScreen.messageIndex);
        assertEquals(0, GameScreen2.saveData.times[0]);
        assertFalse(GameScreen2.saveData.cleared[0]);
        Phone.press(Phone.FIRE);
        assertEquals(2, g.screenState);
        assertEquals(2, g.menu.state);
        assertEquals(-1, g.lastKey);
    }
}
