/*
 * Checks that ColorPickerDialog paints each palette colour on its own swatch, marks only the
 * selected one and reports a tapped swatch to the activity that shows it. Host implements the
 * listener, collecting picked colours and accepting every background name, and the test reads the
 * swatches from the first row of the dialog's palette table.
 */
package net.dalbetro.android.mydiary.controller.base;

import static net.dalbetro.android.mydiary.controller.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import net.dalbetro.android.mydiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    /**
     * The dialog is shown from this activity, and the colour it reports arrives in picked.
     */
    public static class Host extends Activity implements ColorPickerDialog.ColorPickerListener {
        final List<Integer> picked = new ArrayList<>();

        @Override
        public void onColorSelected(int color) {
            picked.add(color);
        }

        @Override
        public boolean isBackgroundValid(String appBackgroundName) {
            return true;
        }
    }

    @Test
    public void eachSwatchShowsItsOwnColourAndATapReportsIt() {
        Host host = Robolectric.setupActivity(Host.class);
        int[] colors = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
        // colors[1] is passed as the current colour, so the row's child 1 is the one whose light
        // checkmark must be visible.
        ColorPickerDialog.newInstance("Colour", colors, colors[1], "Light").show(host.getFragmentManager(), "color");
        idle();

        // All three colours fit in the first table row, and child i of that row shows colors[i].
        ViewGroup row = (ViewGroup) ((ViewGroup) ((DialogFragment) host.getFragmentManager().findFragmentByTag("color"))
                .getDialog().findViewById(R.id.tlPalette)).getChildAt(0);
        for (int i = 0; i < colors.length; i++) {
            View swatch = row.getChildAt(i).findViewById(R.id.ivSwatch);
            assertEquals(colors[i], ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        }
        assertEquals(View.VISIBLE, row.getChildAt(1).findViewById(R.id.ivCheckmarkLight).getVisibility());
        assertEquals(View.GONE, row.getChildAt(0).findViewById(R.id.ivCheckmarkLight).getVisibility());

        // Tapping the third swatch reports exactly one colour, colors[2].
        row.getChildAt(2).performClick();
        idle();
        assertEquals(List.of(colors[2]), host.picked);
    }
}
