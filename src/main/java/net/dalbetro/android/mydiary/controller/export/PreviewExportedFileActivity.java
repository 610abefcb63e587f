/*
 * Previews an exported file, named by the launching intent's data URI, in a WebView. Files up to
 * sizeLimit bytes are loaded directly; larger ones are copied in the background by
 * LimitedFileCopier into a temp file whose name follows the intent's MIME type, then loaded by
 * UrlLoader, and a toast says the file is too big once the page finishes. onCreate sets up the
 * layout and toolbar, configures the WebView before starting the load, and onDestroy stops loading
 * and deletes the temp file.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.util.BackgroundExecutor;
import net.dalbetro.android.util.FileUtils;
import net.dalbetro.android.util.MimeTypes;
import net.dalbetro.android.util.ToastUtils;

public class PreviewExportedFileActivity extends BaseActivity {

    /**
     * Byte threshold compared with File.length(), both to decide truncation and as the copy limit.
     */
    static int sizeLimit = 200000;

    private static String textTempName = "limitedFile.txt";
    private static String htmlTempName = "limitedFile.html";

    File tempFile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File file = getSourceFile();

        // If inflating the layout fails, a toast is shown and the activity closes before any
        // WebView work.
        try {
            setContentView(R.layout.activity_preview_exported_file);
        }
        catch (Exception e) {
            ToastUtils.showToast(this, R.string.no_preview_available);
            finish();
            return;
        }
        setupToolbar();
        setTitle(file.getName());
        setHomeAsUp(true);
        applyTitleSpan();

        // A file of 200001 bytes is limited; one of exactly 200000 is not, matching the check in
        // loadPreview.
        boolean isFileLimited = file.exists() && file.length() > sizeLimit;
        configureWebView(isFileLimited);
        loadPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = getWebView();
        if (webView != null) {
            webView.stopLoading();
        }
        // Removes the truncated copy made by LimitedFileCopier, if one was created.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the too-big toast from showing after the user leaves.
        ToastUtils.cancelToast();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    /**
     * Plain-text exports use a .txt name and all other types a .html name, so the WebView renders
     * the copy the same way as the source; an IOException gives null and the copier then does
     * nothing.
     */
    final File getTempFile() {
        try {
            String fileName = getIntent().getType().equals(MimeTypes.TEXT_PLAIN) ? textTempName : htmlTempName;
            return new File(FileUtils.getDirectory(this, "temp"), fileName);
        }
        catch (IOException e) {
            return null;
        }
    }

    private File getSourceFile() {
        return new File(getIntent().getData().getPath());
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.webView);
    }

    private void loadPreview() {
        WebView webView = getWebView();
        if (webView != null) {
            File sourceFile = getSourceFile();
            // Large files are previewed from a truncated copy made in the background
            if (sourceFile.exists() && sourceFile.length() > sizeLimit) {
                // Runs off the UI thread so the copy does not block it; the WebView is loaded
                // later by UrlLoader.
                BackgroundExecutor.execute(new LimitedFileCopier(this, sourceFile, webView));
            }
            else {
                webView.loadUrl(Uri.fromFile(sourceFile).toString());
            }
        }
    }

    private void configureWebView(final boolean sizeLimited) {
        WebView webView = getWebView();
        if (webView != null) {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(false);
            // The preview loads a file:// URL, which API 30 and later refuse by default.
            webView.getSettings().setAllowFileAccess(true);

            // Hides the progress bar when loading ends and, for truncated files, warns with a long
            // toast unless the activity is paused.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    if (sizeLimited && !isPaused()) {
                        ToastUtils.showLongToast(PreviewExportedFileActivity.this, getString(R.string.exported_file_too_big),
                                false, true);
                    }
                }
            });
            webView.setHapticFeedbackEnabled(false);
            // Consuming long clicks, with haptics off, stops the WebView's own long-press
            // handling.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    return true;
                }
            });

        }
    }
}
