/*
 * Runs a small MIDP arcade game in which the player sprite is steered left and right, scores by
 * passing moving balls, meets falling special items and loses energy. It also holds the game's
 * menus, help pages, settings, high-score tables and saved game. The canvas forwards paints to
 * paintScreen or paintGameplay and keys to handleAction, onKey and onKeyReleased. The static
 * screen field picks the draw and handle method, and freshScreen tells a draw method to repaint
 * its whole screen once. startThreads runs two threads on this object, a game loop that calls tick
 * and repaints every 50 ms and a sound loop, and three record stores hold the settings, one
 * resumable game and two high-score records, each opened and closed around a single operation.
 */
package bouncy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps all game and interface state in static fields. The single instance is remembered in
 * instance and serves both as the Runnable for the two worker threads and as the monitor that
 * their timed waits use.
 */
public class BouncyMIDlet extends MIDlet implements Runnable {
   /**
    * Set by the constructor and cleared by exit; startThreads passes it to every new Thread, so
    * threads can only be started between those two points.
    */
   private static BouncyMIDlet instance;
   /**
    * Created in the constructor as a SoundCanvas; nearly every handler ends with canvas.repaint()
    * so that paintScreen draws the screen the handler has just selected.
    */
   public static Canvas canvas = null;

   private static final boolean DEBUG   = false;
   /**
    * definitions for string table
    */
   private static short stringIndex = 0;
   /**
    * Index 0. Inserting a key anywhere renumbers every later key; buildStrings assigns by name, so
    * the table follows automatically.
    */
   static final short STR_BACK                 = stringIndex++;
   static final short STR_CHANGE               = stringIndex++;
   static final short STR_CLEAR                = stringIndex++;
   static final short STR_CONFIRM              = stringIndex++;
   static final short STR_CONTINUE             = stringIndex++;
   static final short STR_DELETE               = stringIndex++;
   static final short STR_EXIT                 = stringIndex++;
   static final short STR_GAME_MODE            = stringIndex++;
   static final short STR_HIGH_SCORE           = stringIndex++;
   static final short STR_INSTRUCTIONS         = stringIndex++;
   static final short STR_MAIN                 = stringIndex++;
   static final short STR_MENU                 = stringIndex++;
   static final short STR_NEXT                 = stringIndex++;
   static final short STR_NEW_GAME             = stringIndex++;
   static final short STR_NO                   = stringIndex++;
   static final short STR_OK                   = stringIndex++;
   static final short STR_SELECT               = stringIndex++;
   static final short STR_SETTINGS             = stringIndex++;
   static final short STR_START                = stringIndex++;
   static final short STR_SURVIVAL             = stringIndex++;   
   static final short STR_TIME_ATTACK          = stringIndex++;   
   static final short STR_YES                  = stringIndex++;

   static final short STR_CLEARED              = stringIndex++;
   static final short STR_ENEMIES              = stringIndex++;
   static final short STR_CLEAR_HIGH_SCORE     = stringIndex++;
   static final short STR_GAME_OVER            = stringIndex++;
   static final short STR_GET_READY            = stringIndex++;
   static final short STR_BLA                  = stringIndex++;
   static final short STR_KEYS                 = stringIndex++;
   static final short STR_LEVEL                = stringIndex++;
   static final short STR_MOVE_LEFT            = stringIndex++;
   static final short STR_MOVE_RIGHT           = stringIndex++;
   static final short STR_MUSIC                = stringIndex++;
   static final short STR_OFF                  = stringIndex++;
   static final short STR_ON                   = stringIndex++;
   static final short STR_POWERDOWNS           = stringIndex++;
   static final short STR_POWERUPS             = stringIndex++;
   static final short STR_PRESS_ANY_KEY        = stringIndex++;
   static final short STR_SCORE                = stringIndex++;
   static final short STR_SOUNDS               = stringIndex++;
   static final short STR_VIBRATIONS           = stringIndex++;
   
   static final short STR_DIFFICULTY           = stringIndex++;
   static final short STR_EASY                 = stringIndex++;
   static final short STR_MEDIUM               = stringIndex++;
   static final short STR_HARD                 = stringIndex++;
   
   // texts for items and enemies
   static final short STR_YOU_GOT                = stringIndex++;
   static final short STR_BAD_MEDICINE           = stringIndex++;
   static final short STR_REVERSES_CONTROL       = stringIndex++;
   static final short STR_ANVIL                  = stringIndex++;
   static final short STR_WEIGHS_DOWN            = stringIndex++;
   static final short STR_MUSHROOM               = stringIndex++;
   static final short STR_MAKES_DIZZY            = stringIndex++;
   static final short STR_ICECUBE                = stringIndex++;
   static final short STR_FREEZES                = stringIndex++;
   static final short STR_MAGNET                 = stringIndex++;
   static final short STR_REVERSES_GRAVITY       = stringIndex++;
   static final short STR_COIN                   = stringIndex++;
   static final short STR_EXTRA_POINTS           = stringIndex++;
   static final short STR_APPLE                  = stringIndex++;
   static final short STR_EXTRA_ENERGY           = stringIndex++;
   static final short STR_STAR                   = stringIndex++;
   static final short STR_INVINCIBLE             = stringIndex++;
   static final short STR_DYNAMITE               = stringIndex++;
   static final short STR_BLASTS                 = stringIndex++;
   static final short STR_EVIL_BALL              = stringIndex++;
   static final short STR_WATCH_OUT              = stringIndex++;
   static final short STR_CRAZY_BALL             = stringIndex++;
   static final short STR_OUT_OF_CONTROL         = stringIndex++;
   static final short STR_MAGNET_BALL            = stringIndex++;
   static final short STR_ATTRACTED              = stringIndex++;
   static final short STR_SUN_BALL               = stringIndex++;
   static final short STR_BURNS                  = stringIndex++;
   static final short STR_BOMB                   = stringIndex++;
   static final short STR_BLOW                   = stringIndex++;
   static final short STR_CANNONBALL             = stringIndex++;
   static final short STR_HARD_HEAVY             = stringIndex++;
   
   /**
    * Read after the last increment, so it equals the number of keys and sizes the array built in
    * buildStrings.
    */
   static final short STRING_COUNT               = stringIndex;
   /**
    * Filled once by initStrings in the constructor. getString hands out these very String objects,
    * which is what lets menu code compare a selection with == instead of equals.
    */
   private static String[] strings;

   /**
    * Loaded once by loadImages in the constructor; if loading stops on an exception, the field
    * that failed and every later one stay null.
    */
   public static Image anvilImage, appleImage;
   private static Image backgroundImage, bannerImage;
   public static Image ballImage, bombBallImage, bouncyImage, cannonballImage, coinsImage, crazyBallImage,
      dayDreamImage, dynamiteImage;
   private static Image energyBarImage;
   public static Image explosionImage, sparksImage, eyesBouncyImage, eyesEvilBouncyImage, eyesCrazyBouncyImage,
      eyesCrazyImage, eyesEvilImage, eyesNormalImage;
   private static Image frameCornerImage, frameHorizontalImage, frameVerticalImage, splashImage;
   public static Image iceCubeImage, magnetImage, magnetBallImage, medicineImage;
   private static Image menuBgImage;
   public static Image mushroomImage;
   private static Image numbersImage;
   public static Image starImage, sunBallsImage;

   /**
    * True while a level is being played. handleLevelStart and Continue set it, and gameOver and
    * the level end clear it; onHideNotify tests it to decide whether hiding the canvas ends the
    * session.
    */
   public static boolean inGame = false;
   // thread running the game loop
   private static volatile Thread gameThread = null;

   /**
    * areaX, areaY, areaWidth and areaHeight describe the play area and screenWidth and
    * screenHeight the display; the constructor derives centerX and screenCenterX from them, and
    * almost every panel is centred on centerX.
    */
   public static int areaWidth, areaHeight, centerX, screenWidth, screenHeight, screenCenterX, areaX, areaY;

   public static Sprite player = null, ballA = null, ballB = null, special = null;
   public static Random random = new Random();

   /**
    * Raised by one for each ball the player passes in tick; only resetGameState sets it back to 0,
    * and it is stored with the saved game.
    */
   public static int score = 0;
   /**
    * Upper bound for energy; drawEnergyBar clamps to it and maps the missing part onto the stripe.
    */
   private final static short MAX_ENERGY = 81;
   /**
    * In time attack this also serves as the remaining time, since tick removes one unit each
    * second. When it is 0 or less, the next tick ends the game.
    */
   public static int energy;
   /**
    * Background number 0 to 4. It selects /gfx/bgN.png and the sky colour, and it moves on by one
    * after each finished level.
    */
   public static int bgIndex = 0;
   public static final int HIGH_SCORE_SLOTS = 5;

   /** horizontal limits for Bouncy (depend on screen width) */
   public static int bouncyMinX, bouncyMaxX;
   
   /**
    * When true, the next draw of the current screen paints everything, including background,
    * frames and corner labels, and then clears the flag. Later paints only refresh the part that
    * changes. Every screen switch sets it again.
    */
   public static boolean freshScreen = true;
   public static final Font smallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Cached height of smallFont; every panel layout below is built from it.
    */
   private static final int fontHeight = smallFont.getHeight();

   public static final int COLOR_BLACK = 0;
   public static final int COLOR_LIGHT = 11899986;
   public static final int COLOR_DARK = 7031296;
   public static final int COLOR_GRAY = 14531413;
   public static final int COLOR_WHITE = 16777215;
   
   /**
    * Set from bgIndex by newGame and loadGame; drawGameScene picks its sky colour from bgIndex
    * directly.
    */
   public static int skyColor = 10075135;

   private static final int OUTLINE_COLOR = 0;
   private static final int HIGHLIGHT_COLOR = 16777215;
   private static final int TEXT_COLOR = 0;
   
   /**
    * 1-based. Both kind tables are indexed with level - 1, capped at MAX_LEVEL.
    */
   public static int level;
   /**
    * Number of rows in both kind tables; any level beyond it reuses the last row.
    */
   private static final int MAX_LEVEL = 21;
   /**
    * One row per level listing the kinds a special item can get. spawnSpecial picks one entry
    * about uniformly, so repeating a kind raises its chance: for level 1, {15,13,13,13}, kind 13
    * comes up about three times in four.
    */
   private final static byte[][] specialKindTable = {
      {15,13,13,13},                     // 1
      {15,13,13,13,13,13},               // 2
      {15,8,8,13,13,13},                 // 3
      {15,15,15,7,7,14,13,13,13,13},     // 4
      {15,15,14,9,8,7,13,13,13,13},      // 5
      {15,15,15,15,14,14,8,9,7,11,11,13,13,13,13,13,13,13,13,13},// 6
      {15,15,15,15,14,12,8,9,7,10,10,11,13,13,13,13,13,13,13,13},// 7
      {15,15,14,12,8,8,8,8,8,9,7,10,11,11,13,13,13,13,13,13},// 8
      {15,15,14,12,8,9,7,7,10,10,11,11,13,13,13,13,13,13,13,13},// 9
      {15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,14,14,14,14,14,14,14,14,12,12,12,12,8,9,7,10,11,13,13,13},
                                                                                 // 10
      {15,15,14,12,8,9,7,7,10,10,11,11,13,13,13,13,13,13,13,13},                // 11
      {15,15,14,12,12,8,9,7,7,10,10,10,11,11,13,13,13,13,13,13},                // 12
      {15,15,14,14,12,8,8,8,9,7,7,7,7,11,13,13,13,13,13,13},                    // 13
      {15,15,15,15,14,12,8,9,7,10,11,11,11,11,13,13,13,13,13,13},               // 14
      {15,15,14,12,8,9,9,9,7,10,10,10,10,11,13,13,13,13,13,13},                 // 15
      {15,15,14,12,12,8,9,7,7,10,10,11,11,11,11,11,11,13,13,13},                // 16
      {15,15,14,12,8,9,7,10,10,10,11,11,13,13,13,13,13,13,13,13},               // 17
      {15,15,15,15,14,12,8,8,8,9,7,10,11,13,13,13,13,13,13,13},                 // 18
      {15,14,14,12,12,12,8,9,9,9,7,7,10,10,11,11,13,13,13,13},                  // 19
      {15,14,14,12,12,8,8,9,9,7,7,10,10,11,11,13,13,13,13,13},                  // 20
      {8,8,8,9,9,9,9,7,7,7,7,10,10,10,10,11,11,11,11,13}                        // 21
   };
   /**
    * One row per level of ball kinds for createBall, picked the same way. Level 1 only ever yields
    * kind 1, and level 2 yields kind 2 about one time in four.
    */
   private final static byte[][] ballKindTable = {
      {1},                                             // 1
      {2,1,1,1},                                       // 2
      {3,1,1,1},                                       // 3
      {6,1,1,1},                                       // 4
      {5,1,1,1},                                       // 5
      {4,1,1,1},                                       // 6
      {3,3,6,1,1,1,1,1,1,1},                           // 7
      {3,3,2,5,5,5,5,4,1,1,1,1,1,1,1,1,1,1,1,1},       // 8
      {3,2,2,6,6,6,6,6,6,5,4,1,1,1,1,1,1,1,1,1},       // 9
      {4,1,1},                                         // 10
      {3,2,6,5,4,1,1,1,1,1},                           // 11
      {3,2,6,5,5,5,4,1,1,1},                           // 12
      {3,3,3,2,6,5,4,1,1,1},                           // 13
      {3,2,6,6,6,5,4,1,1,1},                           // 14
      {3,2,2,2,6,5,4,1,1,1},                           // 15
      {3,2,6,5,4,4,4,1,1,1},                           // 16
      {3,3,3,2,2,2,6,6,6,5,5,5,5,5,4,4,4,1,1,1},       // 17
      {3,3,3,3,3,2,2,2,6,6,6,5,5,5,4,4,4,1,1,1},       // 18
      {3,3,3,2,2,2,6,6,6,6,6,5,5,5,4,4,4,1,1,1},       // 19
      {3,3,3,2,2,2,2,2,6,6,6,5,5,5,4,4,4,1,1,1},       // 20
      {3,3,3,3,2,2,2,2,6,6,6,6,5,5,5,5,4,4,4,4,1}      // 21
   };

   /** ground line and position of the energy bar */
   public static int groundY, energyX, energyY, groundOffset;

   /**
    * Effect timers of the current level. newGame zeroes them and saveGame and loadGame persist
    * them. A nonzero reverseTimer or magnetTimer stops tick from applying left and right input to
    * the player, and loadGame rebuilds the eye images from evilTimer, magnetTimer and crazyTimer.
    */
   public static int reverseTimer = 0, iceTimer = 0, hitCooldown = 0, crazyTimer = 0, 
      anvilTimer = 0, magnetTimer = 0, evilTimer = 0;
   /**
    * Only stored and restored with the saved game in this class.
    */
   public static boolean strikeActive = false;
   /** entries of the main menu */
   private static String[] menuItems = new String[6];
   /**
    * Always holds a string obtained from getString or menuItems. handleMainMenu compares it with
    * table entries by reference, so a copy built any other way would match nothing.
    */
   private static String selectedItem;
   /**
    * Identifies the highlighted settings row by its string key; Sounds is the only row there is.
    */
   private static short settingsRow;
      
   // generalized screens
   private static final int SCREEN_INTRO       = 0;
   /**
    * Screen ids. The value of screen selects both the draw method in paintScreen and the key
    * handler in handleAction.
    */
   private static final int SCREEN_TITLE       = 1;
   private static final int SCREEN_MENU        = 2;
   private static final int SCREEN_HELP        = 3;
   private static final int SCREEN_SCORES      = 4;
   private static final int SCREEN_SETTINGS    = 5;
   private static final int SCREEN_GAME_OVER   = 6;
   private static final int SCREEN_NAME_ENTRY  = 7;
   private static final int SCREEN_LEVEL_START = 8; 
   private static final int SCREEN_CONFIRM_CLEAR = 9; 
   private static final int SCREEN_MODE_PLAY = 10;
   private static final int SCREEN_MODE_SCORES = 11;
   private static final int SCREEN_NONE        = 12;

