package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fighters (Boss): the seven of level 8, stage 1's goal; the bosses of levels 3, 15 and 23 and
 * the victory each is followed by; then their rules. Every test loads its level afresh.
 */
public class BossTest {
    static Game game;
    static Object hero;
    static Class<?> sprite;

    @BeforeClass
    public static void toLevelZero() throws Exception {
        game = Game.atLevelZero();
        sprite = game.type("Sprite");
    }

    /** Loads the level for the hero as the hero select does. */
    static void load(int level, int variant) throws Exception {
        game.load(level, variant);
        // levels 3 and 23 open with a script (pendingAnim), played on the next frame
        assertTrue(game.await(2000, () -> game.num("pendingAnim") == -1));
        assertTrue(game.awaitPlay(level));
        hero = game.get("mainActor");
    }

    static List<Object> fighters() throws Exception {
        List<Object> list = new ArrayList<>();
        for (Object actor : (Object[]) game.get("actors")) {
            if (actor.getClass().getSimpleName().equals("Boss")) {
                list.add(actor);
            }
        }
        return list;
    }

    /** Sprite.alive, the in-use flag (Actor2's own alive hides it). */
    static boolean inUse(Object o) throws Exception {
        return (Boolean) Game.field(sprite, "alive").get(o);
    }

    static boolean dying(Object boss) throws Exception {
        return (Boolean) Game.get(boss, "dying");
    }

    /** The hero standing on the floor at x, facing right. */
    static void put(int x) throws Exception {
        game.put(x, 304);
        Game.invoke(hero, "setFacing", new Class<?>[] {byte.class}, (byte) 1);
    }

    /** One swing from just in front of the fighter, once the hero is free to swing. */
    static void swing(Object boss) throws Exception {
        // After a hit the hero is in 11. This waits that out, then waits for it to stand.
        game.await(2000, () -> Game.num(hero, "action") == 0 || Game.num(hero, "action") == 11);
        game.await(1000, () -> Game.num(hero, "action") == 0);
        // The hero is set 30 px left of the fighter and facing right, inside the reach of its
        // swing.
        put(Game.num(boss, "posX") - 30);
        game.press(Game.FIRE);
    }

    /** Swings until the fighter is dying; the hero must live through it. */
    static void beat(Object boss, int swings) throws Exception {
        // The loop stops as soon as the fighter is dying, even before the last swing.
        for (int i = 0; i < swings && !dying(boss); i++) {
            swing(boss);
            assertTrue("the hero lives", Game.num(hero, "life") > 0);
        }
        assertTrue("beaten", dying(boss));
        // Leaving clears both the in-use flag and visible.
        assertTrue("it leaves", game.await(3000, () -> !inUse(boss) && !(Boolean) Game.get(boss, "visible")));
    }

    /** Stage 1 (level 8): its goal is seven fighters, counted on the HUD; then its results. */
    @Test
    public void levelEightsFightersWinStageOne() throws Exception {
        load(8, 0);
        // The stage is saved, forced to 1, and its counter started at 0, so the count can only
        // come from these fighters.
        Object slot = Game.get(game.loaderClass(), "currentStage");
        Game.set(game.loaderClass(), "currentStage", (byte) 1);
        game.flags("stageState")[1] = 0;
        game.flags("stageFlags")[1] = 0;
        try {
            List<Object> fighters = fighters();
            assertEquals(7, fighters.size());
            put(Game.num(fighters.get(0), "posX") - 100);
            assertTrue("drawn from its sheet", game.await(1000, () -> Game.get(fighters.get(0), "image") != null));
            for (Object fighter : fighters) {
                // A fighter may already have left, for instance one caught in an earlier
                // explosion; only those still in use are beaten.
                if (inUse(fighter)) {
                    beat(fighter, 10);
                }
                // Each fighter is counted once, when it leaves, so the count always equals the
                // number gone.
                assertTrue("counted", game.await(2000, () -> {
                    int gone = 0;
                    for (Object f : fighters) {
                        gone += inUse(f) ? 0 : 1;
                    }
                    return game.flags("stageFlags")[1] == gone;
                }));
            }
            assertEquals(7, game.flags("stageFlags")[1]);
            assertTrue("the results", game.await(10000, () -> game.num("subState") == 12));
        } finally {
            // the stage goal would otherwise be met again on every level the other tests load
            Game.set(game.loaderClass(), "currentStage", slot);
            game.flags("stageFlags")[1] = 0;
        }
    }

    /** A level boss (its level, row of bossSpawns) is beaten and its victory follows. */
    static void beatLevelBoss(int level, int flag) throws Exception {
        load(level, 0);
        List<Object> bosses = fighters();
        assertEquals(1, bosses.size());
        Object boss = bosses.get(0);
        assertEquals(1, Game.num(boss, "phase"));
        assertTrue("drawn from its sheet", game.await(1000, () -> Game.get(boss, "image") != null));
        int life = Game.num(boss, "life");
        swing(boss);
        assertTrue("takes damage", game.await(1000, () -> Game.num(boss, "life") < life));
        beat(boss, 30);
        assertEquals("the stage flag", 1, game.flags("stageFlags")[flag]);
        // The victory refills the hero's life to its maximum.
        assertEquals("life refilled", Game.num(hero, "maxLife"), Game.num(hero, "life"));
        assertTrue("the exits reopen", (Boolean) game.get("exitsOpen"));
    }

