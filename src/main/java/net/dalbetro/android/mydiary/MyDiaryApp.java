/*
 * Builds the diary repository, backup manager and exporter once at start-up and hands them out
 * through a static instance. It decides when the PIN or password lock must be shown: activity
 * start and stop callbacks keep a count of started activities and a needs-unlock flag, and compare
 * the time since the last unlock with the configured auto-lock delay. It also records the system
 * locale and dark-mode state on each configuration change and can apply a user-chosen language to
 * a context's resources.
 */
package net.dalbetro.android.mydiary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import java.util.Locale;

import net.dalbetro.android.mydiary.DiaryConstants.Language;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.backup.BackupManager;
import net.dalbetro.android.mydiary.codec.Codecs;
import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.controller.LoginActivity;
import net.dalbetro.android.mydiary.controller.base.Base;
import net.dalbetro.android.mydiary.database.DiaryDatabase;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.export.DiaryExporter;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.ViewUtils;

public class MyDiaryApp extends Application {
    private static MyDiaryApp m_instance;
    private static boolean m_isInitialized;

    private DiaryRepository m_dataStore;
    private DiaryExporter m_exporter;
    private BackupManager m_backupManager;

    /**
     * Starts minus stops reported through the activity callbacks below; zero means none of those
     * activities is currently started.
     */
    private int m_activityCount;
    /**
     * -1 means the time is not yet known, so getLastUnlockTime loads the persisted last touch time
     * once.
     */
    private long m_lastUnlockTime = -1;
    private boolean m_needsUnlock = true;
    private boolean m_lock = false;

    private Locale m_currentLocale = null;
    private Locale m_overridenLocale = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public boolean shouldRequireUnlock() {
        // Example: with a 30 s delay and the last unlock 40,000 ms ago, 40000 > 30000, so an
        // unlock is needed; setLocked(true) requires one regardless of time.
        return m_lock || (m_needsUnlock && System.currentTimeMillis() - getLastUnlockTime() > m_dataStore.getAutoLockDelay().getDelaySeconds() * 1000);
    }

    public void markUnlocked() {
        m_lastUnlockTime = System.currentTimeMillis();
        m_needsUnlock = false;
    }

