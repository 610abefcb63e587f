/*
 * Launches the app's launcher activity under Robolectric and prints the text of its toolbar,
 * navigation drawer and entry list to standard output. start() resolves the launcher through the
 * package manager, builds the activity and drains the main looper. It then hands each screen area
 * to print(), which finds the first AbsListView with find() and renders each adapter row through
 * texts() and strip(). texts() ends every piece with " | ", so strip() only has to cut the final
 * separator.
 */
package net.dalbetro.android.mydiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start command (README): does the host's part only. Robolectric creates the manifest's
 * Application (MyDiaryApp.onCreate), then this launches the manifest's launcher activity and prints
 * what its screen shows: the title, the drawer's rows and the list's rows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Only the first match is used; with no launcher activity, get(0) throws and the run
        // fails.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // Makes the intent explicit, so buildActivity receives the same intent that resolved the
        // launcher.
        launch.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Fifty rounds of idling with 20 ms real sleeps give work posted from other threads about
        // one second to reach the main looper before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.println("Title: " + strip(texts(activity.findViewById(R.id.toolbar))));
        print("Drawer", activity.findViewById(R.id.navigation_drawer));
        print("List", activity.findViewById(R.id.entry_list_container));
    }

    private static void print(String caption, View root) {
        AbsListView list = root == null ? null : find(root);
        System.out.println(caption + ":");
        // With no list, or a list whose adapter is missing or empty, the root's own texts are
        // printed in parentheses; a null root prints "(none)". Either way the area prints one
        // line.
        if (list == null || list.getAdapter() == null || list.getAdapter().isEmpty()) {
            System.out.println("  (" + (root == null ? "none" : strip(texts(root))) + ")");
            return;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh through getView with no convert view, so rows outside the
            // visible area are printed too.
            String row = strip(texts(list.getAdapter().getView(i, null, list)));
            // Rows with no visible text add no line.
            if (!row.isEmpty()) {
                System.out.println("  " + row);
            }
        }
    }

    /**
     * Depth-first search in child order; returns the first AbsListView, or null when the tree has
     * none.
     */
    private static AbsListView find(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String strip(String texts) {
        // Removes only one trailing separator; for example, "Diary | 1 | " becomes "Diary | 1".
        return texts.endsWith(" | ") ? texts.substring(0, texts.length() - 3) : texts;
    }

    /** The shown texts under a view, in layout order, separated by " | ". */
    private static String texts(View view) {
        // A null, invisible or gone view adds nothing, and neither does anything under it.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty TextView adds no separator, and newlines become spaces, so each row prints
            // on one line.
            return text.length() == 0 ? "" : text.toString().replace('\n', ' ') + " | ";
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }
}
