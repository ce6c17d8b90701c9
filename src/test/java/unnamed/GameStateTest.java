package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules GameState keeps: scores, lives, floors, items and the brick values. The MIDlet
 * runs (for the resources and the renderer the rules report to) and waits at the trial's
 * form, so GameState is this test's alone; everything runs in the MIDlet's event thread.
 */
public class GameStateTest {
    /**
     * A tile's width and height in the units GameState uses for positions.
     */
    private static final int W = GameState.TILE_W, H = GameState.TILE_H;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Driver.start();
        // No sound while the rules run.
        Driver.onUi(() -> AppResources.setSoundLevel(0));
    }

    @Test
    public void theScoreIsCappedAndBricksScoreByTypeDifficultyAndTheBallsCombo() throws Exception {
        Driver.onUi(() -> {
            GameState.score = 999999990;
            GameState.addScore(5);
            assertEquals(999999995, GameState.score);
            GameState.addScore(100);
            // 999999995 plus 100 would pass the cap, so the score stops at 999999999; adding it
            // again leaves it there.
            assertEquals(999999999, GameState.score);
            GameState.addScore(999999999);
            assertEquals(999999999, GameState.score);

            // classic, difficulty 2: normal 100, hard 200, strong 400
            play(1, 2);
            floor(0, 0, new int[] {tile(3, 0, 0), tile(3, 0, 1), tile(3, 1, 2), tile(4, 3, 3), tile(5, 4, 4), tile(2, 5, 5),
                tile(3, 0, 6), tile(3, 0, 7), tile(3, 2, 8)});
            enter(0);
            GameState.score = 0;
            assertEquals(100, hit(0, 0)); // colour 0 starts a combo
            assertEquals(200, hit(1, 0)); // same colour: x2
            assertEquals(100, hit(2, 0)); // another colour starts over
            assertEquals(0, hit(3, 0)); // a hard brick takes a hit first
            assertTrue(GameState.isAlive(GameState.bricks[3]));
            assertEquals(200, hit(3, 0));
            assertEquals(0, hit(4, 0) + hit(4, 0) + hit(4, 0)); // a strong one three
            assertEquals(400, hit(4, 0));
            assertEquals(0, hit(5, 0)); // metal stays
            assertTrue(GameState.isAlive(GameState.bricks[5]));
            assertEquals(100, hit(6, 0));
            assertEquals(100, hit(7, 2)); // a laser's brick scores without the combo the ball would add
            // Bricks broken by type so far: normal 0, 1, 2, 6 and 7; the hard and strong ones; the
            // metal one stays.
            assertEquals(5, GameState.normalBricks);
            assertEquals(1, GameState.hardBricks);
            assertEquals(1, GameState.strongBricks);
            assertEquals(0, GameState.metalBricks);
            assertEquals(4, GameState.state); // still playing, one brick left
            assertEquals(100 + 5000, hit(8, 0)); // the last breakable brick clears the floor
            // 11 follows a cleared floor.
            assertEquals(11, GameState.state);

            // the campaign scores by type alone: normal 100, strong 300, whatever the difficulty
            play(2, 4);
            floor(0, 0, new int[] {tile(3, 0, 0), tile(5, 4, 1), tile(3, 1, 2)});
            enter(0);
            GameState.score = 0;
            assertEquals(100, hit(0, 0));
            assertEquals(0, hit(1, 0) + hit(1, 0) + hit(1, 0));
            // The strong brick scores only on its fourth hit.
            assertEquals(300, hit(1, 0));
        });
    }

    @Test
    public void aLostBallTakesALifeTheLastEndsTheGameAndInTheCampaignOpensTheReviveOffer() throws Exception {
        Driver.onUi(() -> {
            play(1, 1);
            floor(0, 0, new int[] {tile(3, 0, 0), tile(3, 1, 1)});
            enter(0);
            GameState.lives = 2;
            loseBall();
            assertEquals(1, GameState.lives);
            assertEquals(7, GameState.state); // a life lost, play goes on
            assertEquals(1, DCWall.currentLives);
            assertEquals(0, GameState.balls[0][1]);

            // Entering again puts a ball back in play for the second loss.
            enter(0);
            loseBall();
            assertEquals(0, GameState.lives);
            assertEquals(9, GameState.state); // game over

            // The campaign (mode 2, game type 0) on its last life.
            play(2, 1);
            enter(0);
            GameState.lives = 1;
            loseBall();
            try {
                assertEquals(0, GameState.lives);
                assertTrue(GameMain.isPausedFlag); // the revive offer's page is up
                assertEquals(1, GameMain.stage);
                assertEquals(2, GameMain.currentMode);
                assertTrue(GameState.state != 9); // no game over behind it yet
            } finally {
                GameMain.isPausedFlag = false;
                GameMain.stage = 0;
                GameMain.muted = false;
            }
        });
    }

    @Test
    public void theShippedLevelsLoadBrickForBrickAsInTheFileAndFloorsStackWithTheirOverlap() throws Exception {
        // Read once, off the event thread, to compare each level with what loadLevel builds.
        final byte[] file = resource("/res/131072");
        Driver.onUi(() -> {
            DCWall.gameMode = 2;
            int levels = 60;
            for (int level = 0; level < levels; level++) {
                GameState.loadLevel(level);
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(file));
                // The file as read here: one byte, then a 4-byte entry per level; the level's data
                // starts that many bytes after its entry.
                in.read();
                in.skip(level * 4);
                in.skip(in.readInt());
                // Width and height, then one signed byte per cell row by row; 0 or less is empty.
                int w = in.read(), h = in.read();
                int n = 0, breakable = 0;
                boolean[][] used = new boolean[GameState.gridWidth][GameState.gridHeight];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = in.readByte();
                        if (c <= 0) {
                            continue;
                        }
                        // Each code gives shape and colour group: 11 is shape 2, group 3, a hard
                        // brick.
                        int shape = (c - 1) % 3 + 1, group = (c - 1) / 3;
                        int type = group < 3 ? 3 : group == 3 ? 4 : group == 4 ? 5 : 2;
                        int b = GameState.bricks[n++];
                        String at = "level " + level + " brick " + (n - 1);
                        // Hard bricks start with 1 hit left, strong ones with 3, the rest with 0.
                        assertArrayEquals(at, new int[] {shape, type, group, type == 4 ? 1 : type == 5 ? 3 : 0, x, y}, fields(b));
                        breakable += type == 2 ? 0 : 1;
                        // inside the grid, on no other brick
                        for (int dx = 0; dx < (shape == 1 ? 1 : 2); dx++) {
                            for (int dy = 0; dy < (shape == 3 ? 2 : 1); dy++) {
                                assertTrue(at, x + dx < GameState.gridWidth && y + dy < GameState.gridHeight);
                                assertFalse(at, used[x + dx][y + dy]);
                                used[x + dx][y + dy] = true;
                            }
                        }
                    }
                }
                // Entries 0, 4 and 7 are 0 for floor 0; then brick count, breakable count and
                // width << 8 | height.
                assertArrayEquals("level " + level, new int[] {0, n, breakable, w << 8 | h, 0, 0},
                    new int[] {GameState.floors[0][0], GameState.floors[0][1], GameState.floors[0][2], GameState.floors[0][3],
                        GameState.floors[0][4], GameState.floors[0][7]});
            }
            // a floor f lies f * (gridHeight - floorOverlap) rows above the bottom one, whoever builds it
            int first = GameState.floors[0][1];
            // Level 59 again as floor 3, its bricks stored from index 100.
            Driver.call(GameState.class, "readFloor", AppResources.openResource(131072), 59, 3, 100, true);
            assertEquals(3, GameState.floors[3][0]); // the secret floor
            assertEquals(first, GameState.floors[3][1]);
            assertEquals(100, GameState.floors[3][7]);
            // With overlap 4 and grid height 17, floor 3 lies 39 rows up, so its offset is -39 *
            // H.
            assertEquals(3 * (4 - 17) * H, GameState.floors[3][4]);
            assertEquals(GameState.bricks[0], GameState.bricks[100]);
            Driver.call(GameState.class, "buildSnakeFloor", 4);
            assertEquals(1, GameState.floors[4][0]);
            assertEquals(4 * (GameState.floorOverlap - GameState.gridHeight) * H, GameState.floors[4][4]);
        });
    }

    @Test
    public void enteringAFloorBuildsItsGridAndRevivesItsWayUpAndChangingFloorsMovesThePaddleAlong() throws Exception {
        Driver.onUi(() -> {
            play(1, 1);
            int paddleBrick = GameState.makeTile(3, 1, 6, 0, 0, 8, 6);
            // The high bit marks a brick as broken.
            floor(0, 0, new int[] {tile(3, 0, 0), paddleBrick | 0x80000000, GameState.makeTile(2, 4, 3, 0, 0, 2, 9)});
            floor(1, 3, new int[] {tile(3, 0, 10), GameState.makeTile(3, 5, 4, 0, 0, 14, 7)});
            // The breakable count as the lost paddle brick left it.
            GameState.floors[0][2] = 2; // the paddle brick is gone, two left
            GameState.floorCount = 2;
            DCWall.distance = 0;
            DCWall.bestDistance = 0;
            enter(0);
            // the paddle brick is back (the way up stays) and counted
            assertTrue(GameState.isAlive(GameState.bricks[1]));
            assertEquals(3, GameState.floors[0][2]);
            assertEquals(1, GameState.paddleCount);
            // High 16 bits: the brick's index in bricks; low bits: which cell of it, 8 and 11 at
            // the corners of the 2x2 one, 6 and 7 for the two-wide one.
            assertEquals(1 << 16 | 8, GameState.cellAt(8, 6));
            assertEquals(1 << 16 | 11, GameState.cellAt(9, 7));
            assertEquals(2 << 16 | 6, GameState.cellAt(2, 9));
            assertEquals(2 << 16 | 7, GameState.cellAt(3, 9));
            assertEquals(0, GameState.cellAt(14, 7)); // floor 1's brick is not here

            // up one floor: its grid, its paddle row; then back down
            GameState.balls[0][1] = 16;
            GameState.balls[0][7] = -5000;
            // Transition 1 with the state's time run out takes changeFloor up a floor; 2 takes it
            // down.
            Driver.set(GameState.class, "transition", 1);
            Driver.set(GameState.class, "stateDuration", 1000);
            Driver.call(GameState.class, "changeFloor", 40);
            assertEquals(1, GameState.currentFloor);
            assertEquals(4, GameState.state);
            assertEquals(4 << 16 | 8, GameState.cellAt(14, 7));
            assertEquals(0, GameState.cellAt(8, 6));
            // The paddle sits gridHeight - 2 rows below the top of the floor it is on.
            assertEquals(GameState.floors[1][4] + (GameState.gridHeight - 2) * H, GameState.paddles[0][5]);
            assertEquals(1, DCWall.bestDistance);
            Driver.set(GameState.class, "transition", 2);
            Driver.call(GameState.class, "changeFloor", 40);
            assertEquals(0, GameState.currentFloor);
            assertEquals(GameState.floors[0][4] + (GameState.gridHeight - 2) * H, GameState.paddles[0][5]);
            // Reset so later tests start with no distance reached.
            DCWall.bestDistance = 0;

            // back on a floor where only the paddle brick was left: the second paddle comes at once
            for (int i = 0; i < 3; i++) {
                GameState.bricks[i] |= 0x80000000;
            }
            GameState.floors[0][2] = 0;
            Driver.call(GameState.class, "enterFloor", 0);
            assertEquals(2, GameState.paddleCount);
            assertEquals(0, GameState.floors[0][2]);
            assertFalse(GameState.isAlive(GameState.bricks[1]));
            assertEquals(1, GameState.paddles[1][1]);
        });
    }

    @Test
    public void aDroppedItemCaughtTakesEffectAndEndsTheOtherOfItsGroup() throws Exception {
        Driver.onUi(() -> {
            play(1, 1);
            int[] bricks = new int[12];
            for (int i = 0; i < bricks.length; i++) {
                // Twelve one-cell bricks in colours 0 to 2, columns 8 to 13, rows 9 and 10.
                bricks[i] = tile(3, i % 3, i < 6 ? 9 : 10, 8 + i % 6);
            }
            floor(0, 0, bricks);
            enter(0);
            // A fixed seed makes the same brick drop the same item on every run.
            GameState.random = new java.util.Random(7);
            GameState.itemsUnlocked = true;
            // bricks above the paddle break until one drops an item; it falls onto the paddle
            for (int i = 0; i < bricks.length && GameState.items[0][1] == 0; i++) {
                hit(i, 0);
            }
            assertEquals(1, GameState.items[0][1]);
            int collected = GameState.itemsCollected;
            // Up to 200 frames of 40 for the item to reach the paddle.
            for (int t = 0; t < 200 && GameState.items[0][1] == 1; t++) {
                GameState.update(40);
            }
            int kind = GameState.items[0][2];
            assertEquals(collected + 1, GameState.itemsCollected);
            // Paddle entry 2 is a bit set of active item kinds.
            assertTrue("item " + kind, (GameState.paddles[0][2] >> kind & 1) == 1);

            // an extra life
            enter(0);
            GameState.lives = 2;
            int extra = GameState.extraLivesCollected;
            catchItem(19);
            assertEquals(3, GameState.lives);
            assertEquals(extra + 1, GameState.extraLivesCollected);
            // laser, then missiles: one group, the laser goes; catch joins them (another group)
            enter(0);
            catchItem(4);
            assertEquals(1 << 4, GameState.paddles[0][2]);
            catchItem(5);
            assertEquals(1 << 5, GameState.paddles[0][2]);
            catchItem(3);
            assertEquals(1 << 5 | 1 << 3, GameState.paddles[0][2]);
            // piercing, then fire, then colour: each ends the one before
            catchItem(10);
            assertEquals(1 << 5 | 1 << 3 | 1 << 10, GameState.paddles[0][2]);
            catchItem(8);
            assertEquals(1 << 5 | 1 << 3 | 1 << 8, GameState.paddles[0][2]);
            catchItem(7);
            assertEquals(1 << 5 | 1 << 3 | 1 << 7, GameState.paddles[0][2]);
        });
    }

    // ---------------------------------------------------------------- helpers

    /** shape, type, colour, hits, x, y */
    private static int[] fields(int v) {
        return new int[] {GameState.brickShape(v), GameState.brickType(v), GameState.brickColor(v), GameState.brickHits(v),
            GameState.brickX(v), GameState.brickY(v)};
    }

    /** A one-cell brick of the type and colour at column x, row 5. */
    private static int tile(int type, int color, int x) {
        return tile(type, color, x, 5);
    }

    private static int tile(int type, int color, int x, int y) {
        return GameState.makeTile(1, type, color, 0, 0, x, y);
    }

    /** A game of the mode at the difficulty, as its start leaves the rules. */
    private static void play(int mode, int difficulty) throws Exception {
        DCWall.gameMode = mode;
        DCWall.difficulty = difficulty;
        DCWall.currentLevel = 0;
        // Game type 0 for the campaign, 1 for the other modes.
        GameState.gameType = mode == 2 ? 0 : 1;
        GameState.resetRound(AppResources.getWidth(), AppResources.getHeight());
        GameState.resetStats();
        GameState.pendingItems = 0;
        GameState.lives = 5;
        // Private fields, set through reflection.
        Driver.set(GameState.class, "scoreMultiplier", 1);
        Driver.set(GameState.class, "itemSlots", 1);
    }

    /** Floor f from the brick values, stored from index first on. */
    private static void floor(int f, int first, int[] values) {
        System.arraycopy(values, 0, GameState.bricks, first, values.length);
        int breakable = 0;
        for (int i = 0; i < values.length; i++) {
            breakable += GameState.brickType(values[i]) == 2 ? 0 : 1;
        }
        // Entry 3 is width << 8 | height, entry 4 the floor's vertical offset, entry 7 the index
        // of its first brick.
        GameState.floors[f] = new int[] {0, values.length, breakable, GameState.gridWidth << 8 | GameState.gridHeight,
            f * (GameState.floorOverlap - GameState.gridHeight) * H, 0, 0, first};
    }

    /** Play on floor f: paddle and ball at their start, no item. */
    private static void enter(int f) throws Exception {
        Driver.call(GameState.class, "enterFloor", f);
        Driver.call(GameState.class, "resetObjects", f, false, true);
        GameState.state = 4;
        GameState.transition = 0;
        Driver.set(GameState.class, "stateDuration", 0);
        Driver.set(GameState.class, "stateTime", 0);
    }

    /** Hits brick b (from source 0 the ball, 2 a laser); returns the points it gave. */
    private static int hit(int b, int source) throws Exception {
        int before = GameState.score;
        Driver.call(GameState.class, "hitBrick", 5, b, source, false);
        return GameState.score - before;
    }

    /** The ball, far from the paddle, falls out at the bottom within a frame. */
    private static void loseBall() {
        int[] ball = GameState.balls[0];
        ball[1] = 16;
        // Ball at column 2, on the current floor's bottom row, falling fast.
        ball[4] = 2 * W;
        ball[5] = GameState.floors[GameState.currentFloor][4] + (GameState.gridHeight - 1) * H;
        ball[6] = 0;
        ball[7] = 20000;
        GameState.update(40);
    }

    /** An item of the kind lands on the paddle and is caught in the next frame. */
    private static void catchItem(int kind) {
        int[] item = GameState.items[0];
        int[] paddle = GameState.paddles[0];
        item[0] = 4098;
        item[1] = 1;
        item[2] = kind;
        item[3] = 0;
        // Centred on the paddle: its x plus half its width.
        item[4] = paddle[4] + paddle[14] / 2;
        item[5] = paddle[5];
        item[6] = 0;
        item[7] = 0;
        item[14] = 495;
        item[15] = 330;
        GameState.update(40);
        assertEquals("item " + kind + " caught", 0, item[1]);
    }

    private static byte[] resource(String path) throws Exception {
        InputStream in = GameStateTest.class.getResourceAsStream(path);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        in.close();
        return data;
    }
}
