/*
 * Checks, in English, where each pause-menu entry leads and that a saved game reloads from both
 * the pause menu and the main menu. Between each save and load, the save test changes shots, so
 * the value read back shows which state was restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu's routes, and saving and loading a game. */
public class PauseSaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(0);
    }

    private static void pause(PoolGame game) throws Exception {
        Phone.main.commandAction(Main.pauseCommand, game);
        Phone.shows("pauseMenu");
    }

    @Test
    public void pauseMenuEntriesRouteAsCommandActionSays() throws Exception {
        PoolGame game = Phone.startGame(0, 0, 0);
        pause(game);
        // Pause-menu entry 0 resumes the game.
        Phone.select("pauseMenu", 0);
        Phone.shows("game");
        pause(game);
        // Each row holds a pause-menu index, the screen it opens and the command that returns to
        // the pause menu.
        Object[][] routes = {
            {4, "highScoresMenu", Main.backCommand},
            {5, "creditsCanvas", Main.okCommand},
            {6, "aboutMenu", Main.okCommand},
        };
        for (int i = 0; i < routes.length; i++) {
            Phone.select("pauseMenu", (Integer) routes[i][0]);
            Phone.shows((String) routes[i][1]);
            Phone.main.commandAction((Command) routes[i][2], Phone.current());
            Phone.shows("pauseMenu");
        }
        // Entry 1 leaves for the new-game menu, so a fresh game is started before trying entry 7,
        // which goes to the main menu.
        Phone.select("pauseMenu", 1);
        Phone.shows("newGameMenu");

        game = Phone.startGame(0, 0, 0);
        pause(game);
        Phone.select("pauseMenu", 7);
        Phone.shows("mainMenu");
    }

    @Test
    public void aSavedGameLoadsFromThePauseMenuAndTheMainMenu() throws Exception {
        PoolGame game = Phone.startGame(1, 0, 0);
        Phone.dismissMessages(game);
        Phone.shoot(game);
        pause(game);
        // Entry 2 saves, and the save is confirmed by an Alert showing Strings.textSaved.
        Phone.select("pauseMenu", 2);
        Phone.waitUntil("the saved notice", () -> Phone.current() instanceof Alert);
        assertEquals(Strings.textSaved, ((Alert) Phone.current()).getString());

        // Entry 3 loads, so shots set to 7 after the save must read 1 again, and the mode is still
        // Duel.
        Phone.set(game, "shots", 7);
        Phone.select("pauseMenu", 3);
        Phone.shows("game");
        assertEquals(1, Phone.get(game, "shots"));
        assertEquals(1, game.mode);

        pause(game);
        // Now that a save exists, entry 2 asks through overwriteMenu first, and OK stores the
        // state with shots at 5.
        Phone.select("pauseMenu", 2);
        Phone.shows("overwriteMenu");
        Phone.set(game, "shots", 5);
        Phone.main.commandAction(Main.okCommand, Phone.current());
        Phone.waitUntil("the saved notice", () -> Phone.current() instanceof Alert);

        Phone.select("pauseMenu", 7);
        Phone.shows("mainMenu");
        Phone.set(game, "shots", 9);
        // Main-menu entry 1 loads the save, so shots goes from 9 back to 5 and the table is shown
        // again.
        Phone.select("mainMenu", 1);
        Phone.shows("game");
        assertEquals(5, Phone.get(game, "shots"));
        assertTrue((Boolean) Phone.get(game, "visible"));
    }
}
