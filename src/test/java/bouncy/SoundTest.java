/*
 * Adds a listener to every sound player and plays the game until each effect is heard, then turns
 * sound off and checks that a new game neither selects nor plays the apple sound.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /** the players that MicroEmulator's MIDI sequencer has played to their end */
    private final List<Player> played = new CopyOnWriteArrayList<>();

    /**
     * Waits until MicroEmulator reports that the player for the given sound index reached an
     * event.
     */
    private void assertPlayed(int sound) {
        waitFor(() -> played.contains(SoundCanvas.sounds[sound]), "sound " + sound + " to be played");
    }

    @Test
    public void effectsReachTheMidiPlayerOnlyWithSoundOn() {
        toMenu();
        // Listeners go on before the game starts so that no sound played later is missed.
        for (Player p : SoundCanvas.sounds) {
            p.addPlayerListener((player, event, data) -> played.add(player));
        }
        newGame(0);
        hold();
        Sprite ball = BouncyMIDlet.ballA;
        // Ball A is placed in view and kept still so that dynamite can explode it.
        ball.setXPos(60);
        ball.xSpeed = 0;

        // Coin plays sound 4, dynamite sound 1, the star starts looping sound 7 and the game over
        // plays sound 2.
        touch(13);
        assertPlayed(4);
        touch(12);
        assertTrue(ball.dead);
        assertPlayed(1);
        touch(14);
        waitFor(() -> SoundCanvas.sounds[7].getState() == Player.STARTED, "the star loop");
        pause(1000);
        assertEquals("the loop goes on", Player.STARTED, SoundCanvas.sounds[7].getState());
        BouncyMIDlet.energy = 0;
        ticks(1);
        assertPlayed(2);

        // From the game-over screen, SELECT opens the menu and three DOWN presses reach Settings.
        press(SELECT, DOWN, DOWN, DOWN, SELECT);
        assertScreen(SETTINGS);
        painted();
        // SELECT turns sound off, Back stores it, and three UP presses return to New Game.
        press(SELECT, BACK, UP, UP, UP);
        newGame(0);
        hold();
        // With sound off, touching an apple must leave pendingSound as it was.
        Player pending = SoundCanvas.pendingSound;
        touch(15);
        assertSame("no apple sound is selected", pending, SoundCanvas.pendingSound);
        pause(1000);
        assertTrue(played.stream().noneMatch(p -> p == SoundCanvas.sounds[0]));
    }
}
