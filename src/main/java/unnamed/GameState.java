/*
 * Runs a brick-breaking game's playfield as static state. A tower of floors keeps its bricks as
 * packed ints in bricks, and a per-floor cell grid is rebuilt from them; paddles, the ball and
 * falling pickups are 25-slot int records. update(delta) is the per-frame entry: it advances the
 * 250 ms tick and camera easing, then dispatches on state. In play (state 4), findCollision and
 * traceRay find hits before moveObject applies them, and item projectiles and timers run after.
 * Changes are queued with queueEvent and passed to GameRenderer.onEvent by flushEvents at frame
 * end. initTables must run before sin, cos or randomItem, and initGrid before any floor is
 * entered, because grid starts null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

// 砖块位布局：31 已消除，29-30 形状，23-28 类型，20-22 颜色，15-19 计时，12-14 动画，10-11 耐久，5-9 列，0-4 行
public final class GameState
{
  /**
   * 256 steps per full turn, with 1.0 near 65536. Filled by initTables; sin and cos mask the angle
   * with 0xff, so any int angle wraps around.
   */
  private static int[] sinTable;//正弦表
  /**
   * Shared generator for layout choices, item drops, launch angles and snake paths; nextRandom
   * keeps its own seed and does not use it.
   */
  public static Random random = new Random();
  /**
   * State of the multiply-and-add sequence that nextRandom advances.
   */
  private static int seed;
  /**
   * Screen pixels per grid column and row. Times 30 they give TILE_W and TILE_H, because toScreenX
   * and toScreenY divide world units by 30.
   */
  private static int cellWidth = 9;
  private static int cellHeight = 12;
  /**
   * Assigned as a side effect inside the FIXED_ONE initializer, so it holds cellWidth once class
   * setup reaches that line.
   */
  private static int unitWidth;
  /**
   * 9 * 30 = 270, the same as TILE_W. dot divides by it, so normals built with length FIXED_ONE
   * act as unit vectors when velocities are reflected.
   */
  public static final int FIXED_ONE = (GameState.unitWidth = GameState.cellWidth) * 30;//定点数的 1
  /**
   * Cell size in world units, 270 wide and 360 tall. Column c starts at c * 270, and row r starts
   * at the floor top plus r * 360.
   */
  public static final int TILE_W = GameState.cellWidth * 30;
  public static final int TILE_H = GameState.cellHeight * 30;
  /**
   * Milliseconds carried toward the next tick. update subtracts 250 rather than zeroing it, so the
   * remainder is kept.
   */
  private static int tickTimer = 0;
  /**
   * True only in the frame where a tick fell due. Brick timers, snake and block steps, laser
   * cooldowns and timeLeft all count these ticks, and a frame longer than 500 ms still yields only
   * one.
   */
  private static boolean tick;//每 250 毫秒一次
  /**
   * Raised by updateGameOver and updateComplete for the caller to read; cleared by resetRound and
   * whenever a new tower is built.
   */
  public static boolean gameOver = false;
  public static boolean completed = false;
  /**
   * Held state of the left and right keys, set by handleKey. moveObject swaps them while bit
   * 0x100000 (item 20) is set on paddle 0.
   */
  private static boolean leftPressed = false;
  private static boolean rightPressed = false;
  /**
   * Edge flags from handleKey for action 53: key down sets firePressed, key up sets fireReleased.
   * update clears both at the end of every frame, so each counts for one frame only.
   */
  private static boolean firePressed = false;
  private static boolean fireReleased = false;
  /**
   * Statistic counters raised during play and zeroed by resetStats; getExperience adds up the four
   * brick counters.
   */
  public static int itemsCollected;
  public static int normalBricks;
  public static int hardBricks;
  public static int strongBricks;
  public static int metalBricks;
  public static int ballsLost;
  public static int bonusStagesCleared;
  public static int bombsDetonated;
  public static int secretsFound;
  public static int bonusEntered;
  public static int secretStagesCleared;
  public static int levelsCleared;
  public static int gamesPlayed;
  public static int extraLivesCollected;
  /**
   * Sound resource ids. One is drawn at random for each new tower and played by enterFloor.
   */
  public static int[] musicIds = {393216, 458752, 524288};
  private static int currentMusic;
  /**
   * Id last passed to AppResources.playSound. Setting it to -1 makes the next enterFloor start the
   * track again.
   */
  public static int playingMusic;
  /**
   * Set by action 50 once DCWall.codeEntered holds. Outside mode 2, the next destroyed brick then
   * sends play to the secret floor, as a type 6 brick does.
   */
  private static boolean warpPending;
  public static boolean cheatActive = false;
  /**
   * Events waiting for flushEvents. Most take one word, with the type in the top byte and two
   * small arguments below it; event 10 takes three words. queueEvent flushes at 147 entries, so a
   * three-word entry still fits in 150.
   */
  private static int[] eventQueue = new int[150];
  private static int eventCount = 0;
  /**
   * World offset of the view. toScreenX and toScreenY subtract it before dividing by 30.
   */
  private static int cameraX = 0;
  private static int cameraY = 0;
  private static int scrollStart = 0;
  /**
   * World y that the camera moves to. scrollMode 1 eases toward it over scrollDuration ms, 2 snaps
   * on the next frame, and 0 leaves the camera still.
   */
  private static int targetCameraY = 0;
  private static int scrollMode = 0;
  private static int scrollDuration = 0;
  private static int scrollElapsed = 0;
  public static final int MAX_ITEMS = 2;
  /**
   * Paddle speeds in world units per 1024 ms: the cap is 20 * 270 * 85 / 100 = 4590, the minimum
   * 459 and the acceleration 29376. Holding a key goes from minimum to cap in about 145 ms.
   */
  private static int maxPaddleSpeed = 20 * GameState.FIXED_ONE * 85 / 100;
  private static int minPaddleSpeed = 2 * GameState.FIXED_ONE * 85 / 100;
  private static int paddleAccel = 128 * GameState.FIXED_ONE * 85 / 100;
  /**
   * Points per destroyed brick: the row is the brick type, the column is difficulty minus one.
   * hitBrick uses this table outside mode 2 and fixed amounts in mode 2.
   */
  private static final int[][] brickScores = {{0, 0, 0, 0}, {10, 10, 10, 10}, {1000, 1000, 1000, 1000}, {50, 100, 150, 200},
      {100, 200, 300, 400}, {200, 400, 600, 800}, {10, 10, 10, 10}, {50, 300, 1050, 2400}, {50, 300, 1050, 2400},
      {50, 300, 1050, 2400}, {50, 300, 1050, 2400}, {50, 300, 1050, 2400}, {50, 50, 50, 50}, {300, 300, 300, 300},
      {1050, 1050, 1050, 1050}};
  /**
   * Object records shared by paddles, ball and pickups: [0] kind (4096 paddle, 4097 ball, 4098
   * pickup), [1] status, [2] flags, [3] elapsed ms, [4],[5] position, [6],[7] velocity per 1024
   * ms, [13] radius, [14],[15] size, [16] squared distance of a pending hit or -1, [17]-[23] that
   * hit's point, normal, push and cell. For paddle 0, [2] is the bitmask of active item kinds and
   * [9] its x before this frame's move.
   */
  public static int[][] paddles = new int[2][25];
  /**
   * Single ball, positioned by its centre. [1] is 18 while it rests on the paddle before launch,
   * 17 while caught, 16 while moving and 0 when out of play. [9] holds its x offset from the
   * paddle while caught, and [10] a one-frame sideways push.
   */
  public static int[][] balls = new int[1][25];
  /**
   * Falling pickups, positioned by their centre. [2] holds the item kind and [1] is 1 while
   * falling; moveObject drops one after 12000 ms.
   */
  public static int[][] items = new int[GameState.MAX_ITEMS][25];
  /**
   * True on a state's first frame, because update reads stateTime before advancing it.
   */
  private static boolean stateStarted = true;
  /**
   * Game variant. Types 2 and 3 get no bonus floor and finish on reaching the top with two
   * paddles. Type 2 spends clock time instead of lives. Type 1 goes back to state 1 after a
   * completed tower.
   */
  public static int gameType = 1;
  /**
   * State handled by update: 1 new game, 2 next tower, 3 start floor, 4 play, 5 floor change, 6
   * bomb blast, 7 life lost, 8 completed, 9 game over, 11 timed wait, 12 intro tour.
   */
  public static int state = 1;
  /**
   * State seen on the previous frame, so event 40 is queued once per change.
   */
  private static int lastState = 0;
  /**
   * A timed state ends when stateTime, which update clamps to this value, reaches it.
   */
  private static int stateDuration = 0;
  private static int stateTime = 0;
  /**
   * Where updateWait goes when the wait ends. It is reset to 4 with duration 0 after each use.
   */
  private static int nextState = 4;
  private static int nextDuration = 0;
  /**
   * Acceleration applied to paddle 0. Its sign is set to match the new direction whenever the
   * paddle reverses.
   */
  private static int paddleAccelCurrent = GameState.paddleAccel;
  /**
   * Ball velocity is scaled by speedFactor / 8: 6 slows to three quarters and 10 speeds to five
   * quarters. changeFloor sets 1 during a scroll, so a ballSpeed of 2754 moves at 344.
   */
  private static int speedFactor = 6;//以 8 为基数
  /**
   * Base ball speed in world units per 1024 ms. State 1 sets it from mode and difficulty as speed
   * * 270 * 85 / 100.
   */
  public static int ballSpeed = 12 * GameState.FIXED_ONE * 85 / 100;
  /**
   * speedFactor in force before a floor scroll; restored when the state time after the move runs
   * out.
   */
  private static int savedSpeedFactor;
  /**
   * True when the top slot of the tower holds a bonus floor, which is when gameType is neither 2
   * nor 3.
   */
  private static boolean hasBonusFloor = true;
  /**
   * In mode 1, randomItem rolls the weighted table only while this is true and otherwise gives
   * kind 10. Picking up kind 10 in mode 1 sets it.
   */
  public static boolean itemsUnlocked = true;
  /**
   * Number of items records in use: 1 in modes 1 and 2, 2 in modes 3 and 4.
   */
  private static int itemSlots = 1;
  /**
   * Ms since the last reset. It is zeroed by a resting or caught ball, by a hit on a brick of a
   * type other than 0 or 2, and on a floor with nothing breakable. Past 8000 ms a kind 4 pickup
   * drops.
   */
  private static int idleTime = 0;
  public static int lives = 5;
  public static int score = 0;
  private static int previousScore = 0;
  private static int scoreTime = 0;
  /**
   * Chain of ball hits on one colour. It rises by one per repeat, up to 20, and multiplies the
   * points; a new colour resets it to 1.
   */
  private static int combo = 1;
  private static int comboColor = -1;
  /**
   * Highest floor reached in this tower in mode 3, so each new floor pays floorTimeBonus only
   * once.
   */
  private static int highestFloor = 0;
  /**
   * Clock in 250 ms ticks, clamped to 0..999. It loses one per tick while the ball is not resting
   * on the paddle, and in gameType 2 reaching 0 ends the game.
   */
  public static int timeLeft = 0;
  /**
   * Change to timeLeft gathered during the frame and applied once in play; it goes negative after
   * a lost ball in gameType 2.
   */
  private static int timeBonus = 0;
  /**
   * Clock settings per difficulty, set in state 1: a bonus per combo hit once combo reaches
   * comboThreshold in mode 3, bonuses for clearing and finishing a floor, a penalty per lost ball,
   * and a bonus per new floor.
   */
  private static int comboTimeBonus = 0;
  private static int comboThreshold = 0;
  private static int clearTimeBonus = 0;
  private static int finishTimeBonus = 0;
  private static int floorTimeBonus = 0;
  private static int lossTimePenalty = 0;
  /**
   * Number of lowest floors that the intro tour passes faster; 3 at difficulties 1 and 2, 2 at 3
   * and 4.
   */
  private static int introFloors = 0;
  public static boolean showIntro = true;
  public static boolean introDone = false;
  /**
   * Picking up one member cancels the group's other active members at once where they have not
   * started. Members already in use are marked in pendingItems instead, so the fire key stops
   * triggering them.
   */
  private static int[][] exclusiveItems = {{7, 8, 10}, {4, 5, 11, 12}};//互斥道具组
  /**
   * Indexed by item kind. In mode 2 random picks and level pools keep only enabled kinds, and the
   * idle drop needs kind 4 enabled.
   */
  public static final boolean[] ITEM_ENABLED = {true, true, false, true, true, true, true, true, true, true, true, true, true,
      false, false, true, true, true, true, true, true, true};
  /**
   * Relative drop chances per kind outside mode 2; a zero weight never drops. initTables adds them
   * up to 3330 in itemWeightTotal.
   */
  private static int[] itemWeights = {100, 100, 0, 250, 300, 300, 180, 150, 150, 150, 300, 300, 300, 0, 0, 0, 0, 200, 100, 130,
      100, 220};
  private static int itemWeightTotal;
  /**
   * Width of the side zones tested by touchesWall: 4590 + 135 + 30 = 4755.
   */
  private static final int wallReach = GameState.maxPaddleSpeed + 135 + 30;
  /**
   * Three 8-slot hit records filled by setHit: [0] squared distance from the ray start, [1],[2]
   * hit point, [3],[4] normal scaled to FIXED_ONE, [5],[6] push of -2, 0 or 2 per axis, [7] the
   * grid cell value, or 4096 for a paddle.
   */
  private static int[][] hits = new int[3][8];
  /**
   * Start offsets of findCollision's rays, two per ray. They are subtracted from the hit point
   * again to recover the ball centre at contact.
   */
  private static int[] rayOffsets = new int[6];
  /**
   * Kinds that may not fire because a group rival was picked up. A bit clears when that kind is
   * picked up again.
   */
  public static int pendingItems;
  /**
   * Screen pixel span of the playfield, extended two pixels left and one right and clipped to the
   * screen.
   */
  public static int screenLeft;
  public static int screenRight;
  /**
   * Pixel shift that centres the 180-pixel playfield horizontally.
   */
  private static int offsetX = 0;
  /**
   * Scratch for findCollision: [0],[1] the crossing with the paddle's side, [2],[3] the crossing
   * with its top or bottom.
   */
  private static int[] intersection = {-1, -1, -1, -1};
  /**
   * Copy of firePressed taken when play handles the fire key. activateItem fires projectiles only
   * while it is true, and update clears it at frame end.
   */
  private static boolean launching = false;
  /**
   * Three beams: [0] bit 31 on, bit 30 new target, bits 24-29 phase, bits 20-23 ticks before the
   * target breaks, low 16 bits the target brick; [1] x, [2] start y, [3] end y.
   */
  public static int[][] lasers = new int[3][4];
  /**
   * Ms of beam time left. It starts at 3000 on pickup and only drops while beam 0 is on, so 3000
   * means no beam has been on yet.
   */
  private static int laserTime = 0;
  /**
   * Climb speed: -6 * 360 = -2160 units per 1024 ms.
   */
  private static int missileSpeed = -6 * GameState.TILE_H;
  /**
   * Three missiles: [0] bit 31 flying, bits 16-23 phase (0 climbing, 1 hit, 2 spent), low 16 bits
   * the target; [1] x on the previous frame, [2] x, [3] y, [4] sideways speed.
   */
  public static int[][] missiles = new int[3][5];
  /**
   * Missiles loaded but not fired. After a pickup missilesFree is 0; it counts spent missiles, and
   * updateItem flips the item bit when it reaches 3.
   */
  private static int missilesReady = 0;
  private static int missilesFree = 3;
  /**
   * One bomb: bits 16-23 phase, where 1 means counting, and low 16 bits the ms left before it goes
   * off.
   */
  private static int[][] bombs = new int[1][1];
  private static int bombCount = 0;
  /**
   * One charge, shared by kinds 7 and 8: bit 31 armed, bits 24-30 phase, bits 16-22 uses left, low
   * 16 bits the brick it struck.
   */
  private static int[][] charges = new int[1][1];
  /**
   * Charges still to spend before the kind 7 or 8 bit flips off, and charges waiting to arm at the
   * next ball contact.
   */
  private static int chargesLeft = 0;
  private static int chargesReady = 0;
  /**
   * 3 * 270 / 2 = 405 units, one and a half tiles.
   */
  private static int orbitRadius = 3 * GameState.TILE_W / 2;
  /**
   * Orbiter: [0] bit 31 on and bits 16-23 phase, [1],[2] position, [3],[4] centre after release,
   * [5] angle in 1/256 turns.
   */
  public static int[][] orbiters = new int[1][6];
  /**
   * Ms an orbiter circles its release point before it bursts; only instance 0 counts it down.
   */
  private static int orbiterTime;
  /**
   * Rocket launch speed: -5 * 360 = -1800 units per 1024 ms.
   */
  private static int rocketSpeed = -5 * GameState.TILE_H;
  /**
   * Rocket: [0] bit 31 on, bits 16-23 phase (0 aiming, 1 flying, 2 hit, 3 done), low 16 bits the
   * target; [1] x, [2] y on the previous frame, [3] y, [4] vertical speed, [5] ms of flight left.
   */
  public static int[][] rockets = new int[1][6];
  private static int rocketCount;
  /**
   * Ms left for kinds 9, 10, 15/16, 17/18 and 20. updateItem counts the attract, pierce,
   * multiplier and reverse times down.
   */
  private static int attractTime = 0;
  private static int pierceTime = 0;
  private static boolean catchActive = false;
  private static int multiplierTime = 0;
  private static int scoreMultiplier = 1;
  private static int resizeTime = 0;
  private static int reverseTime = 0;
  public static int gridWidth = 1;
  public static int gridHeight = 1;
  private static int spareValue = 0;
  /**
   * Rows shared by neighbouring floors. Floor f's top lies at f * (4 - 17) * 360 = -4680 f, so
   * floors stack upward and overlap by four rows.
   */
  public static int floorOverlap = 4;
  /**
   * Floor records: [0] type (0 normal, 1 snake, 2 moving block, 3 secret), [1] brick count, [2]
   * breakable bricks left, [3] bounds as bytes left, top, width, height, [4] world y of the top,
   * [7] index of the first brick in bricks.
   */
  public static int[][] floors = new int[12][8];
  /**
   * Cell values per column and row: 0 empty; values above 4 are brick parts written by buildGrid,
   * 5 a single cell, 6/7 the halves of a wide brick, 8-11 the quarters of a 2x2 brick. cellAt
   * returns 1-4 beyond the edges. Null until initGrid.
   */
  private static int[][] grid = null;
  public static int[] bricks = new int[1000];// up to five generated floors and the top one; the last 20 are LayoutGenerator's floor 11
  /**
   * Number of playable floors. Index floorCount holds the secret floor.
   */
  public static int floorCount;
  /**
   * Breakable bricks left on the current floor, kept in step with floors[currentFloor][2].
   */
  private static int bricksLeft;
  public static int currentFloor;
  /**
   * Pending floor move: 1 up, 2 down, 3 back from the secret floor, 4 into it, 0 none. After
   * changeFloor it stays set until the following play state's time ends.
   */
  public static int transition = 0;
  /**
   * With two paddles the top and bottom edges lead to other floors; with one, the top is a wall
   * and the bottom loses the ball.
   */
  public static int paddleCount = 1;
  /**
   * Type of the current floor, except that mode 2 levels from 60 on count as snake floors.
   */
  public static int floorType = 0;
  public static boolean hasPaddleBrick;
  public static boolean hasWarpBrick;
  /**
   * Indices in bricks of this floor's type 1 and type 6 bricks, or -1 when there is none.
   */
  public static int paddleBrickIndex;
  public static int warpBrickIndex;
  /**
   * Floor that transition 3 returns to when leaving the secret floor.
   */
  private static int savedFloor;
  /**
   * Three path shapes, each entry packed as x << 16 | y: entry 0 the origin, entry 1 the random
   * range added to it, the rest waypoint offsets from the chosen base.
   */
  private static final int[][] snakePatterns = {{65537, 786434, 0, 196608, 393216, 393218, 196610, 196612, 393220, 393222,
      196614, 196616, 393224},
      {65537, 458755, 0, 196608, 720896, 720902, 327686, 327682, 589826, 589828, 458756, 458754},
      {65537, 327683, 3, 196611, 196608, 327680, 327686, 458758, 458752, 589824, 589830, 720902, 720899, 917507}};
  /**
   * Bit 31 set, bits 23-30 the brick index, bits 15-22 the next node, low 15 bits the position:
   * link in bits 13-14 (1 tail, 2 body, 0 head), direction in 10-12, y in 5-9, x in 0-4. Both
   * coordinates carry a snakeStep offset.
   */
  private static int[] snake = new int[20];//蛇形关卡的节点
  /**
   * Target points for the head, packed by packPoint in the same offset coordinates.
   */
  private static int[] waypoints = new int[20];
  private static int waypointIndex;
  private static int waypointCount;
  private static int pathMode;
  /**
   * Snake timers in ticks: moveTimer until the next step, hitDelay a pause after a head-type brick
   * is hit, speedupTimer until moveInterval drops from 2 to 1.
   */
  private static int moveTimer;
  private static int hitDelay;
  private static int speedupTimer;
  private static int moveInterval;
  private static int snakeLength;
  /**
   * Segments removed so far. Nodes at or below this index are hidden, so every hit shortens the
   * snake from the tail.
   */
  private static int segmentsHit;
  private static int snakeShape;
  /**
   * Grid cells per snake step. Node coordinates carry this offset so nodes can sit just off the
   * grid.
   */
  private static int snakeStep;
  /**
   * Path settings: percent chances of a stored pattern and of a chase path, and the depth, margin
   * and row range that chase paths use.
   */
  private static int patternChance;
  private static int chaseChance;
  private static int chaseDepth;
  private static int chaseMargin;
  private static int chaseRowMin;
  private static int chaseRowMax;
  /**
   * Ticks between block steps: 3 at first, 1 once shiftDelay runs out.
   */
  private static int shiftInterval = 0;//移动砖块关卡
  private static int shiftTimer = 0;
  /**
   * 0 right, 1 left, 3 up.
   */
  private static int shiftDirection = 0;
  /**
   * Bricks in the moving block, which start at index 0 of bricks.
   */
  private static int blockSize = 0;
  private static int shiftDelay = 0;
  /**
   * Grid cell of the block's top-left corner; blockWidth and blockHeight give its extent.
   */
  private static int blockX = 0;
  private static int blockY = 0;
  private static int spareX = 0;
  private static int spareY = 0;
  /**
   * Rows the block keeps clear above the bottom edge before it turns back upward.
   */
  private static int bottomMargin = 4;
  private static int blockWidth = 0;
  private static int blockHeight = 0;
  public static int shiftCount = 0;
  /**
   * Kinds a level allows in mode 2, read by readFloor or filled by loadLevel from ITEM_ENABLED.
   */
  private static int[] itemPool = new int[23];
  private static int itemPoolSize;
  private static boolean spareFlag = false;
  private static boolean ballLaunched = false;

  /**
   * Total destroyed bricks of the four counted kinds, as tallied by hitBrick.
   */
  public static final int getExperience()
  {
    return normalBricks + hardBricks + strongBricks + metalBricks;
  }

  /**
   * Zeroes the statistic counters; score, lives and play state are left alone.
   */
  public static final void resetStats()
  {
    itemsCollected = 0;
    normalBricks = 0;
    hardBricks = 0;
    strongBricks = 0;
    metalBricks = 0;
    ballsLost = 0;
    bonusStagesCleared = 0;
    bombsDetonated = 0;
    secretsFound = 0;
    secretStagesCleared = 0;
    bonusEntered = 0;
    levelsCleared = 0;
    gamesPlayed = 0;
    extraLivesCollected = 0;
  }

  /**
   * Returns the end flags, camera, tick, state and combo to their starting values and clears the
   * key flags.
   */
  public static final void resetRound(int width, int height)
  {
    gameOver = false;
    completed = false;
    cameraX = 0;
    cameraY = 0;
    scrollStart = 0;
    targetCameraY = 0;
    scrollMode = 0;
    tickTimer = 0;
    state = 1;
    combo = 1;
    comboColor = -1;
    clearKeys();
  }

  /**
   * Puts play back to state 1 and zeroes score and clock. Lives become 6 in mode 2 and 5
   * otherwise, but in mode 2 with mode 2 unlocked the current count stays.
   */
  public static void resetLevel()
  {
    state = 1;
    if (!GameMain.mode2Unlocked || DCWall.gameMode != 2) {
      lives = DCWall.gameMode == 2 ? 6 : 5;
    }
    score = 0;
    previousScore = 0;
    timeLeft = 0;
  }

  /**
   * Fixes the grid at 20 by 17 cells and allocates it, then centres the playfield: 20 * 270 / 30 =
   * 180 pixels, so offsetX = (screen width - 180) / 2. Must run before enterFloor or buildGrid.
   */
  public static void initGrid()
  {
    gridWidth = 20;
    gridHeight = 17;
    grid = new int[gridWidth][gridHeight];
    int left = toScreenX(0);
    int right = toScreenX(gridWidth * TILE_W);
    offsetX = (AppResources.getWidth() - (right - left)) / 2;
    screenLeft = Math.max(left + offsetX - 2, 0);
    screenRight = Math.min(right + offsetX + 1, AppResources.getWidth());
  }

  /**
   * Adds points with the total capped at 999999999, records the previous score and restarts
   * scoreTime; event 82 tells the renderer.
   */
  public static final void addScore(int points)
  {
    previousScore = score;
    scoreTime = 0;
    score = Math.min(score + points, 999999999);
    queueEvent(82, 0, 0);
  }

  /**
   * Runs one frame of delta ms. It handles the trial limit, the idle drop, the tick and the
   * camera, dispatches on state, then animates bricks, flushes events, updates the renderer and
   * clears the one-frame fire flags. States 1 and 2 also fall through to the tower builder after
   * the switch.
   */
  public static final void update(int delta)
  {
    // Once mode 1 is locked and bestDistance is 2, it prints a message, opens screen 4 and shows
    // the purchase prompt; mode1Paused keeps this to once.
    if (!GameMain.mode1Unlocked && DCWall.bestDistance == 2 && !GameMain.mode1Paused) {
      System.out.println("\u9769\u547d\u6a21\u5f0f\u8bd5\u73a9\u7ed3\u675f\uff01  ");
      DCWall.openScreen(4);
      GameMain.mode1Paused = true;
      GameMain.stage = 1;
      GameMain.showPurchasePrompt(1);
    }
    scoreTime += delta;
    idleTime += delta;
    // A floor with no breakable bricks left holds the idle drop off.
    if (floors[currentFloor][2] == 0) {
      idleTime = 0;
    }
    // Idle drop: after 8000 ms a kind 4 pickup falls from column 10, one row below the floor top.
    if (idleTime > 8000 && ITEM_ENABLED[4]) {
      idleTime = 0;
      spawnItem(cellPosition(currentFloor, gridWidth / 2, true), cellPosition(currentFloor, 1, false), true);
    }
    // Subtracting 250 keeps the remainder: 200 carried plus a 300 ms frame gives a tick and leaves
    // 250, so the next frame ticks as well.
    if ((tickTimer += delta) >= 250) {
      tickTimer -= 250;
      tick = true;
    } else {
      tick = false;
    }
    // Easing: each frame the camera covers delta / (time left) of the remaining distance. Going
    // from 0 to -4680 over 1000 ms, a first 100 ms frame leaves 900 ms and moves -4680 * 100 / 900
    // = -520.
    scrollElapsed = Math.min(scrollElapsed + delta, scrollDuration);
    switch (scrollMode) {
      case 1:
        // Once elapsed equals the duration, a zero duration included, control falls into case 2
        // and snaps, so the division never sees zero.
        if (scrollElapsed != scrollDuration) {
          cameraX += (0 - cameraX) * delta / (scrollDuration - scrollElapsed);
          cameraY += (targetCameraY - cameraY) * delta / (scrollDuration - scrollElapsed);
          break;
        }
      case 2:
        cameraX = 0;
        cameraY = targetCameraY;
        scrollMode = 0;
        break;
      default:
        break;
    }
    stateStarted = stateTime == 0;
    stateTime = Math.min(stateTime + delta, stateDuration);
    // Event 40 carries the new state and its duration once per change.
    if (state != lastState) {
      queueEvent(40, state, stateDuration);
    }
    lastState = state;
    // States 1 and 2 leave this switch with a plain break and go on to build a tower below; every
    // other state ends with break stateSwitch and skips that.
    stateSwitch: {
      switch (state) {
        case 1:
          {
            // New game: item slots follow the mode, then ball speed, projectiles, timers and
            // objects are reset before the tower is built below.
            switch (DCWall.gameMode) {
              case 1:
                itemSlots = 1;
                break;
              case 2:
                itemSlots = 1;
                break;
              case 3:
                itemSlots = 2;
                break;
              case 4:
                itemSlots = 2;
                break;
              default:
                break;
            }
            // Base speed per mode and difficulty. Mode 1 at difficulty 2 gives 13, so ballSpeed =
            // 13 * 270 * 85 / 100 = 2983; in mode 2 it rises by one every five levels.
            int speed = 0;
            if (DCWall.gameMode == 2) {
              speed = 13 + DCWall.currentLevel / 5;
            } else {
              switch (DCWall.gameMode) {
                case 1:
                  if (DCWall.difficulty == 1) {
                    speed = 12;
                    break;
                  }
                  if (DCWall.difficulty == 2) {
                    speed = 13;
                    break;
                  }
                  if (DCWall.difficulty == 3) {
                    speed = 14;
                    break;
                  }
                  speed = 15;
                  break;
                case 3:
                  if (DCWall.difficulty == 1) {
                    speed = 13;
                    break;
                  }
                  if (DCWall.difficulty == 2) {
                    speed = 14;
                    break;
                  }
                  if (DCWall.difficulty != 3) {
                    speed = 15;
                    break;
                  }
                  speed = 15;
                  break;
                case 4:
                  if (DCWall.difficulty == 1) {
                    speed = 13;
                    break;
                  }
                  if (DCWall.difficulty == 2) {
                    speed = 14;
                    break;
                  }
                  speed = 15;
                  break;
                default:
                  break;
              }
            }
            ballSpeed = speed * FIXED_ONE * 85 / 100;
            laserTime = 0;
            // Every projectile record and counter is cleared so nothing from the previous game
            // carries over.
            for (int n = 0; n < 3; n++) {
              lasers[n][0] = 0;
              lasers[n][1] = 0;
              lasers[n][2] = 0;
              lasers[n][3] = 0;
            }
            for (int n = 0; n < 3; n++) {
              missiles[n][0] = 0;
              missiles[n][1] = 0;
              missiles[n][2] = 0;
              missiles[n][3] = 0;
              missiles[n][4] = 0;
            }
            missilesReady = 0;
            missilesFree = 3;
            for (int n = 0; n < 1; n++) {
              orbiters[0][0] = 0;
              orbiters[0][1] = 0;
              orbiters[0][2] = 0;
              orbiters[0][3] = 0;
              orbiters[0][4] = 0;
              orbiters[0][5] = 0;
            }
            orbiterTime = 0;
            for (int n = 0; n < 1; n++) {
              rockets[0][0] = 0;
              rockets[0][1] = 0;
              rockets[0][2] = 0;
              rockets[0][3] = 0;
              rockets[0][4] = 0;
              rockets[0][5] = 0;
              rocketCount = 0;
            }
            attractTime = 0;
            catchActive = false;
            resizeTime = 0;
            scoreMultiplier = 1;
            // Floor 0 objects with the paddle item flags emptied and both pickup slots cleared.
            resetObjects(0, false, true);
            if (DCWall.gameMode != 2) {
              LayoutGenerator.resetScore();
            }
            nextState = 4;
            nextDuration = 0;
            transition = 0;
            // Clock settings in 250 ms ticks: 360 at difficulty 1 is 90 seconds.
            switch (DCWall.difficulty) {
              case 1:
                timeLeft = 360;
                comboTimeBonus = 4;
                comboThreshold = 5;
                clearTimeBonus = 60;
                finishTimeBonus = 120;
                lossTimePenalty = 60;
                floorTimeBonus = 40;
                break;
              case 2:
                timeLeft = 480;
                comboTimeBonus = 4;
                comboThreshold = 5;
                clearTimeBonus = 60;
                finishTimeBonus = 120;
                lossTimePenalty = 60;
                floorTimeBonus = 40;
                break;
              case 3:
                timeLeft = 560;
                comboTimeBonus = 4;
                comboThreshold = 5;
                clearTimeBonus = 60;
                finishTimeBonus = 140;
                lossTimePenalty = 80;
                floorTimeBonus = 40;
                break;
              case 4:
                timeLeft = 600;
                comboTimeBonus = 4;
                comboThreshold = 5;
                clearTimeBonus = 60;
                finishTimeBonus = 140;
                lossTimePenalty = 80;
                floorTimeBonus = 40;
                break;
              default:
                break;
            }
            break;
          }
        // State 2 builds the next tower without state 1's resets, so score, lives, clock and items
        // carry over.
        case 2:
          break;
        // Start of play on a floor: keys cleared, speed factor back to 8, floor entered, and
        // objects reset with their item flags kept, then straight into play.
        case 3:
          checkAchievement(4);
          checkAchievement(16);
          checkAchievement(19);
          clearKeys();
          speedFactor = 8;
          transition = 0;
          enterFloor(currentFloor);
          resetObjects(currentFloor, true, false);
          state = 4;
          stateDuration = 0;
          hitDelay = 0;
          queueEvent(31, 0, 0);
          // resetObjects has just set paddle 1 inactive, so if enterFloor granted two paddles it
          // is created again here.
          if (paddleCount == 2) {
            spawnSecondPaddle();
            queueEvent(74, 0, 0);
          }
          // Event 80 with these arguments is queued once while showIntro holds, outside mode 2.
          if (showIntro && DCWall.gameMode != 2) {
            queueEvent(80, 1000, 3);
            showIntro = false;
          }
          System.gc();
          DCWall.markFrameStart();
          break stateSwitch;
        case 4:
          {
            // 发射键：启动或取消已装备的道具
            if (balls[0][1] != 18 && balls[0][1] != 17 && (firePressed || fireReleased)) {
              // Walks paddle 0's active item bits from low to high. On a press each unblocked
              // instance goes to activateItem.
              launching = firePressed;
              ballLaunched = true;
              for (int p = 0; p < 1; p++) {
                int item = 0;
                int mask = paddles[0][2];
                while (item < 32) {
                  if ((mask & 1) == 1) {
                    int count = itemInstances(item);
                    for (int inst = 0; inst < count; inst++) {
                      if (launching && (pendingItems & 1 << item) == 0) {
                        queueEvent(60, item, inst);
                        // Kinds 17 and 18 resize only at pickup. A false return means something
                        // was launched, so the remaining instances wait for the next press.
                        if (item != 17 && item != 18 && !activateItem(item, inst)) {
                          break;
                        }
                      } else {
                        // On release, or for a blocked kind, the bomb loses its phase, so it goes
                        // off only if the key stays down through its 300 ms fuse.
                        switch (item) {
                          case 6:
                            bombs[inst][0] = bombs[inst][0] & ~0xff0000;
                            break;
                          default:
                            break;
                        }
                      }
                    }
                  }
                  item++;
                  mask >>= 1;
                }
              }
            }
            // 拾取道具
            for (int slot = 0; slot < itemSlots; slot++) {
              // Pickup boxes are centred on their position and paddle boxes anchored at the
              // top-left; either active paddle can collect.
              if (items[slot][1] == 1
                  && (overlaps(paddles[0], items[slot], false, true) || paddles[1][1] == 1 && overlaps(paddles[1], items[slot], false, true))) {
                boolean randomPick = false;
                // Kind 21 becomes another random kind here. Event 10 below reports the resolved
                // kind, while the tracking id still reports 21.
                if (items[slot][2] == 21) {
                  items[slot][2] = randomItem(false);
                  randomPick = true;
                }
                int kind;
                int count = itemInstances(kind = items[slot][2]);
                // Group rivals: one that has not started is switched off and its bit cleared,
                // while one already in use is marked pending so it runs out but cannot be fired
                // again.
                for (int group = 0; group < exclusiveItems.length; group++) {
                  for (int member = 0; member < exclusiveItems[group].length; member++) {
                    if (kind == exclusiveItems[group][member]) {
                      for (int other = 0; other < exclusiveItems[group].length; other++) {
                        if (other != member && (paddles[0][2] & 1 << exclusiveItems[group][other]) != 0) {
                          int otherItem = exclusiveItems[group][other];
                          boolean cancelled = false;
                          switch (otherItem) {
                            case 4:
                              // laserTime still 3000 means no beam has been on yet, so the lasers
                              // can be switched off.
                              if (laserTime == 3000) {
                                for (int n = 0; n < 3; n++) {
                                  lasers[n][0] &= 0x7fffffff;
                                  cancelled = true;
                                }
                              }
                              break;
                            case 7:
                            case 8:
                              for (int n = 0; n < 1; n++) {
                                charges[0][0] &= 0x7fffffff;
                                queueEvent(61, otherItem, 0);
                              }
                            case 10:
                              pierceTime = 0;
                              queueEvent(61, otherItem, 0);
                              cancelled = true;
                              break;
                            case 11:
                              for (int n = 0; n < 1; n++) {
                                // Only a rocket still aiming (phase 0) is withdrawn.
                                if ((rockets[0][0] >> 16 & 0xff) == 0) {
                                  rockets[0][0] &= 0x7fffffff;
                                  cancelled = true;
                                }
                              }
                              break;
                            case 12:
                              for (int n = 0; n < 1; n++) {
                                if ((orbiters[0][0] >> 16 & 0xff) == 0) {
                                  orbiters[0][0] = 0;
                                  queueEvent(61, otherItem, 0);
                                }
                              }
                              break;
                            default:
                              break;
                          }
                          if (!cancelled) {
                            pendingItems |= 1 << otherItem;
                          }
                          if (cancelled) {
                            paddles[0][2] &= ~(1 << exclusiveItems[group][other]);
                          }
                        }
                      }
                    }
                  }
                }
                // Whether the kind was already active decides below between refreshing its state
                // and starting it fresh.
                boolean alreadyActive = (paddles[0][2] & 1 << kind) != 0;
                switch (kind) {
                  case 3:
                    catchActive = true;
                    break;
                  case 4:
                    laserTime = 3000;
                    if (!alreadyActive) {
                      for (int n = 0; n < 3; n++) {
                        lasers[n][0] = 0;
                        lasers[n][1] = 0;
                        lasers[n][2] = 0;
                        lasers[n][3] = 0;
                      }
                    }
                    break;
                  case 5:
                    // Reload: missiles still flying keep their slot and are not counted as spent,
                    // and the rest are cleared and loaded. All three slots pass through one
                    // branch, so missilesFree always ends at 0.
                    missilesReady = 0;
                    missilesFree = 3;
                    for (int n = 0; n < 3; n++) {
                      int flying = missiles[n][0] >> 31 & 1;
                      if (alreadyActive && flying != 0) {
                        if (flying == 1) {
                          missilesFree--;
                        }
                      } else {
                        missilesReady++;
                        missilesFree--;
                        missiles[n][0] = 0;
                        missiles[n][1] = 0;
                        missiles[n][2] = 0;
                        missiles[n][3] = 0;
                        missiles[n][4] = 0;
                      }
                    }
                    break;
                  case 6:
                    // At most one bomb is held; a second pickup adds nothing.
                    if (bombCount < 1) {
                      bombs[bombCount++][0] = 0;
                    }
                    break;
                  case 7:
                    if (!alreadyActive) {
                      for (int n = 0; n < 1; n++) {
                        charges[0][0] = 0;
                      }
                      chargesReady = 0;
                      chargesLeft = 0;
                    }
                    break;
                  case 8:
                    // Kind 8 starts armed in phase 1 with 3 uses, so the next brick the ball
                    // strikes triggers it.
                    for (int n = 0; n < 1; n++) {
                      charges[0][0] = 0;
                      charges[0][0] |= 0x80000000;
                      charges[0][0] |= 0x1000000;
                      charges[0][0] |= 0x30000;
                    }
                    chargesReady = 0;
                    chargesLeft = 0;
                    break;
                  case 9:
                    attractTime = 10000;
                    break;
                  case 10:
                    pierceTime = 5000;
                    break;
                  case 11:
                    if (!alreadyActive) {
                      for (int n = 0; n < 1; n++) {
                        // Integer.MIN_VALUE is bit 31 alone: on, phase 0 (aiming), no target; 2200
                        // ms of flight follow a launch.
                        rockets[0][0] = Integer.MIN_VALUE;
                        rockets[0][1] = 0;
                        rockets[0][2] = 0;
                        rockets[0][3] = 0;
                        rockets[0][4] = 0;
                        rockets[0][5] = 2200;
                        rocketCount = 1;
                      }
                    }
                    break;
                  case 12:
                    if (!alreadyActive) {
                      for (int n = 0; n < 1; n++) {
                        // The orbiter circles the ball until fired; orbiterTime covers the 2000 ms
                        // after release.
                        orbiters[0][0] = Integer.MIN_VALUE;
                        orbiters[0][1] = balls[0][4];
                        orbiters[0][2] = balls[0][5];
                        orbiters[0][3] = 0;
                        orbiters[0][4] = 0;
                        orbiters[0][5] = 0;
                      }
                      orbiterTime = 2000;
                    }
                    break;
                  case 15:
                    scoreMultiplier = 2;
                    multiplierTime = 10000;
                    break;
                  case 16:
                    scoreMultiplier = 4;
                    multiplierTime = 10000;
                    break;
                  case 17:
                    resizeTime = 10000;
                    break;
                  case 18:
                    resizeTime = 10000;
                    break;
                  case 19:
                    lives++;
                    extraLivesCollected++;
                    checkAchievement(7);
                    queueEvent(82, 0, 0);
                    break;
                  case 20:
                    reverseTime = 10000;
                    break;
                  default:
                    break;
                }
                // Speed pickups set the factor here. Kind 10 in mode 1 also opens the weighted
                // item table.
                switch (kind) {
                  case 0:
                    speedFactor = 6;
                    break;
                  case 1:
                    speedFactor = 10;
                    break;
                  case 10:
                    if (DCWall.gameMode == 1) {
                      itemsUnlocked = true;
                    }
                    break;
                  default:
                    break;
                }
                // A speed pickup not yet active scales the ball's current velocity by factor / 8,
                // for example 2000 * 6 >> 3 = 1500. Other kinds, and repeats, go through
                // activateItem for each instance.
                if (kind != 0 && kind != 1 || alreadyActive) {
                  for (int inst = 0; inst < count; inst++) {
                    activateItem(kind, inst);
                  }
                } else {
                  for (int b = 0; b < 1; b++) {
                    balls[b][6] = speedFactor * balls[b][6] >> 3;
                    balls[b][7] = speedFactor * balls[b][7] >> 3;
                  }
                }
                // Only now is the kind's bit set and its pending block lifted, so the group checks
                // above saw the previous mask.
                paddles[0][2] |= 1 << kind;
                pendingItems &= ~(1 << kind);
                // Event 10 carries the kind above its low byte; queueEvent stores it in three
                // words with the pickup's position.
                queueEvent(0xa | items[slot][2] << 8, items[slot][4], items[slot][5]);
                itemsCollected++;
                items[slot][1] = 0;
                int eventId = 0;
                if (randomPick) {
                  kind = 21;
                }
                // Id passed to DCWall.trackEvent; kinds not listed send 0.
                switch (kind) {
                  case 0:
                    eventId = 8;
                    break;
                  case 1:
                    eventId = 9;
                    break;
                  case 3:
                    eventId = 14;
                    break;
                  case 4:
                    eventId = 3;
                    break;
                  case 5:
                    eventId = 7;
                    break;
                  case 6:
                    eventId = 4;
                    break;
                  case 7:
                    eventId = 6;
                    break;
                  case 8:
                    eventId = 10;
                    break;
                  case 9:
                    eventId = 17;
                    break;
                  case 10:
                    eventId = 5;
                    break;
                  case 11:
                    eventId = 11;
                    break;
                  case 12:
                    eventId = 18;
                    break;
                  case 15:
                    eventId = 21;
                    break;
                  case 16:
                    eventId = 22;
                    break;
                  case 17:
                    eventId = 23;
                    break;
                  case 18:
                    eventId = 24;
                    break;
                  case 19:
                    eventId = 26;
                    break;
                  case 20:
                    eventId = 27;
                    break;
                  case 21:
                    eventId = 28;
                    break;
                  default:
                    break;
                }
                DCWall.trackEvent(eventId);
              }
            }
            // 球与挡板
            for (int b = 0; b < 1; b++) {
              if (balls[b][1] != 0) {
                for (int p = 0; p < 2; p++) {
                  // A caught ball (17) skips paddle tests. A hit fills the ball's [16]-[23] for
                  // moveObject to apply this frame.
                  if (paddles[p][1] != 0 && balls[b][1] != 17 && findCollision(balls[b], paddles[p], delta, false)) {
                    queueEvent(12, b, p);
                  }
                }
              }
            }
            // 球与砖块、边界
            for (int b = 0; b < 1; b++) {
              // keepNearest lets this test replace a paddle hit found above only when it is
              // closer.
              if (balls[0][1] != 0 && balls[0][1] != 17 && findCollision(balls[0], null, delta, true)) {
                boolean lost = false;
                int cell;
                // Cell 3 means the ball left through the top of the grid and 4 through the bottom;
                // values above 4 are brick parts.
                int type = cellType(cell = balls[0][23]);
                int brick = cellBrick(cell);
                // With two paddles the top and bottom are floor exits. The bottom of floor 0 loses
                // the ball, the top of the last floor finishes gameType 2 and 3, and otherwise the
                // ball passes to the floor above or below.
                if (paddleCount == 2) {
                  if (type == 3 || type == 4) {
                    if (currentFloor == 0 && type == 4 || currentFloor >= floorCount - 1 && type == 3) {
                      if (currentFloor == 0 && type == 4) {
                        lost = true;
                      } else if ((gameType == 3 || gameType == 2) && currentFloor == floorCount - 1) {
                        state = 11;
                        stateDuration = 2500;
                        stateTime = 0;
                        nextState = 8;
                        nextDuration = 0;
                        // Finishing in gameType 2 earns finishTimeBonus; event 83 reports it at
                        // the end of the 2500 ms wait.
                        if (gameType == 2) {
                          timeBonus += finishTimeBonus;
                          queueEvent(87, stateDuration / 2, 0);
                          queueEvent(83, stateDuration, timeBonus);
                        }
                      }
                    } else {
                      // Clearing the pending hit lets the ball carry on through the edge while the
                      // floor changes instead of bouncing.
                      balls[0][16] = -1;
                      transition = type == 3 ? 1 : 2;
                      state = 5;
                      stateDuration = 1000;
                      stateTime = 0;
                    }
                  }
                } else if (paddleCount == 1 && type == 4) {
                  lost = true;
                }
                if (lost) {
                  ballsLost++;
                  combo = 1;
                  comboColor = -1;
                  // A lost ball on the secret floor costs nothing; transition 3 sends play back to
                  // the saved floor after 250 ms.
                  if (floorType != 3) {
                    // gameType 2 pays with clock time. The game ends when the clock would reach 0;
                    // otherwise a 1000 ms life-lost state follows.
                    if (gameType != 0 && gameType != 1 && gameType != 3) {
                      if (gameType == 2) {
                        timeBonus -= lossTimePenalty;
                        if (Math.max(0, timeLeft + timeBonus) == 0) {
                          state = 9;
                          scrollDuration = 550;
                          stateDuration = 550;
                          scrollElapsed = 0;
                          stateTime = 0;
                        } else {
                          state = 7;
                          stateDuration = 1000;
                          stateTime = 0;
                        }
                        queueEvent(85, stateDuration, lossTimePenalty);
                      }
                    } else {
                      if (--lives == 0) {
                        if (DCWall.gameMode == 2) {
                          GameMain.mode2Unlocked = false;
                          if (false == false) {
                            DCWall.openScreen(4);
                            GameMain.isPausedFlag = true;
                            GameMain.stage = 1;
                            GameMain.showPurchasePrompt(2);
                            GameMain.muted = true;
                            GameMain.saveRegistration();
                            continue;
                          }
                        }
                        state = 9;
                        scrollDuration = 550;
                        stateDuration = 550;
                        scrollElapsed = 0;
                        stateTime = 0;
                      } else {
                        // With mode 3 unlocked, mode 2 resets to 3 lives after a loss that leaves
                        // any.
                        if (GameMain.mode3Unlocked && DCWall.gameMode == 2) {
                          lives = 3;
                        }
                        state = 7;
                        stateDuration = 1000;
                        stateTime = 0;
                      }
                      if (!GameMain.mode3Unlocked && DCWall.gameMode == 2) {
                        DCWall.startLives--;
                      }
                      DCWall.saveGame();
                    }
                    // Lives and score are written back to DCWall for the current mode.
                    if (DCWall.gameMode == 1) {
                      DCWall.currentLives = lives;
                      DCWall.savedScore = score;
                    } else if (DCWall.gameMode == 2) {
                      DCWall.startLives = lives;
                      DCWall.savedLevelScore = score;
                    }
                    // The second paddle and the ball leave play until the floor restarts.
                    for (int p = 1; p < 2; p++) {
                      paddles[p][1] = 0;
                    }
                    for (int n = 0; n < 1; n++) {
                      balls[n][1] = 0;
                    }
                    queueEvent(33, 0, 0);
                    // On normal floors outside mode 2 the loss is reported to LayoutGenerator.
                    if (DCWall.gameMode != 2 && floorType == 0) {
                      LayoutGenerator.countSample();
                    }
                  } else {
                    transition = 3;
                    state = 5;
                    stateDuration = 250;
                    stateTime = 0;
                  }
                } else if (type > 4) {
                  int active = paddles[0][2];
                  int charge;
                  int chargePhase = (charge = charges[0][0]) >> 24 & 0x7f;
                  boolean charged = (charge >> 31 & 1) != 0;
                  int hitType = brickType(bricks[brick]);
                  int anim = brickAnim(bricks[brick]);
                  // hitBrick is skipped while a kind 8 charge is armed in phase 1 and the brick is
                  // not type 1 or 6 and not burning; onBallHit then moves the charge on, and the
                  // charge does the damage.
                  if ((active & 0x100) == 0 || !charged || chargePhase != 1 || hitType == 1 || hitType == 6 || anim == 3
                      || anim == 4) {
                    if (anim != 3 && anim != 4) {
                      hitBrick(type, brick, 0, false);
                      queueEvent(14, 0, brick);
                    } else {
                      int first = floors[currentFloor][7];
                      int total = floors[currentFloor][1];
                      for (int n = first; n < total + first; n++) {
                        int value;
                        if (isAlive(value = bricks[n]) && brickAnim(value) == 4) {
                          hitBrick(5, n, 5, true);
                        }
                      }
                    }
                  }
                } else {
                  // Edge hits that change nothing queue event 16 with the cell type.
                  queueEvent(16, 0, type);
                }
              }
            }
            // Objects move only after all collisions are known; moveObject applies each stored hit
            // once and clears [16].
            for (int p = 0; p < 2; p++) {
              moveObject(paddles[p], p, delta);
            }
            for (int b = 0; b < 1; b++) {
              moveObject(balls[0], 0, delta);
            }
            for (int slot = 0; slot < itemSlots; slot++) {
              moveObject(items[slot], slot, delta);
            }
            // A ball lost or a game ended earlier this frame skips all item processing.
            if (state != 9 && state != 7) {
              // 道具飞行与命中
              for (int p = 0; p < 1; p++) {
                int item = 0;
                int mask = paddles[p][2];
                while (item < 32) {
                  if ((mask & 1) == 1) {
                    int count = itemInstances(item);
                    for (int inst = 0; inst < count; inst++) {
                      boolean hit = false;
                      switch (item) {
                        case 4:
                          {
                            int laser;
                            if (((laser = lasers[inst][0]) >> 31 & 1) == 1) {
                              // inst / 3 is 0 for all three beams, so they all come from paddle 0,
                              // at a quarter, a half and three quarters of its width: left + 255,
                              // 510 and 765 for width 1020.
                              int side = inst / 3;
                              int offset = inst * paddles[side][14] / 4;
                              lasers[inst][1] = paddles[side][4] + paddles[side][14] / 4 + offset;
                              lasers[inst][2] = paddles[side][5] + (side == 0 ? -1 : paddles[side][15] + 1);
                              int[] target;
                              int index;
                              int base;
                              int reach;
                              // With one paddle the beam reaches one unit below the floor top.
                              // With two it stops just under the upper paddle, 720 + its height +
                              // 1 units below the top.
                              if (paddleCount == 1) {
                                target = lasers[inst];
                                index = 3;
                                base = floors[currentFloor][4];
                                reach = 1;
                              } else {
                                target = lasers[inst];
                                index = 3;
                                base = floors[currentFloor][4];
                                reach = side == 0 ? (TILE_H << 1) + paddles[side][15] + 1
                                    : (gridHeight - 2) * TILE_H - 1;
                              }
                              target[index] = base + reach;
                              // A beam that finds no brick while burning one (phase 1) moves to
                              // phase 2, which updateItem turns into event 62.
                              if (!(hit = traceRay(hits[0], lasers[inst][1], lasers[inst][2], lasers[inst][1],
                                  lasers[inst][3], false)) && (laser >> 24 & 0x3f) == 1) {
                                laser = laser & 0xc0ffffff | 0x2000000;
                              }
                            }
                            lasers[inst][0] = laser;
                            break;
                          }
                        case 5:
                          // Sweeps the missile's sideways movement this frame in tile steps along
                          // its current row. Anything above type 2, meaning a top or bottom edge
                          // or a brick, stops it and records the brick, or 0xffff for an edge.
                          if ((missiles[inst][0] >> 31 & 1) == 1 && (missiles[inst][0] >> 16 & 0xff) != 2) {
                            int from = missiles[inst][1];
                            int to = missiles[inst][2];
                            int step = TILE_W;
                            int dir = to > from ? 1 : -1;
                            int x = from;
                            while (true) {
                              int cell;
                              int type;
                              if ((type = cellType(cell = cellAt(x / TILE_W, (missiles[inst][3] - floors[currentFloor][4]) / TILE_H))) > 2) {
                                int updated = (missiles[inst][0] & ~0xff0000 | 0x10000) & ~0xffff;
                                int targetBrick = type < 5 ? -1 : cellBrick(cell);
                                missiles[inst][0] = updated | targetBrick & 0xffff;
                                hit = true;
                              } else {
                                int next = x + dir * step;
                                if ((x = dir == 1 ? Math.min(next, to) : Math.max(next, to)) != to) {
                                  continue;
                                }
                              }
                              if (hit) {
                                missiles[inst][2] = x;
                              }
                              break;
                            }
                          }
                          break;
                        case 7:
                        case 8:
                          {
                            int charge;
                            // A charge that struck a brick (phase 2) uses one of its uses: the
                            // last sends it to phase 3 for updateItem to retire, and the others
                            // return it to phase 1 to wait for the next brick. Either way the
                            // effect fires below.
                            if (((charge = charges[inst][0]) >> 31 & 1) != 0 && (charge >> 24 & 0x7f) == 2) {
                              int remaining;
                              int updated;
                              if ((remaining = (charge >> 16 & 0x7f) - 1) == 0) {
                                updated = charge & 0x80ffffff | 0x3000000;
                              } else {
                                updated = (charge & 0x80ffffff | 0x1000000) & ~0x7f0000 | (remaining & 0x7f) << 16;
                              }
                              charges[inst][0] = updated;
                              hit = true;
                            }
                            break;
                          }
                        case 11:
                          {
                            int rocket;
                            if (((rocket = rockets[inst][0]) >> 31 & 1) != 0) {
                              int phase;
                              // Phase 0 only aims: the line runs from the paddle centre up to 720
                              // + paddle height + 1 below the floor top, cut short at the first
                              // brick or edge.
                              if ((phase = rocket >> 16 & 0xff) == 0) {
                                rockets[inst][1] = paddles[0][4] + paddles[0][14] / 2;
                                rockets[inst][2] = paddles[0][5] - 1;
                                rockets[inst][3] = floors[currentFloor][4] + (TILE_H << 1) + paddles[0][15] + 1;
                                if (traceRay(hits[0], rockets[inst][1], rockets[inst][2], rockets[inst][1], rockets[inst][3], false)) {
                                  rockets[inst][3] = hits[0][2];
                                }
                                break;
                              }
                              // In flight, the path since the last frame is scanned upward in
                              // 270-unit steps; the first brick cell stops the rocket at phase 2
                              // with that target.
                              if (phase == 1) {
                                int start = rockets[inst][2];
                                int end = rockets[inst][3];
                                int step = -TILE_W;
                                int y = start;
                                while (true) {
                                  int cell;
                                  int type;
                                  if ((type = cellType(cell = cellAt(rockets[inst][1] / TILE_W,
                                      (y - floors[currentFloor][4]) / TILE_H))) != 0 && type > 4) {
                                    int updated = (rocket & ~0xff0000 | 2 << 16) & ~0xffff;
                                    int targetBrick = type < 5 ? -1 : cellBrick(cell);
                                    rockets[inst][0] = updated | targetBrick & 0xffff;
                                    hit = true;
                                  } else {
                                    if ((y = Math.max(y + step, end)) != end) {
                                      continue;
                                    }
                                  }
                                  if (hit) {
                                    rockets[inst][3] = y;
                                  }
                                  break;
                                }
                              }
                            }
                            break;
                          }
                        case 12:
                          {
                            int orbiter;
                            int phase;
                            // An orbiter whose time ran out (phase 2) bursts now and is marked
                            // done.
                            if ((phase = (orbiter = orbiters[inst][0]) >> 16 & 0xff) == 2) {
                              phase = 3;
                              hit = true;
                            }
                            orbiters[inst][0] = orbiter & ~0xff0000 | (phase & 0xff) << 16;
                            break;
                          }
                        default:
                          break;
                      }
                      if (hit) {
                        switch (item) {
                          case 4:
                            {
                              int[] result = hits[0];
                              boolean destroy = false;
                              int targetBrick = cellBrick(result[7]);
                              int laser = lasers[inst][0];
                              // Same brick as before: once its cooldown is 0 it is destroyed by
                              // force, metal included, and the target resets to 0xffff. A new
                              // brick restarts phase 1 with bit 30 set, so updateItem loads a
                              // cooldown of 4 ticks for metal and 1 for others.
                              if (targetBrick == (laser & 0xffff)) {
                                if ((laser >> 20 & 0xf) == 0) {
                                  laser = (laser & 0xc0ffffff) & ~0xffff | 0xffff;
                                  destroy = true;
                                }
                              } else {
                                laser = ((laser & 0xbfffffff | 0x40000000) & 0xc0ffffff | 0x1000000) & ~0xffff
                                    | targetBrick & 0xffff;
                              }
                              lasers[inst][0] = laser;
                              lasers[inst][3] = result[2];
                              if (destroy) {
                                hitBrick(cellType(hits[0][7]), cellBrick(hits[0][7]), 2, true);
                              }
                              break;
                            }
                          case 5:
                            {
                              int targetBrick;
                              // 0xffff marks an edge hit, which only queues event 66; a brick gets
                              // a radius-2 blast without delays.
                              if ((targetBrick = missiles[inst][0] & 0xffff) < bricks.length) {
                                blastArea(5, inst, brickX(bricks[targetBrick]), brickY(bricks[targetBrick]), 2, false, true);
                                queueEvent(80, 1250, 4);
                                break;
                              }
                              queueEvent(66, 5, inst);
                              break;
                            }
                          case 7:
                            {
                              // Destroys bricks of the struck brick's colour across the floor, at
                              // most 21 at once, since the check comes before each hit.
                              int color = brickColor(bricks[charges[inst][0] & 0xffff]);
                              int first = floors[currentFloor][7];
                              int total = floors[currentFloor][1];
                              int destroyed = 0;
                              for (int n = first; n < total + first; n++) {
                                int value;
                                if (isAlive(value = bricks[n]) && brickColor(value) == color) {
                                  if (destroyed > 20) {
                                    break;
                                  }
                                  hitBrick(5, n, 4, false);
                                  destroyed++;
                                }
                              }
                              break;
                            }
                          case 8:
                            {
                              int targetBrick;
                              if ((targetBrick = charges[inst][0] & 0xffff) < bricks.length) {
                                // Kind 8 sets a radius-2 area burning, with the delay growing by
                                // one tick per cell of distance.
                                blastArea(8, inst, brickX(bricks[targetBrick]), brickY(bricks[targetBrick]), 2, true, false);
                              }
                              break;
                            }
                          case 11:
                            {
                              int targetBrick;
                              if ((targetBrick = rockets[inst][0] & 0xffff) < bricks.length) {
                                // Rocket hit: a two-column sweep upward from the struck brick.
                                rocketBlast(inst, brickX(bricks[targetBrick]), brickY(bricks[targetBrick]));
                                queueEvent(80, 750, 3);
                              }
                              break;
                            }
                          case 12:
                            // Burst of radius 4 around the release point, converted from world
                            // units to cells.
                            blastArea(12, inst, orbiters[inst][3] / TILE_W, (orbiters[inst][4] - floors[currentFloor][4]) / TILE_H, 4, false,
                                true);
                            queueEvent(80, 750, 5);
                            queueEvent(66, item, inst);
                            break;
                          default:
                            break;
                        }
                      }
                    }
                  }
                  item++;
                  mask >>= 1;
                }
              }
              // 道具计时
              for (int p = 0; p < 1; p++) {
                int item = 0;
                int mask = paddles[0][2];
                while (item < 32) {
                  if ((mask & 1) == 1) {
                    int count = itemInstances(item);
                    for (int inst = 0; inst < count; inst++) {
                      int result;
                      // Non-zero results from updateItem are event ids, queued with kind and
                      // instance. 64 means a bomb went off, which starts the 300 ms explosion
                      // state.
                      if ((result = updateItem(item, inst, delta)) != 0) {
                        queueEvent(result, item, inst);
                      }
                      // A kind whose bit updateItem has just flipped off reports event 61.
                      if ((paddles[0][2] & 1 << item) == 0) {
                        queueEvent(61, item, inst);
                      }
                      if (result == 64) {
                        bombsDetonated++;
                        checkAchievement(10);
                        state = 6;
                        stateDuration = 300;
                        stateTime = 0;
                      }
                    }
                  }
                  item++;
                  mask >>= 1;
                }
              }
              // Bricks whose delayed blast has come due (animation 2, set by animateBricks) take
              // an ordinary hit now, so a hard brick may survive it.
              int first = floors[currentFloor][7];
              int total = floors[currentFloor][1];
              for (int n = first; n < first + total; n++) {
                int value;
                if (isAlive(value = bricks[n]) && brickAnim(value) == 2) {
                  hitBrick(5, n, 5, false);
                }
              }
              // Per-frame tracking id for the current mode.
              if (DCWall.gameMode == 2) {
                DCWall.trackEvent(1);
              } else {
                switch (DCWall.gameMode) {
                  case 1:
                    DCWall.trackEvent(2);
                    break;
                  case 3:
                    DCWall.trackEvent(32);
                    break;
                  case 4:
                    DCWall.trackEvent(33);
                    break;
                  default:
                    break;
                }
              }
            }
            // The frame's bonus or penalty is applied once and the clock clamped to 0..999.
            timeLeft = Math.max(0, Math.min(999, timeLeft + timeBonus));
            timeBonus = 0;
            // One clock tick per 250 ms, paused while the ball rests on the paddle.
            if (tick && balls[0][1] != 18) {
              timeLeft = Math.max(0, timeLeft - 1);
              if (gameType == 2) {
                if (timeLeft == 0) {
                  for (int p = 1; p < 2; p++) {
                    paddles[p][1] = 0;
                  }
                  for (int b = 0; b < 1; b++) {
                    balls[0][1] = 0;
                  }
                  queueEvent(33, 0, 0);
                  state = 9;
                  stateDuration = 1000;
                  stateTime = 0;
                } else {
                  // timeLeft 83 is 20 seconds and three quarters. Warnings fire once per second on
                  // the third quarter: at 40, 30 and 25 seconds, then every second from 20 down,
                  // with stronger ones from 10.
                  int secondsLeft = timeLeft / 4;
                  int quarters = timeLeft % 4;
                  if ((secondsLeft == 40 || secondsLeft == 30 || secondsLeft == 25 || secondsLeft <= 20) && quarters == 3) {
                    queueEvent(87, 250, 0);
                  }
                  if (secondsLeft <= 10 && quarters == 3) {
                    queueEvent(80, 500, 4);
                    queueEvent(88, 0, 0);
                  }
                }
              }
            }
            // End of the state time that followed a floor change. An up or down move restores the
            // saved factor and rescales the ball to that speed, then floor-type statistics and
            // checks follow.
            if (stateDuration != 0 && stateTime == stateDuration && transition != 0) {
              if (transition == 1 || transition == 2) {
                // |v| = sqrt((vx * vx + vy * vy) / 270 * 270); the new velocity keeps its
                // direction with length speedFactor * ballSpeed / 8.
                int length = sqrt(dot(balls[0][6], balls[0][7], balls[0][6], balls[0][7]) * FIXED_ONE);
                speedFactor = savedSpeedFactor;
                balls[0][6] = speedFactor * ballSpeed * balls[0][6] / length >> 3;
                balls[0][7] = speedFactor * ballSpeed * balls[0][7] / length >> 3;
              }
              transition = 0;
              queueEvent(86, 0, 0);
              if (floorType == 1) {
                DCWall.trackEvent(12);
                bonusEntered++;
              } else if (floorType == 3) {
                DCWall.trackEvent(30);
                secretsFound++;
              } else if (floorType == 2) {
                DCWall.trackEvent(31);
                bonusEntered++;
              }
              checkAchievement(6);
              checkAchievement(11);
              if (paddleCount == 2) {
                queueEvent(74, 0, 0);
              }
            }
            break stateSwitch;
          }
        case 5:
          changeFloor(delta);
          break stateSwitch;
        case 6:
          updateExplosion();
          break stateSwitch;
        case 7:
          updateLifeLost();
          break stateSwitch;
        case 8:
          updateComplete();
          break stateSwitch;
        case 9:
          System.out.println("\u6e38\u620f\u5931\u8d25 ");
          updateGameOver();
          break stateSwitch;
        case 11:
          updateWait();
          break stateSwitch;
        case 12:
          updateIntro();
          break stateSwitch;
        default:
          break stateSwitch;
      }
      // 新游戏：生成各层砖块
      gameOver = false;
      completed = false;
      // floorBase grows by the tower height every time a tower is built.
      DCWall.floorBase += DCWall.getTowerHeight();
      highestFloor = 0;
      savedSpeedFactor = 0;
      targetCameraY = 0;
      scrollMode = 1;
      if (DCWall.gameMode != 2) {
        int totalFloors = DCWall.towerHeight;
        int snakeChance = 0;
        switch (DCWall.difficulty) {
          case 1:
            snakeChance = 50;
            break;
          case 2:
            snakeChance = 50;
            break;
          case 3:
            snakeChance = 50;
            break;
          case 4:
            snakeChance = 50;
            break;
          default:
            break;
        }
        // With a bonus floor, the top slot (normalFloors = totalFloors - 1) holds it, and its
        // bricks come first in bricks.
        int normalFloors = (hasBonusFloor = gameType != 3 && gameType != 2) ? totalFloors - 1 : totalFloors;
        int brickIndex = 0;
        if (hasBonusFloor) {
          int bonusBricks;
          // snakeChance is 50 at every difficulty, so the bonus floor is a snake half the time and
          // a moving block otherwise.
          if (Math.abs(random.nextInt()) % 100 < snakeChance) {
            bonusBricks = buildSnakeFloor(normalFloors);
          } else {
            int floor = normalFloors;
            shiftInterval = 3;
            shiftDirection = 0;
            blockX = 0;
            blockY = 0;
            int layout = Math.abs(random.nextInt()) % 3;
            // The block is one of three stored layouts, read into bricks from index 0.
            readFloor(AppResources.openResource(196608), layout, floor, 0, false);
            int hardChance = 0;
            int strongChance = 0;
            switch (DCWall.difficulty) {
              case 1:
                hardChance = 0;
                strongChance = 0;
                bottomMargin = 7;
                shiftDelay = 360;
                break;
              case 2:
                hardChance = 50;
                strongChance = 0;
                bottomMargin = 6;
                shiftDelay = 120;
                break;
              case 3:
                hardChance = 30;
                strongChance = 30;
                bottomMargin = 5;
                shiftDelay = 60;
                break;
              case 4:
                hardChance = 50;
                strongChance = 50;
                bottomMargin = 4;
                shiftDelay = 20;
                break;
              default:
                break;
            }
            // Bounding box in cells with each brick counted as 2 by 2: blockX and blockY the
            // minimum corner, width and height reaching the far edge.
            blockSize = floors[floor][2];
            blockX = gridWidth;
            blockY = gridHeight;
            int maxY = 0;
            int maxX = 0;
            for (int n = 0; n < blockSize; n++) {
              blockX = Math.min(blockX, brickX(bricks[n]));
              blockY = Math.min(blockY, brickY(bricks[n]));
              maxX = Math.max(maxX, brickX(bricks[n]) + 2);
              maxY = Math.max(maxY, brickY(bricks[n]) + 2);
            }
            blockHeight = maxY - blockY;
            blockWidth = maxX - blockX;
            // Type 2 floor spanning the whole grid: bounds left 0, top 0, 20 wide, 17 high.
            floors[floor][0] = 2;
            floors[floor][4] = floor * (-gridHeight + floorOverlap) * TILE_H;
            floors[floor][7] = 0;
            floors[floor][5] = 0;
            floors[floor][6] = 0;
            floors[floor][3] = 0 | gridWidth << 8 | gridHeight;
            // Each brick rolls its type: below hardChance it becomes 13 with 1 extra hit, below
            // hardChance + strongChance 14 with 3, otherwise 12. At difficulty 3 a roll of 45
            // gives 14.
            for (int n = 0; n < blockSize; n++) {
              int type = 12;
              int roll;
              if ((roll = Math.abs(random.nextInt()) % 100) < hardChance) {
                type = 13;
              } else if (roll < hardChance + strongChance) {
                type = 14;
              }
              int hitsNeeded = 0;
              if (type == 13) {
                hitsNeeded = 1;
              } else if (type == 14) {
                hitsNeeded = 3;
              }
              bricks[n] = withType(bricks[n], type);
              bricks[n] = withHits(bricks[n], hitsNeeded);
            }
            bonusBricks = blockSize;
          }
          brickIndex = bonusBricks;
        }
        // Normal floors come from LayoutGenerator, each starting right after the previous one in
        // bricks. Outside gameType 2 and 3 one floor is drawn as the lucky one.
        int availableScore = LayoutGenerator.getDifficulty();
        int luckyFloor = gameType != 2 && gameType != 3 ? Math.abs(random.nextInt()) % normalFloors : -1;
        for (int floor = 0; floor < normalFloors; floor++) {
          brickIndex += LayoutGenerator.generateLayout(floor, brickIndex, availableScore, floor == luckyFloor);
        }
        // LayoutGenerator's stage 5 goes back to 0 after a tower is built.
        if (LayoutGenerator.stage == 5) {
          LayoutGenerator.stage = 0;
        }
        int extra = 0;
        switch (DCWall.difficulty) {
          case 2:
            extra = 15;
            break;
          case 3:
            extra = 30;
            break;
          case 4:
            extra = 45;
            break;
          default:
            break;
        }
        // Secret floor: difficulty picks a band of 15 layouts (0-14, 15-29, 30-44 or 45-59) and
        // one is drawn from it. It is read to index totalFloors, one past the last playable floor.
        int topLayout = extra + Math.abs(random.nextInt()) % 15;
        readFloor(AppResources.openResource(131072), topLayout, totalFloors, brickIndex, true);
        floorCount = totalFloors;
      }
      currentMusic = musicIds[Math.abs(random.nextInt()) % musicIds.length];
      playingMusic = -1;
      // Intro tour: start on the top floor with the camera on it and let updateIntro walk down;
      // otherwise start on floor 0 through state 3.
      if (showIntro && DCWall.gameMode != 2) {
        switch (DCWall.difficulty) {
          case 1:
            introFloors = 3;
            break;
          case 2:
            introFloors = 3;
            break;
          case 3:
            introFloors = 2;
            break;
          case 4:
            introFloors = 2;
            break;
          default:
            break;
        }
        enterFloor(DCWall.towerHeight - 1);
        resetObjects(0, true, true);
        cameraY = floors[currentFloor][4];
        scrollMode = 0;
        state = 12;
        stateDuration = 500;
        stateTime = 0;
        queueEvent(81, 0, 0);
        queueEvent(86, 0, 0);
        if (DCWall.gameMode == 1) {
          queueEvent(77, 500, 0);
        }
      } else {
        enterFloor(0);
        resetObjects(0, true, true);
        // Event 30 is skipped for gameType 2 and 3 unless DCWall.distance is 0.
        if (gameType != 2 && gameType != 3 || DCWall.distance == 0) {
          queueEvent(30, 0, 0);
        }
        state = 3;
        scrollDuration = 0;
        stateDuration = 0;
        scrollElapsed = 0;
        stateTime = 0;
      }
    }
    // Brick animation, events and the renderer run every frame whatever the state; the fire flags
    // then clear so each press acts for one frame.
    animateBricks(delta);
    flushEvents();
    GameRenderer.update(delta);
    firePressed = false;
    fireReleased = false;
    launching = false;
  }

  /**
   * eventType 0 is a press and anything else a release. Actions 52 and 54 hold left and right, and
   * 53 sets the fire edge flags. 50 and 56 act only with DCWall.codeEntered: 50 arms a warp, and
   * 56 gives two paddles outside mode 2 or jumps to the completed state in mode 2.
   */
  public static final void handleKey(int eventType, int action)
  {
    boolean pressed = eventType == 0;
    switch (action) {
      case 50:
        if (DCWall.codeEntered) {
          cheatActive = true;
          warpPending = true;
          return;
        }
        break;
      case 52:
        leftPressed = pressed;
        return;
      case 53:
        firePressed = pressed;
        fireReleased = !pressed;
        break;
      case 54:
        rightPressed = pressed;
        return;
      case 56:
        if (DCWall.codeEntered && DCWall.gameMode != 2 && pressed) {
          cheatActive = false;
          paddleCount = 2;
        }
        if (DCWall.codeEntered && DCWall.gameMode == 2 && pressed) {
          state = 8;
          return;
        }
        break;
      default:
        break;
    }
  }

  public static final void clearKeys()
  {
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
    fireReleased = false;
  }

  /**
   * Packs an event. Events 11-16, 35-36, 40-45, 60-66 and 70 put the low byte of first at bits
   * 16-23 and second in the low 16 bits. Events 30-34, 37 and 71-88 swap the roles. Event 10,
   * whose item kind sits in bits 8 and up, is written as three words.
   */
  private static void queueEvent(int type, int first, int second)
  {
    if (eventCount >= 147) {
      flushEvents();
    }
    switch (type & 0xff) {
      case 10:
        // First word: type 10 in the top byte and the kind in the low bits, since shifting the
        // whole value left 24 drops the kind's copy. Kind 4 gives 0x0A000004. first and second
        // then follow as whole words.
        eventQueue[eventCount++] = type << 24 | type >> 8;
        eventQueue[eventCount++] = first;
        eventQueue[eventCount] = second;
        break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 35:
      case 36:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 70:
        eventQueue[eventCount] = type << 24 | (first & 0xff) << 16 | second & 0xffff;
        break;
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 37:
      case 71:
      case 74:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
        eventQueue[eventCount] = type << 24 | (second & 0xff) << 16 | first & 0xffff;
        break;
      default:
        break;
    }
    eventCount++;
  }

  /**
   * Replays each queued entry to GameRenderer.onEvent, unpacking by the same type groups as
   * queueEvent, then empties the queue. A three-word event 10 is rebuilt as 10 | kind << 8, with
   * first and second read from the next two words.
   */
  private static void flushEvents()
  {
    int first = 0;
    int second = 0;
    for (int n = 0; n < eventCount; n++) {
      int type;
      switch (type = eventQueue[n] >> 24) {
        case 10:
          type |= eventQueue[n++] << 8;
          first = eventQueue[n++];
          second = eventQueue[n];
          break;
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 35:
        case 36:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
          first = eventQueue[n] >> 16 & 0xff;
          second = eventQueue[n] & 0xffff;
          break;
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 37:
        case 71:
        case 74:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
          first = eventQueue[n] & 0xffff;
          second = eventQueue[n] >> 16 & 0xff;
          break;
        case 70:
          first = eventQueue[n] >> 16 & 0xff;
          second = 0;
          break;
        default:
          break;
      }
      GameRenderer.onEvent(type, first, second);
    }
    eventCount = 0;
  }

  private static void changeFloor(int delta)
  {
    switch (transition) {
      case 1:
        currentFloor = (currentFloor + 1) % floorCount;
        checkAchievement(9);
        checkAchievement(0);
        checkAchievement(1);
        checkAchievement(2);
        checkAchievement(3);
        if (DCWall.gameMode == 3 && currentFloor > highestFloor) {
          highestFloor = currentFloor;
          timeBonus += floorTimeBonus;
          queueEvent(84, stateDuration, floorTimeBonus);
        }
        break;
      case 2:
        currentFloor = (currentFloor - 1) % floorCount;
        break;
      case 3:
        resetObjects(currentFloor = savedFloor, true, true);
        break;
      case 4:
        savedFloor = currentFloor;
        resetObjects(currentFloor = floorCount, true, true);
        break;
      default:
        break;
    }
    enterFloor(currentFloor);
    cancelItems(false, floorType == 1 || floorType == 2, floorType == 1, false);
    if (DCWall.gameMode != 2 && (transition == 1 || transition == 2)) {
      if (DCWall.gameMode == 1) {
        int reached = DCWall.distance + currentFloor;
        if (DCWall.bestDistance < reached) {
          DCWall.bestDistance = reached;
        }
      }
      targetCameraY = floors[currentFloor][4];
      scrollMode = 1;
      int length = sqrt(dot(balls[0][6], balls[0][7], balls[0][6], balls[0][7]) * FIXED_ONE);
      savedSpeedFactor = speedFactor;
      speedFactor = 1;
      balls[0][6] = speedFactor * ballSpeed * balls[0][6] / length >> 3;
      balls[0][7] = speedFactor * ballSpeed * balls[0][7] / length >> 3;
    } else {
      targetCameraY = floors[currentFloor][4];
      scrollMode = 2;
    }
    paddles[0][5] = floors[currentFloor][4] + TILE_H * (gridHeight - 2);
    if (paddleCount != 2) {
      paddles[1][1] = 0;
    }
    state = 4;
    scrollDuration = stateDuration = Math.max(1, stateDuration - delta);
    scrollElapsed = 0;
    stateTime = 0;
  }

  private static void updateWait()
  {
    if (stateTime == stateDuration) {
      state = nextState;
      stateDuration = scrollDuration = nextDuration;
      scrollElapsed = 0;
      stateTime = 0;
      nextState = 4;
      nextDuration = 0;
    }
  }

  private static void updateComplete()
  {
    if (DCWall.gameMode == 1 && DCWall.difficulty == 4) {
      LayoutGenerator.advanceStage(currentFloor);
    }
    if (stateTime == stateDuration) {
      if (DCWall.gameMode != 2) {
        LayoutGenerator.updatePerformance();
        if (gameType == 1) {
          state = 1;
        } else {
          transition = 1;
          state = 2;
          stateDuration = 1000;
          stateTime = 0;
        }
        if (gameType == 2 || gameType == 3) {
          cancelItems(false, false, false, true);
        }
        completed = true;
        return;
      }
      state = 1;
      completed = true;
    }
  }

  private static void updateLifeLost()
  {
    if (DCWall.gameMode == 1 && DCWall.difficulty == 4) {
      LayoutGenerator.advanceStage(currentFloor);
    }
    if (stateStarted) {
      cancelItems(true, false, false, false);
    }
    if (stateTime == stateDuration) {
      paddles[0][2] &= ~0x20;
      state = 3;
    }
  }

  private static void updateGameOver()
  {
    if (stateStarted) {
      cancelItems(true, false, false, false);
    }
    if (stateTime == stateDuration) {
      if (DCWall.gameMode != 2) {
        LayoutGenerator.updatePerformance();
      }
      state = 1;
      gameOver = true;
    }
  }

  private static void updateExplosion()
  {
    int count = floors[currentFloor][1];
    int first;
    for (int n = first = floors[currentFloor][7]; n < first + count; n++) {
      if (isAlive(bricks[n]) && brickType(bricks[n]) != 2) {
        hitBrick(5, n, 3, true);
      }
    }
    if (stateTime == stateDuration) {
      state = 4;
    }
  }

  private static void updateIntro()
  {
    if (introDone) {
      boolean atBottom = currentFloor == 0;
      currentFloor = 0;
      enterFloor(0);
      targetCameraY = floors[currentFloor][4];
      scrollMode = 2;
      if (!atBottom) {
        queueEvent(30, 1300, 0);
      }
      stateTime = stateDuration;
    }
    if (stateTime == stateDuration) {
      if (currentFloor == 0) {
        state = 3;
        scrollDuration = 0;
        stateDuration = 0;
        scrollElapsed = 0;
        stateTime = 0;
        introDone = true;
        return;
      }
      enterFloor(--currentFloor);
      targetCameraY = floors[currentFloor][4];
      scrollMode = 1;
      if (currentFloor < introFloors) {
        stateDuration = scrollDuration = -700 * (introFloors - currentFloor) / introFloors + 2000;
        scrollElapsed = 0;
        stateTime = 0;
      } else {
        scrollDuration = 2000;
        stateDuration = 2000;
        scrollElapsed = 0;
        stateTime = 0;
      }
      transition = 2;
      queueEvent(78, stateDuration, 0);
      if (currentFloor == 0) {
        queueEvent(30, stateDuration, 0);
      }
    }
  }

  private static void blastArea(int source, int index, int x, int y, int radius, boolean fire, boolean instant)
  {
    for (int dy = -radius; dy <= radius; dy++) {
      for (int dx = -radius; dx <= radius; dx++) {
        int cell = cellAt(dx + x, dy + y);
        int type;
        if ((type = cell & 0xffff) > 4) {
          int distance = Math.abs(dx) + Math.abs(dy);
          int delay = instant ? 0 : Math.min(20, distance * 1);
          int brick = cell >> 16 & 0xffff;
          int value = bricks[brick];
          boolean breakable = (value >> 23 & 0x3f) != 2;
          if (fire && breakable) {
            queueEvent(45, 3, brick);
            bricks[brick] = withTimer(withAnim(value, 3), delay);
          } else if (distance != 0 && floorType != 1 && floorType != 2) {
            queueEvent(45, 1, brick);
            bricks[brick] = withTimer(withAnim(value, 1), delay);
          } else if (breakable) {
            hitBrick(type, brick, 1, false);
          } else {
            queueEvent(66, source, index);
          }
        }
      }
    }
  }

  private static void rocketBlast(int index, int x, int y)
  {
    int startColumn = 0;
    for (int row = y; row > -1; row--) {
      for (int column = startColumn; column < 2; column++) {
        int cell = cellAt(column + x, row);
        int type;
        if ((type = cell & 0xffff) > 4) {
          int depth = (y - row) / 3;
          int delay = Math.min(20, depth * 1);
          int brick = cell >> 16 & 0xffff;
          int value = bricks[brick];
          if ((value >> 23 & 0x3f) != 2) {
            if (depth == 0) {
              queueEvent(66, 11, index);
              hitBrick(type, brick, 5, true);
            } else {
              queueEvent(45, 1, brick);
              bricks[brick] = withTimer(withAnim(value, 1), delay);
            }
          } else {
            startColumn = 2;
          }
        }
      }
    }
  }

  private static boolean hitBrick(int type, int brick, int source, boolean force)
  {
    boolean destroyed = false;
    if (type > 4) {
      int result = 2;//0 消除，1 受损，2 无效
      hit: {
        int value;
        if (isAlive(value = bricks[brick])) {
          if (floorType == 1) {
            bricks[brick] = value | 0x80000000;
            segmentsHit++;
            result = 0;
          } else {
            remove: {
              int hitsLeft;
              if ((hitsLeft = value >> 10 & 3) == 0) {
                if ((value >> 23 & 0x3f) != 2) {
                  break remove;
                }
              }
              if (!force) {
                if (hitsLeft != 0) {
                  if ((value >> 23 & 0x3f) != 2) {
                    hitsLeft--;
                    bricks[brick] = withHits(value, hitsLeft);
                    result = 1;
                  }
                }
                break hit;
              }
            }
            if (bricksLeft > 0) {
              if ((value >> 23 & 0x3f) != 2) {
                floors[currentFloor][2]--;
                bricksLeft--;
              }
            }
            int column = value >> 5 & 0x1f;
            int row = value & 0x1f;
            switch (value >> 29 & 3) {
              case 3:
                grid[column + 1][row + 1] = 0;
                grid[column][row + 1] = 0;
              case 2:
                grid[column + 1][row] = 0;
              case 1:
                grid[column][row] = 0;
                break;
              default:
                break;
            }
            bricks[brick] = value | 0x80000000;
            result = 0;
          }
        }
      }
      int kind;
      if ((kind = bricks[brick] >> 23 & 0x3f) == 7 || kind == 8 || kind == 9 || kind == 10) {
        hitDelay = 8;
      }
      destroyed = result == 0;
      if (result == 0) {
        int removed = bricks[brick];
        if (DCWall.gameMode != 2 && floorType == 0) {
          LayoutGenerator.addScore(floors[currentFloor][5], removed >> 29 & 3, removed >> 23 & 0x3f, removed >> 5 & 0x1f, removed & 0x1f);
        }
        queueEvent(34, brick, source);
        if (Math.abs(random.nextInt() % 101) < 65 && floors[currentFloor][2] > 1) {
          int itemX = cellPosition(currentFloor, removed >> 5 & 0x1f, true);
          spawnItem(itemX, cellPosition(currentFloor, removed & 0x1f, false), false);
        }
        int removedType = removed >> 23 & 0x3f;
        int level = 0;
        switch (DCWall.difficulty) {
          case 1:
            level = 0;
            break;
          case 2:
            level = 1;
            break;
          case 3:
            level = 2;
            break;
          case 4:
            level = 3;
            break;
          default:
            break;
        }
        int points = brickScores[removedType][level];
        int endlessPoints = 0;
        switch (removedType) {
          case 2:
            endlessPoints = 1000;
            metalBricks++;
            checkAchievement(18);
            break;
          case 3:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
            endlessPoints = 100;
            normalBricks++;
            checkAchievement(14);
            break;
          case 4:
            endlessPoints = 200;
            hardBricks++;
            checkAchievement(13);
            break;
          case 5:
            endlessPoints = 300;
            strongBricks++;
            checkAchievement(17);
            break;
          default:
            break;
        }
        int gained;
        if (DCWall.gameMode != 2) {
          gained = points;
        } else {
          gained = endlessPoints;
        }
        if (source == 0) {
          int color;
          if ((color = removed >> 20 & 7) != comboColor && kind != 1) {
            comboColor = color;
            combo = 1;
          } else {
            combo = Math.min(++combo, 20);
            queueEvent(35, combo, brick);
            if (DCWall.gameMode == 3 && combo >= comboThreshold) {
              timeBonus += comboTimeBonus;
            }
          }
          gained *= combo;
        }
        addScore(scoreMultiplier * gained);
        if (DCWall.gameMode != 2) {
          checkAchievement(11);
        } else {
          checkAchievement(5);
        }
        if (DCWall.gameMode != 2) {
          if (brickType(bricks[brick]) == 1) {
            spawnSecondPaddle();
            paddleCount = 2;
            DCWall.trackEvent(13);
          } else {
            if (warpPending || brickType(bricks[brick]) == 6) {
              warpPending = false;
              transition = 4;
              nextState = 5;
              state = 5;
              nextDuration = 250;
              stateDuration = 250;
              stateTime = 0;
              DCWall.trackEvent(29);
            }
          }
          if (floorType == 1 && segmentsHit == snakeLength - 1 || floorType == 2 && bricksLeft == 0) {
            bonusStagesCleared++;
            addScore(10000);
            state = 11;
            stateDuration = 2500;
            stateTime = 0;
            nextState = 8;
            nextDuration = 0;
            checkAchievement(8);
          } else if (floorType == 3 && bricksLeft == 0 && removedType != 2) {
            addScore(7500);
            secretStagesCleared++;
            lives++;
            state = 11;
            stateDuration = 2500;
            stateTime = 0;
            transition = 3;
            nextState = 5;
            nextDuration = 250;
            queueEvent(65, -1, -1);
          } else if (bricksLeft == 0 && removedType != 2) {
            addScore(5000);
            state = 11;
            stateDuration = 2800;
            stateTime = 0;
            if (transition != 4) {
              nextState = 4;
              nextDuration = 0;
            }
            if (gameType == 2) {
              timeBonus += clearTimeBonus;
              queueEvent(87, stateDuration / 2, 0);
              queueEvent(83, stateDuration, clearTimeBonus);
            }
          }
        } else if (floorType == 1 && segmentsHit == snakeLength - 1) {
          bonusStagesCleared++;
          state = 11;
          stateDuration = 2500;
          stateTime = 0;
          nextState = 8;
          nextDuration = 1000;
        } else if (bricksLeft == 0) {
          state = 11;
          stateDuration = 2500;
          stateTime = 0;
          nextState = 8;
          nextDuration = 1000;
        }
      } else if (result == 1) {
        queueEvent(37, brick, source);
      }
    }
    return destroyed;
  }

  private static void cancelItems(boolean resetAll, boolean dropCharges, boolean dropPierce, boolean dropRockets)
  {
    for (int p = 0; p < 1; p++) {
      int item = 0;
      int mask = paddles[0][2];
      while (item < 32) {
        if ((mask & 1) == 1) {
          int count = itemInstances(item);
          for (int inst = 0; inst < count; inst++) {
            int event = 0;
            switch (item) {
              case 0:
              case 1:
                speedFactor = 8;
                for (int b = 0; b < 1; b++) {
                  balls[0][6] = speedFactor * balls[0][6] >> 3;
                  balls[0][7] = speedFactor * balls[0][7] >> 3;
                }
                break;
              case 3:
                catchActive = false;
                break;
              case 4:
                if ((lasers[inst][0] >> 31 & 1) != 0) {
                  laserTime = 0;
                }
                break;
              case 5:
                if ((missiles[inst][0] >> 31 & 1) == 1) {
                  missiles[inst][0] = (missiles[inst][0] & ~0xff0000 | 0x10000) & ~0xffff | 0xffff;
                  event = 66;
                }
                break;
              case 7:
                if (dropCharges) {
                  charges[inst][0] = (charges[inst][0] | 0x80000000) & 0x80ffffff | 0x3000000;
                }
                break;
              case 8:
                if (dropCharges) {
                  charges[inst][0] = charges[inst][0] & 0x80ffffff | 0x3000000;
                }
                break;
              case 10:
                if (dropCharges && dropPierce) {
                  pierceTime = 0;
                }
                break;
              case 11:
                if (dropRockets && (rockets[inst][0] >> 16 & 0xff) == 1) {
                  rockets[inst][0] = rockets[inst][0] & ~0xff0000 | 0x20000;
                  event = 66;
                }
                break;
              case 17:
                resizeTime = 0;
                break;
              case 18:
                resizeTime = 0;
                break;
              default:
                break;
            }
            if (resetAll) {
              switch (item) {
                case 4:
                  laserTime = 0;
                  break;
                case 5:
                  {
                    int value;
                    if (((value = missiles[inst][0]) >> 31 & 1) == 0 && (value >> 16 & 0xff) == 0) {
                      missilesReady--;
                      missilesFree++;
                    }
                    break;
                  }
                case 6:
                  bombs[inst][0] = bombs[inst][0] & ~0xff0000;
                  bombCount = 0;
                  break;
                case 7:
                  charges[inst][0] = (charges[inst][0] | 0x80000000) & 0x80ffffff | 0x3000000;
                  break;
                case 8:
                  charges[inst][0] = charges[inst][0] & 0x80ffffff | 0x3000000;
                  break;
                case 9:
                  attractTime = 0;
                  break;
                case 10:
                  pierceTime = 0;
                  break;
                case 11:
                  if ((rockets[inst][0] >> 16 & 0xff) == 0) {
                    rockets[inst][0] = rockets[inst][0] & ~0xff0000 | 0x20000;
                  }
                  break;
                case 12:
                  if ((orbiters[inst][0] >> 16 & 0xff) == 0) {
                    orbiters[inst][0] &= 0x7fffffff;
                    orbiters[inst][0] = orbiters[inst][0] & ~0xff0000 | 0x30000;
                  }
                  break;
                case 15:
                  multiplierTime = 0;
                  break;
                case 16:
                  multiplierTime = 0;
                  break;
                case 20:
                  reverseTime = 0;
                  break;
                default:
                  break;
              }
            }
            if (event != 0) {
              queueEvent(event, item, inst);
            }
            updateItem(item, inst, 0);
            if ((paddles[0][2] & 1 << item) == 0 && (!resetAll || item != 17 && item != 18)) {
              queueEvent(61, item, inst);
            }
          }
        }
        item++;
        mask >>= 1;
      }
    }
  }

  private static void spawnItem(int x, int y, boolean fixed)
  {
    for (int slot = 0; slot < itemSlots; slot++) {
      int kind;
      if (fixed) {
        kind = 4;
      } else {
        kind = randomItem(true);
      }
      if (items[slot][1] == 0) {
        initObject(items[slot], 4098, 1, kind, Math.min(Math.max(x, 990), gridWidth * TILE_W - 990), y, 0, 3 * TILE_H * 100 / 100, 0, 495, 330);
        queueEvent(36, slot, 0);
        return;
      }
    }
  }

  private static final int randomItem(boolean forDrop)
  {
    int kind = 10;
    pick: do {
      if (DCWall.gameMode != 2) {
        if (itemsUnlocked || DCWall.gameMode != 1) {
          int sum = 0;
          int roll = Math.abs(random.nextInt() % itemWeightTotal);
          int n = 0;
          while (true) {
            if (n >= itemWeights.length) {
              continue pick;
            }
            sum += itemWeights[n];
            if (roll < sum && canDropItem(n) && itemWeights[n] > 0) {
              kind = n;
              continue pick;
            }
            n++;
          }
        }
        kind = 10;
      } else {
        if (forDrop) {
          if (itemPoolSize > 0) {
            kind = itemPool[0];
          }
          int n = 0;
          while (true) {
            if (n >= itemPoolSize) {
              continue pick;
            }
            int candidate;
            if (canDropItem(candidate = itemPool[Math.abs(random.nextInt()) % itemPoolSize])) {
              kind = candidate;
              continue pick;
            }
            if (canDropItem(itemPool[n])) {
              kind = itemPool[n];
            }
            n++;
          }
        }
        do {
          kind = Math.abs(random.nextInt()) % ITEM_ENABLED.length;
        } while (!ITEM_ENABLED[kind]);
      }
    } while (!forDrop && kind == 21);
    return kind;
  }

  private static boolean canDropItem(int kind)
  {
    boolean allowed = false;
    if ((kind != 14 && kind != 8 && kind != 7 || floorType != 1 && floorType != 2) && (kind != 19 && kind != 20 || gameType != 2)
        && (paddles[0][2] & 1 << kind) == 0 && (kind != 10 || floorType != 1)) {
      allowed = true;
    }
    return allowed;
  }

  private static void spawnSecondPaddle()
  {
    initObject(paddles[1], 4096, 1, 0, paddles[0][4], floors[currentFloor][4] + (TILE_H << 1), paddles[0][6], 0, paddles[0][13], paddles[0][14], paddles[0][15]);
  }

  private static void resetObjects(int floor, boolean keepItems, boolean resetItems)
  {
    initObject(paddles[0], 4096, 1, keepItems ? paddles[0][2] : 0, (TILE_W * gridWidth - 1020) / 2, floors[floor][4] + TILE_H * (gridHeight - 2), maxPaddleSpeed, 0, 0, 1020, 270);
    initObject(paddles[1], 4096, 0, keepItems ? paddles[1][2] : 0, paddles[0][4], floors[floor][4] + (TILE_H << 1), paddles[0][6], 0, 0, 1020, 270);
    for (int b = 0; b < 1; b++) {
      initObject(balls[0], 4097, 18, 0, paddles[0][4] + paddles[0][14] / 2, floors[floor][4] + TILE_H * (gridHeight - 2) - TILE_H / 2, 0, 0, 135, 270, 270);
    }
    if (resetItems) {
      for (int n = 0; n < MAX_ITEMS; n++) {
        initObject(items[n], 4098, 0, 0, 0, 0, 0, 0, 0, 495, 330);
      }
    }
  }

  public static final int toScreenX(int x)
  {
    return (x - cameraX) / 30 + offsetX;
  }

  public static final int toScreenY(int y)
  {
    return (y - cameraY) / 30;
  }

  public static final int cellToScreenX(int column)
  {
    return column * cellWidth + offsetX;
  }

  public static final int cellToScreenY(int row)
  {
    return row * cellHeight;
  }

  private static void initObject(int[] obj, int kind, int status, int flags, int x, int y, int vx, int vy, int radius, int width, int height)
  {
    obj[0] = kind;
    obj[1] = status;
    obj[2] = flags;
    obj[3] = 0;
    obj[4] = x;
    obj[5] = y;
    obj[6] = vx;
    obj[7] = vy;
    obj[9] = 0;
    obj[8] = 0;
    obj[13] = radius;
    obj[14] = width;
    obj[15] = height;
    obj[16] = -1;
  }

  private static void moveObject(int[] obj, int index, int delta)
  {
    if (obj[1] != 0) {
      switch (obj[0]) {
        case 4096:
          {
            obj[9] = obj[4];
            if (index == 0) {
              boolean reversed = (paddles[0][2] & 0x100000) != 0;
              boolean left = reversed ? rightPressed : leftPressed;
              boolean right = reversed ? leftPressed : rightPressed;
              switch (obj[1]) {
                case 1:
                  {
                    if (left && obj[6] > 0) {
                      paddleAccelCurrent = -paddleAccel;
                      obj[6] = -minPaddleSpeed;
                    }
                    if (right && obj[6] < 0) {
                      paddleAccelCurrent = paddleAccel;
                      obj[6] = minPaddleSpeed;
                    }
                    if (!left && !right) {
                      obj[6] = (obj[6] > 0 ? 1 : -1) * minPaddleSpeed;
                    } else {
                      int dx = obj[6] * delta >> 10;
                      boolean upperLeft = ballNearWall(true, true, 0);
                      boolean upperRight = ballNearWall(true, false, 0);
                      boolean lowerLeft = ballNearWall(false, true, 0);
                      boolean lowerRight = ballNearWall(false, false, 0);
                      boolean hitLeft = touchesWall(obj, false, dx, false, true);
                      boolean hitRight = touchesWall(obj, false, dx, false, false);
                      boolean twoPaddles = paddles[1][1] == 1;
                      boolean ballHeld = balls[0][1] == 17;
                      boolean upperLeftMoved = ballNearWall(true, true, dx);
                      boolean upperRightMoved = ballNearWall(true, false, dx);
                      boolean lowerLeftMoved = ballNearWall(false, true, dx);
                      boolean lowerRightMoved = ballNearWall(false, false, dx);
                      if (obj[6] < 0 && (!hitLeft && !ballHeld || !twoPaddles && !ballHeld && !lowerLeft
                          || !ballHeld && !upperLeft && !lowerLeft) || obj[6] > 0 && (!hitRight && !ballHeld
                          || !twoPaddles && !ballHeld && !lowerRight || !ballHeld && !upperRight && !lowerRight)) {
                        obj[4] += dx;
                        obj[6] += paddleAccelCurrent * delta >> 10;
                      } else if (obj[6] < 0 && hitLeft && !ballHeld && (twoPaddles && upperLeft || lowerLeft)) {
                        obj[4] = 300;
                      } else if (obj[6] > 0 && hitRight && !ballHeld && (twoPaddles && upperRight || lowerRight)) {
                        obj[4] = gridWidth * TILE_W - obj[14] - 270 - 30;
                      } else if (obj[6] < 0 && ballHeld && (lowerLeftMoved || twoPaddles && upperLeftMoved)) {
                        obj[4] = balls[0][13] - balls[0][9] + 60;
                      } else if (obj[6] > 0 && ballHeld && (lowerRightMoved || twoPaddles && upperRightMoved)) {
                        obj[4] = gridWidth * TILE_W - (balls[0][13] + balls[0][9] + 60);
                      } else if (obj[6] < 0 && (!hitLeft && ballHeld || !twoPaddles && ballHeld && !lowerLeftMoved
                          || ballHeld && !upperLeftMoved && !lowerLeftMoved) || obj[6] > 0 && (!hitRight && ballHeld
                          || !twoPaddles && ballHeld && !lowerRightMoved || ballHeld && !upperRightMoved && !lowerRightMoved)) {
                        obj[4] += dx;
                        obj[6] += paddleAccelCurrent * delta >> 10;
                      }
                    }
                    if (left) {
                      queueEvent(70, 1, 0);
                    } else if (right) {
                      queueEvent(70, 2, 0);
                    } else {
                      queueEvent(70, 0, 0);
                    }
                    int minOffset = obj[14] / 2;
                    int maxOffset = obj[14] / 2;
                    for (int b = 0; b < 1; b++) {
                      if (balls[b][1] == 18 || balls[b][1] == 17) {
                        idleTime = 0;
                      }
                      if (balls[b][1] == 18) {
                        minOffset = 0;
                        maxOffset = obj[14] + 30;
                        break;
                      }
                    }
                    if (obj[4] < -minOffset) {
                      obj[4] = -minOffset;
                    } else if (obj[4] > TILE_W * gridWidth - maxOffset) {
                      obj[4] = TILE_W * gridWidth - maxOffset;
                    }
                    if (Math.abs(obj[6]) > maxPaddleSpeed) {
                      obj[6] = (obj[6] > 0 ? 1 : -1) * maxPaddleSpeed;
                    }
                    break;
                  }
                case 2:
                  if (obj[3] > 100) {
                    obj[1] = 1;
                    obj[6] = (obj[6] > 0 ? 1 : -1) * minPaddleSpeed;
                    break;
                  }
                  obj[3] += delta;
                  break;
                default:
                  break;
              }
              break;
            }
            obj[4] = paddles[0][4];
            obj[6] = paddles[0][6];
            break;
          }
        case 4097:
          {
            switch (obj[1]) {
              case 16:
                if (obj[16] != -1) {
                  int cell = obj[23];
                  int type = cell & 0xffff;
                  int brick = cell >> 16 & 0xffff;
                  int kind = 0;
                  if (cell != 4096 && type > 4) {
                    kind = bricks[brick] >> 23 & 0x3f;
                  }
                  if (cell == 4096) {
                    onBallHit(index, 12, -1, -1, false);
                  } else {
                    onBallHit(index, 14, type, brick, false);
                    if (kind != 2 && kind != 0) {
                      idleTime = 0;
                    }
                  }
                  if (cell == 4096) {
                    obj[6] = (ballSpeed * speedFactor * obj[19] >> 3) / FIXED_ONE;
                    obj[7] = (ballSpeed * speedFactor * obj[20] >> 3) / FIXED_ONE;
                    obj[9] = obj[17] + obj[21] - paddles[0][9];
                  } else if ((paddles[0][2] & 0x400) == 0 || type < 5 || kind == 2 || kind == 7 || kind == 8
                      || kind == 9 || kind == 10 || kind == 11) {
                    if (floors[currentFloor][0] != 1 && floors[currentFloor][0] != 2 || obj[16] != 0) {
                      // 沿法线反弹
                      int along = dot(obj[6], obj[7], obj[19], obj[20]);
                      int across = dot(obj[6], obj[7], -obj[20], obj[19]);
                      obj[6] = (-across * obj[20] - along * obj[19]) / FIXED_ONE;
                      obj[7] = (across * obj[19] - along * obj[20]) / FIXED_ONE;
                    } else if (type > 5) {
                      queueEvent(80, 500, 3);
                    }
                  }
                  obj[4] = obj[17] + obj[21];
                  obj[5] = obj[18] + obj[22];
                  break;
                }
                obj[4] += obj[6] * delta >> 10;
                obj[5] += obj[7] * delta >> 10;
                obj[6] += obj[10];
                obj[10] = 0;
                break;
              case 17:
                if (firePressed || paddles[0][1] == 2 || obj[2] == 1) {
                  ballLaunched = true;
                  obj[1] = 16;
                  onBallHit(index, 12, -1, -1, true);
                }
                obj[4] = paddles[0][4] + obj[9];
                break;
              case 18:
                if (firePressed) {
                  speedFactor = 8;
                  obj[1] = 16;
                  int angle;
                  int sinValue = sin((angle = Math.abs(random.nextInt()) % 100 / 8 + 64) == 64 ? 63 : angle) >> 8;
                  int cosValue = cos(angle == 64 ? 63 : angle) >> 8;
                  obj[7] -= ballSpeed * speedFactor * sinValue >> 11;
                  obj[6] += ballSpeed * speedFactor * cosValue >> 11;
                  firePressed = false;
                  ballLaunched = true;
                  onBallHit(index, 12, -1, -1, true);
                }
                obj[4] = paddles[0][4] + paddles[0][14] / 2;
                break;
              default:
                break;
            }
            obj[2] = 0;
            break;
          }
        case 4098:
          {
            if (obj[1] != 0) {
              if (obj[3] > 12000) {
                obj[1] = 0;
                break;
              }
              obj[4] += obj[6] * delta >> 10;
              obj[5] += obj[7] * delta >> 10;
              obj[3] += delta;
            }
            break;
          }
        default:
          break;
      }
    }
    obj[16] = -1;
  }

  private static boolean ballNearWall(boolean upper, boolean left, int dx)
  {
    boolean near = false;
    for (int b = 0; b < 1; b++) {
      if (touchesWall(balls[0], true, dx, upper, left)) {
        near = true;
        break;
      }
    }
    return near;
  }

  private static boolean touchesWall(int[] obj, boolean isBall, int dx, boolean upper, boolean left)
  {
    int wallX = left ? -maxPaddleSpeed : gridWidth * TILE_W - 135 - 30;
    int wallY = upper ? paddles[1][5] : paddles[0][5];
    int wallWidth = wallReach;
    boolean touching;
    if (obj != null) {
      int x1 = obj[4] - (isBall ? obj[13] : 0) + dx;
      int y1 = obj[5] - (isBall ? obj[13] : 0);
      int x2 = obj[14] + x1;
      int y2 = obj[15] + y1;
      touching = wallX <= x2 && wallX + wallWidth >= x1 && wallY <= y2 && wallY + 270 >= y1;
    } else {
      touching = false;
    }
    return touching;
  }

  private static boolean overlaps(int[] first, int[] second, boolean exactBounds, boolean centeredTarget)
  {
    if (first != null && second != null) {
      int x1 = first[4];
      int y1 = first[5];
      int x2 = first[14] + x1;
      int y2 = first[15] + y1;
      int otherX1 = second[4] - second[14] / 2;
      int otherY1 = second[5] - second[15] / 2;
      int otherX2 = second[14] + otherX1;
      int otherY2 = second[15] + otherY1;
      if (otherX1 <= x2 && otherX2 >= x1 && otherY1 <= y2 && otherY2 >= y1) {
        return true;
      }
      return false;
    }
    return false;
  }

  private static boolean findCollision(int[] obj, int[] target, int delta, boolean keepNearest)
  {
    boolean found = false;
    int nearestHit = -1;
    int nearest = keepNearest ? obj[16] : -1;
    int nextX = obj[4] + (obj[6] * delta >> 10);
    int nextY = obj[5] + (obj[7] * delta >> 10);
    for (int n = 0; n < 3; n++) {
      hits[n][0] = -1;
    }
    if (obj[6] != 0 || obj[7] != 0) {
      if (target == null) {
        // 三条射线：中心与两侧
        int speed = sqrt(obj[6] * obj[6] + obj[7] * obj[7]);
        int sideX = 5 * obj[13] * obj[6] / (speed * 6);
        int sideY = 5 * obj[13] * obj[7] / (speed * 6);
        rayOffsets[0] = -sideY;
        rayOffsets[1] = sideX;
        rayOffsets[2] = sideX;
        rayOffsets[3] = sideY;
        rayOffsets[4] = sideY;
        rayOffsets[5] = -sideX;
        for (int n = 0; n < 3; n++) {
          if (traceRay(hits[n], obj[4] + rayOffsets[n * 2], obj[5] + rayOffsets[n * 2 + 1], nextX + rayOffsets[n * 2],
              nextY + rayOffsets[n * 2 + 1], true) && (nearest == -1 || nearest > hits[n][0])) {
            nearestHit = n;
            nearest = hits[n][0];
          }
        }
      } else {
        rayOffsets[0] = 0;
        rayOffsets[1] = (obj[7] > 0 ? 1 : -1) * obj[13] / 2;
        int[] result = hits[0];
        int startX = obj[4] + rayOffsets[0];
        int startY = obj[5] + rayOffsets[1];
        int endX = nextX + rayOffsets[0];
        int endY = nextY + rayOffsets[1];
        boolean collided = false;
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minY = Math.min(startY, endY);
        int maxY = Math.max(startY, endY);
        int left = target[4];
        int top = target[5];
        int right = left + target[14];
        int bottom = top + target[15];
        if (minX <= right && maxX >= left && minY <= bottom && maxY >= top) {
          int stepX = endX - startX < 0 ? -1 : endX - startX > 0 ? 1 : 0;
          int stepY = endY - startY < 0 ? -1 : endY - startY > 0 ? 1 : 0;
          int point = 0;
          if (startX <= right && startX >= left && startY <= bottom && startY >= top) {
            if (target[6] > 0) {
              int push = right - startX + 10;
              if (right < gridWidth * TILE_W - 270) {
                startX += push;
              } else {
                target[4] -= push;
              }
            } else {
              int push = startX + 10 - left;
              if (left > 270) {
                startX -= push;
              } else {
                target[4] += push;
              }
            }
            paddles[0][3] = 0;
            paddles[0][1] = 2;
            stepX = 0;
            stepY = 1;
            point = 0;
            intersection[0] = startX;
            intersection[1] = startY;
            collided = true;
          } else {
            if (stepX != 0) {
              intersection[0] = stepX == 1 ? left : right;
              intersection[1] = (endY - startY) * (intersection[0] - startX) / (endX - startX) + startY;
            }
            if (stepY != 0) {
              intersection[3] = stepY == 1 ? top : bottom;
              intersection[2] = (endX - startX) * (intersection[3] - startY) / (endY - startY) + startX;
            }
            if (intersection[2] >= left && intersection[2] <= right && intersection[3] >= top && intersection[3] <= bottom) {
              stepX = 0;
              point = 2;
              collided = true;
            } else if (intersection[0] >= left && intersection[0] <= right && intersection[1] >= top && intersection[1] <= bottom) {
              stepY = 0;
              point = 0;
              paddles[0][3] = 0;
              paddles[0][1] = 2;
              collided = true;
            }
          }
          if (collided) {
            boolean plain = true;
            if (target[0] == 4096) {
              // 挡板：按击中位置决定反弹角度
              stepY = target == paddles[0] ? 1 : -1;
              int angle;
              int normalX = cos((angle = (intersection[point] - left) * -100 / target[14] + 114) == 64 ? 63 : angle) * FIXED_ONE >> 16;
              int normalY = sin(angle == 64 ? 63 : angle) * FIXED_ONE * stepY >> 16;
              int distX = intersection[point] - startX;
              int distY = intersection[point + 1] - startY;
              setHit(result, distX * distX + distY * distY, intersection[point], intersection[point + 1], normalX, -normalY, -stepX, -stepY);
              result[7] = 0 << 16 | target[0];
              plain = false;
            }
            if (plain) {
              int distX = intersection[point] - startX;
              int distY = intersection[point + 1] - startY;
              setHit(result, distX * distX + distY * distY, intersection[point], intersection[point + 1], -stepX * FIXED_ONE, -stepY * FIXED_ONE, -stepX, -stepY);
              result[7] = 0 << 16 | target[0];
            }
          }
        }
        if (collided && (nearest == -1 || nearest > hits[0][0])) {
          nearestHit = 0;
        }
      }
    }
    if (nearestHit != -1 && (!keepNearest || obj[16] < 0 || obj[16] > hits[nearestHit][0])) {
      obj[16] = hits[nearestHit][0];
      obj[17] = hits[nearestHit][1] - rayOffsets[nearestHit * 2];
      obj[18] = hits[nearestHit][2] - rayOffsets[nearestHit * 2 + 1];
      obj[19] = hits[nearestHit][3];
      obj[20] = hits[nearestHit][4];
      obj[21] = hits[nearestHit][5];
      obj[22] = hits[nearestHit][6];
      obj[23] = hits[nearestHit][7];
      found = true;
    }
    return found;
  }

  private static int itemInstances(int item)
  {
    int count = 1;
    switch (item) {
      case 4:
        count = 3;
        break;
      case 5:
        count = 3;
        break;
      case 6:
        count = bombCount;
        break;
      case 7:
      case 8:
        count = 1;
        break;
      case 11:
        count = 1;
        break;
      case 12:
        count = 1;
        break;
      default:
        break;
    }
    return count;
  }

  private static boolean activateItem(int item, int inst)
  {
    boolean notFired = true;
    switch (item) {
      case 4:
        if (launching) {
          lasers[inst][0] |= 0x80000000;
        }
        break;
      case 5:
        if (launching && missilesReady > 0 && (missiles[inst][0] >> 31 & 1) == 0) {
          missiles[inst][0] = Integer.MIN_VALUE;
          missiles[inst][1] = paddles[0][4] + paddles[0][14] / 2;
          missiles[inst][3] = paddles[0][5] - TILE_H;
          missiles[inst][2] = missiles[inst][1];
          missiles[inst][4] = 0;
          missilesReady--;
          notFired = false;
        }
        break;
      case 6:
        if (launching) {
          bombs[bombCount - 1][0] = (bombs[bombCount - 1][0] & ~0xff0000 | 0x10000) & ~0xffff | 0x12c;
          notFired = false;
        }
        break;
      case 7:
        chargesReady = 1;
        chargesLeft = 1;
        break;
      case 8:
        chargesLeft = 1;
        chargesReady = 0;
        break;
      case 11:
        if (launching && (rockets[inst][0] >> 16 & 0xff) == 0) {
          rockets[inst][0] |= 0x80000000;
          rockets[inst][0] |= 0x10000;
          rockets[inst][1] = paddles[0][4] + paddles[0][14] / 2;
          rockets[inst][2] = paddles[0][5] - TILE_H;
          rockets[inst][3] = rockets[inst][2];
          rockets[inst][4] = rocketSpeed;
          notFired = false;
        }
        break;
      case 12:
        if (launching && (orbiters[inst][0] >> 16 & 0xff) == 0) {
          orbiters[inst][0] = orbiters[inst][0] & ~0xff0000 | 0x10000;
          orbiters[inst][3] = balls[inst][4];
          orbiters[inst][4] = balls[inst][5];
        }
        break;
      case 17:
        {
          if (paddles[0][14] == 660) {
            paddles[0][4] -= 180;
            paddles[0][14] = 1020;
            paddles[1][4] -= 180;
            paddles[1][14] = 1020;
          }
          int grow = (1380 - paddles[0][14]) / 2;
          paddles[0][4] -= grow;
          paddles[0][14] = 1380;
          paddles[1][4] -= grow;
          paddles[1][14] = 1380;
          balls[0][2] = 1;
          break;
        }
      case 18:
        {
          if (paddles[0][14] == 1380) {
            paddles[0][4] += 180;
            paddles[0][14] = 1020;
            paddles[1][4] += 180;
            paddles[1][14] = 1020;
          }
          int grow = (660 - paddles[0][14]) / 2;
          paddles[0][4] -= grow;
          paddles[0][14] = 660;
          paddles[1][4] -= grow;
          paddles[1][14] = 660;
          balls[0][2] = 1;
          break;
        }
      default:
        break;
    }
    return notFired;
  }

  private static void onBallHit(int ball, int event, int cellType, int brick, boolean launch)
  {
    int active = paddles[0][2];
    int hitKind;
    if (((active & 0x80) != 0 || (active & 0x100) != 0) && (hitKind = brick == -1 ? 0 : bricks[brick] >> 23 & 0x3f) != 1
        && hitKind != 6 && hitKind != 2) {
      int charge;
      boolean armed;
      if (!(armed = ((charge = charges[ball][0]) >> 31 & 1) != 0) && chargesReady > 0) {
        charge = charge | 0x80000000 | (((active & 0x80) != 0 ? 1 : 3) & 0x7f) << 16;
        chargesReady--;
        armed = true;
      }
      if (armed) {
        int phase;
        if ((phase = charge >> 24 & 0x7f) == 0 && event == 12) {
          phase = 1;
        } else if (phase == 1 && event == 14 && cellType > 4) {
          charge = charge & ~0xffff | brick & 0xffff;
          phase = 2;
        }
        charge = charge & 0x80ffffff | (phase & 0x7f) << 24;
      }
      charges[ball][0] = charge;
    }
    if ((active & 8) != 0 && event == 12 && !launch) {
      balls[ball][1] = 17;
    }
  }

  private static int updateItem(int item, int inst, int delta)
  {
    int result = 0;
    switch (item) {
      case 3:
        if (!catchActive) {
          paddles[0][2] ^= 8;
        }
        return result;
      case 4:
        {
          int event = 0;
          int laser;
          if (((laser = lasers[inst][0]) >> 31 & 1) != 0) {
            int phase;
            if ((phase = laser >> 24 & 0x3f) == 1) {
              if ((laser >> 30 & 1) != 0) {
                laser = laser & ~0xf00000 | ((brickType(bricks[laser & 0xffff]) == 2 ? 4 : 1) & 0xf) << 20;
                event = 63;
              } else {
                int cooldown;
                if (tick && (cooldown = (laser >> 20 & 0xf) - 1) >= 0) {
                  laser = laser & ~0xf00000 | (cooldown & 0xf) << 20;
                }
              }
              laser &= 0xbfffffff;
            } else if (phase == 2) {
              laser &= 0xc0ffffff;
              event = 62;
            }
            if (inst == 0) {
              laserTime -= delta;
            }
          }
          if (laserTime <= 0) {
            if (inst == 2) {
              paddles[0][2] ^= 0x10;
            }
            laser &= 0x7fffffff;
          }
          lasers[inst][0] = laser;
          return event;
        }
      case 5:
        {
          int event = 0;
          int missile;
          if (((missile = missiles[inst][0]) >> 31 & 1) == 1) {
            int phase;
            if ((phase = missile >> 16 & 0xff) == 1) {
              missile = (missile & 0x7fffffff) & ~0xff0000 | 0x20000;
              event = 63;
              missilesFree++;
            } else if (phase == 0) {
              missiles[inst][1] = missiles[inst][2];
              missiles[inst][2] += missiles[inst][4] * delta >> 10;
              missiles[inst][3] += missileSpeed * delta >> 10;
              int distance = (missiles[inst][1] - (paddles[0][4] + paddles[0][14] / 2)) / TILE_W;
              missiles[inst][4] += (distance > 0 ? -1 : 1) * (distance * 256 * distance * delta >> 10);
            }
          }
          if (missilesFree == 3) {
            paddles[0][2] ^= 0x20;
          }
          missiles[inst][0] = missile;
          return event;
        }
      case 6:
        {
          int event = 0;
          int bomb;
          int phase;
          if ((phase = (bomb = bombs[inst][0]) >> 16 & 0xff) == 1 && transition == 0) {
            int remaining;
            if ((remaining = (bomb & 0xffff) - delta) < 0) {
              bomb &= ~0xff0000;
              event = 64;
              bombCount--;
            } else {
              bomb = bomb & ~0xffff | remaining & 0xffff;
            }
          }
          if (bombCount == 0) {
            paddles[0][2] ^= 0x40;
          }
          bombs[inst][0] = bomb;
          return event;
        }
      case 7:
      case 8:
        {
          int charge;
          int phase = (charge = charges[inst][0]) >> 24 & 0x7f;
          if ((charge >> 31 & 1) != 0 && phase == 3) {
            charge &= 0x7fffffff;
            if (--chargesLeft <= 0) {
              if (item == 7) {
                paddles[0][2] ^= 0x80;
              } else {
                paddles[0][2] ^= 0x100;
              }
              chargesReady = 0;
            }
          }
          charges[inst][0] = charge;
          break;
        }
      case 9:
        {
          if ((attractTime = Math.max(0, attractTime - delta)) == 0) {
            paddles[0][2] ^= 0x200;
          } else {
            int center = paddles[0][4] + paddles[0][14] / 2;
            for (int b = 0; b < 1; b++) {
              int distance;
              balls[0][10] = Math.min(((distance = (balls[0][4] - center) / TILE_W) > 0 ? -1 : 1)
                  * (distance * 32 * distance * delta >> 10), 5 * ballSpeed);
            }
          }
          return 0;
        }
      case 10:
        if ((pierceTime = Math.max(0, pierceTime - delta)) == 0) {
          paddles[0][2] ^= 0x400;
        }
        return 0;
      case 11:
        {
          int rocket;
          if (((rocket = rockets[inst][0]) >> 31 & 1) == 1) {
            int phase;
            if ((phase = rocket >> 16 & 0xff) == 1) {
              rockets[inst][2] = rockets[inst][3];
              rockets[inst][3] += rockets[inst][4] * delta >> 10;
              rockets[inst][4] += delta * -5000 >> 10;
              rockets[inst][5] -= delta;
              if (rockets[inst][5] < 0) {
                phase = 3;
                rocketCount--;
              }
            } else if (phase == 2) {
              phase = 3;
              rocketCount--;
            }
            rockets[inst][0] = rocket & ~0xff0000 | (phase & 0xff) << 16;
          }
          if (rocketCount == 0) {
            paddles[0][2] ^= 0x800;
          }
          return 0;
        }
      case 12:
        {
          int orbiter;
          int phase;
          if ((phase = (orbiter = orbiters[inst][0]) >> 16 & 0xff) == 0) {
            orbiters[inst][1] = balls[inst][4];
            orbiters[inst][2] = balls[inst][5];
            orbiters[inst][5] += delta * 384 >> 10;
            orbiters[inst][1] += orbitRadius * cos(orbiters[inst][5] % 256) >> 16;
            orbiters[inst][2] += orbitRadius * sin(orbiters[inst][5] % 256) >> 16;
          } else if (phase == 1) {
            orbiters[inst][5] += delta * 384 >> 10;
            orbiters[inst][1] = orbiters[inst][3] + (orbitRadius * cos(orbiters[inst][5] % 256) >> 16);
            orbiters[inst][2] = orbiters[inst][4] + (orbitRadius * sin(orbiters[inst][5] % 256) >> 16);
            if (inst == 0) {
              orbiterTime -= delta;
            }
            if (orbiterTime < 0) {
              phase = 2;
            }
          } else if (phase == 3) {
            orbiter &= 0x7fffffff;
            paddles[0][2] ^= 0x1000;
          }
          orbiters[inst][0] = orbiter & ~0xff0000 | (phase & 0xff) << 16;
          break;
        }
      case 15:
      case 16:
        {
          if ((multiplierTime = Math.max(0, multiplierTime - delta)) == 0) {
            scoreMultiplier = 1;
            paddles[0][2] ^= 1 << item;
          }
          return 0;
        }
      case 17:
        if (resizeTime == 0) {
          paddles[0][4] += 180;
          paddles[0][14] = 1020;
          paddles[1][4] += 180;
          paddles[1][14] = 1020;
          paddles[0][2] ^= 0x20000;
        }
        return result;
      case 18:
        if (resizeTime == 0) {
          paddles[0][4] -= 180;
          paddles[0][14] = 1020;
          paddles[1][4] -= 180;
          paddles[1][14] = 1020;
          paddles[0][2] ^= 0x40000;
        }
        return result;
      case 20:
        if ((reverseTime = Math.max(0, reverseTime - delta)) == 0) {
          paddles[0][2] ^= 0x100000;
        }
        break;
      default:
        return result;
    }
    result = 0;
    return result;
  }

  private static void enterFloor(int floor)
  {
    currentFloor = floor;
    bricksLeft = floors[currentFloor][2];
    paddleCount = 1;
    floorType = DCWall.gameMode == 2 && DCWall.currentLevel >= 60 ? 1 : floors[currentFloor][0];
    int music = currentMusic;
    if (!showIntro && (floorType == 3 || floorType == 1 || floorType == 2)) {
      music = 589824;
    }
    if (playingMusic != music) {
      playingMusic = music;
      AppResources.playSound(music, -1);
    }
    boolean revived = false;
    int first = floors[currentFloor][7];
    int count = floors[currentFloor][1];
    hasPaddleBrick = false;
    paddleBrickIndex = -1;
    hasWarpBrick = false;
    warpBrickIndex = -1;
    for (int n = first; n < first + count; n++) {
      int value = withTimer(withAnim(bricks[n], 0), 0);
      if (DCWall.gameMode != 2) {
        if ((value >> 23 & 0x3f) == 1) {
          if (!isAlive(value)) {
            floors[currentFloor][2]++;
            bricksLeft++;
            value &= 0x7fffffff;
            revived = true;
          }
          hasPaddleBrick = true;
          paddleBrickIndex = n;
        } else {
          if ((value >> 23 & 0x3f) == 6 && isAlive(value)) {
            hasWarpBrick = true;
            warpBrickIndex = n;
          }
        }
      }
      bricks[n] = value;
    }
    if (DCWall.gameMode != 2 && bricksLeft == 1 && hasPaddleBrick && revived) {
      bricks[paddleBrickIndex] = bricks[paddleBrickIndex] | 0x80000000;
      hasPaddleBrick = false;
      paddleBrickIndex = -1;
      spawnSecondPaddle();
      paddleCount = 2;
      floors[currentFloor][2] = 0;
      bricksLeft = 0;
    }
    buildGrid(currentFloor);
  }

  public static void buildGrid(int floor)
  {
    for (int row = 0; row < gridHeight; row++) {
      for (int column = 0; column < gridWidth; column++) {
        grid[column][row] = 0;
      }
    }
    int first = floors[floor][7];
    int count = floors[floor][1];
    for (int n = first; n < first + count; n++) {
      int column = bricks[n] >> 5 & 0x1f;
      int row = bricks[n] & 0x1f;
      if (isAlive(bricks[n])) {
        // 格子值：高 16 位砖块编号，低 16 位格子类型
        switch (bricks[n] >> 29 & 3) {
          case 1:
            grid[column][row] = n << 16 | 5;
            break;
          case 2:
            grid[column + 1][row] = n << 16 | 7;
            grid[column][row] = n << 16 | 6;
            break;
          case 3:
            grid[column + 1][row + 1] = n << 16 | 11;
            grid[column][row + 1] = n << 16 | 10;
            grid[column + 1][row] = n << 16 | 9;
            grid[column][row] = n << 16 | 8;
            break;
          default:
            break;
        }
      }
    }
  }

  private static boolean inTraceArea(int x, int y)
  {
    int bounds = floors[currentFloor][3];
    int left = (0xff & bounds >> 24) * TILE_W;
    int top = (0xff & bounds >> 16) * TILE_H + floors[currentFloor][4];
    int width = (0xff & bounds >> 8) * TILE_W;
    int height = (0xff & bounds) * TILE_H;
    if (x >= left && x <= left + width && y >= top && y <= top + height || x <= 0 || x >= gridWidth * TILE_W || y - floors[currentFloor][4] <= 0
        || y - floors[currentFloor][4] >= gridHeight * TILE_H) {
      return true;
    }
    return false;
  }

  public static int cellAt(int column, int row)
  {
    int cell;
    if (row < 0) {
      cell = 3;
    } else if (row >= gridHeight) {
      cell = 4;
    } else if (column < 0) {
      cell = 1;
    } else if (column >= gridWidth) {
      cell = 2;
    } else {
      cell = grid[column][row];
    }
    return cell;
  }

  private static int cellBrick(int cell)
  {
    return cell >> 16 & 0xffff;
  }

  public static int cellType(int cell)
  {
    return cell & 0xffff;
  }

  private static void animateBricks(int delta)
  {
    if (tick) {
      int first = floors[currentFloor][7];
      int count = floors[currentFloor][1];
      for (int n = first; n < first + count; n++) {
        int value;
        if (isAlive(value = bricks[n])) {
          int anim = value >> 12 & 7;
          int timer;
          boolean expired = (timer = Math.max((value >> 15 & 0x1f) - 1, 0)) == 0;
          int updated = withTimer(value, timer);
          switch (anim) {
            case 1:
              if (expired) {
                updated = withAnim(updated, 2);
              }
              break;
            case 2:
              updated = withAnim(updated, 0);
              break;
            case 3:
              if (expired) {
                updated = withTimer(withAnim(updated, 4), 20);
              }
              break;
            case 4:
              if (expired) {
                updated = withAnim(updated, 0);
              }
              break;
            default:
              break;
          }
          if (anim != (updated >> 12 & 7)) {
            queueEvent(45, updated >> 12 & 7, n);
          }
          bricks[n] = updated;
        }
      }
    }
    switch (floorType) {
      case 0:
      case 3:
        return;
      case 1:
        // 蛇形关卡移动
        if (tick) {
          if ((speedupTimer = Math.max(speedupTimer - 1, 0)) == 0) {
            moveInterval = 1;
          }
          hitDelay = Math.max(hitDelay - 1, 0);
          moveTimer = Math.max(moveTimer - 1, 0);
          if (hitDelay == 0 && moveTimer == 0) {
            int segment = segmentsHit;
            int next = segmentNext(snake[segment]);
            int position = snake[segment] & 0x7fff;
            int nextPosition = snake[next] & 0x7fff;
            while (true) {
              if ((position >> 13 & 3) == 0) {
                break;
              }
              int nextX = nextPosition & 0x1f;
              int nextY = nextPosition >> 5 & 0x1f;
              int moved;
              snake[segment] = setSegment(snake[segment], moved = setSegmentX(position, nextX));
              snake[segment] = setSegment(snake[segment], setSegmentY(moved, nextY));
              segment = next;
              next = segmentNext(snake[next]);
              position = snake[segment] & 0x7fff;
              nextPosition = snake[next] & 0x7fff;
            }
            int head = snake[segment] & 0x7fff;
            int headX = head & 0x1f;
            int headY = head >> 5 & 0x1f;
            int direction = head >> 10 & 7;
            int targetX = waypoints[waypointIndex] >> 16 & 0xffff;
            int targetY = waypoints[waypointIndex] & 0xffff;
            int diffX = targetX - headX;
            int diffY = targetY - headY;
            if (Math.abs(diffX) < snakeStep && Math.abs(diffY) < snakeStep) {
              if (++waypointIndex >= waypointCount) {
                int roll;
                if ((roll = Math.abs(random.nextInt()) % 100) < patternChance) {
                  pathMode = 1;
                } else if (roll - patternChance < chaseChance && snakeLength - segmentsHit > 8 && !showIntro) {
                  pathMode = 2;
                } else {
                  pathMode = 0;
                }
                switch (pathMode) {
                  case 0:
                    {
                      int x = snakeStep + Math.abs(random.nextInt()) % gridWidth;
                      int y = snakeStep + Math.abs(random.nextInt()) % 10;
                      waypoints[0] = packPoint(x, y);
                      waypointCount = 1;
                      break;
                    }
                  case 1:
                    {
                      int pattern = Math.abs(random.nextInt()) % snakePatterns.length;
                      int originX = snakePatterns[pattern][0] >> 16 & 0xffff;
                      int originY = snakePatterns[pattern][0] & 0xffff;
                      int rangeX = snakePatterns[pattern][1] >> 16 & 0xffff;
                      int rangeY = snakePatterns[pattern][1] & 0xffff;
                      int baseX = snakeStep + originX + Math.abs(random.nextInt()) % rangeX;
                      int baseY = snakeStep + originY + Math.abs(random.nextInt()) % rangeY;
                      waypointCount = snakePatterns[pattern].length - 2;
                      for (int n = 0; n < waypointCount; n++) {
                        waypoints[n] = packPoint(baseX + (snakePatterns[pattern][n + 2] >> 16 & 0xffff),
                            baseY + (snakePatterns[pattern][n + 2] & 0xffff));
                      }
                      break;
                    }
                  case 2:
                    {
                      int side = direction;
                      if (direction == 1) {
                        if (Math.abs(random.nextInt()) % 100 < 50) {
                          side = 2;
                        } else {
                          side = 3;
                        }
                      }
                      int x = snakeStep + chaseMargin + Math.abs(random.nextInt()) % (gridWidth - chaseMargin);
                      int y = snakeStep + chaseRowMin + Math.abs(random.nextInt()) % (chaseRowMax - chaseRowMin);
                      int edge = (snakeStep << 1) + gridWidth - 1;
                      if (side == 2) {
                        waypoints[0] = packPoint(0, headY);
                        waypoints[1] = packPoint(0, 0);
                        waypoints[2] = packPoint(x, 0);
                        waypoints[3] = packPoint(x, snakeStep + chaseDepth);
                      } else if (side == 3) {
                        waypoints[0] = packPoint(edge, headY);
                        waypoints[1] = packPoint(edge, 0);
                        waypoints[2] = packPoint(x, 0);
                        waypoints[3] = packPoint(x, snakeStep + chaseDepth);
                      } else {
                        waypoints[0] = packPoint(headX, 0);
                        if (Math.abs(random.nextInt()) % 100 < 50) {
                          waypoints[1] = packPoint(0, 0);
                          waypoints[2] = packPoint(0, y);
                          waypoints[3] = packPoint(snakeStep + gridWidth - 2, y);
                        } else {
                          waypoints[1] = packPoint(edge, 0);
                          waypoints[2] = packPoint(edge, y);
                          waypoints[3] = packPoint(snakeStep + 2, y);
                        }
                      }
                      waypointCount = 4;
                      break;
                    }
                  default:
                    break;
                }
                waypointIndex = 0;
              }
              diffX = (waypoints[waypointIndex] >> 16 & 0xffff) - headX;
              diffY = (waypoints[waypointIndex] & 0xffff) - headY;
            }
            if ((diffX > -snakeStep || direction != 2) && (diffX < snakeStep || direction != 3) && (diffY > -snakeStep || direction != 0)
                && (diffY < snakeStep || direction != 1)) {
              if (direction != 2 && direction != 3) {
                if (diffX < 0) {
                  direction = 2;
                } else {
                  direction = 3;
                }
              } else if (diffY < 0) {
                direction = 0;
              } else {
                direction = 1;
              }
              int type = 0;
              switch (direction) {
                case 0:
                  type = 7;
                  break;
                case 1:
                  type = 8;
                  break;
                case 2:
                  type = 9;
                  break;
                case 3:
                  type = 10;
                  break;
                default:
                  break;
              }
              int headBrick = segmentBrick(snake[snakeLength - 1]);
              bricks[headBrick] = withType(bricks[headBrick], type);
            }
            int moveX = 0;
            int moveY = 0;
            if (direction == 2) {
              moveX = -snakeStep;
            } else if (direction == 3) {
              moveX = snakeStep;
            } else if (direction == 0) {
              moveY = -snakeStep;
            } else if (direction == 1) {
              moveY = snakeStep;
            }
            int turned;
            snake[segment] = setSegment(snake[segment], turned = head & ~0x1c00 | (direction & 7) << 10);
            int moved;
            snake[segment] = setSegment(snake[segment], moved = setSegmentX(turned, headX + moveX));
            snake[segment] = setSegment(snake[segment], setSegmentY(moved, headY + moveY));
            moveTimer = moveInterval;
          }
          for (int n = 0; n < snakeLength; n++) {
            int x = (snake[n] & 0x7fff & 0x1f) - snakeStep;
            int y = ((snake[n] & 0x7fff) >> 5 & 0x1f) - snakeStep;
            int brick = segmentBrick(snake[n]);
            if (n > segmentsHit && x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
              if (!isAlive(bricks[brick])) {
                bricks[brick] = bricks[brick] & 0x7fffffff;
              }
              bricks[brick] = withX(bricks[brick], x);
              bricks[brick] = withY(bricks[brick], y);
            } else {
              bricks[brick] = bricks[brick] | 0x80000000;
            }
          }
          buildGrid(currentFloor);
        }
        return;
      case 2:
        // 整块砖块来回平移
        if (tick) {
          shiftCount++;
          if ((shiftDelay = Math.max(shiftDelay - 1, 0)) == 0) {
            shiftInterval = 1;
          }
          if ((shiftTimer = Math.max(shiftTimer - 1, 0)) == 0) {
            int moveX = 0;
            int moveY = 0;
            switch (shiftDirection) {
              case 0:
                if (blockX + blockWidth < gridWidth) {
                  moveX = 1;
                  break;
                }
                shiftDirection = 1;
                if (blockY + blockHeight < gridHeight - bottomMargin) {
                  moveY = 1;
                  break;
                }
                moveX = -1;
                break;
              case 1:
                if (blockX > 0) {
                  moveX = -1;
                  break;
                }
                if (blockY + blockHeight >= gridHeight - bottomMargin) {
                  shiftDirection = 3;
                  moveY = -1;
                  break;
                }
                shiftDirection = 0;
                moveY = 1;
                break;
              case 3:
                if (blockY > 0) {
                  moveY = -1;
                  break;
                }
                shiftDirection = 0;
                moveX = 1;
                break;
              default:
                break;
            }
            blockX += moveX;
            blockY += moveY;
            shiftTimer = shiftInterval;
            for (int n = 0; n < blockSize; n++) {
              if (isAlive(bricks[n])) {
                int x = (bricks[n] >> 5 & 0x1f) + moveX;
                int y = (bricks[n] & 0x1f) + moveY;
                bricks[n] = withX(bricks[n], x);
                bricks[n] = withY(bricks[n], y);
              }
            }
            buildGrid(currentFloor);
          }
        }
        break;
      default:
        break;
    }
  }

  public static boolean traceRay(int[] result, int x1, int y1, int x2, int y2, boolean checkArea)
  {
    int x = x1;
    int y = y1;
    int rowX = x1;
    int rowY = y1;
    int columnX = x1;
    int columnY = y1;
    int dx = x2 - x1;
    int dy = y2 - y1;
    int stepX = dx >= 0 ? TILE_W : -TILE_W;
    int stepY = dy >= 0 ? TILE_H : -TILE_H;
    boolean hit = false;
    boolean inArea = false;
    if (checkArea) {
      for (int n = 0; n < 1; n++) {
        if (inTraceArea(x1, y1) || inTraceArea(x2, y2)) {
          inArea = true;
          break;
        }
      }
      if (!inArea) {
        return false;
      }
    }
    if (floors[currentFloor][0] == 1 || floors[currentFloor][0] == 2) {
      int localX = x1;
      int localY = y1 - floors[currentFloor][4];
      if (localX % TILE_W != 0 && localY % TILE_H != 0) {
        int cell = cellAt(floorDiv(localX, TILE_W), floorDiv(localY, TILE_H));
        if ((cell & 0xffff) > 4) {
          if (floors[currentFloor][0] == 1) {
            setHit(result, 0, x2, y2, 0, FIXED_ONE, 0, 0);
          } else {
            setHit(result, 0, x1, y1, 0, FIXED_ONE, 0, 0);
          }
          result[7] = cell;
          return true;
        }
      }
    }
    if (dy != 0) {
      rowY = snapToGrid(y1, TILE_H, dy > 0);
      rowX = (x2 - x1) * (rowY - y1) / (y2 - y1) + x1;
    }
    if (dx != 0) {
      columnX = snapToGrid(x1, TILE_W, dx > 0);
      columnY = (y2 - y1) * (columnX - x1) / (x2 - x1) + y1;
    }
    // 沿网格线逐格前进
    while (x != x2 || y != y2) {
      int prevX = x;
      int prevY = y;
      boolean crossRow = false;
      boolean crossColumn = false;
      if (dx == 0
          || dy != 0 && Math.abs(x1 - rowX) <= Math.abs(x1 - columnX) && Math.abs(y1 - rowY) <= Math.abs(y1 - columnY)) {
        x = rowX;
        y = rowY;
        crossRow = true;
      }
      if (dy == 0
          || dx != 0 && Math.abs(x1 - rowX) >= Math.abs(x1 - columnX) && Math.abs(y1 - rowY) >= Math.abs(y1 - columnY)) {
        x = columnX;
        y = columnY;
        crossColumn = true;
      }
      rowY = crossRow ? rowY + stepY : rowY;
      rowX = crossRow ? (x2 - x1) * (rowY - y1) / (y2 - y1) + x1 : rowX;
      columnX = crossColumn ? columnX + stepX : columnX;
      columnY = crossColumn ? (y2 - y1) * (columnX - x1) / (x2 - x1) + y1 : columnY;
      if (Math.abs(x - x1) > Math.abs(x2 - x1) || Math.abs(y - y1) > Math.abs(y2 - y1)) {
        x = x2;
        y = y2;
      }
      int checkY = crossRow && crossColumn ? prevY : y;
      while (true) {
        int cellY = checkY;
        int column = gridIndex(x, TILE_W, dx > 0);
        int row = gridIndex(cellY - floors[currentFloor][4], TILE_H, dy > 0);
        int cellLeft = column * TILE_W;
        int cellTop = row * TILE_H + floors[currentFloor][4];
        int cell = cellAt(column, row);
        int type;
        if ((type = cell & 0xffff) != 0) {
          int exitY = cellY - cellTop;
          int exitX = x - cellLeft;
          int entryY = prevY - cellTop;
          int entryX = prevX - cellLeft;
          boolean blocked = true;
          switch (type) {
            case 0:
              blocked = false;
              break;
            case 1:
              setHit(result, 0, cellLeft + entryX, cellTop + entryY, FIXED_ONE, 0, 2, 0);
              break;
            case 2:
              setHit(result, 0, cellLeft + entryX, cellTop + entryY, -FIXED_ONE, 0, -2, 0);
              break;
            case 3:
              setHit(result, 0, cellLeft + entryX, cellTop + entryY, 0, FIXED_ONE, 0, 2);
              break;
            case 4:
              setHit(result, 0, cellLeft + entryX, cellTop + entryY, 0, -FIXED_ONE, 0, -2);
              break;
            case 5:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, true, true, true, true);
              break;
            case 6:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, true, false, true, true);
              break;
            case 7:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, false, true, true, true);
              break;
            case 8:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, true, false, true, false);
              break;
            case 9:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, false, true, true, false);
              break;
            case 10:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, true, false, false, true);
              break;
            case 11:
              blocked = hitEdge(result, cellLeft, cellTop, entryX, entryY, exitX, exitY, false, true, false, true);
              break;
            default:
              break;
          }
          hit = blocked;
        }
        if (hit && result != null) {
          int distX = result[1] - x1;
          int distY = result[2] - y1;
          result[0] = distX * distX + distY * distY;
          result[7] = cell;
        } else if (cellY != y) {
          checkY = y;
          continue;
        }
        if (hit) {
          return true;
        }
        break;
      }
    }
    return false;
  }

  private static int snapToGrid(int value, int size, boolean up)
  {
    int sign = value >= 0 ? 1 : -1;
    if (value >= 0 && !up || value < 0 && up) {
      return value / size * size;
    }
    return ((value - sign) / size + sign) * size;
  }

  private static int gridIndex(int value, int size, boolean up)
  {
    if (value >= 0) {
      if (up) {
        return (value - 1) / size;
      }
      return value / size;
    }
    if (up) {
      return value / size - 1;
    }
    return (value + 1) / size - 1;
  }

  private static int floorDiv(int value, int size)
  {
    if (value >= 0) {
      return value / size;
    }
    return value / size - 1;
  }

  private static int cellPosition(int floor, int cell, boolean horizontal)
  {
    if (horizontal) {
      return TILE_W * cell;
    }
    return floors[floor][4] + TILE_H * cell;
  }

  private static int setSegmentX(int segment, int x)
  {
    return segment & ~0x1f | x & 0x1f;
  }

  private static int setSegmentY(int segment, int y)
  {
    return segment & ~0x3e0 | (y & 0x1f) << 5;
  }

  private static int packSegment(int link, int direction, int x, int y)
  {
    return (link & 3) << 13 | (direction & 7) << 10 | (y & 0x1f) << 5 | x & 0x1f;
  }

  private static int packPoint(int x, int y)
  {
    return (x & 0xffff) << 16 | y & 0xffff;
  }

  private static int buildSnakeFloor(int floor)
  {
    moveInterval = 2;
    moveTimer = 2;
    hitDelay = 0;
    segmentsHit = 0;
    snakeShape = 3;
    snakeStep = 2;
    if (DCWall.gameMode != 2 && DCWall.difficulty != 1) {
      if (DCWall.difficulty == 2) {
        snakeLength = 14;
        patternChance = 25;
        chaseChance = 20;
        chaseDepth = 8;
        chaseMargin = 3;
        chaseRowMin = 5;
        chaseRowMax = 7;
        speedupTimer = 240;
      } else if (DCWall.difficulty == 3) {
        snakeLength = 18;
        patternChance = 25;
        chaseChance = 50;
        chaseDepth = 9;
        chaseMargin = 3;
        chaseRowMin = 6;
        chaseRowMax = 8;
        speedupTimer = 200;
      } else if (DCWall.difficulty == 4) {
        snakeLength = 20;
        patternChance = 20;
        chaseChance = 70;
        chaseDepth = 10;
        chaseMargin = 3;
        chaseRowMin = 6;
        chaseRowMax = 9;
        speedupTimer = 160;
      }
    } else {
      snakeLength = 10;
      patternChance = 30;
      chaseChance = 10;
      chaseDepth = 7;
      chaseMargin = 3;
      chaseRowMin = 4;
      chaseRowMax = 6;
      speedupTimer = 360;
    }
    snakeLength = Math.min(snakeLength, 20);
    floors[floor][0] = 1;
    floors[floor][1] = snakeLength;
    floors[floor][2] = snakeLength;
    floors[floor][4] = floor * (-gridHeight + floorOverlap) * TILE_H;
    floors[floor][7] = 0;
    floors[floor][5] = 0;
    floors[floor][6] = 0;
    floors[floor][3] = 0 | gridWidth << 8 | gridHeight;
    int line = 0;
    int x = 0;
    int y = 2 * snakeStep;
    for (int n = 0; n < snakeLength; n++) {
      int link;
      int next = (link = n == 0 ? 1 : n == snakeLength - 1 ? 0 : 2) != 0 ? n + 1 : 0;
      int segment = packSegment(link, 0, x, y);
      int color = 0;
      int type = 11;
      if (n == snakeLength - 1) {
        segment = packSegment(link, 3, x + snakeStep, y + snakeStep);
        color = 1;
        type = 10;
      }
      snake[n] = 0x80000000 | (n & 0xff) << 23 | (next & 0xff) << 15 | segment & 0x7fff;
      bricks[n] = makeTile(snakeShape, type, color, 0, 0, x, y);
      if (n < snakeLength - 1) {
        if (line % 2 == 0) {
          if ((x += snakeStep) >= gridWidth) {
            line++;
            y += snakeStep;
            x -= snakeStep;
          }
        } else if ((x -= snakeStep) < 0) {
          line++;
          y += snakeStep;
          x += snakeStep;
        }
      }
    }
    pathMode = 0;
    waypointIndex = 0;
    waypointCount = 1;
    waypoints[0] = packPoint(x, y);
    return snakeLength;
  }

  public static boolean isAlive(int brick)
  {
    if ((brick >> 31 & 1) == 0) {
      return true;
    }
    return false;
  }

  public static int brickShape(int brick)
  {
    return brick >> 29 & 3;
  }

  public static int brickType(int brick)
  {
    return brick >> 23 & 0x3f;
  }

  public static int brickColor(int brick)
  {
    return brick >> 20 & 7;
  }

  private static int brickAnim(int brick)
  {
    return brick >> 12 & 7;
  }

  public static int brickHits(int brick)
  {
    return brick >> 10 & 3;
  }

  public static int brickX(int brick)
  {
    return brick >> 5 & 0x1f;
  }

  public static int brickY(int brick)
  {
    return brick & 0x1f;
  }

  public static int withType(int brick, int type)
  {
    return brick & 0xe07fffff | (type & 0x3f) << 23;
  }

  public static int withColor(int brick, int color)
  {
    return brick & ~0x700000 | (color & 7) << 20;
  }

  private static int withTimer(int brick, int timer)
  {
    return brick & ~0xf8000 | (timer & 0x1f) << 15;
  }

  private static int withAnim(int brick, int anim)
  {
    return brick & ~0x7000 | (anim & 7) << 12;
  }

  public static int withHits(int brick, int hitsLeft)
  {
    return brick & ~0xc00 | (hitsLeft & 3) << 10;
  }

  public static int withX(int brick, int x)
  {
    return brick & ~0x3e0 | (x & 0x1f) << 5;
  }

  public static int withY(int brick, int y)
  {
    return brick & ~0x1f | y & 0x1f;
  }

  public static int makeTile(int shape, int type, int color, int timer, int anim, int x, int y)
  {
    int hitsLeft;
    switch (type) {
      case 3:
      case 12:
        hitsLeft = 0;
        break;
      case 4:
      case 13:
        hitsLeft = 1;
        break;
      case 5:
      case 14:
        hitsLeft = 3;
        break;
      default:
        hitsLeft = 0;
        break;
    }
    return 0 | (shape & 3) << 29 | (type & 0x3f) << 23 | (color & 7) << 20 | (hitsLeft & 3) << 10 | (x & 0x1f) << 5 | y & 0x1f;
  }

  private static void setHit(int[] result, int distance, int x, int y, int normalX, int normalY, int dirX, int dirY)
  {
    if (result != null) {
      result[0] = distance;
      result[1] = x;
      result[2] = y;
      result[3] = normalX;
      result[4] = normalY;
      result[5] = dirX;
      result[6] = dirY;
      result[7] = -1;
    }
  }

  private static boolean hitEdge(int[] result, int cellLeft, int cellTop, int entryX, int entryY, int exitX, int exitY, boolean left, boolean right,
      boolean top, boolean bottom)
  {
    boolean hit = true;
    int dirX = 0;
    int dirY = 0;
    if (entryX == exitX) {
      right = false;
      left = false;
    }
    if (entryY == exitY) {
      bottom = false;
      top = false;
    }
    if (left && entryX == 0) {
      dirX = -1;
    } else if (right && entryX == TILE_W) {
      dirX = 1;
    } else if (top && entryY == 0) {
      dirY = -1;
    } else if (bottom && entryY == TILE_H) {
      dirY = 1;
    } else {
      hit = false;
    }
    if (hit) {
      setHit(result, 0, cellLeft + entryX, cellTop + entryY, dirX * FIXED_ONE, dirY * FIXED_ONE, dirX * 2, dirY * 2);
    }
    return hit;
  }

  private static int segmentBrick(int segment)
  {
    return segment >> 23 & 0xff;
  }

  private static int segmentNext(int segment)
  {
    return segment >> 15 & 0xff;
  }

  private static int setSegment(int segment, int position)
  {
    return segment & ~0x7fff | position & 0x7fff;
  }

  public static void initTables()
  {
    int sine = 0;
    int cosine = 32768;
    sinTable = new int[256];
    for (int n = 0; n < 128; n++) {
      sinTable[n] = sine << 1;
      cosine -= sine * 804 >> 15;
      sine += cosine * 804 >> 15;
    }
    for (int n = 128; n < 256; n++) {
      sinTable[n] = -sinTable[n - 128];
    }
    itemWeightTotal = 0;
    for (int n = 0; n < itemWeights.length; n++) {
      itemWeightTotal += itemWeights[n];
    }
  }

  public static final int nextRandom()
  {
    return seed = -1644122275 * seed - 1644122275;
  }

  public static final int sin(int angle)
  {
    return sinTable[angle & 0xff];
  }

  public static final int cos(int angle)
  {
    return sinTable[angle + 64 & 0xff];
  }

  private static int sqrt(int value)
  {
    int root = 0;
    for (int bit = 268435456; bit != 0; bit >>= 2) {
      int trial = root + bit;
      root >>= 1;
      if (trial <= value) {
        value -= trial;
        root += bit;
      }
    }
    return root;
  }

  private static int dot(int ax, int ay, int bx, int by)
  {
    return (ax * bx + ay * by) / FIXED_ONE;
  }

  public static void loadLevel(int level)
  {
    if (level < 60) {
      readFloor(AppResources.openResource(131072), level, 0, 0, false);
    } else {
      buildSnakeFloor(0);
      GameRenderer.levelTheme = 0;
      itemPoolSize = 0;
      for (int n = 0; n < ITEM_ENABLED.length; n++) {
        if (ITEM_ENABLED[n]) {
          itemPool[itemPoolSize++] = n;
        }
      }
    }
    DCWall.saveGame();
  }

  private static void readFloor(DataInputStream stream, int layout, int floor, int firstBrick, boolean secret)
  {
    try {
      stream.read();
      stream.skip(layout << 2);
      stream.skip(stream.readInt());
      int width = stream.read();
      int height = stream.read();
      int brickCount = 0;
      int breakable = 0;
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          byte value;
          if ((value = stream.readByte()) > 0) {
            int shape = (value - 1) % 3 + 1;
            int group = (value - 1) / 3;
            int type;
            switch (group) {
              case 0:
              case 1:
              case 2:
                type = 3;
                breakable++;
                break;
              case 3:
                type = 4;
                breakable++;
                break;
              case 4:
                type = 5;
                breakable++;
                break;
              case 5:
                type = 2;
                break;
              default:
                continue;
            }
            bricks[firstBrick + brickCount] = makeTile(shape, type, group, 0, 0, x, y);
            brickCount++;
          }
        }
      }
      short blockCount = stream.readShort();
      for (int n = 0; n < blockCount; n++) {
        int tag;
        if ((tag = stream.read()) == 0) {
          GameRenderer.levelTheme = stream.read();
          itemPoolSize = stream.read();
          int kept = 0;
          for (int m = 0; m < itemPoolSize; m++) {
            int item = stream.read();
            if (ITEM_ENABLED[item]) {
              itemPool[kept] = item;
              kept++;
            }
          }
          if (kept == 0) {
            itemPool[kept++] = 10;
          }
          itemPoolSize = kept;
        }
      }
      stream.close();
      floors[floor][0] = secret ? 3 : 0;
      floors[floor][1] = brickCount;
      floors[floor][2] = breakable;
      floors[floor][4] = floor * (-gridHeight + floorOverlap) * TILE_H;
      floors[floor][7] = firstBrick;
      floors[floor][3] = 0 | width << 8 | height;
      return;
    } catch (IOException e) {
      return;
    }
  }

  private static final void checkAchievement(int trigger)
  {
    if (DCWall.checkAchievements(trigger) >= 0) {
      queueEvent(71, 0, 0);
      DCWall.trackEvent(25);
    }
  }
}
