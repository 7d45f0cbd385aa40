/*
 * Starts fresh MIDlets and follows two paths away from the launch screens. The first goes from the
 * menu through hero select into level 0 and checks that a locked hero is refused. The second
 * declines music and lets the hero showcase run unattended, recording each hero it plays until the
 * menu opens on its own.
 */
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
        game.toHeroSelect();
        // Down moves to a locked hero, so fire leaves the game in state 5 instead of starting.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("a locked hero refuses", 5, game.num("state"));
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertTrue("level 0, beamed in and playing", game.awaitPlay(0));
        assertEquals(0, Game.get(game.get("mainActor"), "variant"));
    }

    /** The showcase plays heroes 0, 2, 4, 3, 1 through their scripts, then opens the menu by itself. */
    @Test
    public void heroShowcasePlaysEveryHeroThenTheMenu() throws Exception {
        Game game = Game.start();
        assertTrue(game.await(10000, () -> game.num("state") == 7));
        // Right soft declines the music prompt, and the showcase follows in state 13.
        game.press(Game.RIGHT_SOFT);
        assertTrue(game.await(20000, () -> game.num("state") == 13));
        StringBuilder heroes = new StringBuilder();
        assertTrue("menu", game.await(60000, () -> {
            Object player = game.get("player");
            if (player != null) {
                String hero = String.valueOf(Game.get(player, "variant"));
                // A variant is appended only when it differs from the last one recorded, so many
                // polls of one hero collapse: 0,0,2,2,4 becomes "024".
                if (heroes.length() == 0 || heroes.charAt(heroes.length() - 1) != hero.charAt(0)) {
                    heroes.append(hero);
                }
            }
            return game.num("state") == 1;
        }));
        assertEquals("02431", heroes.toString());
    }
}
