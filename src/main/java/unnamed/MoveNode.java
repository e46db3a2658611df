/*
 * Doubly linked list node carrying a four-byte move payload and a value.
 */
package unnamed;

public final class MoveNode
{
    public MoveNode next, previous;
    public byte[] payload = new byte[4];
    public int value;
}
