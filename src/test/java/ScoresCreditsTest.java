/*
 * Runs in Italian and checks the high-score screens, the name given for a qualifying score, and
 * the credits' scrolling and their exit at the end. It also checks that a pending score is stored
 * when the MIDlet is destroyed. The stored tables are read back by building a new HighScoreCanvas,
 * which shows what the record store holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high-score tables, the name entry, the credits, and a score recorded on exit; in Italian. */
public class ScoresCreditsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(2);
    }

    @Test
    public void highScoresShowTheTableOfTheChosenMatchLength() throws Exception {
        Phone.toMainMenu();
        Phone.select("mainMenu", 2);
        Phone.shows("highScoresMenu");
        // Entry 2 of highScoresMenu opens the table whose nRacks is 2.
        Phone.select("highScoresMenu", 2);
        Phone.shows("highScoreCanvas");
        assertEquals(2, Phone.main.highScoreCanvas.nRacks);
        Phone.main.commandAction(Main.okCommand, Phone.main.highScoreCanvas);
        Phone.shows("highScoresMenu");
        Phone.main.commandAction(Main.backCommand, Phone.current());
        Phone.shows("mainMenu");
    }

    @Test
    public void theNameFieldTakesSixCharactersAfterAnyNameAndTheTableReadsBackUnchanged() throws Exception {
        // matchLength 1 picks the table read back below as row 1 of scores and names.
        Phone.main.game.matchLength = 1;
        // With null the field is left as it starts, which is stored as Atleta. The name bo is
        // padded with spaces to six characters, and robert fills all six.
        String[] typed = {null, "bo", "robert"};
        for (int i = 0; i < typed.length; i++) {
            // Scores 30, 31 and 32 each make a new entry, and they end up as the table's first
            // three places in that order.
            Phone.main.highScoreCanvas.setScore(30 + i);
            Phone.main.showResult((Displayable) Phone.get(Phone.main, "mainMenu"), 0);
            Phone.shows("resultForm");
            TextField field = (TextField) Phone.get(Phone.main, "nameField");
            assertEquals(HighScoreCanvas.nameLength, field.getMaxSize());
            if (typed[i] != null) {
                field.setString(typed[i]);
            }
            Phone.main.commandAction(Main.okCommand, Phone.current());
            Phone.shows("highScoreCanvas");
        }
        // matchLength goes back to 0 once the three entries are made.
        Phone.main.game.matchLength = 0;
        HighScoreCanvas stored = new HighScoreCanvas(Phone.main);
        assertArrayEquals(new int[] {30, 31, 32}, Arrays.copyOf(((int[][]) Phone.get(stored, "scores"))[1], 3));
        assertArrayEquals(new String[] {"Atleta", "bo    ", "robert"},
                Arrays.copyOf(((String[][]) Phone.get(stored, "names"))[1], 3));
    }

    @Test
    public void creditsScrollBothWaysAndLeaveByThemselvesAtTheEnd() throws Exception {
        Phone.toMainMenu();
        Phone.select("mainMenu", 3);
        Phone.shows("creditsCanvas");
        CreditsCanvas credits = (CreditsCanvas) Phone.current();
        credits.keyPressed(CreditsCanvas.KEY_NUM8);
        // Key 8 sets scrollSpeed to 4 and key 2 sets it to -4. Scrolling up must then stop at
        // offset 10, the top.
        assertEquals(4, Phone.get(credits, "scrollSpeed"));
        credits.keyReleased(CreditsCanvas.KEY_NUM8);
        credits.keyPressed(CreditsCanvas.KEY_NUM2);
        assertEquals(-4, Phone.get(credits, "scrollSpeed"));
        Phone.waitUntil("the top", () -> (Integer) Phone.get(credits, "scrollOffset") == 10);
        credits.keyReleased(CreditsCanvas.KEY_NUM2);

        // end is the offset where every credit line has scrolled off: the line count times the
        // line height plus the screen height. Set 5 short of it, the credits must return to the
        // main menu by themselves.
        int end = credits.creditLines.length * CreditsCanvas.textFont.getHeight() + credits.getHeight();
        Phone.set(credits, "scrollOffset", end - 5);
        Phone.shows("mainMenu");
    }

    @Test
    public void exitRecordsAPendingQualifyingScoreThatTheNextRunReads() throws Exception {
        // Score 12 is left pending, and destroyApp must store it. A fresh HighScoreCanvas then
        // reads 12 first and 22 second, and the pending score is back to Integer.MAX_VALUE.
        Phone.main.highScoreCanvas.setScore(12);
        Phone.main.destroyApp(true);
        int[][] stored = (int[][]) Phone.get(new HighScoreCanvas(Phone.main), "scores");
        assertEquals(12, stored[0][0]);
        assertEquals(22, stored[0][1]);
        assertEquals(Integer.MAX_VALUE, Phone.main.highScoreCanvas.getScore());
    }
}
