package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    /** Logo, music prompt, logo roll, preload, hero showcase, title splash, main menu. */
    @Test
    public void reachesTheMainMenuWithTheKeys() throws Exception {
        Game game = Game.start();
        game.toMenu();
        assertEquals(1, game.num("state"));
    }

    /** "Yes" at the music prompt finds the player that the prompt screen loaded. */
    @Test
    public void yesAtThePromptStartsTheMusic() throws Exception {
        Game game = Game.start();
        // State 7 is the music prompt. The left soft key answers yes, and the music must be
        // playing within 3 s.
        assertTrue(game.await(10000, () -> game.num("state") == 7));
        game.press(Game.LEFT_SOFT);
        assertTrue(game.await(3000, game::musicPlaying));
        // Either state 15 or state 14 counts as the logo roll following the prompt.
        assertTrue("the logo roll follows", game.await(3000, () -> game.num("state") == 15 || game.num("state") == 14));
    }
}
