/*
 * Starts with more-games lines for three products, and the test expects two to be counted. XYZ
 * gets type -1. The sixth main-menu entry's pages lead to a buy page, where FIRE is expected to
 * print the buy URL and end the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** A JAD with more-games properties adds the sixth entry, whose pages open links. */
public class MoreGamesTest {

    @Test
    public void productPagesShowInformationWithoutUrlAndOpenTheBuyLink() throws Exception {
        GameScreen2 g = Phone.start("MG_Impl: wapstatic", "MG_PRODUCTS: TET,XYZ,SMC",
            "MG_BUYURI_TET: http://localhost/buy/tet", "MG_CATURI_TET: http://localhost/catalog/tet");
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen2.moreGamesCount);
        assertArrayEquals(new int[] {0, -1, 2}, GameScreen2.moreGamesTypes);
        assertEquals(6, Phone.<String[]>field(g.menu, "labels").length);
        assertEquals(1, g.menu.state);
        Phone.choose(5);
        assertEquals(13, g.menu.state);
        assertEquals(g.strings[309], Phone.<String[]>field(g.menu, "labels")[4]);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(14, g.menu.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, g.menu.state);
        Phone.press(Phone.LEFT);
        assertEquals(0, g.menu.cursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(16, g.menu.state);
        Phone.press(Phone.SOFT_RIGHT);
        // Backing out of state 16 leaves toggleIndex at 0, and FIRE then opens state 15.
        assertEquals(0, (int) Phone.<Integer>field(g.menu, "toggleIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(15, g.menu.state);

        // The URL the host opens is looked for on System.out, so output is captured until the
        // finally block restores the console, even when a wait fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // Called directly instead of through Phone.press, since the MIDlet is expected to end.
            g.keyPressed(Phone.FIRE);
            Phone.waitFor(() -> out.toString().contains("http://localhost/buy/tet"), 3000);
            // the MIDlet ended: the host shows its launcher instead of the game
            Phone.waitFor(() -> GameScreen2.isHidden, 3000);
        } finally {
            System.setOut(console);
        }
    }
}
