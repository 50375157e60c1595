import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point and screen router. Every menu, form and canvas reports its commands here, and
 * commandAction tells them apart by which Displayable fired, so each screen must be a distinct
 * object kept in a field.
 */
public final class Main extends MIDlet implements CommandListener, ItemStateListener {
    public static Main instance;

    Display display;
    public SplashCanvas splash;

    private MenuList mainMenu;
    public MenuList saveMenu;
    private MenuList newGameMenu;
    private MenuList levelMenu;
    private MenuList settingsMenu;
    private MenuList nameMenuOne;
    private MenuList nameMenuTwo;
    private CreditsCanvas creditsCanvas;
    public HighScoreCanvas gameState;
    public PoolGame gameData;
    private Form resultForm;
    private TextField nameField;
    public MenuList helpForm;
    private MenuList aboutMenu;
    private MenuList savedGameMenu;
    private MenuList loadConfirmForm;

    private Displayable previousDisplayable;
    private Displayable creditsReturn;
    private Displayable aboutReturn;
    private Displayable previousScreen;
    private Displayable nextDisplayable;

    private int menuCounter = 0;
    private int difficulty;
    private int level;
    private String nameHint;
    private boolean backAllowed;

    /**
     * These are static and replaced by SplashCanvas after a language is chosen. Screens built
     * before that would keep the old labels, and commandAction compares them by identity, which is
     * why initialize runs only after the swap.
     */
    public static Command pauseCommand = new Command(Strings.textPause, Command.OK, 1);
    public static Command selectCommand = new Command(Strings.textSelect, Command.OK, 1);
    public static Command okCommand = new Command(Strings.textOk, Command.OK, 1);
    public static Command spareCommand = new Command("", Command.OK, 1);
    public static Command exitCommand = new Command(Strings.textExit, Command.EXIT, 2);
    public static Command helpCommand = new Command(Strings.textHelpMenu, Command.HELP, 2);
    public static Command backCommand = new Command(Strings.textBack, Command.BACK, 2);
    public static Command cancelCommand = new Command(Strings.textCancel, Command.CANCEL, 2);

    /**
     * Builds every screen once. progressUpdater.advance() is called between groups so the splash
     * bar moves. If advance throws because loading was cancelled, construction stops part way and
     * the later fields stay null.
     */
    public void initialize(Stepper progressUpdater) throws Throwable {
        gameState = new HighScoreCanvas(this);
        progressUpdater.advance();
        gameData = new PoolGame(this);
        gameData.loadAssets(progressUpdater);

        mainMenu = new MenuList(Strings.textBilliards, true);
        mainMenu.setText(Strings.textMainMenu);
        mainMenu.addCommand(selectCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);

        newGameMenu = new MenuList(Strings.textSelectGame, true);
        newGameMenu.setText(Strings.textGameModes);
        newGameMenu.addCommand(selectCommand);
        newGameMenu.addCommand(backCommand);
        newGameMenu.setCommandListener(this);
        progressUpdater.advance();

        saveMenu = new MenuList(Strings.textTitle, true);
        saveMenu.setText(Strings.textPauseMenu);
        saveMenu.addCommand(selectCommand);
        saveMenu.addCommand(backCommand);
        saveMenu.setCommandListener(this);

        levelMenu = new MenuList(Strings.textSelectSkill, true);
        levelMenu.setText(Strings.textSkillLevels);
        levelMenu.addCommand(selectCommand);
        levelMenu.addCommand(backCommand);
        levelMenu.setCommandListener(this);
        progressUpdater.advance();

        helpForm = new MenuList(Strings.textHelp, false);
        helpForm.setText(Strings.helpBody);
        helpForm.addCommand(okCommand);
        helpForm.setCommandListener(this);

        aboutMenu = new MenuList(Strings.textAbout, false);
        // The version comes from the application descriptor. If that property is absent, the
        // concatenation inserts the text "null".
        aboutMenu.setText(Strings.textAboutVersion + getAppProperty("MIDlet-Version") + Strings.aboutBody);
        aboutMenu.addCommand(okCommand);
        aboutMenu.setCommandListener(this);

        loadConfirmForm = new MenuList(Strings.textSaveGame, false);
        loadConfirmForm.setText(Strings.textOverwrite);
        loadConfirmForm.addCommand(okCommand);
        loadConfirmForm.addCommand(cancelCommand);
        loadConfirmForm.setCommandListener(this);

        creditsCanvas = new CreditsCanvas(this);
        creditsCanvas.addCommand(okCommand);
        creditsCanvas.setCommandListener(this);
        progressUpdater.advance();

        settingsMenu = new MenuList(Strings.textMatchLength, true);
        settingsMenu.setText(Strings.matchLengthMenu);
        settingsMenu.addCommand(selectCommand);
        settingsMenu.addCommand(backCommand);
        settingsMenu.setCommandListener(this);

        nameMenuOne = new MenuList(Strings.textMatchLength, true);
        nameMenuOne.setText(Strings.matchLengthMenuUnlimited);
        nameMenuOne.addCommand(selectCommand);
        nameMenuOne.addCommand(backCommand);
        nameMenuOne.setCommandListener(this);
        progressUpdater.advance();

        nameMenuTwo = new MenuList(Strings.textMatchLength, true);
        nameMenuTwo.setText(Strings.breakMatchMenu);
        nameMenuTwo.addCommand(selectCommand);
        nameMenuTwo.addCommand(backCommand);
        nameMenuTwo.setCommandListener(this);

        savedGameMenu = new MenuList("SAVED GAME", false);
        savedGameMenu.setText(Strings.textNoSave);
        savedGameMenu.addCommand(okCommand);
        savedGameMenu.setCommandListener(this);
    }

