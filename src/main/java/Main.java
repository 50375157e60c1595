/*
 * The MIDlet controller builds every screen and routes every command through one commandAction,
 * which dispatches on the screen that sent the command. It also keeps one saved game in the "Save"
 * record store. The constructor creates only the display and the splash. The splash's loader
 * thread later calls initialize with itself as the Stepper, then sends okCommand to reach the main
 * menu. The several *Return fields and helpMenu.returnTo record where OK or Back on a shared
 * screen should lead, so each must be set before that screen is shown. showDisplayable and
 * showAlert keep backAllowed, which onCanvasHidden reads to decide whether a hide it did not cause
 * should redirect.
 */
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

public final class Main extends MIDlet implements CommandListener, ItemStateListener {
    /**
     * Set by the constructor, giving other classes access to the single running MIDlet.
     */
    public static Main instance;

    Display display;
    public SplashCanvas splash;

    private MenuList mainMenu;
    public MenuList pauseMenu;
    private MenuList newGameMenu;
    private MenuList levelMenu;
    private MenuList highScoresMenu;
    private MenuList matchLengthMenu;
    private MenuList breakMatchMenu;
    private CreditsCanvas creditsCanvas;
    public HighScoreCanvas highScoreCanvas;
    public PoolGame game;
    private Form resultForm;
    private TextField nameField;
    public MenuList helpMenu;
    private MenuList aboutMenu;
    private MenuList noSaveMenu;
    private MenuList overwriteMenu;

    /**
     * The screen reached after OK on highScoreCanvas. When it equals game, that handler reloads
     * the saved game instead of showing it.
     */
    private Displayable highScoreCanvasReturn;
    private Displayable creditsReturn;
    private Displayable aboutReturn;
    private Displayable highScoresMenuReturn;
    private Displayable noSaveReturn;

    private int menuCounter = 0;
    /**
     * The row chosen in newGameMenu. 0 leads to matchLengthMenu, and 1 or 2 lead to
     * breakMatchMenu, before setupLevel receives it.
     */
    private int mode;
    /**
     * The row chosen in levelMenu, passed to setupLevel together with mode.
     */
    private int level;
    /**
     * The name field's text when the result form is built. itemStateChanged clears it after the
     * first edit.
     */
    private String prefilledName;
    /**
     * True only while game or creditsCanvas was made current by this class. It is cleared before
     * any other screen or alert is shown.
     */
    private boolean backAllowed;

