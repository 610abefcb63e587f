/*
 * Loads the diary's entry cursor on a background load and, in the same pass, builds and prepares
 * an EntryIndexer over it through the supplied factory. Callers read the cursor from the load
 * result and the indexer from getAdapter.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.app.Activity;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.model.EntryCursor;
import net.dalbetro.android.util.CursorLoaderBase;

public class EntryListLoader extends CursorLoaderBase {
    private Activity activity;
    private AdapterFactory adapterFactory;
    private MyDiaryApp app;
    private EntryIndexer adapter;

    public interface AdapterFactory {
        EntryIndexer create(Activity activity, EntryCursor entryCursor);
    }

    public EntryListLoader(Activity activity, AdapterFactory adapterFactory) {
        super(activity.getApplicationContext());
        this.activity = activity;
        this.adapterFactory = adapterFactory;
        app = (MyDiaryApp) activity.getApplication();
    }

    public EntryIndexer getAdapter() {
        return adapter;
    }

    @Override
    public EntryCursor loadInBackground() {
        EntryCursor entryCursor = app.getDataStoreFor(activity).getEntryCursor();
        EntryIndexer adapter = adapterFactory.create(activity, entryCursor);
        adapter.prepare();
        // Assigned only after prepare() returns, so getAdapter gives null until the first load has
        // finished.
        this.adapter = adapter;

        return entryCursor;
    }
}
