/*
 * Lock screen shown before the diary: it reads the lock type, stored PIN or password and hint from
 * the repository, then shows either create/skip options (no lock) or an entry field. Each text
 * change is compared with the stored secret, and a match, Enter/Done with the right secret, or a
 * fingerprint success all lead to completeLogin, which unlocks once and then starts the "Intent"
 * extra or just finishes. Callbacks from the create and reset dialogs rewrite the in-memory lock
 * fields and refresh the visible options. A hint popup placed at the field is closed by a timed
 * task, a touch, Back, typing and pausing.
 */
package net.dalbetro.android.mydiary.controller;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.settings.security.CreatePasswordDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.security.CreatePinDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.security.ResetPinDialogFragment;
import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.fingerprint.FingerprintHandler;
import net.dalbetro.android.mydiary.prefs.AppInfo;
import net.dalbetro.android.util.ToastUtils;
import net.dalbetro.android.util.ViewUtils;

public class LoginActivity extends BaseActivity implements ResetPinDialogFragment.ResetListener, CreatePasswordDialogFragment.OnPasswordCreatedListener, CreatePinDialogFragment.PinListener, FingerprintHandler.Callback {

    /**
     * Repository taken from the application; stays null when onCreate returns early for an already
     * launched instance, which updateFingerprintState allows for.
     */
    private DiaryRepository settings;

    /**
     * Handler of the latest hint popup, kept so dismissHintPopup can remove its pending
     * auto-dismiss task.
     */
    private Handler handler;
    private PopupWindow popupWindow;

    private LockType protectionType;
    /**
     * Lock state, replaced together by setSecurity and onResetComplete; with no lock the secret
     * stays empty, which is why the text watcher checks the lock type before comparing.
     */
    private String savedSecret = "";
    private String hint = "";
    private String recoveryEmail = "";

    private FingerprintHandler fingerprintHelper;
    private boolean fingerprintAvailable = false;

    /**
     * Makes the text-scale check in the global layout listener run once; setSecurity clears it so
     * the check runs again for a new lock.
     */
    private boolean textScaled = false;
    /**
     * Stops a second reset dialog from opening; it is carried across recreation through saved
     * state and cleared by onResetDialogDismissed.
     */
    private boolean resetDialogShown = false;
    /**
     * Single-use gate shared by the create and skip actions: cleared on click and set again only
     * when a create dialog is dismissed.
     */
    private boolean createAllowed = true;

    /**
     * Makes completeLogin act once, although the text watcher, key listener, editor action and
     * fingerprint callback can all fire for the same unlock.
     */
    private boolean loginPending = true;
    /**
     * True after the target screen was started for a result; saved so a recreated instance skips
     * setup and only waits for onActivityResult.
     */
    private boolean launched = false;
    private boolean autoStarted = false;


    private Runnable dismissHintTask = new Runnable() {
        @Override
        public void run() {
            dismissHintPopup();
        }
    };

    /**
     * Plain string equality with the stored secret, with no trimming, so an extra trailing space
     * does not match.
     */
    private boolean isSecretCorrect() {
        EditText passwordView = getPasswordField();
        return passwordView.getText().toString().equals(savedSecret);
    }

    /**
     * Clears the app lock, toasts and keyboard before moving on; later calls do nothing because
     * loginPending is already false.
     */
    private void completeLogin() {
        if (loginPending) {
            loginPending = false;
            app.setLocked(false);

            dismissMessages();
            ViewUtils.hideKeyboard(this);
            launchNextScreen();
        }
    }

    private void showInvalidSecret() {
        if (protectionType == LockType.Pin) {
            getInvalidPasswordView().setText(R.string.invalid_pin);
        } else {
            getInvalidPasswordView().setText(R.string.invalid_password);
        }
        getInvalidPasswordView().setVisibility(View.VISIBLE);
    }

