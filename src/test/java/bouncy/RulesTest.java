/*
 * Tests the rules directly on static game state: one game is started for the class and its thread
 * stopped, and each test resets level 1 and calls the game's methods or steps it with tick,
 * reading private fields and methods by reflection.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, checked on a running game stepped tick by tick. */
public class RulesTest {

    /**
     * Runs once per class; with the game thread held, only the tests' tick calls advance the game.
     */
    @BeforeClass
    public static void play() {
        toMenu();
        newGame(0);
        hold();
    }

    /**
     * Runs before each test so each starts from a survival level 1 with 50 energy, rebuilt by
     * newGame.
     */
    @Before
    public void level1() {
        set("gameMode", (byte) 0);
        BouncyMIDlet.level = 1;
        BouncyMIDlet.energy = 50;
        BouncyMIDlet.newGame();
        BouncyMIDlet.inGame = true;
        // Ball A is parked out of view at x -60 with no horizontal speed, so it neither hits
        // Bouncy nor keeps the level from ending.
        BouncyMIDlet.ballA.setXPos(-60);
        BouncyMIDlet.ballA.xSpeed = 0;
    }

    /**
     * A kind-1 ball placed at the given world position in pixels.
     */
    private static Sprite ballAt(int worldX, int worldY) {
        Sprite ball = new Sprite(1, 1);
        ball.setXPos(worldX);
        ball.setYPos(worldY);
        return ball;
    }

    @Test
    public void collisionIsACircleTestAndBounceSendsSpritesApart() {
        Sprite a = ballAt(20, 50);
        // Centres 11 pixels apart collide, horizontally or vertically, while 13 pixels apart do
        // not.
        assertTrue(BouncyMIDlet.collides(a, ballAt(31, 50)));
        assertFalse(BouncyMIDlet.collides(a, ballAt(33, 50)));
        assertTrue(BouncyMIDlet.collides(a, ballAt(20, 61)));

        // With b below and to the right of a, bounce sends a left at -400 and b right at 400 and
        // swaps the vertical directions: a.ySpeed goes from -300 to 200 and b.ySpeed from 100 to
        // -200.
        Sprite b = ballAt(30, 60);
        a.ySpeed = -300;
        b.ySpeed = 100;
        BouncyMIDlet.bounce(a, b);
        assertArrayEquals(new int[] {-400, 200, 400, -200}, new int[] {a.xSpeed, a.ySpeed, b.xSpeed, b.ySpeed});

        // A kind-4 sprite is the cannonball; in a bounce its xSpeed is left unchanged and a's
        // leftward speed is again -400.
        Sprite cannonball = new Sprite(1, 4);
        cannonball.setXPos(30);
        cannonball.setYPos(40);
        int speed = cannonball.xSpeed;
        BouncyMIDlet.bounce(a, cannonball);
        assertEquals("the cannonball keeps its course", speed, cannonball.xSpeed);
        assertEquals("and doubles the other's leap", -400, a.xSpeed);

        // After Sprite.respawn on both sprites, a bounce must leave all four speeds at zero; the
        // bitwise OR is zero only when every speed is zero.
        Sprite.respawn(a);
        Sprite.respawn(b);
        a.xSpeed = b.xSpeed = 300;
        BouncyMIDlet.bounce(a, b);
        assertEquals("two explosions stop", 0, a.xSpeed | b.xSpeed | a.ySpeed | b.ySpeed);
    }

