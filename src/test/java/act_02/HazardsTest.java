/*
 * Checks each per-level trap, guard, pickup, shot, damage rule and NPC ride against the running
 * game: a test puts the hero at fixed coordinates on the level whose data places the object, then
 * polls the object's and hero's fields with await until the expected effect shows. One Game,
 * started at level zero, serves every test. Game.play reloads only when the level, the hero
 * variant or the hero's control differs, so tests on the same level share its live state; put
 * therefore resets the hero's life and blink first.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The per-level traps, the guards, quest pickups, shots and effects, damage, and riding the NPC,
 * each on the level whose data places it; then the damage and overlap rules they rest on.
 */
public class HazardsTest {
    /**
     * Shared by every test and never restarted; traps keep running between tests, so waits poll
     * rather than assume a phase.
     */
    static Game game;
    /**
     * The mainActor read once, after level zero; the helpers read and reset its fields directly.
     */
    static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.atLevelZero();
        hero = game.get("mainActor");
    }

    /** Puts the hero down at (x, y) facing right, standing, with full life and no blink. */
    static void put(int x, int y) throws Exception {
        // A hero left hurt or blinking by an earlier test would be shielded from the next hit
        // (hurtTimer nonzero) or start with less life, breaking the exact life checks.
        Game.set(hero, "life", Game.get(hero, "maxLife"));
        Game.set(hero, "hurtTimer", (byte) 0);
        Game.set(hero, "visible", true);
        Game.set(hero, "facingFlags", (byte) 1);
        // Game.put sets standing first, then both pos and next on each axis, so no pending next
        // position moves the hero off the spot.
        game.put(x, y);
    }

    static int hero(String field) throws Exception {
        return Game.num(hero, field);
    }

    static int[] bounds(Object sprite) throws Exception {
        // getBounds may return null; the blocks test reads null as a hidden block.
        return (int[]) Game.invoke(sprite, "getBounds", new Class<?>[0]);
    }

    /** A hostile shot (canvas.enemyShots) standing still at (x, y); action 4 dies when it hits. */
    static Object hostileShot(int x, int y, int action) throws Exception {
        // getDeclaredMethod needs the exact signature: seven int parameters and the pool's own
        // array class, taken from the live enemyShots array.
        Class<?>[] types = new Class<?>[8];
        java.util.Arrays.fill(types, int.class);
        types[7] = game.get("enemyShots").getClass();
        return game.statics("Projectile", "spawnAtAngle", types, 0, 0, 0, x, y, 1, action, game.get("enemyShots"));
    }

    /** An effect of the given type and action is alive at (x, y), give or take 8 px. */
    static boolean effect(int type, int action, int x, int y) throws Exception {
        // Matches an alive effect by type and action, then allows 8 px on each axis around (x, y).
        for (Object e : (Object[]) game.get("effects")) {
            if ((Boolean) Game.get(e, "alive") && Game.num(e, "type") == type && Game.num(e, "action") == action
                    && Math.abs(Game.num(e, "posX") - x) <= 8 && Math.abs(Game.num(e, "posY") - y) <= 8) {
                return true;
            }
        }
        return false;
    }

    /** Attacks once and waits for the hero (or the ridden NPC) to stand again. */
    static void attack() throws Exception {
        // Read before the press: while riding, player is the NPC, so the wait follows whichever
        // sprite swings, and action 0 means it stands again.
        Object player = game.get("player");
        game.press(Game.FIRE);
        assertTrue(game.await(3000, () -> Game.num(player, "action") == 0));
    }

    // ---------------------------------------------------------------------------------------
    // The per-level traps (GameLoader.trapData)

    @Test
    public void swingingBladeHurtsTheHeroUnderIt() throws Exception {
        game.play(12, 0);
        Object blade = game.at("traps", 0);
        put(376, 336);
        int life = hero("life");
        Set<Integer> places = new HashSet<>();
        assertTrue("swings down onto the hero", game.await(3000, () -> {
            // Each poll records the blade's left edge until the hero enters its hurt state (action
            // 11), so the swing is shown to pass through at least three places.
            places.add(bounds(blade)[0]);
            return hero("action") == 11;
        }));
        // One blade hit costs 10.
        assertEquals(life - 10, hero("life"));
        assertTrue("passes through several places " + places, places.size() >= 3);
    }

    @Test
    public void spikesHurtAndRiseAndRetract() throws Exception {
        game.play(10, 0);
        Object spikes = game.at("traps", 3);
        put(441, 304);
        int life = hero("life");
        assertTrue("the spikes hurt the hero over them", game.await(3000, () -> hero("life") == life - 10));
        // Starts at the extreme values so the first sample sets both the lowest and highest top
        // edge.
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        assertTrue("they go up and down by 48 (their height less 32)", game.await(4000, () -> {
            int y = bounds(spikes)[1];
            range[0] = Math.min(range[0], y);
            range[1] = Math.max(range[1], y);
            return range[1] - range[0] >= 48;
        }));
    }

    @Test
    public void fallingBlockBlinksFallsAndHurts() throws Exception {
        game.play(16, 0);
        Object block = game.at("traps", 1);
        put(216, 128);
        assertEquals("stands on the ledge under the blocks", 128, hero("posY"));
        int life = hero("life");
        boolean[] blinked = {false};
        assertTrue("triggered", game.await(2000, () -> {
            // Any poll that finds the block hidden before it is triggered counts as a blink.
            blinked[0] |= !(Boolean) Game.get(block, "visible");
            return (Boolean) Game.get(block, "triggered");
        }));
        assertTrue("blinks first", blinked[0]);
        assertTrue("falls", game.await(1000, () -> Game.num(block, "posY") > 48));
        assertTrue("hurts the hero under it", game.await(1000, () -> hero("life") == life - 10));
    }

    @Test
    public void blocksHurtOnlyWhileShown() throws Exception {
        game.play(14, 0);
        Object block = game.at("traps", 1);
        // Waits for a shown span and then a hidden one, so the hero is put down early in the
        // hidden span and the loop below covers it.
        assertTrue(game.await(2000, () -> bounds(block) != null));
        assertTrue("hides", game.await(2000, () -> bounds(block) == null));
        put(144, 352);
        int life = hero("life");
        // Polls every 5 ms while the block is hidden; any loss of life before it reappears fails
        // the test.
        while (bounds(block) == null) {
            assertEquals("a hidden block does not hurt", life, hero("life"));
            Thread.sleep(5);
        }
        assertTrue("a shown one does", game.await(1000, () -> hero("life") == life - 10));
    }

    // ---------------------------------------------------------------------------------------
    // Guards, quest pickups, shots and effects

    @Test
    public void guardTakesThreeHitsThenDiesInAPuff() throws Exception {
        game.play(12, 0);
        Object guard = game.at("swarm", 0);
        put(330, 112);
        // Read before the hits so the count check is relative to whatever earlier tests added.
        int destroyed = game.flags("stageFlags")[3];
        attack();
        // Each hit takes 4: 6 after the first, 2 after the second, so the third press finishes it.
        assertEquals("a hit takes 4", 6, Game.num(guard, "hp"));
        attack();
        assertEquals(2, Game.num(guard, "hp"));
        // The last press is not followed by attack's wait; the check is the death and the puff
        // (type 12, action 5) at the guard's spot.
        game.press(Game.FIRE);
        assertTrue("dies in a puff", game.await(1000, () -> !(Boolean) Game.get(guard, "alive") && effect(12, 5, 352, 112)));
        assertEquals("counted", destroyed + 1, game.flags("stageFlags")[3]);
    }

    @Test
    public void walkingOntoAQuestItemSetsItsFlag() throws Exception {
        game.play(7, 3);
        // Cleared so the 1 asserted below can only come from this walk.
        game.flags("stageFlags")[2] = 0;
        put(220, 304);
        game.hold(Game.RIGHT, 600);
        assertEquals("the pickup of level 7 is of type 2", 1, game.flags("stageFlags")[2]);
    }

    @Test
    public void hostileShotHitsTheHeroWithASpark() throws Exception {
        game.play(7, 3);
        put(150, 304);
        // Lets the hero settle on the floor before its life is sampled.
        Thread.sleep(200);
        int life = hero("life");
        // Placed 24 px above the hero's feet (y 304), inside its body; action 4 dies on hitting,
        // so exactly one hit of 8 lands.
        Object shot = hostileShot(150, 280, 4);
        assertTrue(game.await(1000, () -> hero("action") == 11));
        assertEquals(life - 8, hero("life"));
        assertFalse("the shot is spent", (Boolean) Game.get(shot, "alive"));
        assertTrue("a spark where it hit", effect(13, 4, 150, 280));
    }

    @Test
    public void heroShotsFlyAndDieOnWallsOrOffScreen() throws Exception {
        game.play(7, 3);
        put(200, 304);
        Thread.sleep(300);
        // The hero faces right toward the wall; fire returns the first slot that comes alive.
        Object shot = fire();
        assertTrue(game.await(2000, () -> !(Boolean) Game.get(shot, "alive")));
        int x = Game.num(shot, "posX");
        // The shot must die in the wall span x 320..336 while still inside the 240 px wide view
        // that starts at camX.
        assertTrue("died in the wall (x 320..336) while in view: " + x, x >= 320 && x < game.num("camX") + 240);
        put(250, 304);
        // Facing left from x 250, away from the wall, the shot must die on leaving the view's left
        // edge, still right of x 16.
        Game.set(hero, "facingFlags", (byte) 0);
        Thread.sleep(300);
        Object back = fire();
        assertTrue(game.await(2000, () -> !(Boolean) Game.get(back, "alive")));
        x = Game.num(back, "posX");
        assertTrue("died leaving the view (" + game.num("camX") + ") short of the wall: " + x,
                x < game.num("camX") && x > 16);
    }

    /** Fires with hero 3 and returns its shot once it flies. */
    static Object fire() throws Exception {
        // Holds FIRE until a shot is alive instead of press's fixed timing, then releases.
        game.call("keyPressed", new Class<?>[] {int.class}, Game.FIRE);
        Object[] shot = {null};
        assertTrue(game.await(2000, () -> {
            for (Object s : (Object[]) game.get("heroShots")) {
                if ((Boolean) Game.get(s, "alive")) {
                    shot[0] = s;
                    return true;
                }
            }
            return false;
        }));
        game.call("keyReleased", new Class<?>[] {int.class}, Game.FIRE);
        return shot[0];
    }

    // ---------------------------------------------------------------------------------------
    // Damage

    @Test
    public void aHitKnocksBackAndTheBlinkShieldsUntilItEnds() throws Exception {
        game.play(7, 3);
        put(150, 304);
        Thread.sleep(200);
        int life = hero("life");
        // Action 3 does not die on hitting, so it can test the shield during the blink.
        Object shot = hostileShot(150, 280, 3);
        try {
            assertTrue(game.await(1000, () -> hero("action") == 11));
            assertEquals(life - 8, hero("life"));
            assertTrue("knocked back", game.await(500, () -> hero("posX") < 150));
            boolean[] shown = {false, false};
            int[] ticks = {0};
            while (hero("hurtTimer") != 0) {
                // Each poll moves the shot's startX to 5 px left of the knocked-back hero, so a
                // second hit would land if the blink did not shield.
                Game.set(shot, "startX", (short) (hero("posX") - 5));
                assertEquals("no second hit while blinking", life - 8, hero("life"));
                shown[(Boolean) Game.get(hero, "visible") ? 1 : 0] = true;
                ticks[0] = Math.max(ticks[0], hero("hurtTimer"));
                Thread.sleep(5);
            }
            assertTrue("blinks", shown[0] && shown[1]);
            // The first sample comes after at least one tick, so a 30-tick blink shows a maximum
            // between 27 and 29.
            assertTrue("for 30 ticks: " + ticks[0], ticks[0] >= 27 && ticks[0] < 30);
            // Once the blink ends the still shot hits again: two hits of 8 make 16.
            assertTrue("hit again once it ends", game.await(300, () -> hero("life") == life - 16));
        } finally {
            // This shot never dies on its own and would keep hurting the hero in later tests on
            // level 7.
            Game.set(shot, "alive", false);
        }
    }

    @Test
    public void theHeroDiesAtZeroLife() throws Exception {
        game.play(7, 3);
        put(150, 304);
        Thread.sleep(200);
        int lives = hero("lives");
        // Exactly one shot's damage (8), so the hit leaves 0 and the hero enters dying (action
        // 14).
        Game.set(hero, "life", (short) 8);
        hostileShot(150, 280, 4);
        assertTrue(game.await(1000, () -> hero("action") == 14));
        assertEquals(0, hero("life"));
        assertTrue("loses a life", game.await(3000, () -> hero("lives") == lives - 1));
        assertFalse((Boolean) Game.get(hero, "alive"));
        // The hero is left not alive, so the next play() reloads the level.
        assertTrue("game over follows", game.await(3000, () -> game.num("subState") == 1));
    }

    // ---------------------------------------------------------------------------------------
    // Riding the NPC

    /** Drops the hero onto the NPC, which it then rides. */
    static Object mount() throws Exception {
        Object npc = game.get("npc");
        // The NPC must have landed (velY 0) and be standing before the hero drops on it.
        assertTrue("the npc stands", game.await(3000, () -> Game.num(npc, "velY") == 0 && Game.num(npc, "action") == 0));
        // 100 px above the NPC, so the hero falls onto it.
        put(Game.num(npc, "posX"), Game.num(npc, "posY") - 100);
        assertTrue("mounts", game.await(2000, () -> game.get("player") == npc));
        assertFalse("the hero is carried", (Boolean) Game.get(hero, "alive"));
        assertEquals("the npc takes it up", 17, Game.num(npc, "action"));
        assertTrue(game.await(2000, () -> Game.num(npc, "action") == 0));
        return npc;
    }

    @Test
    public void heroMountsTheNpcWhichWalksAndShoots() throws Exception {
        game.play(13, 0);
        Object npc = mount();
        int x = Game.num(npc, "posX");
        game.hold(Game.RIGHT, 500);
        assertTrue("walks", Game.num(npc, "posX") > x + 15);
        assertTrue(game.await(1000, () -> Game.num(npc, "action") == 0));
        // A slot can die and be fired again within one frame: a shot is new when its distance restarts.
        Object[] pool = (Object[]) game.get("heroShots");
        // Last seen distance of each slot. A shot counts when a slot goes from 0 to nonzero, or
        // drops while staying nonzero (a slot reused within a frame), e.g. 40 then 8; && binds
        // tighter than ||.
        int[] flown = new int[pool.length];
        int shots = 0;
        game.call("keyPressed", new Class<?>[] {int.class}, Game.FIRE);
        Thread.sleep(150);
        game.call("keyReleased", new Class<?>[] {int.class}, Game.FIRE);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (int i = 0; i < pool.length; i++) {
                int dist = (Boolean) Game.get(pool[i], "alive") ? Math.abs(Game.num(pool[i], "dist")) : 0;
                shots += dist != 0 && dist < flown[i] || flown[i] == 0 && dist != 0 ? 1 : 0;
                flown[i] = dist;
            }
        }
        // One press fires six shots.
        assertEquals("variant 10 shoots six", 6, shots);
    }

    @Test
    public void keysOneTwoAndThreeJumpOut() throws Exception {
        game.play(13, 0);
        // Keys '1', UP ('2') and '3' in turn; each round remounts, since jumping out leaves the
        // NPC.
        for (int key : new int[] {'1', Game.UP, '3'}) {
            Object npc = mount();
            game.call("keyPressed", new Class<?>[] {int.class}, key);
            assertTrue((char) key + " lets the hero off", game.await(1000, () -> Game.num(npc, "action") == 18));
            game.call("keyReleased", new Class<?>[] {int.class}, key);
            assertTrue("the hero jumps out", game.await(2000, () -> game.get("player") == hero));
            assertTrue((Boolean) Game.get(hero, "alive"));
            assertTrue("above the npc", hero("posY") < Game.num(npc, "posY"));
            // Waits for the hero to land standing on the floor at y 304 before the next mount.
            assertTrue(game.await(3000, () -> hero("posY") == 304 && hero("action") == 0));
        }
    }

    @Test
    public void riddenNpcBreaksTheCrate() throws Exception {
        game.play(16, 0);
        Object crate = game.at("crates", 0);
        Object npc = mount();
        game.call("keyPressed", new Class<?>[] {int.class}, Game.LEFT);
        // Walks left until within 60 px of the crate's x, then 300 ms more, to be in reach.
        assertTrue("walks up to the crate", game.await(3000, () -> Game.num(npc, "posX") <= Game.num(crate, "posX") + 60));
        Thread.sleep(300);
        game.call("keyReleased", new Class<?>[] {int.class}, Game.LEFT);
        attack();
        // The crate loses 4 a hit, as the guard does: 6, then 2, then broken.
        assertEquals("a hit takes 4", 6, Game.num(crate, "hp"));
        attack();
        game.press(Game.FIRE);
        assertTrue("breaks in a puff", game.await(1000, () -> !(Boolean) Game.get(crate, "alive")
                && effect(12, 5, Game.num(crate, "posX"), Game.num(crate, "posY"))));
    }

    @Test
    public void bubbleShowsWhereTheRiddenNpcStands() throws Exception {
        game.play(0, 0);
        Object npc = mount();
        // Baseline tick: the first short walk right must not raise it; holding right then must,
        // once the NPC reaches the bubble's spot.
        int ticks = game.num("bubbleTick");
        game.hold(Game.RIGHT, 300);
        Thread.sleep(300);
        assertEquals("no bubble where it stood", ticks, game.num("bubbleTick"));
        game.call("keyPressed", new Class<?>[] {int.class}, Game.RIGHT);
        assertTrue("a bubble at x 1230", game.await(4000, () -> game.num("bubbleTick") > ticks));
        game.call("keyReleased", new Class<?>[] {int.class}, Game.RIGHT);
        // speechRectB holds the bubble's x at index 0 and its text number at index 5.
        int[] rect = (int[]) game.get("speechRectB");
        assertEquals(1230, rect[0]);
        assertEquals("text 2", 2, rect[5]);
        assertTrue(Game.num(npc, "posX") + 30 > 1230);
    }

    // ---------------------------------------------------------------------------------------
    // Rules

    /** Rectangles {x, y, w, h} overlap only when they share area: touching edges do not count. */
    @Test
    public void overlapRuleHasExclusiveEdges() throws Exception {
        // The box spans x 10..40 and y 20..60 with exclusive ends: {39, 59} shares one corner
        // pixel; x 40, y 60 and 5 + 5 = 10 only touch an edge.
        Class<?>[] pair = {int[].class, int[].class};
        int[] box = {10, 20, 30, 40};
        assertTrue((Boolean) game.statics("Sprite", "overlaps", pair, box, new int[] {39, 59, 5, 5}));
        assertFalse("right edge", (Boolean) game.statics("Sprite", "overlaps", pair, box, new int[] {40, 20, 5, 5}));
        assertFalse("bottom edge", (Boolean) game.statics("Sprite", "overlaps", pair, box, new int[] {10, 60, 5, 5}));
        assertFalse("left edge", (Boolean) game.statics("Sprite", "overlaps", pair, box, new int[] {5, 20, 5, 5}));
        assertFalse("no box", (Boolean) game.statics("Sprite", "overlaps", pair, box, null));
        // intersects takes the first rectangle as four ints; a box from 0 with width 11 and height
        // 21 reaches one pixel past x 10 and y 20, while width 10 ends on the edge.
        Class<?>[] split = {int.class, int.class, int.class, int.class, int[].class};
        assertTrue((Boolean) game.statics("Sprite", "intersects", split, 10, 20, 30, 40, new int[] {0, 0, 11, 21}));
        assertFalse((Boolean) game.statics("Sprite", "intersects", split, 10, 20, 30, 40, new int[] {0, 0, 10, 21}));
        assertFalse((Boolean) game.statics("Sprite", "intersects", split, 10, 20, 30, 40, null));
    }
}
