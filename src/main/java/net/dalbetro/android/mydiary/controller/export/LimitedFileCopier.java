/*
 * Copies a size-limited part of the previewed file to the activity's temp file on a background
 * thread, and if the copy succeeds, posts a UrlLoader to the UI thread to show it. The temp file
 * is shared through the activity's tempFile field, which UrlLoader reads and onDestroy deletes.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import net.dalbetro.android.util.FileUtils;

class LimitedFileCopier implements Runnable {

    final PreviewExportedFileActivity activity;
    final File sourceFile;
    final WebView webView;

    LimitedFileCopier(PreviewExportedFileActivity activity, File sourceFile, WebView webView) {
        this.activity = activity;
        this.sourceFile = sourceFile;
        this.webView = webView;
    }

    @Override
    public void run() {
        // Stored on the activity so UrlLoader can load it and onDestroy can delete it.
        activity.tempFile = activity.getTempFile();
        if (activity.tempFile != null) {
            try {
                if (FileUtils.copyLimited(sourceFile, activity.tempFile,
                        PreviewExportedFileActivity.sizeLimit)) {
                    // WebView calls must happen on the UI thread.
                    activity.runOnUiThread(new UrlLoader(this));
                }
            }
            catch (IOException e) {
                // Fail silently
            }
        }
    }
}
