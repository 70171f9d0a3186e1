package com.jalrorel.game.montezuma2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A named set of byte records, kept in one file per store in the app's files folder
 * (files/rms/NAME), so it survives a restart. Record ids start at 1 and are never reused
 * within a store; deleting the store starts them at 1 again. Every change is written to the file
 * at once. All access goes through one lock, since saves also run on the purchase thread.
 */
public class RecordStore
{
	private static final Object lock = new Object();

	private final File file;
	private int nextId;
	private Vector ids;
	private Vector records;

	private RecordStore(File file)
	{
		this.file = file;
		nextId = 1;
		ids = new Vector();
		records = new Vector();
	}

	private static File fileOf(String name)
	{
		File dir = new File(AppCtrl.context.getFilesDir(), "rms");
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Opens the store with this name. A missing store is created empty when create is true.
	 *
	 * @throws RecordStoreException if the store is missing and create is false, or on a read error
	 */
	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException
	{
		synchronized (lock)
		{
			File f = fileOf(name);
			RecordStore rs = new RecordStore(f);
			if (!f.exists())
			{
				if (!create)
				{
					throw new RecordStoreException("record store not found: " + name);
				}
				rs.save();
				return rs;
			}
			try
			{
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try
				{
					rs.nextId = in.readInt();
					int n = in.readInt();
					for (int i = 0; i < n; i++)
					{
						rs.ids.addElement(Integer.valueOf(in.readInt()));
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						rs.records.addElement(data);
					}
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				throw new RecordStoreException("cannot read record store " + name + ": " + e);
			}
			return rs;
		}
	}

	/**
	 * @throws RecordStoreException if there is no store with this name
	 */
	public static void deleteRecordStore(String name) throws RecordStoreException
	{
		synchronized (lock)
		{
			if (!fileOf(name).delete())
			{
				throw new RecordStoreException("record store not found: " + name);
			}
		}
	}

	private void save() throws RecordStoreException
	{
		try
		{
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try
			{
				out.writeInt(nextId);
				out.writeInt(ids.size());
				for (int i = 0; i < ids.size(); i++)
				{
					byte[] data = (byte[]) records.elementAt(i);
					out.writeInt(((Integer) ids.elementAt(i)).intValue());
					out.writeInt(data.length);
					out.write(data);
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new RecordStoreException("cannot write record store " + file.getName() + ": " + e);
		}
	}

	private int indexOf(int id) throws RecordStoreException
	{
		if (records == null)
		{
			throw new RecordStoreException("record store not open");
		}
		int i = ids.indexOf(Integer.valueOf(id));
		if (i < 0)
		{
			throw new InvalidRecordIDException("no record " + id);
		}
		return i;
	}

	public int getNumRecords() throws RecordStoreException
	{
		synchronized (lock)
		{
			if (records == null)
			{
				throw new RecordStoreException("record store not open");
			}
			return records.size();
		}
	}

	/**
	 * Adds len bytes of data from offset as a new record.
	 *
	 * @return the new record's id
	 */
	public int addRecord(byte[] data, int offset, int len) throws RecordStoreException
	{
		synchronized (lock)
		{
			if (records == null)
			{
				throw new RecordStoreException("record store not open");
			}
			byte[] rec = new byte[len];
			System.arraycopy(data, offset, rec, 0, len);
			int id = nextId++;
			ids.addElement(Integer.valueOf(id));
			records.addElement(rec);
			save();
			return id;
		}
	}

	/**
	 * Replaces the record with this id by len bytes of data from offset.
	 */
	public void setRecord(int id, byte[] data, int offset, int len) throws RecordStoreException
	{
		synchronized (lock)
		{
			int i = indexOf(id);
			byte[] rec = new byte[len];
			System.arraycopy(data, offset, rec, 0, len);
			records.setElementAt(rec, i);
			save();
		}
	}

	/**
	 * @return a copy of the record with this id
	 */
	public byte[] getRecord(int id) throws RecordStoreException
	{
		synchronized (lock)
		{
			byte[] rec = (byte[]) records.elementAt(indexOf(id));
			byte[] dd = new byte[rec.length];
			System.arraycopy(rec, 0, dd, 0, rec.length);
			return dd;
		}
	}

	/**
	 * Every change is already in the file; this only ends the use of this handle.
	 */
	public void closeRecordStore() throws RecordStoreException
	{
		synchronized (lock)
		{
			ids = null;
			records = null;
		}
	}
}
