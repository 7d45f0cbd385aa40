package act_02;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void reachesTheMainMenuWithTheKeys() throws Exception {
        final Game game = Game.start();
        // Logo, then the music prompt (state 7): right soft declines the music.
        assertTrue("music prompt", game.await(10000, () -> game.num("state") == 7));
        game.press(Game.RIGHT_SOFT);
        // Logo roll and preload lead to the hero showcase (state 13); right soft skips it.
        assertTrue("hero showcase", game.await(20000, () -> game.num("state") == 13));
        game.press(Game.RIGHT_SOFT);
        // The title splash (state 1, page 1) waits for any key, then the main menu is page 2.
        assertTrue("title splash", game.await(10000, () -> game.num("state") == 1));
        game.press(Game.FIRE);
        assertTrue("main menu", game.await(10000, () -> game.num("menuPage") == 2));
    }
}
