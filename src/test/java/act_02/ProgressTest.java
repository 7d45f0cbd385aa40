package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played from the first stage on: goals, results, saves, game over, continue, menu, ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static Game game;
    static Class<?> loader;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Game.atLevelZero();
        loader = game.loaderClass();
    }

    static Object hero() throws Exception {
        return game.get("mainActor");
    }

    static int hero(String field) throws Exception {
        return Game.num(hero(), field);
    }

    static void put(int x, int y) throws Exception {
        game.put(x, y);
        Thread.sleep(300);
    }

    /** Stage 0: a gem, the exit, the reward script, the results, the save, stage 1's briefing. */
    @Test
    public void a_finishingStageZeroCountsTheGemsSavesAndOpensStageOne() throws Exception {
        // x 205 on the floor is where level 0's one gem lies; 1440 is its exit.
        put(205, 304);
        assertTrue("gem", game.await(3000, () -> hero("gemCount") == 1));
        put(1440, 304);
        // subState 12 is the results screen; counting is taken as done once tick reaches 45, and
        // only then is FIRE pressed.
        assertTrue("results", game.await(10000, () -> game.num("subState") == 12));
        assertTrue("counted", game.await(10000, () -> game.num("tick") >= 45));
        game.press(Game.FIRE);
        // Either 3 or 11 is accepted as stage 1's briefing.
        assertTrue("stage 1 briefing", game.await(10000, () -> game.num("subState") == 3 || game.num("subState") == 11));
        assertEquals((byte) 1, Game.get(loader, "currentStage"));
        assertEquals("gems reset", 0, hero("gemCount"));
        // gemCount starts over, but the one gem, short of a full 64, stays in gemCarry.
        assertEquals("the carry stays", 1, game.num("gemCarry"));
    }

    /** Every 64 gems, with the carry, raise the life limit by 10 and the life bar with it. */
    @Test
    public void b_resultsTurnEvery64GemsIntoLife() throws Exception {
        // A results screen that has already counted is set up directly: subState 12, tick 45, a
        // carry of 10 and 120 gems.
        Game.set(game.canvas, "gemCarry", 10);
        Game.set(hero(), "gemCount", (short) 120);
        Game.set(hero(), "bonusLife", (short) 0);
        Game.set(game.canvas, "subState", (byte) 12);
        Game.set(game.canvas, "tick", (short) 45);
        game.press(Game.FIRE);
        // 10 + 120 = 130 gems hold two of 64 (128), so bonusLife is 2 * 10 = 20 and 130 - 128 = 2
        // stays as the carry.
        assertEquals("130 gems: 2 lives of 64", 20, hero("bonusLife"));
        assertEquals(120, hero("maxLife"));
        assertEquals(120, hero("life"));
        assertEquals(79, hero("barWidth"));
        assertEquals("the carry", 2, game.num("gemCarry"));
    }

    /** The record written at a level start holds what loading it restores. */
    @Test
    public void c_theSavedRecordRoundTrips() throws Exception {
        Object hero = hero();
        // The stage in play is kept here and put back at the end.
        byte slot = (Byte) Game.get(loader, "currentStage");
        Game.set(hero, "gemCount", (short) 42);
        Game.set(hero, "bonusLife", (short) 30);
        game.flags("heroUnlocked")[2] = 0;
        Game.set(loader, "currentStage", (byte) 5);
        Class<?> actor = hero.getClass();
        // The record is saved with one set of values, then every value is changed; the load must
        // return true and bring each saved value back.
        Game.invokeStatic(loader, "savePlayerRecord", new Class<?>[] {actor}, hero);
        Game.set(hero, "gemCount", (short) 0);
        Game.set(hero, "bonusLife", (short) 0);
        game.flags("heroUnlocked")[2] = -1;
        Game.set(loader, "currentStage", (byte) 0);
        assertEquals(true, Game.invokeStatic(loader, "loadPlayerRecord", new Class<?>[] {actor}, hero));
        assertEquals(42, hero("gemCount"));
        assertEquals(30, hero("bonusLife"));
        assertEquals(0, game.flags("heroUnlocked")[2]);
        assertEquals((byte) 5, Game.get(loader, "currentStage"));
        // The stage and hero 2's flag of -1 are put back for the tests that follow.
        Game.set(loader, "currentStage", slot);
        game.flags("heroUnlocked")[2] = -1;
    }

    /** Each stage's goal starts its reward script, and only once its count is reached. */
    @Test
    public void d_eachStageGoalStartsItsReward() throws Exception {
        // Hero select is gone through only when the game is not already in play (subState 2).
        if (game.num("subState") != 2) {
            game.toHeroSelectFromBriefing();
            game.press(Game.FIRE);
            assertTrue(game.await(20000, () -> game.num("subState") == 2));
        }
        // counts[s] is the stageFlags value that completes stage s, and rewards[s] is the scriptId
        // its reward starts; stage 1, for example, needs 7 and starts script 20.
        int[] counts = {1, 7, 1, 4, 1, 1, 4, 1, 1, 8, 1};
        int[] rewards = {19, 20, 21, 20, 20, 23, 20, 20, 1, 20, 20};
        byte slot = (Byte) Game.get(loader, "currentStage");
        byte[] done = game.flags("stageState"), counters = game.flags("stageFlags");
        for (int stage = 0; stage < counts.length; stage++) {
            final int s = stage;
            Game.set(hero(), "scriptId", (short) -1);
            Game.set(loader, "currentStage", (byte) stage);
            // With the counter one short and the stage not done, no script may have started after
            // 200 ms.
            counters[stage] = (byte) (counts[stage] - 1);
            done[stage] = 0;
            Thread.sleep(200);
            assertEquals("stage " + stage + " not yet", -1, hero("scriptId"));
            counters[stage] = (byte) counts[stage];
            assertTrue("stage " + stage, game.await(2000, () -> hero("scriptId") == rewards[s]));
            // Marking the stage done and clearing its counter keeps the goal from firing again;
            // the reward then passes through subState 4 and returns to play.
            done[stage] = -1;
            counters[stage] = 0;
            assertTrue(game.await(2000, () -> game.num("subState") == 4));
            assertTrue("stage " + stage + " back in play on level " + game.num("levelId"), game.await(5000, () -> game.num("subState") == 2));
        }
        Game.set(loader, "currentStage", slot);
    }

    /** Life at 0: the game-over screen; left soft reloads the level saved at its start. */
    @Test
    public void e_gameOverThenRetryReloadsTheSavedLevel() throws Exception {
        int level = game.num("levelId");
        Object hero = hero();
        // With one life left and invulnerable off, the 5 damage takes life to 0.
        Game.set(hero, "life", (short) 1);
        Game.set(hero, "invulnerable", false);
        Game.invoke(hero, "takeDamage", new Class<?>[] {int.class}, 5);
        assertTrue("game over", game.await(10000, () -> game.num("subState") == 1));
        // LEFT_SOFT is pressed only once the game-over slides stop moving.
        assertTrue("the slides come to rest", game.await(3000, () -> !(Boolean) game.get("sliding")));
        game.press(Game.LEFT_SOFT);
        // The level id read before the damage must be back in play, with life refilled to maxLife.
        assertTrue("the level again", game.awaitPlay(level));
        assertEquals("full life", hero("maxLife"), hero("life"));
    }

    /** Left soft opens the in-game menu: resume, then quit to the main menu after a confirm. */
    @Test
    public void f_inGameMenuResumesAndQuits() throws Exception {
        game.press(Game.LEFT_SOFT);
        assertTrue(game.await(3000, () -> game.num("subState") == 7 && (Boolean) game.get("menuOpen")));
        game.press(Game.FIRE);
        assertTrue("resumed", game.await(3000, () -> game.num("subState") == 2));
        game.press(Game.LEFT_SOFT);
        assertTrue(game.await(3000, () -> game.num("subState") == 7 && (Boolean) game.get("menuOpen")));
        // UP puts the cursor on row 3; FIRE there opens menuState 4, and a second FIRE confirms
        // the way to the main menu (state 1).
        game.press(Game.UP);
        assertEquals(3, game.num("cursorRow"));
        game.press(Game.FIRE);
        assertEquals(4, game.num("menuState"));
        game.press(Game.FIRE);
        assertTrue("main menu", game.await(3000, () -> game.num("state") == 1));
    }

    /** Continue loads the saved game and starts its level. */
    @Test
    public void g_continueLoadsTheSavedGame() throws Exception {
        game.open(1);
        // Continue must reach state 5 with play running; a non-null bufferImage shows the screen
        // is drawn again.
        assertTrue(game.await(20000, () -> game.num("state") == 5 && game.num("subState") == 2));
        assertNotNull("drawn again", game.get("bufferImage"));
    }

    /** The last boss beaten: the victory script, the ending, any key to the main menu. */
    @Test
    public void h_theEndingFollowsTheLastBoss() throws Exception {
        // Level 23 is loaded with the current hero's variant, and onBossDefeated is called
        // directly instead of fighting the boss.
        game.load(23, hero("variant"));
        game.call("onBossDefeated", new Class<?>[0]);
        assertTrue("ending", game.await(10000, () -> game.num("subState") == 0));
        // A 500 ms pause separates reaching the ending from the key press.
        Thread.sleep(500);
        game.press(Game.FIRE);
        assertTrue("main menu", game.await(3000, () -> game.num("state") == 1));
    }
}
