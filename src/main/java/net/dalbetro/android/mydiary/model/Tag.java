/*
 * Holds a tag's name and position, each with its own change time, and merges two copies of the
 * same tag. A setter stores a value when it differs or when its time is 0, and stamps the time
 * only while autoTimestamp is on. merge resolves the deleted flag first. For a result that is not
 * deleted, it takes the name and the position from whichever copy has the later time, and on equal
 * times it keeps tag1's value one millisecond newer.
 */
package net.dalbetro.android.mydiary.model;

import net.dalbetro.android.mydiary.json.JsonConverter;
import net.dalbetro.android.util.Logger;

public class Tag extends Item {

    private String name = "";
    private int position = 0;
    
    /**
     * 0 means never set, and it forces the next setter call to store and stamp.
     */
    private long nameTime = 0;
    private long positionTime = 0;

    private static void logMergeConflict(String field) {
        Logger.log("Tag.merge - equal times but no values - " + field);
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
        return JsonConverter.serializeTag(this);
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
            result = obj instanceof Tag;
        }

        // When both tags are deleted, name and position are not compared.
        if (result && !bothDeleted(this, obj)) {
            Tag tag = (Tag) obj;

            return getName().equals(tag.getName()) &&
                   getPosition() == tag.getPosition();
        }

        return result;
    }

    public static Tag merge(Tag tag1, Tag tag2) {
        Tag result = new Tag();

        // With stamping off, the setXTime calls below keep the source times.
        result.disableTimestamps();
        // The id always comes from tag1.
        result.setTime(tag1.getTime());

        if (tag2.getDeletedTime() > tag1.getDeletedTime()) {
            result.setDeleted(tag2.isDeleted());
            result.setDeletedTime(tag2.getDeletedTime());
        } else {
            result.setDeleted(tag1.isDeleted());
            result.setDeletedTime(tag1.getDeletedTime());

            // Example: both deletedTime 800, tag1 not deleted and tag2 deleted, gives a kept tag
            // at 801, which wins the next merge with tag2.
            if (tag1.getDeletedTime() == tag2.getDeletedTime()) {
                if (tag1.isDeleted() != tag2.isDeleted()) {
                    result.setDeletedTime(result.getDeletedTime() + 1);
                    logMergeConflict("isDeleted");
                }
            }
        }

        // A deleted result keeps the empty name and position 0.
        if (!result.isDeleted()) {
            if (tag2.getNameTime() > tag1.getNameTime()) {
                result.setName(tag2.getName());
                result.setNameTime(tag2.getNameTime());
            } else {
                result.setName(tag1.getName());
                result.setNameTime(tag1.getNameTime());

                if (tag1.getNameTime() == tag2.getNameTime()) {
                    if (!tag1.getName().equals(tag2.getName())) {
                        result.setNameTime(result.getNameTime() + 1);
                        logMergeConflict("name");
                    }
                }
            }

            if (tag2.getPositionTime() > tag1.getPositionTime()) {
                result.setPosition(tag2.getPosition());
                result.setPositionTime(tag2.getPositionTime());
            } else {
                result.setPosition(tag1.getPosition());
                result.setPositionTime(tag1.getPositionTime());

                // Example: positions 1 and 4 both at time 900 give 1 at 901.
                if (tag1.getPositionTime() == tag2.getPositionTime()) {
                    if (tag1.getPosition() != tag2.getPosition()) {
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
