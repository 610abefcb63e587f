/*
 * Round-trips folders, tags and entries through JsonConverter and checks the field-by-field merge
 * of Entry, Folder and Tag. The helpers disable timestamps while they set fields and times, so the
 * chosen times are the ones the tests compare, and then re-enable them. Parsed folders and tags
 * are indexed by id with EntryMapper, and parseEntries resolves each entry's folder and tags from
 * those maps.
 */
package net.dalbetro.android.mydiary.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.EntryMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {

    private static Folder folder(long id, String name, long nameTime) {
        Folder folder = new Folder();
        folder.disableTimestamps();
        folder.setId(id);
        folder.setName(name);
        folder.setNameTime(nameTime);
        folder.setPositionTime(1);
        folder.enableTimestamps();
        return folder;
    }

    private static Tag tag(long id, String name, long nameTime) {
        Tag tag = new Tag();
        tag.disableTimestamps();
        tag.setId(id);
        tag.setName(name);
        tag.setNameTime(nameTime);
        tag.enableTimestamps();
        return tag;
    }

    private static Entry entry(String title, long titleTime, String content, long contentTime) {
        Entry entry = new Entry();
        entry.disableTimestamps();
        entry.setId(5);
        entry.setTitle(title);
        entry.setTitleTime(titleTime);
        entry.setContent(content);
        entry.setContentTime(contentTime);
        entry.enableTimestamps();
        return entry;
    }

    @Test
    public void entriesFoldersAndTagsComeBackFromTheirEncodedJson() {
        Folder folder = folder(3, "Reisen: Ärger", 100);
        Tag tag = tag(8, "#1 \"quoted\"", 200);
        Entry entry = new Entry();
        entry.setTitle("Grüße aus Köln");
        entry.setContent("Zeile 1\nZeile 2 ✓");
        entry.setStarred(true);
        entry.setFolder(folder);
        entry.setTags(new HashSet<>(Collections.singleton(tag)));
        Entry deleted = new Entry();
        deleted.setDeleted(true);

        String foldersJson = JsonConverter.foldersToString(Collections.singletonList(folder), false);
        String tagsJson = JsonConverter.serializeTags(Collections.singletonList(tag), true);
        String entriesJson = JsonConverter.serializeEntries(Arrays.asList(entry, deleted));
        // Names and titles are stored encoded rather than as plain text: even the plain-ASCII word
        // Reisen is absent from the folders JSON.
        assertFalse(entriesJson.contains("Köln"));
        assertFalse(foldersJson.contains("Reisen"));

        Map<Long, Folder> folders = EntryMapper.indexById(JsonConverter.parseFolders(foldersJson));
        Map<Long, Tag> tags = EntryMapper.indexById(JsonConverter.parseTags(tagsJson));
        // The parsed folder is a new object, so it is compared with isSameAs rather than by
        // identity.
        assertTrue(folders.get(3L).isSameAs(folder));
        assertEquals(200, tags.get(8L).getNameTime());
        // Entries are parsed against the folder and tag maps and come back in the order they were
        // serialized.
        List<Entry> parsed = JsonConverter.parseEntries(entriesJson, folders, tags);
        assertTrue(parsed.get(0).isSameAs(entry));
        // Per-field times survive the round trip.
        assertEquals(entry.getTitleTime(), parsed.get(0).getTitleTime());
        // A deleted entry carries only its id, deletion and date.
        assertTrue(parsed.get(1).isDeleted());
        assertEquals(deleted.getId(), parsed.get(1).getId());
        assertFalse(JsonConverter.entryToJson(deleted).has("title"));
    }

    @Test
    public void mergeKeepsTheNewerValueOfEachFieldAndTheFirstOnATie() {
        // Title time 20 beats 10, so the second argument's title wins. Content time 30 beats 20,
        // so the first argument's content wins. Both entries share id 5.
        Entry merged = Entry.merge(entry("old title", 10, "new content", 30), entry("new title", 20, "old content", 20));
        assertEquals("new title", merged.getTitle());
        assertEquals(20, merged.getTitleTime());
        assertEquals("new content", merged.getContent());
        assertEquals(5, merged.getId());

        // On equal times, the first argument's title is kept and its time becomes 11, one more
        // than the tied 10.
        Entry tie = Entry.merge(entry("first", 10, "", 1), entry("second", 10, "", 1));
        assertEquals("first", tie.getTitle());
        assertEquals(11, tie.getTitleTime());

        // For the folder, the later name time 60 wins, so "theirs" is kept.
        Folder folder = Folder.merge(folder(1, "mine", 50), folder(1, "theirs", 60));
        assertEquals("theirs", folder.getName());
        assertEquals(60, folder.getNameTime());
        Tag deletedTag = tag(2, "gone", 5);
        deletedTag.setDeleted(true);
        // A deleted tag wins over a live one even though the live tag has the newer name time (50
        // against 5), and the result's name is emptied.
        Tag tagResult = Tag.merge(tag(2, "kept", 50), deletedTag);
        assertTrue(tagResult.isDeleted());
        assertEquals("", tagResult.getName());
    }
}
