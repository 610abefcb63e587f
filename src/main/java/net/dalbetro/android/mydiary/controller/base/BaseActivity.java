/*
 * Base activity for the diary screens that sets up the toolbar, tracks activities it launches for
 * a result, and handles deferred recreation. Request code 1000 marks a login screen and any code
 * above 2000 an external system screen. These flags are set in startActivityForResult, saved
 * across recreation and cleared in onActivityResult, where returning from a system screen marks
 * the app unlocked if this activity is lockable. On create it reads the backup-file and lockable
 * intent extras, takes the repository from the app, and refreshes date formats and folder names.
 * requestRecreate only sets a flag, and consumeRecreateRequest acts on it.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.Fonts;

public class BaseActivity extends net.dalbetro.android.mydiary.controller.BaseActivity implements Base {

    private boolean recreatePending = false;

    /**
     * Stored by onCreateOptionsMenu for subclasses; null until the menu is first created.
     */
    protected Menu optionsMenu;

    /**
     * Guards the layout listener in applyTitleSpan so the title is given the span at most once.
     */
    private boolean titleSpanApplied = false;

    /**
     * True when the launching intent carries a "BackupFileName" extra, whatever its value.
     */
    private boolean backupFileMode = false;
    /**
     * Read from "IsActivityLockable", defaulting to true when the extra is absent.
     */
    private boolean lockable = true;
    private boolean loginStarted = false;
    private boolean systemActivityStarted = false;

    protected DiaryRepository repository;

    protected void applyTitleSpan() {
        // Applies the custom typeface to the toolbar title once, after the toolbar has been laid out.
        ViewGroup toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Toolbar toolbar = getToolbar();
                    // The listener stays registered and runs on every layout, but it acts only the
                    // first time the title is truncated; a title that is never truncated keeps its
                    // plain typeface.
                    if (!titleSpanApplied && toolbar != null && toolbar.isTitleTruncated()) {
                        titleSpanApplied = true;

                        CharSequence title = toolbar.getTitle();
                        if (title != null) {
                            SpannableString spannable = new SpannableString(title);
                            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(Fonts.getTypeface());
                            spannable.setSpan(typefaceSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            toolbar.setTitle(spannable);
                        }
                    }
                }
            });
        }
    }

    protected Toolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    public boolean isBackupFileMode() {
        return backupFileMode;
    }

    public boolean isLockable() {
        return lockable;
    }

    public boolean isLoginStarted() {
        return loginStarted;
    }

    public void requestRecreate() {
        recreatePending = true;
    }

    protected void setupToolbar() {
        Toolbar toolbar = getToolbar();
        setSupportActionBar(toolbar);

        // Keep the shadow drawn above the other views.
        final View shadow = findViewById(R.id.toolbarShadow);
        if (shadow != null) {
            shadow.bringToFront();
        }
    }

    /**
     * Clears the pending flag and returns whether it was set, so each request is acted on once.
     * With finish true, the activity is rebuilt in a posted runnable: by recreate() below Android
     * N, otherwise by starting its own intent again and finishing. With finish false, recreate()
     * is posted below N and called at once from N on. Posting runs the work after the current
     * callback has returned.
     */
    public boolean consumeRecreateRequest(boolean finish) {
        boolean result = recreatePending;
        recreatePending = false;
        if (result) {
            if (finish) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            recreate();
                        } else {
                            startActivity(getIntent());
                            finish();
                        }
                    }
                });
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                });
            } else {
                recreate();
            }
        }

        return result;
    }

    /**
     * Brings back the toolbar's own title, for screens that hid their custom title view.
     */
    protected void restoreDefaultActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    protected void setHomeAsUp(boolean enabled) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    protected void setColoredSubtitle(int subtitleId) {
        SpannableString subtitle = new SpannableString(getString(subtitleId));
        // The colour comes from the current app theme's action-bar title colour, so the subtitle
        // matches the title.
        ForegroundColorSpan span = new ForegroundColorSpan(AppSettings.getAppTheme().getActionBarTitleColor(this));
        subtitle.setSpan(span, 0, subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Assumes the layout has a toolbar, since getToolbar returns null otherwise.
        getToolbar().setSubtitle(subtitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            loginStarted = false;
        } else if (requestCode > 2000 && systemActivityStarted) {
            systemActivityStarted = false;
            if (isLockable()) {
                app.markUnlocked();
            }
        }
        logLifecycle("onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        backupFileMode = intent.hasExtra("BackupFileName");
        lockable = intent.getBooleanExtra("IsActivityLockable", true);
        repository = app.getDataStoreFor(this);

        // Restores the launch flags so that a result arriving after recreation still clears them.
        if (savedInstanceState != null) {
            loginStarted = savedInstanceState.getBoolean("LoginActivityStartedForResult");
            systemActivityStarted = savedInstanceState.getBoolean("SystemActivityStartedForResult");
        }

        DateUtils.refreshFormats(this);
        FolderNames.refreshStrings(this);
        logLifecycle("onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        logLifecycle("onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logLifecycle("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logLifecycle("onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logLifecycle("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logLifecycle("onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LoginActivityStartedForResult", loginStarted);
        outState.putBoolean("SystemActivityStartedForResult", systemActivityStarted);
        logLifecycle("onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        // A system screen launched for a result is still outstanding. markUnlocked is called
        // before super.onStart(), so the mark is in place before the superclass's own start
        // handling runs.
        if (systemActivityStarted && isLockable()) {
            app.markUnlocked();
        }

        super.onStart();
        logLifecycle("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        logLifecycle("onStop");
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Flags are set after launching. Codes below 1000 and from 1001 to 2000 set neither flag.
        if (requestCode == 1000) {
            loginStarted = true;
        } else if (requestCode > 2000) {
            systemActivityStarted = true;
        }
        logLifecycle("startActivityForResult: " + requestCode);
    }

    // Lifecycle hook; intentionally does nothing.
    private void logLifecycle(String callback) {
    }
}
