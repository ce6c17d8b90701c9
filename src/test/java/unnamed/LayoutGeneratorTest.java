package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated floors of the classic, time and floors modes: valid bricks, stacked like the
 * file's floors, harder as the player does better, and the player's measure moved by what
 * happens in play. The MIDlet runs and waits at the trial's form; all runs in its event thread.
 */
public class LayoutGeneratorTest {
    /**
     * The slots from first onwards are filled with this mark, and bricks[first + n] must still
     * hold it, so a write past the n reported bricks fails.
     */
    private static final int BRICK_MARK = 0x7EADBEEF;
    /**
     * These static fields are saved after the first floor and restored before each test, so no
     * test sees another's generator state or depends on test order.
     */
    private static final String[] STATE = {"performance", "updateCount", "scoreSum", "sampleCount", "stage", "secondaryLayout",
        "generatedLayout", "bestLayout", "chosenIndex", "fillSecondary", "secondaryScores", "generatedScores"};
    private static Object[] saved;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Driver.start();
        Driver.onUi(() -> {
            AppResources.setSoundLevel(0);
            // a first floor makes the generator's tables; then its state is kept for each test
            GameState.random = new Random(1);
            DCWall.difficulty = 1;
            LayoutGenerator.generateLayout(0, 0, 30000, false);
            saved = new Object[STATE.length];
            for (int i = 0; i < STATE.length; i++) {
                saved[i] = copy(Driver.get(LayoutGenerator.class, STATE[i]));
            }
        });
    }

    @Before
    public void restoreGenerator() throws Exception {
        Driver.onUi(() -> {
            for (int i = 0; i < STATE.length; i++) {
                Driver.set(LayoutGenerator.class, STATE[i], copy(saved[i]));
            }
        });
    }

    @Test
    public void generatedFloorsHoldValidBricksInsideTheGridWithoutOverlapsStackedLikeTheFilesFloors() throws Exception {
        Driver.onUi(() -> {
            for (int difficulty = 1; difficulty <= 4; difficulty++) {
                DCWall.difficulty = difficulty;
                for (int avail : new int[] {30000, 100000, 3000000}) {
                    for (int seed = 0; seed < 60; seed++) {
                        GameState.random = new Random(seed);
                        // The seed picks floor 0 to 4, a first slot of 0, 40 or 80, and a warp on
                        // even seeds; seed 7 gives floor 2, first slot 40, no warp.
                        int f = seed % 5, first = 40 * (seed % 3);
                        boolean warp = seed % 2 == 0;
                        for (int i = first; i < GameState.bricks.length; i++) {
                            GameState.bricks[i] = BRICK_MARK;
                        }
                        int n = LayoutGenerator.generateLayout(f, first, avail, warp);
                        String at = "difficulty " + difficulty + " score " + avail + " seed " + seed;
                        int[] floor = GameState.floors[f];
                        assertEquals(at, n, floor[1]);
                        assertEquals(at, first, floor[7]);
                        assertEquals(at, 0, floor[0]);
                        // floor f sits where the level file's floor f would
                        assertEquals(at, f * (4 - 17) * GameState.TILE_H, floor[4]);
                        assertEquals(at, BRICK_MARK, GameState.bricks[first + n]);
                        // Every cell a brick covers is marked, so a second brick on the same cell
                        // is an overlap.
                        boolean[][] used = new boolean[GameState.gridWidth][GameState.gridHeight];
                        int breakable = 0, paddleBricks = 0, warpBricks = 0;
                        for (int i = first; i < first + n; i++) {
                            int v = GameState.bricks[i];
                            int shape = GameState.brickShape(v), type = GameState.brickType(v);
                            int x = GameState.brickX(v), y = GameState.brickY(v);
                            String brick = at + " brick " + (i - first) + " type " + type + " at " + x + "," + y;
                            assertTrue(brick, GameState.isAlive(v) && shape >= 1 && type >= 1 && type <= 6);
                            // Only type 4 starts with 1 hit left and type 5 with 3; every other
                            // type starts with 0.
                            assertEquals(brick, type == 4 ? 1 : type == 5 ? 3 : 0, GameState.brickHits(v));
                            // Type 2 is left out of the breakable count, which must equal
                            // floor[2].
                            breakable += type == 2 ? 0 : 1;
                            paddleBricks += type == 1 ? 1 : 0;
                            warpBricks += type == 6 ? 1 : 0;
                            // Shape 1 covers one cell, shape 3 two by two, any other shape two
                            // wide and one high.
                            for (int dx = 0; dx < (shape == 1 ? 1 : 2); dx++) {
                                for (int dy = 0; dy < (shape == 3 ? 2 : 1); dy++) {
                                    assertTrue(brick, x + dx < GameState.gridWidth && y + dy < GameState.gridHeight);
                                    assertTrue(brick + " overlaps another", !used[x + dx][y + dy]);
                                    used[x + dx][y + dy] = true;
                                }
                            }
                        }
                        assertEquals(at, breakable, floor[2]);
                        assertEquals(at + ": the way up", 1, paddleBricks);
                        assertEquals(at + ": the warp", warp ? 1 : 0, warpBricks);
                    }
                }
            }
        });
    }

    @Test
    public void floorsGetHarderAsThePlayerDoesBetter() throws Exception {
        Driver.onUi(() -> {
            for (int difficulty = 1; difficulty <= 4; difficulty++) {
                DCWall.difficulty = difficulty;
                int previous = 0;
                int first = -1;
                // Each step adds a tenth, so about 50 steps run from 30000 up to 3000000.
                for (int perf = 30000; perf <= 3000000; perf += perf / 10) {
                    LayoutGenerator.performance = perf;
                    int score = LayoutGenerator.getDifficulty();
                    assertTrue("difficulty " + difficulty + " performance " + perf + ": " + score + " < " + previous, score >= previous);
                    previous = score;
                    first = first < 0 ? score : first;
                }
                // The last step must be harder than the first, so a flat curve fails.
                assertTrue("difficulty " + difficulty, previous > first);
            }
            // more to break on a floor made for a better player
            DCWall.difficulty = 3;
            LayoutGenerator.performance = 30000;
            int weak = hitsToClear(LayoutGenerator.getDifficulty());
            LayoutGenerator.performance = 150000;
            int strong = hitsToClear(LayoutGenerator.getDifficulty());
            // A strong floor must need over half again the work; a weak total of 200 needs a
            // strong one above 300.
            assertTrue(weak + " / " + strong, strong > weak * 3 / 2);
        });
    }

    @Test
    public void brokenBricksRaiseThePlayersMeasureAndLostBallsLowerItWithinItsBounds() throws Exception {
        Driver.onUi(() -> {
            DCWall.difficulty = 2;
            int base = 60000;
            int normal = measure(base, 40, 3, 0);
            assertTrue(normal + "", normal > base);
            int strong = measure(base, 40, 5, 0);
            assertTrue(strong + " / " + normal, strong > normal); // a strong brick counts more
            int lost = measure(base, 40, 3, 3);
            assertTrue(lost + "", lost < base);
            // at most half again or half as much a game, and kept between 30000 and 3000000
            assertEquals((2 * base + base * 3 / 2) / 3, measure(base, 400, 5, 0));
            assertEquals((2 * base + base / 2) / 3, measure(base, 0, 3, 0));
            // At either bound a game pushing further leaves the measure on the bound.
            assertEquals(30000, measure(30000, 0, 3, 0));
            assertEquals(3000000, measure(3000000, 4000, 5, 0));
        });
    }

    @Test
    public void aWholeTowerAtTheHardestFitsAndTheGeneratorsWorkBetweenFloorsLeavesItAsItWas() throws Exception {
        Driver.onUi(() -> {
            DCWall.difficulty = 4;
            DCWall.towerHeight = 5;
            DCWall.distance = 0;
            DCWall.bestDistance = 0;
            // Runs modes 1 and 3 only.
            for (int mode = 1; mode <= 3; mode += 2) {
                for (int seed = 0; seed < 4; seed++) {
                    String at = "mode " + mode + " seed " + seed;
                    // a new game: the tower is built
                    DCWall.gameMode = mode;
                    GameState.gameType = mode == 1 ? 1 : 2;
                    GameState.showIntro = false;
                    GameState.resetRound(AppResources.getWidth(), AppResources.getHeight());
                    // The generator is set back by hand so every seed builds its tower from stage
                    // 0 at the top measure.
                    LayoutGenerator.performance = 3000000;
                    LayoutGenerator.stage = 0;
                    Driver.set(LayoutGenerator.class, "secondaryLayout", 1);
                    Driver.set(LayoutGenerator.class, "generatedLayout", -1);
                    GameState.random = new Random(seed);
                    // One update must build the whole tower and start play (state 3).
                    GameState.update(40);
                    assertEquals(at, 3, GameState.state);
                    int floors = GameState.floorCount + 1;
                    boolean[] owned = new boolean[GameState.bricks.length];
                    int end = 0;
                    // Every slot may belong to one floor only; end is one past the highest slot
                    // any floor uses.
                    for (int f = 0; f < floors; f++) {
                        for (int i = GameState.floors[f][7]; i < GameState.floors[f][7] + GameState.floors[f][1]; i++) {
                            assertTrue(at + " floor " + f + " brick " + i, i < owned.length && !owned[i]);
                            owned[i] = true;
                            end = Math.max(end, i + 1);
                        }
                    }
                    // the player loses lives on floor 2 while the generator works on the next game's floors
                    int[] bricks = new int[end];
                    System.arraycopy(GameState.bricks, 0, bricks, 0, end);
                    Driver.call(GameState.class, "enterFloor", 2);
                    int[] grid = grid();
                    // The cap of 2000 steps stops a stage that never reaches 5 from looping
                    // forever, and the player must stay on floor 2 the whole time.
                    for (int i = 0; i < 2000 && LayoutGenerator.stage != 5; i++) {
                        LayoutGenerator.advanceStage(2);
                        assertEquals(at, 2, GameState.currentFloor);
                    }
                    assertEquals(at, 5, LayoutGenerator.stage);
                    int[] after = new int[end];
                    System.arraycopy(GameState.bricks, 0, after, 0, end);
                    // Generating the next floors must not touch the played tower's bricks or grid.
                    assertArrayEquals(at, bricks, after);
                    assertArrayEquals(at, grid, grid());
                }
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private static Object copy(Object value) {
        // Only int[][] tables are copied, a row at a time; any other value is passed through as it
        // is.
        if (value instanceof int[][]) {
            int[][] table = (int[][]) value;
            int[][] out = new int[table.length][];
            for (int i = 0; i < table.length; i++) {
                out[i] = (int[]) table[i].clone();
            }
            return out;
        }
        return value;
    }

    /** Hits (one more than a brick's hits left) times cells to clear four floors made with the score, over ten games. */
    private static int hitsToClear(int availableScore) {
        int total = 0;
        for (int seed = 0; seed < 10; seed++) {
            GameState.random = new Random(seed);
            int first = 0;
            for (int f = 0; f < 4; f++) {
                // Only floor 1 of each game gets a warp.
                int n = LayoutGenerator.generateLayout(f, first, availableScore, f == 1);
                for (int i = first; i < first + n; i++) {
                    int v = GameState.bricks[i];
                    int shape = GameState.brickShape(v);
                    if (GameState.brickType(v) != 2) {
                        // A brick counts its hits left plus one, times its cells: a two-by-two
                        // brick with 1 hit left counts (1 + 1) * 4 = 8.
                        total += (GameState.brickHits(v) + 1) * (shape == 1 ? 1 : shape == 2 ? 2 : 4);
                    }
                }
                // The next floor's bricks start where this floor's end.
                first += n;
            }
        }
        return total;
    }

    /** The measure after a game from `from` in which `bricks` bricks of the type broke and `lost` balls were lost. */
    private static int measure(int from, int bricks, int type, int lost) throws Exception {
        LayoutGenerator.performance = from;
        Driver.set(LayoutGenerator.class, "updateCount", 1);
        LayoutGenerator.resetScore();
        for (int i = 0; i < bricks; i++) {
            // The last two arguments cycle through 0 to 19 and 3 to 10.
            LayoutGenerator.addScore(0, 1, type, i % 20, 3 + i % 8);
        }
        for (int i = 0; i < lost; i++) {
            LayoutGenerator.countSample();
        }
        LayoutGenerator.updatePerformance();
        return LayoutGenerator.performance;
    }

    private static int[] grid() {
        int[] cells = new int[GameState.gridWidth * GameState.gridHeight];
        for (int x = 0; x < GameState.gridWidth; x++) {
            for (int y = 0; y < GameState.gridHeight; y++) {
                // Cells are stored a column at a time: x * gridHeight + y.
                cells[x * GameState.gridHeight + y] = GameState.cellAt(x, y);
            }
        }
        return cells;
    }
}
