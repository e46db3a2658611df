/*
 * Generates moves on a 0x88 board, where a square is rank*16 + file and any index with a 0x88 bit
 * set lies off the board. generate stores the board in a field and picks the side from board.turn;
 * generateLegal runs generate and then passes the list to filterPending with the same board. Each
 * side's pass queues castles, then en passant, then each piece of that side into a new
 * PacketScheduler. Bit 0x10 marks white pieces, bit 0x08 black, and the low three bits give the
 * type. Because square, target and board are fields, one instance handles one generation at a
 * time.
 */
package unnamed;

public final class MoveGenerator
{
    private int square, target;
    private Board board;

    /**
     * Each list ends at its first 0, so the four-entry lists are padded with zeros and the ninth
     * slot always stops the loop.
     */
    public static byte[] knightDeltas    = new byte[] { -18, -33, -31, -14,  18,  33,  31,  14, 0 };
    public static byte[] diagonalDeltas  = new byte[] { -17, -15,  17,  15,   0,   0,   0,   0, 0 };
    public static byte[] orthogonalDeltas= new byte[] {  -1, -16,   1,  16,   0,   0,   0,   0, 0 };
    public static byte[] queenDeltas     = new byte[] { -17, -15,  17,  15,  -1, -16,   1,  16, 0 };
    /**
     * Indexed by the low three bits of a piece code; rows 0, 1 and 7 stay all zeros, so those
     * codes make no delta moves and pawns are handled on their own.
     */
    public static byte[][] pieceDeltas   = new byte[8][9];

    static {
        pieceDeltas[0][0] = pieceDeltas[1][0] = 0; // no moves
        pieceDeltas[2] = knightDeltas;
        pieceDeltas[3] = diagonalDeltas;
        pieceDeltas[4] = orthogonalDeltas;
        pieceDeltas[5] = queenDeltas;
        pieceDeltas[6] = queenDeltas;
    }

