/*
 * Calls the running game's save store, score panel, font, motion, animation, gallery, timer and
 * more-games loader directly, sharing one MIDlet started in start(). Tests write the shared save
 * data and the host's JAD attributes, and those writes stay in place for the tests that run after
 * them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game's own objects. */
public class RulesTest {

    static GameScreen2 g;

    @BeforeClass
    public static void start() throws Exception {
        g = Phone.start();
    }

    /** Sets a property of the JAD the host loaded, as another JAD would carry it. */
    static void jad(String key, String value) throws Exception {
        // Reflection reaches the private jad Manifest of the host's Common singleton and edits its
        // main attributes. A null value removes the key.
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        java.util.jar.Attributes a = ((java.util.jar.Manifest) jad.get(instance.get(null))).getMainAttributes();
        if (value == null) {
            a.remove(new java.util.jar.Attributes.Name(key));
        } else {
            a.putValue(key, value);
        }
    }

    @Test
    public void saveStoreReportsAMissingStoreAndReadsBackWhatItSaved() throws Exception {
        // Deleting "prefs" makes load start with no store, and the exception when nothing exists
        // yet is ignored.
        try {
            RecordStore.deleteRecordStore("prefs");
        } catch (Exception none) {
            // nothing saved yet
        }
        SaveStore s = new SaveStore(g);
        // With no record, load returns false and progress stays 0.
        assertFalse(s.load());
        assertEquals(0, s.progress);
        s.flags[1] = true;
        s.progress = 17;
        s.cleared[2] = true;
        s.times[4] = 9;
        assertTrue(s.save());
        // Saving twice and then counting one record at the end shows that save rewrites its record
        // rather than adding another.
        assertTrue(s.save());
        SaveStore t = new SaveStore(g);
        assertTrue(t.load());
        assertTrue(t.flags[1]);
        assertEquals(17, t.progress);
        assertTrue(t.cleared[2]);
        assertEquals(9, t.times[4]);
        assertEquals(1, RecordStore.openRecordStore("prefs", false).getNumRecords());
    }

    /** Ends game lastKey with the given points on the score panel, as a game's end does. */
    static void end(int lastKey, int points) {
        g.lastKey = lastKey;
        g.scoreScreen.pendingPoints = points;
        // needsUpdate is set so that update applies the points.
        g.scoreScreen.needsUpdate = true;
        g.scoreScreen.update(-1L);
    }

    @Test
    public void scorePanelKeepsTheBestCappedScoreSumsProgressAndRaisesTheRank() throws Exception {
        ScorePanel p = g.scoreScreen;
        SaveStore s = GameScreen2.saveData;
        s.reset();
        p.level = -1;
        g.gameOver = true;
        p.newRecord = true;
        // After reset, 14 points are saved capped at 10. With gameOver set, the message is 196,
        // and level stays -1.
        end(0, 14);
        assertEquals(10, s.times[0]);
        assertTrue(s.cleared[0]);
        assertEquals(196, p.messageIndex);
        assertEquals(-1, p.level);

        end(1, 3);
        // Progress is the sum of the best times: 10 + 3 = 13, which is enough for level 0 and
        // message 199.
        assertEquals(13, s.progress);
        assertEquals(0, p.level);
        assertEquals(g.strings[209], Phone.field(p, "message"));
        assertEquals(199, p.messageIndex);

        end(1, 2);
        // A lower result of 2 keeps the best of 3, and newBest stays false.
        assertEquals(3, s.times[1]);
        assertFalse(Phone.<Boolean>field(p, "newBest"));

        s.times[2] = s.times[3] = s.times[4] = 10;
        end(1, 5);
        // 10 + 5 + 10 + 10 + 10 = 45 gives level 2. With times[1] set to 8, a 0 result keeps 8, so
        // 10 + 8 + 10 + 10 + 10 = 48 gives level 3.
        assertEquals(45, s.progress);
        assertEquals(2, p.level);
        s.times[1] = 8;
        end(1, 0);
        assertEquals(48, s.progress);
        assertEquals(3, p.level);

        g.gameOver = false;
        // Without gameOver, the message is 197 for game 1 and 198 for game 0, and progress stays
        // 48.
        end(1, 0);
        assertEquals(197, p.messageIndex);
        end(0, 0);
        assertEquals(198, p.messageIndex);
        assertEquals(48, s.progress);
    }

    @Test
    public void addPointsDropsOnePointForEachTimeBandPassed() {
        ScorePanel p = g.scoreScreen;
        // Each pair is elapsed milliseconds and expected points. Up to 30000 gives 5, each band
        // passed after 30000, 45000, 60000 and 80000 drops one, and 500000 shows the floor of 1.
        int[][] cases = {{30000, 5}, {30001, 4}, {45001, 3}, {60001, 2}, {80001, 1}, {500000, 1}};
        for (int[] c : cases) {
            p.pendingPoints = 0;
            p.addPoints(0, c[0]);
            assertEquals("time " + c[0], c[1], p.pendingPoints);
        }
    }

    @Test
    public void fontWrapsAtTheWidthAndMeasuresOneLineHeightPerLine() {
        BitmapFont f = g.fonts[0];
        String text = "uno dos tres cuatro cinco seis";
        String oneLine = new String(f.wrapText(text, 1000));
        assertEquals(text, oneLine);
        String wrapped = new String(f.wrapText(text, f.measureWidth("uno dos tres")));
        // Wrapping puts '|' where a space was, so the length is unchanged.
        assertEquals(text.length(), wrapped.length());
        assertTrue(wrapped, wrapped.startsWith("uno dos tres|"));
        for (String line : wrapped.split("\\|")) {
            assertTrue(line, f.measureWidth(line) <= f.measureWidth("uno dos tres"));
        }
        int lines = wrapped.split("\\|").length;
        // Lines are lineHeight apart with a one-pixel gap between them, so three lines measure 3 ×
        // lineHeight + 2.
        assertEquals(lines * f.lineHeight + lines - 1, f.measureHeight(wrapped.toCharArray()));
        assertTrue(f.measureWidth("Mm") > f.measureWidth("M"));
    }

