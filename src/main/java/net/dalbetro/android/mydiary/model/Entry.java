/*
 * Holds a diary entry whose title, content, starred, trashed, folder, tags, created date and
 * updated date each carry their own change time, and merges two copies field by field. Each setter
 * stores a value only when it differs or when its time is still 0. It stamps that time with
 * currentTime only while autoTimestamp is on. merge turns stamping off and takes each field from
 * the copy with the newer time, copying that time as well. On a tie with different values it keeps
 * the first copy's value and adds 1 to its time. The display date and the snippet carry no change
 * time.
 */
package net.dalbetro.android.mydiary.model;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.dalbetro.android.mydiary.json.JsonConverter;
import net.dalbetro.android.mydiary.prefs.YearQuarter;
import net.dalbetro.android.util.CompareUtils;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.ObjectUtils;

public class Entry extends Item {

    private String title = "";
    private String content = "";
    /**
     * Holds at most the first 500 characters of content; setContent refreshes it.
     */
    private String snippet = "";
    private boolean starred = false;
    private boolean trashed = false;
    /**
     * Null means no folder; setFolder and isSameAs compare it through ObjectUtils.areEqual.
     */
    private Folder folder = null;

    /**
     * Per-field change times; 0 means never set, which also lets the next setter store its value
     * even when it equals the current one.
     */
    private long dateCreatedTime = 0;
    private long dateUpdatedTime = 0;
    private long titleTime = 0;
    private long contentTime = 0;
    private long starredTime = 0;
    private long trashedTime = 0;
    private long folderTime = 0;
    private long tagsTime = 0;

    /**
     * The entry's own date, used by getKey; it has no change time, and merge always takes it from
     * the first copy.
     */
    private Calendar date;
    private Calendar dateCreated;
    private Calendar dateUpdated;

    private Set<Tag> tags;

    public Entry() {
        super();
        // date starts at the current time, while dateCreated and dateUpdated start at epoch 0
        // until they are set.
        date = Calendar.getInstance();
        dateCreated = Calendar.getInstance();
        dateCreated.setTimeInMillis(0);
        dateUpdated = Calendar.getInstance();
        dateUpdated.setTimeInMillis(0);
        tags = new HashSet<>();
    }

    /**
     * Called when both copies have the same time for a field but different values.
     */
    private static void logMergeConflict(String field) {
        Logger.log("Entry.merge - equal times but no values - " + field);
    }

