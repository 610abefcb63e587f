/*
 * Runs on the UI thread and points the copier's WebView at the activity's temp file.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.net.Uri;

class UrlLoader implements Runnable {
    final LimitedFileCopier copier;

    UrlLoader(LimitedFileCopier copier) {
        this.copier = copier;
    }

    @Override
    public void run() {
        copier.webView.loadUrl(Uri.fromFile(copier.activity.tempFile).toString());
    }
}
