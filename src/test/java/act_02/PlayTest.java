/*
 * Drives level 0, and level 8's hill, through the Game helper and checks the hero's fields by name
 * after key events. toLevelZero makes one game for the whole class and keeps it in the static
 * fields. Tests may run in any order, so each restarts its level with place or play before acting.
 * Each test releases any key it held down with keyPressed. Waits go by time: fixed sleeps after a
 * move, and game.await polls for anything that takes several frames.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 0, played with the keys; each test puts the hero where it needs it first. */
public class PlayTest {
    static Game game;
    static Object hero;

    @BeforeClass
    public static void toLevelZero() throws Exception {
        game = Game.atLevelZero();
        hero = game.get("mainActor");
    }

    static int hero(String field) throws Exception {
        return Game.num(hero, field);
    }

    /** Puts the hero down on level 0 at (x, y), standing, and lets it settle. */
    static void place(int x, int y) throws Exception {
        game.play(0, 0);
        put(x, y);
    }

    static void put(int x, int y) throws Exception {
        game.put(x, y);
        // The 300 ms pause lets the hero come to rest on the ground before a test reads its place
        // or presses a key.
        Thread.sleep(300);
    }

    @Test
    public void runsAndTheCameraFollows() throws Exception {
        place(48, 304);
        game.hold(Game.RIGHT, 1500);
        // Starting at x 48, holding right for 1.5 s must carry the hero past x 250, far enough
        // that the camera's x has left 0.
        assertTrue(hero("posX") > 250);
        assertTrue(game.num("camX") > 0);
        assertEquals("stands on the floor", 304, hero("posY"));
        assertEquals(0, hero("action"));
    }

    @Test
    public void wallsStopTheHero() throws Exception {
        place(100, 304);
        game.hold(Game.LEFT, 1200);
        // posX ends at the tile edge plus half the hero's width: 16 + 20 / 2 = 26.
        assertEquals("the wall tile ends at 16, the hero is 20 wide", 26, hero("posX"));
    }