    /**
     * These are static and replaced by SplashCanvas with translated labels once a language is
     * chosen. commandAction compares commands by identity, so screens must receive them in
     * initialize only after that replacement.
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
     * Called on the splash's loader thread. Each progressUpdater.advance moves the progress bar,
     * and it throws if loading was cancelled, aborting construction midway.
     */
    public void initialize(Stepper progressUpdater) throws Throwable {
        highScoreCanvas = new HighScoreCanvas(this);
        progressUpdater.advance();
        game = new PoolGame(this);
        game.loadAssets(progressUpdater);

        // Menus built with true get selectCommand and a list of rows, while those built with false
        // get okCommand and show text only.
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

        pauseMenu = new MenuList(Strings.textTitle, true);
        pauseMenu.setText(Strings.textPauseMenu);
        pauseMenu.addCommand(selectCommand);
        pauseMenu.addCommand(backCommand);
        pauseMenu.setCommandListener(this);

        levelMenu = new MenuList(Strings.textSelectSkill, true);
        levelMenu.setText(Strings.textSkillLevels);
        levelMenu.addCommand(selectCommand);
        levelMenu.addCommand(backCommand);
        levelMenu.setCommandListener(this);
        progressUpdater.advance();

        helpMenu = new MenuList(Strings.textHelp, false);
        helpMenu.setText(Strings.helpBody);
        helpMenu.addCommand(okCommand);
        helpMenu.setCommandListener(this);

        aboutMenu = new MenuList(Strings.textAbout, false);
        // The version comes from the MIDlet-Version attribute. If that attribute is absent,
        // getAppProperty returns null and the text reads "null".
        aboutMenu.setText(Strings.textAboutVersion + getAppProperty("MIDlet-Version") + Strings.aboutBody);
        aboutMenu.addCommand(okCommand);
        aboutMenu.setCommandListener(this);

        overwriteMenu = new MenuList(Strings.textSaveGame, false);
        overwriteMenu.setText(Strings.textOverwrite);
        overwriteMenu.addCommand(okCommand);
        overwriteMenu.addCommand(cancelCommand);
        overwriteMenu.setCommandListener(this);

        creditsCanvas = new CreditsCanvas(this);
        creditsCanvas.addCommand(okCommand);
        creditsCanvas.setCommandListener(this);
        progressUpdater.advance();

        // highScoresMenu and matchLengthMenu share a title but have different row lists. Only
        // highScoresMenu's selected row becomes nRacks for the score table.
        highScoresMenu = new MenuList(Strings.textMatchLength, true);
        highScoresMenu.setText(Strings.matchLengthMenu);
        highScoresMenu.addCommand(selectCommand);
        highScoresMenu.addCommand(backCommand);
        highScoresMenu.setCommandListener(this);

        matchLengthMenu = new MenuList(Strings.textMatchLength, true);
        matchLengthMenu.setText(Strings.matchLengthMenuUnlimited);
        matchLengthMenu.addCommand(selectCommand);
        matchLengthMenu.addCommand(backCommand);
        matchLengthMenu.setCommandListener(this);
        progressUpdater.advance();

        // breakMatchMenu serves every game mode except 0, with its own row list.
        breakMatchMenu = new MenuList(Strings.textMatchLength, true);
        breakMatchMenu.setText(Strings.breakMatchMenu);
        breakMatchMenu.addCommand(selectCommand);
        breakMatchMenu.addCommand(backCommand);
        breakMatchMenu.setCommandListener(this);

        // Shared by loadGame and tryLoad. noSaveReturn decides whether its OK goes to the main
        // menu or the pause menu.
        noSaveMenu = new MenuList("SAVED GAME", false);
        noSaveMenu.setText(Strings.textNoSave);
        noSaveMenu.addCommand(okCommand);
        noSaveMenu.setCommandListener(this);
    }

    /**
     * Passes resultMode through with the main menu as the screen to reach afterwards.
     */
    public void showMainMenu(int resultMode) {
        showResult(mainMenu, resultMode);
    }

