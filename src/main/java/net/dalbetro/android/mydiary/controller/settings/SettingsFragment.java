/*
 * Builds the diary's main settings screen from a preference XML, connects each entry to either a
 * click or change handler or an Intent that opens a sub-screen, and keeps every summary in step
 * with the stored settings. Clicks go through onPreferenceClick to dialogs or activities. Their
 * results return through onActivityResult (request codes 2, 2001 and 3) or
 * onRequestPermissionsResult (codes 4 and 5), and each path refreshes the summaries it affects. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, reacts to
 * settings changed elsewhere by refreshing summaries or recreating the activity. Some entries are
 * removed depending on API level, premium state and background, and their fields are then set to
 * null.
 */
package net.dalbetro.android.mydiary.controller.settings;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.BasePreferenceFragment;
import net.dalbetro.android.mydiary.controller.base.ColorPickerDialog;
import net.dalbetro.android.mydiary.controller.backup.ManageBackupsActivity;
import net.dalbetro.android.mydiary.controller.settings.appearance.ColorPickerPreference;
import net.dalbetro.android.mydiary.controller.settings.appearance.LanguageDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.appearance.ThemeDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.info.AboutActivity;
import net.dalbetro.android.mydiary.controller.settings.info.UsefulTipsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.OptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.entrylist.EntryListOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.security.AppLockActivity;
import net.dalbetro.android.mydiary.controller.settings.security.ConfirmPasswordDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.security.ConfirmPinDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.security.EmailDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.security.SecurityActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncDetailsActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncOptionsActivity;
import net.dalbetro.android.mydiary.inappbilling.BuyPremiumActivity;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.DiaryConstants.ThemeMode;
import net.dalbetro.android.mydiary.DiaryConstants.Language;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.DiaryConstants.Theme;
import net.dalbetro.android.mydiary.prefs.AppInfo;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.mydiary.task.GoogleSignInTask;
import net.dalbetro.android.mydiary.task.ShowPermissionWarningTask;

/**
 * Dialogs shown from here call back into this fragment through the listener interfaces it
 * implements, because each dialog is given this fragment with setTargetFragment.
 */
