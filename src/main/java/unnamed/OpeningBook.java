package unnamed;

public final class OpeningBook
{
    public byte[] entries;
    public short entryCount = 0;
    public String fromSquare, toSquare;

    public OpeningBook()
    {
	entryCount = 0;
	entries = new byte[600];
    }

    public final void addEntry(byte[] payload, boolean capture, boolean mate)
    {
	if (entryCount == 600) return;
	byte byte0 = payload[0], byte1 = payload[1], byte3 = payload[3];
	if (mate) byte0 |= 8;
	else if (capture) byte0 |= 0x80;
	if (payload[2] != 0) byte1 |= 0x80;
	entries[entryCount] = byte0;
	entries[entryCount + 1] = byte1;
	entries[entryCount + 2] = byte3;
	entryCount += 3;
    }

    public final boolean loadEntry(short entryNum)
    {
	boolean appItem = true;
	short posIndex;

	if (entryNum > 100)
	{
	    posIndex = 594;
	    appItem = false;
	}
	else posIndex = (short)(6 * (entryNum - 1));

        byte[] payload = new byte[4];
	payload[0] = entries[posIndex];
        payload[1] = entries[posIndex + 1];
        payload[3] = entries[posIndex + 2];
        payload[2] = (byte)(entries[posIndex + 1]&0x80);
        fromSquare = BoardCanvas.moveToNotation(payload);
        if ((entries[posIndex]&0x8) != 0) fromSquare += "X";
        else if ((entries[posIndex]&0x80) != 0) fromSquare += "+";

	payload[0] = entries[posIndex + 3];
        payload[1] = entries[posIndex + 4];
        if (payload[0] == 0 && payload[1] == 0) toSquare = "";
        else
        {
            payload[3] = entries[posIndex + 5];
            payload[2] = (byte)(entries[posIndex + 4]&0x80);
            toSquare = BoardCanvas.moveToNotation(payload);
            if ((entries[posIndex + 3]&0x8) != 0) toSquare += "X";
            else if ((entries[posIndex + 3]&0x80) != 0) toSquare += "+";
        }

        return appItem;
    }
}
