/*
 * Walks from the menu through the mode choice to the level-start screen and checks that a new
 * survival game begins on level 1 with its starting values and first background, and then runs.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void modeChoiceThenGetReadyStartsLevelOne() {
        toMenu();
        press(SELECT);
        assertScreen(MODE_PLAY);
        // UP on the two-entry mode screen wraps to the second mode.
        press(UP);
        assertEquals((byte) 1, get("gameMode"));
        press(BACK);
        assertScreen(MENU);
        assertEquals("Back restores the mode used before", (byte) 0, get("gameMode"));
        painted();

        press(SELECT);
        // Two DOWN presses go round both modes and come back to mode 0.
        press(DOWN, DOWN);
        assertEquals((byte) 0, get("gameMode"));
        press(SELECT);
        assertScreen(LEVEL_START);
        painted();
        // Set just before the start so the assertions show that starting the level resets the
        // score.
        BouncyMIDlet.score = 5;
        press(SELECT);
        assertTrue(BouncyMIDlet.inGame);
        assertEquals(1, BouncyMIDlet.level);
        assertEquals(81, BouncyMIDlet.energy);
        assertEquals(0, BouncyMIDlet.score);
        assertEquals(0, BouncyMIDlet.bgIndex);
        assertSame(SoundCanvas.loadImage("/gfx/bg0.png"), get("backgroundImage"));
        // The game thread has run once Bouncy's vertical speed is no longer zero.
        waitFor(() -> BouncyMIDlet.player.ySpeed != 0, "the game to run");
    }
}