    /** Highest point of a jump started by the keys, once the hero is back on the floor. */
    static int jump(int... keys) throws Exception {
        place(400, 304);
        // Y grows downward, so the smallest posY seen is the highest point; it starts from the
        // floor at 304.
        int top = 304;
        for (int key : keys) {
            game.press(key);
            // Four samples 20 ms apart follow each key, so a second key comes about 80 ms after
            // the first, while the first jump is still in the air.
            for (int i = 0; i < 4; i++) {
                top = Math.min(top, hero("posY"));
                Thread.sleep(20);
            }
        }
        // Sampling goes on for 3 s so the peak is caught and the hero has landed before the floor
        // check.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            top = Math.min(top, hero("posY"));
        }
        assertEquals("lands on the floor", 304, hero("posY"));
        return top;
    }

    @Test
    public void jumpsForwardAndTwiceInTheAir() throws Exception {
        int single = jump(Game.UP);
        // A single jump must peak above y 264 (304 - 40), and two UP presses more than 30 px above
        // that peak.
        assertTrue("jumps", single < 304 - 40);
        assertTrue("the second jump goes higher", jump(Game.UP, Game.UP) < single - 30);
        place(400, 304);
        // From x 400, the '3' key must carry the hero past x 440 while it is off the floor.
        game.press('3');
        assertTrue("jumps forward", game.await(2000, () -> hero("posX") > 440 && hero("posY") < 304));
    }

    /** Rising faster than 16 a step also scans the second row the head passed (Actor2.tryMove). */
    @Test
    public void aFastRiseStopsUnderTheRowItPassed() throws Exception {
        game.play(0, 0);
        // A bare Actor is built through its private no-argument constructor so tryMove can be
        // driven without the game loop.
        java.lang.reflect.Constructor<?> make = game.type("Actor").getDeclaredConstructor();
        make.setAccessible(true);
        Object actor = make.newInstance();
        // The body height is the second entry of bodySizes[0]; with it, nextY - height starts at
        // 17 * 16 = 272, the top edge of tile row 17.
        int height = ((byte[][]) Game.get(game.loaderClass(), "bodySizes"))[0][1];
        for (int velY : new int[] {-10, -20}) {
            // nextX, nextY and velY are set again on each pass, since a stopping tryMove changes
            // nextY.
            Game.set(actor, "nextX", 400);
            Game.set(actor, "nextY", 17 * 16 + height);
            Game.set(actor, "velY", velY);
            boolean stopped = (Boolean) Game.invoke(actor, "tryMove", new Class<?>[] {int.class}, 1);
            // Only the rise of 20 a step is expected to stop; the rise of 10 must not.
            assertEquals("rising at " + -velY + " over the floor two rows below the head", velY == -20, stopped);
        }
        // After the stopping pass nextY is 20 * 16 + height, 48 px below where it was set.
        assertEquals("under the floor row", 20 * 16 + height, Game.num(actor, "nextY"));
    }

    @Test
    public void crouchesAndCrawls() throws Exception {
        place(400, 304);
        // keyPressed is called without a release, so DOWN stays held while RIGHT is pressed; the
        // waits expect action 2 crouched and 7 crawling past x 410.
        game.call("keyPressed", new Class<?>[] {int.class}, Game.DOWN);
        assertTrue(game.await(1000, () -> hero("action") == 2));
        game.call("keyPressed", new Class<?>[] {int.class}, Game.RIGHT);
        assertTrue("crawls", game.await(1000, () -> hero("action") == 7 && hero("posX") > 410));
        // Releasing RIGHT alone gives action 2 again, as DOWN is still held.
        game.call("keyReleased", new Class<?>[] {int.class}, Game.RIGHT);
        assertTrue(game.await(1000, () -> hero("action") == 2));
        game.press(Game.UP);
        assertTrue("stands up", game.await(1000, () -> hero("action") == 0));
    }

    @Test
    public void dropsThroughAOneWayFloor() throws Exception {
        // y 256 is the top of tile row 16, where level 0 has a one-way ledge at this x.
        place(1000, 256);
        assertEquals("stands on the ledge", 256, hero("posY"));
        game.hold(Game.DOWN, 600);
        assertTrue("falls through to the floor", game.await(2000, () -> hero("posY") == 304));
    }

    @Test
    public void npcStandsOnItsLedgeWithItsMarker() throws Exception {
        // Nothing is placed first: the NPC's place and marker are checked as the level sets them.
        Object npc = game.get("npc");
        assertEquals(1120, Game.get(npc, "posX"));
        assertEquals(160, Game.get(npc, "posY"));
        assertEquals(true, Game.get(npc, "visible"));
        assertNotNull("the marker", game.get("tipImage"));
    }

    @Test
    public void tutorialBubblesShowInTheirPlaces() throws Exception {
        place(100, 304);
        // Element 5 of speechRectA is 0 near the start and 1 at x 300.
        assertTrue(game.await(1000, () -> Array.getInt(game.get("speechRectA"), 5) == 0 && (Boolean) game.get("firstA")));
        place(300, 304);
        assertTrue(game.await(1000, () -> Array.getInt(game.get("speechRectA"), 5) == 1));
    }

    /** Each hero from the hero select: the swords swing, hero 2's quake shakes, heroes 3 and 4 shoot. */
    @Test
    public void everyHeroAttacks() throws Exception {
        byte[] flags = game.flags("heroUnlocked");
        for (int hero = 0; hero < 5; hero++) {
            flags[hero] = 0;
        }
        for (int variant = 0; variant < 5; variant++) {
            game.play(0, variant);
            put(400, 304);
            game.call("keyPressed", new Class<?>[] {int.class}, Game.FIRE);
            // The loop variable is copied to a final local for the lambda; hero 2 is recognised by
            // a shake of 6, heroes 3 and 4 by a live shot, the rest by action 8.
            final int v = variant;
            assertTrue("hero " + variant, game.await(2000, () -> {
                switch (v) {
                    case 2:
                        return Math.abs(game.num("shakeY")) == 6;
                    case 3:
                    case 4:
                        return shots() > 0;
                    default:
                        return hero("action") == 8;
                }
            }));
            game.call("keyReleased", new Class<?>[] {int.class}, Game.FIRE);
            // Each hero must return to action 0 after FIRE is released before the next variant is
            // played.
            assertTrue(game.await(2000, () -> hero("action") == 0));
        }
    }

    @Test
    public void slopesCarryTheHeroUpAndDown() throws Exception {
        // Level 8, variant 0: its hill rises at x 400 to a plateau at y 256 and falls from x 576.
        game.play(8, 0);
        put(380, 304);
        game.call("keyPressed", new Class<?>[] {int.class}, Game.RIGHT);
        assertTrue("half way up", game.await(2000, () -> hero("posX") >= 420 && hero("posX") <= 440 && hero("posY") < 290));
        assertTrue("on the plateau", game.await(2000, () -> hero("posX") > 460 && hero("posY") == 256));
        assertTrue("down the other side", game.await(3000, () -> hero("posX") > 640 && hero("posY") == 304));
        // RIGHT is released so it does not stay held in the shared game.
        game.call("keyReleased", new Class<?>[] {int.class}, Game.RIGHT);
    }

    static int shots() throws Exception {
        // Counts only entries whose alive flag is true; the array's length is not the number of
        // shots in flight.
        Object[] shots = (Object[]) game.get("heroShots");
        int alive = 0;
        for (Object shot : shots) {
            alive += (Boolean) Game.get(shot, "alive") ? 1 : 0;
        }
        return alive;
    }
}
