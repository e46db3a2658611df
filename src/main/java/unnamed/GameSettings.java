/*
 * Keeps six byte settings and the strings in BoardCanvas.unusedLabels in record 1 of a named RMS
 * store, loading them as soon as the object is built. The record holds the long 999 as a marker,
 * the six bytes in field order, then one UTF string per label, and load and save must keep that
 * order. Any failure in either method closes what is open and deletes the whole store, so the next
 * load finds nothing and the defaults stay.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameSettings
{
	public byte difficulty = 1, side = 1, sound = 0, timeControl = 0, opponent = 0, theme = 0;
	public final String storeName;


	public GameSettings() { this("daxx.menu.rsSetup"); }

	public GameSettings(String storeName)
	{
		super();
		this.storeName = storeName;
		load();
	}

	public final void load()
	{
		RecordStore rs = null;
		DataInputStream dis = null;

		try
		{
			// With create off, a missing store throws, which lands in the catch and leaves the
			// defaults.
			rs = RecordStore.openRecordStore(storeName, false); // mode: false, will not create
			if (rs.getNumRecords() != 0)
			{
				byte[] content = rs.getRecord(1);
				dis = new DataInputStream( new ByteArrayInputStream( content ) );

				long id = dis.readLong();
				if (id != 999) throw new Exception("Invalid id");

				difficulty = dis.readByte();
				side = dis.readByte();
				sound = dis.readByte();
				timeControl = dis.readByte();
				opponent = dis.readByte();
				theme = dis.readByte();

				// Reads as many strings as the shared array holds, so its length must match what
				// was saved.
				for (byte i = 0; i < BoardCanvas.unusedLabels.length; i++) BoardCanvas.unusedLabels[i] = dis.readUTF();

				dis.close(); dis = null;
				rs.closeRecordStore(); rs = null;
			}
		}
		catch (Exception e)
		{
			try
			{
                if (dis != null) { dis.close(); }
                if (rs != null) { rs.closeRecordStore(); }
				RecordStore.deleteRecordStore(storeName);
			}
			catch ( Exception ignored ) { }
		}
	}

	public final void save()
	{
		RecordStore rs = null;
		DataOutputStream dos = null;

		try
		{
			rs = RecordStore.openRecordStore( storeName, true ); // true to create

			ByteArrayOutputStream barrOutputStream = new ByteArrayOutputStream( 128 );
			dos = new DataOutputStream( barrOutputStream );

			dos.writeLong(999);
			dos.writeByte(difficulty);
			dos.writeByte(side);
			dos.writeByte(sound);
			dos.writeByte(timeControl);
			dos.writeByte(opponent);
			dos.writeByte(theme);

			for(byte i = 0; i < BoardCanvas.unusedLabels.length; i++) dos.writeUTF(BoardCanvas.unusedLabels[i]);

			// see if it is existing
			if (rs.getNumRecords() == 0)
			{	// add record is not existing
				// In a store with no records, the first added record gets ID 1, which is the ID
				// load reads back.
				rs.addRecord(barrOutputStream.toByteArray(), 0, barrOutputStream.size());
			}
			else rs.setRecord(1, barrOutputStream.toByteArray(), 0, barrOutputStream.size()); // update record

			dos.close(); dos = null;
			rs.closeRecordStore(); rs = null;
		}
		catch ( Exception e )
		{
			try
			{
                if (dos != null) { dos.close(); }
                if (rs != null) { rs.closeRecordStore(); }
				RecordStore.deleteRecordStore(storeName);
			}
			catch ( Exception ignored ) { }
		}
	}
}
