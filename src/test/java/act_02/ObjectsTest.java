package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level objects of level 6, one of each along the floor (MakeResources.levels()), played with
 * the keys or by placing the hero; then the rules they rest on, stepped frame by frame.
 */
public class ObjectsTest {
    /**
     * These fields are shared by every test, and no method order is fixed. Each test therefore
     * sets up its own position through put or place.
     */
    static Game game;
    static Object hero;

    @BeforeClass
    public static void toLevelSix() throws Exception {
        game = Game.atLevelZero();
        hero = game.get("mainActor");
        game.play(6, 0);
    }

    /** Puts the hero down at (x, y), standing and facing right, and lets it settle. */
    static void put(int x, int y) throws Exception {
        place(x, y);
        // The sleep lets the game run frames, so landings, pickups and contacts are resolved
        // before the test reads them.
        Thread.sleep(300);
    }

    static void place(int x, int y) throws Exception {
        game.play(6, 0);
        // State 0 is standing. Bit 0 of facingFlags set means facing right, and the door test
        // reads 0 as facing left.
        Game.invoke(hero, "setState", new Class<?>[] {byte.class}, (byte) 0);
        if ((hero("facingFlags") & 1) == 0) {
            Game.invoke(hero, "setFacing", new Class<?>[] {byte.class}, (byte) 1);
        }
        game.put(x, y);
    }

    static int hero(String field) throws Exception {
        return Game.num(hero, field);
    }

    static boolean is(Object o, String field) throws Exception {
        return (Boolean) Game.get(o, field);
    }

    static int gemsAlive() throws Exception {
        int alive = 0;
        for (Object gem : (Object[]) game.get("gems")) {
            alive += is(gem, "alive") ? 1 : 0;
        }
        return alive;
    }

    /** The shield of the invincibility box: an effect 12/4 that follows the hero. */
    static Object shield() throws Exception {
        for (Object e : (Object[]) game.get("effects")) {
            if (is(e, "alive") && Game.num(e, "type") == 12 && Game.num(e, "action") == 4) {
                return e;
            }
        }
        return null;
    }

    /** Stops the play loop (subState 6 is never set by the game: nothing updates or draws). */
    static void freeze() throws Exception {
        game.play(6, 0);
        // While frozen, step() drives a single sprite's update, so frame-by-frame results depend
        // only on that sprite. The sleep lets any frame in progress finish.
        Game.set(game.canvas, "subState", (byte) 6);
        Thread.sleep(200);
    }

    static void thaw() throws Exception {
        // subState 2 is normal play.
        Game.set(game.canvas, "subState", (byte) 2);
        Thread.sleep(100);
    }

    static void step(Object sprite) throws Exception {
        Game.invoke(sprite, "update", new Class<?>[0]);
    }

    // ---------------------------------------------------------------------------------------
    // Gem boxes

    /** Box 0 bursts into ten gems that fly to the counter, box 1 flies there itself, box 3 counts a stage item. */
    @Test
    public void gemBoxesFillTheirCounters() throws Exception {
        int gems = hero("gemCount");
        int items = game.flags("stageFlags")[6];
        place(132, 304);
        // The ten gems must appear within 500 ms, before any of them reaches the counter.
        assertTrue("the box bursts into ten gems", game.await(500, () -> gemsAlive() == 10));
        assertFalse(is(game.at("gemBoxes", 0), "alive"));
        assertTrue("which reach the counter", game.await(6000, () -> gemsAlive() == 0 && hero("gemCount") == gems + 10));

        Object one = game.at("gemBoxes", 1);
        put(177, 304);
        // posY below 200 means the box has risen well clear of the floor at 304.
        assertTrue("the gem flies up", game.await(1000, () -> Game.num(one, "posY") < 200));
        assertTrue(game.await(2000, () -> !is(one, "alive")));
        assertEquals("one gem", gems + 11, hero("gemCount"));

        put(256, 304);
        assertFalse(is(game.at("gemBoxes", 3), "alive"));
        // stageFlags is read at index 6 for this level. Box 3 adds one there and adds no gems.
        assertEquals("the stage item", items + 1, game.flags("stageFlags")[6]);
        assertEquals(gems + 11, hero("gemCount"));
    }

