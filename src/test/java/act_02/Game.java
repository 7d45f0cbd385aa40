package act_02;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless and in-process through MicroEmulator, whose MIDlet class loader
 * also serves the game's resources, and reaches the running game by reflection.
 */
final class Game {
    /**
     * The soft keys are sent as negative codes and the digit keys as their characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    final Object midlet;
    final Object canvas;

    private Game(Object midlet) throws Exception {
        this.midlet = midlet;
        Object c = null;
        // The canvas appears some time after the MIDlet. This polls for it for up to 10 s, and
        // canvas stays null if it never comes.
        for (long end = System.currentTimeMillis() + 10000; c == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            c = get(midlet, "game");
        }
        this.canvas = c;
    }

    static Game start() throws Exception {
        // The emulator runs with a 240 x 320 screen, loading the game from target/classes.
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "320", "act_02.Start"});
        Object midlet = null;
        for (long end = System.currentTimeMillis() + 10000; midlet == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return new Game(midlet);
    }

    /** A new game's first level, level 0, played with hero 0. */
    static Game atLevelZero() throws Exception {
        Game game = start();
        game.toMenu();
        game.toHeroSelect();
        game.press(FIRE);
        if (!game.awaitPlay(0)) {
            throw new AssertionError("level 0");
        }
        return game;
    }

    /** Loads the level for the hero as the hero select does. */
    void load(int level, int variant) throws Exception {
        set(get("mainActor"), "variant", variant);
        set(canvas, "nextLevel", (byte) level);
        // startLoading(2) is the same call the hero select makes.
        call("startLoading", new Class<?>[] {byte.class}, (byte) 2);
        if (!awaitPlay(level)) {
            throw new AssertionError("level " + level);
        }
    }

    /**
     * Loads the level for the hero as load does, unless it is already being played with the hero in
     * control.
     */
    void play(int level, int variant) throws Exception {
        Object hero = get("mainActor");
        // The level is reloaded only if the level, the hero's variant, or control differs, or if
        // the hero is dead.
        if (num("levelId") != level || num(hero, "variant") != variant || get("player") != hero
                || !(Boolean) get(hero, "alive")) {
            load(level, variant);
        }
    }

    /** Puts the hero down at (x, y), standing. */
    void put(int x, int y) throws Exception {
        Object hero = get("mainActor");
        // Setting state 0 first makes the hero stand. Both next and current positions are set so
        // the next frame starts from (x, y).
        invoke(hero, "setState", new Class<?>[] {byte.class}, (byte) 0);
        set(hero, "nextX", x);
        set(hero, "posX", x);
        set(hero, "nextY", y);
        set(hero, "posY", y);
    }

    /** Holds the key down for a while. */
    void hold(int key, long millis) throws Exception {
        call("keyPressed", new Class<?>[] {int.class}, key);
        Thread.sleep(millis);
        call("keyReleased", new Class<?>[] {int.class}, key);
        Thread.sleep(100);
    }

    /** An element of the canvas's array field. */
    Object at(String array, int index) throws Exception {
        return java.lang.reflect.Array.get(get(array), index);
    }

    /** Calls a static method of one of the game's classes. */
    Object statics(String type, String name, Class<?>[] types, Object... args) throws Exception {
        return invokeStatic(type(type), name, types, args);
    }

    /** One of the game's classes, as the MIDlet's class loader serves it. */
    Class<?> type(String name) throws Exception {
        // Classes must come from the MIDlet's loader. The same name loaded by the test's loader is
        // a different class, and its statics are not the game's.
        return canvas.getClass().getClassLoader().loadClass("act_02." + name);
    }

    /** One of GameLoader's byte tables (stageFlags, heroUnlocked ...). */
    byte[] flags(String name) throws Exception {
        return (byte[]) get(loaderClass(), name);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Skips the prompt (no music) and the showcase, and opens the main menu. */
    void toMenu() throws Exception {
        if (!await(10000, () -> num("state") == 7)) {
            throw new AssertionError("music prompt");
        }
        press(RIGHT_SOFT);
        if (!await(20000, () -> num("state") == 13)) {
            throw new AssertionError("hero showcase");
        }
        press(RIGHT_SOFT);
        if (!await(10000, () -> num("state") == 1)) {
            throw new AssertionError("title splash");
        }
        press(FIRE);
        if (!await(10000, () -> num("menuPage") == 2)) {
            throw new AssertionError("main menu");
        }
    }

    /** From the main menu: new game, the story skipped, the stage briefing paged through, to hero select. */
    void toHeroSelect() throws Exception {
        open(0);
        if (!await(3000, () -> num("state") == 10)) {
            throw new AssertionError("story scroll");
        }
        press(RIGHT_SOFT);
        toHeroSelectFromBriefing();
    }

    /** Pages through a stage briefing to its hero select. */
    void toHeroSelectFromBriefing() throws Exception {
        // The check passes when either the briefing is showing or hero select is already open.
        if (!await(10000, () -> num("subState") == 3 || num("panelMode") == num("panelSelect"))) {
            throw new AssertionError("stage briefing");
        }
        // At most 60 presses are made, stopping as soon as the briefing closes.
        for (int i = 0; i < 60 && num("subState") == 3; i++) {
            press(FIRE);
        }
        if (!await(5000, () -> num("panelMode") == num("panelSelect"))) {
            throw new AssertionError("hero select");
        }
    }

    /**
     * Waits for the level to be loaded and the hero to be under control. The loop clears nextLevel
     * once setScreen(2) has built the level; until then state 5 and subState 2 may be the old level's.
     */
    boolean awaitPlay(int level) throws Exception {
        return await(20000, () -> num("state") == 5 && num("nextLevel") == -1 && num("levelId") == level
                && num("subState") == 2 && (Boolean) get(get("mainActor"), "visible"));
    }

    /** Moves the menu cursor down to the item and selects it. */
    void open(int item) throws Exception {
        // At most 7 steps down; if the item is never reached, the current item is still selected.
        for (int i = 0; i < 7 && num("cursorRow") != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The game's loop has ended and the MIDlet has handed the display back. */
    boolean ended() throws Exception {
        return Boolean.TRUE.equals(get("quitRequested")) && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Fields are looked up through the superclasses too, since many are declared on Actor or
        // Sprite.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    Object get(String name) throws Exception {
        return get(canvas, name);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        return invoke(canvas, name, types, args);
    }

    static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Methods are looked up through the superclasses with the exact parameter types. At the
        // top of the chain the lookup's own error is rethrown.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Object invokeStatic(Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        // Only the given class is searched, not its superclasses.
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** One key press as the device sends it: down for a few frames, then up. */
    void press(int key) throws Exception {
        call("keyPressed", new Class<?>[] {int.class}, key);
        Thread.sleep(150);
        // Outside play and the scrolling screens the loop clears a key once it has read it; a slow
        // frame must not lose the press.
        await(3000, () -> num("keyAction") == 0 || num("state") == 5 || num("state") == 2 || num("state") == 3);
        call("keyReleased", new Class<?>[] {int.class}, key);
        Thread.sleep(100);
    }

    Class<?> loaderClass() throws Exception {
        return type("GameLoader");
    }

    static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    /** The background music's player has started. */
    boolean musicPlaying() throws Exception {
        Object player = get(loaderClass(), "bgmPlayer");
        // The player counts only once started; one that is merely realized or prefetched does not.
        return player != null && ((Player) player).getState() == Player.STARTED;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds; false after the time runs out. */
    boolean await(long millis, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (check.holds()) {
                return true;
            }
        }
        // One last check after the deadline, so a check that comes true at the very end still
        // passes.
        return check.holds();
    }
}
