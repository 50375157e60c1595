import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Menus and text screens, drawn like the credits and score screens. A selectable list takes its
 * items separated by "\n" and highlights selectedIndex, which Main reads when its Select command
 * fires. Otherwise the text is wrapped to the screen's width and keys 2/8 scroll it.
 */
public class MenuList extends Canvas {
    public int selectedIndex = 0;
    /**
     * Where Help goes back to; Main sets it before showing the screen.
     */
    public Displayable returnTo;

    private String title;
    private boolean selectable;
    private Vector lines = new Vector();
    private int topLine = 0;

    public MenuList(String title, boolean selectable) {
        this.title = title;
        this.selectable = selectable;
    }

    /**
     * "\n" starts a new item or line. Text lines are broken at spaces; a word wider than the screen
     * stays whole on its own line.
     */
    public void setText(String text) {
        lines = new Vector();
        topLine = 0;
        int start = 0;
        // Uses <= so that a trailing "\n" still yields a last, empty item. Empty text gives one
        // empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            if (selectable) {
                lines.addElement(paragraph);
            } else {
                String line = "";
                int wordStart = 0;
                // An empty paragraph skips this loop and adds one empty line. Two spaces in a row
                // give an empty word, which adds an extra space.
                while (wordStart < paragraph.length()) {
                    int wordEnd = paragraph.indexOf(' ', wordStart);
                    if (wordEnd < 0) {
                        wordEnd = paragraph.length();
                    }
                    String word = paragraph.substring(wordStart, wordEnd);
                    // Leaves a 2-pixel margin on each side to match the x of 2 used in paint. An
                    // empty line always takes the first word, so a word too wide for the screen
                    // sits alone.
                    if (line.length() > 0 && CreditsCanvas.textFont.stringWidth(line + " " + word) > getWidth() - 4) {
                        lines.addElement(line);
                        line = word;
                    } else {
                        line = line.length() > 0 ? line + " " + word : word;
                    }
                    wordStart = wordEnd + 1;
                }
                lines.addElement(line);
            }
            start = end + 1;
        }
        repaint();
    }

    private int headerHeight() {
        return CreditsCanvas.titleFont.getHeight() + 1;
    }

    private int visibleLines() {
        // The header, then a 2-pixel gap, then whole text lines only. A partly visible line is not
        // counted.
        return (getHeight() - headerHeight() - 2) / CreditsCanvas.textFont.getHeight();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int headerHeight = headerHeight();
        g.setColor(Strings.colorBackground);
        g.fillRect(0, 0, w, h);
        g.setColor(Strings.colorRed);
        g.fillRect(0, 0, w, headerHeight);
        // OR with 0xaaaaaa gives a lighter edge and AND with 0x555555 a darker one, so the header
        // looks raised.
        g.setColor(Strings.colorRed | 0xaaaaaa);
        g.drawRect(0, 0, w, headerHeight - 1);
        g.setColor(Strings.colorRed & 0x555555);
        g.drawLine(0, headerHeight - 1, w, headerHeight - 1);
        g.drawLine(w - 1, headerHeight - 1, w - 1, 0);
        g.setFont(CreditsCanvas.titleFont);
        g.setColor(Strings.colorWhite);
        g.drawString(title, w / 2, 1, Graphics.HCENTER | Graphics.TOP);

        // The highlighted item is kept on screen when the list is longer than the screen.
        if (selectable) {
            // Runs inside paint, so a highlight set from outside, as Main or Phone.select do, is
            // scrolled into view on the next repaint.
            if (selectedIndex < topLine) {
                topLine = selectedIndex;
            } else if (selectedIndex >= topLine + visibleLines()) {
                topLine = selectedIndex - visibleLines() + 1;
            }
        }
        g.setFont(CreditsCanvas.textFont);
        int lineHeight = CreditsCanvas.textFont.getHeight();
        int y = headerHeight + 2;
        // Stops at the bottom edge, so lines past the screen are never drawn.
        for (int i = topLine; i < lines.size() && y < h; i++, y += lineHeight) {
            String line = (String) lines.elementAt(i);
            if (!selectable) {
                g.setColor(Strings.colorBlue);
                g.drawString(line, 2, y, Graphics.LEFT | Graphics.TOP);
                continue;
            }
            if (i == selectedIndex) {
                g.setColor(Strings.colorBlue);
                g.fillRect(0, y, w, lineHeight);
                g.setColor(Strings.colorWhite);
            } else {
                g.setColor(Strings.colorBlue);
            }
            g.drawString(line, w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * UP/DOWN, or keys 2 and 8, move the highlight or scroll the text by one line.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction can throw for a key code the device does not map. Catching it keeps
            // the number keys working.
            gameAction = getGameAction(keyCode);
        } catch (Throwable ignored) {
        }
        int step;
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            step = -1;
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            step = 1;
        } else {
            return;
        }
        if (selectable) {
            // On an empty list the min gives -1 and the max then keeps the index at 0.
            selectedIndex = Math.max(0, Math.min(selectedIndex + step, lines.size() - 1));
        } else {
            // When the text fits on one screen, size - visibleLines is negative and topLine stays
            // at 0.
            topLine = Math.max(0, Math.min(topLine + step, lines.size() - visibleLines()));
        }
        repaint();
    }

    protected void showNotify() {
        // Each showing starts from the top. selectedIndex is kept, and paint scrolls it into view
        // again.
        topLine = 0;
    }
}
