package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite inside MicroEmulator in this JVM, with the descriptor's properties
 * and RMS kept in files under user.home (target/home), and drives it by the key codes its
 * canvases read.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, FIRE = -5, STAR = 42;
    static final String GAME = "com.selronia.chess_game.GameMIDlet", MENU = "com.selronia.chess_menu.GameMIDlet";
    static final int NEW_GAME = 0, RESUME = 1, SAVE = 2, LOAD = 3, OPTIONS = 4, HELP = 5, ABOUT = 6, EXIT = 7;
    static final int SOUND = 0, LEVEL = 1, STYLE = 2, COLOR = 3, OPPONENT = 4, TYPE = 5;

    static MIDlet midlet;

    /** Forgets every record store, as on a phone where the suite was never run. */
    static void wipe()
    {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static MainCanvas start(String midletClass) throws Exception
    {
        File jad = File.createTempFile("chess", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Chess\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Selronia\n");
        out.close();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", midletClass, "--propertiesjad", jad.getPath()});
        midlet = MIDletBridge.getCurrentMIDlet();
        MainCanvas app = (MainCanvas) midlet.getClass().getField("canvas").get(midlet);
        for (int i = 0; app.screen != MainCanvas.MENU && i < 500; i++) Thread.sleep(10);
        return app;
    }

    static MainCanvas freshStart() throws Exception
    {
        wipe();
        return start(GAME);
    }

    static void choose(MainCanvas app, int item)
    {
        while (app.selected != item) app.keyPressed(DOWN);
        app.keyPressed(FIRE);
    }

    /** Sets an option from the main menu and comes back to it. */
    static void option(MainCanvas app, int index, int value)
    {
        choose(app, OPTIONS);
        while (app.selected != index) app.keyPressed(UP);
        while (app.options[index].selectedIndex != value) app.keyPressed(53);
        choose(app, app.options.length - 1);
    }

    static BoardCanvas newGame(MainCanvas app) throws InterruptedException
    {
        choose(app, NEW_GAME);
        waitForCpu(app.board);
        return app.board;
    }

    static void waitForCpu(BoardCanvas board) throws InterruptedException
    {
        for (int i = 0; board.cpu.searchThread != null && i < 3000; i++) Thread.sleep(10);
    }

    /** What the display shows once it has had a moment to show the expected screen. */
    static Object current(Object expected) throws InterruptedException
    {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; display.getCurrent() != expected && i < 200; i++) Thread.sleep(10);
        return display.getCurrent();
    }

    /**
     * Plays moves such as "e2e4 e7e5" with the cursor of the side to move: 6 and 2 steer it, 5
     * picks the piece up and fire drops it.
     */
    static void play(BoardCanvas board, String moves) throws Exception
    {
        for (String move : moves.split(" "))
        {
            for (int end = 0; end < 4; end += 2)
            {
                int file = move.charAt(end) - 'a', rank = move.charAt(end + 1) - '1';
                String cursor = board.gameMode != 0 && (board.position.plyCount & 1) != 0 ? "altCursor" : "cursor";
                while (cursorAt(board, cursor + "X") != (board.boardFlipped ? 7 - file : file)) board.keyPressed(54);
                while (cursorAt(board, cursor + "Y") != (board.boardFlipped ? rank : 7 - rank)) board.keyPressed(50);
                board.keyPressed(end == 0 ? 53 : FIRE);
            }
            waitForCpu(board);
        }
    }

    static byte cursorAt(BoardCanvas board, String name) throws Exception
    {
        java.lang.reflect.Field field = BoardCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getByte(board);
    }

    /** The code of the piece on a square such as "e4", as Board keeps it. */
    static byte at(BoardCanvas board, String square)
    {
        return board.position.board[(square.charAt(1) - '1') * 16 + square.charAt(0) - 'a'];
    }
}
