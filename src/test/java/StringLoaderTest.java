import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each language file fills every field, in order, with that language's text. */
public class StringLoaderTest {
    @Test(timeout = 20000)
    public void eachLanguageFileLoadsAllOfItsLines() {
        String[][] languages = {
            {"/fr.txt", "Replacez les billes !", "Jouer"},
            {"/it.txt", "Si ricomincia!", "Gioca"},
            {"/de.txt", "Neu aufbauen!", "Start"},
            {"/sp.txt", "¡A colocar las bolas!", "Jugar"},
        };
        for (int i = 0; i < languages.length; i++) {
            // Strings fields are static, so each load replaces the previous language's text, and
            // the checks read this file's values.
            new StringLoader().loadStrings(languages[i][0]);
            assertEquals(languages[i][1], Strings.rackMessage[0]);
            String[] items = Strings.textMainMenu.split("\n");
            // Menus are newline-joined items, so these counts fix how many entries each file must
            // supply.
            assertEquals(7, items.length);
            assertEquals(languages[i][2], items[0]);
            assertEquals(8, Strings.textPauseMenu.split("\n").length);
            assertEquals(4, Strings.matchLengthMenuUnlimited.split("\n").length);
        }
        // A file that ends early, with no final newline, leaves the fields after it empty.
        new StringLoader().loadStrings("/short.txt");
        assertEquals("OK", Strings.textSelect);
        // Spanish text was here before, so this shows fields the short file never reaches are
        // cleared.
        assertEquals("", Strings.rackMessage[0]);
    }
}
