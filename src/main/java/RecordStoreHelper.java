/*
 * Saves and loads byte-array records in one named MIDP record store, opening the store for each
 * call and closing it before returning, so no handle stays open between calls. Saving creates the
 * store when it is absent. Loading does not, and answers null instead.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper
{
    private RecordStore rs;
    String recordStoreName;

    public RecordStoreHelper(String recordStoreNameString)
    {
        recordStoreName = recordStoreNameString;
    }

    /**
     * Treats index as a 1-based record ID. Any index above the current record count appends a new
     * record, so with 2 records, saving at index 5 adds one more record. An index of zero or below
     * matches no ID, writes nothing and still returns true.
     */
    public boolean saveRecord(int index, byte[] record)
    {
        boolean saved = true;
        try
        {
            rs = RecordStore.openRecordStore(recordStoreName, true);
        }
        catch (RecordStoreException e)
        {
            rs = null;
        }
        if(rs == null)
            return false;

        try
        {
            if(index > rs.getNumRecords())
            {
                rs.addRecord(record, 0, record.length);
            }
            else
            {
                // Scans IDs from 1 to the record count, so a record is only overwritten when the
                // IDs run without gaps up to that count.
                for(int i = 1; i <= rs.getNumRecords(); i++)
                {
                    if(i == index)
                        rs.setRecord(i, record, 0, record.length);
                }
            }
        }
        catch (RecordStoreException e)
        {
            saved = false;
        }

        try
        {
            if(rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        // Returns false when the store could not be opened or the write itself threw.
        return saved;
    }

    /**
     * Returns null when the store is missing, when index lies outside 1 to the record count, or
     * when the read throws before reaching the match.
     */
    public byte[] loadRecord(int index)
    {
        byte[] ret = null;
        boolean recordExists = false;
        try
        {
            rs = RecordStore.openRecordStore(recordStoreName, false);
        }
        catch (RecordStoreException e)
        {
            rs = null;
        }
        if(rs == null)
            return null;

        try
        {
            for(int i = 1; i <= rs.getNumRecords(); i++)
            {
                if(i == index)
                {
                    ret = rs.getRecord(i);
                    recordExists = true;
                }
            }
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            if(rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        if(recordExists)
            return ret;
        else
            return null;
    }
}