    private void applyNightMode(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isSystemDarkMode = uiMode == Configuration.UI_MODE_NIGHT_YES;
            AppSettings.setSystemDarkMode(isSystemDarkMode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyConfiguration(newConfig);
    }

    private void applyConfiguration(Configuration configuration) {
        storeLocale(configuration);
        applyNightMode(configuration);
    }

    private void storeLocale(Configuration configuration) {
        try {
            // Cloning keeps the stored value apart from the Configuration object; a null locale
            // throws, and the exception is logged and the earlier value kept.
            m_currentLocale = (Locale) configuration.locale.clone();
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    public static MyDiaryApp getInstance() {
        return m_instance;
    }

    private long getLastUnlockTime() {
        // A touch time in the future is treated as 0, which makes the elapsed time large and so
        // requires the lock.
        if (m_lastUnlockTime == -1) {
            long lastTouchTime = AppSettings.getLastTouchTime();
            if (lastTouchTime > System.currentTimeMillis()) {
                // Last touch time has been set to a future time, ignoring it
                lastTouchTime = 0;
            }
            m_lastUnlockTime = lastTouchTime;
        }
        return m_lastUnlockTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_instance = this;

        Logger.init(false, "MyDiary");
        Logger.log("MY DIARY - MEMOIR - APPLICATION CREATE");

        // The repository is created first because BackupManager, AppSettings, PremiumHelper and
        // SyncPrefs all receive it; m_isInitialized is set last, so isReady stays false until
        // setup finishes.
        initDataStore();
        m_backupManager = new BackupManager(this, m_dataStore);
        m_exporter = new DiaryExporter(this);

        AppSettings.initialize(this, m_dataStore);
        Fonts.init(this);
        Codecs.registerCodecs();
        PremiumHelper.setSettings(m_dataStore);
        SyncPrefs.setDatabase(m_dataStore);
        SyncScheduler.startTimer(this);
        ViewUtils.disableDrawerShadow();

        // Records the starting locale, which applyLanguage needs before it does anything, and the
        // starting dark-mode state.
        applyConfiguration(getResources().getConfiguration());

        m_isInitialized = true;
    }

    private void initDataStore() {
        try {
            m_dataStore = new DiaryDatabase(this);
        } catch (SQLiteException exc) {
            // Retries once with the application context; a second SQLiteException propagates out
            // of onCreate.
            m_dataStore = new DiaryDatabase(getApplicationContext());
        }
    }

    public static boolean isReady() {
        return m_instance != null && m_isInitialized;
    }

    /**
     * Returns true only when it has changed both the default locale and the context's resource
     * configuration. Auto uses the stored system locale; otherwise the cached override is rebuilt
     * only when its language or country differs from the setting. Before onCreate has stored a
     * locale, or on any exception, it returns false.
     */
    public boolean applyLanguage(Context context) {
        boolean hasChanged = false;
        if (m_currentLocale != null) {
            try {
                Language appLanguage = AppSettings.getAppLocale();
                Locale localeToApply;
                if (appLanguage.equals(Language.Auto)) {
                    localeToApply = m_currentLocale;
                } else {
                    if (m_overridenLocale == null || !m_overridenLocale.getLanguage().equalsIgnoreCase(appLanguage.getLanguageCode()) || !m_overridenLocale.getCountry().equalsIgnoreCase(appLanguage.getCountryCode())) {
                        m_overridenLocale = new Locale(appLanguage.getLanguageCode(), appLanguage.getCountryCode());
                    }
                    localeToApply = m_overridenLocale;
                }

                Resources resources = context.getResources();
                Configuration configuration = resources.getConfiguration();

                if (!localeToApply.equals(configuration.locale) || !localeToApply.equals(Locale.getDefault())) {
                    Locale.setDefault(localeToApply);
                    configuration.locale = localeToApply;
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                    hasChanged = true;
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
        return hasChanged;
    }

    public void markUnlockedIfSecure(BaseActivity activity) {
        if (activity instanceof Base && ((Base)activity).isLockable()) {
            markUnlocked();
        }
    }

    public void onActivityStarted(BaseActivity activity) {
        if (activity instanceof Base) {
            Base secureActivity = (Base)activity;
            // markUnlocked clears m_needsUnlock before the login screen opens, so activities that
            // start next do not launch it again; request code 1000 and the IsAutoStarted extra
            // mark this launch.
            if (m_dataStore.getLockType() != LockType.None && secureActivity.isLockable() && m_needsUnlock && System.currentTimeMillis() - getLastUnlockTime() > m_dataStore.getAutoLockDelay().getDelaySeconds() * 1000) {
                markUnlocked();
                if (!secureActivity.isLoginStarted()) {
                    Intent loginIntent = new Intent(activity, LoginActivity.class);
                    loginIntent.putExtra("IsAutoStarted", true);
                    activity.startActivityForResult(loginIntent, 1000);
                }
            }
        }
        m_activityCount++;
    }

    public void onActivityStopped(BaseActivity activity) {
        boolean isBaseActivity = activity instanceof Base;
        // Configuration changes such as rotation stop and restart an activity without leaving the
        // app, so they do not re-arm the lock.
        if (isBaseActivity && !activity.isChangingConfigurations()) {
            m_needsUnlock = true;
        }
        m_activityCount--;
        // The count reaching zero means the app went to the background. The time is persisted only
        // when a lock with a nonzero delay is active, and getLastUnlockTime reads it back only
        // while m_lastUnlockTime is still -1, that is, in a fresh instance.
        if (isBaseActivity && m_activityCount == 0 && ((Base)activity).isLockable() && !activity.isChangingConfigurations() && m_dataStore.getLockType() != LockType.None && m_dataStore.getAutoLockDelay().getDelaySeconds() > 0) {    // Application just went AWAY
            AppSettings.setLastTouchTime(System.currentTimeMillis());
        }
    }

    public DiaryRepository getDataStore() {
        return m_dataStore;
    }

    public DiaryExporter getExporter() {
        return m_exporter;
    }

    public DiaryRepository getDataStoreFor(Activity activity) {
        if (activity instanceof Base) {
            // Activities in backup-file mode read the backup manager's database instead of the
            // main repository.
            if (((Base)activity).isBackupFileMode()) {
                return getBackupManager().getDatabase();
            } else {
                return getDataStore();
            }
        } else {
            return getDataStore();
        }
    }

    public BackupManager getBackupManager() {
        return m_backupManager;
    }

    /**
     * While this is true, shouldRequireUnlock returns true whatever the delay.
     */
    public void setLocked(boolean lock) {
        m_lock = lock;
    }
}
