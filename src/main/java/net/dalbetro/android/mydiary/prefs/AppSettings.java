/*
 * Holds the app's user preferences as static, lazily cached values backed by Android
 * SharedPreferences. initialize must run before anything else: it opens the default preference
 * file and a private app-lock file, and it stores the repository that holds the lock flag. Getters
 * load a value from preferences on first use, fall back to a default when it is missing or
 * unreadable, and cache it in a static field. Setters update that field and queue the write with
 * apply. Methods taking an Activity switch to a separate set of drawer, sort and search values
 * when that activity is in backup-file mode.
 */
package net.dalbetro.android.mydiary.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.export.ExportConstants.DateRange;
import net.dalbetro.android.mydiary.export.ExportConstants.ExportFormat;
import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.DiaryConstants.DateGrouping;
import net.dalbetro.android.mydiary.DiaryConstants.DateSortField;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.ExpandMode;
import net.dalbetro.android.mydiary.DiaryConstants.FolderSortField;
import net.dalbetro.android.mydiary.DiaryConstants.GroupBy;
import net.dalbetro.android.mydiary.DiaryConstants.Language;
import net.dalbetro.android.mydiary.DiaryConstants.SortOrder;
import net.dalbetro.android.mydiary.DiaryConstants.TagSortField;
import net.dalbetro.android.mydiary.DiaryConstants.TextLimit;
import net.dalbetro.android.mydiary.DiaryConstants.Theme;
import net.dalbetro.android.mydiary.DiaryConstants.ThemeMode;
import net.dalbetro.android.util.BackgroundExecutor;
import net.dalbetro.android.util.DeviceUtils;

/**
 * Only static members, so every caller in the process shares one cache. A value that a setter
 * changes is seen at once by all activities, without another read from disk. Nothing here
 * synchronizes access. The one background thread, started in loadLockState, touches only the lock
 * flag.
 */
public final class AppSettings
{
    /**
     * Fallback expand mode for both the normal and the backup grouping getters. It is private,
     * unlike the defaults below it.
     */
    private static ExpandMode defaultGrouping = ExpandMode.ExpandAll;
    /**
     * These public defaults are read only at the moment a getter falls back. Reassigning one
     * changes later fallbacks but leaves values already cached or stored as they are.
     */
    public static DateGrouping defaultGroupBy = DateGrouping.Month;
    public static GroupBy defaultSortBy = GroupBy.Date;

    public static DateSortField defaultSortByDate = DateSortField.Created;
    public static SortOrder defaultSortDirection = SortOrder.NewestFirst;
    /**
     * Also used once, at class initialization, to seed paneNavigationDrawerView. That field keeps
     * the value it had then, even if this one is reassigned later.
     */
    public static DrawerItem defaultNavigationView = DrawerItem.All;
    /**
     * Defaults for the export dialog, used when nothing is stored yet or the stored name no longer
     * matches an enum constant.
     */
    private static ExportFormat defaultExportFileType = ExportFormat.Text;
    private static DateRange defaultExportDateRange = DateRange.AllTime;

    /**
     * Default preference file, set by initialize. Any call that reads or writes it before
     * initialize fails with a NullPointerException.
     */
    private static SharedPreferences preferences;
    /**
     * Separate private file named "app_lock_preferences". It is used only by the last-touch-time
     * getter and setter, so that value lives apart from the rest of the settings.
     */
    private static SharedPreferences appLockPreferences;

    /**
     * Repository set by initialize. Only the lock flag is read and written through it, with
     * getTestDevice and setTestDevice.
     */
    private static DiaryRepository lockManager;
    /**
     * A null in any of these boxed fields means "not loaded yet". The matching getter fills it
     * from preferences on its first call. Setting a field back to null would force a reload on the
     * next read.
     */
    private static ExpandMode entryGrouping = null;
    /**
     * Each backup* twin caches the value used while the activity is in backup-file mode. It is
     * persisted under its own key prefixed with "Backup", so normal and backup sorting never
     * overwrite each other.
     */
    private static ExpandMode backupEntryGrouping = null;
    private static DateGrouping entryGroupBy = null;
    private static DateGrouping backupEntryGroupBy = null;
    private static GroupBy entrySortBy = null;
    private static GroupBy backupEntrySortBy = null;
    private static DateSortField entrySortByDate = null;
    private static DateSortField backupEntrySortByDate = null;
    private static SortOrder entrySortByDateDirection = null;
    private static SortOrder backupEntrySortByDateDirection = null;
    private static FolderSortField folderSortBy = null;
    private static TagSortField tagSortBy = null;
    private static DrawerItem navigationDrawerView = null;
    /**
     * The backup-mode drawer view is held only in memory and starts as the default view.
     * resetBackupNavigationDrawer sets it back to All.
     */
    private static DrawerItem paneNavigationDrawerView = defaultNavigationView;
    /**
     * Boxed so that null can mean "not loaded". The backup twin below is a primitive that starts
     * at 0 and is never persisted.
     */
    private static Long navigationDrawerFolderId = null;
    private static long paneFolderId;
    private static Long navigationDrawerTagId = null;
    private static long paneTagId;
    private static Boolean navigationDrawerLearned = null;
    private static Boolean backupNavigationDrawerLearned = null;
    /**
     * The search query is never written to preferences in either mode. It lives only as long as
     * the process.
     */
    private static String searchQuery = null;
    private static String paneSearchQuery = null;
    private static Boolean navigationDrawerPremiumVisible = null;
    private static Boolean navigationDrawerSettingsVisible = null;
    private static Boolean navigationDrawerTrashVisible = null;
    private static Boolean navigationDrawerStarredVisible = null;
    private static Boolean navigationDrawerFoldersVisible = null;
    private static Boolean navigationDrawerSyncStatusVisible = null;
    /**
     * Cache of the repository's lock flag. It may stay null if the repository itself returns null;
     * isLockEnabled treats that as false.
     */
    private static Boolean lockEnabled = null;

    /**
     * Display and editor preferences. Each follows the same load-once pattern as the fields above.
     */
    private static Integer changeLogVersion = null;
    private static Language appLocale = null;
    private static Theme appTheme = null;
    private static Boolean floatingActionButtonVisible = null;
    private static Boolean linkTypeEmailAddressVisible = null;
    private static Boolean linkTypeWebAddressVisible = null;
    private static Boolean linkTypePhoneNumberVisible = null;
    private static Boolean addTitle = null;
    private static Integer entryListFontSizePerc = null;
    private static DateStyle entryListDateFormat = null;
    private static Boolean entryListDateVisible = null;
    private static Boolean entryListFolderVisible = null;
    private static Boolean entryListTitleVisible = null;
    private static Boolean entryListTextVisible = null;
    private static Boolean doubleTapToEdit = null;
    private static Boolean navigationDrawerFoldersExpanded = null;
    private static Boolean navigationDrawerTagsVisible = null;
    private static Boolean autoSave = null;
    private static ThemeMode appBackground = null;
    private static Boolean moveCursorToEnd = null;

    /**
     * Remembered choices of the export dialog, restored the next time it opens.
     */
    private static ExportFormat lastExportFileType = null;
    private static DateRange lastExportDateRange = null;

