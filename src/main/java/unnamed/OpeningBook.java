/*
 * Records played moves as three-byte entries, a white and then a black move per numbered pair, in
 * a 600-byte array, and formats a pair back into notation. addEntry marks mate with bit 0x08 or
 * check with bit 0x80 of the from byte, and a capture with bit 0x80 of the to byte; loadEntry
 * turns those marks into "X" or "+" after BoardCanvas.moveToNotation.
 */
package unnamed;

public final class OpeningBook
{
    public byte[] entries;
    public short entryCount = 0;
    public String whiteMove, blackMove;

    public OpeningBook()
    {
	entryCount = 0;
	entries = new byte[600];
    }

    public final void addEntry(byte[] payload, boolean check, boolean mate)
    {
	// Full after 200 moves; later ones are dropped.
	if (entryCount == 600) return;
	byte from = payload[0], to = payload[1], kind = payload[3];
	if (mate) from |= 8;
	else if (check) from |= 0x80;
	if (payload[2] != 0) to |= 0x80;
	entries[entryCount] = from;
	entries[entryCount + 1] = to;
	entries[entryCount + 2] = kind;
	entryCount += 3;
    }

    public final boolean loadEntry(short entryNum)
    {
	boolean inRecord = true;
	short posIndex;

	// Pair 3 starts at 6*(3-1) = 12; past pair 100, the last pair at 594 is shown and false is
	// returned.
	if (entryNum > 100)
	{
	    posIndex = 594;
	    inRecord = false;
	}
	else posIndex = (short)(6 * (entryNum - 1));

        byte[] payload = new byte[4];
	payload[0] = entries[posIndex];
        payload[1] = entries[posIndex + 1];
        payload[3] = entries[posIndex + 2];
        payload[2] = (byte)(entries[posIndex + 1]&0x80);
        whiteMove = BoardCanvas.moveToNotation(payload);
        if ((entries[posIndex]&0x8) != 0) whiteMove += "X";
        else if ((entries[posIndex]&0x80) != 0) whiteMove += "+";

	payload[0] = entries[posIndex + 3];
        payload[1] = entries[posIndex + 4];
        // Zero from and to mean this pair has no black move.
        if (payload[0] == 0 && payload[1] == 0) blackMove = "";
        else
        {
            payload[3] = entries[posIndex + 5];
            payload[2] = (byte)(entries[posIndex + 4]&0x80);
            blackMove = BoardCanvas.moveToNotation(payload);
            if ((entries[posIndex + 3]&0x8) != 0) blackMove += "X";
            else if ((entries[posIndex + 3]&0x80) != 0) blackMove += "+";
        }

        return inRecord;
    }
}
