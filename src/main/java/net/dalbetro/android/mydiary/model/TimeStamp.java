/*
 * Gives each model object a long id that also defines equality: IdUtils generates it on the first
 * read, and equals and hashCode compare it.
 */
package net.dalbetro.android.mydiary.model;

import net.dalbetro.android.util.IdUtils;

public class TimeStamp {

    /**
     * -1 means not yet assigned, so setting -1 makes the next getTime generate a new id.
     */
    private long time = -1;

    public long getTime() {
        // Generated lazily on first access
        if (time == -1) {
            time = IdUtils.generateUniqueId();
        }
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The id is the time value.
     */
    public long getId() {
        return getTime();
    }

    public void setId(long id) {
        setTime(id);
    }

    public boolean isSameTime(TimeStamp obj) {
        return equals(obj);
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getTime()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof TimeStamp))
            return false;
        TimeStamp other = (TimeStamp) obj;
        // Calling getTime here gives an id to either object that has none yet.
        return getTime() == other.getTime();
    }
}
