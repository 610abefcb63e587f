/*
 * Base of the synced model types: adds a deleted flag with its own change time, and the
 * autoTimestamp switch that merge turns off while it copies times.
 */
package net.dalbetro.android.mydiary.model;

public class Item extends TimeStamp
{
	private boolean deleted = false;
	private long deletedTime = 0;
	protected boolean autoTimestamp = true;
	
	public void setDeleted(boolean value)
	{
		// Stores and stamps only on a real change, or on the first call while deletedTime is still
		// 0.
		if ((this.deleted != value) || (deletedTime == 0))
		{
			this.deleted = value;
			
			if (autoTimestamp)
			{
				deletedTime = currentTime();
			}
		}
	}
	
	public void setDeletedTime(long value)
	{
		deletedTime = value;
	}
	
    /**
     * Every setter in the subclasses stamps through this method.
     */
    protected long currentTime()
    {
        return System.currentTimeMillis();
    }

    public void enableTimestamps()
    {
    	autoTimestamp = true;
    }
    
	public boolean isDeleted()
	{
		return deleted;
	}

	public long getDeletedTime()
	{
		return deletedTime;
	}

	public void disableTimestamps()
	{
		autoTimestamp = false;
	}
	
    public boolean isSameAs(Item obj)
    {        
        return super.isSameTime(obj) &&
               isDeleted() == obj.isDeleted();
    }

    public static boolean bothDeleted(Item obj1, Item obj2)
    {
        return obj1.isDeleted() && obj2.isDeleted();
    }
}
