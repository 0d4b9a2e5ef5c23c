/*
 * Ends a survival game with a score of 60 and types a name on the letter grid, checking the cursor
 * moves, the six-letter limit, deletion with Back, and the rank and store of the new entry.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    private static void assertCursor(int key, String letter) {
        press(key);
        assertEquals(letter, get("cursorLetter"));
    }

    @Test
    public void aBeatenTableTakesTheEnteredNameInRankOrder() {
        toMenu();
        newGame(0);
        hold();
        // A score of 60 beats the fifth survival entry, so a tick at zero energy leads to name
        // entry rather than the game-over screen.
        BouncyMIDlet.score = 60;
        BouncyMIDlet.energy = 0;
        ticks(1);
        assertScreen(NAME_ENTRY);
        painted();

        // The grid moves by nine per row and wraps within a row: B down gives K, J left gives R,
        // and the row S to Z ends with the space mark "_"; the OK entry lies below the last row,
        // under W.
        assertCursor(RIGHT, "B");
        assertCursor(DOWN, "K");
        press(SELECT);
        assertCursor(LEFT, "J");
        assertCursor(LEFT, "R");
        assertCursor(DOWN, "_");
        press(SELECT);
        assertCursor(LEFT, "Z");
        assertCursor(RIGHT, "_");
        assertCursor(RIGHT, "S");
        assertCursor(UP, "J");
        assertCursor(UP, "A");
        assertCursor(DOWN, "J");
        // The name already holds "K" and a space, so only four of the five J's fit into the six
        // letters.
        press(SELECT, SELECT, SELECT, SELECT, SELECT);
        assertEquals("six letters at most", "K JJJJ", get("enteredName"));
        // Each Back removes the last letter, leaving "K J"; the cursor stays on J.
        press(BACK, BACK, BACK);
        assertEquals("K J", get("enteredName"));
        assertCursor(DOWN, "S");
        assertCursor(DOWN, "OK");
        assertCursor(UP, "W");
        assertCursor(DOWN, "OK");
        press(SELECT);

        assertScreen(SCORES);
        // 60 ranks between PRO's 80 and STAR's 50, pushing the last default entry out of the
        // table.
        String[] names = {"HERO", "ACE", "PRO", "K J", "STAR"};
        assertArrayEquals(names, BouncyMIDlet.survivalNames);
        assertArrayEquals(new int[] {150, 100, 80, 60, 50}, BouncyMIDlet.survivalScores);
        // Blanking one entry and reloading proves the table was saved to the record store.
        BouncyMIDlet.survivalNames[3] = "";
        BouncyMIDlet.loadHighScores();
        assertArrayEquals("stored", names, BouncyMIDlet.survivalNames);
        painted();
        press(SELECT);
        assertScreen(SCORES);
        press(BACK);
        assertScreen(MENU);
    }
}
