/*
 * Backs an expandable navigation drawer list whose top-level groups are drawer items, each of
 * which can be hidden by a preference, and whose folder and tag groups expand into rows drawn from
 * a folder cursor wrapper and a sorted tag list. Every group position is turned into an item
 * through DrawerItem.getVisibleItemAt, so the group count and the position mapping both depend on
 * the same visibility preferences. Folder, tag and count data arrive through the setters, which
 * refresh the list when the instance changes. Taps on group headers and child rows are forwarded
 * to an OnItemClickListener with their positions and ids.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.controller.folderlist.FolderCursorWrapper;
import net.dalbetro.android.mydiary.controller.taglist.SortedTagList;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.model.FolderCursor;
import net.dalbetro.android.mydiary.model.TagCursor;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.ViewUtils;

public class NavigationDrawerAdapter extends BaseExpandableListAdapter {
    /**
     * Implemented by the owner of the adapter; group taps report the group position, and child
     * taps report the id bound to that row.
     */
    public interface OnItemClickListener {
        void onGroupClick(View view, int groupPosition, long groupId);
        void onChildClick(View view, int groupPosition, int childPosition, long childId);
    }

    private LayoutInflater inflater;
    protected BaseActivity activity;
    /**
     * Closed by setFolderList when a different list replaces it; null until the first list
     * arrives, and while null the folder group has no children.
     */
    private FolderCursorWrapper folderList;
    private SortedTagList tagList;
    /**
     * Null until setCounts is called; while null, the All, Starred and Trash headers show no
     * number.
     */
    private NavigationCounts counts;
    /**
     * Used only for its isEnabled check when deciding whether to hide the Premium item.
     */
    private DiaryRepository settings;
    protected OnItemClickListener listener;

    public NavigationDrawerAdapter(BaseActivity activity, DiaryRepository settings) {
        this.activity = activity;
        this.settings = settings;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * These checks read the preference on every call, so getGroupCount always reflects the current
     * settings rather than a cached value.
     */
    private boolean isFoldersHidden() {
        return !AppSettings.isNavigationDrawerFoldersVisible(activity);
    }

    /**
     * Premium is hidden for premium users, or when its preference is off.
     */
    private boolean isPremiumHidden() {
        return settings.isEnabled() || !AppSettings.isNavigationDrawerPremiumVisible(activity);
    }

    private boolean isTrashHidden() {
        return !AppSettings.isNavigationDrawerTrashVisible(activity);
    }

    private boolean isStarredHidden() {
        return !AppSettings.isNavigationDrawerStarredVisible(activity);
    }

    private boolean isTagsHidden() {
        return !AppSettings.isNavigationDrawerTagsVisible(activity);
    }

    private boolean isSettingsHidden() {
        return !AppSettings.isNavigationDrawerSettingsVisible(activity);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled child view is reused when the list offers one.
        View view = createChildView(convertView, parent);
        ChildViewHolder holder = getChildViewHolder(view);

        // Recycled rows may come from any group, so visibility is reset on every bind before the
        // row is filled.
        holder.container.setVisibility(View.VISIBLE);
        holder.manageText.setVisibility(View.GONE);

        if (DrawerItem.getVisibleItemAt(activity, groupPosition) == DrawerItem.Folders) {
            // Positions below the folder count map to folders; the single extra slot that
            // getChildrenCount adds shows the "without category" row. With 3 folders, positions 0
            // to 2 are folders and position 3 shows the remaining entries.
            if (childPosition < folderList.getCount()) {
                bindFolderChild(groupPosition, childPosition, holder, folderList.getItem(childPosition));
            } else {
                bindNoCategoryChild(groupPosition, childPosition, holder, folderList.getRemainingEntries());
            }
        } else {
            // Any group other than Folders is bound as a tag group here.
            bindTagChild(groupPosition, childPosition, holder, tagList.getItem(childPosition));
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Before the lists are set, both groups report zero children, so expanding them shows
        // nothing rather than failing.
        if (DrawerItem.getVisibleItemAt(activity, groupPosition) == DrawerItem.Folders && folderList != null) {
            return folderList.getCount() + 1;
        } else if (DrawerItem.getVisibleItemAt(activity, groupPosition) == DrawerItem.Tags && tagList != null) {
            return tagList.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are bound straight from the cursors in getChildView, so no child object is
        // handed out.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position serves as the list id; the database id reaches the listener through the
        // click handler set in bindChildView.
        return childPosition;
    }

    @Override
    public int getGroupCount() {
        // Starts from every DrawerItem value and subtracts one for each hidden item; All is never
        // subtracted. For example, with seven values and both Trash and Premium hidden, the list
        // shows five groups.
        int count = DrawerItem.values().length;
        if (isStarredHidden()) {
            count--;
        }
        if (isFoldersHidden()) {
            count--;
        }
        if (isTagsHidden()) {
            count--;
        }
        if (isSettingsHidden()) {
            count--;
        }
        if (isTrashHidden()) {
            count--;
        }
        if (isPremiumHidden()) {
            count--;
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The fixed-language re-apply runs on every group bind.
        activity.reapplyFixedLanguage();

        if (convertView == null) {
            // A new header is inflated only when no recycled view is offered; either way the
            // header is fully rebound below.
            convertView = ViewUtils.inflateSafely(inflater, R.layout.navigation_drawer_group, parent, false);
        }
        bindGroupView(groupPosition, isExpanded, convertView);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Protected so that a subclass can supply its own child row.
     */
    protected View createChildView(View convertView, ViewGroup parent) {
        View result = convertView;
        if (convertView == null) {
            result = inflater.inflate(R.layout.navigation_drawer_child, parent, false);
        }
        return result;
    }

    protected ChildViewHolder getChildViewHolder(View view) {
        // The holder is read from the view's tag; when the tag is empty, a new holder is built by
        // looking up the four child views.
        ChildViewHolder holder = (ChildViewHolder)view.getTag();
        if (holder == null) {
            holder = new ChildViewHolder();
            holder.container = (LinearLayout)view.findViewById(R.id.llView);
            holder.manageText = (TextView)view.findViewById(R.id.tvManage);
            holder.nameText = (TextView)view.findViewById(R.id.tvName);
            holder.entryCountText = (TextView)view.findViewById(R.id.tvEntryCount);
        }
        return holder;
    }

    private void bindGroupView(int groupPosition, boolean isExpanded, View view) {
        ImageView iconView = (ImageView)view.findViewById(R.id.ivIcon);
        ImageView expanderView = (ImageView)view.findViewById(R.id.ivExpander);
        TextView captionText = (TextView)view.findViewById(R.id.tvCaption);
        TextView entryCountText = (TextView)view.findViewById(R.id.tvEntryCount);
        RelativeLayout selectionLayout = (RelativeLayout)view.findViewById(R.id.rlSelection);

        // If the layout lacks any of these views, the header is left unbound instead of failing.
        if (iconView == null || expanderView == null || captionText == null ||
            entryCountText == null || selectionLayout == null) {
            return;
        }
        // Zero means "none": a zero count shows empty text and a zero expander resource hides the
        // arrow.
        int iconResource = 0;
        int captionResource = 0;
        int entryCount = 0;
        int expanderResource = 0;
        DrawerItem item = DrawerItem.getVisibleItemAt(activity, groupPosition);

        // Only All, Starred and Trash carry a count, and only Folders and Tags get an arrow, whose
        // direction follows isExpanded.
        switch (item) {
            case All: {
                iconResource = R.drawable.ic_home_grey600_24dp;
                captionResource = R.string.diary;
                if (counts != null) {
                    entryCount = counts.getEntryCount();
                }
                break;
            }
            case Starred: {
                iconResource = R.drawable.ic_star_grey600_24dp;
                captionResource = R.string.favorites;
                if (counts != null) {
                    entryCount = counts.getStarredCount();
                }
                break;
            }
            case Trash: {
                iconResource = R.drawable.ic_delete_grey600_24dp;
                captionResource = R.string.trash;
                if (counts != null) {
                    entryCount = counts.getTrashCount();
                }
                break;
            }
            case Settings: {
                iconResource = R.drawable.ic_settings_grey600_24dp;
                captionResource = R.string.settings;
                break;
            }
            case Premium: {
                iconResource = R.drawable.ic_shopping_cart_grey600_24dp;
                captionResource = R.string.premium;
                break;
            }
            case Folders: {
                iconResource = R.drawable.ic_folder_grey600_24dp;
                captionResource = R.string.categories;
                if (isExpanded) {
                    expanderResource = R.drawable.ic_expand_less_grey600_18dp;
                } else {
                    expanderResource = R.drawable.ic_expand_more_grey600_18dp;
                }
                break;
            }
            case Tags: {
                iconResource = R.drawable.ic_folder_grey600_24dp;
                captionResource = R.string.tags;
                if (isExpanded) {
                    expanderResource = R.drawable.ic_expand_less_grey600_18dp;
                } else {
                    expanderResource = R.drawable.ic_expand_more_grey600_18dp;
                }
                break;
            }
        }

        ViewUtils.setImageResourceSafely(iconView, activity, iconResource);
        captionText.setText(activity.getString(captionResource));
        // Counts of zero or less show as empty text; a count of 12 shows "12".
        if (entryCount > 0) {
            entryCountText.setText(entryCount + "");
        } else {
            entryCountText.setText("");
        }
        if (expanderResource > 0) {
            expanderView.setVisibility(View.VISIBLE);
            ViewUtils.setImageResourceSafely(expanderView, activity, expanderResource);
        } else {
            expanderView.setVisibility(View.GONE);
        }
        // Folder and tag headers are marked non-clickable and silent; every other header is
        // clickable with sound.
        selectionLayout.setClickable(!DrawerItem.isFolderOrTagItem(item));
        selectionLayout.setSoundEffectsEnabled(!DrawerItem.isFolderOrTagItem(item));
        // Captured as a final copy so that the anonymous click handler can report the position it
        // was bound with.
        final int groupPos = groupPosition;
        selectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupClick(v, groupPos, getGroupId(groupPos));
                }
            }
        });
    }

    private void bindChildView(final int groupPosition, final int childPosition, ChildViewHolder holder,
                               final long id, String name, int entryCount) {
        // The bound id is also stored as the tag of the name view.
        holder.nameText.setTag(id);
        holder.nameText.setText(name);
        if (entryCount > 0) {
            holder.entryCountText.setText(entryCount + "");
        } else {
            holder.entryCountText.setText("");
        }

        holder.container.setClickable(true);

        // The handler captures the positions and id from this bind, so a recycled row reports
        // whatever it was last bound to.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onChildClick(view, groupPosition, childPosition, id);
                }
            }
        });
    }

    private void bindFolderChild(int groupPosition, int childPosition, ChildViewHolder holder, FolderCursor folder) {
        bindChildView(groupPosition, childPosition, holder, folder.getId(), FolderNames.nameOfCategory(folder),
                folder.getEntryCount());
    }

    private void bindNoCategoryChild(int groupPosition, int childPosition, ChildViewHolder holder, int entryCount) {
        // The "without category" row always carries id 0 and a localized label, with its count
        // taken from the wrapper's remaining entries.
        bindChildView(groupPosition, childPosition, holder, 0, activity.getString(R.string.without_category),
                entryCount);
    }

    private void bindTagChild(int groupPosition, int childPosition, ChildViewHolder holder, TagCursor tag) {
        bindChildView(groupPosition, childPosition, holder, tag.getId(), tag.getName(), tag.getEntryCount());
    }

    /**
     * Replacing the list closes the previous one and refreshes the view; passing the same instance
     * again does nothing, and passing null empties the folder group.
     */
    public void setFolderList(FolderCursorWrapper folderList) {
        if (this.folderList != folderList) {
            if (this.folderList != null) {
                this.folderList.close();
            }
            this.folderList = folderList;
            notifyDataSetChanged();
        }
    }

    public void setTagList(SortedTagList tagList) {
        // Same replacement rule as the folder list: the old tag list is closed before the new one
        // is stored.
        if (this.tagList != tagList) {
            if (this.tagList != null) {
                this.tagList.close();
            }
            this.tagList = tagList;
            notifyDataSetChanged();
        }
    }

    /**
     * Counts are not closed when replaced; a new instance only triggers a refresh.
     */
    public void setCounts(NavigationCounts counts) {
        if (this.counts != counts) {
            this.counts = counts;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the looked-up views of one child row; manageText is hidden on every bind.
     */
    protected class ChildViewHolder {
        LinearLayout container;
        TextView manageText;
        TextView nameText;
        TextView entryCountText;
    }
}
