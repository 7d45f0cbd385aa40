package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the levels rest on: the collision codes and the data readers. */
public class DataTest {
    static Game game;
    static Object loader;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        loader = game.get("loader");
    }

    static boolean rule(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every rule takes only int arguments.
        java.util.Arrays.fill(types, int.class);
        return (Boolean) game.statics("Actor2", name, types, args);
    }

    @Test
    public void collisionCodes() throws Exception {
        // -2 is solid every way; 2 is a floor and a ceiling but lets the hero through sideways.
        assertTrue(rule("blocksSideways", -2));
        assertTrue(rule("isLandingTile", -2, -4));
        assertFalse(rule("blocksSideways", 2));
        assertTrue(rule("isLandingTile", 2, -4));
        // 5 is a one-way floor: landed on from above, jumped through from below.
        assertTrue(rule("isLandingTile", 5, 4));
        assertFalse(rule("isLandingTile", 5, -4));
        assertFalse(rule("blocksSideways", 5));
        // 1 is air; 0, outside the map, walls the hero in.
        assertFalse(rule("blocksSideways", 1));
        assertFalse(rule("isLandingTile", 1, 4));
        assertTrue(rule("blocksSideways", 0));
    }

    static Object read(String reader, byte[] data, int entry) throws Exception {
        // The readers parse dataBuffer, so swapping it in feeds them the test's bytes.
        Game.set(loader, "dataBuffer", data);
        try {
            return Game.invoke(loader, reader, new Class<?>[] {int.class, int.class}, entry, 0);
        } catch (InvocationTargetException e) {
            // This unwraps the reflection wrapper so the test sees the reader's own exception.
            throw (Exception) e.getCause();
        }
    }

    /** A per-level section of two levels: level 0 absent, level 1 one row {7, -1}. */
    static final byte[] SECTION = {2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 7, -1, -1};

    @Test
    public void aLevelReadsOnlyItsOwnEntry() throws Exception {
        short[][] rows = (short[][]) read("readShort2D", SECTION, 1);
        assertEquals(1, rows.length);
        assertArrayEquals(new short[] {7, -1}, rows[0]);
        assertNull("an absent entry", read("readShort2D", SECTION, 0));
        assertNull("a level past the count", read("readShort2D", SECTION, 5));
    }

    @Test
    public void aSectionThatEndsEarlyStopsTheReader() throws Exception {
        // Dropping the last byte leaves the row unfinished, so the reader runs past the end.
        byte[] cut = java.util.Arrays.copyOf(SECTION, SECTION.length - 1);
        try {
            read("readShort2D", cut, 1);
            fail("read past the end");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // the file loader catches it and keeps the tables it had
        }
    }

    @Test
    public void theShippedSpDataHoldsLevelZeroAndNotLevelFour() throws Exception {
        Game.invoke(loader, "loadObjectData", new Class<?>[] {int.class}, 0);
        int[] spawns = (int[]) Game.get(game.loaderClass(), "spawnPoints");
        // x sits in bits 21 to 31 and y in bits 10 to 20, each 11 bits (0 to 2047): here x 48, y
        // 304.
        assertEquals(48, spawns[0] >> 21 & 0x7ff);
        assertEquals(304, spawns[0] >> 10 & 0x7ff);
        Game.invoke(loader, "loadObjectData", new Class<?>[] {int.class}, 4);
        // A level with no entry leaves spawnPoints null rather than keeping the old table.
        assertNull(Game.get(game.loaderClass(), "spawnPoints"));
    }
}