    private final PacketScheduler generateWhiteMoves()
    {
        PacketScheduler moves = new PacketScheduler();

	if (board.moveCount > 0) moves.lastMove = board.history[board.moveCount - 1].data;

	/////////////////////////////////////////////////////////////////////////////
	//Castles/////////////////////////////////////////////////////////////////////

	if ((board.castleFlags&2) == 0 && !board.isAttackedByBlack(4))
	{
	    // Castling needs flag value 2 clear and the king square unattacked; the short side also
	    // needs value 1 clear, a 0x54 rook on 7, and squares 5 and 6 empty and unattacked.
	    if ((board.castleFlags&3) == 0 && board.board[7] == 0x54 && board.board[5] == 0 && board.board[6] == 0 && !board.isAttackedByBlack(5) && !board.isAttackedByBlack(6)) moves.enqueueZeroFlag(4, 6, -122);
	    // The long side checks flag value 4 and needs squares 1 to 3 empty, but tests only 2 and 3
	    // for attacks, since the king never crosses square 1.
	    if ((board.castleFlags&6) == 0 && board.board[0] == 0x54 && board.board[1] == 0 && board.board[2] == 0 && board.board[3] == 0 && !board.isAttackedByBlack(2) && !board.isAttackedByBlack(3)) moves.enqueueZeroFlag(4, 2, -122);
	}

	///////////////////////////////////////////////////////////////////////////////
	//En Passant///////////////////////////////////////////////////////////////////

	if (board.moveCount > 0 && board.board[target = board.history[board.moveCount - 1].data[1]&0x77] == 0x09 && board.history[board.moveCount - 1].data[0] - target == 32)
	{
	    // Applies when the last move put a black pawn on its target by dropping 32, two ranks:
	    // after 0x64 to 0x44, a white pawn on 0x43 or 0x45 captures onto 0x54. The &0x77 keeps
	    // only square bits, and the &0x88 tests stop the side checks at the board edges.
	    if (((target + 1)&0x88) == 0 && board.board[target + 1] == 0x11) moves.enqueue(target + 1, target + 16, 0x09, (byte)0x09);
	    if (((target - 1)&0x88) == 0 && board.board[target - 1] == 0x11) moves.enqueue(target - 1, target + 16, 0x09, (byte)0x09);
	}

	//////////////////////////////////////////////////////////////////////////////
	//Piece Moves/////////////////////////////////////////////////////////////////

	for (square = 0; square < 128; square++)
	{
	    // An off-board index such as 8 jumps to 15, and the loop's ++ lands on 16, the next rank's
	    // first square.
	    if ((square&0x88) != 0) square += 7;
	    else if ((board.board[square]&0x10) != 0)
	    {
		if (board.board[square] == 0x11) // PAWN
		{
		    // Normal + Double Moves
		    if (board.board[target = square + 0x10] == 0)
		    {
			// A push onto rank 7 is queued once for each promotion code.
			if ((target&0x70) == 0x70) // Check promotions
			{
			    moves.enqueueZeroFlag(square, target, 0x21);
			    moves.enqueueZeroFlag(square, target, 0x31);
			    moves.enqueueZeroFlag(square, target, 0x41);
			    moves.enqueueZeroFlag(square, target, 0x51);
			}
			else
			{
			    moves.enqueueZeroFlag(square, target, 0x01); // One
			    // Only a pawn whose single push lands on rank 2 may double, and target then holds
			    // the second square, so the captures below recompute it.
			    if ((target&0x70) == 0x20 && board.board[target += 0x10] == 0) moves.enqueueZeroFlag(square, target, 0x01); // Double
			}
		    }

		    // Captures
		    if (((target = square + 0x0F)&0x88) == 0 && (board.board[target]&0x08) != 0)
		    {
			// Diagonal steps +0x0F and +0x11 capture only onto squares with the black bit 0x08
			// set.
			byte capturePiece = board.board[target];
			if ((target&0x70) == 0x70) // Check promotions
			{
			    moves.enqueue(square, target, 0x21, capturePiece);
			    moves.enqueue(square, target, 0x31, capturePiece);
			    moves.enqueue(square, target, 0x41, capturePiece);
			    moves.enqueue(square, target, 0x51, capturePiece);
			}
			else moves.enqueue(square, target, 0x01, capturePiece);
		    }
		    if (((target = square + 0x11)&0x88) == 0 && (board.board[target]&0x08) != 0)
		    {
			byte capturePiece = board.board[target];
			if ((target&0x70) == 0x70) // Check promotions
			{
			    moves.enqueue(square, target, 0x21, capturePiece);
			    moves.enqueue(square, target, 0x31, capturePiece);
			    moves.enqueue(square, target, 0x41, capturePiece);
			    moves.enqueue(square, target, 0x51, capturePiece);
			}
			else moves.enqueue(square, target, 0x01, capturePiece);
		    }
		}
		else
		{
		    byte[] deltas;
		    deltas = pieceDeltas[board.board[square]&7];

		    int idx = 0;
		    // Codes with bit 0x20 take one step per delta; the rest slide.
		    if ((board.board[square]&0x20) != 0)
		    {
			while (deltas[idx] != 0)
			{
			    target = (square + deltas[idx]);
			    // A step is queued unless it leaves the board or meets a piece of its own colour;
			    // an occupied target is queued with the captured code.
			    if ((target&0x88) == 0 && (board.board[target]&0x10) == 0)
			    {
				if (board.board[target] != 0) moves.enqueue(square, target, board.board[square]&7, board.board[target]);
                else moves.enqueueZeroFlag(square, target, board.board[square]&7);
			    }
			    idx++;
			}
		    }
		    else while (deltas[idx] != 0)
		    {
			target = (square + deltas[idx]);
			// Slides until the edge or an own piece; meeting any other piece queues the capture
			// and ends that ray.
			while ((target&0x88) == 0 && (board.board[target]&0x10) == 0)
			{
			    if (board.board[target] != 0)
			    {
				moves.enqueue(square, target, board.board[square]&7, board.board[target]);
				break;
			    }
			    else
			    {
                    moves.enqueueZeroFlag(square, target, board.board[square]&7);
				target += deltas[idx];
			    }
			}
			idx++;
		    }
		}
	    }
	}

        return moves;
    }

