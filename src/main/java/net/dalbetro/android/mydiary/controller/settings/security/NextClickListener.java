/*
 * Handles the positive button of the password dialog, advancing only after the current page
 * validates. Page 1 checks the password fields. Page 2 checks the e-mail, then either moves to the
 * fingerprint page or, when that page is absent, saves and closes. Page 3 saves and closes.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.view.View;

import net.dalbetro.android.util.ViewUtils;

class NextClickListener implements View.OnClickListener {

    final CreatePasswordShowListener showListener;

    NextClickListener(CreatePasswordShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        switch (showListener.fragment.pageNo) {
            case 1:
                if (showListener.fragment.validatePasswordFields()) {
                    showListener.fragment.goToNextPage(showListener.dialog);
                }
                break;
            case 2:
                if (showListener.fragment.validateEmail()) {
                    if (showListener.fragment.fingerprintPageVisible) {
                        // Hides the keyboard left open from the e-mail field before showing the
                        // fingerprint page.
                        ViewUtils.hideSoftInput(showListener.fragment.getActivity(), showListener.fragment.getEmailAddressField());
                        showListener.fragment.goToNextPage(showListener.dialog);
                    } else {
                        showListener.fragment.savePasswordAndDismiss();
                    }
                }
                break;
            case 3:
                showListener.fragment.savePasswordAndDismiss();
        }
    }
}
