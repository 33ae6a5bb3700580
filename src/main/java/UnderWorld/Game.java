/*
 * Runs a side-scrolling game as a MIDlet. The constructor builds a GameScreen canvas and starts a
 * thread whose run loop reads input from the canvas, advances the updateState state machine
 * (splash images, menu, then level play) and repaints, aiming for a 40 ms frame. Level play loads
 * a tile map and its packed row index, spawns objects from an archive entry, and each frame
 * updateWorld steps hazards, monsters, boss, bullets, player, pickups and sprites in a fixed
 * order. These steps share fields such as targetFound, currentTarget and transition. Entities live
 * in fixed-size pools that keep their free slot numbers after the live count, and four setting
 * bytes persist in a record store.
 */
package UnderWorld;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameScreen;
import unnamed.PathMover;
import unnamed.PatrolEnemy;
import unnamed.JumperEnemy;

// -----------------------------------------------------------------------------
// Game.java -- MIDlet lifecycle, main loop, map loading, level logic,
//              sprite pool and player physics.
// -----------------------------------------------------------------------------
public class Game
  extends MIDlet
  implements Runnable
{
  /**
   * Created in the constructor before the game thread starts; run and every state handler reach
   * input, images, sound and drawing through it.
   */
  public GameScreen canvas;
  public Thread gameThread;
  public int rngIndex = 0;
  /**
   * Five words of generator state that nextRandom mixes in place on each call, so the sequence
   * depends on the exact number of earlier calls.
   */
  public int[] rngTable = new
    int[] { 440777937, 1385877358, -210086711, 541049956, 838251821 };
  /**
   * The run loop keeps going while this is 0; destroyApp sets it to 1.
   */
  public int exitRequested = 0;
  public long frameStartTime;
  /**
   * Milliseconds slept after each frame: 40 minus the time the frame took, but at least 1. While
   * paused no frame runs and the last value is slept again.
   */
  public int frameDelay;
  /**
   * inputX..inputFire are copied from the canvas at the start of each frame, and the prevInput
   * fields keep the previous frame's values. Tests like "inputY != prevInputY" therefore fire only
   * on the frame a key changes.
   */
  public int inputX;
  public int inputY;
  public int inputAction;
  public int inputFire;
  public int prevInputX;
  public int prevInputY;
  public int prevInputAction;
  public int prevInputFire;
  public int musicOn = 1;
  public int soundOn = 1;
  public int selectedLevel = 0;
  public int difficulty = 1;
  /**
   * Current step of updateState: 0 to 1 start up, 50 to 55 show the three title images, 70 to 72
   * run the menu and 100 to 104 run level play.
   */
  public int stateStep = 0;
  public boolean paused = false;
  /**
   * Set by pauseApp and read in step 102, which then returns to the menu instead of resuming play.
   */
  public boolean pauseRequested;
  /**
   * Set by checkCollisions after a frame that ended without a level transition, and cleared when a
   * level is reset or the game ends.
   */
  public boolean gameRedraw = false;
  public int levelNumber;
  /**
   * Width and height in tiles for each level, as a pair at index 2n and 2n+1. Level 1 is 416 by 62
   * tiles, which is 3328 by 496 pixels at 8 pixels per tile.
   */
  public short[] levelStart = new short[] { 256, 64, 416, 62, 528, 32 };
  public int mapWidthTiles = 1;
  public int mapHeightTiles = 1;
  /**
   * One byte per tile, in runs of 16 tiles that tileIndex points into; a tile's byte plus 128
   * indexes tileFlags.
   */
  public byte[] levelMap;
  /**
   * One entry per 16-tile run of each row, at row * (mapWidthTiles / 16) + column / 16, giving the
   * offset of that run in levelMap.
   */
  public short[] tileIndex;
  /**
   * 0 while playing. 1 moves on to the next level, set when the player falls off near the end of
   * level 0 or 1 or when the boss sinks off the map. 2 restarts the current level, set on death or
   * on any other fall.
   */
  public int transition;
  public boolean gateOpen;
  /**
   * Set to 15 when level 1 loads and counted up to 32 once the gate is open.
   */
  public int triggerTimer;
  public boolean bossArena;
  /**
   * Copied from bossArena when a level restarts, so a death inside the arena respawns the player
   * next to it (x 3832) instead of at the level start.
   */
  public boolean bossCleared;
  /**
   * Frames left until the next off-screen hazard spawn attempt; updateWorld reloads it from the
   * difficulty after each attempt.
   */
  public int spawnTimer = 40;
  /**
   * Flag bits per tile value. The shown code tests bit 1 as a wall (canMoveBy), bits 1 or 2 as
   * ground under the feet (mask 3), bit 16 in hazard spawning, and mask 39 for free space.
   */
  public byte[] tileFlags = new byte[256];
  /**
   * spriteSlots[0..spriteCount) hold the slot numbers of live sprites and the rest hold the free
   * ones, so allocating takes spriteSlots[spriteCount] and freeing swaps a slot back past the
   * count.
   */
  public int spriteCount;
  public int[] spriteSlots;
  public PathMover[] sprites;
  /**
   * targetX and targetY are the aim point. Enemy and boss updates set them, together with
   * targetFound, earlier in the same frame; updatePlayerPhysics tilts the arms toward them.
   */
  public int targetX;
  public int targetY;
  public boolean targetFound;
  /**
   * Reset to 15000 at the start of every updateWorld.
   */
  public int bestDistance;
  /**
   * Cleared at the end of each updateWorld; shoot marks this object as hit, and when it is null
   * the shot goes to the boss through hitPending.
   */
  public PathMover currentTarget;
  public boolean fireBlocked;
  /**
   * playerX and playerY are the top-left of a 40-pixel-tall frame. The body box used for
   * collisions starts 12 pixels in and is 16 wide.
   */
  public int playerX;
  public int playerY;
  /**
   * 1 for right and -1 for left. It is used directly as a step sign and, plus 1, as an index into
   * stepOffsets.
   */
  public int facing = 1;
  /**
   * 0 idle, 1 jump, 2 fall, 3 strike, 4 run, 5 hit, 6 crouch, 80 dying. Checks against 10 or 70
   * split the living states from the dying one, and any other value makes updatePlayerState do
   * nothing.
   */
  public int playerState;
  public int subState;
  /**
   * Added to the x of the player sprites; startStrike sets it to facing << 3, that is +8 or -8,
   * and every other state sets it to 0.
   */
  public int attackOffset;
  public int idleTimer;
  /**
   * Arm tilt from 0 to 4. It moves one step per frame toward the slopeTable value for the current
   * aim angle and indexes tiltFrames.
   */
  public int tilt;
  /**
   * health ranges up to 30 and reaching 0 starts the death. ammo is raised to 50 at spawn and
   * capped at 999 by pickups.
   */
  public int health;
  public int ammo;
  public int counter;
  public int holdCount;
  /**
   * Slot numbers in the sprite pool for the body and the two arm or leg overlays, or -1 after
   * resetPlayerSprites.
   */
  public int playerSprite;
  public int legSpriteA;
  public int legSpriteB;
  public boolean legsShown;
  /**
   * True while the player aims, that is while ammo remains and a target is seen or a shot hold is
   * active.
   */
  public boolean grabbing;
  public boolean holdLeft;
  public boolean holdRight;
  public int animBase;
  /**
   * shoot flips this between 0 and -1, so successive shots alternate between holdRight and
   * holdLeft.
   */
  public int holdMask;
  public int graceTimer;
  public boolean running;
  /**
   * Slot of the player's splash sprite from updateSplash, or -1 when there is none.
   */
  public int playerSplash;
  /**
   * X offset of the probe column for a step, indexed by direction + 1: left uses 12, right uses
   * 27, and 20 sits at index 1.
   */
  public int[] stepOffsets;
  /**
   * Indexed by the aim angle scaled with scaleValue(angle, 256, 20), which gives 0 to 19 for
   * angles 0 to 255.
   */
  public final byte[] slopeTable;
  public final byte[] tiltFrames;
  /**
   * Animation offsets of the strike during which checkTouch can hit.
   */
  public byte[] strikeFrames;
  /**
   * Set by startJump to jumpUpTable or jumpDownTable and read one entry per frame by stateJump.
   */
  public byte[] activeArc;
  /**
   * Y change per jump frame. This arc rises 45 pixels in total; jumpDownTable, used for the jump
   * out of a held crouch, rises 89.
   */
  public byte[] jumpUpTable;
  public byte[] jumpDownTable;
  public int jumpIndex;
  /**
   * Fall speed per frame. stateFall holds the index at the last entry, so falling speeds up from 1
   * to 7 pixels and then stays at 7.
   */
  public byte[] dashTable;
  public int dashIndex;
  /**
   * Extra strike presses queued during a strike; each one plays one more part of the combo.
   */
  public int pendingHits;
  public boolean strikeLanded;
  /**
   * Knockback per frame, 5 + 4 + 3 + 2 + 1 = 15 pixels away from the side the player faces.
   */
  public byte[] recoilTable;
  public int recoilIndex;
  /**
   * Y change per frame of the death fall: a short rise of 6 pixels, then a fall that stays at 6
   * pixels per frame.
   */
  public byte[] fallTable;
  public int fallIndex;
  public byte[] jumpSteps;
  public byte[] fallSteps;
  /**
   * Hazard pool with 3 slots, using the same live and free index layout as the sprite pool.
   */
  public int hazardCount;
  public int[] hazardIndices;
  public JumperEnemy[] hazards;
  /**
   * Monster pool with 16 slots.
   */
  public int monsterCount;
  public int[] monsterIndices;
  public PatrolEnemy[] monsterSlots;
  public boolean menuRedraw;
  public boolean introDone;
  /**
   * Counted down by updateMenu; when it reaches 0 the menu shows the credits screen or screen 0.
   */
  public int messageTimer;
  public int scrollStart;
  public int scrollEnd;
  public int scrollCount;
  public int scrollSpeed;
  public int scrollCursor;
  public int menuScreen;
  public int menuPhase;
  public boolean creditsNext;
  /**
   * Up to 48 pickups, each a short[3] of tile x, tile y and kind.
   */
  public short[][] pickups;
  public int[] pickupIndices;
  public int pickupCount;
  /**
   * Sprite slot of the boss, or -1 when no boss is spawned.
   */
  public int bossIndex;
  public int bossDir;
  /**
   * 0 guard, 1 leap, 2 strike, 3 chase; updateBoss dispatches on it.
   */
  public int bossState;
  public int bossSubState;
  public int bossTimer;
  public int swingTarget;
  public int swingBase;
  public int bossStep;
  /**
   * Starts at 100 and loses one point per hit, never going below 0; at 0 the boss stops cycling
   * attacks and sinks.
   */
  public int bossHealth;
  public int bossSplash;
  /**
   * Step of the boss's attack cycle: 0 to 2 chain leaps, 3 is the guard phase with falling
   * bullets, 4 is the sinking after defeat and -1 means return to chase after landing.
   */
  public int bossAttack;
  /**
   * Y change per frame of a boss leap: a rise of 62 pixels over 14 frames, then a fall that keeps
   * repeating 8 pixels until the boss lands.
   */
  public byte[] swingTable;
  public int swingPos;
  public boolean hitPending;
  /**
   * Ends the guard phase early. It is set after 64 guard frames, or when the boss is hit during
   * the guard while ammo is 0.
   */
  public boolean bossEnraged;
  public PathMover bossSprite;
  /**
   * Tile size in pixels. The tile code also hard-codes it through shifts by 3.
   */
  public final int tileSize;
  /**
   * bulletSprites maps each of the 8 bullet slots to its sprite slot, and bulletIndices orders the
   * live and free bullet slots like the other pools.
   */
  public int[] bulletSprites;
  public int[] bulletIndices;
  public int bulletCount;
  /**
   * 64 values read in loadConfig. computeAngle treats them as ascending thresholds for |dy / dx|
   * scaled by 1024.
   */
  public short[] sinTable;
  /**
   * Positions reached in the two key sequences that checkCheatCodes matches.
   */
  public int ammoCodeIndex;
  public int healthCodeIndex;
  /**
   * Music, sound, saved level and difficulty, in that order. These defaults are written when the
   * record store is empty.
   */
  public byte saveData[];
  
  /**
   * Fills the physics tables, builds the canvas and starts the game thread. The thread runs
   * loadConfig and canvas.loadResources before its first frame, so nothing here touches settings
   * or images.
   */
  public Game()
  {
    holdMask = 0;
    graceTimer = 0;
    stepOffsets = new int[3];
    slopeTable = new
      byte[] { 2, 3, 3, 4, 4, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2 };
    tiltFrames = new
      byte[] { 4, 3, 0, 1, 2 };
    strikeFrames = new
      byte[] { 2, 4, 8, 12, 14 };
    jumpUpTable = new
      byte[] { -7, -7, -6, -6, -5, -4, -3, -2, -2, -1, -1, -1, 0, 0, 0 };
    jumpDownTable = new
      byte[] { -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -4, -3, -2, -2, -1, -1, -1, 0, 0, 0 };
    jumpIndex = 0;
    dashTable = new
      byte[] { 1, 1, 2, 3, 4, 5, 6, 7 };
    dashIndex = 0;
    recoilTable = new
      byte[] { 5, 4, 3, 2, 1 };
    fallTable = new
      byte[] { -2, -2, -1, -1, 0, 0, 0, 1, 1, 2, 2, 3, 4, 5, 6 };
    jumpSteps = new
      byte[] { -4, -4, -3, -3, -3, -2, -2, -1, -1, -1, 0, 0, 0 };
    fallSteps = new
      byte[] { 1, 1, 1, 2, 2, 3, 4, 5 };
    menuRedraw = false;
    messageTimer = 0;
    scrollSpeed = 0;
    menuScreen = 0;
    menuPhase = 0;
    pickupCount = 0;
    swingTable = new
      byte[] { -10, -9, -8, -7, -6, -5, -4, -3, -3, -2, -2, -1, -1, -1, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8 };
    fireBlocked = false;
    tileSize = 8;
    bulletCount = 0;
    sinTable = new short[64];
    ammoCodeIndex = 0;
    healthCodeIndex = 0;
    saveData = new byte[] { 1, 1, 0, 1 };
    
    System.gc();
    canvas = new GameScreen(this);
    
    System.gc();
    Display.getDisplay(this).setCurrent(canvas);
    gameThread = new Thread(this);
    System.gc();
    gameThread.start();
  }
  
  
  /**
   * Clearing paused lets the run loop update frames again.
   */
  public void startApp()
  {
    paused = false;
  }
  
  
  /**
   * Besides stopping frame updates, this sets pauseRequested, so play returns to the menu on
   * resume instead of continuing mid-action.
   */
  public void pauseApp()
  {
    pauseRequested = true;
    paused = true;
    notifyPaused();
  }
  
  
  /**
   * Saves settings first. Setting exitRequested ends the run loop, which itself calls this method
   * once it leaves the loop.
   */
  public void destroyApp(boolean paramBoolean)
  {
    saveSettings();
    exitRequested = 1;
    notifyDestroyed();
  }
  
  
  /**
   * Returns a * c / b with the multiplication first to keep precision; scaleValue(128, 256, 20) is
   * 10.
   */
  public int scaleValue(int paramInt1, int paramInt2, int paramInt3)
  {
    return paramInt1 * paramInt3 / paramInt2;
  }
  
  
  /**
   * Returns a number from 0 to n - 1. One byte of a state word, chosen by shifting it right by
   * rngIndex, is multiplied by n and shifted down by 8: for n = 3 a byte of 200 gives 600 >> 8 =
   * 2.
   */
  public int nextRandom(int paramInt)
  {
    // The left index is taken before ++rngIndex runs, so the word at the old position is XORed
    // with the next one; rngIndex then runs from 0 to 24 before it wraps.
    rngTable[(rngIndex % 5)] ^= rngTable[(++rngIndex % 5)];
    if (rngIndex > 23) {
      rngIndex = 0;
    }
    return (rngTable[(rngIndex % 5)] >> rngIndex & 0xFF) * paramInt >> 8;
  }
  
  
  /**
   * loadConfig must run before canvas.loadResources here, because it reads settings and the angle
   * table. The loop then runs one input, update and paint cycle per frame until exitRequested is
   * set.
   */
  public void run()
  {
    System.gc();
    loadConfig();
    System.gc();
    canvas.loadResources();
    System.gc();
    while (exitRequested == 0)
    {
      if (!paused)
      {
        frameStartTime = System.currentTimeMillis();
        updateInput();
        updateState();
        // serviceRepaints waits for the paint to finish, so the frame time measured below includes
        // drawing.
        canvas.firstPaint = true;
        canvas.repaint();
        canvas.serviceRepaints();

        // A frame that took 15 ms sleeps 25 ms; one that took 50 ms sleeps the 1 ms minimum, so
        // slow devices run slower instead of skipping frames.
        frameDelay = (40 - (int)(System.currentTimeMillis() - frameStartTime));
        if (frameDelay < 1) {
          frameDelay = 1;
        }
      }
      try
      {

        Thread.sleep(frameDelay);
      }
      catch (InterruptedException localInterruptedException) {}
    }
    destroyApp(true);
  }
  
  
  /**
   * Fills a buffer the caller has sized exactly; the resource length is never checked against it.
   */
  public void loadResource(byte[] paramArrayOfByte, String paramString)
  {
    System.gc();
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    try
    {
      // A read may hand over fewer bytes than asked for, so reading goes on until the buffer is
      // full or the stream ends. A missing resource or read error is swallowed and leaves unread
      // bytes unchanged.
      int i = 0;
      int j;
      while ((i < paramArrayOfByte.length) && ((j = localInputStream.read(paramArrayOfByte, i, paramArrayOfByte.length - i)) > 0)) {
        i += j;
      }
      localInputStream.close();
    }
    catch (Exception localException) {}
    System.gc();
  }
  
  /**
   * Reads a three-level table: a big-endian 16-bit count of groups, then for each group a count of
   * entries, then for each entry a 16-bit length and its bytes. At end of stream read() gives -1,
   * the count becomes -1 and the allocation throws; the exception is caught, and the caller gets
   * null or a partly filled array.
   */
  public byte[][][] loadLevelData(String paramString)
  {
    System.gc();
    DataInputStream localInputStream = new DataInputStream(getClass().getResourceAsStream(paramString));
    byte[][][] arrayOfByte = null;
    try
    {
      int i = localInputStream.read() << 8 | localInputStream.read();
      arrayOfByte = new byte[i][][];
      for (int j = 0; j < arrayOfByte.length; j++)
      {
        i = localInputStream.read() << 8 | localInputStream.read();
        arrayOfByte[j] = new byte[i][];
        for (int k = 0; k < arrayOfByte[j].length; k++)
        {
          i = localInputStream.read() << 8 | localInputStream.read();
          arrayOfByte[j][k] = new byte[i];
          localInputStream.readFully(arrayOfByte[j][k], 0, arrayOfByte[j][k].length);
        }
      }
      localInputStream.close();
    }
    catch (Exception localException) {}
    System.gc();
    
    return arrayOfByte;
  }

  /**
   * Tests two boxes given as x, y, width, height. The comparisons include their edges, so boxes
   * that only touch count as overlapping: a box at x 0 of width 10 meets one at x 10.
   */
  public boolean overlaps(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    if ((paramInt5 <= paramInt1 + paramInt3) && (paramInt5 + paramInt7 >= paramInt1) && (paramInt6 <= paramInt2 + paramInt4) && (paramInt6 + paramInt8 >= paramInt2)) {
      return true;
    }
    return false;
  }
  
  /**
   * Keeps the previous frame's input for edge tests. Only a new non-zero key code is passed to
   * checkCheatCodes, so a held key advances a sequence once.
   */
  public void updateInput()
  {
    prevInputX = inputX;
    prevInputY = inputY;
    prevInputAction = inputAction;
    prevInputFire = inputFire;
    
    inputX = canvas.dirX;inputY = canvas.dirY;
    inputAction = canvas.pressedKey;inputFire = canvas.actionKey;
    if ((inputAction != 0) && (inputAction != prevInputAction)) {
      checkCheatCodes(inputAction);
    }
  }
  
  /**
   * The saved level becomes the starting level. Archive entry 19 must hold at least 128 bytes, one
   * big-endian pair for each angle-table entry.
   */
  public void loadConfig()
  {
    loadSettings();
    levelNumber = selectedLevel;
    
    byte[] arrayOfByte = canvas.loadArchiveEntry(19);
    
    for (int i = 0; i < sinTable.length; i++) {
      // The low byte is masked with 0xFF so its sign does not spill into the high byte: bytes 0x01
      // and 0x80 give 384.
      sinTable[i] = ((short)(arrayOfByte[(i + i)] << 8 | arrayOfByte[(i + i + 1)] & 0xFF));
    }
  }
  

  /**
   * Called once per frame by run. Cases 70 to 72 and 100 to 102 fall through on purpose, so a menu
   * or level is set up and gets its first update in the same frame.
   */
  public void updateState()
  {
    switch (stateStep)
    {
    // Steps 50 to 55 show three title images in turn, each for 121 frames; the last one also ends
    // on any key.
    case 0: 
      stateStep += 1;
      break;
    case 1: 
      introDone = true;
      stateStep = 50;
      break;
    case 50: 
      canvas.clearColor = 0;
      canvas.pendingClear = true;
      canvas.pendingImage = canvas.loadImage("/Sony.png");
      counter = 0;
      stateStep += 1;
      break;
    case 51: 
      counter += 1;
      if (counter > 120) {
        stateStep += 1;
      }
      break;
    case 52: 
      canvas.clearColor = 0;
      canvas.pendingClear = true;
      canvas.pendingImage = canvas.loadImage("/Microjocs.png");
      counter = 0;
      stateStep += 1;
      break;
    case 53: 
      counter += 1;
      if (counter > 120) {
        stateStep += 1;
      }
      break;
    case 54: 
      canvas.clearColor = 0;
      canvas.pendingClear = true;
      canvas.pendingImage = canvas.loadImage("/Portada.png");
      counter = 0;
      canvas.playEvent(0);
      stateStep += 1;
      break;
    case 55: 
      counter += 1;
      if ((counter > 120) || (inputFire != 0) || (inputAction != 0))
      {
        System.gc();
        stateStep = 70;
      }
      break;
    // Loads menu assets, opens the current menu screen and restarts the music if another sound is
    // playing.
    case 70: 
      loadMenu();
      stateStep += 1;
    case 71: 
      openMenu();
      if (canvas.currentSound != 1) {
        canvas.playEvent(0);
      }
      stateStep += 1;
    case 72: 
      // introDone false means a level is still in memory after a pause, so leaving the menu
      // reloads only its tiles and resumes at step 102. Otherwise step 100 starts the chosen level
      // anew.
      if (updateMenu())
      {
        canvas.stopAudio();
        closeMenu();
        
        stateStep = 100;
        if (!introDone)
        {
          canvas.loadLevelTiles();
          pauseRequested = false;
          stateStep = 102;
          break;
        }
      }
      break;
    case 100: 
      resetLevel();
      stateStep += 1;
    case 101: 
      finishLevel();
      stateStep += 1;
      pauseRequested = false;
    case 102: 
      // Returns to the menu when the system paused the MIDlet or when inputFire newly becomes -1.
      // The level data stays allocated, so the menu can resume it.
      if ((pauseRequested) || ((inputFire == -1) && (inputFire != prevInputFire)))
      {
        pauseRequested = false;
        introDone = false;
        stateStep = 70;
        canvas.releaseLevelTiles();
        System.gc();
        break;
      }
      // A frame that sets a transition leaves the level: it is cleared, and steps 103 and 104 show
      // screen 1 for one frame before step 101 loads the next map.
      if (checkCollisions())
      {
        clearLevel();
        canvas.releaseStageImages();
        stateStep = 103;
        // Finishing a level saves the next level number as the starting level. After level 2,
        // endGame runs, the starting level goes back to 0 and the menu reopens on screen 9.
        if (transition == 1)
        {
          canvas.playEvent(1);
          stateStep = 103;
          levelNumber += 1;
          if (levelNumber == 3)
          {
            endGame();
            levelNumber = 0;
            
            menuScreen = 9;
            


            introDone = true;
            stateStep = 70;
          }
          selectedLevel = levelNumber;
          saveSettings();
        }
        else if (transition == 2)
        {
          // On a restart the level number stays the same, and ammo is refilled to 50.
          bossCleared = bossArena;
          ammo = 50;
        }
        transition = 0;
      }
      break;
    // Step 103 shows an interlude screen for one frame and step 104 releases it and returns to
    // 101, so resetLevel is skipped and health and ammo carry over between levels.
    case 103: 
      canvas.loadMenuAssets();
      canvas.beginScreen(1);
      menuRedraw = true;
      stateStep += 1;
      break;
    case 104: 
      canvas.releaseMenuAssets();
      stateStep = 101;
      break;
    }
  }
  
  /**
   * Starts a fresh game at the saved level with 50 ammo and no boss progress. onReset is an empty
   * hook.
   */
  public void resetLevel()
  {
    levelNumber = selectedLevel;
    gameRedraw = false;
    bossCleared = false;
    ammo = 50;
    
    onReset();
    canvas.loadSpriteImages();
  }
  
  /**
   * Loads the map, tile index, objects and player spawn for levelNumber, then that level's images.
   */
  public void finishLevel()
  {
    loadLevel();
    canvas.loadLevelAssets();
  }
  
  /**
   * Frees level data and all images; called when the last level is done.
   */
  public void endGame()
  {
    gameRedraw = false;
    clearLevel();
    canvas.releaseStageImages();
    canvas.releaseAllImages();
  }
  
  /**
   * Runs one world frame and returns true if it set a transition.
   */
  public boolean checkCollisions()
  {
    updateWorld();
    if (transition != 0) {
      return true;
    }
    gameRedraw = true;
    return false;
  }
  
  public void onReset() {}
  
  /**
   * Nulls every entity pool and the map. Any later updateWorld call would fail on these arrays
   * until loadLevel rebuilds them, so this runs only when leaving step 102.
   */
  public void clearLevel()
  {
    clearHazards();
    clearMonsters();
    resetBoss();
    clearBullets();
    resetPlayerSprites();
    clearPickups();
    clearSprites();
    levelMap = null;
    System.gc();
  }
  
  /**
   * levelNumber must be 0, 1 or 2: every per-level table below has three entries.
   */
  public void loadLevel()
  {
    System.gc();
    transition = 0;
    bossArena = false;
    mapWidthTiles = levelStart[(levelNumber * 2)];
    mapHeightTiles = levelStart[(levelNumber * 2 + 1)];
    
    // Byte sizes of the three map files; the sizes are fixed here, not read from the files.
    levelMap = new byte[new int[] { 10715, 9000, 7183 }[levelNumber]];
    loadResource(levelMap, new StringBuffer().append("/Fase").append(levelNumber).append(".map").toString());
    

    // One entry per 16-tile run of each row: level 0 has 256 / 16 * 64 = 1024, level 1 has 26 * 62
    // = 1612 and level 2 has 33 * 32 = 1056.
    tileIndex = new short[new int[] { 1024, 1612, 1056 }[levelNumber]];
    

    byte[] arrayOfByte = new byte[tileIndex.length * 2];
    loadResource(arrayOfByte, new StringBuffer().append("/Fase").append(levelNumber).append(".tab").toString());
    

    // Negative bytes encode a relative step (or a repeat marker 0x80), others a 16-bit absolute index
    short s1 = -16;short s2 = 0;int j = 0;
    for (int i = 0; i < tileIndex.length; i++)
    {
      byte b;
      if ((b = arrayOfByte[(j++)]) < 0)
      {
        // A byte of 128 repeats the last absolute offset s2.
        if ((b & 0xFF) == 128) { tileIndex[i] = s2;
        } else {
          // Any other negative byte b gives the previous relative offset + 16 + b + 1. Starting
          // from -16, a byte of -1 gives 0, then 16, 32 and so on, each the next 16-byte run;
          // absolute entries do not change s1.
          tileIndex[i] = (short)(s1 + 16 + b + 1);s1 = tileIndex[i];
        }
      } else {
        // A byte from 0 to 127 starts a big-endian 16-bit absolute offset, which is also
        // remembered for later repeat markers.
        s2 = (short)((b & 0xFF) << 8 | arrayOfByte[(j++)] & 0xFF);
        tileIndex[i] = s2;
      }
    }
    

    initSprites();
    initPickups();
    initHazards();
    initMonsters();
    

    resetBoss();
    initBullets();
    

    initPlayerSprites();
    
    // Spawn points in pixels. On level 2 a restart after reaching the boss arena puts the player
    // just left of its edge at x 3896.
    switch (levelNumber)
    {
    case 0: 
      respawnAt(0, 16);
      break;
    case 1: 
      respawnAt(112, -40);
      break;
    case 2: 
      if (!bossCleared) {
        respawnAt(32, -40);
      } else {
        respawnAt(3832, 128);
      }
      break;
    }
    loadLevelObjects();
  }
  
  /**
   * Archive entry 7 + levelNumber holds 3-byte records: a big-endian 16-bit x, then a byte whose
   * top two bits give the kind and whose low six bits give y.
   */
  public void loadLevelObjects()
  {
    byte[] arrayOfByte = canvas.loadArchiveEntry(7 + levelNumber);
    for (int i = 0; i < arrayOfByte.length; i += 3) {
      // Top bits 11 make a monster at pixel x * 8 and y * 8; any other value makes a pickup, with
      // tile x and y and kind 0 to 2 from those bits. For example, bytes 0x00, 0x20, 0xC5 make a
      // monster at x 256, y 40.
      if ((arrayOfByte[(i + 2)] & 0xC0) == 192) {
        spawnMonster((arrayOfByte[(i)] << 8 | arrayOfByte[(i + 1)] & 0xFF) << 3, (arrayOfByte[(i + 2)] & 0x3F) << 3);
      } else {
        addPickup(arrayOfByte[(i)] << 8 | arrayOfByte[(i + 1)] & 0xFF, arrayOfByte[(i + 2)] & 0x3F, arrayOfByte[(i + 2)] >> 6 & 0x3);
      }
    }
    int j;
    switch (levelNumber)
    {
    case 1: 
      gateOpen = false;
      triggerTimer = 15;
      // Row 60, run 25 of level 1's 26-run rows, columns 406 and 408; these two tiles are set here
      // and cleared when the gate opens.
      j = tileIndex[(60 * (mapWidthTiles >> 4) + 25)] + 6;
      levelMap[(j)] = -51;
      levelMap[(j + 2)] = -51;
    }
  }
  
  /**
   * targetFound is cleared here, set by the hazard, monster and boss updates, and read by
   * updatePlayerPhysics afterwards. Reordering these calls changes what the player reacts to in a
   * frame.
   */
  public void updateWorld()
  {
    // These two start each frame clear, so the enemy and boss updates below can set a target
    // afresh.
    bestDistance = 15000;
    targetFound = false;
    updateHazards();
    updateMonsters();
    updateBoss();
    updateBullets();
    updatePlayerPhysics();
    updatePickups();
    updateSprites();
    placePlayerSprites();
    updateLevelRules();
    // Cleared after all updates, so shoot can only act on a target that was assigned earlier in
    // the same frame.
    currentTarget = null;
    // Random hazards spawn only outside the boss arena, at one attempt every spawnTimer frames.
    if (!bossArena)
    {
      // The spawn timer is quartered while running, for example 75 >> 2 = 18, so hazards keep up
      // with a faster player.
      if ((spawnTimer > 0) && (--spawnTimer == 0))
      {
        // The spawn interval depends on difficulty 0..2: 100, 75 or 50 frames. It is quartered
        // while running, e.g. 75 >> 2 = 18.
        spawnTimer = new byte[] { 100, 75, 50 }[difficulty];
        if (running) {
          spawnTimer >>= 2;
        }
        // The search starts at the tile row holding playerY, in a 40-pixel-wide column just past
        // the screen edge the player faces: at cameraX + viewWidth, or at cameraX - 40.
        int j = playerY - playerY % tileSize;
        int k = facing == 1 ? canvas.cameraX + canvas.viewWidth : canvas.cameraX - 40;
        int i;
        // One attempt in three searches up to 5 rows upward for a row whose tiles all have bit 16
        // and that has 40 by 40 pixels of free space below it; the hazard spawns diving from
        // there.
        if (nextRandom(3) == 0)
        {
          for (i = 0; i < 5; i++)
          {
            if ((allTileFlags(k, j, 39, 0, 16) != 0) && (anyTileFlags(k, j + tileSize, 39, 39, 3) == 0))
            {
              spawnHazard(k, j + tileSize, facing * -1, 1);
              break;
            }
            j -= tileSize;
          }
        }
        else {
          // Otherwise the search goes up to 10 rows downward for a row that is ground everywhere
          // with 40 free pixels above it. The hazard is placed standing on it and moves toward the
          // player.
          for (i = 0; i < 10; i++)
          {
            if ((allTileFlags(k, j, 39, 0, 3) != 0) && (anyTileFlags(k, j - 40, 39, 39, 3) == 0))
            {
              spawnHazard(k, j, facing * -1, 0);
              break;
            }
            j += tileSize;
          }
        }
      }
    }
  }
  
  /**
   * Applies per-level scripted rules after the entities have moved.
   */
  public void updateLevelRules()
  {
    int i;
    switch (levelNumber)
    {
    case 1: 
      // A strike touching the 24 by 24 box at (2128, 424) opens the level 1 gate by clearing the
      // two tiles set in loadLevelObjects.
      if (checkTouch(2128, 424, 24, 24))
      {
        gateOpen = true;
        i = tileIndex[(60 * (mapWidthTiles >> 4) + 25)] + 6;
        levelMap[(i)] = 0;
        levelMap[(i + 2)] = 0;
      }
      if (gateOpen)
      {
        if (triggerTimer < 32)
        {
          triggerTimer += 1;
          break;
        }
      }
      break;
    case 2: 
      // Passing x 3896 on level 2 locks the player into the arena: the re-init calls empty the
      // monster, hazard and pickup pools, and then the boss spawns.
      if ((!bossArena) && (playerX > 3896))
      {
        bossArena = true;
        initMonsters();
        initHazards();
        initPickups();
        canvas.loadEnemyAssets();
        spawnBoss();
      }
      break;
    }
  }
  
  /**
   * ORs tileFlags over every tile touched by the pixel box (x, y, w, h) and masks the result. A
   * width or height of 0 still tests one tile column or row.
   */
  public int anyTileFlags(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // Boxes are clamped to the map. Above the top, y becomes 0 and the height is kept. Reaching
    // the bottom moves the test to the last row with height 1, and the right edge is clamped the
    // same way.
    if (paramInt2 < 0)
    {
      paramInt2 = 0;
    } else if (paramInt2 + paramInt4 >= mapHeightTiles << 3)
    {
      paramInt2 = (mapHeightTiles - 1 << 3);
      paramInt4 = 1;
    }
    if (paramInt1 < 0)
    {
      paramInt1 = 0;
    } else if (paramInt1 + paramInt3 >= mapWidthTiles << 3)
    {
      paramInt1 = (mapWidthTiles - 1 << 3);
      paramInt3 = 1;
    }
    // k and m are the extra tile columns and rows covered. With x 100 and w 15, the box spans
    // columns 12 to 14, so k is 2 and the inner loop tests three columns.
    int k = (paramInt1 + paramInt3 >> 3) - (paramInt1 >> 3);
    int m = (paramInt2 + paramInt4 >> 3) - (paramInt2 >> 3);
    int j = 0;
    // Start of the tile row's entries in tileIndex; each row has mapWidthTiles / 16 of them.
    int i = (paramInt2 >> 3) * (mapWidthTiles >> 4);
    while (m > -1)
    {
      for (int n = k; n > -1; n--) {
        // Column c is found at run c >> 4 and byte c & 15 of that run. Adding 128 maps the signed
        // tile byte to 0..255 for tileFlags.
        j |= tileFlags[(levelMap[(tileIndex[(i + ((paramInt1 >> 3) + n >> 4))] + ((paramInt1 >> 3) + n & 0xF))] + 128)];
      }
      i += (mapWidthTiles >> 4);m--;
    }
    return j & paramInt5;
  }
  
  /**
   * Same walk as anyTileFlags, but the flags are ANDed starting from all bits set, so a bit
   * survives only if every touched tile has it.
   */
  public int allTileFlags(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if (paramInt2 < 0)
    {
      paramInt2 = 0;
    } else if (paramInt2 + paramInt4 >= mapHeightTiles << 3)
    {
      paramInt2 = (mapHeightTiles - 1 << 3);
      paramInt4 = 1;
    }
    if (paramInt1 < 0)
    {
      paramInt1 = 0;
    } else if (paramInt1 + paramInt3 >= mapWidthTiles << 3)
    {
      paramInt1 = (mapWidthTiles - 1 << 3);
      paramInt3 = 1;
    }
    int k = (paramInt1 + paramInt3 >> 3) - (paramInt1 >> 3);
    int m = (paramInt2 + paramInt4 >> 3) - (paramInt2 >> 3);
    int j = -1;
    int i = (paramInt2 >> 3) * (mapWidthTiles >> 4);
    while (m > -1)
    {
      for (int n = k; n > -1; n--) {
        j &= tileFlags[(levelMap[(tileIndex[(i + ((paramInt1 >> 3) + n >> 4))] + ((paramInt1 >> 3) + n & 0xF))] + 128)];
      }
      i += (mapWidthTiles >> 4);m--;
    }
    return j & paramInt5;
  }
  
  /**
   * With a slot below 0 a new sprite is taken from the pool, giving -1 when all 16 are used.
   * Otherwise the given slot is re-initialised in place, which is how animations are switched on
   * an existing sprite.
   */
  public int createSprite(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    if (paramInt1 < 0) {
      if (spriteCount == 16)
      {
        return -1;
      }
      paramInt1 = spriteSlots[(spriteCount++)];
      sprites[paramInt1] = new PathMover();
    }
    sprites[paramInt1].init(paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7);
    return paramInt1;
  }
  
  /**
   * Re-initialises a live sprite with new animation values while keeping its position.
   */
  public int moveSprite(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    return createSprite(paramInt1, sprites[paramInt1].posX, sprites[paramInt1].posY, paramInt2, paramInt3, paramInt4, paramInt5);
  }
  
  /**
   * Every slot starts free, so the first three createSprite calls of a level get slots 0, 1 and 2.
   */
  public void initSprites()
  {
    spriteCount = 0;
    spriteSlots = new int[16];
    sprites = new PathMover[16];
    for (int i = 0; i < 16; i++) {
      spriteSlots[i] = i;
    }
  }
  
  /**
   * Clears the sprite's length and timer but leaves its slot in the live list until its own step
   * reports done. Returning -1 lets callers reset their slot field in one assignment.
   */
  public int releaseSprite(int paramInt)
  {
    if (paramInt != -1)
    {
      sprites[paramInt].length = 0;
      sprites[paramInt].timer = 0;
    }
    return -1;
  }
  
  public void clearSprites()
  {
    sprites = null;
    spriteSlots = null;
    spriteCount = 0;
  }
  
  /**
   * A sprite whose step returns true is dropped from the pool.
   */
  public void updateSprites()
  {
    for (int i = 0; i < spriteCount; i++) {
      if (sprites[spriteSlots[i]].step())
      {
        int j = spriteSlots[i];
        sprites[j] = null;
        // Swap-remove: the last live slot moves into place and the freed one goes just past the
        // count, and i-- makes the moved-in entry step this frame too. Live [3, 7, 5] with 7
        // finishing becomes [3, 5 | 7].
        spriteSlots[(i--)] = spriteSlots[(--spriteCount)];
        spriteSlots[spriteCount] = j;
      }
    }
  }
  


  /**
   * Must run right after initSprites; the three sprites take slots 0, 1 and 2 in this order.
   */
  public void initPlayerSprites()
  {
    this.legSpriteA = createSprite(-1, 10, 10, 0, 1, 1, 34);
    this.playerSprite = createSprite(-1, 10, 10, 0, 1, 1, 34);
    this.legSpriteB = createSprite(-1, 10, 10, 0, 1, 1, 34);
    
    stepOffsets[0] = 12;
    stepOffsets[1] = 20;
    stepOffsets[2] = 27;
  }
  
  /**
   * Only forgets the slots; clearSprites drops the pool itself.
   */
  public void resetPlayerSprites()
  {
    playerSprite = (this.legSpriteA = this.legSpriteB = -1);
  }
  
  /**
   * Resets health to 30 and raises ammo to at least 50; stateStand then snaps the feet onto the
   * tile grid.
   */
  public void respawnAt(int paramInt1, int paramInt2)
  {
    playerX = paramInt1;
    playerY = paramInt2;
    health = 30;
    facing = 1;
    if (ammo < 50) {
      ammo = 50;
    }
    grabbing = true;
    playerSplash = -1;
    
    stateStand();
  }
  
  /**
   * Runs once per frame after the enemy updates: it tilts the arms, decides whether to aim, runs
   * the state handler, keeps the player inside the map and checks for falling off it.
   */
  public void updatePlayerPhysics()
  {
    // Angle from the player's chest, 10 pixels down or 22 when crouching, to the target's centre,
    // on the 0..255 scale of computeAngle.
    int i = computeAngle(targetY - (playerY + (playerState != 6 ? 10 : 22)), targetX + 20 - (playerX + 20));
    // An angle of 64 scales to 64 * 20 / 256 = 5, and slopeTable[5] is 4.
    byte b = slopeTable[scaleValue(i, 256, 20)];
    if ((tilt > 0) && (b < tilt)) {
      tilt -= 1;
    } else if ((tilt < 4) && (b > tilt)) {
      tilt += 1;
    }
    // Aiming needs ammo and either a seen target or a shot hold still in its grace frames.
    grabbing = ((ammo != 0) && ((targetFound) || (holdLeft) || (holdRight)));
    // A target within 30 pixels either side of its centre, on the 2-pixel line at targetY, that
    // touches the body box turns aiming off.
    if (overlaps(playerX + 12, playerY + 20, 16, 20, targetX + 20 - 30, targetY, 60, 2)) {
      grabbing = false;
    }
    updatePlayerState();
    // Keeps the body box, 12 to 28 pixels into the frame, inside the map: on a 2048-pixel map
    // playerX stays between -12 and 2020.
    if (playerX + 12 < 0) {
      playerX = -12;
    } else if (playerX + 12 + 16 > mapWidthTiles << 3) {
      playerX = ((mapWidthTiles << 3) - 28);
    }
    if ((bossArena) && (playerX < 3896)) {
      playerX = 3896;
    }
    // Falling below the map ends the level. On levels 0 and 1 within the last 20 tiles it is the
    // exit; otherwise it counts as a death and restarts.
    if (playerY > mapHeightTiles << 3)
    {
      if ((levelNumber < 2) && (playerX > (mapWidthTiles - 20 << 3))) {
        transition = 1;
      } else {
        canvas.playSound(6, 1);
        transition = 2;
      }
    }
    // The body sprite's timer being non-zero lets the splash replay its animation.
    playerSplash = updateSplash(playerX, playerY, 40, playerSplash, sprites[playerSprite].timer != 0);
  }
  

  /**
   * Must run after the player update and updateSprites each frame, because it copies the final
   * position and frame into the three player sprites.
   */
  public void placePlayerSprites()
  {
    sprites[playerSprite].posX = (playerX + attackOffset);
    sprites[playerSprite].posY = playerY;
    // 112 selects the left-facing frames of the body; the overlays copy the same shift.
    sprites[playerSprite].facingShift = (facing == 1 ? 0 : 112);
    // Without legsShown both overlay sprites get kind 15 and are neither placed nor animated.
    if (!legsShown)
    {
      sprites[legSpriteB].kind = 15;
      sprites[legSpriteA].kind = 15;
    }
    else
    {
      sprites[legSpriteB].kind = 0;
      sprites[legSpriteA].kind = 0;
      sprites[legSpriteB].facingShift = sprites[playerSprite].facingShift;
      sprites[legSpriteA].facingShift = sprites[playerSprite].facingShift;
      int i;
      int j;
      // When not aiming, the overlays use the frames 7 and 14 after the body's current frame, at
      // the body's position.
      if (!grabbing)
      {
        sprites[legSpriteB].baseFrame = (sprites[playerSprite].baseFrame + 7 + sprites[playerSprite].offset);
        sprites[legSpriteA].baseFrame = (sprites[playerSprite].baseFrame + 14 + sprites[playerSprite].offset);
        sprites[legSpriteB].posX = (playerX + attackOffset);
        sprites[legSpriteB].posY = playerY;
        sprites[legSpriteA].posX = (playerX + attackOffset);
        sprites[legSpriteA].posY = playerY;
      }
      else
      {
        // When aiming, the overlay frames come from the tilt, plus 14 while that side's shot hold
        // is on.
        sprites[legSpriteB].baseFrame = (84 + tiltFrames[tilt] + (holdRight ? 14 : 0));
        sprites[legSpriteA].baseFrame = (91 + tiltFrames[tilt] + (holdLeft ? 14 : 0));
        // Each frame has 6 entries in the canvas tables, and the first two give an x, y anchor.
        // Overlays are placed at the anchor's offset from frame 0, mirrored when facing left, and
        // 3 pixels further forward while running.
        i = (animBase + sprites[playerSprite].offset) * 6;
        j = playerState != 4 ? 0 : 3;
        if (facing == 1)
        {
          sprites[legSpriteB].posX = (canvas.tileSetData[i] - canvas.tileSetData[0] + playerX + attackOffset + j);
          sprites[legSpriteA].posX = (canvas.mapData[i] - canvas.mapData[0] + playerX + attackOffset);
        }
        else
        {
          sprites[legSpriteB].posX = (canvas.tileSetData[0] - canvas.tileSetData[i] + playerX + attackOffset - j);
          sprites[legSpriteA].posX = (canvas.mapData[0] - canvas.mapData[i] + playerX + attackOffset);
        }
        sprites[legSpriteB].posY = (canvas.tileSetData[(i + 1)] - canvas.tileSetData[1] + playerY - 10);
        sprites[legSpriteA].posY = (canvas.mapData[(i + 1)] - canvas.mapData[1] + playerY - 10);
      }
    }
    if ((holdLeft) || (holdRight)) {
      // After a hit, the hold flags last for graceTimer frames (3, as set by shoot).
      if ((graceTimer > 0) && (--graceTimer == 0))
      {
        holdLeft = false;
        holdRight = false;
      }
    }
  }
  
  /**
   * True only in the strike state, and only while the body sprite's animation offset is one of the
   * strikeFrames values.
   */
  public boolean isStrikeFrame()
  {
    if (playerState == 3)
    {
      for (int i = 0; i < strikeFrames.length; i++) {
        if (strikeFrames[i] == sprites[playerSprite].offset) {
          return true;
        }
      }
      return false;
    }
    return false;
  }
  
  public boolean checkTouch(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Only frames of state 3 that are listed in strikeFrames count. The tested box is 13 x 40 on
    // the side the player faces.
    if ((playerState == 3) && (isStrikeFrame()) && (playerState < 10) && (overlaps(paramInt1, paramInt2, paramInt3, paramInt4, playerX + (facing != 1 ? 0 : 26), playerY, 13, 40))) {
      return true;
    }
    return false;
  }
  
  /**
   * Called once per frame from updatePlayerPhysics; handlers change state through the start
   * methods, which also set up the body sprite.
   */
  public void updatePlayerState()
  {
    switch (playerState)
    {
    case 0: 
      stateIdle();
      break;
    case 4: 
      stateRun();
      break;
    case 1: 
      stateJump();
      break;
    case 2: 
      stateFall();
      break;
    case 3: 
      stateStrike();
      break;
    case 5: 
      stateHit();
      break;
    case 6: 
      stateCrouch();
      break;
    case 80: 
      stateDie();
    }
  }
  
  /**
   * Tests the 16-pixel row just under a 40-pixel body for bits 1 or 2.
   */
  public boolean nothingUnderFeet()
  {
    if (anyTileFlags(playerX + 12, playerY + 40, 15, 0, 3) == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Tests the body box shifted by dx for bit 1, from y + 1 with height 38, so the ground row under
   * the feet is not counted as a wall.
   */
  public boolean canMoveBy(int paramInt)
  {
    if (anyTileFlags(playerX + 12 + paramInt, playerY + 1, 15, 38, 1) == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Snaps the feet to a tile boundary: playerY 93 gives (133 >> 3 << 3) - 40 = 88.
   */
  public void stateStand()
  {
    playerY = ((playerY + 40 >> 3 << 3) - 40);
    createSprite(playerSprite, playerX, playerY, 0, 7, 1, 33);
    legsShown = true;attackOffset = 0;
    animBase = 0;idleTimer = 10;
    running = false;
    
    playerState = 0;
  }
  
  /**
   * Inputs are checked in a fixed order, run, strike, crouch, fall, jump, then walk, and the first
   * match ends the frame.
   */
  public void stateIdle()
  {
    if ((inputAction == 10) && (inputAction != prevInputAction))
    {
      startRun();return;
    }
    if ((inputFire > 0) && (inputFire != prevInputFire))
    {
      startStrike();return;
    }
    if ((inputY == 1) && (inputY != prevInputY))
    {
      startCrouch();return;
    }
    // nothingUnderFeet is true when neither flag 1 nor 2 lies under the feet, and that starts a fall.
    if (nothingUnderFeet())
    {
      startFall();return;
    }
    if ((inputY == -1) && (inputY != prevInputY))
    {
      startJump(0);return;
    }
    // A fresh press toward the facing side while idleTimer is still 10 or less starts a run. Any
    // other fresh press resets the timer, and it counts back up to 20.
    if ((inputX != 0) && (prevInputX == 0))
    {
      if ((inputX == facing) && (idleTimer <= 10))
      {
        startRun();return;
      }
      idleTimer = 0;
    }
    if (idleTimer < 20) {
      idleTimer += 1;
    }
    int i = inputX * 3;
    // Walking moves 3 pixels a frame, probing only the leading column. If that is blocked, the
    // same probe 8 pixels higher lets the player step up one tile.
    if (inputX == 0)
    {
      sprites[playerSprite].offset = 0;
      sprites[playerSprite].timer = 0;
    }
    else if (anyTileFlags(playerX + stepOffsets[(inputX + 1)] + i, playerY + 1, 0, 38, 1) == 0)
    {
      playerX += i;facing = inputX;
      sprites[playerSprite].timer = 1;
    }
    else if (anyTileFlags(playerX + stepOffsets[(inputX + 1)] + i, playerY + 1 - 8, 0, 38, 1) == 0)
    {
      playerY -= 8;playerX += i;facing = inputX;
      sprites[playerSprite].timer = 1;
    }
  }
  
  /**
   * Running moves 6 pixels a frame toward facing until blocked or cancelled.
   */
  public void startRun()
  {
    createSprite(playerSprite, playerX, playerY, 21, 6, 1, 1);
    legsShown = true;attackOffset = 0;
    animBase = 7;
    running = true;
    
    playerState = 4;
  }
  
  public void stateRun()
  {
    if ((grabbing) && (inputFire > 0) && (inputFire != prevInputFire))
    {
      shoot();return;
    }
    if ((inputY == 1) && (inputY != prevInputY))
    {
      startCrouch();return;
    }
    if (nothingUnderFeet())
    {
      startFall();return;
    }
    if ((inputY == -1) && (inputY != prevInputY))
    {
      startJump(0);return;
    }
    // Any fresh horizontal press cancels the run.
    if ((inputX != 0) && (prevInputX == 0))
    {
      stateStand();return;
    }
    // Blocked both at foot level and one tile up, the run ends in a stand.
    int i = facing * 6;
    if (anyTileFlags(playerX + stepOffsets[(facing + 1)] + i, playerY + 1, 0, 38, 1) == 0)
    {
      playerX += i;
    }
    else if (anyTileFlags(playerX + stepOffsets[(facing + 1)] + i, playerY + 1 - 8, 0, 38, 1) == 0)
    {
      playerY -= 8;playerX += i;
    }
    else
    {
      stateStand();
    }
  }
  
  /**
   * Mode 0 is the normal 45-pixel jump and mode 1 the 89-pixel jump from a held crouch. subState
   * waits for the take-off frame before the player moves.
   */
  public void startJump(int paramInt)
  {
    activeArc = (paramInt == 0 ? jumpUpTable : jumpDownTable);
    createSprite(playerSprite, playerX, playerY, 63, 2, 1, 2);
    
    legsShown = true;attackOffset = 0;animBase = 14;
    jumpIndex = 0;subState = paramInt;
    
    playerState = 1;
  }
  
  /**
   * Shots can be fired in the air, which ends the frame before movement.
   */
  public void stateJump()
  {
    if ((grabbing) && (inputFire > 0) && (inputFire != prevInputFire))
    {
      shoot();return;
    }
    switch (subState)
    {
    case 0: 
      if (sprites[playerSprite].offset == 1) {
        subState += 1;
      }
      break;
    case 1: 
      int i;
      // Not running, the player steers 3 pixels a frame; after a run, the jump carries 6 pixels a
      // frame toward facing. Both probes cover only the body's lower 22 pixels.
      if (!running)
      {
        i = inputX * 3;
        if ((inputX != 0) && (anyTileFlags(playerX + stepOffsets[(inputX + 1)] + i, playerY + 1 + 16, 0, 22, 1) == 0))
        {
          playerX += i;facing = inputX;
        }
      }
      else
      {
        i = facing * 3;
        if (anyTileFlags(playerX + stepOffsets[(facing + 1)] + (i + i), playerY + 1 + 16, 15, 22, 1) == 0) {
          playerX += i + i;
        }
      }
      // When the arc's entries run out, or a wall tile appears at y + 17, the jump becomes a fall.
      playerY += activeArc[jumpIndex];
      jumpIndex += 1;
      if (jumpIndex == activeArc.length)
      {
        startFall();return;
      }
      if (anyTileFlags(playerX + 12, playerY + 1 + 16, 15, 0, 1) != 0) {
        startFall();
      }
      break;
    }
  }
  
  /**
   * Starts with fall speed index 0 and subState 0, the moving part of the fall.
   */
  public void startFall()
  {
    createSprite(playerSprite, playerX, playerY, 65, 3, 1, 34);
    
    legsShown = true;attackOffset = 0;
    animBase = 16;
    subState = (dashIndex = 0);
    
    playerState = 2;
  }
  
  /**
   * Falls at the dashTable speeds with the same steering as a jump. Landing goes back to a stand
   * or a run, or to a hard-landing pause after a long drop.
   */
  public void stateFall()
  {
    if ((grabbing) && (inputFire > 0) && (inputFire != prevInputFire))
    {
      shoot();return;
    }
    switch (subState)
    {
    case 0: 
      int i;
      if (!running)
      {
        i = inputX * 3;
        if ((inputX != 0) && (anyTileFlags(playerX + stepOffsets[(inputX + 1)] + i, playerY + 1 + 16, 0, 22, 1) == 0))
        {
          playerX += i;facing = inputX;
        }
      }
      else
      {
        i = facing * 3;
        if (anyTileFlags(playerX + stepOffsets[(facing + 1)] + (i + i), playerY + 1 + 16, 15, 22, 1) == 0) {
          playerX += i + i;
        } else {
          // Carried run speed stops at the first wall.
          running = false;
        }
      }
      playerY += dashTable[dashIndex];
      dashIndex += 1;
      if (dashIndex == dashTable.length) {
        dashIndex -= 1;
      }
      // The feet are snapped onto the tile found below.
      if (!nothingUnderFeet())
      {
        playerY = ((playerY + 40 >> 3 << 3) - 40);
        // A landing before the seventh fall frame, after less than 22 pixels of drop (1 + 1 + 2 +
        // 3 + 4 + 5 + 6), resumes directly; a longer one plays the landing animation in subState 1
        // first.
        if (dashIndex < dashTable.length - 1)
        {
          if (running) {
            startRun();
          } else {
            stateStand();
          }
        }
        else
        {
          sprites[playerSprite].timer = 2;
          subState += 1;
        }
      }
      break;
    case 1: 
      if ((sprites[playerSprite].timer == 0) && (sprites[playerSprite].delayLeft == 0)) {
        stateStand();
      }
      break;
    }
  }
  
  /**
   * With ammo and an aim active a strike press fires instead; otherwise a melee strike with hidden
   * overlays and an 8-pixel forward shift begins.
   */
  public void startStrike()
  {
    if ((ammo > 0) && (grabbing))
    {
      shoot();return;
    }
    createSprite(playerSprite, playerX, playerY, 42, 15, 1, 2);
    

    legsShown = false;attackOffset = (facing << 3);
    sprites[playerSprite].timer = 4;
    pendingHits = 0;strikeLanded = false;
    subState = 0;
    
    playerState = 3;
  }
  
  /**
   * Ends when the animation finishes with nothing queued, after three extra parts, or once
   * strikeLanded is set and the sprite's delay has run out.
   */
  public void stateStrike()
  {
    // Only a new fire value of 2, while the canvas is active, queues a further strike.
    if ((canvas.active) && (inputFire == 2) && (inputFire != prevInputFire)) {
      pendingHits += 1;
    }
    if ((sprites[playerSprite].timer == 0) && (sprites[playerSprite].delayLeft == 0))
    {
      if ((pendingHits == 0) || (subState == 3))
      {
        stateStand();
        return;
      }
      else
      {
        // Each queued press plays one more part with timer 2, 4, then 5; subState counts the parts
        // used.
        sprites[playerSprite].timer = new byte[] { 2, 4, 5 }[(subState++)];
        pendingHits -= 1;
      }
    }
    if ((strikeLanded) && (sprites[playerSprite].delayLeft == 0)) {
      stateStand();
    }
  }
  
  // Marks the touching enemy (or the boss) as hit and spends one unit of the ammo counter
  public void shoot()
  {
    if (currentTarget != null)
    {
      if ((currentTarget instanceof PatrolEnemy)) {
        ((PatrolEnemy)currentTarget).turning = true;
      } else if ((currentTarget instanceof JumperEnemy)) {
        ((JumperEnemy)currentTarget).turning = true;
      }
    }
    else
    {
      hitPending = true;
    }
    // Each shot costs one ammo; the last one drops the aim and plays no sound.
    ammo -= 1;
    if (ammo <= 0)
    {
      ammo = 0;
      grabbing = false;
    }
    else
    {
      canvas.playSound(0, 1);
      
      // The first shot makes holdMask -1 and sets holdRight, the next sets holdLeft, and so on.
      holdMask = ~holdMask;graceTimer = 3;
      if (holdMask == 0) {
        holdLeft = true;
      } else {
        holdRight = true;
      }
    }
  }
  
  public void hurtPlayer(int paramInt)
  {
    // health holds the player's hit points: each hit takes one, and reaching 0 starts the
    // death. Hits are ignored while fireBlocked is set or in states 70 and up (death is 80).
    if ((fireBlocked) || (playerState >= 70)) {
      return;
    }
    // Callers pass the side the player should face, and stateHit then pushes the other way; a boss
    // with bossDir 1 passes -1, so the player is pushed toward +x.
    facing = paramInt;
    if (--health <= 0)
    {
      startDeath();
    }
    else
    {
      canvas.vibrate(75);
      createSprite(playerSprite, playerX, playerY, 57, 1, 1, 34);
      
      legsShown = false;attackOffset = 0;
      animBase = 57;recoilIndex = 0;
      
      playerState = 5;
    }
  }
  
  /**
   * Pushes the player back by recoilTable over 5 frames, checking walls each frame, then stands.
   */
  public void stateHit()
  {
    int i = recoilTable[recoilIndex] * (facing * -1);
    if (canMoveBy(i)) {
      playerX += i;
    }
    recoilIndex += 1;
    if (recoilIndex == recoilTable.length) {
      stateStand();
    }
  }
  
  /**
   * Crouching also ends any carried run.
   */
  public void startCrouch()
  {
    running = false;
    createSprite(playerSprite, playerX, playerY, 66, 2, 2, 2);
    
    legsShown = true;attackOffset = 0;
    animBase = 17;
    holdCount = 0;
    
    playerState = 6;
  }
  
  public void stateCrouch()
  {
    if (inputY == 1)
    {
      // Holding down on the 12th frame in a row makes the high jump.
      if (holdCount++ > 10)
      {
        startJump(1);return;
      }
    }
    else
    {
      holdCount = 0;
    }
    // The crouch holds while up is not pressed and horizontal input is unchanged or away from
    // facing; pressing back turns around, while up or a fresh press forward stands up.
    if ((inputY != -1) && ((inputX == prevInputX) || (inputX != facing)))
    {
      if ((inputFire > 0) && (inputFire != prevInputFire))
      {
        startStrike();return;
      }
      if (inputX == facing * -1) {
        facing *= -1;
      }
      // A fresh down press over ground without bit 1 drops the player 8 pixels through it into a
      // fall.
      if ((inputY == 1) && (inputY != prevInputY) && (anyTileFlags(playerX + 12, playerY + 40, 15, 0, 1) == 0))
      {
        playerY += 8;
        startFall();
      }
    }
    else
    {
      stateStand();
    }
  }
  
  /**
   * Dying uses state 80, which hurtPlayer and every "playerState < 10" check ignore, so nothing
   * hurts the player again.
   */
  public void startDeath()
  {
    canvas.playSound(6, 1);
    createSprite(playerSprite, playerX, playerY, 57, 4, 1, 34);
    

    sprites[playerSprite].timer = 1;
    legsShown = false;attackOffset = 0;
    recoilIndex = (fallIndex = subState = 0);
    
    playerState = 80;
  }
  
  /**
   * Plays the death as knockback and fall, then sets transition 2 about 50 frames after landing.
   */
  public void stateDie()
  {
    int i;
    switch (subState)
    {
    case 0: 
      canvas.vibrate(400);
      if ((sprites[playerSprite].timer == 0) && (sprites[playerSprite].delayLeft == 0)) {
        break;
      }
      sprites[playerSprite].timer = 1;
      subState += 1;
      break;
    // The knockback stays at its last step of 1 pixel and the fall speed stays at 6 pixels once
    // each table runs out.
    case 1: 
      i = recoilTable[recoilIndex] * (facing * -1);
      if (canMoveBy(i)) {
        playerX += i;
      }
      recoilIndex += 1;
      if (recoilIndex == recoilTable.length) {
        recoilIndex -= 1;
      }
      playerY += fallTable[fallIndex];
      fallIndex += 1;
      if (fallIndex == fallTable.length) {
        fallIndex -= 1;
      }
      if (fallIndex == 10) {
        sprites[playerSprite].timer = 1;
      }
      // After the fall's tenth frame, ground at y + 24 stops it; the snap leaves y + 40 on the
      // boundary of that tile row.
      if ((fallIndex > 10) && (anyTileFlags(playerX + 12, playerY + 24, 16, 0, 3) != 0))
      {
        playerY = ((playerY + 24 >> 3 << 3) - 24);
        playerY -= 16;
        sprites[playerSprite].timer = 1;
        subState += 1;counter = 0;
      }
      break;
    // On frame 51 after landing the level restarts.
    case 2: 
      counter += 1;
      if (counter > 50) {
        transition = 2;
      }
      break;
    }
  }
  
  /**
   * Applies on level 2 only. canvas.splashData at 2 * (centre column) gives a tile row. When
   * that row is non-zero and lies strictly between the row above the box and its bottom row, an
   * effect sprite is created or kept there under the box centre. Otherwise the sprite is switched
   * to its closing animation and -1 is returned. Callers must store the returned slot.
   */
  public int updateSplash(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    int i;
    if (levelNumber == 2)
    {
      // Centre column of the box, doubled to index splashData: a box at x 100 of width 40 uses
      // column 15, index 30.
      int j = paramInt1 + (paramInt3 >> 1) >> 3;
      i = j + j;
      j = (paramInt2 >> 3) - 1;
      int k = j + (paramInt3 >> 3);
      // j is the row above the box and k its bottom row. At y 80 and width 40 they are 9 and 14,
      // so a splash row of 12 puts the sprite at y 12 * 8 + 2 = 98 and x 120 - 13 = 107.
      if ((canvas.splashData[i] != 0) && (j < canvas.splashData[i]) && (k > canvas.splashData[i])) {
        if (paramInt4 == -1)
        {
          paramInt4 = createSprite(-1, 0, 0, 0, 6, 2, 770);
        }
        else
        {
          if ((sprites[paramInt4].timer == 0) && (paramBoolean)) {
            moveSprite(paramInt4, 3, 3, 2, 770);
          }
          sprites[paramInt4].posX = (paramInt1 + (paramInt3 >> 1) - 13);
          sprites[paramInt4].posY = ((canvas.splashData[i] << 3) + 2);
        }
      } else if (paramInt4 != -1)
      {
        moveSprite(paramInt4, 0, 6, 2, 768);
        paramInt4 = -1;
      }
    }
    return paramInt4;
  }
  
  /**
   * Returns -1 when all 3 hazard slots are in use. Mode 0 places the hazard so its 40-pixel body
   * stands on the given row; mode 1 aligns it to the row and starts a dive.
   */
  public int spawnHazard(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (hazardCount == 3) {
      return -1;
    }
    if (paramInt4 == 0) {
      paramInt2 = paramInt2 - (paramInt2 % tileSize + 40);
    } else {
      paramInt2 = paramInt2 - paramInt2 % tileSize;
    }
    int i = hazardIndices[(hazardCount++)];
    hazards[i] = new JumperEnemy(this);
    hazards[i].posX = paramInt1;hazards[i].posY = paramInt2;
    // One hazard in two gets its hit flag set from the generator.
    hazards[i].dir = paramInt3;hazards[i].hit = (nextRandom(2) == 0);
    if (paramInt4 == 0) {
      hazards[i].recover();
    } else {
      hazards[i].startDive();
    }
    return i;
  }
  
  public void initHazards()
  {
    hazardCount = 0;
    hazardIndices = new int[3];
    hazards = new JumperEnemy[3];
    for (int i = 0; i < 3; i++) {
      hazardIndices[i] = i;
    }
  }
  
  public void clearHazards()
  {
    hazardIndices = null;
    hazards = null;
    hazardCount = 0;
  }
  
  /**
   * Same swap-remove as updateSprites; a hazard whose step returns true is dropped.
   */
  public void updateHazards()
  {
    for (int i = 0; i < hazardCount; i++) {
      if (hazards[hazardIndices[i]].step())
      {
        int j = hazardIndices[i];
        hazards[j] = null;
        hazardIndices[(i--)] = hazardIndices[(--hazardCount)];
        hazardIndices[hazardCount] = j;
      }
    }
  }
  
  /**
   * Returns -1 when all 16 slots are in use. The monster is placed 44 pixels above the start of
   * the given tile row: y 80 gives 36.
   */
  public int spawnMonster(int paramInt1, int paramInt2)
  {
    if (monsterCount == 16) {
      return -1;
    }
    int j = paramInt2 - (paramInt2 % tileSize + 44);
    int i = monsterIndices[(monsterCount++)];
    monsterSlots[i] = new PatrolEnemy(this);
    monsterSlots[i].posX = paramInt1;monsterSlots[i].posY = j;
    monsterSlots[i].reset();
    

    return i;
  }
  

  /**
   * Rebuilding the arrays also drops every existing monster, as happens when the boss arena
   * starts.
   */
  public void initMonsters()
  {
    monsterCount = 0;
    monsterIndices = new int[16];
    monsterSlots = new PatrolEnemy[16];
    for (int i = 0; i < 16; i++) {
      monsterIndices[i] = i;
    }
  }
  
  public void clearMonsters()
  {
    monsterIndices = null;
    monsterSlots = null;
    monsterCount = 0;
  }
  
  public void updateMonsters()
  {
    for (int i = 0; i < monsterCount; i++) {
      if (monsterSlots[monsterIndices[i]].step())
      {
        int j = monsterIndices[i];
        monsterSlots[j] = null;
        monsterIndices[(i--)] = monsterIndices[(--monsterCount)];
        monsterIndices[monsterCount] = j;
      }
    }
  }
  
  public void loadMenu()
  {
    menuPhase = 0;
    canvas.loadMenuAssets();
  }
  
  public void closeMenu()
  {
    canvas.releaseMenuAssets();
    menuRedraw = false;
  }
  
  /**
   * Reads the canvas scroll offset and sets a 215-pixel scroll window from it.
   */
  public void openMenu()
  {
    menuPhase = 0;
    scrollSpeed = 0;
    scrollCount = 0;
    scrollCursor = 0;
    scrollStart = canvas.scrollOffset;
    scrollEnd = (scrollStart + 215);
    canvas.beginScreen(menuScreen);
    // menuScreen is passed to beginScreen once and then reset to 0, so screen 9, set after the last
    // level, applies to a single opening.
    menuScreen = 0;
    menuRedraw = true;
  }
  
  /**
   * Called every frame in step 72. A true result tells updateState to leave the menu and start or
   * resume play.
   */
  public boolean updateMenu()
  {
    // The menu gets only a changed vertical input and a fresh fire press, so holding a key does
    // not repeat.
    if (canvas.handleMenuInput(inputY != prevInputY ? inputY : 0, (inputFire > 0) && (prevInputFire != inputFire))) {
      canvas.applyMenuAction();
    }
    if ((messageTimer > 0) && (--messageTimer == 0)) {
      if (creditsNext)
      {
        canvas.showScreen(7);
      }
      else
      {
        introDone = true;
        canvas.showScreen(0); }
    }
    // Returns true only after menuPhase has moved from 1 to 2 on an earlier call.
    if (menuPhase == 2) { return true;
    }
    if (menuPhase == 1)
    {
      menuPhase = 2;
      canvas.showScreen(1);
      menuRedraw = true;
    }
    if ((canvas.menuMode == 2) || (canvas.repaintNeeded))
    {
      canvas.repaintNeeded = false;
      menuRedraw = true; }
    return false;
  }

  /**
   * Returns the new index, or -1 when all 48 entries are full.
   */
  public int addPickup(int paramInt1, int paramInt2, int paramInt3)
  {
    if (pickupCount == 48) return -1;
    pickups[pickupCount] = new short[3];
    pickups[pickupCount][0] = ((short)paramInt1);
    pickups[pickupCount][1] = ((short)paramInt2);
    pickups[pickupCount][2] = ((short)paramInt3);
    pickupCount += 1;
    return pickupCount - 1;
  }
  

  /**
   * Pickup coordinates are in tiles and are tested as an 8 x 8 box against the body. Kind 0 sets
   * health to 30, kind 1 adds 10 up to 30, and kind 2 adds 10 to ammo up to 999.
   */
  public boolean collectPickup(short[] paramArrayOfShort)
  {
    // The pickup's tile position becomes an 8 by 8 pixel box, tested against the body box.
    if (overlaps(playerX + 12, playerY + 1, 16, 39, paramArrayOfShort[0] << 3, paramArrayOfShort[1] << 3, 8, 8))
    {
      canvas.playSound(7, 1);
      switch (paramArrayOfShort[2])
      {
      case 0: 
        health = 30;
        break;
      case 1: 
        health += 10;
        if (health > 30) {
          health = 30;
        }
        break;
      case 2: 
        ammo += 10;
        if (ammo > 999) {
          ammo = 999;
        }
        break;
      }
      return true;
    }
    return false;
  }
  
  public void initPickups()
  {
    pickupCount = 0;
    pickups = new short[48][];
    pickupIndices = new int[48];
    for (int i = 0; i < 48; i++) {
      pickupIndices[i] = i;
    }
  }
  
  public void clearPickups()
  {
    pickupIndices = null;
    pickups = null;
    pickupCount = 0;
  }
  
  /**
   * Same swap-remove as the other pools; a pickup the player touches is removed.
   */
  public void updatePickups()
  {
    for (int i = 0; i < pickupCount; i++) {
      if (collectPickup(pickups[pickupIndices[i]]))
      {
        int j = pickupIndices[i];
        pickups[j] = null;
        pickupIndices[(i--)] = pickupIndices[(--pickupCount)];
        pickupIndices[pickupCount] = j;
      }
    }
  }
  
  public void resetBoss()
  {
    bossIndex = -1;
    bossSprite = null;
    bossSplash = -1;
  }
  
  /**
   * The boss is 80 by 60 pixels at (4072, 116), faces left with 100 health, and starts by chasing.
   */
  public void spawnBoss()
  {
    bossIndex = createSprite(bossIndex, 4072, 116, 0, 1, 2, 1025);
    bossDir = -1;bossStep = 0;
    bossHealth = 100;
    hitPending = false;
    startBossChase();
  }
  
  /**
   * Runs every frame once a boss exists: it applies hits, publishes the boss as a target, runs the
   * boss state and ends the level when the boss drops off the map.
   */
  public void updateBoss()
  {
    if (bossIndex == -1) {
      return;
    }
    bossSprite = sprites[bossIndex];
    if (bossState < 80)
    {
      // shoot sets hitPending when no enemy is the current target. Each hit takes one point of
      // bossHealth, never going below 0.
      if ((hitPending) || (checkTouch(bossSprite.posX + 25, bossSprite.posY + 20, 30, 40)))
      {
        hitPending = false;
        if (--bossHealth < 0) {
          bossHealth = 0;
        }
        if ((bossAttack == 3) && (ammo == 0)) {
          bossEnraged = true;
        }
      }
      // The boss becomes the aim target only when it is on screen and in front of the player, with
      // the aim point at its centre (x + 40, y + 30).
      if ((overlaps(bossSprite.posX, bossSprite.posY, 80, 60, canvas.cameraX, canvas.cameraY, canvas.viewWidth, canvas.viewHeight)) && (((facing == 1) && (bossSprite.posX - playerX > 0)) || ((facing == -1) && (bossSprite.posX - playerX < 0))))
      {
        targetFound = true;targetX = (bossSprite.posX + 40);targetY = (bossSprite.posY + 30);
      }
    }
    bossSplash = updateSplash(bossSprite.posX, bossSprite.posY, 80, bossSplash, true);
    switch (bossState)
    {
    case 0: 
      stateBossGuard();
      break;
    case 1: 
      stateBossLeap();
      break;
    case 2: 
      stateBossStrike();
      break;
    case 3: 
      stateBossChase();
      break;
    }
    // The level ends once the sinking boss is more than 50 pixels below the map.
    if (bossSprite.posY - 50 > mapHeightTiles << 3) {
      transition = 1;
    }
    bossSprite.facingShift = (bossDir == 1 ? 0 : 8);
  }
  
  /**
   * Runs after each leap of the attack cycle. Before the guard phase a player within 40 by 24
   * pixels in front is struck and one behind makes the boss turn first; otherwise the cycle moves
   * on.
   */
  public void setBossAttack(int paramInt)
  {
    int i = (bossAttack < 3) && (playerState < 10) && (overlaps(bossSprite.posX + (bossDir != 1 ? 0 : 40), bossSprite.posY + 20, 40, 24, playerX + 12 + 8, playerY + 1, 2, 39)) ? 1 : 0;
    int j = (bossAttack < 3) && (playerState < 10) && (overlaps(bossSprite.posX + (bossDir == 1 ? 0 : 40), bossSprite.posY + 20, 40, 24, playerX + 12 + 8, playerY + 1, 2, 39)) ? 1 : 0;
    if (i != 0)
    {
      startBossStrike();return;
    }
    if (j != 0)
    {
      bossDir *= -1;
      startBossStrike();return;
    }
    // Attacks 0..2 chain leaps whose landing column comes from startBossLeap's arg. Attack 3
    // starts the guard phase with bossAttack set to paramInt.
    switch (bossAttack)
    {
    case 0: 
      bossDir = 1;
      startBossLeap(1, 510, 1);
      return;
    case 1: 
      startBossLeap(1, 514, 2);
      return;
    case 2: 
      startBossLeap(1, 521, 3);
      return;
    case 3: 
      bossDir = 1;
      moveSprite(bossIndex, 6, 2, 4, 1025);
      bossTimer = 0;
      bossEnraged = false;
    }
    bossAttack = paramInt;
    bossState = 0;
  }
  
  public void stateBossGuard()
  {
    if (bossAttack == 3)
    {
      if (bossHealth == 0)
      {
        bossStep = 0;
        bossAttack += 1;
        return;
      }
      if (bossTimer < 64) {
        canvas.shakeOffset = (bossSprite.offset == 0 ? 0 : 4);
      } else {
        bossEnraged = true;
      }
      bossTimer += 1;
      if ((bossTimer & 0x7) == 7) {
        spawnBullet(3928 + nextRandom(192), 80);
      }
      if (bossEnraged)
      {
        bossEnraged = false;
        canvas.shakeOffset = 0;
        startBossLeap(0, 0, -1);
        bossDir = -1;
      }
    }
    else if (bossAttack == 4)
    {
      bossSprite.posY += dashTable[bossStep];
      bossStep += 1;
      if (bossStep == dashTable.length) {
        bossStep -= 1;
      }
    }
  }
  
  /**
   * Mode 0 leaps toward the player and mode 1 toward tile column arg. The boss centre moves
   * swingPos / 32 of the way per frame and stops at 31/32: from 4000 with arg 510 it ends at 4000
   * + 77 = 4077.
   */
  public void startBossLeap(int mode, int arg, int attack)
  {
    bossAttack = attack;
    moveSprite(bossIndex, 1, 3, 0, 1058);
    switch (mode)
    {
    case 0: 
      swingBase = (bossSprite.posX + 40);
      // The leap aims 20 pixels beside the player, on the side toward x 4016.
      if (playerX + 20 < 4016) {
        swingTarget = (swingBase - (playerX + 20) - 20);
      } else {
        swingTarget = (swingBase - (playerX + 20) + 20);
      }
      swingPos = 0;
      break;
    case 1: 
      swingTarget = (bossSprite.posX + 40 - (arg << 3));
      swingBase = (bossSprite.posX + 40);
      swingPos = 0;
    }
    bossTimer = 0;bossSubState = 0;
    bossState = 1;
  }
  

  public void stateBossLeap()
  {
    // During animation frame 2 of a leap, a 40 by 10 box in front of the boss hurts the player.
    if ((bossSprite.offset == 2) && (playerState < 10) && (overlaps(bossSprite.posX + (bossDir != 1 ? 0 : 40), bossSprite.posY + 20, 40, 10, playerX + 12 + 8, playerY + 1, 2, 39)))
    {
      hurtPlayer(bossDir * -1);
    }
    int i;
    switch (bossSubState)
    {
    case 0: 
      bossTimer += 1;
      if (bossTimer > 10)
      {
        bossTimer = 0;
        bossSprite.timer = 1;
        bossSubState += 1;
      }
      break;
    case 1: 
      i = swingBase - scaleValue(swingPos, swingTable.length, swingTarget);
      bossSprite.posX = (i - 40);
      bossSprite.posY += swingTable[swingPos];
      swingPos += 1;
      if (swingPos == swingTable.length) {
        swingPos -= 1;
      }
      // Outside the guard cycle, the animation advances once the descent passes 3 pixels per
      // frame.
      if ((bossAttack != 3) && (bossSprite.offset == 1) && (swingTable[swingPos] > 3)) {
        bossSprite.timer = 1;
      }
      // A downward leap ends when the tile under the bottom centre has bits 1 or 2; the bottom is
      // snapped to that tile boundary.
      if ((swingTable[swingPos] > 0) && (anyTileFlags(bossSprite.posX + 40, bossSprite.posY + 60, 0, 0, 3) != 0))
      {
        bossSprite.posY = ((bossSprite.posY + 60 >> 3 << 3) - 60);
        bossSubState += 1;
        moveSprite(bossIndex, 0, 1, 2, 1026);
      }
      break;
    case 2: 
      // After landing the boss pauses 7 frames, or none when it ends the guard cycle.
      if ((bossAttack == 3) || (++bossTimer > 6))
      {
        bossSubState += 1;return;
      }
      break;
    // Attack -1 goes back to chasing and the others continue the leap chain through setBossAttack.
    case 3: 
      if (bossAttack == -1)
      {
        startBossChase();
      }
      else
      {
        setBossAttack(bossAttack);
      }
      break;
    }
  }
  
  public void startBossStrike()
  {
    moveSprite(bossIndex, 4, 2, 6, 1026);
    bossTimer = 0;bossSubState = 0;
    bossState = 2;
  }
  
  /**
   * Hurts a player inside 40 by 40 pixels in front while the strike animation plays, then waits 9
   * frames and returns to chasing.
   */
  public void stateBossStrike()
  {
    switch (bossSubState)
    {
    case 0: 
      if ((playerState < 10) && (overlaps(bossSprite.posX + (bossDir != 1 ? 0 : 40), bossSprite.posY + 20, 40, 40, playerX + 12 + 8, playerY + 1, 2, 39))) {
        hurtPlayer(bossDir * -1);
      }
      if (bossSprite.timer == 0)
      {
        moveSprite(bossIndex, 0, 1, 2, 1026);
        bossSubState += 1;
      }
      break;
    case 1: 
      bossTimer += 1;
      if (bossTimer > 8) {
        startBossChase();
      }
      break;
    }
  }
  
  public void startBossChase()
  {
    moveSprite(bossIndex, 0, 1, 2, 1026);
    bossTimer = 0;
    bossState = 3;
  }
  
  public void stateBossChase()
  {
    bossDir = (playerX + 20 < bossSprite.posX + 40 ? -1 : 1);
    // After 8 frames a close player in front is struck. Otherwise, after 11 to 20 frames, the boss
    // leaps at the player, and every fourth leap, or any leap once health is 0, starts the attack
    // cycle at 0.
    if ((bossTimer > 8) && (playerState < 10) && (overlaps(bossSprite.posX + (bossDir != 1 ? 0 : 40), bossSprite.posY + 20, 40, 24, playerX + 12 + 8, playerY + 1, 2, 39))) {
      startBossStrike();
    } else if (++bossTimer > 10 + nextRandom(10))
    {
      if ((bossHealth == 0) || (++bossStep > 3))
      {
        bossStep = 0;
        startBossLeap(0, 0, 0);
      }
      else
      {
        startBossLeap(0, 0, -1);
      }
    }
  }
  
  /**
   * Needs a free bullet slot and a free sprite slot, and returns -1 when either pool is full.
   */
  public int spawnBullet(int paramInt1, int paramInt2)
  {
    int i;
    if (bulletCount == 8) {
      return -1;
    }
    if ((i = createSprite(-1, paramInt1, paramInt2, 7, 3, 1, 769)) == -1) {
      return -1;
    }
    int j = bulletIndices[(bulletCount++)];
    bulletSprites[j] = i;
    return j;
  }
  
  /**
   * A bullet falls 2 pixels a frame and hurts a player whose body covers the 2 by 2 box at its
   * centre. Once its bottom passes y 200 it switches in place to a closing animation and leaves
   * the bullet pool, while its sprite stays until that animation ends.
   */
  public boolean updateBullet(int paramInt)
  {
    sprites[paramInt].posY += 2;
    if (sprites[paramInt].posY + 16 > 200)
    {
      createSprite(paramInt, sprites[paramInt].posX - 6, sprites[paramInt].posY, 0, 6, 2, 768);

      return true;
    }
    // Passing facing keeps the player's direction, so the knockback is backward.
    if ((playerState < 10) && (overlaps(sprites[paramInt].posX + 7, sprites[paramInt].posY + 7, 2, 2, playerX + 12, playerY + 1, 16, 39))) {
      hurtPlayer(facing);
    }
    return false;
  }
  
  public void initBullets()
  {
    bulletCount = 0;
    bulletSprites = new int[8];
    bulletIndices = new int[8];
    for (int i = 0; i < 8; i++) {
      bulletIndices[i] = i;
    }
  }
  
  public void clearBullets()
  {
    bulletIndices = null;
    bulletSprites = null;
    bulletCount = 0;
  }
  
  /**
   * Only the bullet slot is recycled here; the sprite slot is freed later by updateSprites.
   */
  public void updateBullets()
  {
    for (int i = 0; i < bulletCount; i++) {
      if (updateBullet(bulletSprites[bulletIndices[i]]))
      {
        int j = bulletIndices[i];
        bulletIndices[(i--)] = bulletIndices[(--bulletCount)];
        bulletIndices[bulletCount] = j;
      }
    }
  }
  
  // Angle 0..255 of the vector, found by searching the tangent table for the ratio
  public int computeAngle(int paramInt1, int paramInt2)
  {
    int i = 0;
    // ratio is |dy / dx| scaled by 1024, and a dx of 0 counts as a vertical ratio of 99999. The
    // search finds the first table entry not below it, at most 63.
    int j = paramInt2 != 0 ? (paramInt1 << 10) / paramInt2 : 99999;
    if (j < 0) {
      j = -j;
    }
    while ((sinTable[i] < j) && (i < 63)) {
      i++;
    }
    // The quadrant comes from the signs, giving 0..63 for dx and dy both at least 0, 128 - i, 128
    // + i or 256 - i for the others; 256 units make a full turn.
    if ((paramInt1 >= 0) && (paramInt2 >= 0)) {
      return i;
    }
    if ((paramInt1 >= 0) && (paramInt2 < 0)) {
      return 128 - i;
    }
    if ((paramInt1 < 0) && (paramInt2 < 0)) {
      return 128 + i;
    }
    return (256 - i) % 256;
  }
  
  public void checkCheatCodes(int paramInt)
  {
    byte[] arrayOfByte;
    // Each fresh key press is matched against two fixed sequences, and a wrong key resets that
    // sequence's position to 0. Completing the first sets ammo to 999; completing the second sets
    // health to 30.
    if ((arrayOfByte = new byte[] { 2, 2, 2, 2, 4, 4, 4, 6, 6 })[(ammoCodeIndex++)] != paramInt) {
      ammoCodeIndex = 0;
    }
    if (arrayOfByte.length == ammoCodeIndex)
    {
      ammoCodeIndex = 0;
      ammo = 999;
    }
    if ((arrayOfByte = new byte[] { 2, 2, 5, 5, 5, 6, 6, 6, 6, 6, 6, 3 })[(healthCodeIndex++)] != paramInt) {
      healthCodeIndex = 0;
    }
    if (arrayOfByte.length == healthCodeIndex)
    {
      healthCodeIndex = 0;
      health = 30;
    }
  }
  
  /**
   * On first run the defaults are stored; otherwise record 1 replaces saveData. Store errors are
   * swallowed and the current bytes are kept, and an out-of-range level becomes 0 and difficulty
   * becomes 1.
   */
  public void loadSettings()
  {
    System.gc();
    try
    {
      RecordStore localRecordStore;
      if ((localRecordStore = RecordStore.openRecordStore("uw.cfg", true)).getNumRecords() == 0) {
        localRecordStore.addRecord(saveData, 0, saveData.length);
      } else {
        saveData = localRecordStore.getRecord(1);
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {}
    musicOn = saveData[0];
    soundOn = saveData[1];
    
    selectedLevel = saveData[2];
    if ((selectedLevel < 0) || (selectedLevel > 2)) {
      selectedLevel = 0;
    }
    difficulty = saveData[3];
    if ((difficulty < 0) || (difficulty > 2)) {
      difficulty = 1;
    }
    System.gc();
  }
  
  /**
   * Copies the current settings into saveData and writes them as record 1, adding it when the
   * store is empty; errors are ignored.
   */
  public void saveSettings()
  {
    System.gc();
    

    saveData[0] = ((byte)musicOn);
    saveData[1] = ((byte)soundOn);
    

    saveData[2] = ((byte)selectedLevel);
    saveData[3] = ((byte)difficulty);
    
    try
    {
      RecordStore localRecordStore;
      if ((localRecordStore = RecordStore.openRecordStore("uw.cfg", true)).getNumRecords() == 0) {
        localRecordStore.addRecord(saveData, 0, saveData.length);
      } else {
        localRecordStore.setRecord(1, saveData, 0, saveData.length);
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {}
    System.gc();
  }
}
