/*
 * Runs the suite's main screen in the emulator and checks that the menu appears and wraps for both
 * MIDlet classes. It also checks that options outlive a restart and reach the next game, that help
 * wraps and scrolls, that about shows the descriptor's three properties, and that Exit ends the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void bothMidletsShowTheMainMenuOnceTheGameIsBuilt() throws Exception
    {
        for (String midletClass : new String[] {Emulator.GAME, Emulator.MENU})
        {
            // Stores are wiped before each class starts, so neither run sees the other's saved
            // state.
            Emulator.wipe();
            MainCanvas app = Emulator.start(midletClass);
            assertEquals(MainCanvas.MENU, app.screen);
            assertSame(app, Emulator.current(app));
            assertFalse(app.board.gameStarted);
            // Up from the first item wraps round to the last.
            app.keyPressed(Emulator.UP);
            assertEquals(BoardCanvas.menuItems.length - 1, app.selected);
        }
    }

    @Test
    public void optionsAreKeptAcrossARestartAndUsedByTheNextGame() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        // One value per option, in index order from SOUND to TYPE.
        int[] values = {1, 2, 2, 0, 1, 1};
        for (int i = 0; i < values.length; i++) Emulator.option(app, i, values[i]);
        assertEquals(MainCanvas.MENU, app.screen);

        // Restarts without wiping, so the options must be read back from the record store that the
        // previous run wrote.
        app = Emulator.start(Emulator.MENU);
        for (int i = 0; i < values.length; i++) assertEquals(values[i], app.options[i].selectedIndex);
        assertEquals("Level : hard", app.options[Emulator.LEVEL].getLabelWithValue());
        BoardCanvas board = Emulator.newGame(app);
        assertEquals(2, board.level);
        assertEquals(0, board.playerColor);
        assertFalse(board.boardFlipped);
        assertEquals(1, board.gameMode);
        assertEquals(1, board.timeControl);
        Image screen = Image.createImage(128, 128);
        board.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Paints the new game off screen and samples one pixel against a fixed colour that depends
        // on the saved style.
        screen.getRGB(pixel, 0, 1, 3, 64, 1, 1);
        assertEquals(11407360, pixel[0] & 0xffffff);
    }

    @Test
    public void helpIsWrappedToTheScreenAndScrolls() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        Emulator.choose(app, Emulator.HELP);
        assertEquals(MainCanvas.HELP, app.screen);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer shown = new StringBuffer();
        for (String line : app.lines)
        {
            assertTrue(line, font.stringWidth(line) <= app.getWidth() - 4);
            shown.append(line).append(' ');
        }
        // The joined lines must equal the help text once whitespace is collapsed, so wrapping
        // neither dropped nor repeated a word.
        assertEquals(BoardCanvas.helpText.replaceAll("\\s+", " ").trim(), shown.toString().replaceAll("\\s+", " ").trim());
        // The text must be taller than the screen, or the scroll keys below would have nothing to
        // move.
        assertTrue(app.lines.length * font.getHeight() > app.getHeight());
        app.keyPressed(Emulator.DOWN);
        // Key code 56 is key 8, the second way to scroll down, so scroll reaches 2.
        app.keyPressed(56);
        assertEquals(2, app.scroll);
        app.keyPressed(Emulator.UP);
        assertEquals(1, app.scroll);
        app.keyPressed(Emulator.FIRE);
        assertEquals(MainCanvas.MENU, app.screen);
    }

    @Test
    public void aboutShowsTheDescriptorsNameVersionAndVendor() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        Emulator.choose(app, Emulator.ABOUT);
        assertEquals(MainCanvas.ABOUT, app.screen);
        // The three descriptor properties are joined with newlines in chooseItem, so each becomes
        // its own line.
        assertArrayEquals(new String[] {"Chess", "1.0.0", "Selronia"}, app.lines);
        app.keyPressed(53);
        assertEquals(MainCanvas.MENU, app.screen);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        Object midlet = Emulator.midlet;
        Emulator.choose(app, Emulator.EXIT);
        // After notifyDestroyed the bridge no longer reports the old MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