    @Test
    public void motionGlidesOverTimeAndMovesAtItsSpeed() {
        Motion m = new Motion(0, 0);
        m.glideTo(100, 40, 1000);
        // The first advance fixes the start time, so x is still 0. 500 ms into the 1000 ms glide,
        // x and y are halfway, 50 and 20, stored with 8 fraction bits.
        m.advance(10000);
        assertEquals(0, m.x);
        m.advance(10500);
        assertEquals(50 << 8, m.x);
        assertEquals(20 << 8, m.y);
        assertTrue(m.moving);
        // Past the end, the position clamps to the target and moving clears.
        m.advance(11600);
        assertEquals(100 << 8, m.x);
        assertFalse(m.moving);

        Motion n = new Motion(0, 0);
        n.moveTo(10, 0, 3 << 8);
        // Each step adds the speed of 3 pixels: 3, 6, 9, then 10 clamped on the fourth step. The
        // remaining steps only confirm that it has stopped.
        n.step();
        assertEquals(3 << 8, n.x);
        assertTrue(n.moving);
        for (int i = 0; i < 5; i++) {
            n.step();
        }
        assertEquals(10 << 8, n.x);
        assertFalse(n.moving);
    }

    @Test
    public void animationShiftsAFrameRightByItsXOffsetAndDownByItsYOffset() {
        // the third ammo pip of /12.bin is 5x6 with the offsets x 13, y 1
        Image screen = Image.createImage(20, 20);
        new Animation(8, 12, 22).paintFrame(screen.getGraphics(), 0, 0, 0, 3, 20);
        int[] rgb = new int[20 * 20];
        screen.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        // The first non-white column and row found in the painted image must equal the frame's
        // offsets.
        int left = 20, top = 20;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                left = Math.min(left, i % 20);
                top = Math.min(top, i / 20);
            }
        }
        assertEquals(13, left);
        assertEquals(1, top);
    }

    @Test
    public void galleryStartsAndPaintsInModeZero() {
        SlotGameScreen s = g.battleScene = new SlotGameScreen(g);
        s.start(0);
        s.paint(Image.createImage(128, 160).getGraphics());
        // Cleared again so the running game does not keep the scene built here.
        g.battleScene = null;
    }

    @Test
    public void timerCountsDownWhileRunningAndFinishesAtZero() {
        TimerPanel t = new TimerPanel(g);
        t.reset();
        Image screen = Image.createImage(128, 160);
        t.elapsedMillis = 2500;
        t.stopped = false;
        t.running = true;
        t.lastTickMillis = System.currentTimeMillis() - 600;
        t.paint(screen.getGraphics());
        // About 600 ms are taken off 2500, and the range allows for scheduling slack.
        assertTrue(t.elapsedMillis <= 1900 && t.elapsedMillis > 1500);
        assertFalse(t.finished);
        t.running = false;
        long held = t.elapsedMillis;
        t.paint(screen.getGraphics());
        // While not running, paint leaves the elapsed time unchanged.
        assertEquals(held, t.elapsedMillis);
        t.running = true;
        t.lastTickMillis = System.currentTimeMillis() - 950;
        t.paint(screen.getGraphics());
        assertTrue(t.finished);
    }

    @Test
    public void moreGamesModesDecideWhichLinksAreOffered() throws Exception {
        jad("MG_PRODUCTS", "SIM, TET,ABC");
        jad("MG_BUYURI_SIM", "http://localhost/buy/sim");
        jad("MG_CATURI_SIM", "http://localhost/catalog/sim");
        jad("MG_Impl", "wapstatic");
        // In wapstatic mode, only SIM of the three listed products is counted, with its buy link
        // and both catalogue links.
        GameScreen2.loadMoreGames();
        assertEquals(1, GameScreen2.moreGamesCount);
        assertTrue(GameScreen2.buyEnabled[0]);
        assertTrue(GameScreen2.catEnabled[0][0] && GameScreen2.catEnabled[0][1]);

        jad("MG_PRODUCTS", "SIM,SMC");
        jad("MG_Impl", "wap");
        GameScreen2.loadMoreGames();
        // In wap mode, SMC is counted but, having no URIs, gets no buy or catalogue link.
        assertEquals(2, GameScreen2.moreGamesCount);
        assertTrue(GameScreen2.buyEnabled[0]);
        assertFalse(GameScreen2.buyEnabled[1]);
        assertFalse(GameScreen2.catEnabled[1][0]);

        jad("MG_Impl", "static");
        GameScreen2.loadMoreGames();
        // In static mode, buy links are off and catalogue entries differ per product.
        assertTrue(GameScreen2.staticMode);
        assertFalse(GameScreen2.buyEnabled[0]);
        assertTrue(GameScreen2.catEnabled[1][0]);
        assertFalse(GameScreen2.catEnabled[0][1]);

        jad("MG_Impl", "other");
        GameScreen2.loadMoreGames();
        // An unknown mode or a missing MG_Impl offers no products.
        assertEquals(0, GameScreen2.moreGamesCount);
        jad("MG_Impl", null);
        GameScreen2.loadMoreGames();
        assertEquals(0, GameScreen2.moreGamesCount);
    }
}