    public void showMainMenu(int menuIndex) {
        showScreen(mainMenu, menuIndex);
    }

    /**
     * Shows the end-of-game result or records a score, then routes through the gameState back
     * handler. menuIndex 1 only submits a qualifying score with no UI, which destroyApp relies on.
     * 0 shows the result when the score qualifies, and 6 always shows it.
     */
    void showScreen(Displayable nextScreen, int menuIndex) {
        // This can run from destroyApp before initialize has finished, for example when loading
        // fails, so it does nothing until both objects exist.
        if ((gameData == null) || (gameState == null)) {
            return;
        }
        // Records where the back handler of gameState should go next. If this is gameData, that
        // handler reloads the saved game instead.
        previousDisplayable = nextScreen;
        // With an unlimited match (difficulty 3) no result screen is shown and control goes straight back.
        if (gameData.difficulty == 3) {
            commandAction(okCommand, gameState);
            return;
        } else {
            gameState.nRacks = gameData.difficulty;
            if (menuIndex != 1) {
                if (menuIndex == 0 && gameState.qualifiesForScore() || menuIndex == 6) {
                    // The banner is a fixed 176x58 off-screen image holding the header, the shot
                    // count and the rank line, drawn once and attached to the form.
                    int i = 58;
                    Image image = Image.createImage(176, i);
                    Graphics g = image.getGraphics();

                    // The header bar is one pixel taller than the title font so the bevel lines
                    // fit under the text.
                    int headerHeight = CreditsCanvas.titleFont.getHeight() + 1;

                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 176, i);

                    g.setColor(Strings.colorRed);
                    g.fillRect(0, 0, 176, headerHeight);
                    // Or-ing with 0xaaaaaa lightens the red to make the bevel highlight, and
                    // and-ing with 0x555555 darkens it to make the shadow.
                    g.setColor(Strings.colorRed | 0xaaaaaa);
                    g.drawRect(0, 0, 176, headerHeight - 1);
                    g.setColor(Strings.colorRed & 0x555555);
                    g.drawLine(0, headerHeight - 1, 176, headerHeight - 1);
                    g.drawLine(176 - 1, headerHeight - 1, 176 - 1, 0);

                    g.setFont(CreditsCanvas.titleFont);
                    g.setColor(Strings.colorWhite);
                    g.drawString(Strings.textGameOver, 176 / 2, 2, Graphics.HCENTER | Graphics.TOP);

                    headerHeight++;
                    g.setColor(Strings.colorBlue);
                    g.setFont(CreditsCanvas.textFont);
                    g.drawString(Strings.messages[6] + gameState.getScore() + " shots", 1, headerHeight,
                            Graphics.TOP | Graphics.LEFT);

                    headerHeight += CreditsCanvas.textFont.getHeight();
                    if (gameState.qualifiesForScore()) {
                        g.drawString("" + Strings.rankLabels[gameState.findRank()] + " score!", 1, headerHeight,
                                Graphics.TOP | Graphics.LEFT);
                        headerHeight += CreditsCanvas.textFont.getHeight();
                        g.drawString(Strings.textEnterName, 1, headerHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("Try again!", 1, headerHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    resultForm = new Form((String) null);
                    resultForm.addCommand(okCommand);
                    resultForm.setCommandListener(this);
                    // Image.createImage(image) makes an immutable copy, because a Form cannot hold
                    // a mutable image.
                    resultForm.append(Image.createImage(image));
                    resultForm.setItemStateListener(this);
                    if (gameState.qualifiesForScore()) {
                        resultForm.addCommand(cancelCommand);
                        // The field is pre-filled with the last name, and its maximum size is the
                        // table's fixed name width, so a longer name cannot be typed.
                        nameField = new TextField(null, gameState.getPlayerName(),
                                HighScoreCanvas.nameLength, 0);
                        resultForm.append(nameField);
                        // Remembered so itemStateChanged can spot the first single backspace and
                        // clear the whole pre-filled name.
                        nameHint = nameField.getString();
                    } else {
                        nameField = null;
                    }
                    showDisplayable(resultForm);
                    return;
                }
                commandAction(okCommand, gameState);
            } else if (gameState.qualifiesForScore()) {
                gameState.submitScore();
            }
        }
    }

    /**
     * Loads the single record from the "Save" store into gameData. If there is no record or
     * loading fails, it shows the no-save notice and sets nextDisplayable so that notice's Back
     * returns to the main menu.
     */
    void loadGame() {
        RecordStore recordStore = null;
        nextDisplayable = null;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                // An empty store is treated the same as a read failure so both take the same path.
                throw new Exception();
            }
            gameData.loadState(enumeration.nextRecord());
        } catch (Exception ignored) {
            nextDisplayable = mainMenu;
            showDisplayable(savedGameMenu);
        }
        // If openRecordStore threw, recordStore is still null and close throws a
        // NullPointerException, which this block absorbs.
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // A non-null value here means the failure path already changed the screen.
        if (nextDisplayable != null) {
            return;
        }
        showDisplayable(gameData);
    }

