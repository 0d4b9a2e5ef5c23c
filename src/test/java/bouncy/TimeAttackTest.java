/*
 * Plays mode 1, which starts with 81 energy, and checks the timed rules: energy drops by one every
 * 20 ticks, a kind-15 special appears on tick 160, and starting level 2 adds five energy.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TimeAttackTest {

    @Test
    public void energyRunsDownAnAppleFallsEveryEightSecondsAndALevelAddsFive() {
        toMenu();
        newGame(1);
        hold();
        assertEquals(81, BouncyMIDlet.energy);
        BouncyMIDlet.ballA.setXPos(-60);
        BouncyMIDlet.ballA.xSpeed = 0;
        BouncyMIDlet.special = null;
        BouncyMIDlet.tickCounter = 0;

        // Twenty ticks make one second: the 19th leaves energy unchanged and the 20th takes one.
        ticks(19);
        assertEquals(81, BouncyMIDlet.energy);
        ticks(1);
        assertEquals("one a second", 80, BouncyMIDlet.energy);
        // At tick 160, eight seconds in, energy is 81 - 8 = 73 and the special appears.
        ticks(139);
        assertNull(BouncyMIDlet.special);
        ticks(1);
        assertEquals(15, BouncyMIDlet.special.kind);
        assertEquals(73, BouncyMIDlet.energy);

        BouncyMIDlet.energy = 70;
        BouncyMIDlet.special = null;
        BouncyMIDlet.spawned = BouncyMIDlet.maxSpawns;
        ticks(26);
        assertScreen(LEVEL_START);
        press(SELECT);
        assertEquals(2, BouncyMIDlet.level);
        // 70 + 5 = 75.
        assertEquals(75, BouncyMIDlet.energy);
    }
}
