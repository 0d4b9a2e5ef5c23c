/*
 * Walks the main menu with UP and DOWN to check that it wraps at both ends and that Continue
 * appears at the top only once a game has been left with Back.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    /**
     * Presses the key once per expected entry and checks the selection after each press.
     */
    private static void assertWalk(int key, String... entries) {
        for (String entry : entries) {
            press(key);
            assertEquals(entry, selected());
        }
    }

    @Test
    public void upAndDownWrapAndContinueIsOfferedOnlyWhileAGameIsKept() {
        toMenu();
        assertWalk(DOWN, "Instructions", "High Score", "Settings", "Exit", "New Game");
        assertWalk(UP, "Exit", "Settings");
        assertWalk(DOWN, "Exit", "New Game");

        // Leaving a running game with Back keeps it, so the menu adds Continue and selects it.
        newGame(0);
        press(BACK);
        assertScreen(MENU);
        painted();
        assertEquals("Continue", selected());
        assertWalk(UP, "Exit");
        assertWalk(DOWN, "Continue", "New Game");
        assertWalk(UP, "Continue");
    }
}