public class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        ConfirmPasswordDialogFragment.OnPasswordConfirmedListener, ConfirmPinDialogFragment.OnPinConfirmedListener,
        EmailDialogFragment.EmailListener, ColorPickerDialog.ColorPickerListener {

	/**
	 * Each field is looked up once in bindPreferences, and onPreferenceClick identifies the
	 * clicked entry by reference comparison against these fields.
	 */
	private Preference upgradeToPremiumPreference;
    private Preference appLockPreference;
    private Preference googleAccountPreference;
    private Preference syncDetailsPreference;
    private Preference syncOptionsPreference;
    private Preference appVersionPreference;
    private Preference rateAppPreference;
    private Preference securityEmailPreference;
    private Preference languagePreference;
    private Preference manageBackupsPreference;
    private Preference entryListOptionsPreference;
    private Preference optionsMorePreference;
    private Preference aboutMorePreference;
    private Preference securityMorePreference;
    private Preference usefulTipsPreference;
    /**
     * Becomes null below Android Q once updateAppThemeSummary removes it from the appearance
     * category.
     */
    private Preference appThemePreference;

    /**
     * Becomes null once updateThemeColorPreference removes it because the resolved background is
     * not Light.
     */
    private ColorPickerPreference themeColorPreference;
    /**
     * Becomes null on Android Q and later once updateDarkThemePreference removes it.
     */
    private CheckBoxPreference darkThemePreference;

    /**
     * Holds the chosen Google account name, which is written in onActivityResult and read for the
     * account summary.
     */
    private DriveAccount googleAccountHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before bindPreferences, because the summary pass it triggers reads the
        // account name through this helper.
        googleAccountHelper = new DriveAccount(app);
        registerAppSettingsReceiver();

        // The XML must be added first, because findPreference in bindPreferences only searches the
        // screen that is already loaded.
        addPreferencesFromResource(R.xml.preferences);
        bindPreferences();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the receiver would stay registered
        // and keep receiving broadcasts after the fragment is gone.
        unregisterAppSettingsReceiver();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 comes from startAppLockActivity, 2001 from the GoogleSignInTask started in
        // pickGoogleAccount, and 3 from the sync options screen.
        switch (requestCode) {
            case 2:
                // The lock screen can change both the lock type and the recovery email, so both
                // summaries are re-read, but only when it returns RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    updateAppLockSummary();
                    updateSecurityEmailSummary();
                }
                break;
            case 2001:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    // Scheduled sync is stopped before the new name is stored. It is stopped even
                    // when the result carries no account name, and in that case the stored account
                    // stays as it was.
                    SyncScheduler.stopSync(getActivity());
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        googleAccountHelper.setAccountName(accountName);
                        updateGoogleAccountSummary();
                    }
                }
                break;
            case 3:
                // Runs whatever the result code is, so a cancelled sync options screen still
                // re-reads the sync mode.
                updateAutoSyncSummary();
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // While the host is paused, every click is ignored. It still returns true, so the click
        // counts as handled.
        if (!isHostPaused()) {
            // themeColorPreference may already be null here. A null field never equals the clicked
            // preference, so that branch simply cannot match.
            if (preference == upgradeToPremiumPreference) {
                startBuyPremium();
            } else if (preference == appLockPreference) {
                showAppLockDialog();
            } else if (preference == googleAccountPreference) {
                pickGoogleAccount();
            } else if (preference == rateAppPreference) {
                showRateApp();
            } else if (preference == securityEmailPreference) {
                DialogFragment fragment = EmailDialogFragment.newInstance();
                // The target fragment lets the dialog report a saved address through onEmailSaved.
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "securityEmailAddress");
            } else if (preference == languagePreference) {
                new LanguageDialogFragment()
                        .show(getFragmentManager(), "language");
            } else if (preference == syncOptionsPreference) {
                // Request code 3 sends the return to onActivityResult, which refreshes the
                // auto-sync summary.
                startActivityForResult(new Intent(getActivity(), SyncOptionsActivity.class), 3);
            } else if (preference == themeColorPreference) {
                // The picker gets the color list, the current primary color as its selection, and
                // the resolved background name, which is the string isBackgroundValid later
                // compares against.
                DialogFragment fragment = ColorPickerDialog.newInstance(getString(R.string.theme_color),
                        Theme.getThemeColors(getActivity(), false), AppSettings.getAppTheme().getPrimaryColor(getActivity()),
                        AppSettings.getResolvedBackground().name());
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "colorPicker");
            } else if (preference == manageBackupsPreference) {
                // Goes through the storage-permission check instead of opening the backups screen
                // directly.
                startBackupsWithPermission();
            } else if (preference == appThemePreference) {
                new ThemeDialogFragment()
                        .show(getFragmentManager(), "theme");
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
	    // Only the dark theme checkbox registers this listener, so newValue is the Boolean a
	    // CheckBoxPreference reports. Returning true lets the checkbox take the new state.
	    if (preference == darkThemePreference) {
            if ((Boolean) newValue) {
                // For example, ticking the box stores Dark and sends a broadcast, and the receiver
                // below recreates the activity when it gets APP_BACKGROUND_CHANGED.
                AppSettings.setAppBackground(ThemeMode.Dark);
                Broadcasts.sendAppBackgroundChanged(getActivity());
            } else {
                AppSettings.setAppBackground(ThemeMode.Light);
                Broadcasts.sendAppBackgroundChanged(getActivity());
            }
        }
	    return true;
    }

    @Override
    public void onPasswordConfirmed() {
        // A confirmed password and a confirmed PIN lead to the same lock screen, so an existing
        // lock has to be confirmed before it can be changed.
        startAppLockActivity();
    }

    @Override
    public void onPinConfirmed() {
        startAppLockActivity();
    }

    @Override
    public void onEmailSaved() {
        updateSecurityEmailSummary();
    }

    @Override
    public void onColorSelected(int color) {
        // Every non-night theme is checked. If two share the primary color, each match stores the
        // theme and broadcasts, and the last one wins. A color that matches no theme changes
        // nothing.
        for (Theme theme: Theme.values()) {
            if (!theme.isNightTheme() && theme.getPrimaryColor(getActivity()) == color) {
                AppSettings.setAppTheme(theme);
                Broadcasts.sendThemeChanged(getActivity());
            }
        }
    }

    @Override
    public boolean isBackgroundValid(String background) {
        // Compares enum names, so the picker's stored string must be exactly ThemeMode.name().
        return AppSettings.getResolvedBackground().name().equals(background);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array, as from a cancelled request, is treated the same as a
            // denial.
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateGoogleAccountSummary();
                    // Runs again now that GET_ACCOUNTS is granted, so this time it passes the
                    // permission check and starts the sign-in.
                    pickGoogleAccount();
                } else {
                    // The cast requires the hosting activity to be a BaseActivity.
                    new ShowPermissionWarningTask((BaseActivity) getActivity(), getString(R.string.choose_google_account),
                            R.string.permission_get_accounts).execute();
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calls back into the method that requested code 5. It now sees the permission
                    // granted and opens the backups screen.
                    startBackupsWithPermission();
                } else {
                    new ShowPermissionWarningTask((BaseActivity) getActivity(), getString(R.string.manage_backups_sentence),
                            R.string.permission_storage_files).execute();
                }
                break;
        }
    }

    private void bindPreferences() {
        // Keys come from string resources, so they must match the keys declared in
        // R.xml.preferences.
        upgradeToPremiumPreference = findPreference(getString(R.string.preference_upgrade_to_premium));
        appLockPreference = findPreference(getString(R.string.preference_app_lock));
        googleAccountPreference = findPreference(getString(R.string.preference_google_account));
        syncDetailsPreference = findPreference(getString(R.string.preference_sync_details));
        syncOptionsPreference = findPreference(getString(R.string.preference_sync_options));
        appVersionPreference = findPreference(getString(R.string.preference_app_version));
        rateAppPreference = findPreference(getString(R.string.preference_rate_this_app));
        securityEmailPreference = findPreference(getString(R.string.preference_security_email_address));
        languagePreference = findPreference(getString(R.string.preference_language));
        // These casts require the XML to declare these keys as a ColorPickerPreference and a
        // CheckBoxPreference.
        themeColorPreference = (ColorPickerPreference) findPreference(getString(R.string.preference_theme_color));
        manageBackupsPreference = findPreference(getString(R.string.preference_manage_backups));
        entryListOptionsPreference = findPreference(getString(R.string.preference_entry_list_options));
        optionsMorePreference = findPreference(getString(R.string.preference_options_more));
        aboutMorePreference = findPreference(getString(R.string.preference_about_more));
        securityMorePreference = findPreference(getString(R.string.preference_security_more));
        darkThemePreference = (CheckBoxPreference) findPreference(getString(R.string.preference_app_dark_theme));
        usefulTipsPreference = findPreference(getString(R.string.preference_useful_tips));
        appThemePreference = findPreference(getString(R.string.preference_app_theme));
        
        // Preferences given an Intent open their screen directly and never pass through
        // onPreferenceClick, so isHostPaused does not gate them. Every key looked up above must
        // exist in R.xml.preferences, or these calls throw.
        upgradeToPremiumPreference.setOnPreferenceClickListener(this);
        appLockPreference.setOnPreferenceClickListener(this);
        googleAccountPreference.setOnPreferenceClickListener(this);
		syncDetailsPreference.setIntent(new Intent(getActivity(), SyncDetailsActivity.class));
		syncOptionsPreference.setOnPreferenceClickListener(this);
        rateAppPreference.setOnPreferenceClickListener(this);
        securityEmailPreference.setOnPreferenceClickListener(this);
        languagePreference.setOnPreferenceClickListener(this);
        themeColorPreference.setOnPreferenceClickListener(this);
        manageBackupsPreference.setOnPreferenceClickListener(this);
        entryListOptionsPreference.setIntent(new Intent(getActivity(), EntryListOptionsActivity.class));
        optionsMorePreference.setIntent(new Intent(getActivity(), OptionsActivity.class));
        aboutMorePreference.setIntent(new Intent(getActivity(), AboutActivity.class));
        securityMorePreference.setIntent(new Intent(getActivity(), SecurityActivity.class));
        darkThemePreference.setOnPreferenceChangeListener(this);
        usefulTipsPreference.setIntent(new Intent(getActivity(), UsefulTipsActivity.class));
        appThemePreference.setOnPreferenceClickListener(this);
        
        // Runs after every field is bound, because the update methods dereference those fields.
        updateAllSummaries();
    }

    private void updateAllSummaries() {
        // Because of the two API-level checks below, exactly one of the dark theme checkbox and
        // the app theme entry remains: the checkbox below Q, the theme entry from Q on.
        removePremiumCategoryIfPremium();
        updateAppLockSummary();
        updateAutoSyncSummary();
        updateAppVersionSummary();
        updateSecurityEmailSummary();
        updateGoogleAccountSummary();
        updateLanguageSummary();
        updateDarkThemePreference();
        updateAppThemeSummary();
        updateThemeColorPreference();
        updateUsefulTipsWidget();
    }

    private void removePremiumCategoryIfPremium() {
        PreferenceCategory upgradeToPremiumCategory = (PreferenceCategory) findPreference(getString(R.string.preference_premium));
        // The null check makes repeat calls do nothing once the category is gone, as when
        // PREMIUM_TURNED_ON arrives after an earlier removal.
        if (upgradeToPremiumCategory != null && PremiumHelper.isPremiumPurchased()) {
            getPreferenceScreen().removePreference(upgradeToPremiumCategory);
        }
    }

    private void updateSecurityEmailSummary() {
        String emailAddress = repository.getRecoveryEmailAddress();
        // Both a null and an empty address show the not-set text.
        if (TextUtils.isEmpty(emailAddress)) {
            securityEmailPreference.setSummary(R.string.not_set);
        } else {
            securityEmailPreference.setSummary(emailAddress);
        }
    }

    private void updateAutoSyncSummary() {
		int statusMessageId;
        SyncMode syncMode = SyncPrefs.getSyncMode();
		// Without premium the summary always reads disabled, whatever the stored mode. For
		// example, a stored Enabled_WifiOnly still shows the disabled text until premium is
		// bought.
		if (!PremiumHelper.isPremiumPurchased() || syncMode == SyncMode.Disabled) {
			statusMessageId = R.string.auto_sync_disabled;
		} else if (syncMode == SyncMode.Enabled_WifiOnly) {
			statusMessageId = R.string.auto_sync_wifi_only;
		} else {
			statusMessageId = R.string.auto_sync_wifi_or_mobile_network;
		}
		// The summary is the auto-sync label, the colon separator and the status text, joined in
		// that order.
		String summary = getString(R.string.auto_sync) + getString(R.string.colon_with_space) + getString(statusMessageId);
		syncOptionsPreference.setSummary(summary);
    }

    private void updateAppVersionSummary() {
        try {
            // versionName is read from the package manager for this app's own package.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String appVersionSummary = getString(R.string.my_diary) + getString(R.string.colon_with_space) + pInfo.versionName;
            if (PremiumHelper.isPremiumPurchased()) {
                // With premium, the localized premium word is appended in parentheses after the
                // version name.
                appVersionSummary += String.format(" (%s)", getString(R.string.premium));
            }
            appVersionPreference.setSummary(appVersionSummary);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure only the stack trace is printed, and the summary keeps whatever text it
            // had.
            e.printStackTrace();
        }
    }

    private void updateAppLockSummary() {
        // Password and Pin both use the locked widget layout. Any other lock type shows the none
        // summary with the unlocked layout.
        switch (repository.getLockType()) {
            case Password:
                appLockPreference.setSummary(getString(R.string.password));
                appLockPreference.setWidgetLayoutResource(R.layout.preference_widget_app_locked);
                break;
            case Pin:
                appLockPreference.setSummary(getString(R.string.pin));
                appLockPreference.setWidgetLayoutResource(R.layout.preference_widget_app_locked);
                break;
            default:
                appLockPreference.setSummary(getString(R.string.app_lock_none));
                appLockPreference.setWidgetLayoutResource(R.layout.preference_widget_app_unlocked);
                break;
        }
    }

    private void updateGoogleAccountSummary() {
        String accountName = googleAccountHelper.getAccountName();
        if (!TextUtils.isEmpty(accountName)) {
            googleAccountPreference.setSummary(accountName);
        } else {
            googleAccountPreference.setSummary(getString(R.string.not_set));
        }
    }

    private void updateLanguageSummary() {
        Language language = AppSettings.getAppLocale();
        // Auto shows the localized automatic text. Every other language shows its own display
        // name.
        if (language.equals(Language.Auto)) {
            languagePreference.setSummary(getString(R.string.auto_language));
        } else {
            languagePreference.setSummary(language.getDisplayName());
        }
    }

    private void updateThemeColorPreference() {
        // The null check skips the work when an earlier call has already removed the preference.
        if (themeColorPreference != null) {
            if (AppSettings.getResolvedBackground() == ThemeMode.Light) {
                themeColorPreference.setColor(AppSettings.getAppTheme().getPrimaryColor(getActivity()));
                // The right padding of 8 is applied only on Lollipop and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeColorPreference.setRightPadding(8);
                }
            } else {
                // The theme color can only be chosen with a light background
                PreferenceCategory appearanceCategory = (PreferenceCategory) findPreference(getString(R.string.preference_appearance));
                // If the appearance category is not found, the preference stays on screen and the
                // field is kept.
                if (appearanceCategory != null) {
                    appearanceCategory.removePreference(themeColorPreference);
                    // Nulling the field makes later calls skip this method and stops clicks from
                    // matching the removed preference.
                    themeColorPreference = null;
                }
            }
        }
    }

    private void updateDarkThemePreference() {
        // From Android Q the dark checkbox is removed, and the app theme entry handles the
        // background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (darkThemePreference != null) {
                PreferenceCategory appearanceCategory = (PreferenceCategory) findPreference(getString(R.string.preference_appearance));
                if (appearanceCategory != null) {
                    appearanceCategory.removePreference(darkThemePreference);
                    darkThemePreference = null;
                }
            }
        } else {
            // Below Q this preference is never removed, so the field is non-null here. It is
            // checked only for a stored Dark background, so SystemDefault leaves it unchecked.
            darkThemePreference.setChecked(AppSettings.getAppBackground() == ThemeMode.Dark);
        }
    }

    private void updateAppThemeSummary() {
        // Below Q the app theme entry is removed, and the dark checkbox covers the background
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (appThemePreference != null) {
                PreferenceCategory appearanceCategory = (PreferenceCategory) findPreference(getString(R.string.preference_appearance));
                if (appearanceCategory != null) {
                    appearanceCategory.removePreference(appThemePreference);
                    appThemePreference = null;
                }
            }
        } else {
            // Uses the stored background, not the resolved one. A value outside these three cases
            // leaves the summary unchanged.
            switch (AppSettings.getAppBackground()) {
                case Light:
                    appThemePreference.setSummary(getString(R.string.app_theme_light));
                    break;
                case Dark:
                    appThemePreference.setSummary(getString(R.string.app_theme_dark));
                    break;
                case SystemDefault:
                    appThemePreference.setSummary(getString(R.string.app_theme_system_default));
                    break;
            }
        }
    }

    private void updateUsefulTipsWidget() {
        usefulTipsPreference.setWidgetLayoutResource(R.layout.preference_widget_useful_tips);
    }

    private void startAppLockActivity() {
        // Request code 2 brings the result back to onActivityResult, which refreshes the lock and
        // email summaries.
        startActivityForResult(new Intent(getActivity(), AppLockActivity.class), 2);
    }

    private void startBuyPremium() {
        // Clears the pending purchase flag before the purchase screen opens.
        PremiumHelper.setPurchaseFlowPending(false);
        startActivity(new Intent(getActivity(), BuyPremiumActivity.class));
    }

    private void showRateApp() {
        AppInfo.openStoreListing(getActivity());
    }

    private void showAppLockDialog() {
        // An existing password or PIN must be confirmed in a dialog first. Its callback then opens
        // the lock screen. With no lock set, the screen opens directly.
        switch (repository.getLockType()) {
            case Password:
                DialogFragment confirmPasswordDialog = ConfirmPasswordDialogFragment.newInstance();
                confirmPasswordDialog.setTargetFragment(this, 0);
                confirmPasswordDialog.show(getFragmentManager(), "confirmPassword");
                break;
            case Pin:
                DialogFragment confirmPinDialog = ConfirmPinDialogFragment.newInstance();
                confirmPinDialog.setTargetFragment(this, 0);
                confirmPinDialog.show(getFragmentManager(), "confirmPin");
                break;
            default:
                startAppLockActivity();
                break;
        }
    }

    private void startBackupsWithPermission() {
        // If the permission is granted, the backups screen opens. Below M without it, neither
        // branch runs and the click has no effect.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(getActivity(), ManageBackupsActivity.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 5 is handled in onRequestPermissionsResult, which calls this method
            // again once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        }
    }

    private void pickGoogleAccount() {
        // Before Android O, choosing an account requires the GET_ACCOUNTS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            // The 2001 passed here is the request code that onActivityResult uses to store the
            // chosen account.
            new GoogleSignInTask(this, 2001).execute();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 4 is handled in onRequestPermissionsResult, which calls this method
            // again once the permission is granted.
            requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, 4);
        }
    }

    private void registerAppSettingsReceiver() {
        // Each of these five actions is matched by its literal string in onReceive, so the two
        // lists must stay in step.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.dalbetro.android.mydiary.APP_LOCK_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.LANGUAGE_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.THEME_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mydiary.PREMIUM_TURNED_ON");
        intentFilter.addAction("net.dalbetro.android.mydiary.APP_BACKGROUND_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appSettingsReceiver, intentFilter);
    }

    private void unregisterAppSettingsReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appSettingsReceiver);
    }

    /**
     * The field is initialized when the fragment is constructed, so it already exists when
     * onCreate registers it.
     */
    private BroadcastReceiver appSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("net.dalbetro.android.mydiary.APP_LOCK_CHANGED")) {
                    updateAppLockSummary();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.LANGUAGE_CHANGED")) {
                    // The summary is updated before recreate, which rebuilds the activity so
                    // resources load in the new language.
                    updateLanguageSummary();
                    getActivity().recreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.THEME_CHANGED")) {
                    // Recreating rebuilds this fragment too, so every summary and removed
                    // preference is recomputed under the new theme.
                    getActivity().recreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.APP_BACKGROUND_CHANGED")) {
                    getActivity().recreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.PREMIUM_TURNED_ON")) {
                    // When premium turns on, the premium category is removed, auto sync is no
                    // longer forced to show disabled, and the version summary gains the premium
                    // suffix.
                    removePremiumCategoryIfPremium();
                    updateAutoSyncSummary();
                    updateAppVersionSummary();
                }
            }
        }
    };
}
