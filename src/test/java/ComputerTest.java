/*
 * Runs the game in English and checks the computer opponent. After the player's miss hands it the
 * turn, a pause must hold the computer's shot until the pause menu is left. The planner's
 * simulation must accept a straight pot and refuse a scratch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** VS. Computer: the computer's turn, which the pause menu holds, and the simulator it plans with. */
public class ComputerTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(0);
    }

    @Test
    public void theComputerPlaysItsShotAndWaitsWhileThePauseMenuIsUp() throws Exception {
        // Game type 2 is VS. Computer, and its first message has index 2.
        PoolGame game = Phone.startGame(2, 0, 0);
        assertEquals(2, Phone.get(game, "messageIdx"));
        Phone.dismissMessages(game);
        // The player misses, so the turn passes to the computer.
        Phone.set(game, "balls", new Ball[] {new Ball(6016, 0, 0), new Ball(-5000, 5000, 3), new Ball(-8000, -3000, 4),
                new Ball(-2000, 4000, 7)});
        Phone.shoot(game);
        assertEquals(1, Phone.get(game, "turn"));
        assertEquals(1, Phone.get(game, "shots"));
        // The computer's first aim, 0 degrees, pots; the jitter then takes it to 359.
        Phone.set(game, "balls", new Ball[] {new Ball(-2000, -6000, 0), new Ball(-6000, -6000, 2)});
        // A Random whose nextInt always returns -1 fixes the computer's jitter, so its shot is the
        // same on every run.
        Phone.set(game, "random", new java.util.Random() {
            public int nextInt() {
                return -1;
            }
        });

        game.keyPressed(PoolGame.KEY_NUM1);
        Phone.main.commandAction(Main.pauseCommand, game);
        Phone.shows("pauseMenu");
        // The 1.5 s wait gives the computer's thread time to shoot if the pause did not hold it.
        // With shots still at 1 and the thread alive, it is waiting.
        Thread.sleep(1500);
        assertEquals(1, Phone.get(game, "shots"));
        assertTrue(((Thread) Phone.get(game, "computerThread")).isAlive());

        // Entry 0 resumes the game, which releases the held thread so its shot raises shots to 2.
        Phone.select("pauseMenu", 0);
        Phone.shows("game");
        Phone.waitUntil("the computer's shot", () -> (Integer) Phone.get(game, "shots") == 2);
    }

    @Test
    public void theSimulatorAcceptsAStraightPotAndRefusesAScratch() {
        BallSimulation simulation = new BallSimulation();
        Ball[] pot = {new Ball(0, 0, 0), new Ball(0, 3000, 2)};
        // The shot at angle 270 and power 2048 is accepted, and the cue ball's y is 0 again
        // afterwards.
        assertTrue(simulation.shoot(pot, 270, 2048));
        assertEquals(0, pot[0].y);
        // A cue ball at y 5000 shot the same way, with the only object ball far off at (-9000,
        // -3000), must be refused.
        assertFalse(simulation.shoot(new Ball[] {new Ball(0, 5000, 0), new Ball(-9000, -3000, 2)}, 270, 2048));
    }
}