    /** Box 2: a shield follows the hero, erases hostile shots and keeps harm off until its gauge runs out. */
    @Test
    public void invincibilityBoxShieldsTheHeroForAWhile() throws Exception {
        put(216, 304);
        assertTrue(is(hero, "invulnerable"));
        Object shield = shield();
        assertNotNull("the shield", shield);
        // It follows the hero when it is drawn, so only while it is in view: a jump of the hero
        // that leaves it off screen would strand it there, its gauge stopped.
        put(290, 304);
        assertEquals("follows the hero", 290, Game.num(shield, "posX"));
        int life = hero("life");
        Object shot = game.statics("Projectile", "spawnAtAngle", new Class<?>[] {int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, game.get("enemyShots").getClass()}, 20, 6, 0, 370, 280, 1, 3, game.get("enemyShots"));
        assertTrue("the shot is erased", game.await(1500, () -> !is(shot, "alive")));
        // The shot is erased more than 10 px right of the hero at 290, so at the shield and not on
        // the hero.
        assertTrue("at the shield", Game.num(shot, "posX") > 290 + 10);
        assertEquals("unhurt", life, hero("life"));
        int gauge = Game.num(shield, "timer");
        assertTrue("the gauge runs down", game.await(2000, () -> Game.num(shield, "timer") < gauge));
        // The gauge must run out within 8 s; then the shield dies with the invulnerability.
        assertTrue("and then the hero is vulnerable again", game.await(8000, () -> !is(hero, "invulnerable")));
        assertFalse(is(shield, "alive"));
    }

    // ---------------------------------------------------------------------------------------
    // Crates, the pressure plate and its barrier

    /** The crate falls to the floor and holds the hero up; walking into it, the hero stops at its side. */
    @Test
    public void crateFallsAndIsStoodOn() throws Exception {
        Object crate = game.at("crates", 0);
        put(400, 304);
        Game.set(crate, "posY", 200);
        assertTrue("falls to the floor", game.await(2000, () -> Game.num(crate, "posY") == 304));
        put(330, 250);
        // Standing on the crate puts posY at 272 (304 - 33 + 1) and sets standingOn to the crate
        // itself.
        assertTrue("stands on it", game.await(1000, () -> hero("posY") == 304 - 33 + 1 && Game.get(hero, "standingOn") == crate));
        put(280, 304);
        game.hold(Game.RIGHT, 600);
        // The hero stops at 304 (330 - 16 - 10). The barrier test shows the same 10 px hero offset
        // (540 - 10).
        assertEquals("stops at its side", 330 - 16 - 10, hero("posX"));
        assertEquals("the hero does not push", 330, Game.num(crate, "posX"));
    }

    /** A crate hidden for longer than its byte frame counter runs (128 draws) draws again when shown. */
    @Test
    public void crateHiddenLongDrawsAgain() throws Exception {
        game.play(6, 0);
        Object crate = game.at("crates", 0);
        Class<?>[] types = {javax.microedition.lcdui.Graphics.class};
        Object g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Game.set(crate, "visible", false);
        // 128 hidden draws take a byte counter past 127. The next visible draw must not leave
        // frameStep negative.
        for (int i = 0; i < 128; i++) {
            Game.invoke(crate, "draw", types, g);
        }
        Game.set(crate, "visible", true);
        Game.invoke(crate, "draw", types, g);
        assertTrue(Game.num(crate, "frameStep") >= 0);
    }

    /** Only the NPC of variant 9 pushes crates: ridden on level 10, it walks the crate along. */
    @Test
    public void riddenNpcPushesTheCrate() throws Exception {
        game.play(10, 0);
        Object npc = game.get("npc");
        Object crate = game.at("crates", 0);
        assertEquals(9, Game.num(npc, "variant"));
        // The NPC must have landed and be idle before the hero is dropped 100 px above it to
        // mount.
        assertTrue(game.await(3000, () -> Game.num(npc, "velY") == 0 && Game.num(npc, "action") == 0));
        game.put(Game.num(npc, "posX"), Game.num(npc, "posY") - 100);
        assertTrue("mounts", game.await(2000, () -> game.get("player") == npc));
        int x = Game.num(crate, "posX");
        game.call("keyPressed", new Class<?>[] {int.class}, Game.LEFT);
        // Action 6 is the NPC's push. The crate must move more than 20 px left.
        assertTrue("pushes", game.await(3000, () -> Game.num(npc, "action") == 6 && Game.num(crate, "posX") < x - 20));
        game.call("keyReleased", new Class<?>[] {int.class}, Game.LEFT);
        assertEquals("on the floor", 304, Game.num(crate, "posY"));
        assertTrue("walks behind it", Game.num(npc, "posX") > Game.num(crate, "posX") + 16);
        game.press(Game.UP);
        assertTrue("jumps out", game.await(2000, () -> game.get("player") == hero));
        assertTrue(game.await(3000, () -> hero("action") == 0));
        // Return to level 6 for the tests that follow.
        game.play(6, 0);
    }