    @Test
    public void levelThreesBossFallsAndTheResultsFollow() throws Exception {
        beatLevelBoss(3, 4);
        assertTrue("victory script 20, then 26", game.await(5000, () -> Game.num(hero, "scriptId") == 26));
        assertTrue("the results", game.await(10000, () -> game.num("subState") == 12));
    }

    @Test
    public void levelFifteensBossFallsAndTheResultsFollow() throws Exception {
        beatLevelBoss(15, 7);
        assertEquals("hero slot 3 unlocked", 0, game.flags("heroUnlocked")[3]);
        assertTrue("victory script 20, then 26", game.await(5000, () -> Game.num(hero, "scriptId") == 26));
        assertTrue("the results", game.await(10000, () -> game.num("subState") == 12));
    }

    @Test
    public void levelTwentyThreesBossFallsAndTheEndingFollows() throws Exception {
        beatLevelBoss(23, 10);
        assertTrue("victory script 20", game.await(5000, () -> Game.num(hero, "scriptId") == 20));
        assertTrue("the ending", game.await(10000, () -> game.num("subState") == 0));
    }

    /** It sees the hero, walks up to it and strikes with its attack box: its damage, once. */
    @Test
    public void aFighterWalksToTheHeroAndStrikes() throws Exception {
        load(8, 0);
        Object fighter = fighters().get(0);
        int x = Game.num(fighter, "posX");
        put(x - 150);
        int life = Game.num(hero, "life");
        assertTrue("walks", game.await(2000, () -> Game.num(fighter, "action") == 1 && Game.num(fighter, "posX") < x));
        assertTrue("strikes", game.await(3000, () -> Game.num(hero, "life") < life));
        // Exactly one strike's damage shows that an attack hurts only on its strike frame.
        assertEquals("its damage (row: 6)", life - 6, Game.num(hero, "life"));
        // Bit 0 clear is facing left, toward the hero standing to its left.
        assertEquals("faces the hero", 0, Game.num(fighter, "facingFlags") & 1);
    }

    /** A swing costs the hero's attack (2 x power 6) once, while it blinks, and knocks it back (state 10). */
    @Test
    public void aSwingHitsOnceAndKnocksAFighterBack() throws Exception {
        load(8, 0);
        Object fighter = fighters().get(0);
        assertEquals(24, Game.num(fighter, "life"));
        swing(fighter);
        assertTrue(game.await(1000, () -> Game.num(fighter, "action") == 10));
        // 600 ms outlasts the blink. Life 24 less one attack of 12 leaves 12, proving a single
        // swing never hits twice.
        Thread.sleep(600);
        assertEquals("one hit a swing", 12, Game.num(fighter, "life"));
        assertFalse(dying(fighter));
    }

    /** Nothing else tests the hero's shots against actors: Saturn's rocket (28) fells a fighter. */
    @Test
    public void theHerosShotsHitFightersToo() throws Exception {
        load(8, 4);
        Object fighter = fighters().get(0);
        put(Game.num(fighter, "posX") - 120);
        game.press(Game.FIRE);
        assertTrue(game.await(3000, () -> dying(fighter)));
        assertEquals(0, Game.num(fighter, "life"));
    }

    /** Its death plays the explosion, which may drop a health orb (here always), and it leaves. */
    @Test
    public void aFallenFighterExplodesAndMayDropAHealthOrb() throws Exception {
        load(8, 0);
        byte[] marks = game.flags("dropRolls");
        byte[] saved = marks.clone();
        // With every roll mark cleared, the death always drops an orb. The marks are put back
        // afterwards for the other tests.
        Arrays.fill(marks, (byte) 0);
        try {
            Object fighter = fighters().get(0);
            beat(fighter, 10);
            Object[] bullets = (Object[]) game.get("bullets");
            assertTrue("a health orb", game.await(2000, () -> {
                for (Object bullet : bullets) {
                    if (inUse(bullet)) {
                        return true;
                    }
                }
                return false;
            }));
        } finally {
            System.arraycopy(saved, 0, marks, 0, marks.length);
        }
    }

    /** A level boss is not pushed back by a hit; it counters with a boomerang into the hostile pool. */
    @Test
    public void aLevelBossCountersAHitWithABoomerang() throws Exception {
        load(15, 0);
        Object boss = fighters().get(0);
        int life = Game.num(boss, "life");
        swing(boss);
        assertTrue("counters", game.await(1000, () -> Game.num(boss, "action") == 12));
        // A boss loses the hero's attack (2 x 6) but stays in state 12 rather than 10.
        assertEquals("the hero's attack", life - 12, Game.num(boss, "life"));
        assertTrue("a boomerang", game.await(1000, () -> {
            for (Object shot : (Object[]) game.get("enemyShots")) {
                if (inUse(shot) && Game.num(shot, "type") == 3) {
                    return true;
                }
            }
            return false;
        }));
        // The flag is cleared as soon as the counter begins.
        assertFalse((Boolean) Game.get(boss, "counterPending"));
    }
}
