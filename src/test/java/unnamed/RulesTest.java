/*
 * Plays whole games by sending moves through the emulator's keys and checks the squares, the
 * last-move text and the end-of-game overlay. All tests share one static board. The first play
 * call starts the app with OPPONENT set to 1, and each later call presses star on the current game
 * and opens a new one from its app. Every move string therefore begins from a new game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Two players on one phone play the rules out through the keys. */
public class RulesTest
{
    private static BoardCanvas game;

    private static BoardCanvas play(String moves) throws Exception
    {
        if (game == null)
        {
            MainCanvas app = Emulator.freshStart();
            Emulator.option(app, Emulator.OPPONENT, 1);
            game = Emulator.newGame(app);
        }
        else
        {
            game.keyPressed(Emulator.STAR);
            game = Emulator.newGame(game.app);
        }
        Emulator.play(game, moves);
        return game;
    }

    @Test
    public void anIllegalMoveIsRefused() throws Exception
    {
        BoardCanvas board = play("e2e5");
        // e2e5 is a three-square pawn push, so nothing may change: no ply, e2 keeps its code and
        // no move text.
        assertEquals(0, board.position.plyCount);
        assertEquals(0x11, Emulator.at(board, "e2"));
        assertEquals("", board.lastMove);
    }

    @Test
    public void castlingEnPassantAndPromotionToQueen() throws Exception
    {
        BoardCanvas board = play("e2e4 e7e5 g1f3 b8c6 f1c4 g8f6 e1g1");
        // The cast turns 0xf6 into the byte -10, which is how a square code above 0x7f compares.
        assertEquals((byte) 0xf6, Emulator.at(board, "g1"));
        assertEquals(0x54, Emulator.at(board, "f1"));
        assertEquals("0-0", board.lastMove);

        board = play("e2e4 a7a6 e4e5 d7d5 e5d6");
        // e5d6 is an en passant capture, so the pawn on d5 must vanish.
        assertEquals(0, Emulator.at(board, "d5"));
        assertEquals(0x11, Emulator.at(board, "d6"));

        board = play("a2a4 h7h6 a4a5 h6h5 a5a6 h5h4 a6b7 h4h3 b7a8");
        // No piece choice is keyed for b7a8, so the promoted code expected here is the queen's.
        assertEquals((byte) 0xd5, Emulator.at(board, "a8"));
    }

    @Test
    public void mateStalemateAndRepetitionEndTheGame() throws Exception
    {
        BoardCanvas board = play("f2f3 e7e5 g2g4 d8h4");
        assertTrue(board.gameFinished);
        assertEquals("Black win!", board.overlayText);

        board = play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertTrue(board.gameFinished);
        assertEquals("Stalemate!", board.overlayText);

        // The knights go out and back. After these seven moves the current position has occurred
        // twice, which is not yet a draw.
        board = play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1");
        assertFalse(board.gameFinished);
        // This move brings back the start position a third time, on the same board without a new
        // game.
        Emulator.play(board, "f6g8");
        assertTrue(board.gameFinished);
        assertEquals("Draw", board.overlayText);
    }
}
