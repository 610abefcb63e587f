/*
 * Robolectric tests that tap through the settings screens by preference title and follow each
 * screen that opens. Each test checks both the stored AppSettings value and its effect on another
 * screen, such as the entry viewer, the entry list, the drawer or the toolbar colour. tearDown
 * puts the default locale, theme and background back, because the language and theme tests change
 * them.
 */
package net.dalbetro.android.mydiary.controller.settings;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.*;
import static net.dalbetro.android.mydiary.controller.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.DiaryConstants.Language;
import net.dalbetro.android.mydiary.DiaryConstants.Theme;
import net.dalbetro.android.mydiary.DiaryConstants.ThemeMode;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.ShadowSyncContentResolver;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.backup.ManageBackupsActivity;
import net.dalbetro.android.mydiary.controller.entry.ViewEntryActivity;
import net.dalbetro.android.mydiary.controller.settings.info.DeveloperOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.info.ShareAppActivity;
import net.dalbetro.android.mydiary.controller.settings.info.UsefulTipsActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncDetailsActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncOptionsAdvancedActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.DateFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class SettingsScreensTest {
    /**
     * Captured when the test instance is created, before a test switches the language.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        AppSettings.setAppTheme(Theme.Default);
        AppSettings.setAppBackground(ThemeMode.Light);
    }

    private Activity settings() {
        app();
        return open(SettingsActivity.class, null);
    }

    /**
     * Depth-first walk that collects the text of every TextView, including subclasses, under the
     * view. Views that are neither TextViews nor groups add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    @Test
    public void entryFontSizeFromOptionsReachesTheViewer() {
        Activity settings = settings();
        tap(settings, R.string.preference_options_more);
        Activity options = follow(settings);
        tap(options, R.string.preference_entry_options);
        Activity entryOptions = follow(options);
        tap(entryOptions, R.string.preference_font_size);
        Dialog dialog = dialog(entryOptions, "fontSize").getDialog();
        ((SeekBar) dialog.findViewById(R.id.sbSize)).setProgress(18);
        confirm(entryOptions, "fontSize");
        assertEquals(150, AppSettings.getViewEntryFontSizePerc());

        Entry entry = entry("Title", "Some words", null);
        // The viewer gets the entry id and an id array holding just that entry.
        Intent intent = new Intent(app(), ViewEntryActivity.class)
                .putExtra("EntryId", entry.getId()).putExtra("EntryIds", new long[] {entry.getId()});
        ViewEntryActivity viewer = open(ViewEntryActivity.class, intent);
        ViewPager pager = viewer.findViewById(R.id.pager);
        TextView content = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.tvContent);
        int base = viewer.getResources().getDimensionPixelSize(R.dimen.view_entry_content_size);
        // The content text must be the base size scaled by the stored percentage in integer
        // arithmetic. For example, a base of 40 px gives 40 * 150 / 100 = 60.
        assertEquals(base * 150 / 100, (int) content.getTextSize());
    }

    @Test
    public void entryListDateFormatReachesTheList() {
        Entry entry = entry("Title", "Some words", null);
        Activity settings = settings();
        tap(settings, R.string.preference_entry_list_options);
        Activity listOptions = follow(settings);
        tap(listOptions, R.string.preference_entry_list_date_format);
        // Item 2 of the date format list is DateStyle.Short.
        shadowOf((AlertDialog) dialog(listOptions, "entrylistdateformat").getDialog()).clickOnItem(2);
        idle();
        listOptions.finish();
        assertEquals(DateStyle.Short, AppSettings.getEntryListDateFormat());

        MainActivity main = open(MainActivity.class, null);
        // Takes the first tvDate in the list container, which is the single entry's row.
        TextView date = main.findViewById(R.id.entry_list_container).findViewById(R.id.tvDate);
        assertEquals(DateFormatter.formatStyledDate(DateStyle.Short, entry.getDateCreated()), date.getText().toString());
    }

    @Test
    public void hiddenDrawerSectionDisappears() {
        MainActivity main = open(MainActivity.class, null);
        String trash = main.getString(R.string.trash);
        // The trash item is shown before the change.
        assertTrue(texts(main.findViewById(R.id.navigation_drawer)).contains(trash));

        Activity settings = settings();
        tap(settings, R.string.preference_options_more);
        Activity options = follow(settings);
        tap(options, R.string.preference_navigation_drawer_options);
        Activity drawerOptions = follow(options);
        tap(drawerOptions, R.string.preference_navigation_drawer_trash);
        drawerOptions.finish();
        idle();

        // main stays open the whole time, so hiding trash must also reach a screen that is already
        // running.
        assertFalse(AppSettings.isNavigationDrawerTrashVisible(main));
        assertFalse(texts(main.findViewById(R.id.navigation_drawer)).contains(trash));
    }

    @Test
    public void chosenLanguageIsApplied() {
        app();
        // The controller is kept so the same activity's configuration can be checked after the
        // change.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        tap(controller.get(), R.string.preference_language);
        // The list position of each language equals its enum ordinal.
        shadowOf((AlertDialog) dialog(controller.get(), "language").getDialog()).clickOnItem(Language.de.ordinal());
        idle();

        assertEquals(Language.de, AppSettings.getAppLocale());
        assertEquals("de", Locale.getDefault().getLanguage());
        // Both the JVM default locale and the activity's resource configuration must switch to
        // German.
        assertEquals("de", controller.get().getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Assumes the toolbar background is a ColorDrawable.
     */
    private static int toolbarColour(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void themeColourAndDarkThemeReachTheScreens() {
        app();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        tap(controller.get(), R.string.preference_theme_color);
        ViewGroup palette = dialog(controller.get(), "colorPicker").getDialog().findViewById(R.id.tlPalette);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(1).performClick();
        idle();
        assertEquals(Theme.Red, AppSettings.getAppTheme());
        int red = app().getColor(R.color.primary_red);
        assertEquals(red, toolbarColour(controller.get()));
        assertEquals(red, toolbarColour(open(MainActivity.class, null)));

        // From Android 10 on the Light/Dark/System dialog stands in for the checkbox.
        tap(controller.get(), R.string.preference_app_theme);
        // Item 1 of the theme dialog is Dark.
        shadowOf((AlertDialog) dialog(controller.get(), "theme").getDialog()).clickOnItem(1);
        idle();
        assertEquals(ThemeMode.Dark, AppSettings.getAppBackground());
        int night = app().getColor(R.color.primary_dark_background_grey);
        assertEquals(night, toolbarColour(controller.get()));
        assertEquals(night, toolbarColour(open(MainActivity.class, null)));
    }

    @Test
    public void aboutLegalNoticesAndDeveloperOptionsOpen() {
        Activity settings = settings();
        tap(settings, R.string.preference_about_more);
        Activity about = follow(settings);
        tap(about, R.string.preference_change_log);
        assertNotNull(dialog(about, "changelog"));
        tap(about, R.string.preference_share_with_friends);
        assertTrue(follow(about) instanceof ShareAppActivity);
        tap(about, R.string.preference_legal);
        Activity legal = follow(about);

        tap(legal, R.string.preference_attributions);
        assertFalse(((TextView) follow(legal).findViewById(R.id.tvNotices)).getText().toString().isEmpty());
        for (int i = 0; i < 20; i++) {
            tap(legal, R.string.preference_copyright);
        }
        Activity developer = follow(legal);
        assertTrue(developer instanceof DeveloperOptionsActivity);
        // Tapping the test device preference stores TRUE in the data store.
        tap(developer, R.string.preference_is_test_device);
        assertEquals(Boolean.TRUE, app().getDataStore().getTestDevice());
    }

    @Test
    public void syncOptionsUsefulTipsAndBackupsOpen() {
        Activity settings = settings();
        tap(settings, R.string.preference_sync_options);
        Activity syncOptions = follow(settings);
        assertTrue(syncOptions instanceof SyncOptionsActivity);
        tap(syncOptions, R.string.preference_sync_options_advanced);
        assertTrue(follow(syncOptions) instanceof SyncOptionsAdvancedActivity);
        tap(settings, R.string.preference_sync_details);
        assertTrue(follow(settings) instanceof SyncDetailsActivity);
        tap(settings, R.string.preference_useful_tips);
        Activity tips = follow(settings);
        assertTrue(tips instanceof UsefulTipsActivity);
        assertFalse(((TextView) tips.findViewById(R.id.tvTip1)).getText().toString().isEmpty());
        // The permission is granted before the backups entry is tapped. That start is read from
        // the settings activity's shadow rather than followed.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(settings, R.string.preference_manage_backups);
        assertEquals(ManageBackupsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