   /**
    * True when there is no resumable game. newGame clears it and running out of energy sets it. It
    * decides whether the menu offers Continue, whether gameOver goes to scores or back to the
    * menu, and whether saveGame writes or deletes the game record.
    */
   private static boolean noSavedGame = true;
   private static int screen;
   /**
    * Help page from 0 (keys) to 8 (the last enemy page); it is reset to 0 when help is left.
    */
   private static int helpPage = 0;
   /**
    * vibrationOn is only stored and restored with the settings, and vibrationEdit is its working
    * copy, which handleSettings compares on Back.
    */
   public static boolean vibrationOn = false, vibrationEdit = vibrationOn;
   /**
    * Working copy of the sound switch while the settings screen is open. It is copied into
    * SoundCanvas.soundEnabled only when Back is pressed and the value differs.
    */
   private static boolean soundEdit = SoundCanvas.soundEnabled;
   
   /** spawn limit per level */
   public static int maxSpawns = 22, spawned = 0;
   /**
    * Horizontal inset of the name field inside the name-entry panel; the banner image shows only
    * in these margins.
    */
   private static final int PANEL_MARGIN = 25;
   /**
    * 0 while a level runs. tick sets it to 25 once the level is finished and lowers it once per
    * tick, during which only the player moves.
    */
   private static int levelEndCountdown;

   /** for high scores */
   public static final int SCORE_ROWS = 5;
   
   /**
    * Sorted from high to low, with slot 0 as first place, and parallel to survivalNames; stored as
    * record 1 of the high-score store.
    */
   public static int[] survivalScores = {0,0,0,0,0};
   public static String[] survivalNames = {"","","","",""};
   
   /**
    * Same layout for time attack, stored as record 2.
    */
   public static int[] attackScores = {0,0,0,0,0};
   public static String[] attackNames = {"","","","",""};
      
   /**
    * One record store is opened at a time and closed again right after use.
    */
   private static RecordStore settingsStore = null, highScoreStore =  null, gameStore = null;

   /**
    * cursorLetter is the key under the cursor on the name keyboard: a letter, "_" for the space
    * key, or the OK table string itself. pressedLetter is the key the cursor has just left, which
    * drawNameEntry paints highlighted.
    */
   private static String cursorLetter = "", pressedLetter = "";
   /**
    * Name typed so far; handleNameEntry stops adding at 6 characters.
    */
   private static String enteredName = "";

   /** Game mode variables. */
   private static byte
      MODE_SURVIVAL = 0, MODE_TIME_ATTACK = 1,
      gameMode = MODE_SURVIVAL;
   
   /** If returning from game play, the previous selected game mode is needed to be kept. */
   private static byte previousMode = MODE_SURVIVAL;

   /** The mode whose high scores are shown. */
   private static byte scoreMode;

   /**
    * Counts ticks in time attack. Every framesPerSecond-th tick costs one energy unit, and
    * reaching specialInterval drops a special item and starts the count again at 0. It is stored
    * with the saved game.
    */
   static int tickCounter = 0;

   /**
    * Ticks ball B waits, from level 6 on, before it starts to move; newGame sets it to 15 to 25.
    */
   public static int spawnDelay = 0;
   
   // frame delay in ms; 1000 / frameDelay gives the frames per second
   private static short frameDelay = 50;
   /**
    * With frameDelay 50 this gives 20 ticks per second, which makes specialInterval 160 and
    * introTimer 40.
    */
   public static int framesPerSecond = 1000 / frameDelay;
   /**
    * Interval in ticks at which a special item appears in time attack mode.
    */
   private static int specialInterval = 8 * framesPerSecond; // 8 seconds
   
   /**
    * introTimer counts intro paints down to 0, roughly 2 seconds of 50 ms repaints. blinkTimer
    * drives the blinking prompt on the title screen.
    */
   private static int introTimer = 2 * framesPerSecond, blinkTimer = 20;
   
   /**
    * Key codes as passed to handleAction() and onKey().
    */
   public final static byte 
      KEY_NONE   = -1,
      KEY_SELECT =  0,
      KEY_BACK   =  1,
      KEY_UP     =  2,
      KEY_DOWN   =  3,
      KEY_LEFT   =  4,
      KEY_RIGHT  =  5;
   
   /**
    * Last direction held. onKey sets it, and onKeyReleased resets it to KEY_NONE. tick reads it
    * every frame, so holding a key keeps pushing the player.
    */
   public static int pressedKey = KEY_NONE;
         
   /** true while a new high score is entered and shown */
   private static boolean newHighScore = false;

   /** true when a new game starts from level 1 */
   private static boolean freshStart = false;

   /**
    * Cap on panel width, so that wide areas still get a narrow centred panel.
    */
   private static final int MAX_PANEL_WIDTH = 130;
   
   /**
    * Builds the canvas, strings and images, derives positions, restores settings, any saved game
    * and both high-score tables, and starts on the intro screen. The order matters: images must
    * exist before bouncyImage and energyBarImage are measured, and settings must be read before
    * soundEdit copies the sound flag.
    */
   public BouncyMIDlet() {
      instance = this;
      canvas = new SoundCanvas(instance);

      Sprite.resetCounters();
      // initialize terminal strings for localization
      initStrings(System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
      loadImages();

      // set special positions from the screen geometry
      screenCenterX = screenWidth >> 1;
      // Horizontal middle of the play area; for example, areaX 0 and areaWidth 176 give 88.
      centerX = areaX + (areaWidth  >> 1);
      // If the area is wider than the screen, the player is kept inside the visible screen.
      // Otherwise it is kept in a strip from areaX to areaX + 116; areaX 24, for example, gives 24
      // to 140.
      if (areaWidth > screenWidth) {
         bouncyMinX = 0;
         bouncyMaxX = screenWidth - bouncyImage.getWidth();
      }
      else {
         bouncyMinX = areaX;
         bouncyMaxX = areaX + 128 - 12; 
      }
      // this is the position of the energy bar
      energyY =  areaY + 2;
      // Centres the energy bar image on centerX.
      energyX = centerX - (energyBarImage.getWidth() >> 1);
      
      // Must come before soundEdit copies the sound flag, so that the settings screen starts from
      // the stored value.
      loadSettings();
      soundEdit = SoundCanvas.soundEnabled;
      // A stored game is read back, and loadGame removes its record afterwards; Continue becomes
      // available.
      if (hasSavedGame()) {
         loadGame();
         noSavedGame = false;
      }
      // resetHighScores works on scoreMode, so scoreMode is set to the mode being seeded first.
      // Seeding survival before time attack gives the two records ids 1 and 2, the order in which
      // loadHighScores reads them.
      if (!hasHighScores(MODE_SURVIVAL)) {
         scoreMode = MODE_SURVIVAL;
         resetHighScores();
      }
      if (!hasHighScores(MODE_TIME_ATTACK)) {
         scoreMode = MODE_TIME_ATTACK;
         resetHighScores();
      }
      // Reads both tables from the store, so the arrays now mirror records 1 and 2.
      loadHighScores();
      // The score view starts on the mode of the restored game, or on the default mode.
      scoreMode = gameMode;
      freshScreen = true;
      screen = SCREEN_INTRO;
   }

   /**
    * Body of both threads started by startThreads; each thread finds its role by comparing itself
    * with SoundCanvas.playerThread and gameThread. The sound thread plays pending sounds about
    * every 400 ms until playerThread is replaced or cleared. The game thread calls tick and
    * repaints every frameDelay ms until stopThreads clears gameThread. A thread that matches
    * neither field repaints once and ends.
    */
   public void run() {
      Thread currentThread = Thread.currentThread();
      // The sound loop is skipped while sound is off or on the intro and title screens. In that
      // case the sound thread falls through, fails the game-loop test and finishes after one
      // repaint.
      if (SoundCanvas.soundEnabled && screen != SCREEN_INTRO && screen != SCREEN_TITLE) {
         while (currentThread == SoundCanvas.playerThread) {
            long time = System.currentTimeMillis();

            SoundCanvas.playPendingSound();

            // wait on this MIDlet is used as an interruptible sleep; wait needs the monitor, hence
            // the synchronized block.
            synchronized(this) {
               long delta = System.currentTimeMillis() - time;

               try {
                  // Small pause between loops
                  if (delta < 400) {
                     // Sleeps for the rest of a 400 ms period; 30 ms of work, for example, gives a
                     // 370 ms wait. A pass that took longer only yields.
                     wait(400 - delta);
                  } else {
                     Thread.yield();
                  }
               } catch (InterruptedException e) {
                  // Interruptions are ignored
               }
            }
         }
      }

      while (currentThread == gameThread) {
         long time = System.currentTimeMillis();

         // On the intro and title screens only repaint runs, so those screens advance through
         // their draw methods without any game logic.
         if (screen != SCREEN_INTRO && screen != SCREEN_TITLE) {
            tick();
         }
         canvas.repaint();
         
         synchronized(this) {
            long delta = System.currentTimeMillis() - time;
            try {
               // Small pause between loops to share CPU power with system
               if (delta < frameDelay) {
                  wait(frameDelay - delta);
               } else {
                  Thread.yield();
               }
            } catch (InterruptedException e) {
               // Interruptions are ignored
            }
         }		
      }
      // One last repaint after the loop ends, so the canvas shows the screen that stopped the
      // loop.
      canvas.repaint();
   }

   /**
    * Preselects Continue when a saved game was loaded and New Game otherwise, then shows the
    * canvas. The string comes from getString so that the reference comparisons in handleMainMenu
    * match it.
    */
   public void startApp() {
      if (noSavedGame) {
         selectedItem = getString(STR_NEW_GAME);
      } else {
         selectedItem = getString(STR_CONTINUE);
      }
      Display.getDisplay(this).setCurrent(canvas);
   }

   public void pauseApp() {
   }

   /**
    * Persists the game, or deletes its record when noSavedGame is true, and the settings, then
    * stops all sounds before telling the platform the MIDlet is done.
    */
   public void destroyApp(boolean unconditional) {
      saveGame();
      saveSettings();
      SoundCanvas.stopAllSounds();
      notifyDestroyed();
   }

   /**
    * Runs the shutdown in destroyApp and then drops the instance reference.
    */
   public static void exit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
   
   /**
    * Loads every image from the /gfx resource folder. An exception ends the loading at the image
    * that failed and is dropped, so that field and all later ones stay null.
    */
   private static void loadImages() {
      try {
         anvilImage = Image.createImage("/gfx/anvil.png");
         appleImage = Image.createImage("/gfx/apple.png");
         ballImage = Image.createImage("/gfx/ball.png");
         bannerImage = Image.createImage("/gfx/banner.png");
         bombBallImage = Image.createImage("/gfx/bombball.png");
         bouncyImage = Image.createImage("/gfx/bouncy.png");
         cannonballImage = Image.createImage("/gfx/cannonball.png");
         coinsImage = Image.createImage("/gfx/coins.png");         
         crazyBallImage = Image.createImage("/gfx/ball_crazy.png");
         dayDreamImage = Image.createImage("/gfx/daydream.png");
         dynamiteImage = Image.createImage("/gfx/dynamite.png");
         energyBarImage = Image.createImage("/gfx/energybar.png");
         explosionImage = Image.createImage("/gfx/explosion.png");
         sparksImage = Image.createImage("/gfx/explosion_sparks.png");
         eyesBouncyImage = Image.createImage("/gfx/eyes_bouncy.png");
         eyesCrazyBouncyImage = Image.createImage("/gfx/eyes_bouncy_crazy.png");
         eyesEvilBouncyImage = Image.createImage("/gfx/eyes_bouncy_evil.png");
         eyesCrazyImage = Image.createImage("/gfx/eyes_crazy.png");
         eyesEvilImage = Image.createImage("/gfx/eyes_evil.png");
         eyesNormalImage = Image.createImage("/gfx/eyes_normal.png");
         frameCornerImage = Image.createImage("/gfx/frame_corner.png");
         frameHorizontalImage = Image.createImage("/gfx/frame_horizontal.png");
         frameVerticalImage = Image.createImage("/gfx/frame_vertical.png");
         splashImage = Image.createImage("/gfx/gameSplash.png");
         iceCubeImage = Image.createImage("/gfx/icecube.png");
         magnetImage = Image.createImage("/gfx/magnet.png");
         magnetBallImage = Image.createImage("/gfx/magnetball.png");
         medicineImage = Image.createImage("/gfx/medicine.png");
         menuBgImage = Image.createImage("/gfx/menu_bg.png");
         mushroomImage = Image.createImage("/gfx/mushroom.png");
         numbersImage = Image.createImage("/gfx/numbers.png");
         starImage = Image.createImage("/gfx/star.png");
         sunBallsImage = Image.createImage("/gfx/sunballs.png");
      } catch (Exception e) {
      }
   }

   private static void initStrings(String locale, String encoding) {
      // For the time being the locale and encoding variables are not in use
      strings = buildStrings();
   }

   /**
    * Builds the string table; the STR_xxx keys are the array indices.
    */
   private static String[] buildStrings() {
      String[] table;

      // Sized by STRING_COUNT; a key with no assignment below would stay null, and getString would
      // return null for it.
      table = new String[STRING_COUNT];

      table[STR_BACK]                = "Back";
      table[STR_CHANGE]              = "Change";
      table[STR_CLEAR]               = "Clear";
      table[STR_CONFIRM]             = "Confirm";
      table[STR_CONTINUE]             = "Continue";
      table[STR_DELETE]              = "Delete";
      table[STR_EXIT]                = "Exit";
      table[STR_GAME_MODE]           = "Game Mode";
      table[STR_HIGH_SCORE]          = "High Score";
      table[STR_INSTRUCTIONS]        = "Instructions";
      table[STR_MAIN]                = "Main";
      table[STR_MENU]                = "Menu";
      table[STR_NEXT]                = "Next";
      table[STR_NEW_GAME]            = "New Game";
      table[STR_NO]                  = "No";
      table[STR_OK]                  = "OK";
      table[STR_SELECT]              = "Select";
      table[STR_SETTINGS]            = "Settings";
      table[STR_START]               = "Start";
      table[STR_SURVIVAL]            = "Survival";
      table[STR_TIME_ATTACK]         = "Time Attack";
      table[STR_YES]                 = "Yes";

      // Starts with a space because it is appended right after the level number, giving "Level 3
      // cleared".
      table[STR_CLEARED]             = " cleared";
      table[STR_ENEMIES]             = "Enemies";
      table[STR_CLEAR_HIGH_SCORE]    = "Clear High Score?";
      table[STR_GAME_OVER]           = "Game Over";
      table[STR_GET_READY]           = "Get ready";
      table[STR_KEYS]                = "Keys";
      table[STR_BLA]                 = "Bla, Bla";
      // Trailing space because drawLevelStart appends the level number directly.
      table[STR_LEVEL]               = "Level ";
      table[STR_MOVE_LEFT]           = "move left";
      table[STR_MOVE_RIGHT]          = "move right";
      table[STR_MUSIC]               = "Music: ";
      table[STR_OFF]                 = "Off";
      table[STR_ON]                  = "On";
      table[STR_POWERDOWNS]          = "Powerdowns";
      table[STR_POWERUPS]            = "Powerups";
      table[STR_PRESS_ANY_KEY]       = "press any key";
      table[STR_SCORE]               = "Score: ";
      table[STR_SOUNDS]              = "Sounds: ";
      table[STR_VIBRATIONS]          = "Vibrations: ";
      
      table[STR_DIFFICULTY]          = "Difficulty: ";
      table[STR_EASY]                = "Easy";
      table[STR_MEDIUM]              = "Medium";
      table[STR_HARD]                = "Hard";

      // texts for items and enemies
      table[STR_YOU_GOT]            = "You got";
      table[STR_BAD_MEDICINE]       = "Bad medicine";
      table[STR_REVERSES_CONTROL]   = "Reverses control";
      table[STR_ANVIL]              = "Anvil";
      table[STR_WEIGHS_DOWN]        = "Weighs you down";
      table[STR_MUSHROOM]           = "Mushroom";
      table[STR_MAKES_DIZZY]        = "Makes you dizzy";
      table[STR_ICECUBE]            = "Icecube";
      table[STR_FREEZES]            = "Freezes you in";      
      table[STR_MAGNET]             = "Magnet";      
      table[STR_REVERSES_GRAVITY]   = "Reverses gravity";      
      table[STR_COIN]               = "Coin";
      table[STR_EXTRA_POINTS]       = "Extra points";
      table[STR_APPLE]              = "Apple";      
      table[STR_EXTRA_ENERGY]       = "Extra energy";
      table[STR_STAR]               = "Star";
      table[STR_INVINCIBLE]         = "Get invincible";
      table[STR_DYNAMITE]           = "Dynamite";
      table[STR_BLASTS]             = "Blasts enemies";
      table[STR_EVIL_BALL]          = "Evil ball";
      table[STR_WATCH_OUT]          = "Watch out!";
      table[STR_CRAZY_BALL]         = "Crazy ball";
      table[STR_OUT_OF_CONTROL]     = "Out of control";
      table[STR_MAGNET_BALL]        = "Magnet ball";
      table[STR_ATTRACTED]          = "Is attracted";
      table[STR_SUN_BALL]           = "Sun ball";
      table[STR_BURNS]              = "Burns you out";
      table[STR_BOMB]               = "Bomb";
      table[STR_BLOW]               = "It's gonna blow!";
      table[STR_CANNONBALL]         = "Cannonball";
      table[STR_HARD_HEAVY]         = "Hard'n heavy";
      return table;
   }
   
   /**
    * @param index
    *            The unique key for any string entry e.g. BouncyMIDlet.STR_CONTINUE
    * @return The text for the index.
    */
   private static String getString(short index) {
      // Returns the shared table entry, so two calls with the same key give the same object. An
      // index outside 0 to STRING_COUNT - 1 prints a message and throws IllegalArgumentException.
      String s = null;

      if (index >= 0 && index < strings.length) {
         s = strings[index];
      } else {
         System.out.println("Exception in method getString");
         throw new IllegalArgumentException("index=" + index + " is out of bounds. max=" + (strings.length - 1));
      }
      return s;
   }

   /**
    * Initializes menu with strings.
    */
   private static void buildMenu() {
      // Slot 0 is set to null rather than removed when there is nothing to continue. Every menu
      // routine then skips that slot and makes its box one row shorter.
      if (!noSavedGame) {
         menuItems[0] = getString(STR_CONTINUE);
      } else {
         menuItems[0] = null;
      }
      menuItems[1] = getString(STR_NEW_GAME);
      menuItems[2] = getString(STR_INSTRUCTIONS);
      menuItems[3] = getString(STR_HIGH_SCORE);
      menuItems[4] = getString(STR_SETTINGS);
      menuItems[5] = getString(STR_EXIT);
   }

   /**
    * Paints the current user interface screen.
    */
   public static void paintScreen(Graphics g) {
      // Dispatches on screen. Both mode screens share drawModeMenu, which reads screen itself to
      // choose its header and highlight.
      if (screen == SCREEN_MENU) {
         drawMainMenu(g);
      } else if (screen == SCREEN_LEVEL_START) {
         drawLevelStart(g);
      } else if (screen == SCREEN_HELP) {
         drawHelp(g);
      } else if (screen == SCREEN_SCORES) {
         drawScores(g);
      } else if (screen == SCREEN_SETTINGS) {
         drawSettings(g);
      } else if (screen == SCREEN_GAME_OVER) {
         drawGameOver(g);
      } else if (screen == SCREEN_NAME_ENTRY) {
         drawNameEntry(g);
      } else if (screen == SCREEN_INTRO) {
         drawIntro(g);
      } else if (screen == SCREEN_TITLE) {
         drawTitle(g);
      } else if (screen == SCREEN_CONFIRM_CLEAR) {
         drawConfirmClear(g);
      } else if (screen == SCREEN_MODE_PLAY) {
         drawModeMenu(g);
      } else if (screen == SCREEN_MODE_SCORES) {
         drawModeMenu(g);
      } else if (screen == SCREEN_NONE) {
         // nothing to draw
      } 
   }
   
   /**
    * A fresh paint draws the background, frame, menu and Select label, and rebuilds menuItems from
    * noSavedGame. It also clears SoundCanvas.playerThread, so any running sound thread leaves its
    * loop. Later paints only redraw the inner box, so moving the cursor repaints no more than the
    * list.
    */
   private static void drawMainMenu(Graphics g) {
      if (freshScreen) {
         // Reaching the menu cancels a pending fresh start, for example after Back on the mode
         // screen.
         freshStart = false;
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);    // black canvas
         g.setClip(areaX, areaY, areaWidth, areaHeight);
         g.drawImage(menuBgImage, areaX, areaY, 0);
         buildMenu();
         drawFramedMenu(g, menuItems, selectedItem, true);
         drawBottomLeftLabel(g, getString(STR_SELECT));         
         freshScreen = false;
         SoundCanvas.playerThread = null;
      }
      drawMenuBox(g, menuItems, selectedItem, true);
   }
   