    /**
     * Field-visibility flags for the list and for each export format. The folder flags for text,
     * HTML and PDF default to false; the others default to true.
     */
    private static Boolean entryDateVisible = null;
    private static Boolean exportToTextFileDateVisible = null;
    private static Boolean exportToTextFileFolderVisible = null;
    private static Boolean exportToTextFileTitleVisible = null;
    private static Boolean exportToTextFileTextVisible = null;
    private static Boolean exportToHtmlFileDateVisible = null;
    private static Boolean exportToHtmlFileFolderVisible = null;
    private static Boolean exportToHtmlFileTitleVisible = null;
    private static Boolean exportToHtmlFileTextVisible = null;
    private static Boolean exportToPdfFileDateVisible = null;
    private static Boolean exportToPdfFileFolderVisible = null;
    private static Boolean exportToPdfFileTitleVisible = null;
    private static Boolean exportToPdfFileTextVisible = null;
    private static Long lastExportCustomStartDate = null;
    private static Long lastExportCustomEndDate = null;

    private static Boolean sendExportedFileWarningVisible = null;
    /**
     * Cached separately from appBackground. getResolvedBackground and getAppTheme do not read it.
     */
    private static Boolean nightMode = null;
    private static Long lastTouchTime = null;
    private static TextLimit entryTextLengthLimit = null;
    private static String editEntrySavedInstanceStateFilePath = null;

    /**
     * Not persisted and not loaded from preferences. It starts false and is set from outside
     * through setSystemDarkMode. Until that call, a SystemDefault background resolves to Light.
     */
    private static boolean systemDarkMode = false;

    /**
     * Setters follow one pattern: update the cache first so the next getter returns the new value
     * at once, then queue an asynchronous write with apply. The value is therefore visible in
     * memory before it reaches disk.
     */
    public static void setNavigationDrawerPremiumVisible(boolean navigationDrawerPremiumVisible) {
        AppSettings.navigationDrawerPremiumVisible = navigationDrawerPremiumVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerPremiumVisible", navigationDrawerPremiumVisible);
        editor.apply();
    }

    public static void setNavigationDrawerSettingsVisible(boolean navigationDrawerSettingsVisible) {
        AppSettings.navigationDrawerSettingsVisible = navigationDrawerSettingsVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerSettingsVisible", navigationDrawerSettingsVisible);
        editor.apply();
    }

    public static void setNavigationDrawerStarredVisible(boolean navigationDrawerStarredVisible) {
        AppSettings.navigationDrawerStarredVisible = navigationDrawerStarredVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerStarredVisible", AppSettings.navigationDrawerStarredVisible);
        editor.apply();
    }

    public static void setNavigationDrawerSyncStatusVisible(boolean navigationDrawerSyncStatusVisible) {
        AppSettings.navigationDrawerSyncStatusVisible = navigationDrawerSyncStatusVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerSyncStatusVisible", AppSettings.navigationDrawerSyncStatusVisible);
        editor.apply();
    }

    /**
     * Stores the tags-visible flag under the key "NavigationDrawerTagsExpanded".
     * isNavigationDrawerTagsVisible reads the same key, so the two stay consistent.
     */
    public static void setNavigationDrawerTagsVisible(boolean navigationDrawerTagsVisible) {
        AppSettings.navigationDrawerTagsVisible = navigationDrawerTagsVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerTagsExpanded", AppSettings.navigationDrawerTagsVisible);
        editor.apply();
    }

    public static void setNavigationDrawerTrashVisible(boolean navigationDrawerTrashVisible) {
        AppSettings.navigationDrawerTrashVisible = navigationDrawerTrashVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerTrashVisible", AppSettings.navigationDrawerTrashVisible);
        editor.apply();
    }

    /**
     * Long getters return 0 when the key is missing. They also return 0 when reading throws, for
     * example a ClassCastException if the key holds another type, and the cache keeps that 0.
     */
    public static long getLastExportCustomEndDate() {
        if (lastExportCustomEndDate == null) {
            try {
                lastExportCustomEndDate = preferences.getLong("LastExportCustomEndDate", 0);
            }
            catch (Exception e) {
                lastExportCustomEndDate = 0L;
            }
        }
        return lastExportCustomEndDate;
    }

    /**
     * Only affects results that go through getResolvedBackground. A value cached from an earlier
     * call, such as appTheme, is not recomputed.
     */
    public static void setSystemDarkMode(boolean systemDarkMode) {
        AppSettings.systemDarkMode = systemDarkMode;
    }

    /**
     * Enum settings are stored by constant name. valueOf throws IllegalArgumentException for a
     * name that no longer exists, and the catch replaces it with the default, so a renamed
     * constant resets to the default instead of crashing.
     */
    public static DateRange getLastExportDateRange() {
        if (lastExportDateRange == null) {
            try {
                lastExportDateRange =
                    DateRange.valueOf(preferences.getString("LastExportDateRange", defaultExportDateRange.name()));
            }
            catch (Exception e) {
                lastExportDateRange = defaultExportDateRange;
            }
        }
        return lastExportDateRange;
    }

    public static ExportFormat getLastExportFileType() {
        if (lastExportFileType == null) {
            try {
                lastExportFileType =
                    ExportFormat.valueOf(preferences.getString("LastExportFileType", defaultExportFileType.name()));
            }
            catch (Exception e) {
                lastExportFileType = defaultExportFileType;
            }
        }
        return lastExportFileType;
    }

    /**
     * Reads from appLockPreferences, not the main file. The cached value is set by
     * setLastTouchTime on the same store.
     */
    public static long getLastTouchTime() {
        if (lastTouchTime == null) {
            try {
                lastTouchTime = appLockPreferences.getLong("LastTouchTime", 0);
            }
            catch (Exception e) {
                lastTouchTime = 0L;
            }
        }
        return lastTouchTime;
    }

    /**
     * Link-type flags default to true, so each kind of link is shown until setLinkTypeVisibility
     * turns it off.
     */
    public static boolean isLinkTypeEmailAddressVisible() {
        if (linkTypeEmailAddressVisible == null) {
            try {
                linkTypeEmailAddressVisible = preferences.getBoolean("LinkTypeEmailAddressVisible", true);
            }
            catch (Exception e) {
                linkTypeEmailAddressVisible = true;
            }
        }
        return linkTypeEmailAddressVisible;
    }

    public static boolean isLinkTypePhoneNumberVisible() {
        if (linkTypePhoneNumberVisible == null) {
            try {
                linkTypePhoneNumberVisible = preferences.getBoolean("LinkTypePhoneNumberVisible", true);
            }
            catch (Exception e) {
                linkTypePhoneNumberVisible = true;
            }
        }
        return linkTypePhoneNumberVisible;
    }

    public static boolean isLinkTypeWebAddressVisible() {
        if (linkTypeWebAddressVisible == null) {
            try {
                linkTypeWebAddressVisible = preferences.getBoolean("LinkTypeWebAddressVisible", true);
            }
            catch (Exception e) {
                linkTypeWebAddressVisible = true;
            }
        }
        return linkTypeWebAddressVisible;
    }

    /**
     * Unlike most getters this one has no try/catch. If the key holds a non-boolean value, the
     * exception reaches the caller and the cache stays null.
     */
    public static boolean isMoveCursorToEnd() {
        if (moveCursorToEnd == null) {
            moveCursorToEnd = preferences.getBoolean("MoveCursorToEnd", false);
        }
        return moveCursorToEnd;
    }

    /**
     * Not cached: each call reads preferences again. A value just written with
     * setOneTimeCodeSendTime is still seen, because SharedPreferences updates its in-memory map on
     * apply.
     */
    public static long getOneTimeCodeSendTime() {
        return preferences.getLong("OneTimeCodeSendTime", 0);
    }

