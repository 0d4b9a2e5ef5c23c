/*
 * Checks that choosing Exit from the menu stores a paused game, that a fresh start of the MIDlet
 * offers Continue and restores that game, and that after a game over nothing is kept. The helper
 * walks up the menu to Exit, sends SELECT, waits on the MIDlet's private destroyed flag, then
 * starts the MIDlet again on the same file-backed record stores and passes the title.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /**
     * Reads MIDlet's private destroyed field by reflection; a missing field fails the test as an
     * AssertionError.
     */
    private static boolean destroyed(MIDlet midlet) {
        try {
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            return destroyed.getBoolean(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moving up from any entry reaches Exit because the menu wraps.
     */
    private static void exitAndStartAgain() {
        painted();
        while (!"Exit".equals(selected())) {
            press(UP);
        }
        BouncyMIDlet midlet = midlet();
        // Unlike press, this sends only the key press, with no release and no sync wait, so
        // nothing more is asked of the MIDlet that this key ends.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(SELECT);
        waitFor(() -> destroyed(midlet), "Exit to end the MIDlet");
        start();
        waitFor(() -> screen() == TITLE, "the title");
        press(SELECT);
        painted();
    }

    @Test
    public void exitStoresTheGameAndContinueAfterARestartResumesIt() {
        toMenu();
        newGame(0);
        pause(500);
        press(BACK);
        BouncyMIDlet.score = 12;
        Sprite player = BouncyMIDlet.player, ball = BouncyMIDlet.ballA;
        int level = BouncyMIDlet.level, energy = BouncyMIDlet.energy;
        // Positions keep six fraction bits, so shifting by 6 compares whole pixels; an xPos of
        // 3840 is pixel 60.
        int[] positions = {player.xPos >> 6, player.yPos >> 6, ball.xPos >> 6, ball.yPos >> 6};
        exitAndStartAgain();

        assertEquals("Continue", selected());
        // A different player object shows that the state was read back from the store and not kept
        // in memory.
        assertTrue(BouncyMIDlet.player != player);
        assertEquals(12, BouncyMIDlet.score);
        assertEquals(level, BouncyMIDlet.level);
        assertEquals(energy, BouncyMIDlet.energy);
        assertEquals(ball.kind, BouncyMIDlet.ballA.kind);
        int[] restored = {BouncyMIDlet.player.xPos >> 6, BouncyMIDlet.player.yPos >> 6,
            BouncyMIDlet.ballA.xPos >> 6, BouncyMIDlet.ballA.yPos >> 6};
        assertEquals(java.util.Arrays.toString(positions), java.util.Arrays.toString(restored));
        press(SELECT);
        assertTrue(BouncyMIDlet.inGame);

        // With the game thread stopped, one tick at zero energy ends the game; the exit after that
        // game over must leave no kept game, so the menu opens on New Game with no Continue entry.
        hold();
        BouncyMIDlet.energy = 0;
        midlet().tick();
        assertScreen(GAME_OVER);
        press(SELECT);
        exitAndStartAgain();
        assertEquals("New Game", selected());
        assertNull(((String[]) get("menuItems"))[0]);
    }
}