    private final PacketScheduler generateBlackMoves()
    {
        PacketScheduler moves = new PacketScheduler();

	if (board.moveCount > 0) moves.lastMove = board.history[board.moveCount - 1].data;

	/////////////////////////////////////////////////////////////////////////////
	//Castles/////////////////////////////////////////////////////////////////////

	if ((board.castleFlags&0x20) == 0 && !board.isAttackedByWhite(0x74))
	{
	    // Black mirrors white on rank 7: king on 0x74, rook code 0x4C on 0x77 or 0x70, and flag
	    // values 0x20, 0x10 and 0x40.
	    if ((board.castleFlags&0x30) == 0 && board.board[0x77] == 0x4C && board.board[0x75] == 0 && board.board[0x76] == 0 && !board.isAttackedByWhite(0x75) && !board.isAttackedByWhite(0x76)) moves.enqueueZeroFlag(0x74, 0x76, -122);
	    if ((board.castleFlags&0x60) == 0 && board.board[0x70] == 0x4C && board.board[0x71] == 0 && board.board[0x72] == 0 && board.board[0x73] == 0 && !board.isAttackedByWhite(0x72) && !board.isAttackedByWhite(0x73)) moves.enqueueZeroFlag(0x74, 0x72, -122);
	}

	///////////////////////////////////////////////////////////////////////////////
	//En Passant///////////////////////////////////////////////////////////////////

	if (board.moveCount > 0 && board.board[target = board.history[board.moveCount - 1].data[1]&0x77] == 0x11 && target - board.history[board.moveCount - 1].data[0] == 32)
	{
	    // Mirror of white's case: a white pawn that rose 32 from 0x14 to 0x34 is taken by a black
	    // pawn beside it, landing on 0x24.
	    if (((target + 1)&0x88) == 0 && board.board[target + 1] == 0x09) moves.enqueue(target + 1, target - 16, 0x09, (byte)0x11);
	    if (((target - 1)&0x88) == 0 && board.board[target - 1] == 0x09) moves.enqueue(target - 1, target - 16, 0x09, (byte)0x11);
	}

	//////////////////////////////////////////////////////////////////////////////
	//Piece Moves/////////////////////////////////////////////////////////////////

	for (square = 0; square < 128; square++)
	{
	    if ((square&0x88) != 0) square += 7;
	    else if ((board.board[square]&0x8) != 0)
	    {
		if (board.board[square] == 0x09) // PAWN
		{
		    // Normal + Double Moves
		    if (board.board[target = square - 0x10] == 0)
		    {
			// Black pawns move down 0x10 and promote on rank 0.
			if ((target&0x70) == 0x0) // Check promotions
			{
			    moves.enqueueZeroFlag(square, target, 0x21);
			    moves.enqueueZeroFlag(square, target, 0x31);
			    moves.enqueueZeroFlag(square, target, 0x41);
			    moves.enqueueZeroFlag(square, target, 0x51);
			}
			else
			{
			    moves.enqueueZeroFlag(square, target, 0x01); // One
			    // A single push landing on rank 5 means the pawn started on rank 6, so it may
			    // double.
			    if ((target&0x70) == 0x50 && board.board[target -= 0x10] == 0) moves.enqueueZeroFlag(square, target, 0x01); // Double
			}
		    }

		    // Captures
		    if (((target = square - 0x0F)&0x88) == 0 && (board.board[target]&0x10) != 0)
		    {
			// Captures step -0x0F and -0x11 onto squares with the white bit 0x10.
			byte capturePiece = board.board[target];
			if ((target&0x70) == 0) // Check promotions
			{
			    moves.enqueue(square, target, 0x21, capturePiece);
			    moves.enqueue(square, target, 0x31, capturePiece);
			    moves.enqueue(square, target, 0x41, capturePiece);
			    moves.enqueue(square, target, 0x51, capturePiece);
			}
			else moves.enqueue(square, target, 0x01, capturePiece);
		    }
		    if (((target = square - 0x11)&0x88) == 0 && (board.board[target]&0x10) != 0)
		    {
			byte capturePiece = board.board[target];
			if ((target&0x70) == 0) // Check promotions
			{
			    moves.enqueue(square, target, 0x21, capturePiece);
			    moves.enqueue(square, target, 0x31, capturePiece);
			    moves.enqueue(square, target, 0x41, capturePiece);
			    moves.enqueue(square, target, 0x51, capturePiece);
			}
			else moves.enqueue(square, target, 0x01, capturePiece);
		    }
		}
		else
		{
		    byte[] deltas;
		    deltas = pieceDeltas[board.board[square]&7];
		    int idx = 0;
		    if ((board.board[square]&0x20) != 0)
		    {
			while (deltas[idx] != 0)
			{
			    target = (square + deltas[idx]);
			    if ((target&0x88) == 0 && (board.board[target]&0x8) == 0)
			    {
				if (board.board[target] != 0) moves.enqueue(square, target, board.board[square]&7, board.board[target]);
                else moves.enqueueZeroFlag(square, target, board.board[square]&7);
			    }
			    idx++;
			}
		    }
		    else while (deltas[idx] != 0)
		    {
			target = (square + deltas[idx]);
			while ((target&0x88) == 0 && (board.board[target]&0x8) == 0)
			{
			    if (board.board[target] != 0)
			    {
				moves.enqueue(square, target, board.board[square]&7, board.board[target]);
				break;
			    }
			    else
			    {
                    moves.enqueueZeroFlag(square, target, board.board[square]&7);
				target += deltas[idx];
			    }
			}
			idx++;
		    }
		}
	    }
	}

        return moves;
    }

    public final PacketScheduler generateLegal(Board board)
    {
        PacketScheduler moves;
        (moves = generate(board)).filterPending(board);
        return moves;
    }

    public final PacketScheduler generate(Board board)
    {
        square = 0;
        this.board = board;
        // Turn 0 selects white; any other value selects black.
        return (board.turn == 0) ? generateWhiteMoves() : generateBlackMoves();
    }
}