    /**
     * Maps SystemDefault to a concrete mode using the systemDarkMode flag; Light and Dark pass
     * through unchanged. For example, stored SystemDefault with systemDarkMode true gives Dark.
     * getAppTheme, setLinkTextColor and getLinkTextColor all branch on this result.
     */
    public static ThemeMode getResolvedBackground() {
        ThemeMode background = getAppBackground();
        if (background == ThemeMode.SystemDefault) {
            background = systemDarkMode ? ThemeMode.Dark : ThemeMode.Light;
        }

        return background;
    }

    public static boolean isSendExportedFileWarningVisible() {
        if (sendExportedFileWarningVisible == null) {
            try {
                sendExportedFileWarningVisible = preferences.getBoolean("SendExportedFileWarningVisible", true);
            }
            catch (Exception e) {
                sendExportedFileWarningVisible = true;
            }
        }
        return sendExportedFileWarningVisible;
    }

    /**
     * Falls back to sorting tags by Name when nothing is stored or the stored name is unknown.
     */
    public static TagSortField getTagSortBy() {
        if (tagSortBy == null) {
            try {
                tagSortBy = TagSortField.valueOf(preferences.getString("TagSortBy", TagSortField.Name.name()));
            }
            catch (Exception e) {
                tagSortBy = TagSortField.Name;
            }
        }
        return tagSortBy;
    }

    /**
     * Not cached and without a try/catch. It reads preferences on every call and defaults to 100,
     * which applyViewEntryFontSize treats as the unscaled size.
     */
    public static int getViewEntryFontSizePerc() {
        final int defaultFontSize = 100;
        return preferences.getInt("ViewEntryFontSizePerc", defaultFontSize);
    }

    /**
     * Prepares a fresh backup session. The drawer view goes back to All, and the learned flag is
     * cleared in memory and removed from disk, so isNavigationDrawerLearned in backup mode reads
     * false again. The backup folder id, tag id and search query are left untouched.
     */
    public static void resetBackupNavigationDrawer() {
        paneNavigationDrawerView = DrawerItem.All;
        backupNavigationDrawerLearned = null;

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("BackupNavigationDrawerLearned");
        editor.apply();
    }

    /**
     * Must run once before any other method, since every accessor dereferences preferences or
     * lockManager. Order matters inside: both stores and lockManager are assigned before
     * loadLockState, which needs lockManager.
     */
    public static void initialize(final Context context, final DiaryRepository manager) {
        lockManager = manager;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // MODE_PRIVATE keeps this file readable only by the app's own user id.
        appLockPreferences = context.getSharedPreferences("app_lock_preferences", Context.MODE_PRIVATE);

        loadLockState(context);
    }

