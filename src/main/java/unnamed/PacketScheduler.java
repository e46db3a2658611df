/*
 * Hands out move records one at a time, in an order set by a small byte script. Records come from
 * a static pool that every instance shares, and each record sits in one of three lists: queued
 * (filled by enqueue), pending (filled by enqueueZeroFlag or by merging queued into it) or retired
 * (records nextMove has returned). setScript must run before nextMove, because it picks the
 * script, stores the filter keys and resets the position. filterPending and moveToFront prune or
 * reorder pending, and releaseAll hands all three lists back to the pool.
 */
package unnamed;

public final class PacketScheduler {
    /**
     * Shared by all instances. The static block fills it with 500 nodes, and releaseAll and
     * filterPending return nodes to it.
     */
    private static NodeList pool = new NodeList();
    public NodeList pending = new NodeList();
    private NodeList queued = new NodeList();
    private NodeList retired = new NodeList();
    /**
     * Holds the result of the latest filterPending or moveToFront call.
     */
    private int matchCount = 0;
    /**
     * Only enqueue increments it, and no shown code resets it.
     */
    public int enqueuedCount = 0;
    /**
     * Each script ends with 0. scriptShort and scriptLong stop after opcode 6 drains queued, so
     * records left in pending are never handed out by them. scriptPlain and scriptFull end with
     * opcode 7, which drains both lists.
     */
    private static final byte[] scriptPlain = new byte[]{1, 3, 5, 4, 2, 11, 12, 7, 0};
    private static final byte[] scriptShort = new byte[]{8, 2, 10, 9, 11, 6, 0};
    private static final byte[] scriptFull = new byte[]{8, 2, 10, 9, 11, 6, 12, 7, 0};
    private static final byte[] scriptLong = new byte[]{8, 2, 10, 9, 11, 6, 14, 0};
    public int scriptPos;
    public byte[] script;
    private byte[] primaryFilter;
    private byte[] secondaryFilter;
    private byte[] tertiaryFilter;
    /**
     * Only index 1 is read, by opcode 2.
     */
    public byte[] lastMove = null;

    // Pre-fill the shared node pool.
    static {
        int count = 0;
        do {
            MoveNode node = new MoveNode();
            pool.append(node);
        } while (++count < 500);
    }

    /**
     * Reuses a pooled node when one is left and allocates a new one otherwise. Both enqueue
     * methods overwrite its payload and value.
     */
    private static final MoveNode obtainNode() {
        MoveNode node;
        if ((node = pool.removeFirst()) == null) {
            node = new MoveNode();
        }
        return node;
    }

    /**
     * The payload layout is [from, to, captured, kind], with kind at index 3 and captured at index
     * 2.
     */
    public final void enqueue(int from, int to, int kind, byte captured) {
        MoveNode node;
        (node = obtainNode()).payload[0] = (byte) from;
        node.payload[1] = (byte) to;
        node.payload[3] = (byte) kind;
        node.payload[2] = captured;
        node.value = 0;
        this.enqueuedCount++;
        this.queued.append(node);
    }

    /**
     * Only indexes 0, 1 and 3 are compared, so payload[2] never affects a match. key[2] only
     * chooses the list: nonzero searches queued and zero searches pending. Returns the first
     * match, already unlinked, or null.
     */
    public final MoveNode removeMatching(byte[] key) {
        MoveNode node;
        if (key[2] != 0) {
            node = this.queued.head;

            while (true) {
                if (node == null) {
                    return null;
                }

                if (node.payload[0] == key[0] && node.payload[1] == key[1] && node.payload[3] == key[3]) {
                    this.queued.remove(node);
                    return node;
                }

                node = node.next;
            }
        } else {
            node = this.pending.head;

            while (true) {
                if (node == null) {
                    return null;
                }

                if (node.payload[0] == key[0] && node.payload[1] == key[1] && node.payload[3] == key[3]) {
                    this.pending.remove(node);
                    return node;
                }

                node = node.next;
            }
        }
    }

