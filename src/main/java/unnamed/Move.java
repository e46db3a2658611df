/*
 * Holds a move's four data bytes plus clock, castling flags and score fields.
 */
package unnamed;

public final class Move
{
    public byte[] data;
    public byte halfMoveClock, castleFlags;
    public int whiteMaterial, blackMaterial, whitePositionScore;
    public int blackPositionScore;
    public Move() { data = new byte[4];  }
}
