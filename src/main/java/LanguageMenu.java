import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The language choice shown before any strings are loaded, so its names stay in their own
 * language. SplashCanvas polls done from its loader thread and then reads language: 0 English (the
 * built-in strings), 1 French, 2 Italian, 3 German, 4 Spanish.
 */
public final class LanguageMenu extends List implements CommandListener {
    /**
     * Volatile because another thread reads these fields. language is written before done, so a
     * poller that sees done also sees the chosen index.
     */
    public volatile int language;
    public volatile boolean done;

    public LanguageMenu() {
        super("Language", List.IMPLICIT, new String[] {"English", "Français", "Italiano", "Deutsch", "Español"}, null);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            language = getSelectedIndex();
            done = true;
        }
    }
}
