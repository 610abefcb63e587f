/*
 * Groups the app's shared enums and one separator string. Most enums are plain choices, but
 * several carry resource ids or numbers that their getters hand back: text-length limits,
 * auto-lock delays in seconds, theme styles and colours, and language and country codes.
 * DrawerItem also converts between a drawer row and an item, skipping the items the user has
 * hidden, with AppSettings supplying each visibility flag.
 */
package net.dalbetro.android.mydiary;

import android.app.Activity;
import android.content.Context;

import org.apache.commons.lang3.ArrayUtils;

import net.dalbetro.android.mydiary.prefs.AppSettings;

public final class DiaryConstants {
    /**
     * Three carriage returns; the field is public and not final, so any class can reassign it.
     */
    public static String separator = "\r\r\r";

    /* Drawer */
    public enum DrawerItem {
        /**
         * Declaration order is the full drawer order, and both conversions below rely on ordinal()
         * matching it, so reordering the values changes which row maps to which item.
         */
        All,
        Starred,
        Folders,
        Tags,
        Trash,
        Settings,
        Premium;

        /**
         * Maps a row among the visible rows to its item by stepping past each hidden item in
         * ascending order, and each check sees the already shifted position. Example: with Starred
         * and Folders hidden, position 1 becomes 2 at the Starred check, then 3 at the Folders
         * check, giving Tags. All and Premium have no visibility check, and a position past the
         * last visible row throws ArrayIndexOutOfBoundsException.
         */
        public static DrawerItem getVisibleItemAt(Activity activity, int position) {
            // Each hidden item shifts the position, and the shifted value is used by the following checks
            if (position >= DrawerItem.Starred.ordinal() && !AppSettings.isNavigationDrawerStarredVisible(activity)) {
                position++;
            }
            if (position >= DrawerItem.Folders.ordinal() && !AppSettings.isNavigationDrawerFoldersVisible(activity)) {
                position++;
            }
            if (position >= DrawerItem.Tags.ordinal() && !AppSettings.isNavigationDrawerTagsVisible(activity)) {
                position++;
            }
            if (position >= DrawerItem.Trash.ordinal() && !AppSettings.isNavigationDrawerTrashVisible(activity)) {
                position++;
            }
            if (position >= DrawerItem.Settings.ordinal() && !AppSettings.isNavigationDrawerSettingsVisible(activity)) {
                position++;
            }
            return DrawerItem.values()[position];
        }

        /**
         * Does the inverse of getVisibleItemAt: it subtracts one for each hidden item at or before
         * the selected one, always comparing against the unchanged selected ordinal. Example: Tags
         * (ordinal 3) with Starred hidden gives 2. A selected item that is itself hidden also
         * counts, so it yields the row of the nearest visible item before it; with Starred hidden
         * and selected, the result is 0, the All row.
         */
        public static int getVisibleOrdinal(Activity activity, DrawerItem selectedItem) {
            int ordinal = selectedItem.ordinal();
            if (selectedItem.ordinal() >= Starred.ordinal() && !AppSettings.isNavigationDrawerStarredVisible(activity)) {
                ordinal--;
            }
            if (selectedItem.ordinal() >= Folders.ordinal() && !AppSettings.isNavigationDrawerFoldersVisible(activity)) {
                ordinal--;
            }
            if (selectedItem.ordinal() >= Tags.ordinal() && !AppSettings.isNavigationDrawerTagsVisible(activity)) {
                ordinal--;
            }
            if (selectedItem.ordinal() >= Trash.ordinal() && !AppSettings.isNavigationDrawerTrashVisible(activity)) {
                ordinal--;
            }
            if (selectedItem.ordinal() >= Settings.ordinal() && !AppSettings.isNavigationDrawerSettingsVisible(activity)) {
                ordinal--;
            }
            return ordinal;
        }

        /**
         * True only for Folders and Tags; every other item, and null, gives false.
         */
        public static boolean isFolderOrTagItem(DrawerItem selectedItem) {
            return selectedItem == Folders || selectedItem == Tags;

        }
    }

    public enum DateStyle {
        Long(R.string.date_format_long),
        Medium(R.string.date_format_medium),
        Short(R.string.date_format_short);

        private int formatRes;

        DateStyle(int formatRes) {
            this.formatRes = formatRes;
        }

        /**
         * Looks up and returns this style's string resource; no date value is used here.
         */
        public String formatDate(Context context) {
            String format = context.getString(formatRes);
            return format;
        }
    }

