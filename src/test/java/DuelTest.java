/*
 * Plays Duel, game type 1. It checks that the turn passes after a miss and that a scratch re-spots
 * the balls and passes the turn with ball in hand. It also checks that the eighth ball wins a rack
 * and two rack wins end a two-rack match. Each table is set up by writing the game's private
 * fields through Phone and then shooting or rolling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Duel: turns, the scratch rule and the ends of a rack and a match. */
public class DuelTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(0);
    }

    @Test
    public void playersAlternateAfterAMiss() throws Exception {
        PoolGame game = Phone.startGame(1, 0, 0);
        Phone.dismissMessages(game);
        for (int player = 0; player < 2; player++) {
            // The loop plays a miss for each player, so turn must go from 0 to 1 and then back to
            // 0.
            assertEquals(player, Phone.get(game, "turn"));
            // the cue ball runs along the table's length, clear of the one ball left
            Phone.set(game, "balls", new Ball[] {new Ball(6016, 0, 0), new Ball(-5000, 5000, 3)});
            Phone.set(game, "aimAngle", 0);
            Phone.shoot(game);
            assertEquals(1 - player, Phone.get(game, "turn"));
            // showTurnMsg must be set after each pass, and dismissMessages clears it before the
            // next player's shot.
            assertTrue((Boolean) Phone.get(game, "showTurnMsg"));
            Phone.dismissMessages(game);
        }
    }

    @Test
    public void aScratchReSpotsTheBallsGivesBallInHandAndPassesTheTurn() throws Exception {
        PoolGame game = Phone.startGame(1, 0, 0);
        Phone.dismissMessages(game);
        // Clearing breaking and cueInHand first means that their reading true below shows the
        // scratch set them.
        Phone.set(game, "breaking", false);
        Phone.set(game, "cueInHand", false);
        // The cue ball and ball 5 roll toward opposite corners at 600 units per frame on each
        // axis. Ball 6 stays at the centre.
        Phone.roll(game, new Ball[] {Phone.ball(-10500, -6000, 0, -600, -600), Phone.ball(10500, 6000, 5, 600, 600),
                new Ball(0, 0, 6)});
        Ball[] balls = (Ball[]) Phone.get(game, "balls");
        assertEquals(3, balls.length);
        assertEquals(0, balls[0].number);
        // The cue ball is put back at (6016, 0), and ball 5 is re-spotted at x -3840 as the last
        // of three balls.
        assertEquals(6016, balls[0].x);
        assertEquals(5, balls[2].number);
        assertEquals(-3840, balls[2].x);
        assertTrue((Boolean) Phone.get(game, "cueInHand"));
        assertTrue((Boolean) Phone.get(game, "breaking"));
        assertEquals(1, Phone.get(game, "turn"));
        // the sunk ball counted, then the scratch took it back
        assertArrayEquals(new int[] {0, 0}, (int[]) Phone.get(game, "scores"));
    }

    @Test
    public void theEighthBallWinsARackAndTwoRacksWinTheMatch() throws Exception {
        // Length index 1 of breakMatchMenu gives the two-rack match, as the rack and match
        // messages below show.
        PoolGame game = Phone.startGame(1, 0, 1);
        Phone.dismissMessages(game);
        // Player 0 already holds one rack of one played, and a score of 7 makes the next pot the
        // eighth ball.
        game.rackWins[0] = 1;
        game.racksPlayed = 1;
        Phone.set(game, "scores", new int[] {7, 3});
        Phone.roll(game, new Ball[] {new Ball(6016, 0, 0), Phone.ball(10500, 6000, 5, 600, 600), new Ball(0, 0, 6)});
        String[] lines = (String[]) Phone.get(game, "messageLines");
        assertEquals(Strings.messages[4], lines[0]);
        assertEquals("the 2nd rack!", lines[lines.length - 2]);
        assertEquals(2, game.rackWins[0]);

        // The first key press leaves the rack message for the match result, reading 2:0. The
        // second leaves that for the main menu.
        game.keyPressed(PoolGame.KEY_NUM1);
        lines = (String[]) Phone.get(game, "resultLines");
        assertEquals("the match!", lines[lines.length - 2]);
        assertEquals("2:0", lines[lines.length - 1]);
        game.keyPressed(PoolGame.KEY_NUM1);
        Phone.shows("mainMenu");
        // No high score qualifies after a Duel match.
        assertFalse(Phone.main.highScoreCanvas.qualifiesForScore());
    }
}