    public void setContent(String content) {
        // The contentTime == 0 clause makes the first call store and stamp, even when the new text
        // equals the empty default.
        if (!this.content.equals(content) || (contentTime == 0)) {
            this.content = content;

            if (autoTimestamp) {
                contentTime = currentTime();
            }

            // Example: a 1200-character text gives a 500-character snippet, and a 30-character
            // text is copied whole. content.length() is called on the argument, so the argument
            // must not be null.
            setSnippet(content.substring(0, Math.min(content.length(), 500)));
        }
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setDate(long value) {
        date.setTimeInMillis(value);
    }

    public void setDateUpdated(long value) {
        if ((dateUpdated.getTimeInMillis() != value) || (dateUpdatedTime == 0)) {
            dateUpdated.setTimeInMillis(value);

            if (autoTimestamp) {
                dateUpdatedTime = currentTime();
            }
        }
    }

    public void setContentTime(long value) {
        contentTime = value;
    }

    public String getContent() {
        return content;
    }

    public String getSnippet() {
        return snippet;
    }

    public Calendar getDate() {
        return date;
    }

    public Calendar getDateCreated() {
        return dateCreated;
    }

    public Calendar getDateUpdated() {
        return dateUpdated;
    }

    public Folder getFolder() {
        return folder;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isTrashed() {
        return trashed;
    }

    /**
     * Built from the date's milliseconds, so entries are keyed by their date and not by creation
     * time.
     */
    public YearQuarter getKey() {
        return new YearQuarter(getDate().getTimeInMillis());
    }

    /**
     * Returns the stored set itself; changing it directly does not update tagsTime.
     */
    public Set<Tag> getTags() {
        return tags;
    }

    public long getContentTime() {
        return contentTime;
    }

    public long getDateCreatedTime() {
        return dateCreatedTime;
    }

    public long getDateUpdatedTime() {
        return dateUpdatedTime;
    }

    public long getFolderTime() {
        return folderTime;
    }

    public long getStarredTime() {
        return starredTime;
    }

    public long getTrashedTime() {
        return trashedTime;
    }
    
    public long getTagsTime() {
    	return tagsTime;
    }

    public long getTitleTime() {
    	return titleTime;
    }

    public String getTitle() {
        return title;
    }

    public void setStarred(boolean value) {
        if ((this.starred != value) || (starredTime == 0)) {
            this.starred = value;

            if (autoTimestamp) {
                starredTime = currentTime();
            }
        }
    }

    public void setDateCreated(long value) {
        if ((dateCreated.getTimeInMillis() != value) || (dateCreatedTime == 0)) {
            dateCreated.setTimeInMillis(value);

            if (autoTimestamp) {
                dateCreatedTime = currentTime();
            }
        }
    }

    public void setDateCreatedTime(long value) {
        dateCreatedTime = value;
    }

    public void setDateUpdatedTime(long value) {
        dateUpdatedTime = value;
    }

    public void setFolderTime(long value) {
        folderTime = value;
    }

    public void setStarredTime(long value) {
        starredTime = value;
    }

    public void setTrashedTime(long value) {
    	trashedTime = value;
    }
    
    public void setTagsTime(long value) {
    	tagsTime = value;
    }

    public void setTitleTime(long value) {
    	titleTime = value;
    }
    
    public void setTrashed(boolean value) {
        if ((this.trashed != value) || (trashedTime == 0)) {
            this.trashed = value;

            if (autoTimestamp) {
                trashedTime = currentTime();
            }
        }
    }

    public void setFolder(Folder value) {
        if ((!ObjectUtils.areEqual(this.folder, value)) || (folderTime == 0)) {
            this.folder = value;

            if (autoTimestamp) {
                folderTime = currentTime();
            }
        }
    }

    public void setTags(Set<Tag> value) {
        if ((!ObjectUtils.areEqual(this.tags, value)) || (tagsTime == 0)) {
            // Stores the given set itself, not a copy, so afterwards the caller and this entry
            // share one set.
            this.tags = value;

            if (autoTimestamp) {
                tagsTime = currentTime();
            }
        }
    }

    public void setTitle(String value) {
        if ((!this.title.equals(value)) || (titleTime == 0)) {
            this.title = value;

            if (autoTimestamp) {
                titleTime = currentTime();
            }
        }
    }

    @Override
    public String toString() {
        return JsonConverter.serializeEntry(this);
    }

    @Override
    public boolean isSameAs(Item obj) {
        // Item.isSameAs compares ids and deleted flags. When both copies are deleted, the other
        // fields are skipped, so two deleted copies with the same id count as the same. Change
        // times are never compared.
        boolean result = super.isSameAs(obj);

        if (result) {
            result = obj instanceof Entry;
        }

        if (result && !bothDeleted(this, obj)) {
            Entry entry = (Entry) obj;

            result = getDate().getTimeInMillis() == entry.getDate().getTimeInMillis() &&
                     getDateCreated().getTimeInMillis() == entry.getDateCreated().getTimeInMillis() &&
                     getDateUpdated().getTimeInMillis() == entry.getDateUpdated().getTimeInMillis() &&
                     getTitle().equals(entry.getTitle()) &&
                     getContent().equals(entry.getContent()) &&
                     isStarred() == entry.isStarred() &&
                     isTrashed() == entry.isTrashed() &&
                     ObjectUtils.areEqual(getFolder(), entry.getFolder()) &&
                     ObjectUtils.areEqual(getTags(), entry.getTags());
        }

        return result;
    }

    private static long getMergeTime(Entry entry) {
        // For a deleted copy only deletedTime counts. Otherwise the deleted, trashed, title and
        // content times are combined into one score by CompareUtils.combineTimes.
        return entry.isDeleted() ? entry.getDeletedTime() :
               CompareUtils.combineTimes(
                       entry.getDeletedTime(),
                       entry.getTrashedTime(),
                       entry.getTitleTime(),
                       entry.getContentTime());
    }

    public static Entry merge(Entry entry1, Entry entry2) {
        Entry result = new Entry();

        // Must come first: with stamping off, the setters leave the time fields alone, so the
        // setXTime calls below keep the source times and not the merge time.
        result.disableTimestamps();
        // The id always comes from entry1.
        result.setTime(entry1.getTime());
        result.setDate(entry1.getDate().getTimeInMillis());

        // Example: if entry2 scores 2000 and entry1 scores 1500, entry2's deleted flag and time
        // win; at equal scores entry1 wins.
        if (getMergeTime(entry2) > getMergeTime(entry1)) {
            result.setDeleted(entry2.isDeleted());
            result.setDeletedTime(entry2.getDeletedTime());
        } else {
            result.setDeleted(entry1.isDeleted());
            result.setDeletedTime(entry1.getDeletedTime());

            // The tie check uses the plain deletedTime and not the combined score. Example: both
            // at 1000 with different flags keeps entry1's flag at 1001, so merging the result with
            // either copy again picks it.
            if ((entry1.getDeletedTime() == entry2.getDeletedTime()) &&
                    (entry1.isDeleted() != entry2.isDeleted())) {
                result.setDeletedTime(result.getDeletedTime() + 1);
                logMergeConflict("isDeleted");
            }
        }

        // A deleted result keeps only its id, date and deleted state; every other field stays at
        // its default with time 0.
        if (!result.isDeleted()) {
            if (entry2.getDateCreatedTime() > entry1.getDateCreatedTime())             {
                // The result's time fields are still 0 at this point, so each setter stores the
                // value even when it equals the default; the time is copied afterwards.
                result.setDateCreated(entry2.getDateCreated().getTimeInMillis());
                result.setDateCreatedTime(entry2.getDateCreatedTime());
            } else {
                result.setDateCreated(entry1.getDateCreated().getTimeInMillis());
                result.setDateCreatedTime(entry1.getDateCreatedTime());

                if ((entry1.getDateCreatedTime() == entry2.getDateCreatedTime()) &&
                        (entry1.getDateCreated().getTimeInMillis() != entry2.getDateCreated().getTimeInMillis())) {
                    result.setDateCreatedTime(result.getDateCreatedTime() + 1);
                    logMergeConflict("dateCreated");
                }
            }

            if (entry2.getDateUpdatedTime() > entry1.getDateUpdatedTime()) {
                result.setDateUpdated(entry2.getDateUpdated().getTimeInMillis());
                result.setDateUpdatedTime(entry2.getDateUpdatedTime());
            } else {
                result.setDateUpdated(entry1.getDateUpdated().getTimeInMillis());
                result.setDateUpdatedTime(entry1.getDateUpdatedTime());

                if ((entry1.getDateUpdatedTime() == entry2.getDateUpdatedTime()) &&
                        (entry1.getDateUpdated().getTimeInMillis() != entry2.getDateUpdated().getTimeInMillis())) {
                    result.setDateUpdatedTime(result.getDateUpdatedTime() + 1);
                    logMergeConflict("dateUpdated");
                }
            }

            if (entry2.getTitleTime() > entry1.getTitleTime()) {
                result.setTitle(entry2.getTitle());
                result.setTitleTime(entry2.getTitleTime());
            } else {
                result.setTitle(entry1.getTitle());
                result.setTitleTime(entry1.getTitleTime());

                // Example: both titleTime 700 with titles "A" and "B" gives "A" at 701.
                if ((entry1.getTitleTime() == entry2.getTitleTime()) && (!entry1.getTitle().equals(entry2.getTitle()))) {
                    result.setTitleTime(result.getTitleTime() + 1);
                    logMergeConflict("title");
                }
            }

            if (entry2.getContentTime() > entry1.getContentTime()) {
                // setContent also builds the snippet from the winning content, so the merged
                // snippet matches the merged content.
                result.setContent(entry2.getContent());
                result.setContentTime(entry2.getContentTime());
            } else {
                result.setContent(entry1.getContent());
                result.setContentTime(entry1.getContentTime());

                if ((entry1.getContentTime() == entry2.getContentTime()) && (!entry1.getContent().equals(entry2.getContent()))) {
                    result.setContentTime(result.getContentTime() + 1);
                    logMergeConflict("content");
                }
            }

            if (entry2.getStarredTime() > entry1.getStarredTime()) {
                result.setStarred(entry2.isStarred());
                result.setStarredTime(entry2.getStarredTime());
            } else {
                result.setStarred(entry1.isStarred());
                result.setStarredTime(entry1.getStarredTime());

                if ((entry1.getStarredTime() == entry2.getStarredTime()) &&
                        (entry1.isStarred() != entry2.isStarred())) {
                    result.setStarredTime(result.getStarredTime() + 1);
                    logMergeConflict("isStarred");
                }
            }

            if (entry2.getTrashedTime() > entry1.getTrashedTime()) {
                result.setTrashed(entry2.isTrashed());
                result.setTrashedTime(entry2.getTrashedTime());
            } else {
                result.setTrashed(entry1.isTrashed());
                result.setTrashedTime(entry1.getTrashedTime());

                if ((entry1.getTrashedTime() == entry2.getTrashedTime()) &&
                        (entry1.isTrashed() != entry2.isTrashed())) {
                    result.setTrashedTime(result.getTrashedTime() + 1);
                    logMergeConflict("isTrashed");
                }
            }

            if (entry2.getFolderTime() > entry1.getFolderTime()) {
                result.setFolder(entry2.getFolder());
                result.setFolderTime(entry2.getFolderTime());
            } else {
                result.setFolder(entry1.getFolder());
                result.setFolderTime(entry1.getFolderTime());

                if ((entry1.getFolderTime() == entry2.getFolderTime()) &&
                        (!ObjectUtils.areEqual(entry1.getFolder(), entry2.getFolder()))) {
                    result.setFolderTime(result.getFolderTime() + 1);
                    logMergeConflict("folder");
                }
            }

            if (entry2.getTagsTime() > entry1.getTagsTime()) {
                // The result shares the winning copy's tag set; it is not copied.
                result.setTags(entry2.getTags());
                result.setTagsTime(entry2.getTagsTime());
            } else {
                result.setTags(entry1.getTags());
                result.setTagsTime(entry1.getTagsTime());

                if ((entry1.getTagsTime() == entry2.getTagsTime()) &&
                        (!ObjectUtils.areEqual(entry1.getTags(), entry2.getTags()))) {
                    result.setTagsTime(result.getTagsTime() + 1);
                    logMergeConflict("tags");
                }
            }
        }

        // Turned back on so that later edits to the merged entry stamp their fields again.
        result.enableTimestamps();

        return result;
    }
}
