package bouncy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

  public static final byte KIND_LIMIT = 5 + 1;

  private static final int BASE_Y = 120;

  public static int baseOffset = 0;

  //animation delay
  private int frameDelay = 1;

  //x and y position
  public int xPos = 0;
  public int yPos = 0;

  //sprite kind
  public int kind = 0;

  //horizontal speed
  public int xSpeed = 0;

  //horizontal limit
  public int maxSpeed = 0;

  //horizontal speed cap
  public int boundary = 0;

  //gravity
  public int gravity = 0;

  //vertical speed
  public int ySpeed = 0;

  public int turnDelay = 0;

  public static int bounceCount = 0;

  public static final int SPACING = 3 + 1;

  //collision radius (half of the shorter side)
  public int radius;

  //control type
  private int controlType = 0;

  //collision damage
  private int damage = 0;

  //vertical speed after landing
  private int bounceSpeed = 0;

  //main sprite Image
  public Image image;

  //overlay Image
  private Image overlay = null;

  //overlay animation frame
  public int overlayFrame = 0;

  //frame size and count for sprite animation
  public int frameWidth;
  public int frameHeight;
  private int frameCount;

  public int frameIndex = 0;

  //animation countdown
  public int frameTimer = 0;

  //special Image
  private Image specialImage = null;

  //if sprite has a special Image
  public boolean hasSpecial = false;

  //tilt limits for the special Image
  public int specialMaxOffset = 0;
  public int specialMaxTilt = 0;

  //special Image's width
  public int specialWidth = 0;

  //current frame of the special Image
  public int specialFrame = 0;

  //frames left drawing the special Image's first part
  public int specialTimer = 0;

  //removal flag
  public boolean dead = false;

  //respawn delay after death
  public int respawnDelay = 0;

  //direction and orientation
  public boolean facingLeft;

  //floor height in 1/64 units
  private static final int FLOOR_Y = (BouncyMIDlet.groundY + 3 << 6);

  //floor height of this sprite in 1/64 units
  private int floorY = FLOOR_Y;

  private static final int MARKER_Y = BouncyMIDlet.areaY + 164;

  //sprite control type
  public static final byte TYPE_PLAYER = 0;
  public static final byte TYPE_BALL = 1;
  public static final byte TYPE_PICKUP = 2;

  public static final byte STATE_IDLE = 0;
  public static final byte STATE_RUN = 1;
  public static final byte STATE_JUMP = 2;
  public static final byte STATE_FALL = 3;
  public static final byte STATE_HIT = 4;
  public static final byte STATE_SPIN = 5;
  public static final byte STATE_DUCK = 6;
  public static final byte STATE_FLY = 7;
  public static final byte STATE_GLIDE = 8;
  public static final byte STATE_CLIMB = 9;
  public static final byte STATE_SWIM = 10;
  public static final byte STATE_ROLL = 11;
  public static final byte STATE_STUN = 12;
  public static final byte STATE_SLEEP = 13;
  public static final byte STATE_WAIT = 14;
  public static final byte STATE_DEAD = 15;

  //screen position threshold for sprites (horizontal)
  private static final int PLAY_LEFT = BouncyMIDlet.areaX;

  //screen position threshold for sprites (vertical)
  private static final int PLAY_TOP = BouncyMIDlet.areaY;

  public static void resetCounters() {
  }

  //constructor with control type and kind as parameters
  public Sprite(int type, int kind) {
    //assign control type of sprite
    controlType = type;

    //assign sprite kind
    this.kind = kind;

    //active sprite
    dead = false;

    //initialise according to control type
    switch(type) {
      case TYPE_PLAYER:
        initPlayer();
        break;
      case TYPE_BALL:
        initBall();
        break;
      case TYPE_PICKUP:
        initPickup();
        break;
      default:
    }

    //raise the floor by the sprite's height
    floorY -= (frameHeight << 6);

    //compute the collision radius
    updateCenter();
  }

  private void initPlayer() {
    //load resources
    image = BouncyMIDlet.bouncyImage;

    //1 frame of characters
    frameCount = 1;

    //frame size
    frameWidth = image.getWidth() / frameCount;
    frameHeight = image.getHeight();

    //special Image
    setSpecialImage(BouncyMIDlet.eyesBouncyImage);

    //set starting movement parameters

    //start in center of screen
    setXPos(BouncyMIDlet.centerX - (frameWidth >> 1));

    //start at top of screen
    setYPos(BouncyMIDlet.areaY);

    //bounce speed
    bounceSpeed = 990;

    //vertical speed
    ySpeed = 0;

    //horizontal limit
    maxSpeed = 400;

    //gravity
    gravity = 120;

    //horizontal speed cap
    boundary = 360;

    // This lowers the floor by 4 pixels (256 in 1/64 units) before the height is taken off in the
    // constructor.
    floorY += 256;
  }

  private void initBall() {
    ySpeed = 0;

    //clear the strike flag
    BouncyMIDlet.strikeActive = false;

    //set starting data values and SPRITE Images
    switch(kind) {
      case 1:
        //load resources
        image = BouncyMIDlet.ballImage;

        //1 image
        frameCount = 1;

        if (BouncyMIDlet.evilTimer > 0) {
          setSpecialImage(BouncyMIDlet.eyesNormalImage);
        } else {
          setSpecialImage(BouncyMIDlet.eyesEvilImage);
        }

        //damage dealt to the character on collision
        damage = 3;

        //set starting movement parameters
        //horizontal speed cap
        boundary = 205 + BouncyMIDlet.randomInt(20) + Sprite.baseOffset;
        xSpeed = boundary;

        //horizontal limit
        maxSpeed = 400;

        //bounce speed
        bounceSpeed = 600 + BouncyMIDlet.randomInt(20);

        //gravity
        gravity = 50 + BouncyMIDlet.randomInt(10);

        floorY += 256;
      break;
      case 2:
        //load resources
        image = BouncyMIDlet.bombBallImage;

        //1 image
        frameCount = 1;

        //animation delay
        frameDelay = 2;

        //overlay image
        overlay = BouncyMIDlet.sparksImage;

        //damage dealt to the character on collision
        damage = 6;

        //set starting movement parameters
        //horizontal speed cap
        boundary = 205 + BouncyMIDlet.randomInt(20) + Sprite.baseOffset;
        xSpeed = boundary;

        //horizontal limit
        maxSpeed = 400;

        //bounce speed
        bounceSpeed = 600 + BouncyMIDlet.randomInt(20);

        //gravity
        gravity = 50 + BouncyMIDlet.randomInt(10);

        floorY += 320;
      break;
      case 3:
        //load resources
        image = BouncyMIDlet.crazyBallImage;

        //1 image
        frameCount = 1;

        setSpecialImage(BouncyMIDlet.eyesCrazyImage);

        //damage dealt to the character on collision
        damage = 3;

        //set starting movement parameters

        //horizontal speed cap
        boundary = 195 + BouncyMIDlet.randomInt(20) + Sprite.baseOffset;
        xSpeed = boundary;

        //horizontal limit
        maxSpeed = 400;

        //gravity
        gravity = 80 + BouncyMIDlet.randomInt(20);

        floorY += 256;
      break;
      case 4:
        //load resources
        image = BouncyMIDlet.cannonballImage;

        //8 images given in a line
        frameCount = 8;

        //animation delay
        frameDelay = 2;

        //damage dealt to the character on collision
        damage = 8;

        //set starting type of forward movement
        boundary = 170 + Sprite.baseOffset;
        xSpeed = boundary;

        //horizontal limit
        maxSpeed = boundary;

        floorY += 640;
      break;
      case 5:
        Sprite.bounceCount = 0;
        //load resources
        image = BouncyMIDlet.magnetBallImage;

        //8 images given in a line
        frameCount = 8;

        //animation delay
        frameDelay = 1;

        //damage dealt to the character on collision
        damage = 3;

        //set starting direction of forward movement
        boundary = 205 + BouncyMIDlet.randomInt(20) + Sprite.baseOffset;
        xSpeed = boundary;

        //horizontal limit
        maxSpeed = 400;

        //bounce speed
        bounceSpeed = 600 + BouncyMIDlet.randomInt(20);

        //gravity
        gravity = 50 + BouncyMIDlet.randomInt(10);

        // Scales the strength of kind 5's steering towards the character.
        turnDelay = 50;

        floorY += 256;
      break;
      case 6:
        //load resources
        image = BouncyMIDlet.sunBallsImage;

        //4 images given in a line
        frameCount = 4;

        //animation delay
        frameDelay = 0;

        //damage dealt to the character on collision
        damage = 5;

        //set starting type of forward movement
        boundary = 110 + BouncyMIDlet.randomInt(10) + Sprite.baseOffset;
        xSpeed = boundary;

        //bounce speed
        bounceSpeed = 120 + BouncyMIDlet.randomInt(20);

        //gravity
        gravity = 3;

        floorY += 512;
      default:
    }

    //get key parameters
    //one frame of the strip visible at a time
    frameWidth = image.getWidth() / frameCount;
    frameHeight = image.getHeight();

    //spawn on the left side
    if ((BouncyMIDlet.randomInt(1)) == 0) {
      // When the other enemy slot sits near the spawn edge, the new enemy is placed further out so
      // the two do not overlap. Kind 4 is wider and is pushed further.
      if (BouncyMIDlet.ballA == null || BouncyMIDlet.ballA == this) {
        //check if the other enemy is close to the left edge
        if (BouncyMIDlet.ballB == null || BouncyMIDlet.ballB == this ||
            BouncyMIDlet.ballB.getScreenX() <= BouncyMIDlet.bouncyMinX - 40 ||
            BouncyMIDlet.ballB.getScreenX() >= BouncyMIDlet.bouncyMinX + 5) {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMinX - 40);
          } else {
            setXPos(BouncyMIDlet.bouncyMinX - 20 - BouncyMIDlet.randomInt(5));
          }
        } else {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMinX - (35 + 35) - BouncyMIDlet.randomInt(20));
          } else {
            setXPos(BouncyMIDlet.bouncyMinX - 30 - BouncyMIDlet.randomInt(5));
          }
        }
      } else {//check if the other enemy is close to the left edge
        if (BouncyMIDlet.ballA.getScreenX() <= BouncyMIDlet.bouncyMinX - 35 ||
            BouncyMIDlet.ballA.getScreenX() >= BouncyMIDlet.bouncyMinX + 5) {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMinX - 35);
          } else {
            setXPos(BouncyMIDlet.bouncyMinX - 20 - BouncyMIDlet.randomInt(5));
          }
        } else {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMinX - (35 + 35) - BouncyMIDlet.randomInt(20));
          } else {
            setXPos(BouncyMIDlet.bouncyMinX - 30 - BouncyMIDlet.randomInt(5));
          }
        }
      }
    } else {
      //move leftwards when spawning on the right side
      xSpeed = -xSpeed;

      //check if the other enemy is close to the right edge
      if (BouncyMIDlet.ballA == null || BouncyMIDlet.ballA == this) {
        if (BouncyMIDlet.ballB == null || BouncyMIDlet.ballB == this ||
            BouncyMIDlet.ballB.getScreenX() >= BouncyMIDlet.bouncyMaxX + 15 ||
            BouncyMIDlet.ballB.getScreenX() <= BouncyMIDlet.bouncyMaxX - 5) {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMaxX + 15);
          } else {
            setXPos(BouncyMIDlet.bouncyMaxX + 10 + BouncyMIDlet.randomInt(5));
          }
        } else {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMaxX + 15 + (25 + 25) + BouncyMIDlet.randomInt(15));
          } else {
            setXPos(BouncyMIDlet.bouncyMaxX + 20 + BouncyMIDlet.randomInt(5) + 10);
          }
        }
      } else {
        //check if the other enemy is close to the right edge
        if (BouncyMIDlet.ballA.getScreenX() >= BouncyMIDlet.bouncyMaxX + 20 ||
            BouncyMIDlet.ballA.getScreenX() <= BouncyMIDlet.bouncyMaxX - 5) {

          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMaxX + 15 + 5);
          } else {
            setXPos(BouncyMIDlet.bouncyMaxX + 10 + BouncyMIDlet.randomInt(5));
          }
        } else {
          if (kind == 4) {
            setXPos(BouncyMIDlet.bouncyMaxX + 15 + 5 + (25 + 25) + BouncyMIDlet.randomInt(15));
          } else {
            setXPos(BouncyMIDlet.bouncyMaxX + 20 + BouncyMIDlet.randomInt(5) + 10);
          }
        }
      }
    }
    //start standing on the floor
    setYPos(floorY - (frameHeight << 6));
  }

  private void initPickup() {
    ySpeed = 140;
    //set starting data values and SPRITE Images;
    switch(kind) {
      case 7:
        //load resources
        image = BouncyMIDlet.medicineImage;

        //1 image
        frameCount = 1;
      break;
      case 8:
        //load resources
        image = BouncyMIDlet.iceCubeImage;

        //1 image
        frameCount = 1;
      break;
      case 9:
        //load resources
        image = BouncyMIDlet.magnetImage;

        //1 image
        frameCount = 1;
      break;
      case 10:
        //load resources
        image = BouncyMIDlet.mushroomImage;

        //1 image
        frameCount = 1;
      break;
      case 11:
        //load resources
        image = BouncyMIDlet.anvilImage;

        //1 image
        frameCount = 1;
      break;
      case 12:
        //load resources
        image = BouncyMIDlet.dynamiteImage;

        //1 image
        frameCount = 1;

        //animation delay
        frameDelay = 2;

        //overlay image
        overlay = BouncyMIDlet.sparksImage;
      break;
      case 13:
        //load resources
        image = BouncyMIDlet.coinsImage;

        //8 images given in a line
        frameCount = 8;

        //animation delay
        frameDelay = 2;
      break;
      case 14:
        //load resources
        image = BouncyMIDlet.starImage;

        //1 image
        frameCount = 1;
      break;
      case 15:
        //load resources
        image = BouncyMIDlet.appleImage;

        //1 image
        frameCount = 1;
      break;
      default:
    }

    //same for all power up modes
    //get key parameters
    //one frame of the strip visible at a time
    frameWidth = image.getWidth() / frameCount;
    frameHeight = image.getHeight();

    //get the horizontal starting position
    setXPos(PLAY_LEFT + BouncyMIDlet.randomInt(128 - frameWidth));

    //get the vertical starting position
    setYPos(PLAY_TOP - frameHeight);
  }

  public void update() {
    switch (controlType) {
      case TYPE_PLAYER:
        updateTimers();
        break;

      case TYPE_BALL:
        updateMovement();
        break;

      case TYPE_PICKUP:
        applyPowerup();
        break;
    }
  }

  private void updateTimers() {
    // While the character is frozen, every other timer and all movement are paused as well. The
    // freeze only counts down.
    if (BouncyMIDlet.iceTimer > 0) {
      BouncyMIDlet.iceTimer--;
    } else {
      //flipped vertical movement
      if (BouncyMIDlet.magnetTimer > 0) {
        stepVerticalRise();

        // When the flip ends, ySpeed is cleared so that normal falling starts from rest.
        if (--BouncyMIDlet.magnetTimer == 0) {
          ySpeed = 0;
        }
      } else {
        stepVertical();
      }

      //restore normal gravity when the heavy timer ends
      if (BouncyMIDlet.anvilTimer > 0) {
        BouncyMIDlet.anvilTimer--;

        if (BouncyMIDlet.anvilTimer == 0) {
          // 120 matches the gravity that initPlayer sets.
          gravity = 120;
        }
      }

      //random horizontal drift
      if (BouncyMIDlet.crazyTimer > 0) {
        if (--BouncyMIDlet.crazyTimer == 0) {
          setSpecialImage(BouncyMIDlet.eyesBouncyImage);
        } else {
          // A new speed is taken only when the random value lands within 50 of boundary. Its
          // parity picks the direction, and any other value keeps the current speed.
          int drift = BouncyMIDlet.randomInt(boundary);
          if (drift > boundary - 50 && drift % 2 == 0) {
            xSpeed = drift;
          } else if (drift > boundary - 50 && drift % 2 == 1) {
            xSpeed = -drift;
          }
        }
      }

      //check if reversed-controls timer is active
      if (BouncyMIDlet.reverseTimer > 0 && --BouncyMIDlet.reverseTimer == 0) {
        setSpecialImage(BouncyMIDlet.eyesBouncyImage);
      }

      //check if power timer is active
      if (BouncyMIDlet.evilTimer > 0 && --BouncyMIDlet.evilTimer == 0) {
        //restore character's face
        BouncyMIDlet.player.setSpecialImage(BouncyMIDlet.eyesBouncyImage);

        //restore enemy faces
        if (BouncyMIDlet.ballA.kind == 1) {
          BouncyMIDlet.ballA.setSpecialImage(BouncyMIDlet.eyesEvilImage);
        }

        if (BouncyMIDlet.ballB.kind == 1) {
          BouncyMIDlet.ballB.setSpecialImage(BouncyMIDlet.eyesEvilImage);
        }
        //stop sounds
        SoundCanvas.stopAllSounds();
      }

      //check if hit cooldown is active
      if (BouncyMIDlet.hitCooldown > 0) {
        BouncyMIDlet.hitCooldown--;
      }

      //slow down when no key is pressed
      //moving right
      if (xSpeed > 0 && BouncyMIDlet.pressedKey == BouncyMIDlet.KEY_NONE) {
        // With no key held, the speed decays by 50 per tick towards zero and never crosses it.
        xSpeed = ((xSpeed - 50) <= 0) ? 0 : (xSpeed - 50);
      }
      //moving left
      else if (xSpeed < 0 && BouncyMIDlet.pressedKey == BouncyMIDlet.KEY_NONE) {
        xSpeed = ((xSpeed + 50) >= 0) ? 0 : (xSpeed + 50);
      }

      moveHorizontal();

      //keep the X position within bounds
      if (getScreenX() < BouncyMIDlet.bouncyMinX) {
        setXPos(BouncyMIDlet.bouncyMinX);
      } else if (getScreenX() > BouncyMIDlet.bouncyMaxX * BouncyMIDlet.areaWidth >> 7) {
        setXPos(BouncyMIDlet.bouncyMaxX);
      }
    }
  }

  private void updateMovement() {
    stepVertical();

    // A boundary of 0 marks a sprite that respawn has stopped, so the speed is left alone.
    if (boundary != 0) {
      // Speeds at or beyond the boundary are pulled back by 50 per tick towards the cap.
      if (xSpeed >= boundary) {
        xSpeed -= 50;
      } else if (xSpeed <= -boundary) {
        xSpeed += 50;
      }
    }

    if (xSpeed < 0) {
      // The flag follows only the sign of xSpeed. A speed of zero or more sets facingLeft to true,
      // and this drives the direction the animation frames step in.
      facingLeft = false;
    } else {
      facingLeft = true;
    }

    int dist = (xPos >> 6) - (BouncyMIDlet.player.xPos >> 6);

    int range = 42;

    //steer towards the character when it is to the left
    if (kind == 5 && dist > 0 && dist < range && bounceCount < 4) {
      // Integer division rounds turnDelay down to a multiple of dist, then 1 is added. For
      // example, with turnDelay 50 and dist 20, this gives 50/20=2, then 2*20=40, plus 1 is 41.
      int newX = xSpeed - ((turnDelay / dist) * dist + 1);
      xSpeed = newX > boundary ? boundary : newX;

      // A minimum leftward speed of 20 stops the steering from leaving the sprite standing still.
      if (xSpeed > -20 && xSpeed <= 0) {
        xSpeed = -20;
      }
    }
    //steer towards the character when it is to the right
    else if (kind == 5 && dist < 0 && dist > -range && bounceCount < 4) {
      // Java division truncates towards zero, so a negative dist gives the same magnitude. For
      // example, 50/-20=-2, then -2*-20=40, plus 1 is 41, which pushes the speed right.
      int newX = xSpeed + ((turnDelay / dist) * dist + 1);
      xSpeed = newX > boundary ? boundary : newX;

      if (xSpeed < 20 && xSpeed >= 0) {
        xSpeed = 20;
      }
    } else if (kind == 5 && bounceCount >= 4) {
      turnDelay = 0;
    } else if (kind == 3 && getScreenY() <= floorY) {
      if (BouncyMIDlet.randomInt(2) == 0) {
        bounceSpeed = 900;
      } else {
        bounceSpeed = 360;
      }
    }

    moveHorizontal();

    //mark for removal when far off screen
    if (getScreenX() < BouncyMIDlet.bouncyMinX - 100) {
      dead = true;
    } else if (getScreenX() > BouncyMIDlet.bouncyMaxX + 100) {
      dead = true;
    }

    //check for collision with character
    if (BouncyMIDlet.collides(this, BouncyMIDlet.player)) {
      // An enemy that is already dead during a strike does no harm on contact.
      boolean kill = BouncyMIDlet.strikeActive && image == BouncyMIDlet.explosionImage;
      
      if (!kill) {

        // While powered up, touching the character kills the enemy and scores a point instead of
        // doing damage.
        if (BouncyMIDlet.evilTimer > 0) {
          if (image != BouncyMIDlet.explosionImage) {
            respawn(this);
            BouncyMIDlet.score++;
          }
        } else {
          BouncyMIDlet.bounce(this, BouncyMIDlet.player);
          BouncyMIDlet.energy -= damage;

          BouncyMIDlet.player.specialTimer = 4;
        }

        if (BouncyMIDlet.vibrationOn) {
          SoundCanvas.vibrate();
        }

        //start hit cooldown and end freeze
        BouncyMIDlet.hitCooldown = 5;
        BouncyMIDlet.iceTimer = 0;

        switch (kind) {
          case 2:
            if (image != BouncyMIDlet.explosionImage) {
              respawn(this);
            }

            break;

          case 5:
            turnDelay = 0;
            break;
        }
      }
    } //check for collision between the two enemies
    else if (BouncyMIDlet.tickCounter > 5 && this == BouncyMIDlet.ballA && BouncyMIDlet.ballB != null && BouncyMIDlet.collides(BouncyMIDlet.ballA, BouncyMIDlet.ballB)) {
      //a dead enemy takes the other one with it
      if (image == BouncyMIDlet.explosionImage && BouncyMIDlet.ballB.image != BouncyMIDlet.explosionImage) {
        respawn(BouncyMIDlet.ballB);
      }

      BouncyMIDlet.bounce(BouncyMIDlet.ballA, BouncyMIDlet.ballB);

      // After bouncing apart, the two enemies are given opposite facings.
      if (facingLeft) {
        facingLeft = false;
        BouncyMIDlet.ballB.facingLeft = true;
      } else {
        facingLeft = true;
        BouncyMIDlet.ballB.facingLeft = false;
      }

      if (kind == 2 && image != BouncyMIDlet.explosionImage) {
        respawn(this);
      }

      if (BouncyMIDlet.ballB.kind == 2 && BouncyMIDlet.ballB.image != BouncyMIDlet.explosionImage) {
        respawn(BouncyMIDlet.ballB);
      }
    }
  }

  private void applyPowerup() {
    // The pickup keeps falling at its fixed ySpeed and has no effect until it touches the
    // character.
    yPos += ySpeed;

    if (!(BouncyMIDlet.collides(this, BouncyMIDlet.player))) {
      return;
    }

    //set power up according to its type
    switch (kind) {
      case 7:
        //reverse the character's movement
        BouncyMIDlet.reverseTimer = 5 * BouncyMIDlet.framesPerSecond;
        BouncyMIDlet.player.setSpecialImage(BouncyMIDlet.eyesCrazyBouncyImage);
        SoundCanvas.selectSound(5, false);
        break;

      case 8:
        //freeze the character
        BouncyMIDlet.iceTimer = 3 * BouncyMIDlet.framesPerSecond;
        // Both speeds are zeroed so that the character stays still while iceTimer stops
        // updateTimers from moving it.
        BouncyMIDlet.player.xSpeed = 0;
        BouncyMIDlet.player.ySpeed = 0;
        SoundCanvas.selectSound(6, false);
        break;

      case 9:
        BouncyMIDlet.magnetTimer = 5 * BouncyMIDlet.framesPerSecond;

        // Only a downward-moving character is reversed. This is needed because stepVerticalRise
        // treats a negative ySpeed as the moving-away phase.
        if (BouncyMIDlet.player.ySpeed > 0) {
          BouncyMIDlet.player.ySpeed = -BouncyMIDlet.player.ySpeed;
        }

        SoundCanvas.selectSound(5, false);
        break;

      case 10:
        BouncyMIDlet.crazyTimer = 4 * BouncyMIDlet.framesPerSecond;
        // This is the pickup's own xSpeed; the drift applied to the character is handled in
        // updateTimers.
        xSpeed = 0;
        BouncyMIDlet.player.setSpecialImage(BouncyMIDlet.eyesCrazyBouncyImage);
        SoundCanvas.selectSound(5, false);
        break;

      case 11:
        BouncyMIDlet.anvilTimer = 3 * BouncyMIDlet.framesPerSecond;
        BouncyMIDlet.player.gravity = 400;
        SoundCanvas.selectSound(5, false);
        break;

      case 12:
        //strike every enemy in view
        if (BouncyMIDlet.ballA != null && BouncyMIDlet.ballA.getScreenX() >= BouncyMIDlet.areaX - BouncyMIDlet.ballA.frameWidth && BouncyMIDlet.ballA.getScreenX() <= BouncyMIDlet.areaX + BouncyMIDlet.areaWidth) {
          if (BouncyMIDlet.ballA.image != BouncyMIDlet.explosionImage) {
            respawn(BouncyMIDlet.ballA);
            BouncyMIDlet.score++;
          }
          // The dead flag is set after respawn, so the enemy keeps the death image and waits for
          // its respawnDelay.
          BouncyMIDlet.ballA.dead = true;
          BouncyMIDlet.strikeActive = true;
        }

        if (BouncyMIDlet.ballB != null && BouncyMIDlet.ballB.getScreenX() >= BouncyMIDlet.areaX - BouncyMIDlet.ballB.frameWidth && BouncyMIDlet.ballB.getScreenX() <= BouncyMIDlet.areaX + BouncyMIDlet.areaWidth) {
          if (BouncyMIDlet.ballB.image != BouncyMIDlet.explosionImage) {
            respawn(BouncyMIDlet.ballB);
            BouncyMIDlet.score++;
          }
          BouncyMIDlet.ballB.dead = true;
          BouncyMIDlet.strikeActive = true;
        }

        break;


      case 13:
        SoundCanvas.selectSound(4, false);
        BouncyMIDlet.score += 3;
        break;

      case 14:
        SoundCanvas.selectSound(7, true);
        BouncyMIDlet.evilTimer = 8 * BouncyMIDlet.framesPerSecond;
        BouncyMIDlet.player.setSpecialImage(BouncyMIDlet.eyesEvilBouncyImage);

        //change enemy faces
        if (BouncyMIDlet.ballA.kind == 1) {
          BouncyMIDlet.ballA.setSpecialImage(BouncyMIDlet.eyesNormalImage);
        }

        if (BouncyMIDlet.ballB.kind == 1) {
          BouncyMIDlet.ballB.setSpecialImage(BouncyMIDlet.eyesNormalImage);
        }

        break;

      case 15:
        SoundCanvas.selectSound(0, false);
        BouncyMIDlet.energy += 10;

        break;
    }

    //remove the pickup
    BouncyMIDlet.special = null;
  }

  //manages sprite death creating a state of delay for sprite re-instantiation
  public static void respawn(Sprite sprite) {
    //skip sprites that are already dead
    if (sprite.image != BouncyMIDlet.explosionImage) {
      //1 image
      sprite.frameCount = 1;
      sprite.frameIndex = 0;

      //load resources;
      sprite.image = BouncyMIDlet.explosionImage;

      //dimensions
      sprite.frameWidth = sprite.image.getWidth();
      sprite.frameHeight = sprite.image.getHeight();

      //get new collision radius
      sprite.updateCenter();

      // Zeroing every speed and gravity leaves the dead sprite motionless until it is replaced.
      sprite.boundary = 0;

      sprite.xSpeed = 0;
      sprite.bounceSpeed = 0;
      sprite.ySpeed = 0;
      sprite.gravity = 0;

      sprite.respawnDelay = 5;
      sprite.dead = true;

      //offset the position for the death image
      sprite.xPos -= (12 << 6);
      sprite.yPos -= (10 << 6);

      sprite.hasSpecial = false;
      sprite.turnDelay = 0;

      SoundCanvas.selectSound(1, false);
    }
  }

  private void stepVertical() {
    // ySpeed is positive upwards, because yPos grows downwards and is reduced by ySpeed. A value
    // of zero or less means the sprite is falling.
    if (ySpeed <= 0) {
      ySpeed -= gravity;

      //floor mode
      if ((yPos - ySpeed) <= floorY) {
        yPos -= ySpeed;
      } else {
        yPos = floorY;

        // The drift effect makes the character land with a random bounce of either 550 or 800.
        if (kind == TYPE_PLAYER && BouncyMIDlet.crazyTimer > 0) {
          ySpeed = 550 + 250 * BouncyMIDlet.randomInt(2);
        } else {
          ySpeed = bounceSpeed;
        }

      }
    } else {
      // While rising, the sprite moves first and gravity is applied afterwards, so the top of the
      // arc is reached when ySpeed drops to zero or below.
      yPos -= ySpeed;
      ySpeed -= gravity;
    }
  }

  /**
   * This mirrors stepVertical for the flipped effect: the sprite moves with ySpeed added and
   * bounces off PLAY_TOP instead of the floor.
   */
  private void stepVerticalRise() {
    if (ySpeed < 0) {
      ySpeed -= gravity;

      //ceiling mode
      if ((yPos + ySpeed) > (PLAY_TOP << 6)) {
        yPos += ySpeed;
      } else {
        this.setYPos(PLAY_TOP);
        ySpeed = bounceSpeed;
      }
    } else {
      yPos += ySpeed;
      ySpeed -= gravity;
    }
  }

  //sets horizontal position as they are stored in 1/64 coordinates
  public void setXPos(int pos) {
    xPos = pos << 6;
  }

  //gets scaled horizontal screen position from 1/64 coordinates
  public int getScreenX() {
    // Converts 1/64 units to scaled pixels: dividing by 64 and then by 128 is one shift of 13. For
    // example, xPos 4096 (pixel 64) with areaWidth 128 gives 64, and with areaWidth 64 gives 32.
    return ((xPos * BouncyMIDlet.areaWidth) >> 13);
  }

  //gets scaled vertical screen position from 1/64 coordinates
  public int getScreenY() {
    // Scales the distance below PLAY_TOP rather than the absolute y, so the top of the play area
    // stays fixed whatever areaWidth is.
    return ((((yPos - (PLAY_TOP << 6)) * BouncyMIDlet.areaWidth) >> 13) + PLAY_TOP);
  }

  //sets vertical position as they are stored in 1/64 coordinates
  public void setYPos(int pos) {
    yPos = pos << 6;
  }

  private void updateCenter() {
    //half of the shorter side
    radius = (frameHeight > frameWidth) ? frameWidth >> 1 : frameHeight >> 1;
  }

  public void moveHorizontal() {
    //while the reversed-controls timer runs, the character moves the other way
    if (kind == 0 && BouncyMIDlet.reverseTimer > 0 && BouncyMIDlet.hitCooldown == 0) {
      xPos -= xSpeed;
    } else {
      xPos += xSpeed;
    }
  }

  public void draw(Graphics graphics) {
    int screenX;
    int screenY;

    screenX = getScreenX();
    screenY = getScreenY();

    int clipW = this.frameWidth;
    int clipH = this.frameHeight;
    int clipX = screenX;
    int clipY = screenY;

    if (screenX < PLAY_LEFT) {
      if (screenX + this.frameWidth < PLAY_LEFT) {
        // A clip width or height of 0 hides the sprite completely once it is fully outside the
        // play area.
        clipW = 0;
      } else {
        clipW -= (PLAY_LEFT - screenX);
        clipX = PLAY_LEFT;
      }
    } else if (screenX + this.frameWidth > PLAY_LEFT + BouncyMIDlet.areaWidth) {
      if (screenX > PLAY_LEFT + BouncyMIDlet.areaWidth) {
        clipW = 0;
      } else {
        clipW = PLAY_LEFT + BouncyMIDlet.areaWidth - screenX;
      }
    }

    if (screenY < PLAY_TOP) {
      if (screenY + this.frameHeight < PLAY_TOP) {
        clipH = 0;
      } else {
        clipH -= (PLAY_TOP - screenY);
        clipY = PLAY_TOP;
      }
    } else if (screenY + this.frameHeight > PLAY_TOP + BouncyMIDlet.areaWidth) {
      if (screenY > PLAY_TOP + BouncyMIDlet.areaWidth) {
        clipH = 0;
      } else {
        clipH = PLAY_TOP + BouncyMIDlet.areaWidth - screenY;
      }
    }


    //ground marker below the sprite
    if (screenY < MARKER_Y - SPACING) {
      graphics.setClip(clipX, MARKER_Y, clipW, 1);
      graphics.setColor(BouncyMIDlet.COLOR_BLACK);
      // The marker grows wider the lower the sprite is drawn. For example, a sprite 80 pixels
      // below PLAY_TOP gets a 4 + 10 = 14 pixel line. Kind 4 instead uses its frame width less 6.
      int markerW = (kind == 4) ? this.frameWidth - 6 : 4 + ((screenY - PLAY_TOP) >> 3);
      int markerX = screenX + (this.frameWidth >> 1);
      graphics.drawLine(markerX - (markerW >> 1), MARKER_Y, markerX + (markerW >> 1), MARKER_Y);
    }

    graphics.setClip(clipX, clipY, clipW, clipH);


    // The whole strip is drawn, shifted left by frameIndex frames, and the clip set above leaves
    // only the current frame visible.
    graphics.drawImage(this.image,
        screenX - this.frameIndex * this.frameWidth, screenY,
        Graphics.TOP | Graphics.LEFT);

    if ((kind == 2 && image != BouncyMIDlet.explosionImage) || kind == 12) {
      drawOverlay(graphics);
    }

    if (frameCount != 1) {
      if (frameTimer <= 0) {
        if (facingLeft) {
          if (frameIndex == 0) {
            frameIndex = frameCount - 1;
          } else {
            --frameIndex;
          }
        } else {
          frameIndex = (++frameIndex) % frameCount;
        }

        // The timer is counted in 128ths of a frame step. With frameDelay 2 it starts at 256, so a
        // speed of 128 advances the frame every 2 draws, and a faster sprite animates faster.
        frameTimer = (frameDelay) << 7;
      }

      //faster or slower sprite animation
      if (controlType != TYPE_PICKUP) {
        frameTimer -= Math.abs(xSpeed);
      } else {
        // Pickups always subtract 128, so their frame advances every frameDelay draws whatever
        // their speed.
        frameTimer -= 128;
      }
    }

    if (hasSpecial) {
      drawSpecial(graphics);
    }
  }

  /**
   * Refills whichever enemy slot this sprite occupies.
   */
  public void replaceTarget() {
    // The replacement waits until the respawnDelay ticks set in respawn have run out.
    if (respawnDelay > 0) {
      --respawnDelay;
    } else {
      //add a monster when limit is not reached
      if (BouncyMIDlet.spawned < BouncyMIDlet.maxSpawns || image == BouncyMIDlet.explosionImage) {
        if (this == BouncyMIDlet.ballA) {
          BouncyMIDlet.ballA = BouncyMIDlet.createBall();
        } else {
          BouncyMIDlet.ballB = BouncyMIDlet.createBall();
        }

        ++BouncyMIDlet.spawned;
      }
    }
  }

  private void drawOverlay(Graphics graphics) {
    int clipW;
    int clipH;
    int clipX;
    int clipY;
    int overlayFrames = 4;

    int overlayHeight = overlay.getHeight();
    int right = getScreenX() + this.frameWidth - 1;
    int top = getScreenY() + (this.frameHeight >> 1) - overlayHeight;

    clipX = right;
    clipY = top;
    clipH = overlayHeight;
    // The overlay strip holds 4 frames side by side, so a single frame is a quarter of its width.
    clipW = overlay.getWidth() >> 2;

    if (right + clipW < PLAY_LEFT) {
      clipW = 0;
    } else if (right < PLAY_LEFT) {
      clipW -= (PLAY_LEFT - right);
      clipX = PLAY_LEFT;
    } else if (right > PLAY_LEFT + BouncyMIDlet.areaWidth) {
      clipW = 0;
    } else if (right + clipW > PLAY_LEFT + BouncyMIDlet.areaWidth) {
      clipW = PLAY_LEFT + BouncyMIDlet.areaWidth - right;
    }

    if (clipY < PLAY_TOP - overlayHeight) {
      clipH = 0;
    } else if (clipY < PLAY_TOP) {
      clipH -= (PLAY_TOP - clipY);
      clipY = PLAY_TOP;
    } else if (clipY > PLAY_TOP + BouncyMIDlet.areaWidth) {
      clipH = 0;
    } else if (clipY + overlayHeight > PLAY_TOP + BouncyMIDlet.areaWidth) {
      clipH = PLAY_TOP + BouncyMIDlet.areaWidth - clipY;
    }

    graphics.setClip(clipX, clipY, clipW, clipH);

    graphics.drawImage(overlay,
        clipX - overlayFrame * clipW, clipY,
        Graphics.TOP | Graphics.LEFT);

    if (frameTimer <= 0) {
      if (facingLeft) {
        if (overlayFrame == 0) {
          overlayFrame = (overlayFrames - 1);
        } else {
          --overlayFrame;
        }
      } else {
        overlayFrame = (++overlayFrame) % overlayFrames;
      }

      // The overlay shares frameTimer with the main animation but reloads it with plain frameDelay
      // and counts it down by one per draw.
      frameTimer = frameDelay;
    }

    --frameTimer;
  }

  public void setSpecialImage(Image image) {
    hasSpecial = true;
    specialImage = image;

    //three-part images are split in thirds, the others in halves
    if (specialImage == BouncyMIDlet.eyesCrazyImage || specialImage == BouncyMIDlet.eyesCrazyBouncyImage) {
      specialMaxOffset = 1;
      specialMaxTilt = 3;

      // These images hold three parts side by side; all others hold two.
      specialWidth = specialImage.getWidth() / 3;
    } else {
      specialWidth = specialImage.getWidth() >> 1;

      if (specialImage == BouncyMIDlet.eyesBouncyImage || specialImage == BouncyMIDlet.eyesNormalImage) {
        specialMaxOffset = 2;
        specialMaxTilt = 3;

      } else {
        specialMaxOffset = 1;
        specialMaxTilt = 3;
      }
    }
  }

  private void drawSpecial(Graphics graphics) {
    //tilt the special image with the sprite's speed, limited to the tilt range
    int tiltX = xSpeed >> 6;
    int tiltY = ySpeed >> 6;

    int specialDrawX;
    int specialDrawY;

    if (tiltX > specialMaxOffset) {
      tiltX = specialMaxOffset;
    } else if (tiltX < -specialMaxOffset) {
      tiltX = -specialMaxOffset;
    }

    if (tiltY > specialMaxTilt) {
      tiltY = specialMaxTilt;
    } else if (tiltY < -specialMaxTilt) {
      tiltY = -specialMaxTilt;
    }

    int specialH = specialImage.getHeight();

    specialDrawX = getScreenX() + (this.frameWidth >> 1) - (specialWidth >> 1) + tiltX;
    specialDrawY = getScreenY() + (this.frameHeight >> 1) - (specialH >> 1) - tiltY;

    //shift these images one pixel left when moving left
    if ((specialImage == BouncyMIDlet.eyesEvilImage || specialImage == BouncyMIDlet.eyesEvilBouncyImage) && xSpeed < 0) {
      specialDrawX -= 1;
    }

    //clip to the visible play area
    int clipW;
    int clipH;
    int clipX;
    int clipY;

    clipX = specialDrawX;
    clipY = specialDrawY;
    clipW = specialWidth;
    clipH = specialH;

    if (specialDrawX + specialWidth < PLAY_LEFT) {
      clipW = 0;
    } else if (specialDrawX < PLAY_LEFT) {
      clipW -= (PLAY_LEFT - specialDrawX);
      clipX = PLAY_LEFT;
    } else if (specialDrawX > PLAY_LEFT + BouncyMIDlet.areaWidth) {
      clipW = 0;
    } else if (specialDrawX + specialWidth > PLAY_LEFT + BouncyMIDlet.areaWidth) {
      clipW = PLAY_LEFT + BouncyMIDlet.areaWidth - specialDrawX;
    }

    if (clipY < PLAY_TOP - specialH) {
      clipH = 0;
    } else if (clipY < PLAY_TOP) {
      clipH -= (PLAY_TOP - clipY);
      clipY = PLAY_TOP;
    } else if (clipY > PLAY_TOP + BouncyMIDlet.areaHeight) {
      clipH = 0;
    } else if (clipY + specialH > PLAY_TOP + BouncyMIDlet.areaHeight) {
      clipH = PLAY_TOP + BouncyMIDlet.areaHeight - clipY;
    }

    graphics.setClip(clipX, clipY, clipW, clipH);

    // On average one draw in 30 starts a 3-draw run that shows the special image's first part.
    if (specialTimer == 0 && BouncyMIDlet.randomInt(30) == 0) {
      specialTimer = 3;
    }

    if (specialTimer > 0) {
      --specialTimer;

      graphics.drawImage(specialImage, specialDrawX, specialDrawY, Graphics.TOP | Graphics.LEFT);
    } else {
      //three-part images alternate between their last two parts
      if (specialImage == BouncyMIDlet.eyesCrazyImage || specialImage == BouncyMIDlet.eyesCrazyBouncyImage) {
        // This toggles between 0 and 1, so the drawn part alternates between the second and third
        // thirds on each draw.
        this.specialFrame = 1 - this.specialFrame;
      } else {
        this.specialFrame = 0;
      }

      // Shifting left by specialWidth times (1 + specialFrame) brings the chosen part under the
      // clip, which is one part wide.
      graphics.drawImage(this.specialImage,
          specialDrawX - specialWidth * (1 + this.specialFrame), specialDrawY,
          Graphics.TOP | Graphics.LEFT);
    }
  }

}