    /**
     * A thousand draws of randomInt(3) must hit each of 0 to 3, and randomInt(0) must always give
     * 0.
     */
    @Test
    public void randomIntCoversZeroToMaxInclusive() {
        Set<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 1000; i++) {
            seen.add(BouncyMIDlet.randomInt(3));
            assertEquals(0, BouncyMIDlet.randomInt(0));
        }
        assertEquals("[0, 1, 2, 3]", seen.toString());
    }

    /**
     * Collects the kinds from 500 draws at the given level, either new balls or items from the
     * private spawnSpecial, which is invoked by reflection.
     */
    private static String kinds(int level, boolean balls) throws Exception {
        BouncyMIDlet.level = level;
        Method spawnSpecial = BouncyMIDlet.class.getDeclaredMethod("spawnSpecial");
        spawnSpecial.setAccessible(true);
        Set<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 500; i++) {
            if (balls) {
                seen.add(BouncyMIDlet.createBall().kind);
            } else {
                spawnSpecial.invoke(null);
                seen.add(BouncyMIDlet.special.kind);
            }
        }
        return seen.toString();
    }

    /**
     * Level 1 yields only kind-1 balls and items 13 and 15; levels 21 and 40 give the same set of
     * balls, so levels beyond the table reuse its last row.
     */
    @Test
    public void eachLevelDrawsFromItsRowOfTheKindTablesAndLevelsPast21UseTheLast() throws Exception {
        assertEquals("[1]", kinds(1, true));
        assertEquals("[13, 15]", kinds(1, false));
        assertEquals("[1, 3, 6]", kinds(7, true));
        assertEquals("[1, 2, 3, 4, 5, 6]", kinds(21, true));
        assertEquals("[1, 2, 3, 4, 5, 6]", kinds(40, true));
        assertEquals("[7, 8, 9, 10, 11, 13]", kinds(25, false));
    }

    /**
     * Starts with one spawn short of maxSpawns, then with the quota spawned but an item or a ball
     * in view; only when neither is left does the countdown start at 25.
     */
    @Test
    public void theLevelEndsOnlyWhenTheQuotaIsSpawnedAndNothingIsLeftInView() {
        BouncyMIDlet.spawned = BouncyMIDlet.maxSpawns - 1;
        ticks(1);
        assertEquals(0, get("levelEndCountdown"));
        BouncyMIDlet.spawned = BouncyMIDlet.maxSpawns;
        BouncyMIDlet.special = new Sprite(2, 13);
        ticks(1);
        assertEquals("an item is still falling", 0, get("levelEndCountdown"));
        BouncyMIDlet.special = null;
        BouncyMIDlet.ballA.setXPos(40);
        ticks(1);
        assertEquals("a ball is in view", 0, get("levelEndCountdown"));
        BouncyMIDlet.ballA.setXPos(-60);
        ticks(1);
        assertEquals(25, get("levelEndCountdown"));

        // From bgIndex 4 the next level wraps to background 0, and Sprite.baseOffset grows by 5 as
        // the balls speed up.
        BouncyMIDlet.bgIndex = 4;
        int offset = Sprite.baseOffset;
        ticks(25);
        assertScreen(LEVEL_START);
        assertEquals(2, BouncyMIDlet.level);
        assertEquals("the backgrounds wrap", 0, BouncyMIDlet.bgIndex);
        assertEquals("and the balls speed up", offset + 5, Sprite.baseOffset);
    }

    /**
     * Puts the game straight into name entry with the cursor on OK, so one SELECT submits the
     * given name and score.
     */
    private static void enter(int score, String name) {
        set("screen", NAME_ENTRY);
        set("cursorLetter", ((String[]) get("strings"))[BouncyMIDlet.STR_OK]);
        set("enteredName", name);
        BouncyMIDlet.score = score;
        BouncyMIDlet.inGame = false;
        press(SELECT);
        assertScreen(SCORES);
    }

    /**
     * Entries go in by score, with a new score placed below existing equal ones: 80 goes under
     * PRO's 80 and not above it.
     */
    @Test
    public void aNewScoreGoesIntoItsRankBelowEqualScores() {
        set("scoreMode", (byte) 0);
        BouncyMIDlet.resetHighScores();
        enter(21, "LOW");
        assertEquals("LOW", BouncyMIDlet.survivalNames[4]);
        enter(200, "TOP");
        enter(80, "TIE");
        assertArrayEquals(new String[] {"TOP", "HERO", "ACE", "PRO", "TIE"}, BouncyMIDlet.survivalNames);
        set("gameMode", (byte) 1);
        enter(60, "MID");
        assertArrayEquals(new int[] {100, 75, 60, 50, 30}, BouncyMIDlet.attackScores);
        assertEquals("MID", BouncyMIDlet.attackNames[2]);
    }

    /**
     * From energy 79, newGame in mode 1 leaves 84; drawing the bar clamps that to the maximum of
     * 81, and -4 to 0.
     */
    @Test
    public void energyNeverShowsAboveTheMaximum() {
        Image screen = Image.createImage(176, 220);
        BouncyMIDlet.energy = 79;
        set("gameMode", (byte) 1);
        BouncyMIDlet.newGame();
        assertEquals(84, BouncyMIDlet.energy);
        BouncyMIDlet.drawEnergyBar(screen.getGraphics());
        assertEquals(81, BouncyMIDlet.energy);
        BouncyMIDlet.energy = -4;
        BouncyMIDlet.drawEnergyBar(screen.getGraphics());
        assertEquals(0, BouncyMIDlet.energy);
    }

    /**
     * Each touch places a new item on Bouncy and steps once, returning what is still falling;
     * apple and coin are consumed and return null.
     */
    @Test
    public void itemsActWhenTheyTouchBouncy() {
        Sprite falling = new Sprite(2, 15);
        BouncyMIDlet.special = falling;
        int y = falling.yPos;
        ticks(1);
        assertTrue("out of reach an item falls on", falling == BouncyMIDlet.special && falling.yPos > y);

        touch(8);
        assertEquals("icecube", 60, BouncyMIDlet.iceTimer);
        assertEquals(0, BouncyMIDlet.player.xSpeed | BouncyMIDlet.player.ySpeed);
        int score = BouncyMIDlet.score;
        // The apple raises energy from the 50 set before each test to 60.
        assertNull(touch(15));
        assertEquals("apple", 60, BouncyMIDlet.energy);
        assertNull(touch(13));
        assertEquals("coin", score + 3, BouncyMIDlet.score);
        touch(7);
        assertEquals("medicine", 100, BouncyMIDlet.reverseTimer);
        touch(9);
        assertEquals("magnet", 100, BouncyMIDlet.magnetTimer);
        touch(10);
        assertEquals("mushroom", 80, BouncyMIDlet.crazyTimer);
        touch(11);
        assertEquals("anvil", 60, BouncyMIDlet.anvilTimer);
        assertEquals(400, BouncyMIDlet.player.gravity);

        // Dynamite explodes ball A, which is in view at x 60, and adds one point to the coin's
        // three, while ball B at x -60 is spared.
        Sprite ball = BouncyMIDlet.ballA;
        ball.setXPos(60);
        BouncyMIDlet.ballB.setXPos(-60);
        touch(12);
        assertSame("dynamite", BouncyMIDlet.explosionImage, ball.image);
        assertTrue(BouncyMIDlet.strikeActive);
        assertEquals(score + 4, BouncyMIDlet.score);
        assertFalse("a ball out of view is spared", BouncyMIDlet.ballB.image == BouncyMIDlet.explosionImage);

        // During the star a fresh ball four pixels left of Bouncy explodes on contact, scoring one
        // more point and leaving energy at 60.
        touch(14);
        assertEquals("star", 160, BouncyMIDlet.evilTimer);
        ball = BouncyMIDlet.createBall();
        BouncyMIDlet.ballA = ball;
        ball.xPos = BouncyMIDlet.player.xPos - (4 << 6);
        ball.yPos = BouncyMIDlet.player.yPos;
        ticks(1);
        assertSame(BouncyMIDlet.explosionImage, ball.image);
        assertEquals(score + 5, BouncyMIDlet.score);
        assertEquals(60, BouncyMIDlet.energy);
    }
}