    /** The hero on the plate takes the barrier away; off the plate, the barrier is back and blocks. */
    @Test
    public void plateUnderTheHeroOpensTheBarrier() throws Exception {
        Object barrier = game.at("barriers", 0);
        put(460, 250);
        assertTrue("open", game.await(2000, () -> !is(barrier, "alive")));
        put(400, 304);
        assertTrue("closed", game.await(2000, () -> is(barrier, "alive")));
        put(500, 304);
        game.hold(Game.RIGHT, 600);
        assertEquals("blocks the way", 540 - 10, hero("posX"));
    }

    /** A crate on the plate keeps the barrier open and, once only, pans the camera (subState 8, 9, back to 2). */
    @Test
    public void crateOnThePlatePansTheCameraOnce() throws Exception {
        Object crate = game.at("crates", 0);
        Object barrier = game.at("barriers", 0);
        put(400, 304);
        int camX = game.num("camX");
        // Setting posX puts the crate on the plate at 460 without the hero.
        Game.set(crate, "posX", 460);
        assertTrue("the pan", game.await(2000, () -> game.num("subState") == 8));
        assertTrue(game.await(4000, () -> game.num("subState") == 9));
        // The pan is 30 ticks of 4 px, so camX grows by 120.
        assertEquals("30 ticks of 4 px", camX + 120, game.num("camX"));
        assertTrue("play resumes", game.await(3000, () -> game.num("subState") == 2));
        Thread.sleep(300);
        assertFalse("stays open", is(barrier, "alive"));

        Game.set(crate, "posX", 330);
        assertTrue("closes when the crate is gone", game.await(2000, () -> is(barrier, "alive")));
        Game.set(crate, "posX", 460);
        assertTrue(game.await(2000, () -> !is(barrier, "alive")));
        // await returning false means subState stayed 2 for the whole second.
        assertFalse("no second pan", game.await(1000, () -> game.num("subState") != 2));
        // Leave the crate off the plate and the barrier closed.
        Game.set(crate, "posX", 330);
        assertTrue(game.await(2000, () -> is(barrier, "alive")));
    }

    // ---------------------------------------------------------------------------------------
    // Levers, platforms and the belt

    /** The first lever starts platform 0, which carries the hero standing on it; struck again, it stops it. */
    @Test
    public void leverStartsThePlatformThatCarriesTheHero() throws Exception {
        Object platform = game.at("platforms", 0);
        Object lever = game.at("levers", 0);
        assertTrue("starts stopped", is(platform, "stopped"));
        put(600, 304);
        int action = Game.num(lever, "action");
        // Holding Fire for 300 ms beside the lever strikes it once.
        game.hold(Game.FIRE, 300);
        assertFalse("started", is(platform, "stopped"));
        assertTrue("the lever turns", Game.num(lever, "action") != action);
        // Between 700 and 760 lies inside the 680 to 800 path checked in platformPathLoops.
        assertTrue("moves", game.await(2000, () -> Game.num(platform, "posX") > 700 && Game.num(platform, "posX") < 760));
        put(Game.num(platform, "posX"), 230);
        assertSame("lands on it", hero, Game.get(platform, "carried"));
        // 257 is one below the platform's posY of 256, the same +1 as on the crate.
        assertEquals(257, hero("posY"));
        int x = Game.num(platform, "posX"), offset = hero("posX") - x;
        assertTrue(game.await(2000, () -> Math.abs(Game.num(platform, "posX") - x) >= 20));
        // Allow 2 px, which is one tick of platform travel.
        assertEquals("rides along", offset, hero("posX") - Game.num(platform, "posX"), 2);
        put(600, 304);
        game.hold(Game.FIRE, 300);
        assertTrue("stopped again", is(platform, "stopped"));
    }

