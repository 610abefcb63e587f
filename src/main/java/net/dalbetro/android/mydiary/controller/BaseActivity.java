/*
 * Shared base for the app's activities. On create it applies the configured theme and status bar
 * colour, plus a black navigation bar when the resolved background is dark, then gets the
 * application object and applies its language. Afterwards it reports start, stop and pause to that
 * object and keeps paused and destroyed flags that subclasses can query. The theme is set right
 * after super.onCreate, so subclasses must call super.onCreate before setContentView.
 */
package net.dalbetro.android.mydiary.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.ThemeUtils;

public class BaseActivity extends AppCompatActivity {

    protected MyDiaryApp app;
    private boolean isPaused = false;
    private boolean wasDestroyed = false;

    public void reapplyFixedLanguage() {
        // Only a fixed locale is reapplied on resume; with Auto nothing happens here, and a null
        // app (before onCreate has run) is skipped.
        if (AppSettings.getAppLocale() != DiaryConstants.Language.Auto) {
            if (app != null) {
                app.applyLanguage(this);
            }
        }
    }

    public boolean wasDestroyed() {
        return wasDestroyed;
    }

    public boolean isPaused() {
        return isPaused;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppSettings.getAppTheme().getStyleResId());
        ThemeUtils.applyDefaultStatusBarColor(this);
        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark){
            ThemeUtils.setNavigationBarBlack(this);
        }
        if (MyDiaryApp.isReady()) {
            app = MyDiaryApp.getInstance();
        } else {
            app = (MyDiaryApp) getApplication();
        }
        app.applyLanguage(this);
    }

    @Override
    protected void onDestroy() {
        // Set before delegating; delayed tasks in subclasses read it through wasDestroyed() to
        // skip window work once the activity is gone.
        wasDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        app.markUnlockedIfSecure(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reapplyFixedLanguage();
        isPaused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.onActivityStopped(this);
    }
}
