/*
 * Starts the MIDlet with the French pick and checks that the main menu and the images are loaded.
 * It checks that each main-menu entry reaches its screen and comes back, and that About and Help
 * are laid out as MenuList lays them. It also covers the menus' keys and Help's return point.
 * Screens are named by the Main field that holds them, which Phone.shows compares with the current
 * Displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the language pick, the main menu's screens, Help and About, and the menus' keys. */
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        // Language 1 is French, so the labels read back below are French.
        Phone.start(1);
    }

    @Test
    public void frenchPickReachesTheMainMenuWithEveryResourceLoaded() throws Exception {
        Vector items = (Vector) Phone.get(Phone.get(Phone.main, "mainMenu"), "lines");
        // There are seven main-menu items, and the routes below cover indices 0 to 5.
        assertEquals(7, items.size());
        assertEquals("Jouer", items.elementAt(0));
        assertEquals("Quitter", Main.exitCommand.getLabel());
        Object[][] frames = (Object[][]) Phone.get(PoolGame.class, "frameImages");
        // Row 3 of frameImages must hold nine frames, the last of them loaded.
        assertEquals(9, frames[3].length);
        assertNotNull(frames[3][8]);
        assertNotNull(Phone.get(PoolGame.class, "tableImage"));
        assertNotNull(Phone.get(PoolGame.class, "handImage"));
        assertNotNull(PoolGame.sideBarImage);
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
        // Each row's position is the main-menu index. It is paired with the screen that index
        // opens and the command that goes back, Back for some screens and OK for others.
        Object[][] routes = {
            {"newGameMenu", Main.backCommand},
            {"noSaveMenu", Main.okCommand},
            {"highScoresMenu", Main.backCommand},
            {"creditsCanvas", Main.okCommand},
            {"helpMenu", Main.okCommand},
            {"aboutMenu", Main.okCommand},
        };
        for (int i = 0; i < routes.length; i++) {
            Phone.select("mainMenu", i);
            Phone.shows((String) routes[i][0]);
            Phone.main.commandAction((Command) routes[i][1], Phone.current());
            Phone.shows("mainMenu");
        }
    }

    @Test
    public void aboutShowsTheVersionLineAndHelpIsWrappedToTheScreen() throws Exception {
        MenuList about = (MenuList) Phone.get(Phone.main, "aboutMenu");
        assertEquals("Billard", ((Vector) Phone.get(about, "lines")).elementAt(0));
        assertTrue(((String) ((Vector) Phone.get(about, "lines")).elementAt(1)).startsWith("Version "));

        MenuList help = Phone.main.helpMenu;
        Vector lines = (Vector) Phone.get(help, "lines");
        // Help must wrap to more than twenty lines, each no wider than the screen, since setText
        // breaks text at spaces.
        assertTrue(lines.size() > 20);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue((String) lines.elementAt(i), CreditsCanvas.textFont.stringWidth((String) lines.elementAt(i)) <= help.getWidth());
        }
        // Two steps down and one up leave topLine at 1. This needs Help to have more lines than
        // fit on screen, since keyPressed otherwise clamps topLine to 0.
        help.keyPressed(Canvas.KEY_NUM8);
        help.keyPressed(Canvas.KEY_NUM8);
        help.keyPressed(Canvas.KEY_NUM2);
        assertEquals(1, Phone.get(help, "topLine"));
    }

    @Test
    public void upAndDownMoveTheHighlightWithinTheMenu() throws Exception {
        MenuList menu = (MenuList) Phone.get(Phone.main, "newGameMenu");
        menu.selectedIndex = 0;
        // Key 2 at index 0 stays at 0, because keyPressed clamps the highlight to the first item.
        menu.keyPressed(Canvas.KEY_NUM2);
        assertEquals(0, menu.selectedIndex);
        // Four presses of key 8 stop at index 2, held there by the clamp to lines.size() - 1.
        for (int i = 0; i < 4; i++) {
            menu.keyPressed(Canvas.KEY_NUM8);
        }
        assertEquals(2, menu.selectedIndex);
        // getKeyCode(UP) sends a code that goes through keyPressed's game-action path rather than
        // a number key.
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        assertEquals(1, menu.selectedIndex);
    }

    @Test
    public void helpBackReturnsToWhereItWasOpened() throws Exception {
        PoolGame game = Phone.startGame(0, 0, 0);
        // Help is opened from the running game, so returnTo must be the game and OK must bring the
        // game back.
        Phone.main.commandAction(Main.helpCommand, game);
        Phone.shows("helpMenu");
        Phone.main.commandAction(Main.okCommand, Phone.main.helpMenu);
        Phone.shows("game");
        assertSame(game, Phone.main.helpMenu.returnTo);
    }
}
