/*
 * Opens the high-score table of the second mode and checks that clearing it needs a confirmation,
 * that LEFT declines, and that confirming writes only that mode's defaults to the store.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void clearAsksAndResetsOnlyTheChosenModesTable() {
        toMenu();
        BouncyMIDlet.survivalScores[0] = 500;
        BouncyMIDlet.attackScores[0] = 400;
        BouncyMIDlet.attackNames[0] = "ME";
        // From New Game, two DOWN presses reach High Score.
        press(DOWN, DOWN, SELECT);
        assertScreen(MODE_SCORES);
        // DOWN on the mode screen picks the second mode, which sets scoreMode to 1.
        press(DOWN, SELECT);
        assertScreen(SCORES);
        assertEquals((byte) 1, get("scoreMode"));

        press(SELECT);
        assertScreen(CONFIRM_CLEAR);
        press(LEFT);
        assertScreen(SCORES);
        assertEquals(400, BouncyMIDlet.attackScores[0]);

        // The first SELECT asks again and the second confirms, so the table is reset to its
        // defaults.
        press(SELECT, SELECT);
        assertScreen(SCORES);
        assertEquals("FLASH", BouncyMIDlet.attackNames[0]);
        assertEquals(100, BouncyMIDlet.attackScores[0]);
        assertEquals(500, BouncyMIDlet.survivalScores[0]);
        // Zeroing the entry and reloading shows the defaults were written to the store, not only
        // to memory.
        BouncyMIDlet.attackScores[0] = 0;
        BouncyMIDlet.loadHighScores();
        assertEquals("the defaults are stored", 100, BouncyMIDlet.attackScores[0]);

        press(BACK);
        assertScreen(MODE_SCORES);
        press(BACK);
        assertScreen(MENU);
    }
}