    public final MoveNode nextMove() {
        MoveNode result = null;
        // Run script steps until one yields a node or the script ends.
        while (result == null && this.script[this.scriptPos] != 0) {
            switch (this.script[this.scriptPos]) {
                case 1:
                    if (this.primaryFilter != null) {
                        result = this.removeMatching(this.primaryFilter);
                    }

                    ++this.scriptPos;
                    break;
                case 2:
                    if (this.lastMove != null) {
                        // Takes the first queued record whose payload[1] equals lastMove[1]. If
                        // none matches, the loop ends with result null.
                        for (result = this.queued.head; result != null; result = result.next) {
                            if (result.payload[1] == this.lastMove[1]) {
                                this.queued.remove(result);
                                break;
                            }
                        }
                    }

                    if (result == null) {
                        ++this.scriptPos;
                    }
                    break;
                case 3:
                    ++this.scriptPos;
                    break;
                case 4:
                    if (this.secondaryFilter != null) {
                        result = this.removeMatching(this.secondaryFilter);
                    }

                    ++this.scriptPos;
                    break;
                case 5:
                    if (this.tertiaryFilter != null) {
                        result = this.removeMatching(this.tertiaryFilter);
                    }

                    ++this.scriptPos;
                    break;
                case 6:
                    if ((result = this.queued.removeFirst()) == null) {
                        ++this.scriptPos;
                    }
                    break;
                case 7:
                    if (this.queued.head != null) {
                        // Appending queued behind pending lets one opcode hand out both lists,
                        // pending records first.
                        this.pending.concat(this.queued);
                    }

                    if ((result = this.pending.removeFirst()) == null) {
                        ++this.scriptPos;
                    }
                    break;
                case 8:
                    // Opcodes 8 to 10 only try a filter whose key[2] is nonzero, so they search
                    // queued alone.
                    if (this.primaryFilter != null && this.primaryFilter[2] != 0) {
                        result = this.removeMatching(this.primaryFilter);
                    }

                    ++this.scriptPos;
                    break;
                case 9:
                    if (this.secondaryFilter != null && this.secondaryFilter[2] != 0) {
                        result = this.removeMatching(this.secondaryFilter);
                    }

                    ++this.scriptPos;
                    break;
                case 10:
                    if (this.tertiaryFilter != null && this.tertiaryFilter[2] != 0) {
                        result = this.removeMatching(this.tertiaryFilter);
                    }

                    ++this.scriptPos;
                    break;
                case 11:
                    ++this.scriptPos;
                    break;
                case 12:
                    ++this.scriptPos;
                    break;
                case 13:
                    ++this.scriptPos;
                    break;
                case 14:
                    ++this.scriptPos;
                    break;
                case 15:
                    ++this.scriptPos;
                    break;
                case 16:
                    ++this.scriptPos;
            }
        }

        if (result != null) {
            // Returned records are parked here so releaseAll can pool them later, while the caller
            // goes on reading the payload.
            this.retired.append(result);
        }

        return result;
    }

    /**
     * Moves all three lists into the pool, and the result is always true.
     */
    public final boolean releaseAll() {
        pool.concat(this.pending);
        pool.concat(this.queued);
        pool.concat(this.retired);
        return true;
    }

    /**
     * Counts pending only, not queued.
     */
    public final int size() {
        int count = 0;
        MoveNode node = this.pending.head;

        while (node != null) {
            node = node.next;
            ++count;
        }

        return count;
    }

    /**
     * Uses the same layout as enqueue, but with captured set to 0 and the node added to pending,
     * where removeMatching with key[2] == 0 looks.
     */
    public final void enqueueZeroFlag(int from, int to, int kind) {
        MoveNode node;
        (node = obtainNode()).payload[0] = (byte) from;
        node.payload[1] = (byte) to;
        node.payload[3] = (byte) kind;
        node.payload[2] = 0;
        node.value = 0;
        this.pending.append(node);
    }

    /**
     * The filters are stored as given and read on each nextMove step. An unknown scriptType keeps
     * the previous script.
     */
    public final void setScript(int scriptType, byte[] primary, byte[] secondary, byte[] tertiary) {
        this.primaryFilter = primary;
        this.secondaryFilter = secondary;
        this.tertiaryFilter = tertiary;

        switch (scriptType) {
            case 0:
                this.script = scriptPlain;
                break;
            case 1:
                this.script = scriptShort;
                break;
            case 2:
                this.script = scriptFull;
                break;
            case 3:
                this.script = scriptLong;
        }

        this.scriptPos = 0;
    }

    /**
     * Walks index steps along pending, so an index of 0 or below gives the head.
     */
    public final byte[] getBytesAt(int index) {
        MoveNode node;
        for (node = this.pending.head; node != null && index > 0; --index) {
            node = node.next;
        }

        return node.payload;
    }

    public final int filterPending(Board board) {
        this.matchCount = 0;
        // Queued is merged first so that every record gets checked.
        this.pending.concat(this.queued);
        MoveNode node = this.pending.head;

        while (node != null) {
            // Saved before the node may be unlinked and moved to the pool.
            MoveNode next = node.next;
            board.applyMove(node.payload);
            // Checked after applyMove with board.turn ^ 1 as the side. Any record for which this
            // is true is removed from pending and pooled, and the rest are counted.
            boolean illegal = board.isKingAttacked(board.turn ^ 1);
            board.undoMove();
            if (illegal) {
                this.pending.remove(node);
                pool.append(node);
            } else {
                ++this.matchCount;
            }

            node = next;
        }

        return this.matchCount;
    }

    /**
     * A value of -1 matches any from or any to. Each match is prepended in turn, so matches end in
     * reverse order: pending A*, B, C* becomes C, A, B. Because next is saved first, a moved node
     * is not visited again.
     */
    public final int moveToFront(int from, int to) {
        this.matchCount = 0;
        MoveNode node = this.pending.head;

        while (node != null) {
            MoveNode next = node.next;
            if ((node.payload[0] == from || from == -1) && (node.payload[1] == to || to == -1)) {
                this.pending.remove(node);
                this.pending.prepend(node);
                ++this.matchCount;
            }

            node = next;
        }

        return this.matchCount;
    }
}
