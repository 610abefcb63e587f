/*
 * Checks two task behaviours under Robolectric against the application's own repository. First,
 * deleting a tag clears it only from entries carrying it, even when a folder has the same id.
 * Second, the update and move tasks return true from execute() only when they write a real change.
 * Each test saves rows through the shared repository, runs a task with a bare host activity, then
 * rereads entries to compare.
 */
package net.dalbetro.android.mydiary.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * An empty subclass, so that Robolectric can build and set up a real activity that the tasks
     * are given as their host.
     */
    public static class Host extends BaseActivity {
    }

    private DiaryRepository db;
    private Host host;

    @Before
    public void setUp() {
        db = ((MyDiaryApp) RuntimeEnvironment.getApplication()).getDataStore();
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * The title is also used as the content. Tags are set only when a tag is given; otherwise the
     * entry keeps whatever a new Entry holds.
     */
    private Entry saveEntry(String title, Folder folder, Tag tag) {
        Entry entry = new Entry();
        entry.setTitle(title);
        entry.setContent(title);
        entry.setFolder(folder);
        if (tag != null) {
            entry.setTags(Collections.singleton(tag));
        }
        db.saveEntry(entry);
        return entry;
    }

    @Test
    public void deleteTagTouchesTheTagsEntriesNotAFolderWithTheSameId() {
        Tag tag = new Tag();
        tag.setName("holiday");
        db.saveTag(tag);
        Folder folder = new Folder();
        folder.setName("Same id");
        // The folder shares the tag's id, so a delete that matched folder ids would change the
        // filed entry's tags time or folder, and the last two asserts would fail.
        folder.setId(tag.getId());
        db.saveFolder(folder);
        Entry tagged = saveEntry("tagged", null, tag);
        Entry filed = saveEntry("filed", folder, null);
        long filedTagsTime = db.getEntry(filed.getId()).getTagsTime();
        long taggedTagsTime = db.getEntry(tagged.getId()).getTagsTime();

        assertTrue(new DeleteTagTask(host, tag).execute());

        assertNull(db.getTag(tag.getId()));
        Entry taggedNow = db.getEntry(tagged.getId());
        assertTrue(taggedNow.getTags().isEmpty());
        // A different tags time shows that the removal of the tag was written to this entry.
        assertNotEquals(taggedTagsTime, taggedNow.getTagsTime());
        Entry filedNow = db.getEntry(filed.getId());
        assertEquals(filedTagsTime, filedNow.getTagsTime());
        assertEquals(folder.getId(), filedNow.getFolder().getId());
    }

    @Test
    public void updateAndMoveWriteOnlyRealChanges() {
        Folder folder = new Folder();
        folder.setName("Work");
        db.saveFolder(folder);
        Entry entry = saveEntry("meeting", folder, null);

        // The update gets an unchanged copy of the stored entry, and the move targets the folder
        // the entry is already in, so neither has anything to write.
        assertFalse(new UpdateEntryTask(host, db.getEntry(entry.getId())).execute());
        assertFalse(new MoveEntriesTask(host, entry.getId(), folder.getId()).execute());

        Entry changed = db.getEntry(entry.getId());
        changed.setTitle("standup");
        // Only the title differs from the stored entry, which is enough for execute() to return
        // true and store it.
        assertTrue(new UpdateEntryTask(host, changed).execute());
        assertEquals("standup", db.getEntry(entry.getId()).getTitle());
    }

}
