package unnamed;

public final class Move
{
    public byte[] data;
    public byte kind, flags;
    public int fromIndex, toIndex, score;
    public int ply;
    public Move() { data = new byte[4];  }
}
