package com.talleria.rbtpicker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of a user shared by the navigation and search tests: reaching Home past the forced first
 * login, tapping left-menu rows, reading the page shown and the dialog on top.
 */
abstract class NavTestBase extends AppTestBase {

    /**
     * Launches with the tour seen and waits for Home; the login screen the first Home load asks
     * for is cancelled, and the one-time popup is answered "continue to the app".
     */
    protected MainActivity home() throws Exception {
        final MainActivity a = launch(true);
        waitUntil("home and the forced login", () -> shadowOf(a).peekNextStartedActivityForResult() != null
                && a.findViewById(R.id.splashLayout).getVisibility() == View.GONE);
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.INTENT_SYSABEX_ID_LOGIN, login.requestCode);
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(texts(dialog()).contains("Uygulamaya Devam Et"));
        dialog().findViewById(R.id.button_dialog_cancel).performClick();
        settle(600);
        return a;
    }

    /** Runs the main looper's clock for ms in 50 ms steps, letting the HTTP threads answer. */
    protected static void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The texts of the page in frame_container (empty on Home). */
    protected static List<String> page(MainActivity a) {
        return texts(a.findViewById(R.id.frame_container));
    }

    protected static boolean homeShown(MainActivity a) {
        return !a.getSupportFragmentManager().findFragmentById(R.id.home_container).isHidden()
                && page(a).isEmpty();
    }

    /** The texts of the dialog shown last, or of nothing. */
    protected static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : new View(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The Home page's menu button. */
    protected static View menuButton(MainActivity a) {
        return a.findViewById(R.id.home_container).findViewById(R.id.btnleftmenu);
    }

    /** Taps the left-menu row (group or sub-item of an open group) with this label. */
    protected static void tapMenu(MainActivity a, String label) throws Exception {
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.expandablelistview_left_menu);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, list.isGroupExpanded(g), null, list);
            if (texts(row).contains(label)) {
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)),
                        adapter.getGroupId(g));
                settle(800);
                return;
            }
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                row = adapter.getChildView(g, c, false, null, list);
                if (texts(row).contains(label)) {
                    list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)),
                            adapter.getChildId(g, c));
                    settle(800);
                    return;
                }
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** The "see more" button of the n-th tone list on Home. */
    protected static View seeMore(MainActivity a, int n) {
        return ((ViewGroup) a.findViewById(R.id.music_list_container)).getChildAt(n).findViewById(R.id.button_music_list);
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
