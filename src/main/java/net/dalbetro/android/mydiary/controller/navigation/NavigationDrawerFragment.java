/*
 * Drives the navigation drawer screen on top of BaseNavigationFragment, adding a sync status area
 * and a list footer sized to match it. One broadcast receiver listens for app data and sync events
 * and, depending on the action, restarts the folder, tag or count loaders, refreshes the adapter,
 * or redraws the sync area. The sync state is kept in syncProgress (-1 when unknown) and
 * syncStatus, which is loaded from SyncPrefs, and updateSyncView renders both. Receivers are
 * registered in onAttach and removed in onDetach, while the sync view is wired in
 * onActivityCreated once the layout exists. Taps on Settings and Premium, and on the last child
 * row of a group, go to the hosting activity's NavigationDrawerListener; other taps go to the base
 * class.
 */
package net.dalbetro.android.mydiary.controller.navigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.mydiary.sync.SyncAccount;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.util.AnimationHelper;
import net.dalbetro.android.util.StringUtils;
import net.dalbetro.android.util.ViewUtils;

public class NavigationDrawerFragment extends BaseNavigationFragment implements View.OnClickListener {
    /**
     * Set in onAttach only when the hosting activity implements this interface.
     */
    public interface NavigationDrawerListener extends BaseNavigationFragment.NavigationListener {
        void startSync();
        void openSettings();
        void openPremium();
        void addFolder();
        void addTag();
    }

    private NavigationDrawerListener listener;
    /**
     * -1 means no progress is known, which hides the percentage; the value is saved in
     * onSaveInstanceState and restored in onActivityCreated.
     */
    private int syncProgress = -1;
    /**
     * Null until loadSyncStatus runs, which happens in onActivityCreated, on a last-sync-info
     * broadcast, and through refreshSync(true).
     */
    private SyncPrefs.SyncStatusInfo syncStatus;

