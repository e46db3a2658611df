/*
 * The CPU player. beginTurn searches the canvas' own Board on a thread of its own and hands the
 * chosen move to BoardCanvas.onMoveReceived. The search deepens from minDepth to maxDepth plies
 * with alpha-beta; a depth past the first is given up once timeBudget milliseconds have passed,
 * and the best move of the last finished depth is played. Moves come from MoveGenerator and are
 * taken in the order of PacketScheduler's scripts: the previous depth's best move first at the
 * root, then the two killer moves kept for the ply in killerMoves, recaptures and the rest. A
 * quiescence search over captures settles each leaf, scored by material and square tables from
 * the side to move's view; chooseMove fills the Board's square tables first. Every move applied
 * is undone, so the Board is left as it was found.
 */
package unnamed;

public final class GameClock implements Runnable
{
    private static final int MATE = 30000, INFINITY = 32000;

    /** The search's thread while the CPU thinks; null again once it has moved. */
    public volatile Thread searchThread;
    /** True once killerMoves holds moves, which the search then tries early. */
    public boolean killersStored;
    /** Two 4-byte killer moves, {from, to, captured, kind}, for each of the first ten plies. */
    public byte[] killerMoves = new byte[10 * 8];

    private final MoveGenerator generator = new MoveGenerator();
    private Board board;
    private BoardCanvas canvas;
    private volatile boolean searching;
    private boolean aborted;
    private int minDepth = 1, timeBudget = 10000, maxDepth = 2, depthLimit;
    private long deadline;
    private byte[] rootBest;

    public final boolean configure(int minDepth, int timeBudget, int maxDepth)
    {
        this.minDepth = minDepth;
        this.timeBudget = timeBudget;
        this.maxDepth = maxDepth;
        return true;
    }

    /** Forgets a turn in progress; the killer moves stay, as a loaded game restores them first. */
    public final void reset()
    {
        searching = false;
        searchThread = null;
    }

    public final void clearKillers()
    {
        for (int i = 0; i < killerMoves.length; i++) killerMoves[i] = 0;
        killersStored = false;
    }

    public final boolean isThinking()
    {
        return searching;
    }

    public static final boolean isNullMove(byte[] move)
    {
        return move[0] == 0 && move[1] == 0;
    }

    public final void beginTurn(Board board, BoardCanvas canvas)
    {
        this.board = board;
        this.canvas = canvas;
        searching = true;
        (searchThread = new Thread(this)).start();
    }

    public final void run()
    {
        byte[] move = chooseMove(board);
        searching = false;
        canvas.onMoveReceived(new byte[][] { move == null ? new byte[4] : move }, 1, true, move == null, true);
        searchThread = null;
    }

    /** The move to play in board's position, or null when the side to move has no legal move. */
    final byte[] chooseMove(Board board)
    {
        this.board = board;
        fillTables(board);
        byte[] best = null;
        deadline = System.currentTimeMillis() + timeBudget;
        for (depthLimit = minDepth; depthLimit <= maxDepth; depthLimit++)
        {
            aborted = false;
            rootBest = null;
            alphaBeta(depthLimit, -INFINITY, INFINITY, 0, best);
            if (aborted) break;
            if ((best = rootBest) == null) break;
        }
        return best;
    }

    // Square tables from side 0's view, and side 1's mirrored rank for rank: pawns gain as they
    // advance and toward the centre files, knights and bishops toward the centre, the queen and
    // rooks a little, and the king stays on its back rank, best beside a corner.
    private static void fillTables(Board board)
    {
        for (int square = 0; square < 0x80; square++)
        {
            if ((square & 0x88) != 0) continue;
            int rank = square >> 4, file = Math.min(square & 7, 7 - (square & 7)), centre = file + Math.min(rank, 7 - rank);
            int[] values = {0, rank * (2 + 2 * file), 4 * centre - 10, 2 * centre, file, centre, 2 * (3 - file) - 10 * rank};
            for (int type = 1; type < values.length; type++)
            {
                board.whiteTables[type][square] = (byte) values[type];
                board.blackTables[type][square ^ 0x70] = (byte) values[type];
            }
        }
        board.recalculateScores();
    }

    private boolean spent()
    {
        return aborted = aborted || (depthLimit > minDepth && System.currentTimeMillis() > deadline);
    }

    private int alphaBeta(int depth, int alpha, int beta, int ply, byte[] first)
    {
        if (depth == 0) return quiesce(alpha, beta);
        if (spent()) return 0;
        PacketScheduler moves = generator.generate(board);
        boolean killers = killersStored && ply < 10;
        moves.setScript(0, first, killers ? copy(killerMoves, ply * 8) : null, killers ? copy(killerMoves, ply * 8 + 4) : null);
        int legal = 0;
        for (MoveNode node; (node = moves.nextMove()) != null; )
        {
            if (!applyLegal(node.payload)) continue;
            legal++;
            int score = -alphaBeta(depth - 1, -beta, -alpha, ply + 1, null);
            board.undoMove();
            if (aborted) break;
            if (score > alpha)
            {
                alpha = score;
                if (ply == 0) rootBest = copy(node.payload, 0);
                if (score >= beta)
                {
                    storeKiller(ply, node.payload);
                    break;
                }
            }
        }
        moves.releaseAll();
        if (legal == 0 && !aborted) return board.isKingAttacked(board.turn) ? ply - MATE : 0;
        return alpha;
    }

    private int quiesce(int alpha, int beta)
    {
        if (spent()) return 0;
        int standPat = board.materialBalance() + board.positionBalance();
        if (standPat >= beta) return beta;
        if (standPat > alpha) alpha = standPat;
        PacketScheduler moves = generator.generate(board);
        moves.setScript(1, null, null, null);
        for (MoveNode node; (node = moves.nextMove()) != null; )
        {
            if (!applyLegal(node.payload)) continue;
            int score = -quiesce(-beta, -alpha);
            board.undoMove();
            if (aborted) break;
            if (score > alpha)
            {
                alpha = score;
                if (score >= beta) break;
            }
        }
        moves.releaseAll();
        return alpha;
    }

    // Plays a pseudo-legal move, or takes it back at once when it leaves the mover's king attacked.
    private boolean applyLegal(byte[] move)
    {
        board.applyMove(move);
        if (!board.isKingAttacked(board.turn ^ 1)) return true;
        board.undoMove();
        return false;
    }

    // A quiet move that cut the search off becomes the ply's first killer, the old first its second.
    private void storeKiller(int ply, byte[] move)
    {
        int at = ply * 8;
        if (ply >= 10 || move[2] != 0 || (killerMoves[at] == move[0] && killerMoves[at + 1] == move[1])) return;
        System.arraycopy(killerMoves, at, killerMoves, at + 4, 4);
        System.arraycopy(move, 0, killerMoves, at, 4);
        killersStored = true;
    }

    private static byte[] copy(byte[] moves, int at)
    {
        byte[] move = new byte[4];
        System.arraycopy(moves, at, move, 0, 4);
        return move;
    }
}
