/*
 * Checks the move machinery and GameClock's search on Board objects built square by square. Leaf
 * counts from MoveGenerator.generateLegal are compared with fixed totals for three positions, and
 * small positions check that the CPU mates, takes a loose queen and returns null when it has no
 * move. One case also runs the null move through BoardCanvas in the emulator. The last two cases
 * check that a search restores the Board exactly and that a cut-off list gives back its nodes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The move machinery and the CPU's search, on positions set up square by square. */
public class EngineTest
{
    /**
     * PIECES and CODES run in parallel: a letter's index in PIECES picks its Board code in CODES,
     * so the two must keep the same order.
     */
    private static final String PIECES = "PNBRQKpnbrqk";
    private static final byte[] CODES = {0x11, 0x32, (byte) 0x93, 0x54, (byte) 0xd5, (byte) 0xf6,
                                         0x09, 0x2a, (byte) 0x8b, 0x4c, (byte) 0xcd, (byte) 0xee};

    /** A Board from the placement part of a FEN record, with the side to move and spent castling bits. */
    private static Board position(String placement, int turn, int castleFlags)
    {
        Board board = new Board(null);
        // Placement lists rank 8 first, so filling starts at the rank's first square and walks
        // down. Example for "6k1/…": the 6 skips to 0x76, k lands there and the square moves to
        // 0x77, the 1 moves it to 0x78, and '/' gives (0x78 & 0x70) - 0x10 = 0x60.
        int square = 0x70;
        for (char c : placement.toCharArray())
        {
            if (c == '/') square = (square & 0x70) - 0x10;
            else if (c <= '8') square += c - '0';
            else
            {
                byte code = CODES[PIECES.indexOf(c)];
                // Board keeps the kings' squares apart from the squares themselves, so each king
                // must be recorded here. Slot 0 takes the code CODES gives 'K' and slot 1 takes
                // the code for 'k'.
                if ((code & 7) == 6) board.kingSquares[code == (byte) 0xf6 ? 0 : 1] = square;
                board.board[square++] = code;
            }
        }
        board.turn = (byte) turn;
        board.castleFlags = (byte) castleFlags;
        // The pieces were written straight into the array, so the scores are rebuilt once all of
        // them are placed.
        board.recalculateScores();
        return board;
    }

    private static long perft(Board board, int depth)
    {
        // Each payload is cloned and the list released before any move is played, so the recursion
        // works from its own copies. At depth 1 the legal moves are counted without being applied.
        PacketScheduler legal = new MoveGenerator().generateLegal(board);
        Vector moves = new Vector();
        for (MoveNode node = legal.pending.head; node != null; node = node.next) moves.addElement(node.payload.clone());
        legal.releaseAll();
        if (depth == 1) return moves.size();
        long count = 0;
        for (int i = 0; i < moves.size(); i++)
        {
            board.applyMove((byte[]) moves.elementAt(i));
            count += perft(board, depth - 1);
            board.undoMove();
        }
        return count;
    }

    @Test
    public void legalMoveCountsMatchKnownPositions()
    {
        Board start = new Board(null);
        start.setStartPosition();
        assertEquals(8902, perft(start, 3));
        assertEquals(97862, perft(position("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R", 0, 0), 3));
        assertEquals(43238, perft(position("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8", 0, 0xff), 4));
    }

    private static byte[] cpuMove(Board board)
    {
        GameClock cpu = new GameClock();
        // Searches depth 1 and then depth 2 with a ten-second budget. Only the second depth can be
        // cut short by the clock.
        cpu.configure(1, 10000, 2);
        return cpu.chooseMove(board);
    }

    @Test
    public void theCpuMatesInOneAndTakesAHangingQueen()
    {
        assertArrayEquals(new byte[] {0x00, 0x70, 0, 4}, cpuMove(position("6k1/5ppp/8/8/8/8/8/R5K1", 0, 0xff)));
        assertArrayEquals(new byte[] {0x03, 0x43, (byte) 0xcd, 4}, cpuMove(position("4k3/8/8/3q4/8/8/8/3RK3", 0, 0xff)));
    }

    @Test
    public void theCpuAnswersE4ByDevelopingAPieceOrACentrePawn()
    {
        Board board = new Board(null);
        board.setStartPosition();
        board.applyMove(new byte[] {0x14, 0x34, 0, 1});
        byte[] reply = cpuMove(board);
        int type = reply[3] & 7, file = reply[0] & 7;
        assertTrue(type == 2 || type == 3 || type == 1 && (file == 3 || file == 4));
    }

    @Test
    public void theCpuHasNoMoveWhenMatedOrStalemated() throws Exception
    {
        // Black is to move here and has no legal move, so chooseMove returns null.
        assertNull(cpuMove(position("7k/5Q2/6K1/8/8/8/8/8", 1, 0xff)));

        MainCanvas app = Emulator.freshStart();
        Emulator.option(app, Emulator.COLOR, 0);
        BoardCanvas board = Emulator.newGame(app);
        // The canvas' position is replaced and its turn started by hand, so GameClock.run hands
        // the null move to onMoveReceived. The canvas must then end the game in the player's
        // favour.
        board.position = position("R6k/6pp/8/8/8/8/8/6K1", 1, 0xff);
        board.cpu.beginTurn(board.position, board);
        Emulator.waitForCpu(board);
        assertTrue(board.gameFinished);
        assertEquals("You win", board.overlayText);
    }

    private static byte[] saved(Board board) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void theSearchLeavesTheBoardAsItFoundIt() throws Exception
    {
        Board board = position("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R", 0, 0);
        board.applyMove(new byte[] {0x14, 0x34, 0, 1});
        board.turn = 0;
        cpuMove(board); // fills the square tables, which a search then keeps as they are
        byte[] before = saved(board);
        GameClock cpu = new GameClock();
        cpu.configure(1, 10000, 3);
        assertNotNull(cpu.chooseMove(board));
        // The saved bytes must match the snapshot taken after the first search, so every apply in
        // the deeper search was undone.
        assertArrayEquals(before, saved(board));
    }

    @Test
    public void aCutOffAfterTheBestMoveReturnsEveryNodeToThePoolOnce()
    {
        Board board = new Board(null);
        board.setStartPosition();
        PacketScheduler moves = new MoveGenerator().generate(board);
        // Only the scripted first move is taken before the list is released, which is the pattern
        // of a cut-off right after the best move.
        moves.setScript(0, new byte[] {0x14, 0x34, 0, 1}, null, null);
        assertNotNull(moves.nextMove());
        moves.releaseAll();
        PacketScheduler[] lists = new PacketScheduler[100];
        for (int i = 0; i < lists.length; i++) lists[i] = new MoveGenerator().generate(board);
        int total = 0;
        for (int i = 0; i < lists.length; i++) total += lists[i].size();
        // Each of the hundred new lists must hold the start position's 20 moves. The total checks
        // that the earlier release left the pool able to supply all of them.
        assertEquals(20 * lists.length, total);
    }
}
