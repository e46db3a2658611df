/*
 * Plays whole games through the emulator by pressing keys on the canvases. Every case starts from
 * wiped record stores and sets its options through the menu, so no case inherits another's
 * settings. The cases check the CPU's replies, the flipped board when playing Black, the two
 * cursors of a two-player game, classic and blitz clocks, browsing the played moves, leaving and
 * resuming a game, and which sound clip a move plays.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GameTest
{
    /**
     * Colour 0 or 1 is chosen first, then level 0. The game starts only after both options are
     * saved.
     */
    private static BoardCanvas cpuGame(int color) throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        Emulator.option(app, Emulator.COLOR, color);
        Emulator.option(app, Emulator.LEVEL, 0);
        return Emulator.newGame(app);
    }

    private static BoardCanvas humanGame() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        // Opponent value 1 gives the two-player game that the cursor and history cases use.
        Emulator.option(app, Emulator.OPPONENT, 1);
        return Emulator.newGame(app);
    }

    private static boolean legal(Board board, byte[] move)
    {
        // The move counts as legal only when it equals, byte for byte, a payload in the generated
        // legal list.
        PacketScheduler moves = new MoveGenerator().generateLegal(board);
        for (MoveNode node = moves.pending.head; node != null; node = node.next)
            if (java.util.Arrays.equals(node.payload, move)) return true;
        return false;
    }

    @Test
    public void theCpuAnswersWhitesMoveWithALegalMove() throws Exception
    {
        BoardCanvas board = cpuGame(0);
        assertSame(board, Emulator.current(board));
        Emulator.play(board, "e2e4");
        assertEquals(0x11, Emulator.at(board, "e4"));
        // Emulator.play waits for the CPU's thread, so a ply count of 2 shows the CPU has already
        // replied. history[1] holds that reply, which is checked against the position after e2-e4.
        assertEquals(2, board.position.plyCount);
        byte[] reply = board.position.history[1].data;
        Board before = new Board(null);
        before.setStartPosition();
        before.applyMove(new byte[] {0x14, 0x34, 0, 1});
        assertTrue(legal(before, reply));
        assertEquals("e2-e4", board.lastMove);
        assertEquals(BoardCanvas.moveToNotation(reply), board.pendingMove);
    }

    @Test
    public void withBlackTheBoardIsFlippedAndTheCpuMovesFirst() throws Exception
    {
        BoardCanvas board = cpuGame(1);
        assertTrue(board.boardFlipped);
        // Emulator.newGame already waited for the CPU's opening move, so one ply is on the board
        // before Black plays.
        assertEquals(1, board.position.plyCount);
        Emulator.play(board, "e7e6");
        assertEquals(0x09, Emulator.at(board, "e6"));
        assertEquals(3, board.position.plyCount);
    }

    @Test
    public void twoPlayersEachSteerTheirOwnCursor() throws Exception
    {
        BoardCanvas board = humanGame();
        Emulator.play(board, "e2e4");
        // With Black to move, key code -3 steps the alternate cursor from the e-file to the
        // d-file. The first cursor stays where it was.
        board.keyPressed(-3);
        assertEquals(3, Emulator.cursorAt(board, "altCursorX"));
        assertEquals(4, Emulator.cursorAt(board, "cursorX"));
        Emulator.play(board, "e7e5");
        assertEquals(0x09, Emulator.at(board, "e5"));
        assertEquals(2, board.position.plyCount);
        assertEquals(4, Emulator.cursorAt(board, "cursorX"));
        assertEquals(4, Emulator.cursorAt(board, "cursorY"));
    }

    @Test
    public void classicClocksCountUpAndBlitzLosesOnTime() throws Exception
    {
        BoardCanvas board = cpuGame(0);
        Thread.sleep(2200);
        // In the default time control the first player's clock counts up while the second one
        // stays at zero.
        assertTrue(board.firstSeconds >= 2);
        assertEquals(0, board.secondSeconds);

        board.keyPressed(Emulator.STAR);
        Emulator.option(board.app, Emulator.TYPE, 1);
        board = Emulator.newGame(board.app);
        Thread.sleep(200);
        // Blitz shows 4 minutes for the side whose clock is running and 5 for the other. The clock
        // is then set to two seconds so the game is lost on time while the test sleeps.
        assertEquals(4, board.firstMinutes);
        assertEquals(5, board.secondMinutes);
        board.firstMinutes = 0;
        board.firstSeconds = 2;
        Thread.sleep(2500);
        assertTrue(board.gameLost);
        assertEquals("Black win!", board.overlayText);
    }

    @Test
    public void keys1And3BrowseThePlayedMoves() throws Exception
    {
        BoardCanvas board = humanGame();
        Emulator.play(board, "e2e4 e7e5 g1f3 b8c6");
        // After four plies, two presses of key 1 step back to the first move pair. Key 3 steps
        // forward, and a second press past the last pair ends browsing.
        board.keyPressed(49);
        board.keyPressed(49);
        assertTrue(board.browsingHistory);
        assertEquals(1, board.historyIndex);
        assertEquals("e2-e4", board.moveRecord.whiteMove);
        assertEquals("e7-e5", board.moveRecord.blackMove);
        board.keyPressed(51);
        assertEquals("g1-f3", board.moveRecord.whiteMove);
        assertEquals("b8-c6", board.moveRecord.blackMove);
        board.keyPressed(51);
        assertFalse(board.browsingHistory);
    }

    @Test
    public void starLeavesTheGameAndResumeComesBack() throws Exception
    {
        BoardCanvas board = humanGame();
        Emulator.play(board, "e2e4");
        board.keyPressed(Emulator.STAR);
        assertSame(board.app, Emulator.current(board.app));
        // While the menu is shown the second timer is gone, and Resume creates it again.
        assertNull(board.secondTimer);
        Emulator.choose(board.app, Emulator.RESUME);
        assertSame(board, Emulator.current(board));
        assertNotNull(board.secondTimer);
        Emulator.play(board, "e7e5");
        assertEquals(2, board.position.plyCount);
    }

    @Test
    public void movesAndCapturesSoundOnlyWithSoundOn() throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The emulator prints a line for each clip it plays, so standard output is captured here
        // and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try
        {
            BoardCanvas board = humanGame();
            Emulator.play(board, "e2e4 d7d5");
            assertFalse(printed.toString().contains("AudioClip play"));
            board.keyPressed(Emulator.STAR);
            Emulator.option(board.app, Emulator.SOUND, 1);
            Emulator.choose(board.app, Emulator.RESUME);
            Emulator.play(board, "e4d5");
            // A capture plays the kill clip and not the move clip. A quiet move then plays the
            // move clip.
            assertTrue(printed.toString().contains("AudioClip play /res/kill.mmf"));
            assertFalse(printed.toString().contains("AudioClip play /res/move.mmf"));
            Emulator.play(board, "g8f6");
            assertTrue(printed.toString().contains("AudioClip play /res/move.mmf"));
        }
        finally
        {
            System.setOut(console);
        }
    }
}