   /**
    * Shared by the game-mode and score-mode choosers; the highlighted entry follows gameMode or
    * scoreMode. Each paint builds a new array, but it holds the same table strings, so the ==
    * match inside the drawing routines still finds the selected one.
    */
   private static void drawModeMenu(Graphics g) {
      String selected;
      String header;

      if (screen == SCREEN_MODE_PLAY) {
         selected = gameMode == MODE_SURVIVAL ? getString(STR_SURVIVAL)
               : getString(STR_TIME_ATTACK);
         header = getString(STR_SELECT) + " "
               + getString(STR_GAME_MODE);
      } else {
         selected = scoreMode == MODE_SURVIVAL ? getString(STR_SURVIVAL)
               : getString(STR_TIME_ATTACK);
         header = getString(STR_SELECT) + " "
               + getString(STR_HIGH_SCORE);
      }
      if (freshScreen) {
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setClip(areaX, areaY, areaWidth, areaHeight);
         g.drawImage(menuBgImage, areaX, areaY, 0);
         drawTitledMenu(g, new String[] {
               getString(BouncyMIDlet.STR_SURVIVAL),
               getString(BouncyMIDlet.STR_TIME_ATTACK) }, selected, true,
               header);
         drawBottomLeftLabel(g, getString(BouncyMIDlet.STR_SELECT));
         drawBottomRightLabel(g, getString(BouncyMIDlet.STR_BACK));
         freshScreen = false;
      }
      drawPlainMenu(g,
            new String[] { getString(BouncyMIDlet.STR_SURVIVAL),
                  getString(BouncyMIDlet.STR_TIME_ATTACK) }, selected, true);
   }

