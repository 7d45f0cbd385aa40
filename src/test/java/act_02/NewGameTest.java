package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    /** New game: story scroll, stage 0 briefing, hero select (a locked hero refuses), level 0. */
    @Test
    public void newGameReachesLevelZero() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(0);
        assertTrue("story scroll", game.await(3000, () -> game.num("state") == 10));
        game.press(Game.RIGHT_SOFT);
        assertTrue("briefing", game.await(10000, () -> game.num("state") == 5 && game.num("subState") == 3));
        for (int i = 0; i < 60 && game.num("subState") == 3; i++) {
            game.press(Game.FIRE);
        }
        assertTrue("hero select", game.await(5000, () -> game.num("panelMode") == game.num("panelSelect")));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("a locked hero refuses", 5, game.num("state"));
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertTrue("level 0", game.await(15000, () -> game.num("state") == 5 && game.num("levelId") == 0));
        assertTrue("beamed in and playing", game.await(10000, () -> game.num("subState") == 2
                && (Boolean) Game.get(game.get("mainActor"), "visible")));
    }
}