    /**
     * Writes gameData into the single save record, overwriting the first existing record or adding
     * one if the store is empty. Either way an alert is shown that returns to the pause menu.
     */
    void saveGame() {
        RecordStore recordStore = null;
        Alert alert = null;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            byte[] saveData = gameData.saveState();
            if (enumeration.hasNextElement()) {
                recordStore.setRecord(enumeration.nextRecordId(), saveData, 0, saveData.length);
            } else {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception ignored) {
            alert = new Alert(Strings.textError, Strings.textSaveFailed, null, AlertType.ERROR);
            // A timeout of -2 is Alert.FOREVER, so the user must dismiss the alert.
            alert.setTimeout(-2);
            showAlert(alert, saveMenu);
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // The error alert is already showing, so the success alert must not replace it.
        if (alert != null) {
            return;
        }
        alert = new Alert(Strings.textSaveGame, Strings.textSaved, null, AlertType.INFO);
        alert.setTimeout(-2);
        showAlert(alert, saveMenu);
    }

    /**
     * Works like loadGame but does not switch screens on success, and a failure returns to the
     * pause menu. It returns true only when the state was loaded.
     */
    boolean tryLoad() {
        nextDisplayable = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                throw new Exception();
            }
            gameData.loadState(enumeration.nextRecord());
        } catch (Exception ignored) {
            nextDisplayable = saveMenu;
            showDisplayable(savedGameMenu);
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        return nextDisplayable == null;
    }