    /**
     * Each value pairs a maximum character count with its label resource; NoLimit stores -1 as the
     * marker that means unlimited.
     */
    public enum TextLimit {
        Limit_20000(20000, R.string.maximum_text_length_20000),
        Limit_50000(50000, R.string.maximum_text_length_50000),
        Limit_100000(100000, R.string.maximum_text_length_100000),
        NoLimit(-1, R.string.maximum_text_length_no_limit);

        private int maxLength;
        private int labelRes;

        TextLimit(int maxLength, int labelResId) {
            this.maxLength = maxLength;
            this.labelRes = labelResId;
        }

        public int getLabelResId() {
            return this.labelRes;
        }

        public int getMaxLength() {
            return this.maxLength;
        }

        public boolean isUnlimited() {
            // True only for NoLimit, the one value whose maxLength is -1.
            return this.maxLength == -1;
        }
    }

    public enum ExpandMode {
        ExpandAll,
        CollapseAll,
        None
    }

    public enum GroupBy {
        Date,
        Folder,
        Tag,
        Title,
        FolderAndTitle

    }

    public enum SortOrder {
        NewestFirst,
        OldestFirst

    }

    public enum DateSortField {
        Created,
        Updated
    }

    public enum TagSortField {
        Name,
        EntryCount
    }

    public enum FolderSortField {
        Name,
        EntryCount
    }

    public enum DateGrouping {
        Year,
        Month,
        Week,
        Day
    }

    /* Entry filter */
    public enum EntryFilter {
        IsStarred,
        Folder,
        Tags
    }

    /* Settings */
    public enum ThemeMode {
        Light,
        Dark,
        SystemDefault
    }

    /**
     * Auto has empty language and country codes. pt and pt_BR share a language code and differ
     * only by country, so both codes are needed to tell them apart; the other entries leave the
     * country empty.
     */
    public enum Language {
        Auto("", "", ""),
        cs("cs", "", "Čeština"),
        de("de", "", "Deutsch"),
        en("en", "", "English"),
        es("es", "", "Español"),
        fr("fr", "", "Français"),
        it("it", "", "Italiano"),
        hu("hu", "", "Magyar"),
        pl("pl", "", "Polski"),
        pt("pt", "PT", "Português (Portugal)"),
        pt_BR("pt", "BR", "Português (Brasil)"),
        sk("sk", "", "Slovenčina"),
        sv("sv", "", "Svenska"),
        tr("tr", "", "Türkçe"),
        bg("bg", "", "Български"),
        ru("ru", "", "P\u0443\u0441\u0441\u043a\u0438\u0439"),
        uk("uk", "", "Українська");

        private String languageCode;
        private String countryCode;
        private String displayName;

        Language(String languageCode, String countryCode, String displayName) {
            this.languageCode = languageCode;
            this.countryCode = countryCode;
            this.displayName = displayName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getLanguageCode() {
            return languageCode;
        }
    }

    /**
     * Each theme holds a style, a primary colour resource and a light flag. Only Night_Grey uses
     * the four-argument constructor to mark itself as a night theme, and LightGrey is the only
     * theme not marked as light.
     */
    public enum Theme {
        Default(R.style.DayTheme_LightGreen, R.color.primary_light_green, true),
        Red(R.style.DayTheme_Red, R.color.primary_red, true),
        Pink(R.style.DayTheme_Pink, R.color.primary_pink, true),
        Purple(R.style.DayTheme_Purple, R.color.primary_purple, true),
        DeepPurple(R.style.DayTheme_DeepPurple, R.color.primary_deep_purple, true),
        Indigo(R.style.DayTheme_Indigo, R.color.primary_indigo, true),
        Blue(R.style.DayTheme_Blue, R.color.primary_blue, true),
        LightBlue(R.style.DayTheme_LightBlue, R.color.primary_light_blue, true),
        Cyan(R.style.DayTheme_Cyan, R.color.primary_cyan, true),
        Teal(R.style.DayTheme_Teal, R.color.primary_teal, true),
        Green(R.style.DayTheme_Green, R.color.primary_green, true),
        Lime(R.style.DayTheme_Lime, R.color.primary_lime, true),
        Yellow(R.style.DayTheme_Yellow, R.color.primary_yellow, true),
        Amber(R.style.DayTheme_Amber, R.color.primary_amber, true),
        Orange(R.style.DayTheme_Orange, R.color.primary_orange, true),
        DeepOrange(R.style.DayTheme_DeepOrange, R.color.primary_deep_orange, true),
        Brown(R.style.DayTheme_Brown, R.color.primary_brown, true),
        Grey(R.style.DayTheme_Grey, R.color.primary_grey, true),
        BlueGrey(R.style.DayTheme_BlueGrey, R.color.primary_blue_grey, true),
        LightGrey(R.style.DayTheme_LightGrey, R.color.primary_light_grey, false),
        Night_Grey(R.style.NightTheme_Grey, R.color.primary_dark_background_grey, true, true);