    /**
     * Below API 23 fingerprintAvailable keeps its current value (false at first). Otherwise it
     * becomes false when the setting is off or no repository exists, or else whether the helper,
     * created on first use, started listening.
     */
    private void updateFingerprintState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (settings == null || !settings.isUnlockWithFingerprint()) {
                fingerprintAvailable = false;
            } else {
                if (fingerprintHelper == null) {
                    fingerprintHelper = FingerprintHandler.create(this, this);
                }
                fingerprintAvailable = fingerprintHelper.startIfAvailable();
            }
        }
    }

    private void stopFingerprintListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintHelper != null) {
                fingerprintHelper.cancelAuthentication();
            }
        }
    }

    /**
     * Swaps the fingerprint icon for the done icon, stops listening and completes login after a 50
     * ms delay.
     */
    private void showFingerprintDone() {
        stopFingerprintListening();
        getFingerprintButton().setVisibility(View.GONE);
        getFingerprintDoneButton().setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeLogin();
            }
        }, 50);
    }

    private ImageButton getFingerprintDoneButton() {
        return (ImageButton) findViewById(R.id.btnFingerprintDone);
    }

    private Space getFingerprintSpacer() {
        return (Space) findViewById(R.id.spcFingerprintOnly);
    }

    private ImageButton getFingerprintButton() {
        return (ImageButton) findViewById(R.id.btnFingerprint);
    }

    private ImageButton getForgotPasswordButton() {
        return (ImageButton) findViewById(R.id.btnForgotPassword);
    }

    private TextView getInvalidPasswordView() {
        return (TextView) findViewById(R.id.tvInvalidPassword);
    }

    /**
     * Screen to open after unlocking, passed as a Parcelable extra named "Intent"; when it is
     * null, launchNextScreen just finishes.
     */
    private Intent getLaunchIntent() {
        return getIntent().getParcelableExtra("Intent");
    }

    private View getPasswordLine() {
        return findViewById(R.id.passwordLine);
    }

    private EditText getPasswordField() {
        return (EditText) findViewById(R.id.etPassword);
    }

    /**
     * Works when nothing is showing: it cancels the timed dismiss and always clears popupWindow,
     * which onForgotPasswordButtonClick uses as its "popup already up" guard.
     */
    private void dismissHintPopup() {
        if (handler != null) {
            handler.removeCallbacks(dismissHintTask);
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    private void dismissMessages() {
        ToastUtils.cancelToast();
    }

    /**
     * Read only on a fresh start in onCreate, and there only on API 29 and above.
     */
    private boolean wasAutoStarted() {
        return getIntent().getBooleanExtra("IsAutoStarted", false);
    }

    private boolean hasLaunchIntent() {
        return getLaunchIntent() != null;
    }

    private boolean isHintPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * When a caller is waiting for a result, the target is started with request code 1 and this
     * activity stays, so onActivityResult can pass the result on; otherwise the target starts
     * normally and this activity finishes.
     */
    private void launchNextScreen() {
        app.markUnlocked();
        if (hasLaunchIntent()) {
            if (getCallingActivity() != null) {
                startActivityForResult(getLaunchIntent(), 1);
                launched = true;
            } else {
                startActivity(getLaunchIntent());
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Wires the entry field for typing, keys, focus and one layout check, then sets the cursor
     * drawable; a missing field skips everything but the cursor step.
     */
    private void setupPasswordField() {
        EditText passwordField = getPasswordField();
        if (passwordField != null) {
            passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing closes the hint popup, switches the field layout between empty and
                    // filled, and hides any earlier invalid message.
                    if (isHintPopupShowing()) {
                        dismissHintPopup();
                    }

                    updatePasswordLayout();
                    getInvalidPasswordView().setVisibility(View.GONE);
                    // Unlocks as soon as the text equals the secret, with no Enter needed;
                    // completion is posted 50 ms later instead of running inside the watcher.
                    if (protectionType != LockType.None && isSecretCorrect()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                completeLogin();
                            }
                        }, 50);
                    }
                }
            });
            passwordField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (isSecretCorrect()) {
                            completeLogin();
                        } else {
                            showInvalidSecret();
                        }
                    }
                    // Returning false leaves the key to the field's own handling as well.
                    return false;
                }
            });

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (isSecretCorrect()) {
                            completeLogin();
                        } else {
                            showInvalidSecret();
                        }
                    }
                    // Returning false also lets the IME action go on to its default handling.
                    return false;
                }
            });
            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // After an auto start the keyboard is shown once, 350 ms after the first
                        // focus and only if the activity still exists; later focus gains just set
                        // the soft input mode to visible.
                        if (autoStarted) {
                            autoStarted = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!wasDestroyed()) {
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        ViewUtils.showKeyboard(LoginActivity.this);
                                    }
                                }
                            }, 350);
                        } else {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    } else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            });

            // The listener fires on every layout pass but acts once. If the empty field, which
            // shows its hint, is at least as wide as the underline, the text is squeezed to 80%
            // width: with both 300 px wide, 300 + 1 = 301 > 300, so it scales.
            if (passwordField.getViewTreeObserver().isAlive()) {
                passwordField.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!textScaled) {
                            textScaled = true;
                            EditText passwordView = getPasswordField();
                            if (passwordView != null && passwordView.getText().length() == 0) {
                                if (getPasswordField().getWidth() + 1 > getPasswordLine().getWidth()) {
                                    passwordView.setTextScaleX(0.8f);
                                }
                            }
                        }
                    }
                });
            }
        }

        // Cursor color workaround
        try {
            // Sets the private cursor drawable field of TextView by reflection; any failure, such
            // as the field not existing, is ignored and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(getPasswordField(), R.drawable.cursor_login_password);
        } catch (Exception ignored) {
        }
    }

    /**
     * The flag blocks repeat opens until the dialog reports its dismissal.
     */
    private void showResetDialog() {
        if (!resetDialogShown) {
            resetDialogShown = true;
            ResetPinDialogFragment dialog = ResetPinDialogFragment.newInstance();
            dialog.show(getFragmentManager(), "resetPinOrPassword");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches launchNextScreen; the target's result is handed back to this
        // activity's own caller before finishing.
        if (requestCode == 1) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the hint popup, if one is open, and only otherwise takes its normal
        // route.
        if (isHintPopupShowing()) {
            dismissHintPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance that already launched its target skips all setup. No layout is set,
        // so later view lookups return null and refreshLoginOptions changes nothing.
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean("isLaunched");
            if (launched) {
                return;
            }
        } else {
            // Auto start is honoured only on API 29 and above and only on a fresh start; the
            // keyboard is kept hidden until the delayed show in the focus listener.
            autoStarted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && wasAutoStarted();
            if (autoStarted) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        settings = app.getDataStore();
        protectionType = settings.getLockType();

        recoveryEmail = settings.getRecoveryEmailAddress();
        // For no lock, the secret and hint keep their empty defaults.
        if (protectionType == LockType.Password) {
            savedSecret = settings.getPassword();
            hint = settings.getPasswordHint();
        } else if (protectionType == LockType.Pin) {
            savedSecret = settings.getPin();
            hint = settings.getPinHint();
        }

        setContentView(R.layout.activity_login);
        AppInfo.styleAppName(this);
        setupPasswordField();
    }

    /**
     * Ignored while paused; createAllowed blocks a second dialog, and a skip, until
     * onPasswordDialogDismissed.
     */
    public void onCreatePasswordClick(View view) {
        if (!isPaused()) {
            if (createAllowed) {
                createAllowed = false;
                CreatePasswordDialogFragment dialog = CreatePasswordDialogFragment.newInstance(settings.getRecoveryEmailAddress());
                dialog.show(getFragmentManager(), "createPassword");
            }
        }
    }

    /**
     * Same gate as the password button; it opens again through onPinDialogDismissed.
     */
    public void onCreatePinClick(View view) {
        if (!isPaused()) {
            if (createAllowed) {
                createAllowed = false;
                CreatePinDialogFragment dialog = CreatePinDialogFragment.newInstance(settings.getRecoveryEmailAddress());
                dialog.show(getFragmentManager(), "createPin");
            }
        }
    }

    /**
     * With a hint, shows a popup holding it, plus a reset link when a recovery email is stored;
     * with no hint but an email, opens the reset dialog directly; with neither, nothing happens. A
     * second click while a popup exists returns early.
     */
    public void onForgotPasswordButtonClick(View view) {
        if (!isPaused()) {
            boolean canReset = !TextUtils.isEmpty(settings.getRecoveryEmailAddress());
            if (!TextUtils.isEmpty(hint)) {
                if (popupWindow != null) {
                    return;
                }
                View popupView = getLayoutInflater().inflate(R.layout.popup_forgot_pin_or_password, null);

                TextView tvHintInfo = (TextView) popupView.findViewById(R.id.tvPinOrPasswordHintInfo);
                TextView tvHint = (TextView) popupView.findViewById(R.id.tvPinOrPasswordHint);
                TextView tvForgot = (TextView) popupView.findViewById(R.id.tvForgotPinOrPassword);
                if (protectionType == LockType.Pin) {
                    tvHintInfo.setText(getString(R.string.pin_hint));
                    tvForgot.setText(getString(R.string.forgot_pin));
                } else {
                    tvHintInfo.setText(getString(R.string.password_hint));
                    tvForgot.setText(getString(R.string.forgot_password));
                }
                tvHint.setText(hint);

                if (canReset) {
                    tvForgot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reset dialog opens first and the popup closes 500 ms later.
                            showResetDialog();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissHintPopup();
                                }
                            }, 500);
                        }
                    });

                    // The underline and visibility are applied only when a reset is possible, so
                    // without an email the forgot text stays hidden.
                    tvForgot.setPaintFlags(tvForgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tvForgot.setVisibility(View.VISIBLE);
                }
                showHintPopup(popupView);
            } else if (canReset) {
                showResetDialog();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back leaves normally when there is a target intent or this is the task root;
                // otherwise the whole task moves to the background and the lock screen stays. The
                // menu key is consumed.
                if (hasLaunchIntent() || isTaskRoot()) {
                    return super.onKeyUp(keyCode, event);
                } else {
                    moveTaskToBack(true);
                    return true;
                }
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Tapping anywhere in the field's frame opens the keyboard.
     */
    public void onPasswordFrameClick(View view) {
        ViewUtils.showKeyboard(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fingerprint listening only runs when a lock exists; the hint popup and toasts are
        // dropped so none stay up in the background.
        if (protectionType != LockType.None) {
            stopFingerprintListening();
        }
        dismissHintPopup();
        dismissMessages();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the reset-dialog guard so a dialog the framework brings back is not opened
        // again.
        resetDialogShown = savedInstanceState.getBoolean("resetPinOrPasswordVisible", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening restarts on every resume because onPause cancelled it; refreshing afterwards
        // lets the fingerprint button follow the result.
        if (protectionType != LockType.None) {
            updateFingerprintState();
        }
        refreshLoginOptions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resetPinOrPasswordVisible", resetDialogShown);
        outState.putBoolean("isLaunched", launched);
    }

    /**
     * Shares createAllowed with the create buttons, so skip does nothing while a create dialog is
     * open, and a second skip is ignored.
     */
    public void onSkipClick(View view) {
        if (createAllowed) {
            createAllowed = false;
            launchNextScreen();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the popup's content closes the hint popup.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dismissHintPopup();
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onResetDialogDismissed() {
        resetDialogShown = false;
    }

    @Override
    public void onSuccess() {
        showFingerprintDone();
    }

    @Override
    public void onPinDialogDismissed() {
        createAllowed = true;
    }

    @Override
    public void onPasswordDialogDismissed() {
        createAllowed = true;
    }

    /**
     * Applies a newly created lock without recreating the screen: clears the field text, scale and
     * error, and clears textScaled so the width check runs again, then restarts fingerprint
     * listening and shows the entry field.
     */
    private void setSecurity(LockType type, String secret, String hint, String recoveryEmail, boolean fingerprint) {
        protectionType = type;
        savedSecret = secret;
        this.hint = hint;
        this.recoveryEmail = recoveryEmail;

        textScaled = false;
        EditText passwordView = getPasswordField();
        if (passwordView != null) {
            passwordView.setText("");
            passwordView.setTextScaleX(1.0f);
        }
        getInvalidPasswordView().setVisibility(View.GONE);

        updateFingerprintState();
        refreshLoginOptions();
    }

    /**
     * The flag picks a long toast when true and a short one otherwise.
     */
    private void showMessage(CharSequence message, boolean isError) {
        if (isError) {
            ToastUtils.showLongToast(this, (String) message, true, true);
        } else {
            ToastUtils.showShortToast(this, (String) message, true, true);
        }
    }

    @Override
    public void onPinSaved(String pin, String hint, String recoveryEmail, boolean fingerprint) {
        setSecurity(LockType.Pin, pin, hint, recoveryEmail, fingerprint);
    }

    /**
     * Places the popup with its centre on the field's centre: field top in window, minus half the
     * popup's measured height, plus half the field's height. For example, a top of 600, a 200 px
     * popup and an 80 px field give 600 - 100 + 40 = 540. It closes itself after 3.5 s.
     */
    private void showHintPopup(View view) {
        int[] values = new int[2];
        getPasswordField().getLocationInWindow(values);
        int offset = values[1] - ViewUtils.measureHeight(view) / 2;
        offset += getPasswordField().getHeight() / 2;

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.setAnimationStyle(R.style.PinOrPasswordHint);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, offset);
        handler = new Handler();
        handler.postDelayed(dismissHintTask, 3500);
    }

    /**
     * Clears the in-memory lock, secret, hint and email, stops fingerprint listening and switches
     * the screen to the create/skip options.
     */
    @Override
    public void onResetComplete(LockType type) {
        protectionType = LockType.None;
        savedSecret = "";
        hint = "";
        recoveryEmail = "";
        ToastUtils.showLongToast(this, R.string.operation_completed_successfully);
        stopFingerprintListening();
        refreshLoginOptions();
    }

    @Override
    public void onPasswordCreated(String password, String hint, String recoveryEmail, boolean fingerprint) {
        setSecurity(LockType.Password, password, hint, recoveryEmail, fingerprint);
    }

    @Override
    public void onError(CharSequence errMsg, boolean longMessage) {
        showMessage(errMsg, longMessage);
    }

    /**
     * Does nothing until the layout exists. With no lock it shows create/skip. Otherwise it shows
     * the entry field, sets numeric or text password input and focuses it, and shows the forgot
     * and fingerprint buttons as needed.
     */
    private void refreshLoginOptions() {
        View loginOptions = findViewById(R.id.llCreateOrSkip);
        View passwordOptions = findViewById(R.id.llPassword);
        if (loginOptions != null && passwordOptions != null) {
            if (protectionType == LockType.None) {
                loginOptions.setVisibility(View.VISIBLE);
                passwordOptions.setVisibility(View.GONE);
            } else {
                loginOptions.setVisibility(View.GONE);
                passwordOptions.setVisibility(View.VISIBLE);
                EditText passwordView = getPasswordField();
                if (passwordView != null) {
                    if (protectionType == LockType.Pin) {
                        passwordView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        passwordView.setHint(getString(R.string.pin));
                    } else {
                        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordView.setHint(getString(R.string.password));
                    }

                    if (!passwordView.isFocused()) {
                        passwordView.requestFocus();
                    }
                }

                // The forgot button is useful with either a hint or a recovery email, matching the
                // two routes in onForgotPasswordButtonClick.
                boolean hintsAvailable = !TextUtils.isEmpty(hint) || !TextUtils.isEmpty(recoveryEmail);

                ImageButton forgotPinOrPasswordButton = getForgotPasswordButton();
                if (forgotPinOrPasswordButton != null) {
                    if (hintsAvailable) {
                        forgotPinOrPasswordButton.setVisibility(View.VISIBLE);
                    } else {
                        forgotPinOrPasswordButton.setVisibility(View.GONE);
                    }
                }

                ImageButton fingerprintButton = getFingerprintButton();
                Space fingerprintSpacer = getFingerprintSpacer();
                if (fingerprintButton != null && fingerprintSpacer != null) {
                    // The spacer shows only when fingerprint is offered without the forgot button,
                    // taking that button's place.
                    if (fingerprintAvailable) {
                        fingerprintButton.setVisibility(View.VISIBLE);
                        if (hintsAvailable) {
                            fingerprintSpacer.setVisibility(View.GONE);
                        } else {
                            fingerprintSpacer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        fingerprintButton.setVisibility(View.GONE);
                        fingerprintSpacer.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * An empty field wraps its content and is centred by layout gravity; a filled field spans the
     * parent with centred text. Parameters and gravity are set only when they differ, so most
     * keystrokes change nothing.
     */
    private void updatePasswordLayout() {
        EditText passwordView = getPasswordField();
        ViewGroup.LayoutParams params = passwordView.getLayoutParams();

        if (passwordView.getText().toString().isEmpty()) {
            if (params == null || params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                passwordView.setLayoutParams(newParams);
            }
            if (passwordView.getGravity() != Gravity.START) {
                passwordView.setGravity(Gravity.START);
            }
        } else {
            if (params == null || params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                passwordView.setLayoutParams(newParams);
            }
            if (passwordView.getGravity() != Gravity.CENTER) {
                passwordView.setGravity(Gravity.CENTER);
            }
        }
    }
}
