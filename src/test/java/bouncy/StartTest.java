/*
 * Starts on empty record stores and checks that the intro screen 0 gives way to the title, that
 * any key opens the menu, and that New Game is selected with no Continue entry.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void introGivesWayToTitleAndAKeyOpensTheMenuOnNewGame() {
        deleteStores();
        start();
        assertEquals(0, screen());
        waitFor(() -> screen() == TITLE, "the title");
        // The key '7' is not one of the keys Phone names, showing that any key leaves the title.
        press('7');
        assertScreen(MENU);
        painted();
        assertEquals("New Game", selected());
        assertNull("no Continue without a stored game", ((String[]) get("menuItems"))[0]);
    }
}
