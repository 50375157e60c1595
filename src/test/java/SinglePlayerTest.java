/*
 * Plays Single Player, game type 0, in English. It covers the help pages and the break, pocketing,
 * cushion bounces, and a two-rack score entered in its own high-score table. Balls are placed by
 * writing the game's fields. They are then shot with Phone.shoot, run to rest with Phone.roll, or
 * stepped once through moveBalls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Single Player: the shot, the table's rules, and the score at the end of a match. */
public class SinglePlayerTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(0);
    }

    @Test
    public void firstLaunchesShowTheShotHelpThenTheBreakScattersTheRack() throws Exception {
        // With soloGamesStarted at 0 the game is a first launch, which shows two help pages,
        // messageIdx 0 and then 1.
        Phone.set(Phone.main.game, "soloGamesStarted", 0);
        PoolGame game = Phone.startGame(0, 0, 0);
        // An off-screen 176 by 176 image gives paint a Graphics to draw each page on.
        Graphics g = Image.createImage(176, 176).getGraphics();
        for (int page = 0; page < 2; page++) {
            assertEquals(page, Phone.get(game, "messageIdx"));
            game.paint(g);
            game.keyPressed(PoolGame.KEY_NUM1);
        }
        assertEquals(-1, Phone.get(game, "messageIdx"));

        Phone.shoot(game);
        assertEquals(1, Phone.get(game, "shots"));
        // A ball counts as moved when it sits on none of startPositions from index 1 on. After the
        // break, more than five must have moved.
        int[][] spots = (int[][]) Phone.get(PoolGame.class, "startPositions");
        Ball[] balls = (Ball[]) Phone.get(game, "balls");
        int moved = 0;
        for (int i = 0; i < balls.length; i++) {
            boolean onSpot = false;
            for (int j = 1; j < spots.length; j++) {
                onSpot |= balls[i].x == spots[j][0] && balls[i].y == spots[j][1];
            }
            moved += onSpot ? 0 : 1;
        }
        assertTrue("balls off their spots: " + moved, moved > 5);
    }

    @Test
    public void aBallDrivenIntoAPocketIsPocketedAndScoredAfterItSinks() throws Exception {
        PoolGame game = Phone.startGame(0, 0, 3);
        // Ball 4, moving (-600, -600) from (-10500, -6000), runs into a corner. Once it has sunk,
        // it is gone from balls, adds 1 to player 0's score and is listed in pocketedBalls.
        Phone.roll(game, new Ball[] {new Ball(6016, 0, 0), Phone.ball(-10500, -6000, 4, -600, -600)});
        assertEquals(1, ((Ball[]) Phone.get(game, "balls")).length);
        assertEquals(1, ((int[]) Phone.get(game, "scores"))[0]);
        assertEquals(1, ((Ball[]) Phone.get(game, "pocketedBalls")).length);
    }

    @Test
    public void cushionsReverseTheVelocityAcrossThemOnEitherSide() throws Exception {
        PoolGame game = Phone.startGame(0, 0, 3);
        // end sits 120 units inside x -11520 and moves toward it, and side sits 100 inside y -6400
        // and moves toward it. One moveBalls step must flip only the velocity across each cushion,
        // -800 to 800, and keep both balls inside.
        Ball end = Phone.ball(-11400, 1000, 3, -800, 100);
        Ball side = Phone.ball(5000, -6300, 5, 300, -800);
        Phone.set(game, "balls", new Ball[] {new Ball(0, 0, 0), end, side});
        Phone.call(game, "moveBalls");
        assertEquals(800, end.vx);
        assertEquals(100, end.vy);
        assertEquals(300, side.vx);
        assertEquals(800, side.vy);
        assertTrue(end.x > -11520 && side.y > -6400);
    }

    @Test
    public void aTwoRackScoreIsJudgedAgainstAndEnteredInTheTwoRackTable() throws Exception {
        PoolGame game = Phone.startGame(0, 0, 1);
        Phone.dismissMessages(game);
        // The second rack is down to its last ball, right in front of the cue ball and the pocket.
        game.racksPlayed = 1;
        // shots at 39 becomes 40 with this shot, which is the score the result must carry.
        Phone.set(game, "shots", 39);
        Phone.set(game, "scores", new int[] {PoolGame.startCount - 2, 0});
        Phone.set(game, "balls", new Ball[] {new Ball(-5000, 6000, 0), new Ball(-7000, 6000, 2)});
        Phone.shoot(game);
        Phone.waitUntil("the final score", () -> Phone.get(game, "resultLines") != null);
        game.keyPressed(PoolGame.KEY_NUM1);

        Phone.shows("resultForm");
        HighScoreCanvas table = Phone.main.highScoreCanvas;
        // nRacks 1 and row 1 of the table show the score is judged in the two-rack table, while
        // row 0 keeps 22 first.
        assertEquals(1, table.nRacks);
        assertEquals(40, table.getScore());
        ((TextField) Phone.get(Phone.main, "nameField")).setString("Tester");
        Phone.main.commandAction(Main.okCommand, Phone.current());
        Phone.shows("highScoreCanvas");
        int[][] scores = (int[][]) Phone.get(table, "scores");
        assertEquals(40, scores[1][0]);
        assertEquals(42, scores[1][1]);
        assertEquals(22, scores[0][0]);
        assertEquals("Tester", ((String[][]) Phone.get(table, "names"))[1][0]);
        // newEntry 0 marks the row just entered, and OK then leaves the table for the main menu.
        assertEquals(0, table.newEntry);
        Phone.main.commandAction(Main.okCommand, table);
        Phone.shows("mainMenu");
        assertSame(Phone.get(Phone.main, "mainMenu"), Phone.current());
    }
}