   /**
    * Drawn once per level. A fresh start shows "Get ready" and "Start"; otherwise a "Level N
    * cleared" line comes first. level has already been raised at the level end, so level - 1 is
    * the finished level: level 4 shows "Level 3 cleared".
    */
   private static void drawLevelStart(Graphics g) {
      if (freshScreen) {
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight); 
         g.setClip(areaX, areaY, areaWidth, areaHeight);     

         g.drawImage(menuBgImage, areaX, areaY, 0);         
         if (freshStart) {
            drawFramedMenu(g, new String[] {getString(STR_GET_READY), getString(STR_START)}, getString(STR_START), false);
         } else {           
            String levelText = getString(STR_LEVEL) + (level-1) + getString(STR_CLEARED);
            drawFramedMenu(g, new String[] {levelText, getString(STR_GET_READY), getString(STR_START)}, getString(STR_START), false);
         }
         freshScreen = false;
      }
   }
   
   /**
    * A fresh paint copies the live settings into the edit fields and draws the full panel. Every
    * paint then redraws the single Sounds row from soundEdit, so a toggle shows On or Off at once.
    */
   private static void drawSettings(Graphics g) {
      if (freshScreen) {
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setClip(areaX, areaY, areaWidth, areaHeight);
         g.drawImage(menuBgImage, areaX, areaY, 0);
         vibrationEdit = vibrationOn;
         soundEdit = SoundCanvas.soundEnabled;
         String[] settings = { getString(STR_SOUNDS)
               + (soundEdit ? getString(STR_ON)
                     : getString(STR_OFF)), };
         drawTitledMenu(g, settings, settings[0], true, getString(STR_SETTINGS));
         settingsRow = STR_SOUNDS;
         drawBottomLeftLabel(g, getString(STR_CHANGE));
         drawBottomRightLabel(g, getString(STR_MAIN));
         freshScreen = false;
      }
      String[] settings = { getString(STR_SOUNDS)
            + (soundEdit ? getString(STR_ON)
                  : getString(STR_OFF)), };
      drawPlainMenu(g, settings, settings[0], true);
   }

   /**
    * Always a full redraw. Passing null as the selection draws the question without the outline
    * highlight.
    */
   private static void drawConfirmClear(Graphics g) {
      g.setColor(COLOR_BLACK);
      g.fillRect(0, 0, screenWidth, screenHeight);    // black canvas
      g.setClip(areaX, areaY, areaWidth, areaHeight);   
      g.drawImage(menuBgImage, areaX, areaY, 0);              
      drawTitledMenu(g, new String[] {getString(BouncyMIDlet.STR_CLEAR_HIGH_SCORE)}, null, true, getString(BouncyMIDlet.STR_CONFIRM));
      drawBottomLeftLabel(g, getString(BouncyMIDlet.STR_YES));
      drawBottomRightLabel(g, getString(BouncyMIDlet.STR_NO));
   }
   
   private static void drawHelp(Graphics g) {
      // compute geometry
      int pad = 3;      
      int labelWidth = pad + smallFont.stringWidth(getString(STR_POWERDOWNS)) + pad - 1;
      int labelHeight = fontHeight + 2;
      int iconOffset = 4;
      int sidePad = 9;

      // Bottom limit of the panel, kept above the corner labels: one label line plus 2 plus a
      // frame corner.
      int bottomY = areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight());
      // The content box holds two icon rows, each as tall as the cannonball image, plus frame
      // padding.
      int boxHeight = (cannonballImage.getHeight() << 1) + 2 + (2 + frameCornerImage.getHeight());
      int outlineHeight = boxHeight + fontHeight;
      // Centres the header label plus box between areaY and bottomY. >> binds more loosely than -,
      // so the whole difference is halved: areaY 0, bottomY 180 and outlineHeight 60 give labelY
      // 60.
      int labelY = areaY + (bottomY - areaY - outlineHeight >> 1);
      int boxY = labelY + fontHeight;
      int y0 = boxY + (2 + frameCornerImage.getHeight()) + 2;

      // Box spans the area minus 9 pixels on each side, capped at MAX_PANEL_WIDTH; 176 wide, for
      // example, gives 158, capped to 130.
      int boxWidth = areaWidth - (sidePad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);
      int labelX = centerX - (labelWidth >> 1);

      // Frames and the Next/Main labels are drawn only on the first paint; the box content below
      // is redrawn on every page.
      if (freshScreen) {
         // cls
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setClip(areaX, areaY, areaWidth, areaHeight);     
         g.drawImage(menuBgImage, areaX, areaY, 0);    
      
         drawFrame(g, boxX, boxY, boxWidth, boxHeight);
         drawFrame(g, labelX, labelY, labelWidth, labelHeight);
         drawBottomLeftLabel(g, getString(STR_NEXT));
         drawBottomRightLabel(g, getString(STR_MAIN));
         freshScreen = false;
      }
      
      Image img1   = null;
      Image img2   = null;
      int framesImg1 = 1;
      int framesImg2 = 1;
      
      int iconY   = y0 - 1 + (cannonballImage.getHeight() >> 1);
      int icon2Y  = iconY + cannonballImage.getHeight();
      int iconX = boxX + iconOffset;
      
      String s1 = null, s2 = null, s3 = null, s4 = null;
      String header; // header = description of item
      
      // The box is filled again on each paint so that the previous page's icons and text
      // disappear; the clip leaves out the top 8 pixels of the box.
      g.setClip(boxX, boxY + 8, boxWidth, boxHeight - 8);
      
      // fill background
      g.setColor(COLOR_DARK);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(COLOR_LIGHT);
      g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);

      // Each page sets a header and up to two items, each an icon with a name and a line of text.
      // framesImgN gives the number of frames in an animated icon strip, so only the first frame
      // is shown. Page 3 has a single item and leaves img2 null.
      if (helpPage == 0) {
         header = getString(STR_KEYS);
      } else if (helpPage == 1)     {
         header = getString(STR_POWERDOWNS);
         img1 = medicineImage;
         s1  = getString(STR_BAD_MEDICINE);
         s2  = getString(STR_REVERSES_CONTROL);
         img2 = anvilImage;
         s3 = getString(STR_ANVIL);
         s4 = getString(STR_WEIGHS_DOWN);
      } else if (helpPage == 2) {
         header = getString(STR_POWERDOWNS);
         img1 = mushroomImage;
         s1 = getString(STR_MUSHROOM);
         s2 = getString(STR_MAKES_DIZZY);
         img2 = iceCubeImage;
         s3 = getString(STR_ICECUBE);
         s4 = getString(STR_FREEZES);
      } else if (helpPage == 3) {
         header = getString(STR_POWERDOWNS);
         img1 = magnetImage;
         s1 = getString(STR_MAGNET);
         s2 = getString(STR_REVERSES_GRAVITY);
      } else if (helpPage == 4) {
         header = getString(STR_POWERUPS);
         img1 = coinsImage;
         framesImg1 = 8;
         s1 = getString(STR_COIN);
         s2 = getString(STR_EXTRA_POINTS);
         img2 = appleImage;
         s3 = getString(STR_APPLE);
         s4 = getString(STR_EXTRA_ENERGY);
      } else if (helpPage == 5) {
         header = getString(STR_POWERUPS);
         img1 = starImage;
         s1 = getString(STR_STAR);
         s2 = getString(STR_INVINCIBLE);
         img2 = dynamiteImage;
         s3 = getString(STR_DYNAMITE);
         s4 = getString(STR_BLASTS);
      } else if (helpPage == 6) {
         header = getString(STR_ENEMIES);
         img1 = ballImage;
         s1  = getString(STR_EVIL_BALL);
         s2  = getString(STR_WATCH_OUT);
         img2 = crazyBallImage;
         s3 = getString(STR_CRAZY_BALL);
         s4 = getString(STR_OUT_OF_CONTROL);
      } else if (helpPage == 7) {
         header = getString(STR_ENEMIES);
         img1 = magnetBallImage;
         framesImg1 = 8;
         s1  = getString(STR_MAGNET_BALL);
         s2  = getString(STR_ATTRACTED);
         img2 = sunBallsImage;
         framesImg2 = 4;
         s3 = getString(STR_SUN_BALL);
         s4 = getString(STR_BURNS);
      } else {
         // last page: the "Next" label is removed
         clearBottomLeftLabel(g, getString(STR_NEXT));
         g.setClip(boxX, boxY, boxWidth, boxHeight);
         header = getString(STR_ENEMIES);
         img1 = bombBallImage;
         s1  = getString(STR_BOMB);
         s2  = getString(STR_BLOW);
         img2 = cannonballImage;
         framesImg2 = 8;
         s3 = getString(STR_CANNONBALL);
         s4 = getString(STR_HARD_HEAVY);
      }

      // The header label is refilled on every page, because its text changes between powerdowns,
      // powerups and enemies.
      g.setClip(labelX, labelY, labelWidth, labelHeight);
      // fill the description text box
      g.setColor(COLOR_DARK);
      g.fillRect(labelX + 1, labelY + 1, labelWidth, labelHeight);
      g.setColor(COLOR_LIGHT);
      g.fillRect(labelX + 1, labelY + 1, labelWidth - 1, labelHeight - 1);
      g.setColor(COLOR_BLACK);
      g.drawString(header, labelX + (labelWidth >> 1) + 1, labelY + 2, Graphics.TOP | Graphics.HCENTER);
      if (helpPage != 0) {
         // Width of one frame of a horizontal strip; a 96-pixel strip of 8 frames, for example,
         // gives 12.
         int imgWidth   = img1.getWidth() / framesImg1;
         int imgHeight  = img1.getHeight();
         
         // Clip to the first frame so that only one frame of the strip is visible.
         g.setClip(iconX, iconY - (img1.getHeight() >> 1), imgWidth, imgHeight);
         g.drawImage(img1, iconX, iconY, Graphics.LEFT | Graphics.VCENTER);
         // Eyes are drawn on top from eyesEvilImage, shifted left by half its width and clipped to
         // half width, so only the right half of that image shows.
         if (img1 == ballImage) { // adds the eyes of the evil ball
            g.setClip(iconX + 2, iconY - 1 - (eyesEvilImage.getHeight() >> 1), eyesEvilImage.getWidth()  >> 1, eyesEvilImage.getHeight());
            g.drawImage(eyesEvilImage, iconX + 2 - (eyesEvilImage.getWidth() >> 1), iconY - 1, Graphics.LEFT | Graphics.VCENTER);
            g.setClip(boxX, boxY, boxWidth, boxHeight);
         }
         // The clip is widened back to the whole box before the two text lines, which sit right of
         // the icon, one above and one below its centre line.
         g.setClip(boxX, boxY, boxWidth, boxHeight);
         g.drawString(s1, iconX + imgWidth + 3, iconY - fontHeight, Graphics.LEFT | Graphics.TOP);
         g.drawString(s2, iconX + imgWidth + 3, iconY + 1, Graphics.LEFT | Graphics.TOP);
         if (img2 != null) {
            imgWidth   = img2.getWidth() / framesImg2;
            imgHeight  = img2.getHeight();
            
            g.setClip(iconX, icon2Y - (img2.getHeight() >> 1), imgWidth, imgHeight);
            g.drawImage(img2, iconX, icon2Y, Graphics.LEFT | Graphics.VCENTER);
            if (img2 == crazyBallImage) { // adds the eyes of the crazy ball
               // Shifted left by a third of its width and clipped to a third, so only the middle
               // third of eyesCrazyImage shows over the crazy ball.
               g.setClip(iconX, icon2Y - 2 - (eyesCrazyImage.getHeight() >> 1), eyesCrazyImage.getWidth() / 3, eyesCrazyImage.getHeight());
               g.drawImage(eyesCrazyImage, iconX - eyesCrazyImage.getWidth() / 3, icon2Y - 2, Graphics.LEFT | Graphics.VCENTER);
               g.setClip(boxX, boxY, boxWidth, boxHeight);
            }
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            g.drawString(s3, iconX + imgWidth + 3, icon2Y - fontHeight, Graphics.LEFT | Graphics.TOP);
            g.drawString(s4, iconX + imgWidth + 3, icon2Y + 1, Graphics.LEFT | Graphics.TOP);
         }
      } else { // help page 0 - keys
         // Page 0 shows text only; the two key lines sit around the bottom edge of the first icon
         // row.
         int ylo = y0 - 1 + cannonballImage.getHeight();
         g.setClip(boxX, boxY, boxWidth, boxHeight);
         g.drawString("1,4,7 - " + getString(STR_MOVE_LEFT), boxX + (boxWidth >> 1), ylo - fontHeight, Graphics.TOP | Graphics.HCENTER);
         g.drawString("3,6,9 - " + getString(STR_MOVE_RIGHT), boxX + (boxWidth >> 1), ylo + 3, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Lists the five entries of the table chosen by scoreMode, with names on the left and scores on
    * the right. When reached from name entry only Main is offered; otherwise Clear and Back.
    */
   private static void drawScores(Graphics g) {
      // compute geometry
      int pad = 4, sidePad = 9, rows = SCORE_ROWS;

      // vertical distance between lines
      int vertPad = fontHeight <= 10 ? 2 : 1;
      int bottomY = areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight());
      int listHeight = rows * (fontHeight + vertPad) + 2;
      int boxHeight = listHeight + (2 + frameCornerImage.getHeight());
      int outlineHeight = boxHeight + fontHeight;
      int labelY = areaY + (bottomY - areaY - outlineHeight >> 1);
      int boxY = labelY + fontHeight;
      int y = boxY + (2 + frameCornerImage.getHeight()) + 2;

      int boxWidth = areaWidth - (sidePad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
          boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);

      if (freshScreen) {
         // cls
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setClip(areaX, areaY, areaWidth, areaHeight);     
         g.drawImage(menuBgImage, areaX, areaY, 0);    
         drawFrame(g, boxX, boxY, boxWidth, boxHeight);
         drawCenteredLabel(g, labelY, getString(STR_HIGH_SCORE));
         
         if (newHighScore) {
             drawBottomRightLabel(g, getString(STR_MAIN));
         } else {
             drawBottomLeftLabel(g, getString(STR_CLEAR));
             drawBottomRightLabel(g, getString(STR_BACK));
         }
         freshScreen = false;
      }

      // text must be placed within the frame
      g.setClip(boxX, y, boxWidth, listHeight);

      for (int i = 0; i < rows; i++, y += fontHeight + vertPad) {
         if (scoreMode == MODE_SURVIVAL) {
            g.drawString((i + 1) + ". " + survivalNames[i],
                           boxX + pad, y, Graphics.TOP | Graphics.LEFT); 
            g.drawString(String.valueOf(survivalScores[i]),
                          boxX + boxWidth - pad, y, Graphics.TOP | Graphics.RIGHT);
         } else {
            g.drawString((i + 1) + ". " + attackNames[i],
                           boxX + pad, y, Graphics.TOP | Graphics.LEFT); 
            g.drawString(String.valueOf(attackScores[i]),
                         boxX + boxWidth - pad, y, Graphics.TOP | Graphics.RIGHT);
         }      
      }
   }   

   /**
    * A fresh paint plays sound 3 and draws the static panel and keyboard through drawNameKeyboard,
    * which also puts the cursor on A and clears freshScreen. Every paint then redraws the name
    * field and overlays the pressed and cursor keys with the same geometry, so they land on the
    * letters already drawn.
    */
   private static void drawNameEntry(Graphics g) {
      if (freshScreen) {
         SoundCanvas.selectSound(3, false);
         drawNameKeyboard(g);
      }
      // compute geometry
      int left = 6, rectWidth = 12;
      int bannerHeight = bannerImage.getHeight();
      int pad = 9, rows = 4;
      // vertical distance between lines
      int vertPad = fontHeight <= 10 ? fontHeight + 3 : fontHeight + 2;
      int bottomY = areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight());
      int outlineHeight = rows * vertPad + 2 + 2 + bannerHeight + 2 + frameCornerImage.getHeight() + fontHeight;
      // Same position that drawNameKeyboard reaches through labelY and boxY, folded into one
      // expression; the two calculations must stay in step or the highlights miss the letters.
      int bannerY = areaY + (bottomY - areaY - outlineHeight >> 1) + fontHeight + 2 + frameCornerImage.getHeight() + 2;
      int rowY = bannerY + bannerHeight + 2;

      int boxWidth = areaWidth - (pad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);

      int insetL = PANEL_MARGIN;
      int insetR = PANEL_MARGIN;

      int y = bannerY + 3;
      int h = 20;
      int yn = y + (h >> 1) - (fontHeight >> 1);
      // The field lies between the two margins, starting left + PANEL_MARGIN inside the box and
      // ending the same distance from its right edge.
      int x = boxX + left + insetL;
      int w = boxX + boxWidth - left - insetR - x;

      // draw name field
      g.setColor(COLOR_GRAY);
      g.fillRect(x, y, w, h);
      g.setColor(COLOR_BLACK);
      g.drawString(enteredName, x + (w >> 1), yn, Graphics.TOP | Graphics.HCENTER);

      char c = 'A';
      int keysPerRow = 9;
      int anchor = Graphics.TOP | Graphics.HCENTER;

      // Lays out A-I, J-R and S-Z in rows of 9, with the first key four key widths left of
      // centerX. After Z, c becomes '_', whose char code is higher than 'Z', so both loops end
      // once '_' is placed in the ninth column of the third row and OK centred on the next line.
      while (c < 'Z') {
         int keyX = centerX - rectWidth * 4;
         for (int rowCount = 0; rowCount < keysPerRow && c <= 'Z'; rowCount++) {
            // Letter keys are matched through their one-letter strings, and OK through equals
            // against its table string.
            if (pressedLetter.compareTo(String.valueOf(c)) == 0) {
               g.setColor(COLOR_LIGHT);
               g.fillRect(keyX - (rectWidth >> 1), rowY - 1, rectWidth, vertPad);
               g.setColor(COLOR_BLACK);
               g.drawString(String.valueOf(c), keyX, rowY, anchor);
            }
            if (cursorLetter.compareTo(String.valueOf(c)) == 0) {
               drawOutlinedText(g, String.valueOf(c), keyX, rowY, anchor);
            }
            c++;
            if (c > 'Z') {
               // after 'Z' follow the space key '_' and the OK key
               int spaceX = keyX + rectWidth;
               c = '_';
               if (pressedLetter.compareTo(String.valueOf(c)) == 0) {
                  g.setColor(COLOR_LIGHT);
                  g.fillRect(spaceX - (rectWidth >> 1), rowY - 1, rectWidth, vertPad);
                  g.setColor(COLOR_BLACK);
                  g.drawString(String.valueOf(c), spaceX, rowY, anchor);
               }
               if (cursorLetter.compareTo(String.valueOf(c)) == 0) {
                  drawOutlinedText(g, String.valueOf(c), spaceX, rowY, anchor);
               }
               // OK sits one row below the third letter row, centred on centerX.
               rowY += vertPad;
               keyX = centerX;
               String ok = getString(STR_OK);
               if (pressedLetter.equals(ok)) {
                  g.setColor(COLOR_LIGHT);
                  g.fillRect(keyX - rectWidth, rowY, rectWidth << 1, vertPad - 1);
                  g.setColor(COLOR_BLACK);
                  g.drawString(ok, keyX, rowY - 1, anchor);
               }
               if (cursorLetter.equals(ok)) {
                  drawOutlinedText(g, ok, keyX, rowY, anchor);
               }
            }
            keyX += rectWidth;
         }
         rowY += vertPad;
      }
   }
   
   /**
    * Shows the final score and a Main entry once; nothing changes until Select leaves the screen.
    */
   private static void drawGameOver(Graphics g) {
      if (freshScreen) {
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);    // black canvas
         g.setClip(areaX, areaY, areaWidth, areaHeight);   
         g.drawImage(menuBgImage, areaX, areaY, 0);   
         // "Score: _high_"
         final String scoreText = getString(STR_SCORE) + score;
         drawTitledMenu(g, new String[] {scoreText, getString(STR_MAIN)}, getString(STR_MAIN), false, getString(STR_GAME_OVER));
         freshScreen = false;
      }
   }

   /**
    * The first paint shows the daydream image and starts the threads, so that the game loop keeps
    * repainting; the image reference is then dropped, since it is never drawn again. introTimer
    * counts the following paints. At 0, or when a key has set it to 0, the threads stop and the
    * title screen follows.
    */
   private static void drawIntro(Graphics g) {
      if (freshScreen) {
         g.setColor(COLOR_WHITE);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(dayDreamImage, centerX, areaY + areaHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
         dayDreamImage = null;
         freshScreen = false;
         startThreads();
      }
      if (introTimer <= 0) {
         stopThreads();
         freshScreen = true;
         screen = SCREEN_TITLE;
         canvas.repaint();
      } else {
         introTimer--;
      }
   }
   
   /**
    * The first paint draws the splash and prompt and starts the repaint thread. Each paint lowers
    * blinkTimer: at 0 the splash is drawn over the prompt, and at -5 the prompt comes back and the
    * timer restarts at 25. The prompt therefore shows for 25 paints and hides for 5.
    */
   private static void drawTitle(Graphics g) {
      if (freshScreen) {
         g.setColor(COLOR_BLACK);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(splashImage, areaX, areaY, Graphics.TOP | Graphics.LEFT);
         
         drawOutlinedText(g, getString(STR_PRESS_ANY_KEY), centerX, areaY + areaHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
         freshScreen = false;
         startThreads();
      } else if (blinkTimer == 0) {
         g.drawImage(splashImage, areaX, areaY, Graphics.TOP | Graphics.LEFT);
      } else if (blinkTimer <= -5) {
         drawOutlinedText(g, getString(STR_PRESS_ANY_KEY), centerX, areaY + areaHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
         blinkTimer = 25;      
      }
      blinkTimer--;
   }
   
   private static void drawEmpty(Graphics g) {
      // do nothing
   }
   
   /**
    * Draws the name entry panel with the letter keyboard.
    */
   private static void drawNameKeyboard(Graphics g) {
      g.setColor(COLOR_BLACK);
      g.fillRect(0, 0, screenWidth, screenHeight); // black canvas
      g.setClip(areaX, areaY, areaWidth, areaHeight);
      g.drawImage(menuBgImage, areaX, areaY, 0);

      // Each fresh name-entry screen starts with the cursor on A and no key pressed.
      cursorLetter = "A";
      pressedLetter = "";
      // compute geometry
      int left = 8, rectWidth = 12;
      int bannerHeight = bannerImage.getHeight();
      int pad = 9, rows = 4;
      // vertical distance between lines
      int vertPad = fontHeight <= 10 ? fontHeight + 3 : fontHeight + 2;
      int bottomY = areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight());
      int boxHeight = rows * vertPad + 2 + 2 + bannerHeight + 2 + frameCornerImage.getHeight();
      int outlineHeight = boxHeight + fontHeight;
      int labelY = areaY + (bottomY - areaY - outlineHeight >> 1);
      int boxY = labelY + fontHeight;
      int bannerY = boxY + 2 + frameCornerImage.getHeight() + 2;
      int rowY = bannerY + bannerHeight + 2;
      int boxWidth = areaWidth - (pad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);
      int insetL = PANEL_MARGIN;
      int insetR = PANEL_MARGIN;
      // Width of the name field, computed the same way as in drawNameEntry.
      int w = boxX + boxWidth - left - insetR - (boxX + left + insetL);

      drawFrame(g, boxX, boxY, boxWidth, boxHeight);
      drawCenteredLabel(g, labelY, getString(STR_HIGH_SCORE));
      drawBottomLeftLabel(g, getString(STR_SELECT));
      drawBottomRightLabel(g, getString(STR_DELETE));

      // banner parts left and right of the name field
      g.setClip(boxX + left, bannerY, insetL + w, bannerHeight);
      g.drawImage(bannerImage, boxX + left, bannerY, Graphics.TOP | Graphics.LEFT);
      g.setClip(boxX + boxWidth - left - insetR, bannerY, insetR, bannerHeight);
      g.drawImage(bannerImage, boxX + boxWidth - left, bannerY, Graphics.TOP | Graphics.RIGHT);

      g.setClip(boxX, boxY, boxWidth, boxHeight);

      g.setColor(COLOR_BLACK);
      char c = 'A';
      int keysPerRow = 9;
      int anchor = Graphics.TOP | Graphics.HCENTER;

      while (c < 'Z') {
         int keyX = centerX - rectWidth * 4;
         for (int rowCount = 0; rowCount < keysPerRow && c <= 'Z'; rowCount++) {
            g.drawString(String.valueOf(c), keyX, rowY, anchor);
            c++;
            if (c > 'Z') {
               // after 'Z' follow the space key '_' and the OK key
               int spaceX = keyX + rectWidth;
               c = '_';
               g.drawString(String.valueOf(c), spaceX, rowY, anchor);
               rowY += vertPad;
               keyX = centerX;
               g.drawString(getString(STR_OK), keyX, rowY, anchor);
            }
            keyX += rectWidth;
         }
         rowY += vertPad;
      }
      freshScreen = false;
   }
   
   /**
    * Width is the text plus 3 pixels on each side minus one. The frame is centred on centerX and
    * the text drawn from its left padding.
    */
   private static void drawCenteredLabel(Graphics g, int y, String text) {
      int pad = 3;
      int labelWidth = pad + smallFont.stringWidth(text) + pad - 1;
      int labelHeight = fontHeight + 2;
      int labelX = centerX - (labelWidth >> 1);
      drawFrame(g, labelX, y, labelWidth, labelHeight);
      g.setColor(COLOR_BLACK);
      g.drawString(text, labelX + pad, y + 2, Graphics.TOP | Graphics.LEFT);
   }
   
   /**
    * A title label sits above a framed list, and the pair is centred vertically above the corner
    * labels when translateLabels is true, or in the whole area otherwise. A null in options[0]
    * removes one row, and the loop steps y back on it so the next entry takes its place. The entry
    * that is the same object as selected is drawn outlined.
    */
   private static void drawTitledMenu(Graphics g, String[] options, String selected, boolean translateLabels, String title) {
      int pad = 9;
      int length = options.length;
      int rows = options[0] == null ? length - 1 : length;
      // vertical distance between lines
      int vertPad = fontHeight <= 10 ? 2 : 1;
      int bottomY = translateLabels ? areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight()) : areaY + areaHeight;
      int listHeight = rows * (fontHeight + vertPad) + 2;
      int boxHeight = listHeight + (2 + frameCornerImage.getHeight());
      // Add vertical space for label.
      int outlineHeight = boxHeight + fontHeight;
      int labelY = areaY + (bottomY - areaY - outlineHeight >> 1);
      int boxY = labelY + fontHeight;
      int y = boxY + (2 + frameCornerImage.getHeight()) + 2;

      int boxWidth = areaWidth - (pad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);

      drawFrame(g, boxX, boxY, boxWidth, boxHeight);
      drawCenteredLabel(g, labelY, title);
      g.setClip(boxX, y, boxWidth, listHeight);
      g.setColor(COLOR_BLACK);

      for (int i = 0; i < length; i++) {
         if (options[i] != null) {
            if (options[i] == selected) {
               drawOutlinedText(g, options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
               g.drawString(options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            y -= fontHeight + vertPad;
         }
         y += fontHeight + vertPad;
      }
   }

   /**
    * Redraws the options of a titled menu without frame and label.
    */
   private static void drawPlainMenu(Graphics g, String[] options, String selected, boolean translateLabels) {
      int pad = 9;
      int length = options.length;
      int rows = options[0] == null ? length - 1 : length;
      int vertPad = fontHeight <= 10 ? 2 : 1;
      int bottomY = translateLabels ? areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight()) : areaY + areaHeight;
      int listHeight = rows * (fontHeight + vertPad) + 2;
      int outlineHeight = listHeight + (2 + frameCornerImage.getHeight()) + fontHeight;
      // Repeats the layout arithmetic of drawTitledMenu to find the first row; a change there must
      // be made here too, or the redrawn entries shift.
      int y = areaY + (bottomY - areaY - outlineHeight >> 1) + fontHeight + (2 + frameCornerImage.getHeight()) + 2;
      int boxWidth = areaWidth - (pad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);

      // Clears the list area, starting two pixels above the first row, before the entries are
      // drawn again.
      g.setClip(boxX, y - 2, boxWidth, listHeight);
      g.setColor(COLOR_DARK);
      g.fillRect(boxX, y - 2, boxWidth, listHeight);
      g.setColor(COLOR_LIGHT);
      g.fillRect(boxX + 1, y - 2, boxWidth - 1, listHeight);
      g.setColor(COLOR_BLACK);

      // draw the options
      for (int i = 0; i < length; i++) {
         if (options[i] != null) {
            if (options[i] == selected) {
               drawOutlinedText(g, options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
               g.drawString(options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            y -= fontHeight + vertPad;
         }
         y += fontHeight + vertPad;
      }
   }

   /**
    * Draws the options inside a frame without a title label.
    */
   private static void drawFramedMenu(Graphics g, String[] options, String selected, boolean translateLabels) {
      int pad = 9;
      int length = options.length;
      int rows = options[0] == null ? length - 1 : length;
      // vertical distance between lines
      int vertPad = fontHeight <= 10 ? 2 : 1;
      int bottomY = translateLabels ? areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight()) : areaY + areaHeight;
      int boxHeight = rows * (fontHeight + vertPad) + 4;

      int boxWidth = areaWidth - (pad << 1);
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      int boxX = centerX - (boxWidth >> 1);
      int y = areaY + (bottomY - areaY - boxHeight >> 1) + 1;

      drawFrame(g, boxX, y, boxWidth, boxHeight);
      g.setColor(COLOR_BLACK);

      y += 4;
      // draw the options
      for (int i = 0; i < length; i++) {
         if (options[i] != null) {
            if (options[i] == selected) {
               drawOutlinedText(g, options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
               g.drawString(options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            y -= fontHeight + vertPad;
         }
         y += fontHeight + vertPad;
      }
   }
   
   /**
    * Repaint counterpart of drawFramedMenu: same box geometry, but it only refills the inside and
    * redraws the entries, so a cursor move does not repaint the frame or background.
    */
   private static void drawMenuBox(Graphics g, String[] options, String selected, boolean translateLabels) {
      // compute geometry
      int pad = 9, boxX, boxY, boxWidth, boxHeight, y;
      // vertical distance between lines
      int vertPad, length = options.length, rows = length;
      if (options[0] == null) {
         rows--;
      }
      vertPad = fontHeight <= 10 ? 2 : 1;
      int bottomY = translateLabels ? areaY + areaHeight - (fontHeight + 2 + frameCornerImage.getHeight()) : areaY + areaHeight;
      boxWidth = areaWidth - (pad << 1);
      boxHeight = rows * (fontHeight + vertPad) + 4;
      if (boxWidth > MAX_PANEL_WIDTH) {
         boxWidth = MAX_PANEL_WIDTH;
      }
      boxX = centerX - (boxWidth >> 1);
      boxY = areaY + (bottomY - areaY - boxHeight >> 1) + 1;

      g.setClip(boxX, boxY, boxWidth, boxHeight);
      g.setColor(COLOR_DARK);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(COLOR_LIGHT);
      g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
      g.setColor(COLOR_BLACK);

      y = boxY + 4;

      for (int i = 0; i < length; i++) {
         if (options[i] != null) {
            if (options[i] == selected) {
               drawOutlinedText(g, options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
               g.drawString(options[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            y -= fontHeight + vertPad;
         }
         y += fontHeight + vertPad;
      }
   }

   /**
    * Outlines the text by drawing it four times, offset one pixel left, up, right and down, then
    * once more in the highlight colour on top. It leaves TEXT_COLOR set for the caller.
    */
   private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(OUTLINE_COLOR);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(HIGHLIGHT_COLOR);
      g.drawString(text, x, y, anchor);
      g.setColor(TEXT_COLOR);
   }

   /**
    * The given rectangle is the inner area; the frame images are drawn outside it, so the outer
    * size grows by one corner on every side. With x 10, y 20, w 100, h 50 and 4×4 corners, the
    * clip becomes 6, 16, 108, 58 and the fill covers 10, 20, 100, 50. Anchor 0 means top-left in
    * MIDP.
    */
   private static void drawFrame(Graphics g, int x, int y, int w, int h) {
      int wCnr = frameCornerImage.getWidth();
      int hCnr = frameCornerImage.getHeight();

      x -= wCnr;
      y -= hCnr;
      w += wCnr << 1;
      h += hCnr << 1;

      int x0 = x + wCnr;
      int y0 = y + hCnr;

      g.setClip(x, y, w, h);
      
      g.drawImage(frameCornerImage, x, y, 0);
      g.drawImage(frameVerticalImage, x + wCnr - frameVerticalImage.getWidth(), y0, 0);
      g.drawImage(frameHorizontalImage, x0, y0 - frameHorizontalImage.getHeight(), 0);

      g.drawImage(frameCornerImage, x + w - wCnr, y, 0);
      g.drawImage(frameVerticalImage, x + w - wCnr, y0, 0);

      g.drawImage(frameCornerImage, x, y + h - hCnr, 0);
      g.drawImage(frameHorizontalImage, x0, y + h - hCnr, 0);

      g.drawImage(frameCornerImage, x + w - wCnr, y + h - hCnr, 0);

      g.setColor(COLOR_DARK);
      g.fillRect(x0, y0, w - (wCnr << 1), h - (hCnr << 1));
      g.setColor(COLOR_LIGHT);
      g.fillRect(x0 + 1, y0 + 1, w - (wCnr << 1) - 1, h - (hCnr << 1) - 1);
   }
   
   /**
    * Corner label at the bottom left: frame corners at the top only, one text line plus 2 plus a
    * corner high. When the area is wider than the screen it sits at the screen edge, x = 1;
    * otherwise at the area edge.
    */
   public static void drawBottomLeftLabel(Graphics g, String text) {
      int wCnr = frameCornerImage.getWidth();
      int hCnr = frameCornerImage.getHeight();
      int bottomY = areaY + areaHeight;
      int pad = 3;
      int labelWidth = pad + smallFont.stringWidth(text) + pad - 1;
      int labelHeight = fontHeight + 2;

      int y = bottomY - fontHeight;
      int w = wCnr + labelWidth + wCnr;
      int h = labelHeight + hCnr;
      int x = areaWidth > screenWidth ? 1 : areaX + 1;
      int y0 = bottomY - h;

      int labelX = x + wCnr + pad;
      
      g.setClip(x, y0, w, h);
      g.drawImage(frameCornerImage, x, y0, 0);
      g.drawImage(frameVerticalImage, x + wCnr - frameVerticalImage.getWidth(), y0 + hCnr, 0);
      g.drawImage(frameHorizontalImage, x + wCnr, y0 + hCnr - frameHorizontalImage.getHeight(), 0);
      g.drawImage(frameCornerImage, x + w - wCnr, y0, 0);
      g.drawImage(frameVerticalImage, x + w - wCnr, y0 + hCnr, 0);

      g.setColor(COLOR_DARK);
      g.fillRect(x + wCnr, y0 + hCnr, labelWidth, labelHeight);
      g.setColor(COLOR_LIGHT);
      g.fillRect(x + wCnr + 1, y0 + hCnr + 1, labelWidth - 1, labelHeight - 1);
      g.setColor(COLOR_BLACK);
      g.drawString(text, labelX, y + 2, Graphics.TOP | Graphics.LEFT);
   }
   
   /**
    * Mirror of drawBottomLeftLabel; x is chosen so the label ends one pixel inside the right edge
    * of the screen or the area.
    */
   public static void drawBottomRightLabel(Graphics g, String text) {
      int wCnr = frameCornerImage.getWidth();
      int hCnr = frameCornerImage.getHeight();
      int bottomY = areaY + areaHeight;
      int pad = 3;
      int labelWidth = pad + smallFont.stringWidth(text) + pad - 1;
      int labelHeight = fontHeight + 2;

      int y = bottomY - fontHeight;
      int w = wCnr + labelWidth + wCnr;
      int h = labelHeight + hCnr;
      int x = areaWidth > screenWidth ? screenWidth - 1 - w : areaX + areaWidth - 1 - w;
      int y0 = bottomY - h;

      int labelX = x + wCnr + pad;

      g.setClip(x, y0, w, h);
      g.drawImage(frameCornerImage,   x, y0, 0);
      g.drawImage(frameVerticalImage, x + wCnr - frameVerticalImage.getWidth(), y0 + hCnr, 0);
      g.drawImage(frameHorizontalImage, x + wCnr, y0 + hCnr - frameHorizontalImage.getHeight(), 0);
      g.drawImage(frameCornerImage, x + w - wCnr, y0, 0);
      g.drawImage(frameVerticalImage, x + w - wCnr, y0 + hCnr, 0);

      // paint the frame
      g.setColor(COLOR_DARK);
      g.fillRect(x + wCnr, y0 + hCnr, labelWidth, labelHeight);
      g.setColor(COLOR_LIGHT);
      g.fillRect(x + wCnr + 1, y0 + hCnr + 1, labelWidth - 1, labelHeight - 1);
      g.setColor(COLOR_BLACK);
      g.drawString(text, labelX, y + 2, Graphics.TOP | Graphics.LEFT);
   }
   
   /**
    * Erases a corner label by painting the menu background inside the label's rectangle; the text
    * is needed only to size that rectangle.
    */
   private static void clearBottomLeftLabel(Graphics g, String text) {
      int wCnr    = frameCornerImage.getWidth();
      int hCnr    = frameCornerImage.getHeight();
      int bottomY = areaY + areaHeight;
      int pad = 3;
      int labelWidth = pad + smallFont.stringWidth(text) + pad - 1;
      int labelHeight = fontHeight + 2;

      int w = wCnr + labelWidth + wCnr;
      int h = labelHeight + hCnr;

      g.setClip(areaWidth > screenWidth ? 1 : areaX + 1, bottomY - h, w, h);
      g.drawImage(menuBgImage, areaX, areaY, 0);
   }
   
   /**
    * Key dispatcher for the menu screens, matching paintScreen, called with the KEY_ codes.
    */
   public void handleAction(int type) {
      if (screen == SCREEN_MENU) {
         handleMainMenu(type);
      } else if (screen == SCREEN_LEVEL_START) {
         handleLevelStart(type);
      } else if (screen == SCREEN_HELP) {
         handleHelp(type);
      } else if (screen == SCREEN_SCORES) {
         handleScores(type);
      } else if (screen == SCREEN_CONFIRM_CLEAR) {
         handleConfirmClear(type);
      } else if (screen == SCREEN_SETTINGS) {
         handleSettings(type);
      } else if (screen == SCREEN_GAME_OVER) {
         handleGameOver(type);
      } else if (screen == SCREEN_NAME_ENTRY) {
         handleNameEntry(type);
      } else if (screen == SCREEN_INTRO) {
         handleIntro(type);
      } else if (screen == SCREEN_TITLE) {
         handleTitle(type);
      } else if (screen == SCREEN_MODE_PLAY) {
         handleModeSelect(type);
      } else if (screen == SCREEN_MODE_SCORES) {
         handleModeScores(type);
      } else if(screen == SCREEN_NONE) {
         // do nothing
      }
   }

   private void handleMainMenu(int type) {
      int i;
      if (type == KEY_SELECT) {
         // == against getString works because selectedItem always holds a table string.
         if (selectedItem == getString(STR_CONTINUE)) {
            // Resumes from the state already in memory: only the game flag and the threads change,
            // and the evil-effect sound restarts if that timer is still running.
            inGame = true;
            if (evilTimer > 0) {
               SoundCanvas.selectSound(7, true);
            }
            startThreads();
            canvas.repaint();
         } else if (selectedItem == getString(STR_NEW_GAME)) {
            // previousMode lets Back on the mode screen undo a mode change made there.
            previousMode = gameMode;
            freshStart = true;
            screen = SCREEN_MODE_PLAY;
            freshScreen = true;
            canvas.repaint();
         } else if (selectedItem == getString(STR_INSTRUCTIONS)) {
            screen = SCREEN_HELP;
            freshScreen = true;
            canvas.repaint();
         } else if (selectedItem == getString(STR_HIGH_SCORE)) {
            screen = SCREEN_MODE_SCORES;
            freshScreen = true;
            canvas.repaint();
         } else if (selectedItem == getString(STR_SETTINGS)) {
            screen = SCREEN_SETTINGS;
            freshScreen = true;
            canvas.repaint();
         } else if (selectedItem == getString(STR_EXIT)) {
            destroyApp(true);
         }
      } else {
         // Finds the index of the current item. If none matches, i ends at 6, so Up then selects
         // Exit and Down selects slot 1.
         for (i = 0; i < menuItems.length && !selectedItem.equals(menuItems[i]); i++)
            ;
         if (type == KEY_UP) {
            // Up wraps to the last slot and skips an empty Continue slot; from New Game (1) with
            // no saved game, for example, it jumps to Exit (5).
            i--;
            if (i < 0 || i == 0 && menuItems[0] == null) {
               i = menuItems.length - 1;
            }
            selectedItem = menuItems[i];
            canvas.repaint();
         } else if (type == KEY_DOWN) {
            // Down wraps modulo 6 and also skips an empty slot 0: from Exit (5) it lands on
            // Continue, or on New Game when Continue is missing.
            i = ++i % menuItems.length;
            if (i == 0 && menuItems[0] == null) {
               i++;
            }
            selectedItem = menuItems[i];
            canvas.repaint();
         }
      }
   }

   /**
    * Start builds the level through newGame, marks the game as running and starts the loop; tick
    * switches back to this screen when the level ends.
    */
   private static void handleLevelStart(int type) {
      if (type == KEY_SELECT) {
         newGame();
         inGame = true;
         startThreads();
      }
   }
   
   /**
    * Select, Right and Left all flip the sound switch. Back commits the edit copies and saves them
    * only if one of them differs, then returns to the menu.
    */
   private static void handleSettings(int type) {
      if (type == KEY_SELECT || type == KEY_RIGHT) {
         if (settingsRow == STR_SOUNDS) {
            soundEdit = !soundEdit;
         }
         canvas.repaint();
      } else if (type == KEY_LEFT) {
         if (settingsRow == STR_SOUNDS) {
            soundEdit = !soundEdit;
         }
         canvas.repaint();
      } else if (type == KEY_BACK) {
         if (soundEdit != SoundCanvas.soundEnabled || vibrationEdit != vibrationOn) {
            SoundCanvas.soundEnabled = soundEdit;
            vibrationOn = vibrationEdit;
            saveSettings();
         }
         screen = SCREEN_MENU;
         freshScreen = true;
         canvas.repaint();
      } else if (type == KEY_UP) {
         settingsRow = STR_SOUNDS;
         canvas.repaint();
      } else if (type == KEY_DOWN) {
         settingsRow = STR_SOUNDS;
         canvas.repaint();
      }
   }
   
   /**
    * Select moves to the next page, up to 8. Back resets to page 0, so the next visit starts with
    * the keys.
    */
   private static void handleHelp(int type) {
      if (type == KEY_SELECT) {
         if (helpPage != 8) {
            helpPage++;
         }
         canvas.repaint();
      } else if (type == KEY_BACK) {
         helpPage = 0;
         screen = SCREEN_MENU;
         freshScreen = true;
         canvas.repaint();
      }
   }
   
   /**
    * Select asks for confirmation before clearing, but only when browsing; after a new entry it
    * does nothing. Back returns to the mode chooser when browsing, or to the main menu after a new
    * entry, and ends the new-entry state either way.
    */
   private static void handleScores(int type) {
      if (newHighScore == false && type == KEY_SELECT) {
         // delete
         screen = SCREEN_CONFIRM_CLEAR;
         canvas.repaint();
      } else if (type == KEY_BACK) {
         if (!newHighScore) {
            screen = SCREEN_MODE_SCORES;
         } else {
            screen = SCREEN_MENU;
         }
         newHighScore = false;
         freshScreen = true;
         canvas.repaint();
      }
   }
   
   /**
    * Any key returns to the list, but only Select (Yes) resets the table of scoreMode, which is
    * the one just shown, to its defaults and saves it.
    */
   private static void handleConfirmClear(int type) {
      if (type == KEY_SELECT) {
         resetHighScores();
      } 
      freshScreen = true;
      screen = SCREEN_SCORES;
      canvas.repaint();   
   }

   private static void handleGameOver(int type) {
      if (type == KEY_SELECT) {
         screen = SCREEN_MENU;
         freshScreen = true;
         canvas.repaint();
      }
   }
   
   /**
    * Select on OK inserts the score, Select on any other key appends it to the name, Back deletes
    * the last character, and the directions move the cursor on the 9-column keyboard. Exceptions
    * thrown while handling a key are caught and ignored.
    */
   private static void handleNameEntry(int type) {
      try {
         if (type == KEY_SELECT) {
            // Comparison by reference works because cursorLetter is set to the very table string
            // for OK.
            if (cursorLetter == getString(STR_OK)) {
               // add entry to board -> replace
               int[] scTab = new int[HIGH_SCORE_SLOTS];
               String[] nTab = new String[HIGH_SCORE_SLOTS]; // name of current high score
               // survival highscore
               if (gameMode == MODE_SURVIVAL) {
                  // Walks from the last slot upwards, saving each entry, until the score fits
                  // below an entry it does not exceed, so a tie goes below the older entry. With
                  // {150,100,80,50,20} and 90: j=5 and j=4 go on, and j=3 finds 90 <= 100, writes
                  // 90 into slot 2 and shifts 80 and 50 down, dropping 20.
                  for (int j = HIGH_SCORE_SLOTS; j > 1; j--) {
                     scTab[j-1] = survivalScores[j-1];
                     nTab[j-1] = survivalNames[j-1];
                     if (score <= survivalScores[j-2]) {
                        survivalScores[j-1] = score;
                        survivalNames[j-1] = enteredName;
                        // move the lower ranked entries down
                        while (j < HIGH_SCORE_SLOTS) {  
                           survivalScores[j] = scTab[j-1];
                           survivalNames[j] = nTab[j-1];
                           j++;
                        } 
                        break;
                     }
                     // Reached when even slot 1 is lower. Slot 0 is then compared nowhere, so the
                     // new score becomes first and the saved entries slide down one: 200 gives
                     // {200,150,100,80,50}.
                     if (j-1 == 1) {
                        scTab[j-2] = survivalScores[j-2];
                        nTab[j-2] = survivalNames[j-2];
                        // new top score
                        survivalScores[j-2] = score;
                        survivalNames[j-2] = enteredName;
                        while (j-1 < HIGH_SCORE_SLOTS) {  
                           survivalScores[j-1] = scTab[j-2];
                           survivalNames[j-1] = nTab[j-2];
                           j++;
                        } 
                        break;
                     }
                  }
               } else { // attack highscore
                  // Same insertion for the time attack table.
                  for (int j = HIGH_SCORE_SLOTS; j > 1; j--) {
                     scTab[j-1] = attackScores[j-1];
                     nTab[j-1] = attackNames[j-1];
                     if (score <= attackScores[j-2]) {
                        attackScores[j-1] = score;
                        attackNames[j-1] = enteredName;
                        // move the lower ranked entries down
                        while (j < HIGH_SCORE_SLOTS) {  
                           attackScores[j] = scTab[j-1];
                           attackNames[j] = nTab[j-1];
                           j++;
                        } 
                        break;
                     }
                     if (j-1 == 1) {
                        scTab[j-2] = attackScores[j-2];
                        nTab[j-2] = attackNames[j-2];
                        // new top score
                        attackScores[j-2] = score;
                        attackNames[j-2] = enteredName;
                        while (j-1 < HIGH_SCORE_SLOTS) {  
                           attackScores[j-1] = scTab[j-2];
                           attackNames[j-1] = nTab[j-2];
                           j++;
                        } 
                        break;
                     }
                  }
               }
               // Saves only the changed mode's record, then shows that table, where Main is the
               // only way out.
               saveHighScores(gameMode);
               // display new high scores list
               scoreMode = gameMode;
               screen = SCREEN_SCORES;

               freshScreen = true;
               canvas.repaint();   
            } else if (enteredName.length() < 6) {
               if (cursorLetter.equals("_")) {
                  enteredName = enteredName.concat(" ");
               } else {
                  enteredName = enteredName.concat(cursorLetter);
               }
               canvas.repaint();   
            }
         } else if (type == KEY_BACK) {
            if (!enteredName.equals("")) {
               enteredName = enteredName.substring(0, enteredName.length() - 1);
            }
            canvas.repaint();   
         } else {
            // pressedLetter keeps the key being left, so that drawNameEntry highlights it.
            pressedLetter = cursorLetter;
            char cursorChar = cursorLetter.charAt(0);
            final int keys = 9;
            switch (type) {
            // Up moves back one row of 9 letters, e.g. S to J. From '_' it goes to R above it and
            // from OK to W; the top row stays put.
            case BouncyMIDlet.KEY_UP:
               if (cursorLetter == getString(STR_OK)) {
                  cursorLetter = "W";
               } else if (cursorChar >= 'J' && cursorChar <= 'Z') {
                  cursorChar =  (char) (cursorChar - keys);
                  cursorLetter = String.valueOf(cursorChar);
               } else if (cursorChar == '_') {
                  cursorLetter = "R";
               }            
               break;
            // Down moves 9 letters on, e.g. H to Q. R has '_' below it, and the last letter row
            // and '_' go to OK.
            case BouncyMIDlet.KEY_DOWN:
               if (cursorLetter != getString(STR_OK)) {
                  if (cursorChar >= 'A' && cursorChar <= 'Q') {
                     cursorChar =  (char) (cursorChar + keys);
                     cursorLetter = String.valueOf(cursorChar);
                  } else if (cursorChar == 'R') {
                     cursorLetter = "_";
                  } else if ((cursorChar >= 'S' && cursorChar <= 'Z') || cursorChar == '_') {
                     cursorLetter = getString(STR_OK);
                  }
               } 
               break;
            case BouncyMIDlet.KEY_LEFT:
               if (cursorLetter != getString(STR_OK)) {
                  if (cursorChar == 'A' || cursorChar == 'J') {
                     cursorChar += keys - 1;
                     cursorLetter = String.valueOf(cursorChar);
                  } else if (cursorChar == 'S') {
                     cursorLetter = "_";
                  } else if (cursorChar == '_') {
                     cursorLetter = "Z";
                  } else {
                     cursorChar--;
                     cursorLetter = String.valueOf(cursorChar);
                  }
               }
               break;
            case BouncyMIDlet.KEY_RIGHT:
               if (cursorLetter != getString(STR_OK)) {
                  if (cursorChar == 'I' || cursorChar == 'R') {
                     cursorChar -= keys - 1;
                     cursorLetter = String.valueOf(cursorChar);
                  } else if (cursorChar == 'Z') {
                     cursorLetter = "_";
                  } else if (cursorChar == '_') {
                     cursorLetter = "S";
                  } else {
                     cursorChar++;
                     cursorLetter = String.valueOf(cursorChar);
                  }
               }
               break;
            default:
               break;
            }
            canvas.repaint();
            // Forces the paint now, so the highlight follows each key press at once.
            canvas.serviceRepaints();
         }
      } catch (Exception e) {
      }
   }

   private static void handleGameOverKey(int type) {
      handleGameOver(type);
   }

   /**
    * Any key cuts the intro short; drawIntro moves on to the title at its next paint.
    */
   private static void handleIntro(int type) {
      introTimer = 0;
   }
   
   /**
    * Any key leaves the title for the main menu; the splash image is dropped because the title is
    * shown only once.
    */
   private static void handleTitle(int type) {
      splashImage = null;
      stopThreads();
      freshScreen = true;
      screen = SCREEN_MENU;
      canvas.repaint();
   }
   
   /**
    * Up and Down switch between the two modes. Select goes on to the level start with the chosen
    * gameMode, and Back restores previousMode.
    */
   private static void handleModeSelect(int type) {
      if (type == KEY_SELECT) {
         screen = SCREEN_LEVEL_START;
         freshScreen = true;
         canvas.repaint();
      } else if (type == KEY_BACK) {
         gameMode = previousMode;
         screen = SCREEN_MENU;
         freshScreen = true;
         canvas.repaint();
      } else if (type == KEY_UP) {
         gameMode = gameMode == MODE_SURVIVAL ? MODE_TIME_ATTACK : MODE_SURVIVAL;
         canvas.repaint();
      } else if (type == KEY_DOWN) {
         gameMode = gameMode == MODE_SURVIVAL ? MODE_TIME_ATTACK : MODE_SURVIVAL;
         canvas.repaint();
      }
   }
   
   /**
    * Same pattern for choosing which table to view; only scoreMode changes, never gameMode.
    */
   private static void handleModeScores(int type) {
      if (type == KEY_SELECT) {
         screen = SCREEN_SCORES;
         freshScreen = true;
         canvas.repaint();
      } else if (type == KEY_BACK) {
         screen = SCREEN_MENU;
         freshScreen = true;
         canvas.repaint();
      } else if (type == KEY_UP) {
         scoreMode = scoreMode == MODE_SURVIVAL ? MODE_TIME_ATTACK : MODE_SURVIVAL;
         canvas.repaint();
      } else if (type == KEY_DOWN) {
         scoreMode = scoreMode == MODE_SURVIVAL ? MODE_TIME_ATTACK : MODE_SURVIVAL;
         canvas.repaint();
      }
   }

   /** Event hook; does nothing. */
   public static void onEvent(int event) {
   }

   /**
    * One tick of the game: moving the sprites, scoring, special item generation and level end.
    */
   public void tick() {
      // Energy used up: stops sounds, plays sound 2 and holds the game thread for 2 seconds before
      // ending. Setting noSavedGame first makes gameOver take the score path and saveGame delete
      // the record.
      if (energy <= 0) {
         SoundCanvas.stopAllSounds();
         SoundCanvas.selectSound(2, false);
         synchronized (this) {
            try {
               wait(2000L);
            }
            catch (Exception e) {
               System.out.println(e + " in method cycle");
            }
         }       
         noSavedGame = true;
         gameOver();
      } else if (levelEndCountdown == 0) {
         
         // time attack: time left decreases
         if (gameMode == MODE_TIME_ATTACK) {
            // One energy unit per second, i.e. every 20th tick at 20 ticks per second; a level
            // starting with 86 therefore lasts about 86 seconds if nothing else changes energy.
            if (++tickCounter % framesPerSecond == 0) {
               energy--;
            }
            // Every 160 ticks (8 seconds) a special of kind 15 appears and the count restarts. 160
            // is a multiple of 20, so the energy step above stays regular.
            if (tickCounter == specialInterval) {
               special = new Sprite(2, 15);
               tickCounter = 0;
            }
         }       
         // remove the special item once it left the play area
         if (special != null && special.getScreenY() > areaY + areaHeight) {
            special = null;
         }        
         // survival generates the special items on probability
         if (gameMode == MODE_SURVIVAL && special == null && spawned < maxSpawns && randomInt(100) == 0) {
            spawnSpecial();
         }
         // Holding left or right sets the player's speed to the size of boundary in that
         // direction; reverse and magnet effects block this.
         if (pressedKey == KEY_LEFT && reverseTimer == 0 && magnetTimer == 0) {
            player.xSpeed = -Math.abs(player.boundary);
         } else if (pressedKey == KEY_RIGHT && reverseTimer == 0 && magnetTimer == 0) {
            player.xSpeed = Math.abs(player.boundary);
         } 
         
         // Positions before the update, needed below to tell whether the player passed a ball.
         int x1 = player.getScreenX();
         int x2 = ballA.getScreenX();
         int x3 = ballB.getScreenX();
         
         // determine new position according to speed
         player.update();
         ballA.update();

         // ball B moves from level 6 on
         if (level > 5 && spawnDelay <= 0) {
            ballB.update();
         } else if (level <= 5 && spawned == maxSpawns){
            ballB.setXPos(-200);
         } else if (level > 5) {
            spawnDelay--;
         }
         
         if (special != null) {
            special.update(); // falling
         }
     
         // check if bouncy has passed ball A ...
         if (x1 <= x2 && player.getScreenX() > ballA.getScreenX() ||
             x1 >= x2 && player.getScreenX() < ballA.getScreenX()) {
            score++;
            if (ballA.kind == 5) {
               Sprite.bounceCount++;
            }
         }
         // ... or ball B
         if (x1 <= x3 && player.getScreenX() > ballB.getScreenX() ||
             x1 >= x3 && player.getScreenX() < ballB.getScreenX()) {
            score++;
            if (ballB.kind == 5) {
               Sprite.bounceCount++;
            }
         }

         if (ballA.dead) {
            ballA.replaceTarget();
         }
         if (ballB.dead) {
            ballB.replaceTarget();
         }
         // level ends when all are spawned and both balls left the play area
         if (spawned >= maxSpawns && special == null && levelEndCountdown == 0
         && (ballA.getScreenX() + ballA.frameWidth < areaX || ballA.getScreenX() > areaX + areaWidth)
         && (ballB.getScreenX() + ballB.frameWidth < areaX || ballB.getScreenX() > areaX + areaWidth)){
            levelEndCountdown = 25;
         }
      } else if (levelEndCountdown > 0) {
         levelEndCountdown--;
         if (pressedKey == KEY_LEFT && reverseTimer == 0 && magnetTimer == 0) {
            player.xSpeed = -Math.abs(player.boundary);
         } else if (pressedKey == KEY_RIGHT && reverseTimer == 0 && magnetTimer == 0) {
            player.xSpeed = Math.abs(player.boundary);
         }
         player.update();
         // When the countdown ends: next level, background cycling through 0 to 4, and
         // Sprite.baseOffset raised by 5 each time the background wraps to 0, i.e. every fifth
         // level. The game loop stops and the level start screen is shown.
         if (levelEndCountdown == 0) {
            inGame = false;
            level++;
            // next background
            bgIndex++;
            bgIndex %= 5;
            if (bgIndex % 5 == 0) {
               Sprite.baseOffset += 5;
            }
     
            screen = SCREEN_LEVEL_START;
            freshScreen = true;
            spawned = level <= 5 ? 0 : maxSpawns >> 1;
            evilTimer = 0;
            stopThreads();
            SoundCanvas.stopAllSounds();
         }
      }
      if (energy <= 0) {
         Sprite.respawn(player);
      }
   }
   
   /**
    * Drawing order sets the layering: scene, special, balls, and the player on top. It needs
    * player, ballA and ballB to exist, as they do after newGame or loadGame.
    */
   public void paintGameplay(Graphics g) {
      drawGameScene(g);
      if (special != null) {
         special.draw(g);
      }
      ballA.draw(g);
      ballB.draw(g);
      player.draw(g);
   }

   /**
    * Back during play ends the session through gameOver. Since noSavedGame is false while playing,
    * this returns to the menu with Continue.
    */
   public static void onKey(int keyCode) {
      pressedKey = keyCode;
      if (keyCode == KEY_BACK) {
         gameOver();
      }
   }

   /**
    * When the canvas is hidden, a game that was running ends through gameOver(), which keeps it
    * saved for Continue.
    */
   protected static synchronized void onHideNotify() {
      stopThreads();
      if (inGame) {
         gameOver();
      }
   }

   /**
    * Any release clears the held direction, so the player stops being pushed.
    */
   public static void onKeyReleased(int keyCode) {
      pressedKey = KEY_NONE;
   }

   /**
    * Picks from the current level's row, capped at level 21. randomInt(sze - 1) returns 0 to sze -
    * 1, so every entry of the row can be chosen.
    */
   private static void spawnSpecial() {
      int lvl = level > MAX_LEVEL ? MAX_LEVEL : level;
      int sze = specialKindTable[lvl-1].length;
      special = new Sprite(2, specialKindTable[lvl-1][randomInt(sze - 1)]);
   }

   /**
    * Same choice over ballKindTable; the result is a type-1 sprite of the chosen kind.
    */
   public static Sprite createBall() {
      int lvl = level > MAX_LEVEL ? MAX_LEVEL : level;
      int sze = ballKindTable[lvl-1].length;
      return new Sprite(1, ballKindTable[lvl-1][randomInt(sze - 1)]);
   }

   /**
    * Returns 0 to max inclusive. The remainder of nextInt by max + 1 lies between -max and max,
    * and abs folds it; each half of the int range gives every value once, so the spread is about
    * uniform. max 3 gives 0 to 3, and max 0 always gives 0.
    */
   public static int randomInt(int max) {
      return Math.abs(random.nextInt() % (max + 1));
   }

   /**
    * Circle test on the sprite centres: squared centre distance against the squared sum of the
    * radii, which avoids a square root. Centres 3 and 4 apart give 25 and radii 3 and 3 give 36,
    * so they collide; touching counts as a collision.
    */
   public static boolean collides(Sprite sprite1, Sprite sprite2) {
      int x = sprite1.getScreenX() + (sprite1.frameWidth >> 1) - (sprite2.getScreenX() + (sprite2.frameWidth >> 1));
      int y = sprite1.getScreenY() + (sprite1.frameHeight >> 1) - (sprite2.getScreenY() + (sprite2.frameHeight >> 1));
      int distSqu = x * x + y * y;
      int sizSqu = sprite1.radius + sprite2.radius;

      return distSqu <= sizSqu * sizSqu;
   }

   /**
    * Pushes two sprites apart. Each gets its own maxSpeed horizontally away from the other, and a
    * vertical speed equal to half the sum of their vertical speed sizes: ySpeeds 6 and -3 give (6
    * + 3) >> 1 = 4.
    */
   public static void bounce(Sprite sprite1, Sprite sprite2) {
      int spX1 = sprite1.xSpeed, spY1 = sprite1.ySpeed, spX2 = sprite2.xSpeed, spY2 = sprite2.ySpeed;
      final int maxSpeedB1 = sprite1.maxSpeed, maxSpeedB2 = sprite2.maxSpeed;
      final int kind1 = sprite1.kind, kind2 = sprite2.kind;
      // force of collision
      int force = Math.abs(sprite1.ySpeed) + Math.abs(sprite2.ySpeed) >> 1;
      // determine directions
      int x1 = sprite1.getScreenX() + (sprite1.frameWidth >> 1), y1 = sprite1.getScreenY() + (sprite1.frameHeight >> 1),
          x2 = sprite2.getScreenX() + (sprite2.frameWidth >> 1), y2 = sprite2.getScreenY() + (sprite2.frameHeight >> 1);
      // Directions follow the quadrant of the centres. When the centres share an x and sprite1 is
      // lower, no branch matches and spX/spY keep the current speeds.
      if (x1 <= x2 && y1 <= y2) { // B1 to the left and above B2
         spX1 = -maxSpeedB1;
         spY1 = force;
         spX2 = maxSpeedB2;
         spY2 = -force;
      } else if (x1 < x2 && y1 > y2) { // B1 to the left, below B2
         spX1 = -maxSpeedB1;
         spY1 = -force;
         spX2 = maxSpeedB2;
         spY2 = force;
      } else if (x1 >= x2 && y1 <= y2) { // B1 to the right, above B2
         spX1 = maxSpeedB1;
         spY1 = force;
         spX2 = -maxSpeedB2;
         spY2 = -force;
      } else if (x1 > x2 && y1 > y2) { // B1 to the right, below B2
         spX1 = maxSpeedB1;
         spY1 = -force;
         spX2 = -maxSpeedB2;
         spY2 = force;
      }

      // Which sprite takes its new speeds depends on image and kind. Two explosions both stop. If
      // at least one sprite is not of kind 2, 4 or 6, an explosion launches the other with doubled
      // x speed, a kind 4 sprite pushes the other with doubled y speed, a kind 6 sprite pushes
      // only the other, and otherwise both change. When both are of kind 2, 4 or 6, only a pair of
      // kind 4 changes, and only in x.
      if (sprite1.image == explosionImage && sprite2.image == explosionImage) {
         sprite1.xSpeed = 0;
         sprite1.ySpeed = 0;
         sprite2.xSpeed = 0;
         sprite2.ySpeed = 0;
      } else if (kind1 != 6 && kind1 != 2 && kind1 != 4 || kind2 != 6 && kind2 != 2 && kind2 != 4) {
         if (sprite1.image == explosionImage) {
            sprite2.xSpeed = spX2 << 1;
            sprite2.ySpeed = spY2;
         } else if (sprite2.image == explosionImage) {
            sprite1.xSpeed = spX1 << 1;
            sprite1.ySpeed = spY1;
         } else if (kind1 == 4) {
            sprite2.xSpeed = spX2;
            sprite2.ySpeed = spY2 << 1;
         } else if (kind2 == 4) {
            sprite1.xSpeed = spX1;
            sprite1.ySpeed = spY1 << 1;
         } else if (kind1 == 6) {
            sprite2.xSpeed = spX2;
            sprite2.ySpeed = spY2;
         } else if (kind2 == 6) {
            sprite1.xSpeed = spX1;
            sprite1.ySpeed = spY1;
         } else {
            sprite1.xSpeed = spX1;
            sprite1.ySpeed = spY1;
            sprite2.xSpeed = spX2;
            sprite2.ySpeed = spY2;
         }
      } else if (kind1 == 4 && kind2 == 4) { 
         sprite1.xSpeed = spX1;
         sprite2.xSpeed = spX2;
      }
   }

   /**
    * Starts two threads on the same Runnable; run tells them apart through these fields. Assigning
    * new threads makes any older thread of either role leave its loop at its next check.
    */
   public static synchronized void startThreads() {
      gameThread = new Thread(instance);
      gameThread.start();
      SoundCanvas.playerThread = new Thread(instance);
      SoundCanvas.playerThread.start();
   }
   
   /**
    * Stops only the game loop; the sound thread ends when SoundCanvas.playerThread changes, as
    * drawMainMenu does.
    */
   public static synchronized void stopThreads() {
      gameThread = null;
   }

   /**
    * When the game is finished (noSavedGame), a score above the fifth entry of the current mode's
    * table leads to name entry and anything else to the game-over screen. When the game is still
    * resumable, it returns to the menu with Continue selected. Both paths stop sounds and the game
    * loop.
    */
   private static void gameOver() {
      inGame = false;
      if (noSavedGame) {
         selectedItem = getString(STR_NEW_GAME);
         if (gameMode == MODE_SURVIVAL) {
            // Only a score strictly above the last entry qualifies; 20 against a last entry of 20
            // does not.
            if (score > survivalScores[4]) {
               newHighScore = true;
               screen = SCREEN_NAME_ENTRY;
               freshScreen = true;
               selectedItem = getString(STR_HIGH_SCORE);
            } else {
               screen = SCREEN_GAME_OVER;
               freshScreen = true;
            }
         } else if (score > attackScores[4]) {
            newHighScore = true;
            screen = SCREEN_NAME_ENTRY;
            freshScreen = true;
            selectedItem = getString(STR_HIGH_SCORE);
         } else {
            screen = SCREEN_GAME_OVER;
            freshScreen = true;
         }
      } else {
         selectedItem = getString(STR_CONTINUE);
         screen = SCREEN_MENU;
         freshScreen = true;
      }
      SoundCanvas.stopAllSounds();
      stopThreads();
   }

   /**
    * Prepares a level. A fresh start first resets level, energy, score and background; later
    * levels keep them. It then loads the background for bgIndex, clears effect timers and input,
    * adds 5 energy in time attack, and creates the player and two balls whose kinds follow the
    * level's table.
    */
   public static void newGame() {
      if (freshStart) {
         resetGameState();
      }
      
      noSavedGame = false;
      backgroundImage = null;
      // The old reference is cleared before loading, so only one background image is held.
      backgroundImage = SoundCanvas.loadImage("/gfx/bg" + bgIndex + ".png");
      if (bgIndex == 4) {
         skyColor = 0x3A56;
      } else {
         skyColor = 0x99BBFF;
      }
      pressedKey = KEY_NONE;
      // Levels 1 to 5 start with half the quota already used (11 of 22); later levels start with
      // none.
      spawned = level <= 5 ? maxSpawns >> 1 : 0;
      reverseTimer = 0;
      iceTimer = 0;
      hitCooldown = 0;
      crazyTimer = 0;
      anvilTimer = 0;
      magnetTimer = 0;
      evilTimer = 0;
      tickCounter = 0;
      // more energy in time attack mode
      if (gameMode == MODE_TIME_ATTACK) {
         energy += 5;
      }
      
      player = new Sprite(0, 0);
      ballA = createBall();
      ballB = createBall();
      special = null;
      // Ball B waits 15 to 25 ticks before moving.
      spawnDelay = 15 + randomInt(10);
   }

   /**
    * Clearing freshStart makes any later newGame in the same session keep level and score.
    */
   private static void resetGameState() {
      level   = 1;
      energy  = MAX_ENERGY;
      score   = 0;
      bgIndex = 0;
      freshStart = false;
   }

   /**
    * Clears the screen, fills the sky above groundY, draws the background from groundY down, then
    * the energy bar with its stripe and the score. bgIndex 4 gets the second sky colour, the same
    * choice newGame makes for skyColor.
    */
   public static void drawGameScene(Graphics g) {
      g.setColor(COLOR_BLACK);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // the sky color depends on the background index
      if (bgIndex != 4) {
        g.setColor(0x99BBFF);
      } else {
        g.setColor(0x3A56);
      }
      g.fillRect(areaX, areaY, areaWidth, groundY - areaY);
      
      g.drawImage(backgroundImage, areaX, groundY, 0);
      g.drawImage(energyBarImage, energyX, energyY, 0);
      drawEnergyBar(g);
      drawScore(g);
   }

   /**
    * Draws the energy stripe; the used-up part is blacked out from the right end.
    */
   public static void drawEnergyBar(Graphics g) {
      // Clamps energy to 0 to MAX_ENERGY here, so drawing also bounds values raised or lowered
      // anywhere else.
      if (energy > MAX_ENERGY) {
         energy = MAX_ENERGY;
      } else if (energy < 0) {
         energy = 0;
      }

      final int maxEnergyBarWidth = 137;         // scale for the missing energy
      final int energyStripeWidth = 111;         // pixel width of the energy stripe
      final int energyStripeHeight = 7;
      final int energyStripeY = energyY + 5;
      final int energyStripeX = energyX + 28;
      final int energyStripeEnd = energyStripeX + energyStripeWidth;

      g.setClip(energyStripeX, energyStripeY, energyStripeWidth, energyStripeHeight);
      g.drawImage(energyBarImage, energyX, energyY, 0);
      g.setColor(COLOR_BLACK);
      // Missing energy, scaled by 137/100, is blacked out from the stripe's right end. Energy 40
      // misses 41, and 41 × 137 / 100 = 56 of 111 pixels; energy 81 blacks out nothing and energy
      // 0 the whole stripe.
      int missing = MAX_ENERGY - energy;
      int emptyX = energyStripeEnd - (energy <= 0 ? energyStripeWidth : missing * maxEnergyBarWidth / 100);
      g.fillRect(emptyX, energyStripeY, energyStripeEnd - emptyX, energyStripeHeight);
   }

   /**
    * Draws the score centred below the energy bar from a strip of ten digit glyphs. Each digit is
    * drawn by clipping to one cell and shifting the strip left by digit × width.
    */
   public static void drawScore(Graphics g) {
      int scoreY = energyY + energyBarImage.getHeight() - 1;
      int digitHeight = numbersImage.getHeight();
      int digitWidth = numbersImage.getWidth() / 10;
      int digitPitch = digitWidth + 1;
      String str = Integer.toString(score);
      int len = str.length();
      // Centring: for 123 with 7-pixel digits (pitch 8), the start is centerX - 8 - 4 = centerX -
      // 12, half of the 24-pixel total.
      int digitX = centerX - (len >> 1) * digitPitch;
      if (len % 2 == 1) {
         digitX -= digitPitch >> 1;
      }
      g.setClip(digitX, scoreY, len * digitPitch, digitHeight);
      for (int i = 0; i < len; i++) {
         g.setClip(digitX, scoreY, digitWidth, digitHeight);
         g.drawImage(numbersImage, digitX - Integer.parseInt(String.valueOf(str.charAt(i))) * digitWidth, scoreY, 0);
         digitX += digitPitch;
      }
   }
   
   /**
    * The game store holds at most one record, found as getNextRecordID() - 1; errors are ignored.
    */
   public static void clearSavedGame() {
      try {
         openStore("rsGame");
         if (gameStore.getNumRecords() != 0) {
            gameStore.deleteRecord(gameStore.getNextRecordID() - 1);
         }
         closeStores();   
      } catch (Exception e) {
      }
   }
   
   /**
    * Reads the latest settings record: the sound flag, then the vibration flag, the order
    * saveSettings writes them in.
    */
   public static void loadSettings() {
      try {
         openStore("rsSettings");
         if (settingsStore.getNumRecords() != 0) {
            ByteArrayInputStream bis = new ByteArrayInputStream(settingsStore.getRecord(settingsStore.getNextRecordID() - 1));
            DataInputStream dis = new DataInputStream(bis);
            try {
               SoundCanvas.soundEnabled = dis.readBoolean();
               vibrationOn = dis.readBoolean();
            } catch (IOException ex) {
               System.out.println(ex);
               ex.printStackTrace();
            }
         }
         closeStores();
      } catch (Exception e) {
         System.out.println(e + "in getSettings");
         e.printStackTrace();
      }
   }
   
   /**
    * Adds the record the first time and overwrites the latest one afterwards.
    */
   public static void saveSettings() {
      try {
         openStore("rsSettings");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         try {
            dos.writeBoolean(SoundCanvas.soundEnabled);
            dos.writeBoolean(vibrationOn);
         } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
         byte[] b = baos.toByteArray();
         if (settingsStore.getNumRecords() == 0) {
            settingsStore.addRecord(b, 0, b.length);
         } else {
            settingsStore.setRecord(settingsStore.getNextRecordID() - 1, b, 0, b.length);
         }
         closeStores();
      } catch (Exception e) {
      }
   }
   
   /**
    * Survival is record 1 and time attack record 2. A record counts when the store holds at least
    * that many records and it can be read; any exception returns false, which makes the
    * constructor seed that mode again.
    */
   public static boolean hasHighScores(byte gameMode) {
      final int recordID = (gameMode == MODE_SURVIVAL) ? 1 : 2;
      try {
         openStore("rsHighScore");
         if (highScoreStore.getNumRecords() > recordID-1 && highScoreStore.getRecord(recordID) != null) {
            closeStores();
            return true;
         }
         closeStores();
      } catch (Exception e) {
         System.out.println("savedHighScoreExists Error " + e);
      }
      return false;
   }
   
   /**
    * True when the game store holds any record; an exception counts as no saved game.
    */
   public static boolean hasSavedGame() {
      try {
         openStore("rsGame");
         if (gameStore.getNumRecords() != 0) {
            closeStores();
            return true;
         }
         closeStores();
      } catch (Exception e) {
         System.out.println("savedGameExists Error " + e);
      }
      return false;
   }
   
   /**
    * Restores the game written by saveGame, reading the fields in exactly the order they were
    * written. Sprites are rebuilt through their constructors and then given the stored values. The
    * record is deleted after reading; saveGame writes it again when the MIDlet is destroyed with a
    * game in progress.
    */
   public static void loadGame() {
      try {
         openStore("rsGame");
         ByteArrayInputStream bis = new ByteArrayInputStream(gameStore.getRecord(gameStore.getNextRecordID() - 1));
         DataInputStream dis = new DataInputStream(bis);
         try {
            level = dis.readInt();
            energy = dis.readInt();
            score = dis.readInt();
            bgIndex = dis.readInt();
            // The background is loaded right after bgIndex is read; this does not change the
            // stream order.
            backgroundImage = Image.createImage("/gfx/bg" + bgIndex + ".png");
            if (bgIndex == 4) {
               skyColor = 0x3A56;
            } else {
               skyColor = 0x99BBFF;
            }
            spawned = dis.readInt();
            reverseTimer = dis.readInt();
            iceTimer = dis.readInt();
            hitCooldown = dis.readInt();
            crazyTimer = dis.readInt();
            anvilTimer = dis.readInt();
            magnetTimer = dis.readInt();
            evilTimer = dis.readInt();
            strikeActive = dis.readBoolean();
            tickCounter = dis.readInt();
            gameMode = dis.readByte();
            spawnDelay = dis.readInt();
            
            player = new Sprite(0, 0);
            player.setXPos(dis.readInt());
            player.setYPos(dis.readInt());
            player.xSpeed = dis.readInt();
            Sprite.baseOffset = dis.readInt();
            player.gravity = dis.readInt();
            player.ySpeed = dis.readInt();
            player.specialMaxOffset = dis.readInt();
            player.specialMaxTilt = dis.readInt();
            player.specialWidth = dis.readInt();
            player.specialFrame = dis.readInt();
            
            ballA = new Sprite(1, dis.readInt()); // kind
            ballA.setXPos(dis.readInt());
            ballA.setYPos(dis.readInt());
            ballA.xSpeed = dis.readInt();
            ballA.gravity = dis.readInt();
            ballA.ySpeed = dis.readInt();
            ballA.turnDelay = dis.readInt();
            // bounceCount is static and appears in both ball blocks, so the second read overrides
            // the first.
            Sprite.bounceCount = dis.readInt();
            ballA.frameIndex = dis.readInt();
            ballA.frameTimer = dis.readInt();
            ballA.specialMaxOffset = dis.readInt();
            ballA.specialMaxTilt = dis.readInt();
            ballA.specialWidth = dis.readInt();
            ballA.specialFrame = dis.readInt();
            ballA.specialTimer = dis.readInt();
            ballA.dead = dis.readBoolean();
            ballA.respawnDelay = dis.readInt();
            ballA.facingLeft = dis.readBoolean();

            ballB = new Sprite(1, dis.readInt());
            ballB.setXPos(dis.readInt());
            ballB.setYPos(dis.readInt());
            ballB.xSpeed = dis.readInt();
            ballB.gravity = dis.readInt();
            ballB.ySpeed = dis.readInt();
            ballB.turnDelay = dis.readInt();
            Sprite.bounceCount = dis.readInt();
            ballB.frameIndex = dis.readInt();
            ballB.frameTimer = dis.readInt();
            ballB.specialMaxOffset = dis.readInt();
            ballB.specialMaxTilt = dis.readInt();
            ballB.specialWidth = dis.readInt();
            ballB.specialFrame = dis.readInt();
            ballB.specialTimer = dis.readInt();
            ballB.dead = dis.readBoolean();
            ballB.respawnDelay = dis.readInt();
            ballB.facingLeft = dis.readBoolean();

            // Eye images are not stored but rebuilt from the timers: the evil effect gives the
            // player evil eyes and kind 1 balls normal eyes, while magnet or crazy gives the
            // player crazy eyes.
            if (evilTimer > 0) {
               player.setSpecialImage(eyesEvilBouncyImage);
               if (ballA.kind == 1) {
                  ballA.setSpecialImage(eyesNormalImage);
               }
               if (ballB.kind == 1) {
                  ballB.setSpecialImage(eyesNormalImage);
               }
            } else if (magnetTimer > 0 || crazyTimer > 0) {
               player.setSpecialImage(eyesCrazyBouncyImage);
            }

            // A flag written by saveGame tells whether a special block follows.
            if (dis.readBoolean()) {
               special = new Sprite(2, dis.readInt());
               special.setXPos(dis.readInt());
               special.setYPos(dis.readInt());
               special.frameIndex = dis.readInt();
               special.frameTimer = dis.readInt();
               special.facingLeft = dis.readBoolean();
            }
         } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
         closeStores();
         clearSavedGame();
      } catch (Exception e) {
         System.out.println("loadSavedGame Error " + e);
         e.printStackTrace();
      }
   }
   
   /**
    * Writes the whole game as one record when a resumable game exists, and deletes the record
    * otherwise. Positions are written as xPos and yPos shifted right by 6, the form loadGame
    * passes to setXPos and setYPos.
    */
   public static void saveGame() {
      try {
         if (noSavedGame == false) {
            openStore("rsGame");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
               dos.writeInt(level);
               dos.writeInt(energy);
               dos.writeInt(score);
               dos.writeInt(bgIndex);
               dos.writeInt(spawned);
               dos.writeInt(reverseTimer);
               dos.writeInt(iceTimer);
               dos.writeInt(hitCooldown);
               dos.writeInt(crazyTimer);
               dos.writeInt(anvilTimer);
               dos.writeInt(magnetTimer);
               dos.writeInt(evilTimer);
               dos.writeBoolean(strikeActive);
               dos.writeInt(tickCounter);
               dos.writeByte(gameMode);
               dos.writeInt(spawnDelay);

               dos.writeInt(player.xPos >> 6);
               dos.writeInt(player.yPos >> 6);
               dos.writeInt(player.xSpeed);
               dos.writeInt(Sprite.baseOffset);
               dos.writeInt(player.gravity);
               dos.writeInt(player.ySpeed);
               dos.writeInt(player.specialMaxOffset);
               dos.writeInt(player.specialMaxTilt);
               dos.writeInt(player.specialWidth);
               dos.writeInt(player.specialFrame);

               dos.writeInt(ballA.kind);
               dos.writeInt(ballA.xPos >> 6);
               dos.writeInt(ballA.yPos >> 6);
               dos.writeInt(ballA.xSpeed);
               dos.writeInt(ballA.gravity);
               dos.writeInt(ballA.ySpeed);
               dos.writeInt(ballA.turnDelay);
               dos.writeInt(Sprite.bounceCount);
               dos.writeInt(ballA.frameIndex);
               dos.writeInt(ballA.frameTimer);
               dos.writeInt(ballA.specialMaxOffset);
               dos.writeInt(ballA.specialMaxTilt);
               dos.writeInt(ballA.specialWidth);
               dos.writeInt(ballA.specialFrame);
               dos.writeInt(ballA.specialTimer);
               dos.writeBoolean(ballA.dead);
               dos.writeInt(ballA.respawnDelay);
               dos.writeBoolean(ballA.facingLeft);

               dos.writeInt(ballB.kind);
               dos.writeInt(ballB.xPos >> 6);
               dos.writeInt(ballB.yPos >> 6);
               dos.writeInt(ballB.xSpeed);
               dos.writeInt(ballB.gravity);
               dos.writeInt(ballB.ySpeed);
               dos.writeInt(ballB.turnDelay);
               dos.writeInt(Sprite.bounceCount);
               dos.writeInt(ballB.frameIndex);
               dos.writeInt(ballB.frameTimer);
               dos.writeInt(ballB.specialMaxOffset);
               dos.writeInt(ballB.specialMaxTilt);
               dos.writeInt(ballB.specialWidth);
               dos.writeInt(ballB.specialFrame);
               dos.writeInt(ballB.specialTimer);
               dos.writeBoolean(ballB.dead);
               dos.writeInt(ballB.respawnDelay);
               dos.writeBoolean(ballB.facingLeft);

               if (special != null) {
                  dos.writeBoolean(true);
                  dos.writeInt(special.kind);
                  dos.writeInt(special.xPos >> 6);
                  dos.writeInt(special.yPos >> 6);
                  dos.writeInt(special.frameIndex);
                  dos.writeInt(special.frameTimer);
                  dos.writeBoolean(special.facingLeft);
               } else {
                  dos.writeBoolean(false);
               }
               dos.flush();
            } catch (IOException ex) {
               System.out.println(ex);
               ex.printStackTrace();
            }
            byte[] b = baos.toByteArray();
            // The first save adds the record; later saves overwrite the latest one.
            if (gameStore.getNumRecords() == 0) {
               gameStore.addRecord(b, 0, b.length);
            } else {
               gameStore.setRecord(gameStore.getNextRecordID() - 1, b, 0, b.length);
            }
            closeStores();
         } else {
            openStore("rsGame");
            if (gameStore.getNumRecords() != 0) {
               gameStore.deleteRecord(gameStore.getNextRecordID() - 1);
            }
            closeStores(); 
         }
      } catch (Exception e) {
         System.out.println("Save Game error " + e);
         e.printStackTrace();
      }
   }
   
   /**
    * Restores the default list of the mode in scoreMode, not gameMode, and saves it, so callers
    * must set scoreMode first.
    */
   public static void resetHighScores() {
      if (scoreMode == MODE_SURVIVAL) {
         // default entries
         survivalNames[0] = "HERO";
         survivalScores[0] = 150;
         survivalNames[1] = "ACE";
         survivalScores[1] = 100;
         survivalNames[2] = "PRO";
         survivalScores[2] = 80;
         survivalNames[3] = "STAR";
         survivalScores[3] = 50;
         survivalNames[4] = "ROOKIE";
         survivalScores[4] = 20;
      } else {
         attackNames[0] = "FLASH";
         attackScores[0] = 100;
         attackNames[1] = "RUSH";
         attackScores[1] = 75;
         attackNames[2] = "ZOOM";
         attackScores[2] = 50;
         attackNames[3] = "DASH";
         attackScores[3] = 30;
         attackNames[4] = "BUG";
         attackScores[4] = 20;
      }
      saveHighScores(scoreMode);
   }
   
   /**
    * Writes five int/UTF pairs for the given mode. In an empty store the record is added and
    * becomes id 1, which is why survival has to be seeded first. Survival then overwrites id 1;
    * time attack adds id 2 when only id 1 exists and overwrites id 2 otherwise.
    */
   public static void saveHighScores(byte gameMode) {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         try {
            openStore("rsHighScore");
            if (gameMode == MODE_SURVIVAL) {
               for (int i = 0; i < HIGH_SCORE_SLOTS; i++) {
                  dos.writeInt(survivalScores[i]);
                  dos.writeUTF(survivalNames[i]);
               }
            } else if (gameMode == MODE_TIME_ATTACK) {
               for (int i = 0; i < HIGH_SCORE_SLOTS; i++) {
                  dos.writeInt(attackScores[i]);
                  dos.writeUTF(attackNames[i]);
               }
            }   
         } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
         byte[] b = baos.toByteArray();
         if (highScoreStore.getNumRecords() == 0) {
            highScoreStore.addRecord(b, 0, b.length);
         } else if (gameMode == MODE_SURVIVAL) {
            highScoreStore.setRecord(1, b, 0, b.length);
         } else if (gameMode == MODE_TIME_ATTACK) {
            if (highScoreStore.getNumRecords() < 2 && highScoreStore.getNextRecordID() == 2) {
               // the time attack record does not exist yet
               highScoreStore.addRecord(b, 0, b.length);
            } else {
               highScoreStore.setRecord(2, b, 0, b.length);
            } 
         }
         closeStores();
      } catch (RecordStoreException e) {
         System.out.println(e);
         e.printStackTrace();
      }
   }
   
   /**
    * The high-score and settings stores are opened only if not already open, while the game store
    * is reopened on every call. Each store is created on first use.
    */
   private static void openStore(String storeName) throws RecordStoreException {
      if (storeName.equals("rsHighScore")) {                                   
         if (highScoreStore == null) {
            highScoreStore = RecordStore.openRecordStore("highscore", true);
         }
      } else if (storeName.equals("rsGame")) {
         gameStore = RecordStore.openRecordStore("game", true);
      } else { // settings 
         if (settingsStore == null)                                                       
            settingsStore = RecordStore.openRecordStore("settings", true); 
      }
   }
   
   /**
    * Closes and forgets every store that is open; every caller pairs it with its openStore call.
    */
   private static void closeStores() throws RecordStoreException {
      if (settingsStore != null) {
         settingsStore.closeRecordStore();
         settingsStore = null;
      }

      if (highScoreStore != null) {
         highScoreStore.closeRecordStore();
         highScoreStore = null;
      }

      if (gameStore != null) {
         gameStore.closeRecordStore();
         gameStore = null;
      }
   }
   
   /**
    * Reads record 1 into the survival arrays and record 2 into the time attack arrays. Exceptions
    * are printed, and entries not read by then keep their previous values.
    */
   static void loadHighScores() {
      try {
         openStore("rsHighScore");
         try {
            ByteArrayInputStream bais = new ByteArrayInputStream(highScoreStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            for (int j = 0; j < HIGH_SCORE_SLOTS; j ++) {
               survivalScores[j] = dis.readInt();
               survivalNames[j] = dis.readUTF();
            }
            bais = new ByteArrayInputStream(highScoreStore.getRecord(2));
            dis = new DataInputStream(bais);
            for (int j = 0; j < HIGH_SCORE_SLOTS; j ++) {
               attackScores[j] = dis.readInt();
               attackNames[j] = dis.readUTF();
            }
         } catch (EOFException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
         closeStores();
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      } catch (IOException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      } catch (Exception ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
   }

}
