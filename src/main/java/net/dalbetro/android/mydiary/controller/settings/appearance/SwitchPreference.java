/*
 * A CheckBoxPreference whose constructors all swap in a switch widget layout, so checked state,
 * persistence and click toggling come from the superclass while the row shows a switch.
 */
package net.dalbetro.android.mydiary.controller.settings.appearance;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import net.dalbetro.android.mydiary.R;

public class SwitchPreference extends CheckBoxPreference {

    public SwitchPreference(Context context) {
        super(context);
        initSwitchWidgetLayout();
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwitchWidgetLayout();
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSwitchWidgetLayout();
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSwitchWidgetLayout();
    }

    /**
     * Called after each super constructor, so it replaces any widget layout the superclass set
     * from XML attributes.
     */
    private void initSwitchWidgetLayout() {
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }
}
