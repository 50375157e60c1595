/*
 * Scrolls a fixed list of credit lines upward beneath a bevelled red title bar, driving itself
 * through Display.callSerially instead of a thread. showNotify sets running and queues run. Each
 * run advances scrollOffset by scrollSpeed at most once per 50 ms, repaints, and queues itself
 * again until hideNotify clears running. Key presses change scrollSpeed. Once the offset passes
 * the end of the text plus a screen height, run hands okCommand to Main as though the user had
 * pressed OK.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CreditsCanvas extends Canvas implements Runnable {
    private Main mainApp;
    /**
     * Pixels the text has moved up. paint puts the first line's top at height minus this value, so
     * 10 starts it 10 px above the bottom edge, and run and resetScroll never let it fall below
     * 10.
     */
    private int scrollOffset = 10;
    /**
     * Pixels added to scrollOffset per frame: 1 normally, or -4 and 4 while a scroll key is held.
     */
    private int scrollSpeed = 1;
    /**
     * Captured once at construction and used only by the end-of-scroll test. paint reads the size
     * again on every call.
     */
    private final int canvasWidth = getWidth();
    private final int canvasHeight = getHeight();
    /**
     * A queued run that finds this false returns without queueing itself again, which ends the
     * loop.
     */
    private boolean running = false;
    /**
     * Both fonts are public because Main draws its result banner with them.
     */
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Each entry is one textFont row, and empty strings leave blank rows between groups.
     */
    String[] creditLines = {"BLUEFIELD TEAM", "", "Executive Producer:",
            "Alex Carter", "", "Producer:", "Jordan Blake", "",
            "Associate Producer:", "Morgan Hale", "", "Assistant Producer:",
            "Casey Quinn", "", "Senior Tester:", "Riley Brooks", "", "Testers:",
            "Taylor Reed", "Sam Ortiz", "Jamie Lane", "Drew Parker",
            "", "", "DEVELOPMENT TEAM", "", "Programmer:", "Robin Hayes", "",
            "Designers:", "Avery Collins", "Robin Hayes", "", "Artist:",
            "Kim Foster", "", "Technical Writer:", "Dana Mitchell", "",
            "QA and Testing:", "Pat Sutton", "Chris Dalton",
            "Jesse Warren", "Noel Grant", "", "Producers:", "Avery Collins",
            "Evan Price", "", "Exec Producer:", "Terry Walsh"};

    public void run() {
        if (!running) {
            return;
        }
        // Calls that arrive less than 50 ms after the last frame only queue run again, so the loop
        // keeps polling the clock through callSerially.
        if (System.currentTimeMillis() - lastFrameTime > 50L) {
            lastFrameTime = System.currentTimeMillis();
            scrollOffset += scrollSpeed;
            // For example, 51 lines with a 12 px font on a 208 px screen end once the offset
            // exceeds 612 + 208 = 820, when the last row has scrolled well past the top.
            if (scrollOffset > creditLines.length * textFont.getHeight() + canvasHeight) {
                // Returning here skips callSerially, so the loop stops, and Main's credits branch
                // shows creditsReturn.
                mainApp.commandAction(Main.okCommand, this);
                return;
            }
            // Scrolling back at -4 px is clamped so the text cannot drop below its starting
            // position.
            if (scrollOffset < 10) {
                scrollOffset = 10;
            }
            repaint();
            // serviceRepaints forces this frame to paint before run is queued again, so frames
            // cannot pile up.
            serviceRepaints();
        }
        // Also reached when no frame was due, which keeps the loop alive between frames.
        mainApp.display.callSerially(this);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int headerHeight = titleFont.getHeight() - 1;
        g.setColor(Strings.colorBackground);
        g.fillRect(0, 0, w, h);
        g.setColor(Strings.colorRed);
        g.fillRect(0, 0, w, headerHeight);
        g.setGrayScale(0); // black
        // This line at y 145 lies below the text clip set later, so scrolling text never covers
        // it.
        g.drawLine(0, 145, w, 145);

        g.setFont(titleFont);

        // OR with 0xaaaaaa lightens every channel for the highlight edge, and AND with 0x555555
        // darkens them for the bottom and right shadow edges, giving the bar a raised look.
        g.setColor(Strings.colorRed | 0xaaaaaa);
        g.drawRect(0, 0, w, headerHeight);
        g.setColor(Strings.colorRed & 0x555555);
        g.drawLine(0, headerHeight, w, headerHeight);
        g.drawLine(w - 1, headerHeight, w - 1, 0);
        g.setColor(Strings.colorWhite);
        g.drawString(Strings.textCredits, w / 2, 1, Graphics.HCENTER | Graphics.TOP);
        g.setFont(textFont);
        // The clip runs from two pixels under the header down to y = headerHeight + 2 + 140 -
        // headerHeight = 142, whatever the header height is.
        g.setClip(0, headerHeight + 2, w, 140 - headerHeight);
        // Rows lying wholly above the header are skipped by arithmetic rather than drawn. With h
        // 208, offset 300, a 12 px font and a 15 px header, yPos starts at -92 and eight steps
        // bring it to 4 with startLine 8.
        int yPos = h - scrollOffset;
        int startLine = 0;
        while (yPos + textFont.getHeight() < headerHeight) {
            yPos += textFont.getHeight();
            startLine++;
        }
        g.setColor(Strings.colorBlue);
        // Drawing stops at the last entry or once a row's top reaches the bottom of the canvas.
        for (int line = startLine; line < creditLines.length && yPos < h; yPos += textFont.getHeight(), line++) {
            g.drawString(creditLines[line], w / 2, yPos, Graphics.HCENTER | Graphics.TOP);
        }
        g.setGrayScale(255);
    }

    protected final void keyPressed(int keyCode) {
        // The default FIRE applies if getGameAction throws. Keys 2 and 8, or UP and DOWN,
        // scroll back or forward at 4 px per step.
        int gameAction = FIRE;
        // Resetting first means any key other than the scroll keys returns to the normal speed.
        scrollSpeed = 1;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable ignored) {
        }
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            scrollSpeed = -4;
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            scrollSpeed = 4;
        }
    }

    /**
     * Releasing any key restores the normal 1 px per frame.
     */
    protected final void keyReleased(int keycode) {
        scrollSpeed = 1;
    }

    /**
     * Main calls this before each showing, so the credits always start from the beginning.
     */
    public void resetScroll() {
        scrollOffset = 10;
    }

    /**
     * Restarts the frame loop each time the canvas becomes visible, at normal speed.
     */
    public void showNotify() {
        scrollSpeed = 1;
        running = true;
        mainApp.display.callSerially(this);
    }

    /**
     * The loop stops at its next run. Main then decides whether this hide should send the user to
     * creditsReturn.
     */
    protected void hideNotify() {
        running = false;
        mainApp.onCanvasHidden(this);
    }

    public CreditsCanvas(Main mainApp) {
        this.mainApp = mainApp;
    }

    /**
     * Set at construction, so the first frame comes only once 50 ms have passed since the canvas
     * was created.
     */
    long lastFrameTime = System.currentTimeMillis();
}