    /**
     * One receiver instance is registered twice: with the local broadcast manager and with the
     * activity for the provider action.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // Changes to entries, sync data or provider data reload both folders and counts;
                // tag changes reload tags and counts instead.
                if (intent.getAction().equals("net.dalbetro.android.mydiary.ENTRIES_CHANGED") ||
                        intent.getAction().equals("net.dalbetro.android.mydiary.SYNC_DATA_CHANGED") ||
                        intent.getAction().equals("net.dalbetro.android.mydiary.PROVIDER_DATA_CHANGED")) {
                    restartFolderLoader();
                    restartCountsLoader();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.FOLDERS_CHANGED")) {
                    restartFolderLoader();
                    restartCountsLoader();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.TAGS_CHANGED")) {
                    restartTagLoader();
                    restartCountsLoader();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.PREMIUM_TURNED_ON") ||
                           intent.getAction().equals("net.dalbetro.android.mydiary.PREMIUM_TURNED_OFF") ||
                           intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_NAVIGATION_DRAWER_UPDATE_REQUIRED")) {
                    // Premium and drawer-update events only redraw, so the adapter re-reads the
                    // visibility preferences and premium state through getGroupCount.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.SYNC_PROGRESS_CHANGED")) {
                    // A broadcast without the extra yields -1, which hides the percentage.
                    syncProgress = intent.getIntExtra("Progress", -1);
                    updateSyncView();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_SYNC_STATUS_VISIBILITY_CHANGED")) {
                    updateSyncVisibility();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.LAST_SYNC_INFO_CHANGED")) {
                    loadSyncStatus();
                    updateSyncView();
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the last progress so that a recreated fragment can keep showing a running
            // sync's percentage.
            syncProgress = savedInstanceState.getInt("lastSyncProgress", -1);
        }
        // The status must be loaded before setupSyncView, because updateSyncView reads syncStatus
        // without a null check once sync is no longer active.
        loadSyncStatus();
        setupSyncView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NavigationDrawerListener) {
            listener = (NavigationDrawerListener)activity;
        }
        // Receivers are registered on attach, before any view exists, so every handler that
        // touches views first checks getView.
        registerReceivers();
    }

    @Override
    protected NavigationDrawerAdapter createAdapter() {
        // The repository passed here is the one held by the base class.
        return new FolderTagAdapter((BaseActivity)getActivity(), repository);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llSyncButton) {
            // The same button cancels a running sync or asks the host to start one.
            if (SyncAccount.isSyncActive()) {
                SyncAccount.cancelSync();
            } else {
                listener.startSync();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Picks the floating layout variant whenever ViewUtils.hasAttachInfoField reports true.
        if (ViewUtils.hasAttachInfoField()) {
            return inflater.inflate(R.layout.fragment_navigation_drawer_floating, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastSyncProgress", syncProgress);
    }

    @Override
    protected void setupAdapter() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added before the base class sets the adapter, since older Android list
        // views accept footer views only before an adapter is attached; updateFooterHeight then
        // keeps its height equal to the sync button's.
        getListView().addFooterView(inflater.inflate(R.layout.navigation_drawer_footer, null, false));
        super.setupAdapter();
    }

    private View getFooterView() {
        if (getListView() != null) {
            return getListView().findViewById(R.id.navigationDrawerFooter);
        } else {
            return null;
        }
    }

    private View getSyncView() {
        if (getView() != null) {
            return getView().findViewById(R.id.llSync);
        } else {
            return null;
        }
    }

    @Override
    public void onGroupClick(View view, int groupPosition, long groupId) {
        // Settings and Premium open their own screens through the host; all other groups are
        // handled by the base class.
        DrawerItem item = DrawerItem.getVisibleItemAt(getActivity(), groupPosition);
        if (item == DrawerItem.Settings) {
            listener.openSettings();
        } else if (item == DrawerItem.Premium) {
            listener.openPremium();
        } else {
            super.onGroupClick(view, groupPosition, groupId);
        }
    }

    @Override
    public void onChildClick(View view, int groupPosition, int childPosition, long childId) {
        // The last child of a group is treated as the add row: with 4 children, position 3 calls
        // addFolder in the Folders group and addTag in any other group.
        if (getListView().getExpandableListAdapter().getChildrenCount(groupPosition) == childPosition + 1) {
            if (DrawerItem.getVisibleItemAt(getActivity(), groupPosition) == DrawerItem.Folders) {
                listener.addFolder();
            } else {
                listener.addTag();
            }
        } else {
            super.onChildClick(view, groupPosition, childPosition, childId);
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("net.dalbetro.android.mydiary.ENTRIES_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.FOLDERS_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.TAGS_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.PREMIUM_TURNED_ON");
        intentFilter.addAction("net.dalbetro.android.mydiary.PREMIUM_TURNED_OFF");
        intentFilter.addAction("net.dalbetro.android.mydiary.ACTION_NAVIGATION_DRAWER_UPDATE_REQUIRED");
        intentFilter.addAction("net.dalbetro.android.mydiary.SYNC_PROGRESS_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.SYNC_DATA_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.LAST_SYNC_INFO_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.ACTION_SYNC_STATUS_VISIBILITY_CHANGED");
        // Local broadcasts stay inside the app's process; the provider action is registered
        // separately through the activity below.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("net.dalbetro.android.mydiary.PROVIDER_DATA_CHANGED");
        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    private void setupSyncView() {
        View syncLayout = getSyncView();
        if (syncLayout != null) {
            syncLayout.findViewById(R.id.llSyncButton).setOnClickListener(this);
            // The footer is resized each time the sync layout is laid out, so it follows changes
            // in the button's height.
            syncLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateFooterHeight();
                }
            });
        }

        // Applies the visibility preference at once, collapsing the footer if sync status is
        // hidden.
        updateSyncVisibility();
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        getActivity().unregisterReceiver(syncReceiver);
    }

    // Sizes the list footer to the sync button's height, or collapses it when sync status is hidden.
    private void updateFooterHeight() {
        View footerView = getFooterView();
        if (footerView != null) {
            if (AppSettings.isNavigationDrawerSyncStatusVisible(getActivity())) {
                View syncLayout;
                if (getView() != null) {
                    syncLayout = getView().findViewById(R.id.llSyncButton);
                } else {
                    syncLayout = null;
                }

                if (syncLayout != null) {
                    // The height is 0 before the first layout pass; the layout listener runs this
                    // again once the button is measured.
                    int height = syncLayout.getHeight();
                    // Layout params are reset only when the heights differ, because each reset
                    // causes another layout pass.
                    if (footerView.getHeight() != height) {
                        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    }
                }
            } else {
                footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        }
    }

    private void loadSyncStatus() {
        syncStatus = SyncPrefs.getSyncStatus();
    }

    private void setSyncMessage(String text) {
        TextView syncMessage;
        if (getView() != null) {
            syncMessage = (TextView)getView().findViewById(R.id.tvSyncMessage);
        } else {
            syncMessage = null;
        }

        // The text is set only when it differs, which avoids needless relayout on repeated
        // updates.
        if (syncMessage != null && !syncMessage.getText().equals(text)) {
            syncMessage.setText(text);
        }
    }

    private void updateSyncVisibility() {
        if (getView() != null) {
            View syncView = getSyncView();
            if (syncView != null) {
                // When the view is shown, the footer height follows from the layout listener; when
                // it is hidden, the footer is collapsed here.
                if (AppSettings.isNavigationDrawerSyncStatusVisible(getActivity())) {
                    syncView.setVisibility(View.VISIBLE);
                } else {
                    syncView.setVisibility(View.GONE);
                    updateFooterHeight();
                }
            }
        }
    }

    private void updateSyncView() {
        if (getView() != null) {
            ImageView syncImage = (ImageView)getView().findViewById(R.id.ivSync);
            TextView tvProgressText = (TextView)getView().findViewById(R.id.tvSyncProgress);

            if (syncImage == null || tvProgressText == null) {
                return;
            }

            // While a sync runs, the icon rotates and the text shows the syncing message plus the
            // percentage when known; a progress of 42 shows "42%".
            if (SyncAccount.isSyncActive()) {
                ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_sync);
                AnimationHelper.startAnimationOnce(getActivity(), syncImage, R.anim.sync_rotate);

                setSyncMessage(getString(R.string.syncing));
                if (syncProgress != -1) {
                    tvProgressText.setText(String.format("%d%%", syncProgress));
                    tvProgressText.setVisibility(View.VISIBLE);
                } else {
                    tvProgressText.setVisibility(View.GONE);
                }
            } else {
                ((BaseActivity)getActivity()).reapplyFixedLanguage();

                // Progress is reset once sync stops, so an old percentage cannot reappear when the
                // next sync starts.
                syncProgress = -1;
                AnimationHelper.stopAnimation(syncImage);
                switch (syncStatus.status) {
                    case Never: {
                        ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_sync);
                        setSyncMessage(getString(R.string.not_synced) + " " + getString(R.string.tap_here_to_sync));
                        break;
                    }
                    case Success: {
                        ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_sync);
                        setSyncMessage(getString(R.string.last_sync_X,
                                StringUtils.replaceSpacesWithNbsp(DateFormatter.formatDateAndTime(DateStyle.Long, syncStatus.time))));
                        break;
                    }
                    case Failure: {
                        ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_sync);
                        String errorDescription = syncStatus.message;
                        // The failure text gets a second line only when a message is present; an
                        // empty message adds nothing.
                        if (!errorDescription.isEmpty()) {
                            errorDescription = "\n" + errorDescription;
                        }

                        setSyncMessage(getString(R.string.last_sync_failed_X,
                                StringUtils.replaceSpacesWithNbsp(DateFormatter.formatDateAndTime(DateStyle.Long, syncStatus.time))) + errorDescription);
                        break;
                    }
                    case Canceled: {
                        ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_sync);
                        setSyncMessage(syncStatus.message);
                        break;
                    }
                    case InProgress: {
                        ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_sync);
                        setSyncMessage(getString(R.string.sync_canceled_sentence) + "\n" + getString(R.string.app_must_be_running));
                        break;
                    }
                    // Any other status shows a warning icon with the stored message as it is.
                    default: {
                        ViewUtils.setImageResourceSafely(syncImage, getActivity(), R.drawable.ic_warning_white_24dp);
                        setSyncMessage(syncStatus.message);
                        break;
                    }
                }
                // The percentage is hidden for every status once sync is inactive.
                tvProgressText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lets the host redraw the sync area; passing true reloads the stored status first, while
     * false redraws with the status already held.
     */
    public void refreshSync(boolean updateSyncStatus) {
        if (updateSyncStatus) {
            loadSyncStatus();
        }
        updateSyncView();
    }
}