        private int primaryColor;
        private int styleRes;
        private boolean isLight;
        private boolean isNightTheme;

        Theme(int styleResId, int primaryColorResId, boolean isLightTheme) {
            this(styleResId, primaryColorResId, isLightTheme, false);
        }

        Theme(int styleResId, int primaryColorResId, boolean isLightTheme, boolean isNightTheme) {
            styleRes = styleResId;
            primaryColor = primaryColorResId;
            isLight = isLightTheme;
            this.isNightTheme = isNightTheme;
        }

        public int getStyleResId() {
            return styleRes;
        }

        /**
         * Resolves the colour resource to a colour value through the given context's resources.
         */
        public int getPrimaryColor(Context context) {
            return context.getResources().getColor(primaryColor);
        }

        public boolean isNightTheme() {
            return isNightTheme;
        }

        public boolean isLightTheme() {
            return isLight;
        }

        /**
         * Light themes use the dark title colour resource; all other themes, LightGrey included,
         * use the light one.
         */
        public int getActionBarTitleColor(Context context) {
            if (isLight) {
                return context.getResources().getColor(R.color.action_bar_title_dark);
            } else {
                return context.getResources().getColor(R.color.action_bar_title_light);
            }
        }

        /**
         * Collects, in declaration order, the primary colours of the themes whose night flag
         * equals nightTheme. ArrayUtils.add starts a new array from null and returns a longer copy
         * on each call. With the values above, false gives 20 colours and true gives 1; if nothing
         * matched, the method would return null.
         */
        public static int[] getThemeColors(Context context, boolean nightTheme) {
            int[] themeColors = null;
            for (Theme theme : Theme.values()) {
                if (theme.isNightTheme() == nightTheme) {
                    themeColors = ArrayUtils.add(themeColors, theme.getPrimaryColor(context));
                }
            }
            return themeColors;
        }
    }

    /* Synchronization */
    public enum SyncMode {
        Disabled,
        Enabled_WifiOnly,
        Enabled_WifiOrMobileNetwork
    }

    /* Locked */
    public enum LockType {
        None,
        Pin,
        Password
    }

    /**
     * Delays are in seconds, and MyDiaryApp multiplies them by 1000 to compare them with elapsed
     * milliseconds. labelRes and afterLabelRes are two label resources that are equal only for
     * NoDelay.
     */
    public enum AutoLockDelay {
        NoDelay(0, R.string.auto_lock_immediately, R.string.auto_lock_immediately),
        Delay_5_seconds(5, R.string.time_5_seconds, R.string.after_5_seconds),
        Delay_15_seconds(15, R.string.time_15_seconds, R.string.after_15_seconds),
        Delay_30_seconds(30, R.string.time_30_seconds, R.string.after_30_seconds),
        Delay_1_minute(60, R.string.time_1_minute, R.string.after_1_minute),
        Delay_5_minutes(300, R.string.time_5_minutes, R.string.after_5_minutes),
        Delay_15_minutes(900, R.string.time_15_minutes, R.string.after_15_minutes),
        Delay_30_minutes(1800, R.string.time_30_minutes, R.string.after_30_minutes);

        private int delaySeconds;
        private int labelRes;
        private int afterLabelRes;

        AutoLockDelay(int delaySeconds, int labelRes, int afterLabelRes) {
            this.delaySeconds = delaySeconds;
            this.labelRes = labelRes;
            this.afterLabelRes = afterLabelRes;
        }

        public int getAfterLabelRes() {
            return afterLabelRes;
        }

        public int getDelaySeconds() {
            return delaySeconds;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    public enum ReminderInterval {
        Every_15_minutes,
        Every_30_minutes,
        Every_1_hour,
        Every_6_hours,
        Every_12_hours
    }

    public enum SyncStatus {
        Never,
        InProgress,
        Success,
        Canceled,
        Failure,
        Failure_NoPermission,
        Failure_NoGoogleAccount,
        Failure_GooglePlayServices,
        Failure_Auth,
        Failure_Version,
        Failure_Password
    }
}
