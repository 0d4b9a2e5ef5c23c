/*
 * Pauses a running game in two ways, by Back and by another Displayable taking the screen, and
 * checks that each pause lands on the menu and that Continue resumes the same game, which still
 * answers the keys.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    /**
     * Checks the pause left the same player and score, then holds LEFT until Bouncy moves left to
     * show the game thread runs again.
     */
    private static void assertPausedAndResumes(Sprite player, int score) {
        assertScreen(MENU);
        assertFalse(BouncyMIDlet.inGame);
        painted();
        assertEquals("Continue", selected());
        press(SELECT);
        assertTrue(BouncyMIDlet.inGame);
        assertSame(player, BouncyMIDlet.player);
        assertEquals(score, BouncyMIDlet.score);
        int x = player.xPos;
        down(LEFT);
        // Holding LEFT needs both a leftward speed and a smaller xPos than before, so a single
        // stale frame cannot pass.
        waitFor(() -> player.xSpeed < 0 && player.xPos < x, "the resumed game to steer Bouncy");
        up(LEFT);
    }

    @Test
    public void backAndHidingTheCanvasPauseToTheMenuAndContinueResumes() {
        toMenu();
        newGame(0);
        pause(300);
        BouncyMIDlet.score = 7;
        Sprite player = BouncyMIDlet.player;
        press(BACK);
        assertPausedAndResumes(player, 7);

        Display display = Display.getDisplay(midlet());
        // Showing another screen hides the canvas, which must pause the game through hideNotify.
        display.setCurrent(new Form("Incoming call"));
        waitFor(() -> !BouncyMIDlet.inGame, "hideNotify to pause the game");
        display.setCurrent(BouncyMIDlet.canvas);
        assertPausedAndResumes(player, 7);
        assertEquals(1, BouncyMIDlet.level);
    }
}