    /**
     * Shows the end-of-game result or records a score, then routes through the highScoreCanvas back
     * handler. resultMode 1 only submits a qualifying score with no UI, which destroyApp relies on.
     * 0 shows the result when the score qualifies, and 6 always shows it.
     */
    void showResult(Displayable nextScreen, int resultMode) {
        if ((game == null) || (highScoreCanvas == null)) {
            return;
        }
        // Records where the back handler of highScoreCanvas should go next. If this is game, that
        // handler reloads the saved game instead.
        highScoreCanvasReturn = nextScreen;
        // With an unlimited match (matchLength 3) no result screen is shown and control goes straight back.
        if (game.matchLength == 3) {
            commandAction(okCommand, highScoreCanvas);
            return;
        } else {
            // nRacks is set before any of the qualification and rank queries below run.
            highScoreCanvas.nRacks = game.matchLength;
            if (resultMode != 1) {
                if (resultMode == 0 && highScoreCanvas.qualifiesForScore() || resultMode == 6) {
                    // The banner is drawn into an off-screen 176 x 58 image: a red title bar, a
                    // shots line, then either the rank and a name prompt or "Try again!".
                    int bannerHeight = 58;
                    Image image = Image.createImage(176, bannerHeight);
                    Graphics g = image.getGraphics();

                    // Same bevelled header as the credits screen, but two pixels taller than
                    // CreditsCanvas's titleFont height minus 1.
                    int headerHeight = CreditsCanvas.titleFont.getHeight() + 1;

                    g.setColor(Strings.colorWhite);
                    g.fillRect(0, 0, 176, bannerHeight);

                    g.setColor(Strings.colorRed);
                    g.fillRect(0, 0, 176, headerHeight);
                    g.setColor(Strings.colorRed | 0xaaaaaa);
                    g.drawRect(0, 0, 176, headerHeight - 1);
                    g.setColor(Strings.colorRed & 0x555555);
                    g.drawLine(0, headerHeight - 1, 176, headerHeight - 1);
                    g.drawLine(176 - 1, headerHeight - 1, 176 - 1, 0);

                    g.setFont(CreditsCanvas.titleFont);
                    g.setColor(Strings.colorWhite);
                    g.drawString(Strings.textGameOver, 176 / 2, 2, Graphics.HCENTER | Graphics.TOP);

                    // With a 14 px title font the header is 15 px, so the shots line starts at y
                    // 16 and each later line is one textFont height lower.
                    headerHeight++;
                    g.setColor(Strings.colorBlue);
                    g.setFont(CreditsCanvas.textFont);
                    g.drawString(Strings.messages[6] + highScoreCanvas.getScore() + " shots", 1, headerHeight,
                            Graphics.TOP | Graphics.LEFT);

                    headerHeight += CreditsCanvas.textFont.getHeight();
                    if (highScoreCanvas.qualifiesForScore()) {
                        g.drawString(Strings.rankLabels[highScoreCanvas.findRank()] + " score!", 1, headerHeight,
                                Graphics.TOP | Graphics.LEFT);
                        headerHeight += CreditsCanvas.textFont.getHeight();
                        g.drawString(Strings.textEnterName, 1, headerHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("Try again!", 1, headerHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    // Form.append in MIDP accepts only immutable images, so the mutable banner is
                    // copied with Image.createImage first.
                    resultForm = new Form(null);
                    resultForm.addCommand(okCommand);
                    resultForm.setCommandListener(this);
                    resultForm.append(Image.createImage(image));
                    // Edits to the name field reach itemStateChanged through this listener.
                    resultForm.setItemStateListener(this);
                    if (highScoreCanvas.qualifiesForScore()) {
                        // Cancel is offered only when a name can be entered. Without it, OK is the
                        // only way out.
                        resultForm.addCommand(cancelCommand);
                        // The field is pre-filled with the last name, and its maximum size is the
                        // table's fixed name width, so a longer name cannot be typed.
                        nameField = new TextField(null, highScoreCanvas.getPlayerName(),
                                HighScoreCanvas.nameLength, 0);
                        resultForm.append(nameField);
                        // Kept so that itemStateChanged can tell whether the first edit removed
                        // one character from this exact text.
                        prefilledName = nameField.getString();
                    } else {
                        nameField = null;
                    }
                    showDisplayable(resultForm);
                    return;
                }
                // Covers a mode 0 score that does not qualify and any mode other than 0, 1 or 6.
                // It behaves like OK on the score screen, leading to nextScreen or to a reload.
                commandAction(okCommand, highScoreCanvas);
            } else if (highScoreCanvas.qualifiesForScore()) {
                // Mode 1 records a qualifying score with no screen and no name prompt.
                highScoreCanvas.submitScore();
            }
        }
    }

    /**
     * Loads the single record from the "Save" store into game. If there is no record or
     * loading fails, it shows the no-save notice and sets noSaveReturn so that notice's Back
     * returns to the main menu.
     */
    void loadGame() {
        RecordStore recordStore = null;
        noSaveReturn = null;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                // Throwing here sends an empty store down the same path as a read failure.
                throw new Exception();
            }
            game.loadState(enumeration.nextRecord());
        } catch (Exception ignored) {
            noSaveReturn = mainMenu;
            showDisplayable(noSaveMenu);
        }
        // Closing is a separate step so it runs after success or failure. If opening threw,
        // recordStore is null and the exception raised here is swallowed.
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // A non-null noSaveReturn marks failure. The notice is already showing, so game must not
        // replace it.
        if (noSaveReturn != null) {
            return;
        }
        showDisplayable(game);
    }

    /**
     * Writes game into the single save record, overwriting the first existing record or adding
     * one if the store is empty. Either way an alert is shown that returns to the pause menu.
     */
    void saveGame() {
        RecordStore recordStore = null;
        Alert alert = null;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            // The state is serialized before choosing between overwrite and add, so the same bytes
            // go through either call.
            byte[] saveData = game.saveState();
            if (enumeration.hasNextElement()) {
                // Overwrites the first enumerated record, so the store never grows beyond one
                // record through this method.
                recordStore.setRecord(enumeration.nextRecordId(), saveData, 0, saveData.length);
            } else {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception ignored) {
            alert = new Alert(Strings.textError, Strings.textSaveFailed, null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays until the user dismisses it and then shows
            // the pause menu.
            alert.setTimeout(-2);
            showAlert(alert, pauseMenu);
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // A non-null alert means the error was already shown, so the success alert is skipped.
        if (alert != null) {
            return;
        }
        alert = new Alert(Strings.textSaveGame, Strings.textSaved, null, AlertType.INFO);
        alert.setTimeout(-2);
        showAlert(alert, pauseMenu);
    }

    /**
     * Works like loadGame, but on failure the notice returns to the pause menu, and on success it
     * only reports true without showing game.
     */
    boolean tryLoad() {
        noSaveReturn = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                throw new Exception();
            }
            game.loadState(enumeration.nextRecord());
        } catch (Exception ignored) {
            noSaveReturn = pauseMenu;
            showDisplayable(noSaveMenu);
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        return noSaveReturn == null;
    }

    boolean hasSave() {
        RecordStore recordStore = null;
        boolean found = false;
        try {
            // Opening with create set to true makes an empty store if none exists. Any exception
            // leaves found false.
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
     * After one event prefilledName is null, so this never fires again.
     */
    public void itemStateChanged(Item item) {
        if (!(item instanceof TextField)) {
            return;
        }
        if (prefilledName == null) {
            return;
        }
        TextField textField = (TextField) item;
        int length = textField.getString().length();
        // For example, with a prefilled "PLAYER", one backspace at the end leaves 5 characters
        // with the caret at 5, so a single delete wipes the default name. The caret test stops a
        // deletion inside the name from doing the same.
        if (length + 1 == prefilledName.length() && textField.getCaretPosition() == length) {
            textField.setString("");
        }
        prefilledName = null;
    }

    /**
     * Each branch matches the screen that sent the command, switches screens, and returns. A
     * command a branch does not handle falls through and does nothing.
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
                // If highScoreCanvas reports a pending error, the main menu appears under an error
                // alert instead of directly.
                if (highScoreCanvas.consumeSaveError()) {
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
            // Main menu rows 0 to 6: new game, load, high scores, credits, help, about and exit.
            switch (mainMenu.selectedIndex) {
                case 0:
                    showDisplayable(newGameMenu);
                    return;
                case 1:
                    loadGame();
                    return;
                case 2:
                    // Each shared screen gets its return target set before it is shown, so its
                    // Back or OK leads back here.
                    highScoresMenuReturn = mainMenu;
                    showDisplayable(highScoresMenu);
                    return;
                case 3:
                    creditsReturn = mainMenu;
                    creditsCanvas.resetScroll();
                    showDisplayable(creditsCanvas);
                    return;
                case 4:
                    helpMenu.returnTo = mainMenu;
                    showDisplayable(helpMenu);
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
                    // The chosen mode is stored until a length row is picked, two screens later.
                    mode = 0;
                    showDisplayable(levelMenu);
                    return;
                case 1:
                    mode = 1;
                    showDisplayable(levelMenu);
                    return;
                case 2:
                    mode = 2;
                    showDisplayable(levelMenu);
                    return;
            }
        } else if (displayable == highScoresMenu) {
            if (command == backCommand) {
                showDisplayable(highScoresMenuReturn);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            // The selected settings row becomes nRacks for the score screen.
            highScoreCanvas.nRacks = highScoresMenu.selectedIndex;
            // The score table opened here returns to the high-score menu, not to a game.
            highScoreCanvasReturn = highScoresMenu;
            showDisplayable(highScoreCanvas);
            return;
        } else if (displayable == matchLengthMenu) {
            if (command == backCommand) {
                showDisplayable(levelMenu);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            mainMenu.selectedIndex = 0;
            // The third argument is the row picked in matchLengthMenu. showResult later treats a
            // stored match length of 3 as having no result screen.
            game.setupLevel(mode, level, matchLengthMenu.selectedIndex);
            // A new game resets nRacks to 0 for its scoring.
            highScoreCanvas.nRacks = 0;
            showDisplayable(game);
            return;
        } else if (displayable == breakMatchMenu) {
            if (command == backCommand) {
                showDisplayable(levelMenu);
                return;
            }
            if (command != selectCommand) {
                return;
            }
            mainMenu.selectedIndex = 0;
            // Same as the matchLengthMenu path, but with the row from breakMatchMenu.
            game.setupLevel(mode, level, breakMatchMenu.selectedIndex);
            highScoreCanvas.nRacks = 0;
            showDisplayable(game);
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
            // Mode 0 chooses from matchLengthMenu, and the other modes from breakMatchMenu. Back
            // on either returns here.
            showDisplayable(mode == 0 ? matchLengthMenu : breakMatchMenu);
            return;
        } else if (displayable == highScoreCanvas) {
            if (command == okCommand) {
                // The rank is cleared before leaving the score table, whichever screen comes next.
                highScoreCanvas.clearRank();
                // Set only by showResult(game, ...), after tryLoad has loaded a save.
                if (highScoreCanvasReturn == game) {
                    loadGame();
                    return;
                }
                showDisplayable(highScoreCanvasReturn);
                return;
            }
        } else if (displayable == game) {
            if (command == pauseCommand) {
                // Opening the pause menu always puts the cursor on its first row, resume.
                pauseMenu.selectedIndex = 0;
                showDisplayable(pauseMenu);
                return;
            }
            if (command == helpCommand) {
                helpMenu.returnTo = game;
                showDisplayable(helpMenu);
                return;
            }
        } else if (displayable == overwriteMenu) {
            // On the overwrite prompt, okCommand confirms the save, and any
            // other command cancels.
            if (command == okCommand) {
                saveGame();
                return;
            } else {
                showDisplayable(pauseMenu);
                return;
            }
        } else if (displayable == pauseMenu) {
            if (command == selectCommand) {
                // Pause rows 0 to 7: resume, new game, save, load, high scores, credits, about and
                // quit to menu.
                switch (pauseMenu.selectedIndex) {
                    case 0:
                        showDisplayable(game);
                        return;
                    case 1:
                        // Ends the current game through the result flow, then offers the new-game
                        // menu.
                        showResult(newGameMenu, 0);
                        return;
                    case 2:
                        // Asks before overwriting an existing save, and saves directly when there
                        // is none.
                        if (hasSave()) {
                            showDisplayable(overwriteMenu);
                            return;
                        }
                        saveGame();
                        return;
                    case 3:
                        if (tryLoad()) {
                            // Reaching this point means game holds the loaded state.
                            // showResult sets highScoreCanvasReturn to game, so leaving the
                            // result screen reloads the save.
                            showResult(game, 0);
                            return;
                        }
                        return;
                    case 4:
                        highScoresMenuReturn = pauseMenu;
                        showDisplayable(highScoresMenu);
                        return;
                    case 5:
                        creditsCanvas.resetScroll();
                        creditsReturn = pauseMenu;
                        showDisplayable(creditsCanvas);
                        return;
                    case 6:
                        aboutReturn = pauseMenu;
                        showDisplayable(aboutMenu);
                        return;
                    case 7:
                        // Quitting runs the result flow first, so a qualifying score still gets
                        // its name prompt.
                        showResult(mainMenu, 0);
                        return;
                }
            } else {
                if (command == backCommand) {
                    showDisplayable(game);
                    return;
                }
                // Any command other than Back is ignored on the pause menu.
                return;
            }
        } else if (displayable == resultForm) {
            if (command == okCommand) {
                if (nameField != null) {
                    String typedName = nameField.getString();
                    // The trimmed copy only decides whether the name is blank. A blank name keeps
                    // the form open, while setPlayerName gets the field text as typed.
                    typedName = typedName.replace('\n', ' ').trim();
                    if (typedName.length() == 0) {
                        return;
                    }
                    highScoreCanvas.setPlayerName(nameField.getString());
                    highScoreCanvas.submitScore();
                    // If storing the score reports an error, the alert is shown over the score
                    // table.
                    if (highScoreCanvas.consumeSaveError()) {
                        Alert alert = new Alert(Strings.textError, Strings.textScoreSaveError, null, AlertType.ERROR);
                        alert.setTimeout(-2);
                        showAlert(alert, highScoreCanvas);
                        return;
                    }
                } else {
                    // No name field means the score did not qualify, so it is discarded.
                    highScoreCanvas.clearScore();
                }
                // Only mode 0 (Single Player) shows the high-score table. Other modes drop the score and go
                // back.
                if (game.mode == 0) {
                    showDisplayable(highScoreCanvas);
                    return;
                }
                highScoreCanvas.clearScore();
                commandAction(okCommand, highScoreCanvas);
                return;
            }
            if (command == cancelCommand) {
                // Cancel drops the qualifying score and continues as if OK had been pressed on the
                // score table.
                highScoreCanvas.clearScore();
                commandAction(okCommand, highScoreCanvas);
                return;
            }
        } else if (displayable == helpMenu) {
            if (command == okCommand) {
                showDisplayable(helpMenu.returnTo);
                return;
            }
        } else if (displayable == aboutMenu) {
            if (command == okCommand) {
                showDisplayable(aboutReturn);
                return;
            }
        } else {
            // The last branch handles only the no-save notice, and any other screen is ignored.
            if (displayable != noSaveMenu) {
                return;
            }
            if (command == okCommand) {
                showDisplayable(noSaveReturn);
                return;
            }
        }
    }

    void showDisplayable(Displayable target) {
        // Switching to any other screen clears the flag before setCurrent. The hideNotify this
        // triggers on game or credits then finds it false and does nothing.
        backAllowed = target == game || target == creditsCanvas;
        display.setCurrent(target);
    }

    void showAlert(Alert alert, Displayable parent) {
        // An alert always clears the flag, so a canvas hidden under it is not redirected.
        backAllowed = false;
        display.setCurrent(alert, parent);
    }

    /**
     * Runs from the hideNotify of game and creditsCanvas. When the hide did not come from this
     * class, credits go to their return screen and the game goes to the pause menu.
     */
    void onCanvasHidden(Displayable displayable) {
        if (!backAllowed) {
            return;
        }
        if (displayable == creditsCanvas) {
            showDisplayable(creditsReturn);
        } else if (displayable == game) {
            pauseMenu.selectedIndex = 0;
            showDisplayable(pauseMenu);
        }
    }

    /**
     * While the splash exists, it is shown and its loader is started, and start does nothing after
     * the first time. After a resume with credits on screen, their scroll loop is restarted by
     * hand.
     */
    public void startApp() {
        if (splash != null) {
            showDisplayable(splash);
            splash.start();
        }
        if (display.getCurrent() != creditsCanvas) {
            return;
        }
        System.out.println("credits:" + creditsCanvas);
        // Guards a null credits canvas, which can only be current if initialize has run.
        if (creditsCanvas == null) {
            creditsCanvas = new CreditsCanvas(this);
        }
        creditsCanvas.showNotify();
    }

    public void pauseApp() {
        // Only the splash animation needs pausing. Other screens are simply left in place.
        if (splash != null) {
            splash.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        // resultMode 1 silently submits a qualifying score before exit.
        showResult(null, 1);
        // splash.stop clears the loader thread, so a load still in progress fails its next advance
        // with the cancel exception.
        if (splash != null) {
            splash.stop();
        }
    }

    /**
     * Only the display and splash are created here. Every other screen waits for initialize on the
     * splash thread.
     */
    public Main() {
        Main.instance = this;
        display = Display.getDisplay(this);
        splash = new SplashCanvas(this);
    }
}
