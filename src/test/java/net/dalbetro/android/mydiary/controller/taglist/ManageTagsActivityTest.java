/*
 * Checks the tag-management screen against the repository. Tags are seeded or looked up directly
 * in the database. The screen's add, rename and delete dialogs are found by their fragment tags
 * and confirmed. List rows are found by the tag id each row's view carries, and results are read
 * back from the database rather than from the list.
 */
package net.dalbetro.android.mydiary.controller.taglist;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageTagsActivityTest {
    private DiaryRepository db;
    /**
     * Set only by open, so each test seeds its data first and opens the screen afterwards.
     */
    private ManageTagsActivity activity;

    @Before
    public void setUp() {
        db = app().getDataStore();
    }

    private void open() {
        activity = Robolectric.buildActivity(ManageTagsActivity.class).setup().get();
        idle();
    }

    private Tag tag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        db.saveTag(tag);
        return tag;
    }

    /**
     * A linear search by name over all stored tags. It returns null when no tag matches.
     */
    private Tag named(String name) {
        for (Tag tag : db.getTags()) {
            if (name.equals(tag.getName())) return tag;
        }
        return null;
    }

    /**
     * Types the name into the dialog's field and confirms. The field is returned so that the error
     * of a refused name can be read.
     */
    private EditText submit(String tag, String name) {
        EditText field = dialog(activity, tag).getDialog().findViewById(R.id.edTagName);
        field.setText(name);
        confirm(activity, tag);
        return field;
    }

    /**
     * Builds each adapter row fresh and matches on its view tag. tagId is boxed to Long, so a row
     * matches only when its view tag is a Long with that value.
     */
    private View rowOf(long tagId, int viewId) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list).findViewById(viewId);
            if (view.getTag().equals(tagId)) return view;
        }
        return null;
    }

    @Test
    public void addsAndRenamesTagsAndRefusesEmptyOrExistingNames() {
        tag("family");
        open();

        shadowOf(activity).clickMenuItem(R.id.miAdd);
        // The empty name and then the existing name are both refused in the same dialog, which
        // stays open for the next try.
        EditText field = submit("newtag", "");
        assertEquals(activity.getString(R.string.tag_name_empty), field.getError().toString());
        field = submit("newtag", "family");
        assertEquals(activity.getString(R.string.tag_name_exists), field.getError().toString());
        submit("newtag", "travel");
        Tag travel = named("travel");
        assertTrue(travel != null);

        // Resetting first means the count below sees only the rename, which must show exactly one
        // toast.
        ShadowToast.reset();
        rowOf(travel.getId(), R.id.llEdit).performClick();
        submit("renametag", "trips");
        assertEquals("trips", db.getTag(travel.getId()).getName());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void deletingATagKeepsItsEntries() {
        Tag family = tag("family");
        Entry entry = entry("Picnic", "With everyone", null);
        entry.setTags(Collections.singleton(family));
        db.updateEntry(entry);
        assertEquals(1, db.getEntry(entry.getId()).getTags().size());
        open();

        rowOf(family.getId(), R.id.ivDelete).performClick();
        // Confirming the delete removes the tag but keeps the entry, with its title intact and its
        // tag link gone.
        confirm(activity, "delete");

        assertNull(db.getTag(family.getId()));
        Entry kept = db.getEntry(entry.getId());
        assertEquals("Picnic", kept.getTitle());
        assertTrue(kept.getTags().isEmpty());
    }
}
