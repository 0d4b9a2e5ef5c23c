/*
 * Serves as the game's full-screen canvas: it sizes a centered 176x208 layout, caches images,
 * turns raw key codes into the game's action codes, and routes painting and keys to BouncyMIDlet
 * depending on BouncyMIDlet.inGame. It also owns sound playback in static state. loadSounds fills
 * an eight-slot Player array. selectSound only queues one player in pendingSound, and
 * playPendingSound later stops everything and starts the queued one, letting the looping star
 * sound in slot 7 be replaced only by itself.
 */
package bouncy;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundCanvas extends FullCanvas {
    private BouncyMIDlet midlet = null;
    public static final boolean debugLog = false;
    public static final boolean traceEnabled = false;

    public static final boolean testMode = true;
    /**
     * Holds the VolumeControl of whichever player playSound started most recently, and is
     * overwritten on each call.
     */
    private static VolumeControl volumeControl;

    public static final String keyGroupOne = "1,4,7";
    public static final String keyGroupTwo = "3,6,9";
    public static final int skyColor = 0x99BBFF;

    public static final int pollDelay = 14934;
    /**
     * Keyed by resource path and filled only by loadImage; nothing in this class removes entries,
     * so a loaded image stays referenced here.
     */
    static Hashtable imageCache = new Hashtable();

    public SoundCanvas(BouncyMIDlet midlet) {
        this.midlet = midlet;
        BouncyMIDlet.screenWidth = getWidth();
        BouncyMIDlet.screenHeight = getHeight();
        // The layout size is fixed whatever the screen, so the offsets below can go negative: a
        // 128x160 screen gives areaX = (128-176)>>1 = -24 and areaY = (160-208)>>1 = -24.
        BouncyMIDlet.areaWidth = 176;
        BouncyMIDlet.areaHeight = 208;
        // offsets that center the base layout on the actual screen
        BouncyMIDlet.areaX = (BouncyMIDlet.screenWidth - BouncyMIDlet.areaWidth) >> 1;
        // On a 240x320 screen this gives areaX = 32 and areaY = 56, so groundY below becomes 173.
        BouncyMIDlet.areaY = (BouncyMIDlet.screenHeight - BouncyMIDlet.areaHeight) >> 1;
        // groundY sits 117 pixels below the top of the centered 176x208 layout.
        BouncyMIDlet.groundY = BouncyMIDlet.areaY + 117;
        // Each construction reloads all sounds; with soundEnabled false the sounds array is not
        // created here, and the sound methods return early on the same flag.
        if (soundEnabled)
            loadSounds();

    }

    /**
     * A cached image is returned without touching the resource again; a failed load returns null
     * and is not cached, so a later call tries again.
     */
    public static Image loadImage(String file) {
        if (imageCache.containsKey(file))
            return (Image) imageCache.get(file);

        try {
            Image img = Image.createImage(file);
            imageCache.put(file, img);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps a key code and its game action to an action code.
     * @param keyCode
     * @param gameAction
     * @return action code, or -1 if the key is not mapped
     */
    public static int mapKeyToAction(int keyCode, int gameAction) {
        // soft keys
        if (keyCode == -6 || keyCode == -5) {
            return BouncyMIDlet.KEY_SELECT;
        }
        if (keyCode == -7) {
            return BouncyMIDlet.KEY_BACK;
        }
        // Soft keys are tested first, so they win even if the device also gives them a game
        // action.
        switch (gameAction) {
            // A game action of 0 means the key has no game action, so the numeric keys are mapped
            // by character code: the 1, 4, 7 column goes left, 3, 6, 9 goes right, and 5 matches
            // FIRE.
            case 0:
                switch (keyCode) {
                    case Canvas.KEY_NUM1:
                        return BouncyMIDlet.KEY_LEFT;
                    case Canvas.KEY_NUM2:
                        return BouncyMIDlet.KEY_UP;
                    case Canvas.KEY_NUM3:
                        return BouncyMIDlet.KEY_RIGHT;
                    case Canvas.KEY_NUM4:
                        return BouncyMIDlet.KEY_LEFT;
                    case Canvas.KEY_NUM5:
                        return BouncyMIDlet.KEY_SELECT;
                    case Canvas.KEY_NUM6:
                        return BouncyMIDlet.KEY_RIGHT;
                    case Canvas.KEY_NUM7:
                        return BouncyMIDlet.KEY_LEFT;
                    case Canvas.KEY_NUM8:
                        return BouncyMIDlet.KEY_DOWN;
                    case Canvas.KEY_NUM9:
                        return BouncyMIDlet.KEY_RIGHT;
                    default:
                        return BouncyMIDlet.KEY_NONE;
                }
            case Canvas.UP:
                return BouncyMIDlet.KEY_UP;
            case Canvas.LEFT:
                return BouncyMIDlet.KEY_LEFT;
            case Canvas.RIGHT:
                return BouncyMIDlet.KEY_RIGHT;
            case Canvas.DOWN:
                return BouncyMIDlet.KEY_DOWN;
            case Canvas.FIRE:
                return BouncyMIDlet.KEY_SELECT;
            // The four game keys follow the numeric columns: A and C go left, B and D go right.
            case Canvas.GAME_A:
                return BouncyMIDlet.KEY_LEFT;
            case Canvas.GAME_B:
                return BouncyMIDlet.KEY_RIGHT;
            case Canvas.GAME_C:
                return BouncyMIDlet.KEY_LEFT;
            case Canvas.GAME_D:
                return BouncyMIDlet.KEY_RIGHT;
        }
        // Any other game action, such as one added by a device, ends here.
        return BouncyMIDlet.KEY_NONE;
    }

    public void hideNotify() {
        BouncyMIDlet.onHideNotify();
    }

    public void showNotify() {
        // Only raises the flag; BouncyMIDlet decides what to do with it after the canvas is shown
        // again.
        BouncyMIDlet.freshScreen = true;
    }

    /**
     * Menu screens get smallFont set before painting, while gameplay painting sets up its own
     * graphics state.
     */
    protected synchronized void paint(Graphics g) {

        if (BouncyMIDlet.inGame) {
            midlet.paintGameplay(g);
        } else {
            g.setFont(BouncyMIDlet.smallFont);
            BouncyMIDlet.paintScreen(g);
        }
    }

    protected void keyPressed(int keyCode) {

        // The key is mapped once: in game the static onKey gets the action, otherwise the midlet's
        // handleAction does.
        int actionCode = mapKeyToAction(keyCode, getGameAction(keyCode));
        if (BouncyMIDlet.inGame) {
            BouncyMIDlet.onKey(actionCode);
        } else {
            midlet.handleAction(actionCode);
        }


    }

    protected void keyReleased(int keyCode) {
        if (BouncyMIDlet.inGame) {
            // Release is only reported in game, and it passes the raw key code, not the mapped
            // action.
            BouncyMIDlet.onKeyReleased(keyCode);
        }
    }

    protected static void vibrate() {
        try {
            // Nokia's startVibra takes a strength of 0 to 100 and a duration in milliseconds, here
            // 50 for 300 ms.
            DeviceControl.startVibra(50, 300L);
        } catch (Exception e) {
            // If vibration fails once, vibrationOn is turned off.
            e.printStackTrace();
            BouncyMIDlet.vibrationOn = false;
        }
    }

    /**
     * read data from InputStream to a byte array
     * 
     * @param in
     *                InputStream
     * @return data byte array
     * @throws Exception
     */
    static byte[] readStream(InputStream in) throws Exception {
        // Copies the whole stream into memory in 512-byte chunks, then closes both streams; close
        // errors are ignored because the data is already copied.
        byte[] b = new byte[512];
        if (in == null)
            return null;
        byte[] data = null;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataInputStream dis = new DataInputStream(in);
        int length = -1;
        while ((length = dis.read(b, 0, b.length)) != -1) {
            bao.write(b, 0, length);
        }
        data = bao.toByteArray();
        try {
            bao.close();
            dis.close();
        } catch (IOException ex) {
        }

        return data;

    }

    /**
     * read data from a file in package
     * 
     * @param file
     *                String
     * @return data byte array
     * @throws Exception
     */
    static byte[] readResource(String file) throws Exception {
        // The lookup goes through the sounds array's class, so sounds must already be assigned, as
        // loadSounds does before its first createSound call, or getClass throws
        // NullPointerException; the paths used all start with '/', so they resolve from the
        // resource root.
        InputStream in = sounds.getClass().getResourceAsStream(file);
        if (in == null)
            System.err.println("WARNING:" + file + " is null");
        return readStream(in);
    }
    static boolean soundEnabled = true;
    static Player[] sounds;
    /**
     * The player last started by playPendingSound; stopSound clears it when that player stops.
     */
    static Player lastPlayed;
    /**
     * Only one request is held, so a later selectSound before playback overwrites an earlier one.
     */
    static Player pendingSound;
    static Thread playerThread;

    /**
     * load and create a sound
     * 
     * @param name
     *                String sound file name
     * @return the player, or null if it could not be created
     */
    static Player createSound(String name) {
        Player player = null;
        try {
            String mediaTYPE = "audio/x-wav";
            // Only names ending in "mid" get the MIDI type; everything else is treated as WAV.
            if (name.endsWith("mid")) {
                mediaTYPE = "audio/midi";
            }
            player = Manager.createPlayer(openSoundStream(name),
                    mediaTYPE);

            // Realizing and prefetching at load time moves the setup cost out of gameplay; any
            // failure, including a null stream from openSoundStream, is caught and leaves player
            // null.
            player.realize();
            player.prefetch();

        } catch (Exception ex) {
            System.out.println("init error:" + name);
            System.out.println("error:" + ex);

            ex.printStackTrace();

        }
        if (player == null) {
            System.err.println("null:" + name);
        }
        return player;
    }
    /**
     * Keeps the raw bytes of each loaded sound by name; loading the same name again replaces its
     * entry.
     */
    static Hashtable soundData = null;

    /**
     * open sound stream
     * 
     * @param name
     *                String sound file name
     * @return DataInputStream
     */
    static DataInputStream openSoundStream(String name) {
        DataInputStream dis;
        try {
            byte buf[] = readResource(name);

            if (soundData == null)
                soundData = new Hashtable();
            soundData.put(name, buf);
            dis = new DataInputStream(
                    new ByteArrayInputStream(buf));
            return dis;
        } catch (Exception ex) {
            return null;
        }
    }
    final static byte ACTION_LEFT = 0;
    final static byte ACTION_UP = 1;
    final static byte ACTION_RIGHT = 2;

    final static byte ACTION_DOWN = 3;
    final static byte ACTION_FIRE = 4;
    final static byte ACTION_SELECT = 5;
    final static byte ACTION_BACK = 6;
    final static byte ACTION_START = 7;

    /**
     * load resource
     */
    static void loadSounds() {
        try {

            // The slot numbers here are what selectSound's S_Num indexes, and playPendingSound
            // treats slot 7 specially.
            sounds = new Player[8];
            sounds[0] = createSound("/sfx/bouncy_apple_pick_up.mid");
            sounds[1] = createSound("/sfx/bouncy_explosion.mid");

            sounds[2] = createSound("/sfx/bouncy_game_over.mid");
            sounds[3] = createSound("/sfx/bouncy_high_score.mid");
            sounds[4] = createSound("/sfx/bouncy_pick_up_coin.mid");
            sounds[5] = createSound("/sfx/bouncy_power_down.mid");
            sounds[6] = createSound("/sfx/bouncy_power_down_ice.mid");
            sounds[7] = createSound("/sfx/bouncy_star_loop.mid");

            // A loop count of -1 repeats without end; if the star sound failed to load this
            // throws, and the catch below leaves the slots already filled in place.
            sounds[7].setLoopCount(-1);

        } catch (Exception ex) {
            System.out.println("loading:" + ex.getMessage());

        }

    }

    /**
     * A quick method to play sound by setting current sound
     * 
     * @param S_Num
     *                int sound number
     * @param loop
     *                boolean
     */
    static void selectSound(int S_Num, boolean loop) {

        if (!soundEnabled) {
            return;
        }

        // S_Num must be 0 to 7; an empty slot leaves any earlier pending request unchanged.
        Player p = sounds[S_Num];
        if (p != null) {

            pendingSound = p;
        }
    }

    /**
     * play player
     * 
     * @param player
     *                Player
     */
    static void playSound(Player player) {

        if (!soundEnabled) {
            return;
        }

        if (player != null) {
            try {
                // Errors from prefetch are ignored, so start is still attempted.
                player.prefetch();
            } catch (Exception alreadyBegun) {
            }
            try {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");

                if (volumeControl != null) {
                    // The level is on a 0 to 100 scale and is set again on every play.
                    volumeControl.setLevel(90);
                }

                player.start();
            } catch (Exception ex) {
            }
        }

    }

    static void playPendingSound() {

        // while the star loop plays, only another star loop replaces it

        if (soundEnabled) {
            if (pendingSound != null) {
                // With the star loop playing and sounds[4] pending, the test is false, so the coin
                // sound is dropped and the request is cleared below; if sounds[7] is pending,
                // everything stops and the loop restarts.
                if (lastPlayed != sounds[7]
                        || pendingSound == sounds[7]) {
                    stopAllSounds();
                    playSound(pendingSound);
                    lastPlayed = pendingSound;
                }
                pendingSound = null;
            }
        }
    }

    /**
     * stop the player
     * 
     * @param p
     *                Player
     */
    static void stopSound(Player p) {
        if (!soundEnabled) {
            return;
        }

        {
            if (p == null) {
                return;
            } else {
                try {
                    p.stop();

                } catch (Exception ex) {
                    System.out.println("error in method sound_stop(Player p)");
                    ex.printStackTrace();
                }
                // Clearing lastPlayed here is what lets other sounds play again once the star loop
                // is stopped.
                if (lastPlayed == p) {
                    lastPlayed = null;
                }
            }
        }
    }

    /**
     * stop all playing sound player
     */
    static void stopAllSounds() {
        if (!soundEnabled) {
            return;
        }

        // Needs loadSounds to have run; each loaded player is stopped in slot order.
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                stopSound(sounds[i]);
            }
        }
    }
}
