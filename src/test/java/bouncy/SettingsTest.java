/*
 * Toggles sound in the settings screen and checks that the change takes effect only on Back, is
 * written to the settings store, and is read back by a new start.
 */
package bouncy;

import static bouncy.Phone.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundsToggleIsStoredOnBackAndHoldsAcrossStarts() {
        toMenu();
        // From New Game, three DOWN presses reach Settings.
        press(DOWN, DOWN, DOWN, SELECT);
        assertScreen(SETTINGS);
        painted();
        // SELECT flips the sound setting; LEFT and RIGHT are pressed too before Back applies the
        // change.
        press(SELECT, LEFT, RIGHT);
        assertTrue("unchanged until Back", SoundCanvas.soundEnabled);
        press(BACK);
        assertScreen(MENU);
        assertFalse(SoundCanvas.soundEnabled);

        SoundCanvas.soundEnabled = true; // as a new start of the phone's VM has it
        start();
        assertFalse(SoundCanvas.soundEnabled);
    }
}
