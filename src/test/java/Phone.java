import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator with no window and in-memory record stores,
 * then drives it as the phone would (commands to Main.commandAction, keys to the canvases).
 */
class Phone {
    static Main main;

    /** Starts the MIDlet, picks the language and waits for the main menu. */
    static Main start(int language) throws Exception {
        // The system class loader lets Main.instance and the reflection helpers here see the
        // running MIDlet's own classes. The "memory" option keeps record stores in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        main = Main.instance;
        // The splash creates the language menu from its own thread, so both fields may still be
        // null for a while.
        waitUntil("the language menu", () -> main.splash != null && main.splash.menu != null
                && main.display.getCurrent() == main.splash.menu);
        LanguageMenu menu = main.splash.menu;
        // Sets the index and fires SELECT_COMMAND directly, as LanguageMenu.commandAction reads
        // getSelectedIndex.
        menu.setSelectedIndex(language, true);
        menu.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
        shows("mainMenu");
        return main;
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Displayable current() {
        return main.display.getCurrent();
    }

    /** Waits until the screen held in Main's field of that name is the current one. */
    static void shows(String field) throws Exception {
        // The null check stops a screen that has not been created yet from matching a null current
        // screen.
        waitUntil(field, () -> get(main, field) != null && current() == get(main, field));
    }

    static void select(String menuField, int index) throws Exception {
        MenuList menu = (MenuList) get(main, menuField);
        menu.selectedIndex = index;
        // Main reads selectedIndex when Select fires, so the index is set first.
        main.commandAction(Main.selectCommand, menu);
    }

    static void toMainMenu() throws Exception {
        // Switches straight to the main menu from wherever the game is.
        main.showDisplayable((Displayable) get(main, "mainMenu"));
        shows("mainMenu");
    }

    /** Main menu, Start, then game type, skill and match length, as the menus offer them. */
    static PoolGame startGame(int type, int skill, int length) throws Exception {
        toMainMenu();
        select("mainMenu", 0);
        shows("newGameMenu");
        select("newGameMenu", type);
        shows("levelMenu");
        select("levelMenu", skill);
        // Game type 0 asks for a match length, and the other types use breakMatchMenu.
        String lengthMenu = type == 0 ? "matchLengthMenu" : "breakMatchMenu";
        shows(lengthMenu);
        select(lengthMenu, length);
        shows("game");
        waitUntil("the table", () -> (Boolean) get(main.game, "visible"));
        return main.game;
    }

    /** Presses a key until every message on the table is gone. */
    static void dismissMessages(PoolGame game) throws Exception {
        while ((Integer) get(game, "messageIdx") >= 0 || (Boolean) get(game, "showTurnMsg")
                || (Boolean) get(game, "showRackMsg") || (Boolean) get(game, "showWaitMsg")) {
            // A press followed by a release, so no key is left held between messages.
            game.keyPressed(PoolGame.KEY_NUM1);
            game.keyReleased(PoolGame.KEY_NUM1);
        }
    }

    /** Places the cue ball if in hand, charges with key 3 and releases, then waits for the balls to stop. */
    static void shoot(PoolGame game) throws Exception {
        int shots = (Integer) get(game, "shots");
        game.keyPressed(PoolGame.KEY_NUM1);
        game.keyPressed(PoolGame.KEY_NUM3);
        // Key 3 is held for 100 ms to charge the shot before release.
        Thread.sleep(100);
        game.keyReleased(PoolGame.KEY_NUM3);
        // Both conditions are needed: moving alone may still be false before the shot has started.
        waitUntil("the shot", () -> (Integer) get(game, "shots") > shots && !(Boolean) get(game, "moving"));
        // Taking the game's monitor waits out a frame that still holds it, and makes that frame's
        // writes visible here.
        synchronized (game) {
            // the frame that stopped the balls has resolved the shot
        }
    }

    /** Puts these balls on the table as they move and runs the game's frame loop until they stop. */
    static void roll(PoolGame game, Ball[] balls) throws Exception {
        set(game, "balls", balls);
        set(game, "pocketedBalls", new Ball[0]);
        set(game, "moving", true);
        // The pocket lists are reset above, so the counts read afterwards come from this roll
        // alone.
        game.run();
        waitUntil("the balls to stop", () -> !(Boolean) get(game, "moving"));
        synchronized (game) {
        }
    }

    static Ball ball(int x, int y, int number, int vx, int vy) {
        Ball ball = new Ball(x, y, number);
        ball.vx = vx;
        ball.vy = vy;
        return ball;
    }

    static Object get(Object target, String name) {
        try {
            Field field = find(target, name);
            // Given a Class, the field is read as a static, so the target is null.
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        find(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name) throws Exception {
        // Finds only no-argument methods declared on the object's own class, not inherited ones.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited fields are found too.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
