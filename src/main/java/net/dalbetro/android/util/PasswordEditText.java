/*
 * An edit text that reports no autofill type from API 26 on, and the parent's type on older
 * releases.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class PasswordEditText extends AppCompatEditText {
    /**
     * Only this two-argument constructor exists, which layout inflation uses; creating the view in
     * code needs an AttributeSet argument too.
     */
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Keeps autofill services away from this field on API 26 and above.
    @Override
    public int getAutofillType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.AUTOFILL_TYPE_NONE : super.getAutofillType();
    }
}
