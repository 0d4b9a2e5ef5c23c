/*
 * Pages through the instructions with SELECT and checks that the page stops at the last one and
 * that reopening from the menu starts at the first page again.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest {

    @Test
    public void selectTurnsTheNinePagesAndBackReturnsToTheMenu() {
        toMenu();
        press(DOWN, SELECT);
        assertScreen(HELP);
        assertTrue("two text lines fit beside each help icon",
                BouncyMIDlet.cannonballImage.getHeight() >= 2 * BouncyMIDlet.smallFont.getHeight() + 4);
        // Nine presses from page 0: the page rises to 8 and the ninth press keeps it at 8.
        for (int page = 1; page <= 9; page++) {
            painted();
            press(SELECT);
            assertEquals(Math.min(page, 8), get("helpPage"));
        }
        press(BACK);
        assertScreen(MENU);
        painted();
        // The menu still points at Instructions after Back, so SELECT reopens help.
        press(SELECT);
        assertScreen(HELP);
        assertEquals(0, get("helpPage"));
    }
}
