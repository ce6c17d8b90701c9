package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Achievements, ranks and the rewards they open (DCWall's private rules, called by reflection
 * in the MIDlet's event thread while it waits at the main menu).
 */
public class AchievementsTest {
    /**
     * All tests of this class share one MIDlet and its static state, so it is brought to the main
     * menu once, with sound off.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Driver.toMainMenu(false);
    }

    /**
     * The state is shared, so each test first clears every achievement and reward. Mode 1,
     * difficulty 1, distance 0 and level 0 are the baseline the score and floor checks change
     * from.
     */
    @Before
    public void nothingAchieved() throws Exception {
        Driver.onUi(() -> {
            int[] state = state();
            for (int i = 0; i < state.length; i++) {
                state[i] = 0;
            }
            // This is the live reward array, so it is cleared in place rather than replaced.
            boolean[] rewards = (boolean[]) Driver.get(DCWall.class, "unlockedFlags");
            for (int i = 0; i < rewards.length; i++) {
                rewards[i] = false;
            }
            GameState.resetStats();
            GameState.score = 0;
            DCWall.gameMode = 1;
            DCWall.difficulty = 1;
            DCWall.distance = 0;
            DCWall.currentLevel = 0;
        });
    }

    @Test
    public void eachTriggerReadsItsOwnCounterReportsOnceAndMinusOneChecksThemAll() throws Exception {
        Driver.onUi(() -> {
            // trigger type, achievement (the type's first), counter it reads, value needed
            Object[][] byCounter = {{6, 10, "bonusEntered", 1}, {7, 11, "extraLivesCollected", 100},
                {8, 12, "bonusStagesCleared", 1}, {10, 19, "bombsDetonated", 100}, {13, 41, "hardBricks", 1000},
                {14, 42, "normalBricks", 5000}, {16, 45, "ballsLost", 100}, {17, 46, "strongBricks", 500},
                {18, 47, "metalBricks", 100}, {19, 39, "gamesPlayed", 100}};
            for (int k = 0; k < byCounter.length; k++) {
                int type = ((Integer) byCounter[k][0]).intValue();
                int index = ((Integer) byCounter[k][1]).intValue();
                String counter = (String) byCounter[k][2];
                int needed = ((Integer) byCounter[k][3]).intValue();
                // One below the threshold must not count. This shows the achievement comes exactly
                // at the value needed.
                Driver.set(GameState.class, counter, needed - 1);
                assertEquals(counter, -1, DCWall.checkAchievements(type));
                Driver.set(GameState.class, counter, needed);
                // With the counter at its threshold, every other type must still return -1. This
                // proves no type reads another type's counter.
                for (int other = 0; other <= 19; other++) {
                    if (other != type && other != 12) { // (12, the ranks, counts all bricks)
                        assertEquals(counter + " read by type " + other, -1, DCWall.checkAchievements(other));
                    }
                }
                assertEquals(counter, index, DCWall.checkAchievements(type));
                // State 1 means earned but not yet shown. The points test marks them 2 instead.
                assertEquals(counter, 1, state()[index]); // to be shown
                // An earned achievement is reported only once.
                assertEquals(counter + " again", -1, DCWall.checkAchievements(type));
                // The counter is reset so it cannot feed the next row's checks or the ranks.
                Driver.set(GameState.class, counter, 0);
            }

            // the scores count in their own mode only
            GameState.score = 100000;
            // The same score of 100000 earns achievement 7 through type 5 in mode 2, and
            // achievement 20 through type 11 only in mode 1.
            DCWall.gameMode = 2;
            assertEquals(-1, DCWall.checkAchievements(11));
            assertEquals(7, DCWall.checkAchievements(5)); // campaign 100000
            DCWall.gameMode = 1;
            assertEquals(20, DCWall.checkAchievements(11)); // classic 100000
            // the floor reached: the easy classic game's first five floors
            DCWall.distance = 4;
            DCWall.difficulty = 2;
            assertEquals(-1, DCWall.checkAchievements(0));
            DCWall.difficulty = 1;
            assertEquals(0, DCWall.checkAchievements(0));

            // -1: all types at once, the last new one reported
            GameState.hardBricks = 1000;
            GameState.metalBricks = 100;
            GameState.normalBricks = 100;
            int[] state = state();
            // Achievements 41, 47 and 42 are cleared so they count as new. 42 stays unearned,
            // because 100 normal bricks are below its 5000.
            state[41] = 0;
            state[47] = 0;
            state[42] = 0;
            // Both 41 and 47 are earned, and 47 is the one returned.
            assertEquals(47, DCWall.checkAchievements(-1));
            assertEquals(1, state[41]);
            assertEquals(0, state[42]);
            assertEquals(1, state[24]); // rank 1 (1200 bricks)
            assertEquals(1, state[28]); // rank 5
            assertEquals(0, state[29]); // not rank 6
            // A second check of all types finds nothing new.
            assertEquals(-1, DCWall.checkAchievements(-1));
        });
    }

    @Test
    public void theRankOfAnExperienceChangesExactlyAtEachThreshold() throws Exception {
        Driver.onUi(() -> {
            // Each of the 16 thresholds must start its rank exactly: a value at threshold i gives
            // rank i, and one below gives i - 1. Anything higher stays at rank 15.
            int[] thresholds = (int[]) Driver.get(DCWall.class, "stageThresholds");
            assertEquals(0, findStage(0));
            for (int i = 1; i < 16; i++) {
                assertEquals("at " + thresholds[i], i, findStage(thresholds[i]));
                assertEquals("below " + thresholds[i], i - 1, findStage(thresholds[i] - 1));
            }
            assertEquals(15, findStage(999999999));
        });
    }

    @Test
    public void achievementPointsOpenTheNormalHardAndExtremeDifficultiesOnceEach() throws Exception {
        Driver.onUi(() -> {
            // 20 points an achievement; rewards at 20, 60 and 140 points (100 and 180 open nothing)
            int[] expected = {0, 1, 1, 2, 2, 2, 2, 3, 3, 3};
            boolean[] rewards = (boolean[]) Driver.get(DCWall.class, "unlockedFlags");
            int opened = 0;
            for (int achieved = 1; achieved <= 9; achieved++) {
                // State 2 counts as an achievement that has been shown, so its points count.
                state()[achieved - 1] = 2;
                boolean news = ((Boolean) Driver.call(DCWall.class, "unlockAchievements")).booleanValue();
                // Rewards 0, 1 and 3 are the three difficulties. 2 and 4 must never open from
                // points alone.
                int now = (rewards[0] ? 1 : 0) + (rewards[1] ? 1 : 0) + (rewards[3] ? 1 : 0);
                assertEquals(achieved * 20 + " points", expected[achieved], now);
                // unlockAchievements returns true only on the call that opens a new reward.
                assertEquals(achieved * 20 + " points", now > opened, news);
                assertFalse(rewards[2] || rewards[4]);
                if (news) {
                    // the reward page names it
                    String[] texts = Driver.rows(Driver.screen(32));
                    // The name of the newest reward is looked up by how many rewards are open.
                    // Index 0 is never used.
                    int[] ids = {0, 65583, 65584, 65585};
                    assertEquals(AppResources.getString(ids[now]), texts[0]);
                }
                opened = now;
            }
            // the difficulty menu's rows 2 to 4 (normal, hard, extreme) are open now, and locked without the rewards
            Driver.call(DCWall.class, "updateOptionMenus");
            // The same array is read again after each update. The assertions below rely on
            // updateOptionMenus writing into it, not replacing it.
            boolean[] locked = (boolean[]) Driver.get(Driver.screen(20), "rowLocked");
            assertFalse(locked[2] || locked[3] || locked[4]);
            // Taking reward 1 away locks only row 3 (hard).
            rewards[1] = false;
            Driver.call(DCWall.class, "updateOptionMenus");
            assertFalse(locked[2]);
            assertTrue(locked[3]);
            assertFalse(locked[4]);
        });
    }

    // ---------------------------------------------------------------- helpers

    private static int[] state() throws Exception {
        return (int[]) Driver.get(DCWall.class, "achievementState");
    }

    private static int findStage(int experience) throws Exception {
        return ((Integer) Driver.call(DCWall.class, "findStage", experience)).intValue();
    }
}
