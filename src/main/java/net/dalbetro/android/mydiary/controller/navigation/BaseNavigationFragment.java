/*
 * Runs the navigation drawer list and turns its clicks into saved settings and calls to the host
 * activity. A subclass supplies the expandable adapter. In onActivityCreated the adapter is built
 * first, then three loaders start and fill it with folders, tags and entry counts. Group and child
 * clicks save the chosen drawer view, folder or tag in AppSettings, then notify the
 * NavigationListener. setupDrawer attaches a drawer toggle that passes open and close events to
 * the same listener. The host must call setupDrawer before any configuration change or options
 * item reaches this fragment, because both use the toggle without a check.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;

import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseFragment;
import net.dalbetro.android.mydiary.controller.folderlist.FolderLoader;
import net.dalbetro.android.mydiary.controller.taglist.TagListLoader;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.DrawerToggle;
import net.dalbetro.android.util.ViewUtils;

public abstract class BaseNavigationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, NavigationDrawerAdapter.OnItemClickListener {

    /**
     * Set in onAttach only when the host implements NavigationListener. Click and drawer callbacks
     * call it without a null check, so the host is expected to implement the interface.
     */
    private NavigationListener listener;
    private DrawerLayout drawerLayout;
    private View drawerContainer;
    /**
     * Null until setupDrawer runs. onConfigurationChanged and onOptionsItemSelected dereference it
     * directly.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Built by setupAdapter. The loader callbacks drop their results while it is null.
     */
    protected NavigationDrawerAdapter adapter;

    /**
     * Kept separate from the fragment's own callbacks because the counts loader yields a
     * NavigationCounts, while this class implements the Cursor callbacks.
     */
    private LoaderManager.LoaderCallbacks<NavigationCounts> countsCallbacks = new LoaderManager.LoaderCallbacks<NavigationCounts>() {
        @Override
        public Loader<NavigationCounts> onCreateLoader(int i, Bundle bundle) {
            return new CountsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<NavigationCounts> loader, NavigationCounts navigationCounts) {
            if (adapter != null) {
                adapter.setCounts(navigationCounts);
            }
        }

        @Override
        public void onLoaderReset(Loader<NavigationCounts> loader) { }
    };

    // Loader ids: 0 = folders, 1 = tags, 2 = counts
    private void initFolderLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    private void initCountsLoader() {
        getLoaderManager().initLoader(2, null, countsCallbacks);
    }

    private void initTagLoader() {
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Re-expands the Folders group only when that row is shown and the user left it expanded, as
     * saved by onGroupClick.
     */
    protected void expandFoldersGroup() {
        if (AppSettings.isNavigationDrawerFoldersVisible(getActivity()) && AppSettings.isNavigationDrawerFoldersExpanded(getActivity())) {
            // The ordinal counts only rows that are shown, so hiding a row above Folders moves
            // this index up by one.
            int position = DrawerItem.getVisibleOrdinal(getActivity(), DrawerItem.Folders);
            if (!getListView().isGroupExpanded(position)) {
                getListView().expandGroup(position);
            }
        }
    }

    protected ExpandableListView getListView() {
        // Returns null before the view exists or after it is gone. setupAdapter and the click
        // handlers assume a view is present.
        return getView() == null ? null : (ExpandableListView) getView().findViewById(android.R.id.list);
    }

    protected void setupAdapter() {
        adapter = createAdapter();
        adapter.setOnItemClickListener(this);
        // Depending on ViewUtils.hasAttachInfoField, the adapter is either wrapped in
        // WrapperExpandableListAdapter or set directly.
        if (ViewUtils.hasAttachInfoField()) {
            getListView().setAdapter(new WrapperExpandableListAdapter(adapter));
        } else {
            getListView().setAdapter(adapter);
        }
        // Expansion runs after setAdapter, because the list needs the adapter's groups before a
        // group index means anything.
        expandFoldersGroup();
    }

    protected abstract NavigationDrawerAdapter createAdapter();

    protected void restartFolderLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    protected void restartCountsLoader() {
        getLoaderManager().restartLoader(2, null, countsCallbacks);
    }

    protected void restartTagLoader() {
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is created before the loaders start, so results delivered at once by
        // initLoader from an existing loader find it in place.
        setupAdapter();
        initFolderLoader();
        initTagLoader();
        initCountsLoader();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NavigationListener) {
            listener = (NavigationListener) activity;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Id 0 builds the folder loader and any other id builds the tag loader. The counts loader
        // uses countsCallbacks and never reaches this method.
        return i == 0 ? new FolderLoader(getActivity()) : new TagListLoader(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button tap that opens or closes the drawer. Other items
        // fall through to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The casts depend on onCreateLoader having built a FolderLoader for id 0 and a
        // TagListLoader otherwise. Data is read from the loader's own getters, not from the cursor
        // argument.
        if (loader.getId() == 0) {
            if (adapter != null) {
                adapter.setFolderList(((FolderLoader)loader).getData());
            }
        } else {
            if (adapter != null) {
                adapter.setTagList(((TagListLoader)loader).getTagList());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onGroupClick(View view, int groupPosition, long id) {
        DrawerItem item = DrawerItem.getVisibleItemAt(getActivity(), groupPosition);
        // Folder and tag rows are expandable groups. The folder group's new state (the inverse of
        // the current one) is saved; the tags flag says whether the Tags row shows at all, so it
        // is left alone. Then the list toggles the group itself. Other rows are saved as the
        // drawer view and selected at once.
        if (DrawerItem.isFolderOrTagItem(item)) {
            switch (item) {
                case Folders:
                    AppSettings.setNavigationDrawerFoldersExpanded(!getListView().isGroupExpanded(groupPosition));
                    break;
                case Tags:
                    break;
            }
            // The packed group position is turned into a flat row index. For example, with no list
            // headers, group 0 collapsed and group 1 expanded with three children, group 2 is at
            // flat position 5.
            getListView().performItemClick(view, getListView().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), id);
        } else {
            AppSettings.setNavigationDrawerView(getActivity(), item);
            listener.onSectionSelected(item);
        }
    }

    @Override
    public void onChildClick(View view, int groupPosition, int childPosition, long id) {
        // Only Folders and Tags have children, so any group other than Folders is treated as the
        // tag group.
        DrawerItem item = DrawerItem.getVisibleItemAt(getActivity(), groupPosition);

        if (item == DrawerItem.Folders) {
            AppSettings.setNavigationDrawerFolderId(getActivity(), getFolderIdFromView(view));
            listener.onSectionSelected(DrawerItem.Folders);
        } else {
            AppSettings.setNavigationDrawerTagId(getActivity(), getTagIdFromView(view));
            listener.onSectionSelected(DrawerItem.Tags);
        }
    }

    private long getFolderIdFromView(View view) {
        View nameView = view.findViewById(R.id.tvName);
        // Rows keep their folder or tag id as a Long tag on the tvName view. The cast unboxes it
        // to the returned long.
        return (Long)nameView.getTag();
    }

    private long getTagIdFromView(View view) {
        View nameView = view.findViewById(R.id.tvName);
        return (Long)nameView.getTag();
    }

    public void setupDrawer(int containerId, DrawerLayout drawerLayout) {
        // containerId is looked up in the activity. The resulting view is what the first-run code
        // opens.
        drawerContainer = getActivity().findViewById(containerId);
        this.drawerLayout = drawerLayout;
        // Besides toggling the drawer, this subclass forwards indicator, open and close events to
        // the listener.
        drawerToggle = new DrawerToggle(getActivity(), this.drawerLayout, R.string.my_diary, R.string.my_diary) {
            @Override
            public void onOpenStateChanged(boolean open) {
                listener.onDrawerIndicatorChanged(open);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                listener.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                listener.onDrawerClosed();
            }

        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // syncState is posted so it runs after the drawer layout has been laid out and any saved
        // open state restored, so the indicator matches the drawer.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // The learned flag is saved before the drawer opens, so the drawer opens by itself on the
        // first setup only.
        if (!AppSettings.isNavigationDrawerLearned(getActivity())) {
            AppSettings.setNavigationDrawerLearned(getActivity(), true);
            this.drawerLayout.openDrawer(drawerContainer);
        }
        // Enabling home-as-up gives the action bar the button that drawerToggle handles in
        // onOptionsItemSelected.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public interface NavigationListener {
        void onSectionSelected(DrawerItem item);
        void onDrawerIndicatorChanged(boolean rotated);
        void onDrawerClosed();
        void onDrawerOpened();
    }
}
