/*
 * Drives a survival game to zero energy by a ball hit and checks the explosion, the slow final
 * tick, the game-over sound and screen, and that SELECT returns to a menu without Continue while
 * the score stays as it was.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void outOfEnergyBouncyExplodesAndTheGameOverScreenLeadsToTheMenu() {
        toMenu();
        newGame(0);
        hold();
        SoundCanvas.playerThread = null;
        pause(500);
        Sprite player = BouncyMIDlet.player;
        BouncyMIDlet.score = 3;
        // With energy at 2, one hit by ball A is enough to turn Bouncy into the explosion image
        // while the game is still running.
        BouncyMIDlet.energy = 2;
        hitByBall();
        assertSame(BouncyMIDlet.explosionImage, player.image);
        assertTrue(BouncyMIDlet.inGame);

        // The one tick after the explosion must take at least two seconds before the game-over
        // screen is set.
        long start = System.currentTimeMillis();
        ticks(1);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertSame("the game-over sound", SoundCanvas.sounds[2], SoundCanvas.pendingSound);
        assertFalse(BouncyMIDlet.inGame);
        assertScreen(GAME_OVER);
        painted();
        assertEquals(3, BouncyMIDlet.score);

        press(SELECT);
        assertScreen(MENU);
        painted();
        assertEquals("New Game", selected());
        assertNull("no Continue", ((String[]) get("menuItems"))[0]);
    }
}
