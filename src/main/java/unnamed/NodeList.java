/*
 * Doubly linked list of MoveNode tracked by head and tail; every operation relinks the nodes it is
 * given without copying them.
 */
package unnamed;

public final class NodeList
{
    public MoveNode head = null, tail = null;

    public final void append(MoveNode newNode)
    {
        newNode.next = null;
	newNode.previous = tail;
	if (head == null) head = tail = newNode;
	else tail = tail.next = newNode;
    }

    /**
     * Moves the other list's nodes onto this list's end and clears the other list's head, so the
     * other list reads as empty from its head.
     */
    public final void concat(NodeList otherList)
    {
	if (otherList.head == null) return;
	if (head == null) head = otherList.head;
	else
	{
	    tail.next = otherList.head;
	    otherList.head.previous = tail;
	    tail = otherList.tail;
	}
	tail = otherList.tail;
	otherList.head = null;
    }

    public final void prepend(MoveNode newNode)
    {
        newNode.previous = null;
	if ((newNode.next = head) == null) head = tail = newNode;
	else head = head.previous = newNode;
    }

    public final MoveNode removeFirst()
    {
	// Returns null on an empty list.
	if (head == null) return null;
        MoveNode poppedNode = head;
	if ((head = poppedNode.next) != null) head.previous = null;
	else tail = null;
        return poppedNode;
    }

    public final void remove(MoveNode node)
    {
	// The node must be in this list; its own next and previous links are left as they were.
	if (node.previous != null) node.previous.next = node.next;
	else head = node.next;
	if (node.next != null) node.next.previous = node.previous;
	else tail = node.previous;
    }
}
