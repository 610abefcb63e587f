/*
 * Shows the tag list screen, with add, rename and delete. Loader 0 creates a TagListLoader, and
 * its sorted list is handed to TagListAdapter when loading finishes. A local broadcast receiver
 * restarts that loader on tag or sync data changes. Row clicks carry the tag id in the view's tag.
 * Deleting stores the id in selectedTagId, asks for confirmation, then looks the tag up again and
 * runs DeleteTagTask inside a BackgroundTaskDialog. selectedTagId is kept across recreation
 * through instance state.
 */
package net.dalbetro.android.mydiary.controller.taglist;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BackgroundTaskDialog;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.task.DeleteTagTask;

public class ManageTagsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialogFragment.ConfirmListener {

	private TagListAdapter tagAdapter;
	private long selectedTagId;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so changes also trigger a reload while
	 * the activity is in the background.
	 */
	private BroadcastReceiver tagsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadTags();
		}
	};

	private void initAdapter() {
		tagAdapter = new TagListAdapter(this);
		getListView().setAdapter(tagAdapter);
	}

	private TextView getEmptyView() {
		return (TextView) findViewById(R.id.empty);
	}

	private ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	private void showList() {
		getListView().setVisibility(View.VISIBLE);
		findViewById(R.id.progress).setVisibility(View.GONE);
	}

	private void startLoader() {
		showProgress();
		// initLoader reuses an existing loader with id 0 after recreation instead of loading
		// again; reloadTags uses restartLoader to force a fresh query.
		getLoaderManager().initLoader(0, null, this);
	}

	private void registerTagsReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.dalbetro.android.mydiary.TAGS_CHANGED");
		filter.addAction("net.dalbetro.android.mydiary.SYNC_DATA_CHANGED");

		LocalBroadcastManager.getInstance(this).registerReceiver(tagsChangedReceiver, filter);
	}

	private void initEmptyView() {
		setHomeAsUp(true);
		getEmptyView().setText(getString(R.string.no_tags));
		getListView().setEmptyView(getEmptyView());
	}

	private void unregisterTagsReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tagsChangedReceiver);
	}

	private void reloadTags() {
		getLoaderManager().restartLoader(0, null, this);
	}

	public void showProgress() {
		getListView().setVisibility(View.GONE);
		findViewById(R.id.empty).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration comes first; a broadcast only restarts the loader, which works before the
		// layout exists.
		registerTagsReceiver();
		setContentView(R.layout.activity_manage_tags);

		setupToolbar();
		setTitle(R.string.manage_tags);
		initEmptyView();
		initAdapter();
		startLoader();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TagListLoader(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manage_tags, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onDeleteClick(View view) {
		// getTagIdFromView expects the Long id that TagListAdapter puts in the row's edit and
		// delete views.
		selectedTagId = getTagIdFromView(view);
		// The id is kept in a field, not in the dialog, so onConfirmed reads it back later.
		ConfirmDialogFragment.newInstanceWithTextOnly(R.string.delete, getString(R.string.delete_tag_confirm)).show(getFragmentManager(), "delete");
	}

	@Override
	protected void onDestroy() {
		unregisterTagsReceiver();
		super.onDestroy();
	}

	public void onEditClick(View view) {
		EditTagDialogFragment.newInstance(getTagIdFromView(view)).show(getFragmentManager(), "renametag");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null makes the adapter close the old list's cursor and show no rows.
		tagAdapter.setTagList(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.miAdd:
				EditTagDialogFragment.newTagInstance().show(getFragmentManager(), "newtag");
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				// Unhandled items return false so other handlers can process them.
				return false;
		}

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the id so that a confirm dialog recreated with the activity still deletes the
		// tag the user chose.
		selectedTagId = savedInstanceState.getLong("selectedTagId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedTagId", selectedTagId);
	}

	private long getTagIdFromView(View view) {
		return (long) view.getTag();
	}

	private void deleteTag(Tag tag) {
		BackgroundTaskDialog.newInstance(new DeleteTagTask(this, tag)).show(getFragmentManager(), "deletetag");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		TagListLoader tagLoader = (TagListLoader) loader;
		// The adapter takes the SortedTagList built in loadInBackground, which wraps the same
		// cursor as data, not data itself.
		tagAdapter.setTagList(tagLoader.getTagList());
		showList();
	}

	@Override
	public void onConfirmed(ConfirmDialogFragment dlg) {
		// The tag is fetched again at confirm time; if it no longer exists, for example after a
		// sync, nothing is deleted.
		Tag tag = app.getDataStore().getTag(selectedTagId);

		if (tag != null) {
			deleteTag(tag);
		}
	}
}
