/*
 * Keeps a chess position in a 128-byte 0x88 array and moves it forward and back. applyMove saves
 * the state it is about to change in a reused history entry. It then updates the board, castling
 * bits, half-move clock, king squares, material and per-side position scores step by step, and
 * flips turn. undoMove pops that entry, restores the saved counters and reverses the board change
 * according to the move kind. Piece bytes carry their type in the low three bits and their side in
 * bit 0x10 or 0x08, and these index pieceValues, pieceCounts and the square tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {

    /**
     * Promotion piece codes for side 0, indexed by bits 4 to 6 of the move kind byte. Entries 0
     * and 1 are zero, so only indices 2 to 5 give a piece. For example, kind 0x51 gives index 5
     * and code 0xd5, the code setStartPosition puts on d1 with its queen label.
     */
    public static final byte whiteCodes[] = {
        0, 0, 0x32, (byte) 0x93, 0x54, (byte) 0xd5
    };
    
    /**
     * Side-1 counterpart of whiteCodes, read the same way when turn is 1.
     */
    public static final byte blackCodes[] = {
        0, 0, 0x2a, (byte) 0x8b, 0x4c, (byte) 0xcd
    };
    
    /**
     * Material value per piece type, indexed by a code's low three bits. Type 0 and type 6 (the
     * king code 0xf6 masks to 6) count zero, so removing nothing leaves material unchanged.
     */
    public static final short pieceValues[] = {0, 100, 290, 300, 500, 900, 0};
    
    /**
     * 0x88 layout: square = rank * 0x10 + file, so a1 is 0x00 and h8 is 0x77. Any index with a bit
     * of 0x88 set is off the board, and recalculateScores skips those squares.
     */
    public byte board[];
    
    /**
     * Side to move, 0 or 1. It is toggled with ^= 1 and indexes the two-element arrays, so it must
     * never hold another value.
     */
    public byte turn;
    
    /**
     * Bits set once castling rights are spent. Side 0 uses the low nibble: 0x02 when the piece on
     * e1 moves, 0x04 for a1, 0x01 for h1, and 0x08 is also set by castling. Side 1 uses the same
     * pattern in the high nibble. Only undoMove can clear bits, by restoring the saved byte.
     */
    public byte castleFlags;
    public byte epSquare;
    /**
     * Number of applied moves, which is also the index of the next free history slot. undoMove
     * does nothing while it is 0.
     */
    public int moveCount;
    /**
     * Raised by every applyMove and reset to 0 only by a plain move whose moving type is 1.
     */
    public byte halfMoveClock;
    public int plyCount;
    
    /**
     * One reusable Move per ply, created lazily by applyMove. applyMove indexes history[moveCount]
     * unchecked, so the 0x100 slots bound moveCount. Each entry keeps the move bytes plus the
     * pre-move castleFlags, halfMoveClock, both material totals and both position scores, in the
     * Move fields named after them.
     */
    public Move history[];
    
    /**
     * King square per side, updated by applyMove and undoMove when the moving type is 6, and read
     * by isKingAttacked.
     */
    public int kingSquares[] = {0x04, 0x74};
    /**
     * Sum of pieceValues per side. The start position gives each side 8*100 + 2*290 + 2*300 +
     * 2*500 + 900 = 3880.
     */
    public int material[] = new int[2];
    /**
     * Per-side sum of square-table entries. Side 0 reads whiteTables and side 1 reads
     * blackTables, both in recalculateScores and in the step-by-step updates of applyMove.
     */
    public int positionScores[] = new int[2];
    /**
     * Piece count per side and type, indexed by the low three bits. applyMove and undoMove also
     * touch index 0 when the captured code is 0, so only indices 1 to 6 track pieces.
     */
    public int pieceCounts[][] = new int[2][8];
    /**
     * Signed bonus per piece type and square, using the same 0x88 indexing as board. load and
     * GameClock.fillTables fill them, and save writes them out.
     */
    public byte whiteTables[][] = new byte[7][128];
    public byte blackTables[][] = new byte[7][128];

    /**
     * Reverses the latest applyMove. It restores the counters and scores from its history entry,
     * gives the captured type back to its owner, flips turn back to the mover, then undoes the
     * board change chosen by the kind in data[3].
     */
    public final void undoMove() {
      
      if (moveCount > 0) {
        
          Move thisMove;
          
          moveCount--;
          plyCount--;
          
          thisMove = history[moveCount];
          
          castleFlags = thisMove.castleFlags;
          halfMoveClock = thisMove.halfMoveClock;
          material[0] = thisMove.whiteMaterial;
          material[1] = thisMove.blackMaterial;
          positionScores[0] = thisMove.whitePositionScore;
          positionScores[1] = thisMove.blackPositionScore;
          // turn is still the side that did not move, the owner of the captured piece. With no
          // capture, data[2] is 0 and only index 0 changes.
          pieceCounts[turn][thisMove.data[2] & 0x07]++;
          
          // From here on turn is the side that made the move, which every branch below relies on.
          turn ^= 1;
          
          // Type 6 in the kind is the king, so its tracked square goes back to the origin.
          if ((thisMove.data[3] & 0x07) == 0x06) {
          
            kingSquares[turn] = thisMove.data[0];
            
          }
          
          // undo the move on the board
          
          if (turn == 0) {
            
              // Plain move (no bits above the type): the piece goes back to its origin and the
              // destination gets the captured code, or 0 if nothing was taken.
              if ((thisMove.data[3] & ~0x07) == 0) {
              
                  board[thisMove.data[0]] = board[thisMove.data[1]];
                  board[thisMove.data[1]] = thisMove.data[2];
                  
              } else if ((thisMove.data[3] & 0x70) != 0) {
                
                  // Promotion: the promoted type loses one count, a pawn regains one, and the pawn
                  // code 0x11 returns to the origin.
                  pieceCounts[0][board[thisMove.data[1]] & 0x07]--;
                  pieceCounts[0][0x01]++;
                  
                  board[thisMove.data[0]] = 0x11;
                  board[thisMove.data[1]] = thisMove.data[2];
                  
              } else if ((thisMove.data[3] & 0x80) != 0) {
                
                  // Castling: the king code returns to e1. A destination of 0x06 means the h1 rook
                  // had gone to f1, otherwise the a1 rook had gone to d1. Both landing squares are
                  // emptied.
                  board[0x04] = (byte) 0xf6;
                  
                  if (thisMove.data[1] == 0x06) {
                    
                      board[0x07] = 0x54;
                      board[0x06] = 0;
                      board[0x05] = 0;
                      
                  } else {
                    
                      board[0x00] = 0x54;
                      board[0x02] = 0;
                      board[0x03] = 0;
                      
                  }
                  
              } else {
                
                  // Remaining kind, en passant: the side-0 pawn returns, the side-1 pawn 0x09
                  // reappears one rank below the destination, and the destination is cleared.
                  board[thisMove.data[0]] = 0x11;
                  board[thisMove.data[1] - 0x10] = 0x09;
                  board[thisMove.data[1]] = 0;
                  
              }
              
          } else {
            
              // The same four cases mirrored for side 1: castling works on row 0x70, and in en
              // passant the captured pawn sits one rank above the destination.
              if ((thisMove.data[3] & ~0x07) == 0) {
              
                  board[thisMove.data[0]] = board[thisMove.data[1]];
                  board[thisMove.data[1]] = thisMove.data[2];
                  
              } else if ((thisMove.data[3] & 0x70) != 0) {
                
                  pieceCounts[1][board[thisMove.data[1]] & 0x07]--;
                  pieceCounts[1][0x01]++;
                  
                  board[thisMove.data[0]] = 0x09;
                  board[thisMove.data[1]] = thisMove.data[2];
                  
              } else if ((thisMove.data[3] & 0x80) != 0) {
                
                  board[0x74] = (byte) 0xee;
                  
                  if (thisMove.data[1] == 0x76) {
                    
                      board[0x77] = 0x4c;
                      board[0x76] = 0;
                      board[0x75] = 0;
                      
                  } else {
                    
                      board[0x70] = 0x4c;
                      board[0x72] = 0;
                      board[0x73] = 0;
                      
                  }
                  
              } else {
                
                  board[thisMove.data[0]] = 0x09;
                  board[thisMove.data[1] + 0x10] = 0x11;
                  board[thisMove.data[1]] = 0;
                  
              }
          }
          
      }
    }

    /**
     * Difference of position scores from the side to move's view, positive when that side's table
     * sum is larger.
     */
    public final int positionBalance() {
      if (turn == 0) {
        return (positionScores[0] - positionScores[1]);
      } else {
        return (positionScores[1] - positionScores[0]);
      }
    }

    /**
     * Tests whether side 0 (the pieces setStartPosition puts on ranks 1 and 2) attacks
     * targetIndex. isKingAttacked uses it for the king at kingSquares[1].
     */
    public final boolean isAttackedByWhite(int targetIndex) {
      
        int currentIndex;
        byte deltas[];
        int delta, direction;
        
        // A side-0 pawn captures up the board (+0x0f, +0x11), so an attacker would stand at target
        // - 0x0f or target - 0x11. Negative results also fail the 0x88 test, because bit 7 is set
        // in every int from -128 to -1.
        if (((currentIndex = targetIndex - 0x0f) & 0x88) == 0 && board[currentIndex] == 0x11) {
          return true;
        }
        
        if (((currentIndex = targetIndex - 0x11) & 0x88) == 0 && board[currentIndex] == 0x11) {
          return true;
        }
        
        // Diagonal directions, from the type-3 (bishop) entry of MoveGenerator.pieceDeltas. The
        // loop stops at the first zero delta.
        deltas = MoveGenerator.pieceDeltas[0x03];
        direction = 0; 

        while ((delta = deltas[direction++]) != 0) {
          
            // An adjacent side-0 king (0xf6) attacks along every direction, so it is caught here
            // before the ray walk.
            if (((currentIndex = targetIndex + delta) & 0x88) == 0 && board[currentIndex] == (byte) 0xf6) {
                return true;
            }
            // Walk the ray while on the board and while the square has neither 0x08 (side 1) nor
            // 0x20. Bit 0x20 is in the knight and king codes, so the king, which also carries 0x80
            // and 0x40, never counts as a distant slider. Example: target 0x44, delta 0x0f: 0x53
            // is empty, then bishop 0x93 on 0x62 returns true.
            while ((currentIndex & 0x88) == 0 && (board[currentIndex] & 0x28) == 0) {
              if (board[currentIndex] == 0) {
                currentIndex += delta;
              } else if ((board[currentIndex] & 0x80) != 0) {
                return true;
              } else {
                break;
              }
            }
        }
        
        // Orthogonal directions from the type-4 (rook) entry, walked the same way.
        deltas = MoveGenerator.pieceDeltas[0x04];
        direction = 0;               
    
        while ((delta = deltas[direction++]) != 0) {
            if (((currentIndex = targetIndex + delta) & 0x88) == 0 && board[currentIndex] == (byte) 0xf6) {
                return true;
            }
            while ((currentIndex & 0x88) == 0 && (board[currentIndex] & 0x28) == 0) {
              if (board[currentIndex] == 0) {
                currentIndex += delta;
              } else if ((board[currentIndex] & 0x40) != 0) {
                return true;
              } else {
                break;
              }
            }
        }
        
        // Knight offsets from the type-2 entry: one step each, and nothing can block them.
        deltas = MoveGenerator.pieceDeltas[0x02];
        direction = 0;
 
        while ((delta = deltas[direction++]) != 0) {
            if (((currentIndex = targetIndex + delta) & 0x88) == 0 && board[currentIndex] == 0x32) {
              return true;
            }
        }
        
        return false;
       
    }

    /**
     * pieceCode is a type from 0 to 7, not a full piece byte; the count is for the side to move.
     */
    public final int getPieceCount(int pieceCode) {
        return pieceCounts[turn][pieceCode];
    }

    /**
     * Mirror of isAttackedByWhite for side 1. It looks for codes 0x09, 0x2a and 0xee and for
     * side-1 sliders, and stops rays at side-0 pieces. isKingAttacked uses it for the king at
     * kingSquares[0].
     */
    public final boolean isAttackedByBlack(int targetIndex) {
      
        int currentIndex;
        byte deltas[];
        int delta, direction;
        
        // A side-1 pawn captures down the board, so it would stand at target + 0x0f or target +
        // 0x11.
        if (((currentIndex = targetIndex + 0x0f) & 0x88) == 0 && board[currentIndex] == 0x09) {
          return true;
        }
        
        if (((currentIndex = targetIndex + 0x11) & 0x88) == 0 && board[currentIndex] == 0x09) {
          return true;
        }
        
        deltas = MoveGenerator.pieceDeltas[0x03];
        direction = 0; 

        while ((delta = deltas[direction++]) != 0) {
          
            if (((currentIndex = targetIndex + delta) & 0x88) == 0 && board[currentIndex] == (byte) 0xee) {
                return true;
            }
            // Mask 0x30 stops at side-0 pieces (0x10) and at knight or king codes (0x20). The
            // side-1 sliders 0x8b, 0x4c and 0xcd have neither bit.
            while ((currentIndex & 0x88) == 0 && (board[currentIndex] & 0x30) == 0) {
              if (board[currentIndex] == 0) {
                currentIndex += delta;
              } else if ((board[currentIndex] & 0x80) != 0) {
                return true;
              } else {
                break;
              }
            }
        }
        
        deltas = MoveGenerator.pieceDeltas[0x04];
        direction = 0;               
    
        while ((delta = deltas[direction++]) != 0) {
            if (((currentIndex = targetIndex + delta) & 0x88) == 0 && board[currentIndex] == (byte) 0xee) {
                return true;
            }
            while ((currentIndex & 0x88) == 0 && (board[currentIndex] & 0x30) == 0) {
              if (board[currentIndex] == 0) {
                currentIndex += delta;
              } else if ((board[currentIndex] & 0x40) != 0) {
                return true;
              } else {
                break;
              }
            }
        }
        
        deltas = MoveGenerator.pieceDeltas[0x02];
        direction = 0;
 
        while ((delta = deltas[direction++]) != 0) {
            if (((currentIndex = targetIndex + delta) & 0x88) == 0 && board[currentIndex] == 0x2a) {
              return true;
            }
        }
        
        return false;
       
    }

    /**
     * Material difference from the side to move's view; it is 0 in the start position, where both
     * sides hold 3880.
     */
    public final int materialBalance() {
      if (turn == 0) {
        return (material[0] - material[1]);
      } else {
        return (material[1] - material[0]);
      }
    }

    /**
     * Allocates the board and a 256-slot history and empties the position. Pieces are placed only
     * by setStartPosition or load.
     */
    public Board (BoardCanvas ui) {
         board = new byte[128];
         history = new Move[0X100];
         clear();
    }

    /**
     * Player 0's king is checked against side-1 attackers through isAttackedByBlack, and player
     * 1's king against side-0 attackers through isAttackedByWhite.
     */
    public final boolean isKingAttacked (int player) {
         if (player == 0) {
               return isAttackedByBlack(kingSquares[0]);
         }
         return isAttackedByWhite(kingSquares[1]);
    }

    /**
     * Empties the board and zeroes the counters, totals and piece counts. kingSquares, history and
     * both square tables are left as they are, so any caller placing pieces must set kingSquares
     * itself, as setStartPosition does.
     */
    public final void clear() {
        int square;
        int colour;
        int pieceCode;

        turn = 0;
        epSquare = 0;
        moveCount = 0;
        plyCount = 0;
        castleFlags = 0;
        halfMoveClock = 0;
        material[1] = material[0] = 0;
        positionScores[1] = positionScores[0] = 0;

        square = 0;
        
        do {
            board[square] = 0;
        } while (++square < 0X80);

        colour = 0;
        
        do {
            pieceCode = 0;
            
            do {
                pieceCounts[colour][pieceCode] = 0;
            } while (++pieceCode < 8);
            
        } while (++colour < 2);
        
    }

    /**
     * Builds the initial position, side 0 on rows 0x00 and 0x10 and side 1 on rows 0x60 and 0x70,
     * then derives material, scores and counts with recalculateScores.
     */
    public final void setStartPosition () {
        
        int square;

        clear();

        board[0x00] = 0x54; // a1: Rook
        board[0x01] = 0x32; // b1: Knight
        board[0x02] = (byte) 0x93; // c1: Bishop
        board[0x03] = (byte) 0xd5; // d1: Queen
        board[0x04] = (byte) 0xf6; // e1: King
        board[0x05] = (byte) 0x93; // f1: Bishop
        board[0x06] = 0x32; // g1: Knight
        board[0x07] = 0x54; // h1: Rook

        square = 0x00;

        do {
            board[square + 0x10] = 0x11; // pawn
        } while (++square < 0x08);
        
        board[0x70] = 0x4c; // a8: Rook
        board[0x71] = 0x2a; // b8: Knight
        board[0x72] = (byte) 0x8b; // c8: Bishop
        board[0x73] = (byte) 0xcd; // d8: Queen
        board[0x74] = (byte) 0xee; // e8: King
        board[0x75] = (byte) 0x8b; // f8: Bishop
        board[0x76] = 0x2a; // g8: Knight
        board[0x77] = 0x4c; // h8: Rook
        
        square = 0x00;

        do {
            board[square + 0x60] = 0x09; // pawn
        } while (++square < 0x08);

        // clear leaves kingSquares untouched, so they are reset here before scoring.
        kingSquares[0] = 0x04;
        kingSquares[1] = 0x74;
        recalculateScores();
        
    }

    /**
     * Rebuilds material, position scores and piece counts from scratch by scanning every on-board
     * square. The result depends on whiteTables and blackTables already holding the intended
     * values.
     */
    public final void recalculateScores () {
        
        int colour;

        material[1] = material[0] = 0;
        positionScores[1] = positionScores[0] = 0;

        colour = 0;
        
        do {
            int pieceCode;

            pieceCode = 0;
            
            do {
                pieceCounts[colour][pieceCode] = 0;
            } while (++pieceCode < 8);
            
        } while (++colour < 2);

        int index = 0x00;

        do {
            // For an off-board index, adding 7 plus the loop's ++ jumps to the next row: 0x08
            // becomes 0x0f then 0x10, and 0x78 becomes 0x7f then 0x80, which ends the loop.
            if ((index & 0x88) != 0) {
                index += 0x07;
                continue;
            }
            
            // Bit 0x10 marks side 0 and bit 0x08 side 1; an empty square (0) matches neither.
            if ((board[index] & 0x10) != 0) {
            
                colour = 0;
                material[colour] += pieceValues[board[index] & 0x07];
                
                positionScores[colour] += whiteTables[board[index] & 0x07][index];
                pieceCounts[colour][board[index] & 0x07]++;
                
            } else if ((board[index] & 0x08) != 0) {
            
                colour = 1;
                material[colour] += pieceValues[board[index] & 0x07];
                
                positionScores[colour] += blackTables[board[index] & 0x07][index];
                pieceCounts[colour][board[index] & 0x07]++;
            }
        } while (++index < 0X80);
    }

    /**
     * Writes the state in a fixed order with no markers: turn, castleFlags, epSquare and
     * halfMoveClock as bytes; moveCount and plyCount as ints; 7 x 128 table bytes interleaved
     * white/black per square; three ints per side; 16 piece-count ints; then the 128 board
     * bytes, and last the moveCount history entries.
     */
    public final synchronized void save (DataOutputStream out) throws IOException {
      
         try {
           
             int index;
             
             out.writeByte(turn);
             out.writeByte(castleFlags);
             out.writeByte(epSquare);
             out.writeByte(halfMoveClock);
             out.writeInt(moveCount);
             out.writeInt(plyCount);
             
             for (index = 0; index <= 6; index++) {
               
                 int square;

                 for (square = 0; square <= 127; square++) {
                     out.writeByte(whiteTables[index][square]);
                     out.writeByte(blackTables[index][square]);
                 }
             }
             for (index = 0; index <= 1; index++) {
                 out.writeInt(kingSquares[index]);
                 out.writeInt(material[index]);
                 out.writeInt(positionScores[index]);
             }
             
             for (index = 0; index <= 1; index++) {
               
                 for (int pieceCode = 0; pieceCode <= 7; pieceCode++) {
                     out.writeInt(pieceCounts[index][pieceCode]);
                 }
             }
             
             for (index = 0; index <= 127; index++) {
               
                 out.writeByte(board[index]);
                 
             }
             
             // the played moves with their undo state, which undoMove and move generation read
             for (index = 0; index < moveCount; index++) {
                 out.write(history[index].data);
                 out.writeByte(history[index].halfMoveClock);
                 out.writeByte(history[index].castleFlags);
                 out.writeInt(history[index].whiteMaterial);
                 out.writeInt(history[index].blackMaterial);
                 out.writeInt(history[index].whitePositionScore);
                 out.writeInt(history[index].blackPositionScore);
             }
         }
         
         catch (IOException e) {
       
            // A write failure goes on to the caller, which then keeps no half-written save.
            System.out.println("Inside storeBoardToStream");
            throw e;
         }
    }

    /**
     * Reads back exactly the layout save writes, field by field in the same order, so any change
     * to one method must be made in the other.
     */
    public final synchronized void load (DataInputStream in) throws IOException {
       
         int index;
         
         turn = in.readByte();
         castleFlags = in.readByte();
         epSquare = in.readByte();
         halfMoveClock = in.readByte();
         moveCount = in.readInt();
         plyCount = in.readInt();
         
         for (index = 0; index <= 6; index++) {
           
             int square;
             
             for (square = 0; square <= 127; square++) {
                 whiteTables[index][square] = in.readByte();
                 blackTables[index][square] = in.readByte();
             }
         }
         
         for (index = 0; index <= 1; index++) {
             kingSquares[index] = in.readInt();
             material[index] = in.readInt();
             positionScores[index] = in.readInt();
         }
         
         for (index = 0; index <= 1; index++) {
           
             for (int pieceCode = 0; pieceCode <= 7; pieceCode++) {
                 pieceCounts[index][pieceCode] = in.readInt();
             }
         }
         
         for (index = 0; index <= 127; index++) {
           
             board[index] = in.readByte();
             
         }
         
         for (index = 0; index < moveCount; index++) {
             if (history[index] == null) history[index] = new Move();
             in.readFully(history[index].data);
             history[index].halfMoveClock = in.readByte();
             history[index].castleFlags = in.readByte();
             history[index].whiteMaterial = in.readInt();
             history[index].blackMaterial = in.readInt();
             history[index].whitePositionScore = in.readInt();
             history[index].blackPositionScore = in.readInt();
         }
       
    }

    /**
     * Plays move = {from, to, captured code, kind}. The low three bits of kind give the moving
     * type, bits 4 to 6 a promotion index, and 0x80 marks castling; with only 0x08 above the type
     * bits, the en passant branch runs. It saves undo state first, updates the board and scores,
     * records a king move, flips turn, and finally charges the capture to the opponent.
     */
    public final void applyMove (byte move[]) {

          // Entries are created once and then reused, so every field undoMove reads must be
          // overwritten here.
          if (history[moveCount] == null) {
            history[moveCount] = new Move();
          }
          
          history[moveCount].data[0] = move[0];
          history[moveCount].data[1] = move[1]; 
          history[moveCount].data[3] = move[3];
          
          // the piece that is taken, if any
          history[moveCount].data[2] = move[2];
          
          // Saved before anything changes so undoMove can restore the values as they were.
          history[moveCount].castleFlags = castleFlags;
          history[moveCount].halfMoveClock = halfMoveClock;

          history[moveCount].whiteMaterial = material[0];
          history[moveCount].blackMaterial = material[1];
          history[moveCount].whitePositionScore = positionScores[0];
          history[moveCount].blackPositionScore = positionScores[1];

          moveCount++;
          plyCount++;

          halfMoveClock++;

          // Plain move: the piece moves and whatever stood on the destination is overwritten.
          if ((move[3] & ~0x07) == 0) {
          
               board[move[1]] = board[move[0]];
               board[move[0]] = 0;
               
               if ((move[3] & 0x07) == 0x01) {
               
                 halfMoveClock = 0;
                 
               }
               
               if (turn == 0) {
                 
                   // A move from e1, a1 or h1 spends the matching right, whatever piece it is.
                   if (move[0] == 0x04) {
                   
                     castleFlags |= 0x02;
                     
                   } else if (move[0] == 0x00) {
                   
                     castleFlags |= 0x04;
                     
                   } else if (move[0] == 0x07) {
                   
                     castleFlags |= 0x01;
                     
                   }
                   
                   // board[move[1]] already holds the moved piece, so its type picks the table.
                   // For example, a type-2 piece going from 0x01 to 0x22 changes the score by
                   // whiteTables[2][0x22] - whiteTables[2][0x01].
                   positionScores[0] -= whiteTables[board[move[1]] & 0x07][move[0]];
                   positionScores[0] += whiteTables[board[move[1]] & 0x07][move[1]];
                   
                   if (move[2] != 0) {
                   
                      // The captured piece's entry is taken off the opponent's score, using the
                      // opponent's table.
                      positionScores[1] -= blackTables[move[2] & 0x07][move[1]];
                      
                   } 
                   
               } else {
                 
                   if (move[0] == 0x74) {
                     
                      castleFlags |= 0x20;
                      
                   } else if (move[0] == 0x70) {
                     
                      castleFlags |= 0x40;
                      
                   } else if (move[0] == 0x77) {
                     
                      castleFlags |= 0x10;
                      
                   }
                   
                   positionScores[1] -= blackTables[board[move[1]] & 0x07][move[0]];
                   positionScores[1] += blackTables[board[move[1]] & 0x07][move[1]];
                   
                   if (move[2] != 0) {
                     
                       positionScores[0] -= whiteTables[move[2] & 0x07][move[1]];
                       
                   } 
                   
               }
               
          } else if ((move[3] & 0x70) != 0) {
              
              if (turn == 0) {
                
                 // Promotion: the new code comes from whiteCodes by bits 4 to 6 of kind; the
                 // pawn's entry at the origin is removed and the new piece's entry at the
                 // destination added.
                 board[move[1]] = whiteCodes[(move[3]) >> 4];
                 positionScores[0] -= whiteTables[0x01][move[0]];
                 positionScores[0] += whiteTables[board[move[1]] & 0x07][move[1]];
                 
                 if (move[2] != 0) {
                   
                   positionScores[1] -= blackTables[move[2] & 0x07][move[1]];
                   
                 } 
                 
              } else {
                
                board[move[1]] = blackCodes[(move[3]) >> 4];
                positionScores[1] -= blackTables[0x01][move[0]];
                positionScores[1] += blackTables[board[move[1]] & 0x07][move[1]];
                
                if (move[2] != 0) {
                  
                  positionScores[0] -= whiteTables[move[2] & 0x07][move[1]];
                  
                } 
                
              }
              
              // Material trades one pawn for the new type. Kind 0x51 gives 0xd5, type 5: -100 +
              // 900 = +800. One count also moves from type 1 to the new type.
              board[move[0]] = 0;              
              material[turn] -= pieceValues[0x01];
              material[turn] += pieceValues[board[move[1]] & 0x07];
              pieceCounts[turn][board[move[1]] & 0x07]++;
              pieceCounts[turn][0x01]--;
              
          } else if ((move[3] & 0x80) != 0) {
              
              // Castling: the king goes where the move says, and the rook is placed on fixed
              // squares depending on whether the destination is 0x06 or 0x76, or the other wing.
              board[move[1]] = board[move[0]];
              board[move[0]] = 0;
              
              if (turn == 0) {
                  
                  // Side 0's king entry is always taken from e1 (0x04); side 1 uses move[0].
                  positionScores[0] -= whiteTables[0x06][0x04];
                  positionScores[0] += whiteTables[0x06][move[1]];
                  
                  if (move[1] == 0x06) {
                      board[0x05] = 0x54;
                      board[0x07] = 0;
                      // Sets 0x08 plus the king bit 0x02 and the h1 bit 0x01; the other wing sets
                      // 0x0e, which is 0x08, 0x04 and 0x02.
                      castleFlags |= 0x0b;
                      
                      positionScores[0] -= whiteTables[0x04][0x07];
                      positionScores[0] += whiteTables[0x04][0x05];

                  } else {
                      
                      board[0x03] = 0x54;
                      board[0x00] = 0;
                      castleFlags |= 0x0e;
                      
                      positionScores[0] -= whiteTables[0x04][0x00];
                      positionScores[0] += whiteTables[0x04][0x03];

                  }
              } else {
                  positionScores[1] -= blackTables[0x06][move[0]];
                  positionScores[1] += blackTables[0x06][move[1]];
                  
                  if (move[1] == 0x76) {
                      board[0x75] = 0x4c;
                      board[0x77] = 0;
                      castleFlags |= 0xb0;
                      
                      positionScores[1] -= blackTables[0x04][0x77];
                      positionScores[1] += blackTables[0x04][0x75];

                  } else {
                      board[0x73] = 0x4c;
                      board[0x70] = 0;
                      castleFlags |= 0xe0;

                      positionScores[1] -= blackTables[0x04][0x70];
                      positionScores[1] += blackTables[0x04][0x73];

                  }
              }
          } else {
              
              // En passant: the captured pawn stands one rank behind the destination from the
              // mover's view, so that square is cleared and its entry removed from the opponent's
              // score. move[2] must still hold the pawn code so the material step below and
              // undoMove count the capture.
              board[move[1]] = board[move[0]];
              board[move[0]] = 0;
              
              if (turn == 0) {
                  board[move[1] - 0x10] = 0;
                  positionScores[0] -= whiteTables[0x01][move[0]];
                  positionScores[0] += whiteTables[0x01][move[1]];                 
                  
                  positionScores[1] -= blackTables[0x01][move[1] - 0x10]; 
              } else {
                  board[move[1] + 0x10] = 0;
                  positionScores[1] -= blackTables[0x01][move[0]];
                  positionScores[1] += blackTables[0x01][move[1]];
                  
                  positionScores[0] -= whiteTables[0x01][move[1] + 0x10]; 
                  
              }
              
          }
          
          // Type 6 is the king code's type, so the tracked square follows the king.
          if ((move[3] & 0x07) == 0x06) {
            kingSquares[turn] = move[1];
          }

          // Flip first so turn indexes the opponent, who loses the captured type. With no capture,
          // move[2] is 0 and pieceValues[0] subtracts nothing.
          turn ^= 1;
          
          material[turn] -= pieceValues[move[2] & 0x07];
          pieceCounts[turn][move[2] & 0x07]--;
    }
}
