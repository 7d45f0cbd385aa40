/*
 * Checks three ways out of the game: the exit item (state 16), the more-games item (state 17) and
 * the pause screen (state 8), each ending when game::ended turns true.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ways out of the game; each ends its MIDlet, so each starts its own. */
public class QuitTest {
    @Test
    public void exitAsksTwiceThenEnds() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(6);
        // Menu item 6 opens state 16, and RIGHT_SOFT backs out to the menu; on the second try
        // LEFT_SOFT is pressed twice, the first press only setting exitConfirmed.
        assertTrue(game.await(3000, () -> game.num("state") == 16));
        game.press(Game.RIGHT_SOFT);
        assertTrue("no returns to the menu", game.await(3000, () -> game.num("state") == 1));
        game.open(6);
        game.press(Game.LEFT_SOFT);
        assertEquals(true, game.get("exitConfirmed"));
        game.press(Game.LEFT_SOFT);
        assertTrue(game.await(3000, game::ended));
    }

    @Test
    public void moreGamesRequestsThePlatformAndEnds() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(2);
        assertTrue(game.await(3000, () -> game.num("state") == 17));
        game.press(Game.RIGHT_SOFT);
        assertTrue("back returns to the menu", game.await(3000, () -> game.num("state") == 1));
        game.open(2);
        game.press(Game.LEFT_SOFT);
        assertTrue(game.await(3000, game::ended));
    }

    @Test
    public void pauseThenRightSoftQuits() throws Exception {
        Game game = Game.start();
        assertTrue(game.await(10000, () -> game.num("state") == 7));
        // hideNotify, called directly once the game is in state 7, switches at once to the pause
        // state 8, where RIGHT_SOFT ends the game.
        game.call("hideNotify", new Class<?>[0]);
        assertEquals(8, game.num("state"));
        game.press(Game.RIGHT_SOFT);
        assertTrue(game.await(3000, game::ended));
    }
}