    /** Platform 1 blinks under the hero, falls away, and comes back. */
    @Test
    public void crumblingPlatformFallsAwayAndComesBack() throws Exception {
        Object platform = game.at("platforms", 1);
        // An earlier test may have left the platform fallen or blinking.
        assertTrue(game.await(3000, () -> is(platform, "enabled") && Game.num(platform, "blinkTimer") == 0));
        put(880, 230);
        List<Boolean> seen = new ArrayList<>();
        assertTrue("blinks", game.await(2000, () -> {
            // Each change of visibility is recorded once. Three or more entries show a blink.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != is(platform, "visible")) {
                seen.add(is(platform, "visible"));
            }
            return !is(platform, "enabled");
        }));
        assertTrue("blinked " + seen, seen.size() >= 3);
        assertTrue("the hero drops to the floor", game.await(2000, () -> hero("posY") == 304));
        assertFalse(is(platform, "visible"));
        assertTrue("comes back", game.await(3000, () -> is(platform, "enabled") && is(platform, "visible")));
    }

    /** The belt carries the hero right; the second lever turns it round, and back. */
    @Test
    public void beltPushesTheHeroAndItsLeverTurnsItRound() throws Exception {
        Object belt = game.at("belts", 0);
        assertEquals(1, Game.num(belt, "direction"));
        put(980, 304);
        // During put's 300 ms the belt must carry the hero more than 6 px.
        assertTrue("to the right", hero("posX") > 980 + 6);
        put(1080, 304);
        game.hold(Game.FIRE, 300);
        // Direction 1 runs right, 0 runs left.
        assertEquals("turned round", 0, Game.num(belt, "direction"));
        put(1040, 304);
        assertTrue("to the left", hero("posX") < 1040 - 6);
        put(1080, 304);
        game.hold(Game.FIRE, 300);
        assertEquals(1, Game.num(belt, "direction"));
    }

    // ---------------------------------------------------------------------------------------
    // The door and the damage zone

    /** Up inside the door: the wipe (subState 10) takes the hero to (100, 304), facing left. */
    @Test
    public void doorTakesTheHeroToItsTarget() throws Exception {
        put(1220, 304);
        game.press(Game.UP);
        // subState 10 is the door wipe.
        assertTrue(game.await(1000, () -> game.num("subState") == 10));
        assertTrue(game.await(3000, () -> hero("posX") == 100 && hero("posY") == 304));
        assertEquals("facing left", 0, hero("facingFlags") & 1);
        assertTrue("play resumes", game.await(3000, () -> game.num("subState") == 2));
    }

    /** Walking into the hidden zone costs 10 life and knocks the hero back. */
    @Test
    public void damageZoneHurts() throws Exception {
        // Wait out any invulnerability left by the shield test, or no damage would land.
        assertTrue(game.await(8000, () -> !is(hero, "invulnerable")));
        put(1450, 304);
        int life = hero("life");
        game.call("keyPressed", new Class<?>[] {int.class}, Game.RIGHT);
        // Action 11 is the hurt reaction, and it costs exactly 10 life.
        assertTrue(game.await(1000, () -> hero("action") == 11));
        game.call("keyReleased", new Class<?>[] {int.class}, Game.RIGHT);
        assertEquals(life - 10, hero("life"));
        assertTrue("knocked back out of it", game.await(1000, () -> hero("posX") < 1470));
        assertTrue(game.await(3000, () -> hero("hurtTimer") == 0));
    }

    // ---------------------------------------------------------------------------------------
    // Rules

    /**
     * The plate goes down through action 1 to 3 (pressed: every barrier switched off) and comes
     * up through action 2 to 0 (released: every barrier switched on).
     */
    @Test
    public void plateGoesDownAndUpThroughItsActions() throws Exception {
        Object plate = game.at("switches", 0);
        Object barrier = game.at("barriers", 0);
        put(400, 304);
        assertEquals(0, Game.num(plate, "action"));
        List<Integer> actions = new ArrayList<>(Arrays.asList(0));
        Game.Check record = () -> {
            int action = Game.num(plate, "action");
            if (action != actions.get(actions.size() - 1)) {
                actions.add(action);
            }
            // Returning false makes await record for the full 600 ms.
            return false;
        };
        place(460, 250);
        game.await(600, record);
        assertEquals("pressed", Arrays.asList(0, 1, 3), actions);
        assertTrue(is(barrier, "toggled"));
        assertFalse(is(barrier, "alive"));
        actions.clear();
        // The release sequence starts from the pressed action 3.
        actions.add(3);
        place(400, 304);
        game.await(600, record);
        assertEquals("released", Arrays.asList(3, 2, 0), actions);
        assertFalse(is(barrier, "toggled"));
        assertTrue(is(barrier, "alive"));
    }

    /** Stood on, platform 1 flickers every 2 ticks, is gone on the 9th and back 25 ticks later. */
    @Test
    public void crumblingPlatformTiming() throws Exception {
        Object platform = game.at("platforms", 1);
        put(400, 304);
        assertTrue(game.await(3000, () -> is(platform, "enabled") && Game.num(platform, "blinkTimer") == 0));
        freeze();
        try {
            // Only the first step sees a carried hero. Clearing carried shows the countdown keeps
            // running once started.
            Game.set(platform, "carried", hero);
            List<Boolean> visible = new ArrayList<>();
            for (int tick = 1; tick <= 8; tick++) {
                step(platform);
                Game.set(platform, "carried", null);
                assertTrue(is(platform, "enabled"));
                visible.add(is(platform, "visible"));
            }
            // Visibility toggles every 2 ticks through ticks 1 to 8.
            assertEquals(Arrays.asList(false, false, true, true, false, false, true, true), visible);
            // Ticks 9 to 33 are 25 ticks gone, and it is back on tick 34.
            for (int tick = 9; tick <= 33; tick++) {
                step(platform);
                assertFalse("gone at tick " + tick, is(platform, "enabled") || is(platform, "visible"));
                assertNull("nothing to stand on", Game.invoke(platform, "getBounds", new Class<?>[0]));
            }
            step(platform);
            assertTrue("back", is(platform, "enabled") && is(platform, "visible"));
        } finally {
            thaw();
        }
    }

    /** Platform 0 runs 2 px a tick along its path and turns back at each end. */
    @Test
    public void platformPathLoops() throws Exception {
        Object platform = game.at("platforms", 0);
        put(400, 304);
        freeze();
        try {
            boolean stopped = is(platform, "stopped");
            if (stopped) {
                // Start the platform if it was stopped, and toggle it back afterwards to leave it
                // as found.
                game.call("toggleLeverTarget", new Class<?>[] {int.class, int.class}, 1, 0);
            }
            int x = Game.num(platform, "posX"), turns = 0, direction = 0;
            for (int tick = 0; tick < 200; tick++) {
                step(platform);
                int dx = Game.num(platform, "posX") - x;
                x += dx;
                assertEquals(256, Game.num(platform, "posY"));
                assertTrue("step " + dx, Math.abs(dx) <= 2);
                assertTrue(x >= 680 && x <= 800);
                // The first movement only sets the direction. Each later sign change counts as a
                // turn.
                if (dx != 0 && Integer.signum(dx) != direction) {
                    if (direction != 0) {
                        turns++;
                        // x - dx is the position before the turn: 680 when it now moves right, 800
                        // when left.
                        assertEquals("turns at an end", dx > 0 ? 680 : 800, x - dx);
                    }
                    direction = Integer.signum(dx);
                }
            }
            assertTrue("turned at both ends", turns >= 2);
            if (stopped) {
                game.call("toggleLeverTarget", new Class<?>[] {int.class, int.class}, 1, 0);
            }
        } finally {
            thaw();
        }
    }

    /** A crate falls 4 px faster every tick up to 16 and lands on the top of the floor. */
    @Test
    public void crateGravity() throws Exception {
        Object crate = game.at("crates", 0);
        put(200, 304);
        freeze();
        try {
            Game.set(crate, "posY", 200);
            Game.set(crate, "velY", 0);
            List<Integer> ys = new ArrayList<>();
            for (int tick = 0; tick < 10; tick++) {
                step(crate);
                ys.add(Game.num(crate, "posY"));
            }
            // Speed rises 4, 8, 12, then stays at 16: 200, 204, 212, 224, 240, 256, 272, 288, 304.
            // It then rests on the floor with velY 0.
            assertEquals(Arrays.asList(200, 204, 212, 224, 240, 256, 272, 288, 304, 304), ys);
            assertEquals(0, Game.num(crate, "velY"));
        } finally {
            thaw();
        }
    }
}
