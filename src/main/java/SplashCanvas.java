/*
 * Shows the loading screen and does all startup work on one loader thread. It first shows a
 * LanguageMenu and polls until a choice is made. It then loads that language's strings, rebuilds
 * Main's static commands and calls Main.initialize with itself as the Stepper. Each advance waits
 * for the animator, moves the progress bar, and throws a shared cancel exception when stop has
 * cleared loaderThread or another thread calls it. run treats that exception as a request to quit.
 * After loading, a second image stays up for about two seconds before okCommand is sent to Main.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable, Stepper {

    public LanguageMenu menu;
    public StringLoader textLoader = new StringLoader();

    private Image backgroundImage;
    private Image loadedImage;
    private Image progressImage;
    private Thread loaderThread;
    private int progress;
    private Main mainApp;
    private boolean loaded = false;
    /**
     * A single instance, so run can tell a cancellation from a real failure by identity.
     */
    private final Exception cancelException = new Exception();
    private Alert alert;
    private Animator animator = new Animator();

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setGrayScale(255);
        g.fillRect(0, 0, width, height);
        if (loaded) {
            g.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(10, 70, 80, progressImage.getHeight());
        // The bar image slides right inside an 80 px window starting at x 10. Its x is -83 +
        // progress * 93 / 13, so progress 0 gives -83, progress 5 gives -83 + 35 = -48, and
        // progress 13 gives 10.
        g.drawImage(progressImage, -83 + progress * 93 / 13, 70,
                Graphics.TOP | Graphics.LEFT);
    }

    public void run() {

        // Language selection screen
        if (!loaded) {
            menu = new LanguageMenu();
            menu.setCommandListener(menu);
            mainApp.display.setCurrent(menu);
            // Polls every 50 ms until the menu's own listener marks it done.
            while (!menu.done) {
                // wait for selection
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            mainApp.display.setCurrent(this);
            progress = 0;
            repaint();
            // Language 0, or any other value, loads no file, so Strings keeps its current text.
            switch (menu.language) {
                case 1:
                    textLoader.loadStrings("/fr.txt");
                    break;
                case 2:
                    textLoader.loadStrings("/it.txt");
                    break;
                case 3:
                    textLoader.loadStrings("/de.txt");
                    break;
                case 4:
                    textLoader.loadStrings("/sp.txt");
                    break;
            }
            System.gc();
            // Recreate the commands so their labels use the selected language
            Main.pauseCommand = null;
            Main.selectCommand = null;
            Main.okCommand = null;
            Main.exitCommand = null;
            Main.helpCommand = null;
            Main.backCommand = null;
            Main.cancelCommand = null;
            Main.pauseCommand = new Command(Strings.textPause, Command.OK, 1);
            Main.selectCommand = new Command(Strings.textSelect, Command.OK, 1);
            Main.okCommand = new Command(Strings.textOk, Command.OK, 1);
            Main.exitCommand = new Command(Strings.textExit, Command.EXIT, 2);
            Main.helpCommand = new Command(Strings.textHelpMenu, Command.HELP, 2);
            Main.backCommand = new Command(Strings.textBack, Command.BACK, 2);
            Main.cancelCommand = new Command(Strings.textCancel, Command.CANCEL, 2);

            try {
                loadedImage = Image.createImage("/f.png");
                // The first progress step comes after the final image loads.
                advance();
                mainApp.initialize(this);
            } catch (Throwable error) {
                // A genuine failure shows an error alert over the splash. A non-null alert then
                // makes start do nothing, and showNotify exits when the splash reappears.
                if (error != cancelException) {
                    error.printStackTrace();
                    alert = new Alert(Strings.textError, Strings.textLoadError, null, AlertType.ERROR);
                    alert.setTimeout(-2);
                    mainApp.showAlert(alert, this);
                } else {
                    mainApp.notifyDestroyed();
                }
                return;
            }
        }
        // After 400 ms the loaded image replaces the progress bar and stays up for 2 s.
        repaint();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
        }
        loaded = true;
        repaint();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        // Clearing loaderThread first means any later advance fails. Main then drops the splash
        // and shows the main menu.
        stop();
        mainApp.commandAction(Main.okCommand, this);
    }

    public void advance() throws Throwable {
        // Progress advances at most as fast as the animator allows.
        animator.waitTick();
        progress++;
        repaint();
        serviceRepaints();
        // Checked after painting, so cancellation takes effect at the next step.
        if (loaderThread != Thread.currentThread()) {
            throw cancelException;
        }
    }

    /**
     * Does nothing after a load error. The loader thread is created only once, even over several
     * resumes.
     */
    public void start() {
        if (alert != null) {
            return;
        }
        if (loaderThread == null) {
            loaderThread = new Thread(this);
            loaderThread.start();
        }
        animator.setRunning(true);
    }

    public void pause() {
        animator.setRunning(false);
    }

    /**
     * Clears loaderThread so the next advance on the old thread throws cancelException.
     */
    public void stop() {
        loaderThread = null;
        animator.setRunning(true);
    }

    /**
     * Empty, so key presses cannot skip the splash.
     */
    protected void keyPressed(int key) {
    }

    /**
     * Once a load error alert has been dismissed and the splash returns, the app exits through
     * Main's exit handling.
     */
    protected void showNotify() {
        if (alert != null) {
            mainApp.commandAction(Main.exitCommand, this);
        }
    }

    /**
     * If either image fails to load, the IOException is swallowed and the field stays null.
     */
    public SplashCanvas(Main controller) {
        mainApp = controller;
        try {
            backgroundImage = Image.createImage("/g.png");
            progressImage = Image.createImage("/h.png");
            return;
        }
        catch (IOException exception) {
            return;

        }

    }
}
