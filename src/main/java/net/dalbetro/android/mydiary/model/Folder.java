/*
 * Holds a folder's name and position, each with its own change time, and merges two copies of the
 * same folder. The setters follow Item's rule: they store a value when it differs or when its time
 * is 0, and stamp the time only while autoTimestamp is on. merge settles the deleted state first.
 * Unless the result is deleted, it then takes the name and the position from whichever copy
 * changed them later.
 */
package net.dalbetro.android.mydiary.model;

import net.dalbetro.android.mydiary.json.JsonConverter;
import net.dalbetro.android.util.Logger;

public class Folder extends Item {

    private String name = "";
    private int position = 0;

    /**
     * 0 means never set; the next setter call then stores and stamps even an unchanged value.
     */
    private long nameTime = 0;
    private long positionTime = 0;

    private static void logMergeConflict(String field) {
        Logger.log("Folder.merge - equal times but no values - " + field);
    }

    public void setName(String value) {
        if (!name.equals(value) || (nameTime == 0)) {
            this.name = value;

            if (autoTimestamp) {
                nameTime = currentTime();
            }
        }
    }

    public void setNameTime(long value) {
        nameTime = value;
    }

    public void setPositionTime(long value) {
        positionTime = value;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public long getNameTime() {
        return nameTime;
    }

    public long getPositionTime() {
        return positionTime;
    }

    @Override
    public String toString() {
        return JsonConverter.serializeFolder(this);
    }

    public void setPosition(int value) {
        if ((position != value) || (positionTime == 0)) {
            position = value;

            if (autoTimestamp) {
                positionTime = currentTime();
            }
        }
    }

    @Override
    public boolean isSameAs(Item obj) {
        boolean result = super.isSameAs(obj);

        if (result) {
            result = obj instanceof Folder;
        }

        // Two deleted folders with the same id count as the same, whatever their names and
        // positions.
        if (result && !bothDeleted(this, obj)) {
            Folder folder = (Folder) obj;

            return getName().equals(folder.getName()) &&
                   getPosition() == folder.getPosition();
        }

        return result;
    }

    public static Folder merge(Folder folder1, Folder folder2) {
        Folder result = new Folder();

        // Stops the setters from stamping the merge time, so the source times copied below are
        // kept.
        result.disableTimestamps();
        // The id always comes from folder1.
        result.setTime(folder1.getTime());

        if (folder2.getDeletedTime() > folder1.getDeletedTime()) {
            result.setDeleted(folder2.isDeleted());
            result.setDeletedTime(folder2.getDeletedTime());
        } else {
            result.setDeleted(folder1.isDeleted());
            result.setDeletedTime(folder1.getDeletedTime());

            // Example: both deletedTime 500, with folder1 deleted and folder2 not, gives a deleted
            // result at 501, so a later merge against folder2 prefers it.
            if (folder1.getDeletedTime() == folder2.getDeletedTime()) {
                if (folder1.isDeleted() != folder2.isDeleted()) {
                    result.setDeletedTime(result.getDeletedTime() + 1);
                    logMergeConflict("isDeleted");
                }
            }
        }

        // A deleted result keeps the empty name and position 0.
        if (!result.isDeleted()) {
            if (folder2.getNameTime() > folder1.getNameTime()) {
                result.setName(folder2.getName());
                result.setNameTime(folder2.getNameTime());
            } else {
                result.setName(folder1.getName());
                result.setNameTime(folder1.getNameTime());

                // Equal nameTime with different names keeps folder1's name and adds 1 to its time.
                if (folder1.getNameTime() == folder2.getNameTime()) {
                    if (!folder1.getName().equals(folder2.getName())) {
                        result.setNameTime(result.getNameTime() + 1);
                        logMergeConflict("name");
                    }
                }
            }

            if (folder2.getPositionTime() > folder1.getPositionTime()) {
                result.setPosition(folder2.getPosition());
                result.setPositionTime(folder2.getPositionTime());
            } else {
                result.setPosition(folder1.getPosition());
                result.setPositionTime(folder1.getPositionTime());

                // Same tie rule: positions 2 and 5 at time 300 keep 2 at 301.
                if (folder1.getPositionTime() == folder2.getPositionTime()) {
                    if (folder1.getPosition() != folder2.getPosition()) {
                        result.setPositionTime(result.getPositionTime() + 1);
                        logMergeConflict("position");
                    }
                }
            }
        }

        // Turned back on so that later edits stamp their fields again.
        result.enableTimestamps();

        return result;
    }
}
