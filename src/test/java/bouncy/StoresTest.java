/*
 * Plays an attack-mode game held at a fixed point and checks that saveGame and loadGame bring
 * every game field back, that each mode's high scores sit in their own record, and that the
 * settings store keeps a single record.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three record stores: the kept game, the two high-score tables and the settings. */
public class StoresTest {

    /**
     * Mode 1 is used so that loading the game must also restore gameMode from 1 after the test
     * sets it to 0.
     */
    @BeforeClass
    public static void play() {
        toMenu();
        newGame(1);
        pause(500);
        hold();
    }

    /**
     * Joins a sprite's fields into one line, with position in whole pixels; for balls it adds
     * kind, animation, respawn and facing.
     */
    private static String fields(Sprite s, boolean ball) {
        String text = (s.xPos >> 6) + "," + (s.yPos >> 6) + " " + s.xSpeed + " " + s.ySpeed + " "
            + s.gravity + " " + s.specialMaxOffset + " " + s.specialMaxTilt + " " + s.specialWidth + " "
            + s.specialFrame;
        return ball ? text + " kind " + s.kind + " " + s.turnDelay + " " + s.frameIndex + " " + s.frameTimer
            + " " + s.specialTimer + " " + s.dead + " " + s.respawnDelay + " " + s.facingLeft : text;
    }

    /**
     * Reads the top-left pixel, which tells apart the background images loaded from different
     * files.
     */
    private static int colour(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /**
     * Joins every field the kept game holds into one string, so a single comparison covers them
     * all and names the field that differs.
     */
    private static String game() {
        Sprite item = BouncyMIDlet.special;
        return BouncyMIDlet.level + " " + BouncyMIDlet.energy + " " + BouncyMIDlet.score + " "
            + BouncyMIDlet.bgIndex + " " + colour((Image) get("backgroundImage")) + " " + BouncyMIDlet.spawned + " "
            + BouncyMIDlet.reverseTimer + " " + BouncyMIDlet.iceTimer + " " + BouncyMIDlet.hitCooldown + " "
            + BouncyMIDlet.crazyTimer + " " + BouncyMIDlet.anvilTimer + " " + BouncyMIDlet.magnetTimer + " "
            + BouncyMIDlet.evilTimer + " " + BouncyMIDlet.strikeActive + " " + BouncyMIDlet.tickCounter + " "
            + get("gameMode") + " " + BouncyMIDlet.spawnDelay + " " + Sprite.baseOffset + " "
            + Sprite.bounceCount + "\nBouncy " + fields(BouncyMIDlet.player, false)
            + "\nA " + fields(BouncyMIDlet.ballA, true) + "\nB " + fields(BouncyMIDlet.ballB, true)
            + "\nitem " + item.kind + " " + (item.xPos >> 6) + "," + (item.yPos >> 6) + " " + item.frameIndex
            + " " + item.frameTimer + " " + item.facingLeft;
    }

    @Test
    public void theKeptGameComesBackFieldForField() {
        // The star sets its timer, and a coin item is placed before three ticks so the saved game
        // holds an item with its animation state.
        touch(14);
        BouncyMIDlet.special = new Sprite(2, 13);
        ticks(3);
        // Values that differ from any reset state, so a field left out of save or load shows up in
        // the comparison.
        BouncyMIDlet.level = 7;
        BouncyMIDlet.bgIndex = 3;
        BouncyMIDlet.score = 41;
        BouncyMIDlet.spawned = 9;
        BouncyMIDlet.reverseTimer = 11;
        BouncyMIDlet.iceTimer = 12;
        BouncyMIDlet.hitCooldown = 13;
        BouncyMIDlet.anvilTimer = 14;
        BouncyMIDlet.spawnDelay = 6;
        Sprite.baseOffset = 10;
        BouncyMIDlet.ballA.dead = true;
        BouncyMIDlet.ballA.respawnDelay = 2;
        set("backgroundImage", SoundCanvas.loadImage("/gfx/bg3.png"));
        String saved = game();
        BouncyMIDlet.saveGame();

        set("freshStart", true);
        set("gameMode", (byte) 0);
        // With freshStart set and gameMode 0, newGame overwrites the state, and the Sprite statics
        // are zeroed too, so only loadGame can bring the saved values back.
        BouncyMIDlet.newGame();
        Sprite.baseOffset = Sprite.bounceCount = 0;
        BouncyMIDlet.loadGame();
        assertEquals(saved, game());
        // After loading, the kept game is no longer reported as stored.
        assertFalse("a kept game is read once", BouncyMIDlet.hasSavedGame());
    }

    @Test
    public void eachModeKeepsItsOwnHighScoreRecord() {
        BouncyMIDlet.attackScores[1] = 90;
        BouncyMIDlet.survivalScores[1] = 120;
        // Saving mode 1 writes only the attack table, so survival's unsaved 120 is lost on reload
        // and its default of 100 returns.
        BouncyMIDlet.saveHighScores((byte) 1);
        BouncyMIDlet.attackScores[1] = 0;
        BouncyMIDlet.loadHighScores();
        assertEquals(90, BouncyMIDlet.attackScores[1]);
        assertEquals("survival's record is untouched", 100, BouncyMIDlet.survivalScores[1]);

        // Saving mode 0 then leaves the attack record as it was, still 90.
        BouncyMIDlet.survivalNames[0] = "NEW";
        BouncyMIDlet.saveHighScores((byte) 0);
        BouncyMIDlet.loadHighScores();
        assertArrayEquals(new String[] {"NEW", "ACE", "PRO", "STAR", "ROOKIE"}, BouncyMIDlet.survivalNames);
        assertEquals(90, BouncyMIDlet.attackScores[1]);
    }

    @Test
    public void theSettingsRecordHoldsSoundAndVibrationAndIsOverwritten() throws Exception {
        SoundCanvas.soundEnabled = false;
        BouncyMIDlet.vibrationOn = true;
        // Saving twice must overwrite the record rather than add one, so the store ends with one
        // record.
        BouncyMIDlet.saveSettings();
        BouncyMIDlet.saveSettings();
        SoundCanvas.soundEnabled = true;
        BouncyMIDlet.vibrationOn = false;
        BouncyMIDlet.loadSettings();
        assertFalse(SoundCanvas.soundEnabled);
        assertTrue(BouncyMIDlet.vibrationOn);
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();
    }
}