    /**
     * Used to decide whether an overwrite confirmation is needed. Any failure counts as having no
     * save.
     */
    boolean hasSave() {
        RecordStore recordStore = null;
        boolean found = false;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                found = true;
            }
        } catch (Exception ignored) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        return found;
    }

    /**
     * The first edit to the pre-filled name field decides its fate. If the user deletes exactly
     * one character at the end, the whole name is cleared. Any other first edit keeps the text.
     * After one event nameHint is null, so this never fires again.
     */
    public void itemStateChanged(Item item) {
        if (!(item instanceof TextField)) {
            return;
        }
        if (nameHint == null) {
            return;
        }
        TextField textField = (TextField) item;
        int length = textField.getString().length();
        if (length + 1 == nameHint.length() && textField.getCaretPosition() == length) {
            textField.setString("");
        }
        nameHint = null;
    }

    /**
     * Central state machine. Each branch handles only the commands its screen carries and ignores
     * everything else.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == splash) {
            if (command == exitCommand) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            if (command == okCommand) {
                splash = null;
                // Shows any score-store error raised during loading once, before the main menu
                // appears.
                if (gameState.consumeSaveError()) {
                    Alert alert = new Alert(Strings.textError, Strings.textScoreLoadError, null, AlertType.ERROR);
                    alert.setTimeout(-2);
                    showAlert(alert, mainMenu);
                    return;
                }
                showDisplayable(mainMenu);
                return;
            }
        } else if (displayable == mainMenu) {
            if (command == exitCommand) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            if (command != selectCommand) {
                return;
            }
            switch (mainMenu.selectedIndex) {
                case 0:
                    showDisplayable(newGameMenu);
                    return;
                case 1:
                    loadGame();
                    return;
                case 2:
                    previousScreen = mainMenu;
                    showDisplayable(settingsMenu);
                    return;
                case 3:
                    creditsReturn = mainMenu;
                    creditsCanvas.resetScroll();
                    showDisplayable(creditsCanvas);
                    return;
                case 4:
                    helpForm.returnTo = mainMenu;
                    showDisplayable(helpForm);
                    return;
                case 5:
                    aboutReturn = mainMenu;
                    showDisplayable(aboutMenu);
                    return;
                case 6:
                    destroyApp(true);
                    notifyDestroyed();
                    return;
            }
        } else if (displayable == newGameMenu) {
            if (command == backCommand) {
                showDisplayable(mainMenu);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            switch (newGameMenu.selectedIndex) {
                case 0:
                    difficulty = 0;
                    showDisplayable(levelMenu);
                    return;
                case 1:
                    difficulty = 1;
                    showDisplayable(levelMenu);
                    return;
                case 2:
                    difficulty = 2;
                    showDisplayable(levelMenu);
                    return;
            }
        } else if (displayable == settingsMenu) {
            if (command == backCommand) {
                showDisplayable(previousScreen);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            // The selected settings row becomes nRacks for the score screen.
            gameState.nRacks = settingsMenu.selectedIndex;
            previousDisplayable = settingsMenu;
            showDisplayable(gameState);
            return;
        } else if (displayable == nameMenuOne) {
            if (command == backCommand) {
                showDisplayable(levelMenu);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            // Starting a new match resets the main menu cursor.
            mainMenu.selectedIndex = 0;
            gameData.setupLevel(difficulty, level, nameMenuOne.selectedIndex);
            gameState.nRacks = 0;
            showDisplayable(gameData);
            return;
        } else if (displayable == nameMenuTwo) {
            if (command == backCommand) {
                showDisplayable(levelMenu);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            mainMenu.selectedIndex = 0;
            gameData.setupLevel(difficulty, level, nameMenuTwo.selectedIndex);
            gameState.nRacks = 0;
            showDisplayable(gameData);
            return;
        } else if (displayable == creditsCanvas) {
            if (command == okCommand) {
                showDisplayable(creditsReturn);
                return;
            }
        } else if (displayable == levelMenu) {
            if (command == backCommand) {
                showDisplayable(newGameMenu);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            level = levelMenu.selectedIndex;
            // Game type 0 uses the match-length menu with an unlimited option, and the other types
            // use the break-match menu.
            showDisplayable(difficulty == 0 ? nameMenuOne : nameMenuTwo);
            return;
        } else if (displayable == gameState) {
            if (command == okCommand) {
                gameState.clearRank();
                // Coming back from a result that was triggered after loading a save returns into
                // that save rather than to a menu.
                if (previousDisplayable == gameData) {
                    loadGame();
                    return;
                }
                showDisplayable(previousDisplayable);
                return;
            }
        } else if (displayable == gameData) {
            if (command == pauseCommand) {
                saveMenu.selectedIndex = 0;
                showDisplayable(saveMenu);
                return;
            }
            if (command == helpCommand) {
                helpForm.returnTo = gameData;
                showDisplayable(helpForm);
                return;
            }
        } else if (displayable == loadConfirmForm) {
            // On the overwrite prompt, okCommand confirms the save, and any
            // other command cancels.
            if (command == okCommand) {
                saveGame();
                return;
            } else {
                showDisplayable(saveMenu);
                return;
            }
        } else if (displayable == saveMenu) {
            if (command == selectCommand) {
                switch (saveMenu.selectedIndex) {
                    case 0:
                        showDisplayable(gameData);
                        return;
                    case 1:
                        showScreen(newGameMenu, 0);
                        return;
                    case 2:
                        // If a save already exists, the user must confirm overwriting it.
                        if (hasSave()) {
                            showDisplayable(loadConfirmForm);
                            return;
                        }
                        saveGame();
                        return;
                    case 3:
                        if (tryLoad()) {
                            // Reaching this point means gameData holds the loaded state.
                            // showScreen sets previousDisplayable to gameData, so leaving the
                            // result screen reloads the save.
                            showScreen(gameData, 0);
                            return;
                        }
                        return;
                    case 4:
                        previousScreen = saveMenu;
                        showDisplayable(settingsMenu);
                        return;
                    case 5:
                        creditsCanvas.resetScroll();
                        creditsReturn = saveMenu;
                        showDisplayable(creditsCanvas);
                        return;
                    case 6:
                        aboutReturn = saveMenu;
                        showDisplayable(aboutMenu);
                        return;
                    case 7:
                        showScreen(mainMenu, 0);
                        return;
                }
            } else {
                if (command == backCommand) {
                    showDisplayable(gameData);
                    return;
                }
                return;
            }
        } else if (displayable == resultForm) {
            if (command == okCommand) {
                if (nameField != null) {
                    String typedName = nameField.getString();
                    // A name made only of whitespace or newlines is refused and the form stays
                    // open. The raw text, untrimmed, is what gets stored.
                    typedName = typedName.replace('\n', ' ').trim();
                    if (typedName.length() == 0) {
                        return;
                    }
                    gameState.setPlayerName(nameField.getString());
                    gameState.submitScore();
                    // Shows a score-store write error, with the score screen as the alert's next
                    // screen.
                    if (gameState.consumeSaveError()) {
                        Alert alert = new Alert(Strings.textError, Strings.textScoreSaveError, null, AlertType.ERROR);
                        alert.setTimeout(-2);
                        showAlert(alert, gameState);
                        return;
                    }
                } else {
                    gameState.clearScore();
                }
                // Only mode 0 (Single Player) shows the high-score table. Other modes drop the score and go
                // back.
                if (gameData.mode == 0) {
                    showDisplayable(gameState);
                    return;
                }
                gameState.clearScore();
                commandAction(okCommand, gameState);
                return;
            }
            if (command == cancelCommand) {
                gameState.clearScore();
                commandAction(okCommand, gameState);
                return;
            }
        } else if (displayable == helpForm) {
            if (command == okCommand) {
                showDisplayable(helpForm.returnTo);
                return;
            }
        } else if (displayable == aboutMenu) {
            if (command == okCommand) {
                showDisplayable(aboutReturn);
                return;
            }
        } else {
            if (displayable != savedGameMenu) {
                return;
            }
            if (command == okCommand) {
                showDisplayable(nextDisplayable);
                return;
            }
        }
    }

    /**
     * backAllowed is true only for canvases that leave through onCanvasHidden. Setting it before
     * setCurrent means the hideNotify of the canvas being left sees the new value and does not
     * reroute.
     */
    void showDisplayable(Displayable target) {
        backAllowed = target == gameData || target == creditsCanvas;
        display.setCurrent(target);
    }

    void showAlert(Alert alert, Displayable parent) {
        // An alert hides the current canvas, and that must not count as the user leaving it.
        backAllowed = false;
        display.setCurrent(alert, parent);
    }

    /**
     * Called from a canvas's hideNotify. When something outside the app hides the game or credits,
     * this moves to the pause menu or back to where credits were opened.
     */
    void onCanvasHidden(Displayable displayable) {
        if (!backAllowed) {
            return;
        }
        if (displayable == creditsCanvas) {
            showDisplayable(creditsReturn);
        } else if (displayable == gameData) {
            saveMenu.selectedIndex = 0;
            showDisplayable(saveMenu);
        }
    }

    public void startApp() {
        if (splash != null) {
            showDisplayable(splash);
            splash.start();
        }
        // Resuming while credits are showing restarts the scroll loop, which stopped when pauseApp
        // hid the canvas.
        if (display.getCurrent() != creditsCanvas) {
            return;
        }
        System.out.println("credits:" + creditsCanvas);
        if (creditsCanvas == null) {
            creditsCanvas = new CreditsCanvas(this);
        }
        creditsCanvas.showNotify();
    }

    public void pauseApp() {
        if (splash != null) {
            splash.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        // menuIndex 1 silently submits a qualifying score before exit.
        showScreen(null, 1);
        if (splash != null) {
            splash.stop();
        }
    }

    public Main() {
        Main.instance = this;
        display = Display.getDisplay(this);
        splash = new SplashCanvas(this);
    }
}
