/*
 * The suite's own screen: "Loading..." while the game is built, then the main menu of
 * BoardCanvas.menuItems, the options (kept in GameSettings), help and about. The game itself is
 * shown on the one BoardCanvas, which comes back here through show().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The value of screen decides both what paint draws and what keyPressed does with a key. Screen
 * stays LOADING until start has built the BoardCanvas, and while it does keyPressed ignores every
 * key, so no menu item can reach the board before it exists.
 */
public final class MainCanvas extends Canvas
{
    static final byte LOADING = 0, MENU = 1, OPTIONS = 2, HELP = 3, ABOUT = 4;
    /**
     * Save and Load use the same store name, so Load reads back what Save wrote.
     */
    static final String gameStoreName = "daxx.menu.rsGame";

    public GameSettings settings;
    private final MIDlet midlet;
    private final Display display;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    BoardCanvas board;
    byte screen = LOADING;
    /**
     * The highlighted row, shared by the main menu and the options list. It is set to 0 on
     * entering options and to 4 on leaving them.
     */
    int selected;
    /**
     * The order must match the cases in chooseOption. The last entry is the Back row, which has no
     * value.
     */
    final MenuOption[] options;
    // The help or about text, one screen line each, and the first line shown.
    String[] lines;
    int scroll;

    public MainCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        settings = new GameSettings();
        // Each option starts at the index held in the matching settings field.
        options = new MenuOption[] {
            option(BoardCanvas.soundPrefix, BoardCanvas.toggleLabels, settings.sound),
            option(BoardCanvas.levelPrefix, BoardCanvas.difficultyLabels, settings.difficulty),
            option(BoardCanvas.stylePrefix, BoardCanvas.styleLabels, settings.theme),
            option(BoardCanvas.colorPrefix, BoardCanvas.colorLabels, settings.side),
            option(BoardCanvas.opponentPrefix, BoardCanvas.opponentLabels, settings.opponent),
            option(BoardCanvas.typePrefix, BoardCanvas.timeControlLabels, settings.timeControl),
            new MenuOption(BoardCanvas.backLabel)
        };
    }

    private static MenuOption option(String prefix, String[] labels, byte value)
    {
        MenuOption option = new MenuOption(prefix, labels);
        option.selectedIndex = value;
        return option;
    }

    public final void start()
    {
        // serviceRepaints forces the loading text onto the screen before building the BoardCanvas
        // blocks this thread.
        repaint();
        serviceRepaints();
        board = new BoardCanvas(this);
        screen = MENU;
        repaint();
    }

    public final void show()
    {
        // Only the screen is reset; selected keeps the item that led into the game.
        screen = MENU;
        display.setCurrent(this);
    }

    protected final void keyPressed(int keyCode)
    {
        // Up is key code -1 or key 2, down is -2 or key 8, and select is -5 or key 5. Moves wrap
        // round, so with 8 items and row 0 selected, up gives (0 + 7) % 8 = 7.
        boolean up = keyCode == -1 || keyCode == KEY_NUM2, down = keyCode == -2 || keyCode == KEY_NUM8;
        if (screen == MENU || screen == OPTIONS)
        {
            int count = screen == MENU ? BoardCanvas.menuItems.length : options.length;
            if (up) selected = (selected + count - 1) % count;
            else if (down) selected = (selected + 1) % count;
            else if (keyCode == -5 || keyCode == KEY_NUM5)
            {
                if (screen == MENU) chooseItem(selected);
                else chooseOption(selected);
            }
        }
        else if (screen == HELP || screen == ABOUT)
        {
            // Scrolling down stops once the last line is visible: a screen with room for 10 lines
            // and 25 lines of text allows a scroll of at most 15. Any key other than up or down
            // returns to the menu.
            if (up) { if (scroll > 0) scroll--; }
            else if (down) { if (scroll + getHeight() / font.getHeight() < lines.length) scroll++; }
            else screen = MENU;
        }
        // Repaints after every key, including ones the current screen ignores.
        repaint();
    }

    /**
     * The item numbers follow the order of BoardCanvas.menuItems.
     */
    private void chooseItem(int item)
    {
        switch (item)
        {
        case 0:
            board.startNewGame();
            showGame();
            break;
        case 1:
            // Resume does nothing until a game has been started.
            if (board.gameStarted) showGame();
            break;
        case 2:
            // Saving keeps the menu on screen.
            board.saveGame(gameStoreName);
            break;
        case 3:
            board.loadGame(gameStoreName);
            showGame();
            break;
        case 4:
            screen = OPTIONS;
            selected = 0;
            break;
        case 5:
            showText(HELP, BoardCanvas.helpText);
            break;
        case 6:
            // Joined with newlines so that showText gives the name, version and vendor one line
            // each.
            showText(ABOUT, midlet.getAppProperty("MIDlet-Name") + "\n" + midlet.getAppProperty("MIDlet-Version")
                     + "\n" + midlet.getAppProperty("MIDlet-Vendor"));
            break;
        case 7:
            midlet.notifyDestroyed();
            break;
        }
    }

    private void showGame()
    {
        display.setCurrent(board);
        // The board becomes current first, then its timers restart.
        board.resumeTimers();
    }

    private void chooseOption(int index)
    {
        MenuOption option = options[index];
        // Each select advances the option to its next value.
        option.advance();
        switch (index)
        {
        case 0: settings.sound = option.selectedIndex; break;
        case 1: settings.difficulty = option.selectedIndex; break;
        case 2: settings.theme = option.selectedIndex; break;
        case 3: settings.side = option.selectedIndex; break;
        case 4: settings.opponent = option.selectedIndex; break;
        case 5: settings.timeControl = option.selectedIndex; break;
        // The Back row saves nothing and returns to the menu with the Options item, index 4,
        // highlighted.
        default:
            screen = MENU;
            selected = 4;
            return;
        }
        settings.save();
    }

    // Breaks text into lines that fit the screen's width, at spaces and at its own line breaks.
    private void showText(byte textScreen, String text)
    {
        Vector wrapped = new Vector();
        int width = getWidth() - 4;
        String line = null;
        // The loop runs while start equals the length, so text ending in a space or newline still
        // gets a last, empty word. After the final word, end equals the length, so start goes past
        // it and the loop stops.
        for (int start = 0, end; start <= text.length(); start = end + 1)
        {
            end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;
            String word = text.substring(start, end);
            // Words join the current line while the result fits the width. A word wider than the
            // whole width still takes a line of its own, unbroken. Example: if "a b" fits but "a b
            // c" does not, "a b c" gives {"a b", "c"}.
            if (line == null) line = word;
            else if (font.stringWidth(line + " " + word) <= width) line = line + " " + word;
            else
            {
                wrapped.addElement(line);
                line = word;
            }
            // A newline or the end of the text closes the current line even when more would fit,
            // so "x\ny" gives two lines.
            if (end == text.length() || text.charAt(end) == '\n')
            {
                wrapped.addElement(line);
                line = null;
            }
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        // New text always opens at its first line.
        scroll = 0;
        screen = textScreen;
    }

    protected final void paint(Graphics g)
    {
        int width = getWidth(), lineHeight = font.getHeight();
        // Screen and lines are read once, so the whole frame is drawn from a single pair of
        // values.
        byte shown = screen;
        String[] text = lines;
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        g.setFont(font);
        g.setColor(0);
        if (shown == LOADING)
        {
            g.drawString(BoardCanvas.loadingText, width / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if (shown == HELP || shown == ABOUT)
        {
            // Lines from scroll onward are drawn one row apart; rows below the bottom edge fall
            // outside the canvas.
            for (int i = scroll; i < text.length; i++)
                g.drawString(text[i], 2, (i - scroll) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            int count = shown == MENU ? BoardCanvas.menuItems.length : options.length;
            // The list is centred vertically. Example: a 128-pixel screen, 8 items and 12-pixel
            // lines give a top of (128 - 96) / 2 = 16.
            int top = (getHeight() - count * lineHeight) / 2;
            for (int i = 0; i < count; i++)
            {
                // The selected row gets a dark band with white text; the other rows are black text
                // on white.
                g.setColor(i == selected ? 0x365268 : 0xffffff);
                g.fillRect(0, top + i * lineHeight, width, lineHeight);
                g.setColor(i == selected ? 0xffffff : 0);
                g.drawString(shown == MENU ? BoardCanvas.menuItems[i] : options[i].getLabelWithValue(),
                             width / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
