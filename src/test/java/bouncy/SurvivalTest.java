/*
 * Plays one game in mode 0 through the Phone helpers and checks several things in turn: the
 * player's speed under the '7' and '9' keys, the energy cost of a hit, the score for passing above
 * a ball, the replacement of a dead ball, and the move to level 2 once spawning is used up.
 * Between steps the test writes BouncyMIDlet's static fields directly to set up each case.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest {

    @Test
    public void steerTouchAndPassBallsUntilTheLevelIsCleared() {
        toMenu();
        newGame(0);
        hold();
        Sprite player = BouncyMIDlet.player, ball = BouncyMIDlet.ballA;
        // The ball is parked at x -60 with no speed so it stays out of the steering checks.
        ball.setXPos(-60);
        ball.xSpeed = 0;

        int x = player.xPos;
        down('7');
        ticks(3);
        assertEquals(-360, player.xSpeed);
        assertTrue(player.xPos < x);
        up('7');
        ticks(1);
        // A single tick after release takes 50 off the speed, from -360 to -310.
        assertEquals(-310, player.xSpeed);
        ticks(7);
        assertEquals("slows to a stop", 0, player.xSpeed);
        down('9');
        ticks(1);
        assertEquals(360, player.xSpeed);
        up('9');

        BouncyMIDlet.energy = 81;
        hitByBall();
        assertEquals("a kind 1 ball costs 3", 78, BouncyMIDlet.energy);

        int score = BouncyMIDlet.score;
        player.setYPos(10);
        player.xSpeed = 0;
        // The ball starts 256 units left of the player and moves right at 200. It is below the
        // player at y 100 against 10, so it passes under within the three ticks.
        ball.xPos = player.xPos - (4 << 6);
        ball.setYPos(100);
        ball.xSpeed = 200;
        ticks(3);
        assertEquals("passing over a ball scores one", score + 1, BouncyMIDlet.score);

        BouncyMIDlet.spawned = 20;
        ball.dead = true;
        ticks(1);
        assertNotSame(ball, BouncyMIDlet.ballA);
        assertEquals(21, BouncyMIDlet.spawned);

        // With spawning used up and no special, the level ends on the 26th tick and not before.
        BouncyMIDlet.spawned = BouncyMIDlet.maxSpawns;
        BouncyMIDlet.special = null;
        BouncyMIDlet.ballA.setXPos(-60);
        BouncyMIDlet.ballA.xSpeed = 0;
        ticks(25);
        assertTrue(BouncyMIDlet.inGame);
        ticks(1);
        assertFalse(BouncyMIDlet.inGame);
        assertScreen(LEVEL_START);
        assertEquals(2, BouncyMIDlet.level);
        painted();
        press(SELECT);
        assertSame(SoundCanvas.loadImage("/gfx/bg1.png"), get("backgroundImage"));
        assertEquals(score + 1, BouncyMIDlet.score);
    }
}
