/*
 * Handles the negative button of the multi-page password dialog: on page 1 it closes the dialog,
 * and on pages 2 and 3 it steps back one page. Any other page number is ignored.
 */
package net.dalbetro.android.mydiary.controller.settings.security;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    final CreatePasswordShowListener showListener;

    BackClickListener(CreatePasswordShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        switch (showListener.fragment.pageNo) {
            case 1:
                showListener.fragment.cancel();
                break;
            case 2:
            case 3:
                showListener.fragment.goToPreviousPage(showListener.dialog);
        }
    }
}
