/*
 * Checks that a game saved from the in-game menu and loaded in a newly started menu MIDlet comes
 * back whole. It compares the squares, killer moves, ply count and last-move text, then plays on.
 * Playing on shows that en passant and undo both use the restored move history.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest
{
    /** Leaves the game with *, saves it, starts the other MIDlet and loads the game there. */
    private static BoardCanvas saveAndLoadInAFreshMidlet(MainCanvas app, BoardCanvas board) throws Exception
    {
        board.keyPressed(Emulator.STAR);
        Emulator.choose(app, Emulator.SAVE);
        app = Emulator.start(Emulator.MENU);
        Emulator.choose(app, Emulator.LOAD);
        return app.board;
    }

    @Test
    public void aSavedGameLoadsInAFreshMidletAndPlaysOn() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        Emulator.option(app, Emulator.COLOR, 0);
        Emulator.option(app, Emulator.LEVEL, 0);
        BoardCanvas board = Emulator.newGame(app);
        Emulator.play(board, "e2e4");
        // The copies are taken before saving so that the loaded arrays can be compared with them.
        byte[] squares = board.position.board.clone();
        byte[] killers = board.cpu.killerMoves.clone();
        board = saveAndLoadInAFreshMidlet(app, board);
        // The loaded board must be the screen that is being shown, not just an object in memory.
        assertSame(board, Emulator.current(board));
        assertArrayEquals(squares, board.position.board);
        assertArrayEquals(killers, board.cpu.killerMoves);
        // One keyed move yet a ply count of 2, so the computer's reply is part of the saved game.
        assertEquals(2, board.position.plyCount);
        assertEquals("e2-e4", board.lastMove);
        Emulator.play(board, "d2d4");
        assertEquals(4, board.position.plyCount);
    }

    @Test
    public void aLoadedGameKeepsItsMovesForEnPassantAndUndo() throws Exception
    {
        MainCanvas app = Emulator.freshStart();
        Emulator.option(app, Emulator.COLOR, 0);
        // Setting OPPONENT to 1 lets the keys play both colours, so black's d7d5 is keyed.
        Emulator.option(app, Emulator.OPPONENT, 1);
        BoardCanvas board = Emulator.newGame(app);
        Emulator.play(board, "e2e4 a7a6 e4e5 d7d5");
        board = saveAndLoadInAFreshMidlet(app, board);
        // This capture is legal only if the loaded game still knows that d7d5 was the last move.
        Emulator.play(board, "e5d6");
        assertEquals(0x11, Emulator.at(board, "d6"));
        assertEquals(0, Emulator.at(board, "d5"));
        while (board.position.moveCount > 0) board.position.undoMove();
        Board start = new Board(null);
        start.setStartPosition();
        assertArrayEquals(start.board, board.position.board);
    }
}
