/*
 * Drives the main menu's pages through one shared running MIDlet, started once and brought to the
 * menu before any test runs. Tests run in name order (about, continue, cursor, help, pause,
 * sound). Each one opens an item with game.open, checks the page through canvas fields such as
 * state, textY, scrollSpeed and cursorCol, and returns with back(). Because the game is shared,
 * every test must end on menu page 2 in state 1 for the next one to start where it expects.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's own pages, on one running MIDlet; each test starts and ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by all tests, so a test that fails before back() leaves the next test on whatever
     * page it reached.
     */
    static Game game;

    @BeforeClass
    public static void toMenu() throws Exception {
        game = Game.start();
        game.toMenu();
    }

    static void open(int item) throws Exception {
        game.open(item);
    }

    /**
     * Right soft leaves a page; waiting for state 1 and menuPage 2 together confirms the menu is
     * really back, not merely in transition.
     */
    static void back() throws Exception {
        game.press(Game.RIGHT_SOFT);
        assertTrue("back on the menu", game.await(3000, () -> game.num("state") == 1 && game.num("menuPage") == 2));
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        // Moving down until the row reads 0 gives a known start whatever row an earlier test left.
        while (game.num("cursorRow") != 0) {
            game.press(Game.DOWN);
        }
        game.press(Game.UP);
        // Up from row 0 wraps to row 6, the last of seven rows; down from 6 then wraps to 0.
        assertEquals(6, game.num("cursorRow"));
        game.press(Game.DOWN);
        assertEquals(0, game.num("cursorRow"));
    }

    @Test
    public void helpScrollsFasterWhileDownIsHeld() throws Exception {
        open(3);
        assertTrue(game.await(3000, () -> game.num("state") == 2));
        int y = game.num("textY");
        Thread.sleep(300);
        assertTrue("scrolls up", game.num("textY") < y);
        assertEquals(3, game.num("scrollSpeed"));
        // keyPressed is called directly, not through press, so the key stays held until
        // keyReleased: the speed is 8 only while it is down and falls back to 3 after release.
        game.call("keyPressed", new Class<?>[] {int.class}, Game.DOWN);
        assertTrue("faster", game.await(1000, () -> game.num("scrollSpeed") == 8));
        game.call("keyReleased", new Class<?>[] {int.class}, Game.DOWN);
        assertTrue(game.await(1000, () -> game.num("scrollSpeed") == 3));
        back();
    }

    @Test
    public void aboutScrollsTheAboutLines() throws Exception {
        open(5);
        assertTrue(game.await(3000, () -> game.num("state") == 3));
        // The about lines are read from the loader class's static field rather than the canvas.
        String[] about = (String[]) Game.get(game.loaderClass(), "aboutLines");
        assertEquals("the about lines from /res/StringData", 6, about.length);
        int y = game.num("textY");
        Thread.sleep(300);
        assertTrue(game.num("textY") < y);
        back();
    }

    @Test
    public void continueWithNoRecordShowsTheNoRecordPage() throws Exception {
        open(1);
        assertTrue(game.await(3000, () -> game.num("state") == 11));
        back();
    }

    @Test
    public void soundPageTurnsTheMusicOnAndOff() throws Exception {
        open(4);
        assertTrue(game.await(3000, () -> game.num("state") == 9));
        // Column 0 is the button that turns music on; the loop reaches it from any column.
        while (game.num("cursorCol") != 0) {
            game.press(Game.LEFT);
        }
        game.press(Game.FIRE);
        assertTrue("playing", game.await(3000, () -> game.musicPlaying()));
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertTrue("stopped", game.await(3000, () -> !game.musicPlaying()));
        assertEquals(false, game.get("musicOn"));
        back();
    }

    @Test
    public void pauseKeepsTheScreenAndTheMusic() throws Exception {
        open(4);
        while (game.num("cursorCol") != 0) {
            game.press(Game.LEFT);
        }
        game.press(Game.FIRE);
        assertTrue(game.await(3000, () -> game.musicPlaying()));
        // hideNotify moves the game to state 8 and pauses the music at once.
        game.call("hideNotify", new Class<?>[0]);
        assertEquals(8, game.num("state"));
        assertTrue("paused", game.await(3000, () -> !game.musicPlaying()));
        // A second hideNotify while already paused must leave the pause intact; left soft then
        // resumes to the sound page with the music playing.
        game.call("hideNotify", new Class<?>[0]);
        game.press(Game.LEFT_SOFT);
        assertTrue("resumed", game.await(3000, () -> game.num("state") == 9 && game.musicPlaying()));
        // Moving right and pressing fire stops the music again before the menu is restored.
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        back();
    }
}