    /**
     * When the repository has no lock flag (getTestDevice returns null), this computes a device
     * default and stores it. Otherwise it does nothing, and isLockEnabled later reads the stored
     * value lazily.
     */
    private static void loadLockState(final Context context) {
        final boolean legacyLockEnabledState = lockManager.getTestDevice() == null;
        if (legacyLockEnabledState) {
            // The default is computed and saved on a background thread, so initialize returns
            // before it is known. Until the runnable finishes, isLockEnabled can see null from the
            // repository and report false.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // setLockEnabled updates both the cache and the repository, so this runs only
                    // while the repository holds no value.
                    setLockEnabled(DeviceUtils.isLockEnabledByDefault(context));
                }
            });
        }
    }

    /**
     * Dual-mode getters share one shape. In backup-file mode they read and cache the
     * Backup-prefixed key; otherwise they read and cache the normal key. Both fall back to the
     * same default, so a new user sees identical settings in both modes until one is changed.
     */
    public static ExpandMode getEntryGrouping(Activity activity) {
        if (isDetailPaneActive(activity)) {
            if (backupEntryGrouping == null) {
                try {
                    backupEntryGrouping = ExpandMode.valueOf(
                            preferences.getString("BackupEntryGrouping", defaultGrouping.name()));
                }
                catch (Exception e) {
                    backupEntryGrouping = defaultGrouping;
                }
            }
            return backupEntryGrouping;
        }

        if (entryGrouping == null) {
            try {
                entryGrouping =
                    ExpandMode.valueOf(preferences.getString("EntryGrouping", defaultGrouping.name()));
            }
            catch (Exception e) {
                entryGrouping = defaultGrouping;
            }
        }
        return entryGrouping;
    }

    /**
     * Same dual-mode pattern as getEntryGrouping, using the EntryGroupBy and BackupEntryGroupBy
     * keys. Month is the default.
     */
    public static DateGrouping getEntryGroupBy(Activity activity) {
        if (isDetailPaneActive(activity)) {
            if (backupEntryGroupBy == null) {
                try {
                    backupEntryGroupBy = DateGrouping.valueOf(
                            preferences.getString("BackupEntryGroupBy", defaultGroupBy.name()));
                }
                catch (Exception e) {
                    backupEntryGroupBy = defaultGroupBy;
                }
            }
            return backupEntryGroupBy;
        }

        if (entryGroupBy == null) {
            try {
                entryGroupBy =
                    DateGrouping.valueOf(preferences.getString("EntryGroupBy", defaultGroupBy.name()));
            }
            catch (Exception e) {
                entryGroupBy = defaultGroupBy;
            }
        }
        return entryGroupBy;
    }

    /**
     * Same dual-mode pattern, with Date as the default sort field when neither key holds a valid
     * name.
     */
    public static GroupBy getEntrySortBy(Activity activity) {
        if (isDetailPaneActive(activity)) {
            if (backupEntrySortBy == null) {
                try {
                    backupEntrySortBy = GroupBy.valueOf(
                            preferences.getString("BackupEntrySortBy", defaultSortBy.name()));
                }
                catch (Exception e) {
                    backupEntrySortBy = defaultSortBy;
                }
            }
            return backupEntrySortBy;
        }

        if (entrySortBy == null) {
            try {
                entrySortBy =
                    GroupBy.valueOf(preferences.getString("EntrySortBy", defaultSortBy.name()));
            }
            catch (Exception e) {
                entrySortBy = defaultSortBy;
            }
        }
        return entrySortBy;
    }

    /**
     * Same dual-mode pattern for the date field to sort by. The default is Created.
     */
    public static DateSortField getEntrySortByDate(Activity activity) {
        if (isDetailPaneActive(activity)) {
            if (backupEntrySortByDate == null) {
                try {
                    backupEntrySortByDate = DateSortField.valueOf(
                            preferences.getString("BackupEntrySortByDate", defaultSortByDate.name()));
                }
                catch (Exception e) {
                    backupEntrySortByDate = defaultSortByDate;
                }
            }
            return backupEntrySortByDate;
        }

        if (entrySortByDate == null) {
            try {
                entrySortByDate =
                    DateSortField.valueOf(preferences.getString("EntrySortByDate", defaultSortByDate.name()));
            }
            catch (Exception e) {
                entrySortByDate = defaultSortByDate;
            }
        }

        return entrySortByDate;
    }

    /**
     * Same dual-mode pattern for sort direction. The default is NewestFirst.
     */
    public static SortOrder getEntrySortByDateDirection(Activity activity) {
        if (isDetailPaneActive(activity)) {
            if (backupEntrySortByDateDirection == null) {
                try {
                    backupEntrySortByDateDirection = SortOrder.valueOf(
                        preferences.getString("BackupEntrySortByDateDirection", defaultSortDirection.name()));
                }
                catch (Exception e) {
                    backupEntrySortByDateDirection = defaultSortDirection;
                }
            }

            return backupEntrySortByDateDirection;
        }

        if (entrySortByDateDirection == null) {
            try {
                entrySortByDateDirection =
                    SortOrder.valueOf(preferences.getString("EntrySortByDateDirection", defaultSortDirection.name()));
            }
            catch (Exception e) {
                entrySortByDateDirection = defaultSortDirection;
            }
        }

        return entrySortByDateDirection;
    }

    /**
     * In backup mode this returns the in-memory paneFolderId, which is 0 until
     * setNavigationDrawerFolderId sets it. The normal id is loaded from preferences with 0 as the
     * missing value.
     */
    public static long getNavigationDrawerFolderId(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return paneFolderId;
        }

        if (navigationDrawerFolderId == null) {
            try {
                navigationDrawerFolderId = preferences.getLong("NavigationDrawerFolderId", 0);
            }
            catch (Exception e) {
                navigationDrawerFolderId = 0L;
            }
        }

        return navigationDrawerFolderId;
    }

    /**
     * The folders section is reported collapsed in backup mode, whatever the stored flag says. The
     * stored flag is neither read nor changed there.
     */
    public static boolean isNavigationDrawerFoldersExpanded(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return false;
        }

        if (navigationDrawerFoldersExpanded == null) {
            try {
                navigationDrawerFoldersExpanded = preferences.getBoolean("NavigationDrawerFoldersExpanded", false);
            }
            catch (Exception e) {
                navigationDrawerFoldersExpanded = false;
            }
        }

        return navigationDrawerFoldersExpanded;
    }

    /**
     * Backup mode fixes some drawer sections as shown (folders, starred, trash) and others as
     * hidden (premium, settings, sync status, tags). The stored user choices are bypassed without
     * being read.
     */
    public static boolean isNavigationDrawerFoldersVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return true;
        }

        if (navigationDrawerFoldersVisible == null) {
            try {
                navigationDrawerFoldersVisible = preferences.getBoolean("NavigationDrawerFoldersVisible", true);
            }
            catch (Exception e) {
                navigationDrawerFoldersVisible = true;
            }
        }

        return navigationDrawerFoldersVisible;
    }

    /**
     * Unlike the fixed visibility flags, the learned flag is kept per mode. It is persisted under
     * a separate Backup key that resetBackupNavigationDrawer can remove.
     */
    public static boolean isNavigationDrawerLearned(Activity activity) {
        if (isDetailPaneActive(activity)) {
            if (backupNavigationDrawerLearned == null) {
                try {
                    backupNavigationDrawerLearned = preferences.getBoolean("BackupNavigationDrawerLearned", false);
                }
                catch (Exception e) {
                    backupNavigationDrawerLearned = false;
                }
            }
            return backupNavigationDrawerLearned;
        }

        if (navigationDrawerLearned == null) {
            try {
                navigationDrawerLearned = preferences.getBoolean("NavigationDrawerLearned", false);
            }
            catch (Exception e) {
                navigationDrawerLearned = false;
            }
        }
        return navigationDrawerLearned;
    }

    /**
     * Hidden in backup mode. In normal mode it is shown by default, until
     * setNavigationDrawerPremiumVisible(false).
     */
    public static boolean isNavigationDrawerPremiumVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return false;
        }

        if (navigationDrawerPremiumVisible == null) {
            try {
                navigationDrawerPremiumVisible = preferences.getBoolean("NavigationDrawerPremiumVisible", true);
            }
            catch (Exception e) {
                navigationDrawerPremiumVisible = true;
            }
        }

        return navigationDrawerPremiumVisible;
    }

    public static boolean isNavigationDrawerSettingsVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return false;
        }

        if (navigationDrawerSettingsVisible == null) {
            try {
                navigationDrawerSettingsVisible = preferences.getBoolean("NavigationDrawerSettingsVisible", true);
            }
            catch (Exception e) {
                navigationDrawerSettingsVisible = true;
            }
        }

        return navigationDrawerSettingsVisible;
    }

    /**
     * Always shown in backup mode; in normal mode it follows the stored flag, which defaults to
     * true.
     */
    public static boolean isNavigationDrawerStarredVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return true;
        }

        if (navigationDrawerStarredVisible == null) {
            try {
                navigationDrawerStarredVisible = preferences.getBoolean("NavigationDrawerStarredVisible", true);
            }
            catch (Exception e) {
                navigationDrawerStarredVisible = true;
            }
        }

        return navigationDrawerStarredVisible;
    }

    /**
     * Hidden in backup mode. The normal-mode default is true.
     */
    public static boolean isNavigationDrawerSyncStatusVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return false;
        }

        if (navigationDrawerSyncStatusVisible == null) {
            try {
                navigationDrawerSyncStatusVisible = preferences.getBoolean("NavigationDrawerSyncStatusVisible", true);
            }
            catch (Exception e) {
                navigationDrawerSyncStatusVisible = true;
            }
        }

        return navigationDrawerSyncStatusVisible;
    }

    /**
     * Backup mode uses the in-memory paneTagId, which starts at 0. Normal mode loads the tag id
     * from preferences with 0 when the key is missing.
     */
    public static long getNavigationDrawerTagId(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return paneTagId;
        }

        if (navigationDrawerTagId == null) {
            try {
                navigationDrawerTagId = preferences.getLong("NavigationDrawerTagId", 0);
            }
            catch (Exception e) {
                navigationDrawerTagId = 0L;
            }
        }

        return navigationDrawerTagId;
    }

    /**
     * Reads the key "NavigationDrawerTagsExpanded", the same key setNavigationDrawerTagsVisible
     * writes. In backup mode it returns false without reading it.
     */
    public static boolean isNavigationDrawerTagsVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return false;
        }

        if (navigationDrawerTagsVisible == null) {
            try {
                navigationDrawerTagsVisible = preferences.getBoolean("NavigationDrawerTagsExpanded", true);
            }
            catch (Exception e) {
                navigationDrawerTagsVisible = true;
            }
        }

        return navigationDrawerTagsVisible;
    }

    /**
     * Shown in backup mode regardless of the stored flag.
     */
    public static boolean isNavigationDrawerTrashVisible(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return true;
        }

        if (navigationDrawerTrashVisible == null) {
            try {
                navigationDrawerTrashVisible = preferences.getBoolean("NavigationDrawerTrashVisible", true);
            }
            catch (Exception e) {
                navigationDrawerTrashVisible = true;
            }
        }

        return navigationDrawerTrashVisible;
    }

    /**
     * Backup mode returns the in-memory view, which is never read from disk. Normal mode restores
     * the last view saved by setNavigationDrawerView, or the default when none is stored.
     */
    public static DrawerItem getNavigationDrawerView(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return paneNavigationDrawerView;
        }

        if (navigationDrawerView == null) {
            try {
                navigationDrawerView = DrawerItem.valueOf(
                        preferences.getString("NavigationDrawerView", defaultNavigationView.name()));
            }
            catch (Exception e) {
                navigationDrawerView = defaultNavigationView;
            }
        }
        return navigationDrawerView;
    }

    /**
     * Returns null when no query is set. hasSearchQuery and clearSearchQuery rely on that null to
     * mean "no search".
     */
    public static String getSearchQuery(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return paneSearchQuery;
        }

        return searchQuery;
    }

    // Activities showing a backup file keep their own drawer, sorting and search state.
    private static boolean isDetailPaneActive(Activity activity) {
        // An activity that is null or not a BaseActivity counts as normal mode. Callers may pass
        // null to reach the persisted, non-backup values.
        return activity != null && activity instanceof BaseActivity &&
            ((BaseActivity) activity).isBackupFileMode();
    }

    /**
     * A set but empty query still counts as present here, because only null is tested.
     */
    public static boolean hasSearchQuery(Activity activity) {
        if (isDetailPaneActive(activity)) {
            return paneSearchQuery != null;
        }
        else {
            return searchQuery != null;
        }
    }

    /**
     * Returns whether a query was set before clearing, so a caller can tell whether the list needs
     * refreshing. Only the query of the current mode is cleared.
     */
    public static boolean clearSearchQuery(Activity activity) {
        if (isDetailPaneActive(activity)) {
            boolean isQuerySet = paneSearchQuery != null;
            paneSearchQuery = null;
            return isQuerySet;
        }
        else {
            boolean isQuerySet = searchQuery != null;
            searchQuery = null;
            return isQuerySet;
        }
    }

    /**
     * Same cache-then-apply pattern. Later getter calls return the new flag without touching disk.
     */
    public static void setFloatingActionButtonVisible(boolean floatingActionButtonVisible) {
        AppSettings.floatingActionButtonVisible = floatingActionButtonVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FloatingActionButtonVisible", floatingActionButtonVisible);
        editor.apply();
    }

    /**
     * The lock flag is not stored in preferences. It goes to the repository through setTestDevice,
     * and the cache is updated first so isLockEnabled answers at once.
     */
    public static void setLockEnabled(boolean enabled) {
        lockEnabled = enabled;
        lockManager.setTestDevice(enabled);
    }

    public static void setMoveCursorToEnd(boolean moveCursorToEnd) {
        AppSettings.moveCursorToEnd = moveCursorToEnd;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("MoveCursorToEnd", moveCursorToEnd);
        editor.apply();
    }

    public static void setNavigationDrawerFoldersExpanded(boolean navigationDrawerFoldersExpanded) {
        AppSettings.navigationDrawerFoldersExpanded = navigationDrawerFoldersExpanded;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerFoldersExpanded", AppSettings.navigationDrawerFoldersExpanded);
        editor.apply();
    }

    public static void setNavigationDrawerFoldersVisible(boolean navigationDrawerFoldersVisible) {
        AppSettings.navigationDrawerFoldersVisible = navigationDrawerFoldersVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NavigationDrawerFoldersVisible", AppSettings.navigationDrawerFoldersVisible);
        editor.apply();
    }

    public static long getLastExportCustomStartDate() {
        if (lastExportCustomStartDate == null) {
            try {
                lastExportCustomStartDate = preferences.getLong("LastExportCustomStartDate", 0);
            }
            catch (Exception e) {
                lastExportCustomStartDate = 0L;
            }
        }
        return lastExportCustomStartDate;
    }

    public static boolean isEntryListTextVisible() {
        if (entryListTextVisible == null) {
            try {
                entryListTextVisible = preferences.getBoolean("EntryListTextVisible", true);
            }
            catch (Exception e) {
                entryListTextVisible = true;
            }
        }
        return entryListTextVisible;
    }

    public static void setExportToTextFileFolderVisible(boolean exportToTextFileFolderVisible) {
        AppSettings.exportToTextFileFolderVisible = exportToTextFileFolderVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToTextFileFolderVisible", exportToTextFileFolderVisible);
        editor.apply();
    }

    public static boolean isExportToTextFileDateVisible() {
        if (exportToTextFileDateVisible == null) {
            try {
                exportToTextFileDateVisible = preferences.getBoolean("ExportToTextFileDateVisible", true);
            }
            catch (Exception e) {
                exportToTextFileDateVisible = true;
            }
        }
        return exportToTextFileDateVisible;
    }

    public static boolean isExportToPdfFileFolderVisible() {
        if (exportToPdfFileFolderVisible == null) {
            try {
                exportToPdfFileFolderVisible = preferences.getBoolean("ExportToPdfFileFolderVisible", false);
            }
            catch (Exception e) {
                exportToPdfFileFolderVisible = false;
            }
        }
        return exportToPdfFileFolderVisible;
    }

    public static void setExportToTextFileDateVisible(boolean exportToTextFileDateVisible) {
        AppSettings.exportToTextFileDateVisible = exportToTextFileDateVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToTextFileDateVisible", exportToTextFileDateVisible);
        editor.apply();
    }

    public static void setExportToTextFileTextVisible(boolean exportToTextFileTextVisible) {
        AppSettings.exportToTextFileTextVisible = exportToTextFileTextVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToTextFileTextVisible", exportToTextFileTextVisible);
        editor.apply();
    }

    public static boolean isExportToTextFileFolderVisible() {
        if (exportToTextFileFolderVisible == null) {
            try {
                exportToTextFileFolderVisible = preferences.getBoolean("ExportToTextFileFolderVisible", false);
            }
            catch (Exception e) {
                exportToTextFileFolderVisible = false;
            }
        }
        return exportToTextFileFolderVisible;
    }

    public static boolean isExportToTextFileTextVisible() {
        if (exportToTextFileTextVisible == null) {
            try {
                exportToTextFileTextVisible = preferences.getBoolean("ExportToTextFileTextVisible", true);
            }
            catch (Exception e) {
                exportToTextFileTextVisible = true;
            }
        }
        return exportToTextFileTextVisible;
    }

    public static boolean isExportToTextFileTitleVisible() {
        if (exportToTextFileTitleVisible == null) {
            try {
                exportToTextFileTitleVisible = preferences.getBoolean("ExportToTextFileTitleVisible", true);
            }
            catch (Exception e) {
                exportToTextFileTitleVisible = true;
            }
        }
        return exportToTextFileTitleVisible;
    }

    public static boolean isFloatingActionButtonVisible() {
        if (floatingActionButtonVisible == null) {
            try {
                floatingActionButtonVisible = preferences.getBoolean("FloatingActionButtonVisible", true);
            }
            catch (Exception e) {
                floatingActionButtonVisible = true;
            }
        }
        return floatingActionButtonVisible;
    }

    public static FolderSortField getFolderSortBy() {
        if (folderSortBy == null) {
            try {
                folderSortBy = FolderSortField.valueOf(preferences.getString("FolderSortBy", FolderSortField.Name.name()));
            }
            catch (Exception e) {
                folderSortBy = FolderSortField.Name;
            }
        }
        return folderSortBy;
    }

    /**
     * Loads the flag from the repository once and caches it. If the repository returns null, the
     * cache stays null and the next call asks again.
     */
    public static boolean isLockEnabled() {
        if (lockEnabled == null) {
            lockEnabled = lockManager.getTestDevice();
        }
        // The null check guards against unboxing a null Boolean, which would throw a
        // NullPointerException. A missing value reads as false.
        return lockEnabled != null && lockEnabled;
    }

    public static void setSendExportedFileWarningVisible(boolean warningVisible) {
        sendExportedFileWarningVisible = warningVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SendExportedFileWarningVisible", warningVisible);
        editor.apply();
    }

    /**
     * Dual-mode setters write the same mode that the matching getter reads. A value set while a
     * backup file is open lands under the Backup key and leaves the normal setting unchanged.
     */
    public static void setEntryGrouping(Activity activity, ExpandMode entryGrouping) {
        if (isDetailPaneActive(activity)) {
            backupEntryGrouping = entryGrouping;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BackupEntryGrouping", entryGrouping.name());
            editor.apply();
        }
        else {
            AppSettings.entryGrouping = entryGrouping;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("EntryGrouping", entryGrouping.name());
            editor.apply();
        }
    }

    public static boolean isExportToPdfFileDateVisible() {
        if (exportToPdfFileDateVisible == null) {
            try {
                exportToPdfFileDateVisible = preferences.getBoolean("ExportToPdfFileDateVisible", true);
            }
            catch (Exception e) {
                exportToPdfFileDateVisible = true;
            }
        }
        return exportToPdfFileDateVisible;
    }

    public static boolean isExportToPdfFileTextVisible() {
        if (exportToPdfFileTextVisible == null) {
            try {
                exportToPdfFileTextVisible = preferences.getBoolean("ExportToPdfFileTextVisible", true);
            }
            catch (Exception e) {
                exportToPdfFileTextVisible = true;
            }
        }
        return exportToPdfFileTextVisible;
    }

    public static boolean isExportToPdfFileTitleVisible() {
        if (exportToPdfFileTitleVisible == null) {
            try {
                exportToPdfFileTitleVisible = preferences.getBoolean("ExportToPdfFileTitleVisible", true);
            }
            catch (Exception e) {
                exportToPdfFileTitleVisible = true;
            }
        }
        return exportToPdfFileTitleVisible;
    }

    public static boolean isDoubleTapToEdit() {
        if (doubleTapToEdit == null) {
            doubleTapToEdit = preferences.getBoolean("DoubleTapToEdit", true);
        }
        return doubleTapToEdit;
    }

    public static void setEntryListTitleVisible(boolean entryListTitleVisible) {
        AppSettings.entryListTitleVisible = entryListTitleVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EntryListTitleVisible", entryListTitleVisible);
        editor.apply();
    }

    public static boolean isEntryDateVisible() {
        if (entryDateVisible == null) {
            entryDateVisible = preferences.getBoolean("EntryDateVisible", true);
        }
        return entryDateVisible;
    }

    public static DateStyle getEntryListDateFormat() {
        if (entryListDateFormat == null) {
            try {
                entryListDateFormat =
                        DateStyle.valueOf(preferences.getString("EntryListDateFormat", DateStyle.Long.name()));
            }
            catch (Exception e) {
                entryListDateFormat = DateStyle.Long;
            }
        }
        return entryListDateFormat;
    }

    public static boolean isEntryListDateVisible() {
        if (entryListDateVisible == null) {
            try {
                entryListDateVisible = preferences.getBoolean("EntryListDateVisible", true);
            }
            catch (Exception e) {
                entryListDateVisible = true;
            }
        }
        return entryListDateVisible;
    }

    public static boolean isEntryListFolderVisible() {
        if (entryListFolderVisible == null) {
            try {
                entryListFolderVisible = preferences.getBoolean("EntryListFolderVisible", true);
            }
            catch (Exception e) {
                entryListFolderVisible = true;
            }
        }
        return entryListFolderVisible;
    }

    public static void setExportToPdfFileFolderVisible(boolean exportToPdfFileFolderVisible) {
        AppSettings.exportToPdfFileFolderVisible = exportToPdfFileFolderVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToPdfFileFolderVisible", exportToPdfFileFolderVisible);
        editor.apply();
    }

    public static boolean isEntryListTitleVisible() {
        if (entryListTitleVisible == null) {
            try {
                entryListTitleVisible = preferences.getBoolean("EntryListTitleVisible", true);
            }
            catch (Exception e) {
                entryListTitleVisible = true;
            }
        }
        return entryListTitleVisible;
    }

    public static boolean isExportToHtmlFileFolderVisible() {
        if (exportToHtmlFileFolderVisible == null) {
            try {
                exportToHtmlFileFolderVisible = preferences.getBoolean("ExportToHtmlFileFolderVisible", false);
            }
            catch (Exception e) {
                exportToHtmlFileFolderVisible = false;
            }
        }
        return exportToHtmlFileFolderVisible;
    }

    public static void setExportToTextFileTitleVisible(boolean exportToTextFileTitleVisible) {
        AppSettings.exportToTextFileTitleVisible = exportToTextFileTitleVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToTextFileTitleVisible", exportToTextFileTitleVisible);
        editor.apply();
    }

    public static void setEntryListFolderVisible(boolean entryListFolderVisible) {
        AppSettings.entryListFolderVisible = entryListFolderVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EntryListFolderVisible", entryListFolderVisible);
        editor.apply();
    }

    /**
     * Percentage of the base list font size, defaulting to 100. A value of 80, for example, is
     * meant for an 80% scale of the list text.
     */
    public static int getEntryListFontSizePerc() {
        if (entryListFontSizePerc == null) {
            try {
                entryListFontSizePerc = preferences.getInt("EntryListFontSizePerc", 100);
            }
            catch (Exception e) {
                entryListFontSizePerc = 100;
            }
        }
        return entryListFontSizePerc;
    }

    /**
     * Falls back to the Limit_100000 constant when nothing valid is stored.
     */
    public static TextLimit getEntryTextLengthLimit() {
        if (entryTextLengthLimit == null) {
            try {
                entryTextLengthLimit = TextLimit.valueOf(preferences.getString("EntryTextLengthLimit", TextLimit.Limit_100000.name()));
            }
            catch (Exception e) {
                entryTextLengthLimit = TextLimit.Limit_100000;
            }
        }
        return entryTextLengthLimit;
    }

    public static boolean isExportToHtmlFileDateVisible() {
        if (exportToHtmlFileDateVisible == null) {
            try {
                exportToHtmlFileDateVisible = preferences.getBoolean("ExportToHtmlFileDateVisible", true);
            }
            catch (Exception e) {
                exportToHtmlFileDateVisible = true;
            }
        }
        return exportToHtmlFileDateVisible;
    }

    public static boolean isExportToHtmlFileTextVisible() {
        if (exportToHtmlFileTextVisible == null) {
            try {
                exportToHtmlFileTextVisible = preferences.getBoolean("ExportToHtmlFileTextVisible", true);
            }
            catch (Exception e) {
                exportToHtmlFileTextVisible = true;
            }
        }
        return exportToHtmlFileTextVisible;
    }

    public static void setEntryListTextVisible(boolean entryListTextVisible) {
        AppSettings.entryListTextVisible = entryListTextVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EntryListTextVisible", entryListTextVisible);
        editor.apply();
    }

    public static void setExportToHtmlFileDateVisible(boolean exportToHtmlFileDateVisible) {
        AppSettings.exportToHtmlFileDateVisible = exportToHtmlFileDateVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToHtmlFileDateVisible", exportToHtmlFileDateVisible);
        editor.apply();
    }

    /**
     * The color is saved under one of two keys, chosen by the resolved background. Light and dark
     * themes thus keep separate link colors, and getLinkTextColor reads back the key of the
     * current background.
     */
    public static void setLinkTextColor(final int linkTextColor) {
        SharedPreferences.Editor editor = preferences.edit();
        if (getResolvedBackground() == ThemeMode.Dark) {
            editor.putInt("DarkBackgroundLinkTextColor", linkTextColor);
        }
        else {
            editor.putInt("LinkTextColor", linkTextColor);
        }
        editor.apply();
    }

    /**
     * Not cached: getViewEntryFontSizePerc reads this key again on every call.
     */
    public static void setViewEntryFontSizePerc(final int fontSizePerc) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ViewEntryFontSizePerc", fontSizePerc);
        editor.apply();
    }

    public static boolean isAutoSave() {
        if (autoSave == null) {
            autoSave = preferences.getBoolean("AutoSave", true);
        }
        return autoSave;
    }

    /**
     * Returns an empty string, not null, when no path was ever stored. Once loaded, that empty
     * string is cached like any other value.
     */
    public static String getEditEntrySavedInstanceStateFilePath() {
        if (editEntrySavedInstanceStateFilePath == null) {
            try {
                editEntrySavedInstanceStateFilePath = preferences.getString("EditEntrySavedInstanceStateFilePath", "");
            }
            catch (Exception e) {
                editEntrySavedInstanceStateFilePath = "";
            }
        }

        return editEntrySavedInstanceStateFilePath;
    }

    public static boolean isNightMode() {
        if (nightMode == null) {
            nightMode = preferences.getBoolean("NightMode", false);
        }
        return nightMode;
    }

    public static void setExportToHtmlFileFolderVisible(final boolean exportToHtmlFileFolderVisible) {
        AppSettings.exportToHtmlFileFolderVisible = exportToHtmlFileFolderVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToHtmlFileFolderVisible", exportToHtmlFileFolderVisible);
        editor.apply();
    }

    public static void setExportToHtmlFileTextVisible(final boolean exportToHtmlFileTextVisible) {
        AppSettings.exportToHtmlFileTextVisible = exportToHtmlFileTextVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToHtmlFileTextVisible", exportToHtmlFileTextVisible);
        editor.apply();
    }

    public static void setExportToHtmlFileTitleVisible(final boolean exportToHtmlFileTitleVisible) {
        AppSettings.exportToHtmlFileTitleVisible = exportToHtmlFileTitleVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToHtmlFileTitleVisible", exportToHtmlFileTitleVisible);
        editor.apply();
    }

    public static void setExportToPdfFileTextVisible(final boolean exportToPdfFileTextVisible) {
        AppSettings.exportToPdfFileTextVisible = exportToPdfFileTextVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToPdfFileTextVisible", exportToPdfFileTextVisible);
        editor.apply();
    }

    public static boolean isExportToHtmlFileTitleVisible() {
        if (exportToHtmlFileTitleVisible == null) {
            try {
                exportToHtmlFileTitleVisible = preferences.getBoolean("ExportToHtmlFileTitleVisible", true);
            }
            catch (Exception e) {
                exportToHtmlFileTitleVisible = true;
            }
        }
        return exportToHtmlFileTitleVisible;
    }

    public static int getChangeLogVersion() {
        if (changeLogVersion == null) {
            try {
                changeLogVersion = preferences.getInt("ChangeLogVersion", 0);
            }
            catch (Exception e) {
                changeLogVersion = 0;
            }
        }
        return changeLogVersion;
    }

    public static void setExportToPdfFileDateVisible(final boolean exportToPdfFileDateVisible) {
        AppSettings.exportToPdfFileDateVisible = exportToPdfFileDateVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToPdfFileDateVisible", exportToPdfFileDateVisible);
        editor.apply();
    }

    public static void setExportToPdfFileTitleVisible(final boolean exportToPdfFileTitleVisible) {
        AppSettings.exportToPdfFileTitleVisible = exportToPdfFileTitleVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ExportToPdfFileTitleVisible", exportToPdfFileTitleVisible);
        editor.apply();
    }

    /**
     * The view is switched to Tags first, and that call also clears the current mode's search
     * query. The tag id is then stored: in memory only for backup mode, persisted for normal mode.
     */
    public static void setNavigationDrawerTagId(Activity activity, long tagId) {
        setNavigationDrawerView(activity, DrawerItem.Tags);

        if (isDetailPaneActive(activity)) {
            paneTagId = tagId;
        }
        else {
            navigationDrawerTagId = tagId;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("NavigationDrawerTagId", tagId);
            editor.apply();
        }
    }

    public static void setNightMode(boolean nightMode) {
        AppSettings.nightMode = nightMode;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NightMode", nightMode);
        editor.apply();
    }

    public static void setEntryListDateVisible(boolean entryListDateVisible) {
        AppSettings.entryListDateVisible = entryListDateVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EntryListDateVisible", entryListDateVisible);
        editor.apply();
    }

    public static void setEntryDateVisible(boolean entryDateVisible) {
        AppSettings.entryDateVisible = entryDateVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EntryDateVisible", entryDateVisible);
        editor.apply();
    }

    public static void setDoubleTapToEdit(boolean doubleTapToEdit) {
        AppSettings.doubleTapToEdit = doubleTapToEdit;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("DoubleTapToEdit", doubleTapToEdit);
        editor.apply();
    }

    /**
     * A Dark resolved background forces Night_Grey and returns before the stored theme is read. A
     * chosen light theme is kept on disk and comes back once the background is light again.
     */
    public static Theme getAppTheme() {
        if (getResolvedBackground() == ThemeMode.Dark) {
            return Theme.Night_Grey;
        }

        if (appTheme == null) {
            try {
                appTheme = Theme.valueOf(
                        preferences.getString("AppTheme", Theme.Default.name()));
            }
            catch (Exception e) {
                appTheme = Theme.Default;
            }
        }
        return appTheme;
    }

    public static void setAutoSave(boolean autoSave) {
        AppSettings.autoSave = autoSave;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AutoSave", autoSave);
        editor.apply();
    }

    public static Language getAppLocale() {
        if (appLocale == null) {
            try {
                appLocale = Language.valueOf(preferences.getString("AppLocale", Language.Auto.name()));
            }
            catch (Exception e) {
                appLocale = Language.Auto;
            }
        }
        return appLocale;
    }

    public static void setEntrySortBy(Activity activity, GroupBy groupBy) {
        if (isDetailPaneActive(activity)) {
            backupEntrySortBy = groupBy;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BackupEntrySortBy", groupBy.name());
            editor.apply();
        }
        else {
            entrySortBy = groupBy;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("EntrySortBy", groupBy.name());
            editor.apply();
        }
    }

    /**
     * Light is the default when nothing is stored, so SystemDefault is used only after a user
     * picks it.
     */
    public static ThemeMode getAppBackground() {
        if (appBackground == null) {
            try {
                ThemeMode defaultValue = ThemeMode.Light;
                appBackground = ThemeMode.valueOf(preferences.getString("AppBackground", defaultValue.name()));
            }
            catch (Exception e) {
                appBackground = ThemeMode.Light;
            }
        }
        return appBackground;
    }

    public static void setEntryListFontSizePerc(int percent) {
        entryListFontSizePerc = percent;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("EntryListFontSizePerc", percent);
        editor.apply();
    }

    public static void setEntrySortByDate(Activity activity, DateSortField sortBy) {
        if (isDetailPaneActive(activity)) {
            backupEntrySortByDate = sortBy;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BackupEntrySortByDate", sortBy.name());
            editor.apply();
        }
        else {
            entrySortByDate = sortBy;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("EntrySortByDate", sortBy.name());
            editor.apply();
        }
    }

    public static void setOneTimeCodeSendTime(long oneTimeCodeSendTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("OneTimeCodeSendTime", oneTimeCodeSendTime);
        editor.apply();
    }

    public static void setEntrySortByDateDirection(Activity activity, SortOrder direction) {
        if (isDetailPaneActive(activity)) {
            backupEntrySortByDateDirection = direction;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BackupEntrySortByDateDirection", direction.name());
            editor.apply();
        }
        else {
            entrySortByDateDirection = direction;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("EntrySortByDateDirection", direction.name());
            editor.apply();
        }
    }

    /**
     * Changing the drawer view also clears the search query of the same mode, since a search
     * belongs to the view it was run in. The backup view is set in memory only.
     */
    public static void setNavigationDrawerView(Activity activity, DrawerItem navigationDrawerView) {
        if (isDetailPaneActive(activity)) {
            paneNavigationDrawerView = navigationDrawerView;
        }
        else {
            AppSettings.navigationDrawerView = navigationDrawerView;

            SharedPreferences.Editor editor = preferences.edit();
            // Stores the enum name that getNavigationDrawerView later turns back into a constant
            // with valueOf.
            editor.putString("NavigationDrawerView", AppSettings.navigationDrawerView.name());
            editor.apply();
            editor.commit();
        }
        clearSearchQuery(activity);
    }

    /**
     * Selecting a folder also switches the view to Folders and clears the search, through
     * setNavigationDrawerView, before the id is stored.
     */
    public static void setNavigationDrawerFolderId(Activity activity, long navigationDrawerFolderId) {
        setNavigationDrawerView(activity, DrawerItem.Folders);

        if (isDetailPaneActive(activity)) {
            paneFolderId = navigationDrawerFolderId;
        }
        else {
            AppSettings.navigationDrawerFolderId = navigationDrawerFolderId;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("NavigationDrawerFolderId", navigationDrawerFolderId);
            editor.apply();
        }
    }

    /**
     * The flag is persisted in both modes, under separate keys, so the backup flag survives a
     * restart until resetBackupNavigationDrawer removes it.
     */
    public static void setNavigationDrawerLearned(Activity activity, boolean navigationDrawerLearned) {
        if (isDetailPaneActive(activity)) {
            backupNavigationDrawerLearned = navigationDrawerLearned;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("BackupNavigationDrawerLearned", navigationDrawerLearned);
            editor.apply();
        }
        else {
            AppSettings.navigationDrawerLearned = navigationDrawerLearned;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NavigationDrawerLearned", navigationDrawerLearned);
            editor.apply();
        }
    }

    public static void setFolderSortBy(FolderSortField folderSortBy) {
        AppSettings.folderSortBy = folderSortBy;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FolderSortBy", folderSortBy.name());
        editor.apply();
    }

    /**
     * Nothing is persisted in either mode. Passing null here has the same effect as
     * clearSearchQuery, without its return value.
     */
    public static void setSearchQuery(Activity activity, String query) {
        if (isDetailPaneActive(activity)) {
            paneSearchQuery = query;
        }
        else {
            searchQuery = query;
        }
    }

    /**
     * Scales the base pixel sizes from resources by the stored percentage, using integer math. For
     * a 20px title at 150%: 20 * 150 / 100 = 30px. Multiplying before dividing keeps precision;
     * the result is truncated toward zero.
     */
    public static void applyViewEntryFontSize(Context context, TextView titleView, TextView contentView) {
        int fontSizeScale = getViewEntryFontSizePerc();

        int fontSizeTitle =
            context.getResources().getDimensionPixelSize(R.dimen.view_entry_title_size) * fontSizeScale / 100;

        int fontSizeContent =
            context.getResources().getDimensionPixelSize(R.dimen.view_entry_content_size) * fontSizeScale / 100;

        // COMPLEX_UNIT_PX sets the size in raw pixels, since the resource sizes were already
        // converted to pixels by getDimensionPixelSize.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeTitle);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeContent);
    }

    /**
     * All three flags are cached and then written in one editor, so a single apply persists them
     * together.
     */
    public static void setLinkTypeVisibility(
        boolean emailAddressVisible, boolean webAddressVisible, boolean phoneNumberVisible) {

        linkTypeEmailAddressVisible = emailAddressVisible;
        linkTypeWebAddressVisible = webAddressVisible;
        linkTypePhoneNumberVisible = phoneNumberVisible;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LinkTypeEmailAddressVisible", emailAddressVisible);
        editor.putBoolean("LinkTypeWebAddressVisible", webAddressVisible);
        editor.putBoolean("LinkTypePhoneNumberVisible", phoneNumberVisible);
        editor.apply();
    }

    /**
     * The default is the first entry of the matching color array resource. It is used until
     * setLinkTextColor stores a color for the current background.
     */
    public static int getLinkTextColor(Context context) {
        if (getResolvedBackground() == ThemeMode.Dark) {
            int defaultValue =
                context.getResources().getIntArray(R.array.dark_background_link_text_colors)[0];

            return preferences.getInt("DarkBackgroundLinkTextColor", defaultValue);
        }
        else {
            int defaultValue =
                context.getResources().getIntArray(R.array.light_background_link_text_colors)[0];

            return preferences.getInt("LinkTextColor", defaultValue);
        }
    }

    /**
     * Defaults to true. Like the other getters without a try/catch, a stored value of the wrong
     * type throws instead of falling back.
     */
    public static boolean isAddTitle() {
        if (addTitle == null) {
            addTitle = preferences.getBoolean("AddTitle", true);
        }
        return addTitle;
    }

    public static void setAddTitle(boolean addTitle) {
        AppSettings.addTitle = addTitle;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AddTitle", addTitle);
        editor.apply();
    }

    /**
     * Stored by enum name, which getEntryTextLengthLimit turns back into a constant.
     */
    public static void setEntryTextLengthLimit(TextLimit textLengthLimit) {
        entryTextLengthLimit = textLengthLimit;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EntryTextLengthLimit", textLengthLimit.name());
        editor.apply();
    }

    /**
     * Cached here, but getAppTheme ignores it while the resolved background is Dark.
     */
    public static void setAppTheme(Theme theme) {
        appTheme = theme;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AppTheme", theme.name());
        editor.apply();
    }

    /**
     * The next getResolvedBackground call sees the new mode at once, because the cache is updated
     * before the write.
     */
    public static void setAppBackground(ThemeMode background) {
        appBackground = background;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AppBackground", background.name());
        editor.apply();
    }

    public static void setEntryListDateFormat(DateStyle dateFormat) {
        entryListDateFormat = dateFormat;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EntryListDateFormat", dateFormat.name());
        editor.apply();
    }

    /**
     * Stores the change-log version shown so far. The getter returns 0 until this is first called.
     */
    public static void setChangeLogVersion(int version) {
        changeLogVersion = version;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ChangeLogVersion", version);
        editor.apply();
    }

    public static void setAppLocale(Language language) {
        appLocale = language;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AppLocale", language.name());
        editor.apply();
    }

    public static void setLastExportFileType(ExportFormat exportFileType) {
        lastExportFileType = exportFileType;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LastExportFileType", exportFileType.name());
        editor.apply();
    }

    public static void setLastExportDateRange(DateRange dateRange) {
        lastExportDateRange = dateRange;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LastExportDateRange", dateRange.name());
        editor.apply();
    }

    /**
     * Both custom bounds are cached and written in one apply, so they are persisted together.
     */
    public static void setLastExportCustomDates(long startTime, long endTime) {
        lastExportCustomStartDate = startTime;
        lastExportCustomEndDate = endTime;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LastExportCustomStartDate", startTime);
        editor.putLong("LastExportCustomEndDate", endTime);
        editor.apply();
    }

    /**
     * A null path is cached as null, which makes the getter reload from preferences on its next
     * call.
     */
    public static void setEditEntrySavedInstanceStateFilePath(String editEntrySavedInstanceStateFilePath) {
        AppSettings.editEntrySavedInstanceStateFilePath = editEntrySavedInstanceStateFilePath;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EditEntrySavedInstanceStateFilePath", editEntrySavedInstanceStateFilePath);
        editor.apply();
    }

    /**
     * Writes to appLockPreferences, matching getLastTouchTime, so this value never mixes with the
     * main preference file.
     */
    public static void setLastTouchTime(long lastTouchTime) {
        AppSettings.lastTouchTime = lastTouchTime;

        SharedPreferences.Editor editor = appLockPreferences.edit();
        editor.putLong("LastTouchTime", lastTouchTime);
        editor.apply();
    }
}
