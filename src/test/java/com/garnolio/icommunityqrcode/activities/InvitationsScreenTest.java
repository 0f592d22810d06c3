/*
 * Exercises the guard's invitation list, and the entry-pass screens opened from its rows, against
 * the test server. The list is filtered by unit through the search button, the keyboard's search
 * action and a pull to refresh, and its rows are read straight from the adapter. openRow builds a
 * fresh list, waits for enough rows, taps a row's open button and returns the intent that tap
 * starts. The tests then build an entry-pass screen from that intent, and passes counts the
 * server's recorded passes for one id.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.models.InvitationItemDto;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvitationsScreenTest extends ServerTest {

    @Test
    public void listsInvitationsByUnitFromSearchKeyboardAndPull() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        LauncherScreen home = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        home.findViewById(R.id.notifications).performClick();
        // The intent started by the home screen's notifications button is reused, so the list is
        // built as it would be by real navigation.
        InvitationsScreen screen = Robolectric.buildActivity(InvitationsScreen.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(() -> units(screen).equals(Arrays.asList("A-101", "A-102", "B-201")));

        EditText unit = screen.findViewById(R.id.unit);
        // The lower-case fragment matches both A-10x units, so the search ignores case and does
        // not need a full unit name.
        unit.setText("a-10");
        screen.findViewById(R.id.search).performClick();
        waitUntil(() -> units(screen).equals(Arrays.asList("A-101", "A-102")));

        unit.setText("b-2");
        unit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> units(screen).equals(Arrays.asList("B-201")));

        // No unit matches, so the empty-state view appears and units returns an empty list; the
        // pull reuses the typed unit as its filter.
        unit.setText("Z-9");
        pullDown(screen.findViewById(R.id.pull_to_refresh));
        waitUntil(() -> screen.findViewById(R.id.noInvitations).getVisibility() == View.VISIBLE);
        assertTrue(units(screen).isEmpty());
    }

    @Test
    public void openingAnEntryPassInOneStepOpensTheGateAndDimsItsRow() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        Intent pass = openRow(0);
        assertEquals("GUEST-001", pass.getStringExtra("invitation_code"));
        assertEquals("A-101", pass.getStringExtra("unit_name"));

        // In the one-step flow, building the screen from the row's intent is enough: the pass is
        // recorded without any tap.
        Robolectric.buildActivity(EntryPassScreen.class, pass).setup();
        waitUntil(() -> passes("g1") == 1);
        // Four seconds of main-looper time let the screen's timed return to the scanner run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ScannerScreen.class.getName(), nextStarted().getComponent().getClassName());

        InvitationsScreen again = Robolectric.buildActivity(InvitationsScreen.class).setup().get();
        waitUntil(() -> units(again).size() == 3);
        View row = rowView(again, 0);
        // The row of the invitation just opened is dimmed to alpha 0.2, within 0.01, and its open
        // button is disabled.
        assertEquals(0.2f, row.findViewById(R.id.invitation_item).getAlpha(), 0.01);
        assertFalse(row.findViewById(R.id.openInvitation).isEnabled());
    }

    @Test
    public void twoStepEntryPassesOfEitherCommunityWaitForTheGateButton() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        EntryPassScreen screen = Robolectric.buildActivity(EntryPassScreen.class, openRow(1)).setup().get();
        // After a second of looper time there is still no pass, which shows the two-step flow
        // waits for a button.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, passes("g2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer_layout).getVisibility());

        screen.findViewById(R.id.openBigGate).performClick();
        waitUntil(() -> passes("g2") == 1);

        // An invitation of the guard's second community opens as well.
        EntryPassScreen other = Robolectric.buildActivity(EntryPassScreen.class, openRow(3)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        other.findViewById(R.id.openBigGate).performClick();
        waitUntil(() -> passes("g4") == 1);
    }

    @Test
    public void rejectingAnEntryPassRecordsTheRejection() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        EntryPassScreen screen = Robolectric.buildActivity(EntryPassScreen.class, openRow(1)).setup().get();
        screen.findViewById(R.id.cancel).performClick();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.submit).performClick();
        waitUntil(() -> !popup.isShowing());
        JsonObject rejection = serverState().getAsJsonArray("rejections").get(0).getAsJsonObject();
        assertEquals("g2", rejection.get("id").getAsString());
        assertEquals("NOT APPLICABLE", rejection.get("note").getAsString());
        // The rejection also records the guard's user type.
        assertEquals("gate", rejection.get("user_type").getAsString());
        assertEquals(ScannerScreen.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens the list and taps the open button of the row at position; returns what it starts. */
    private static Intent openRow(int position) {
        // Each call builds a new list screen, so its rows reflect the server's current state,
        // including passes recorded earlier in the same test.
        InvitationsScreen screen = Robolectric.buildActivity(InvitationsScreen.class).setup().get();
        // The wait ends once the row count is at least position + 1.
        waitUntil(() -> units(screen).size() > position);
        rowView(screen, position).findViewById(R.id.openInvitation).performClick();
        // The application shadow also sees starts made from the list's row; getNextStartedActivity
        // consumes the intent, so the next call returns the following one.
        return nextStarted();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View rowView(InvitationsScreen screen, int position) {
        ListView list = screen.findViewById(R.id.invitations);
        // Passing no view to recycle makes the adapter build a fresh row for the item's current
        // state, without the list having to be laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> units(InvitationsScreen screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.invitations)).getAdapter();
        List<String> units = new ArrayList<>();
        // Before the first answer arrives the adapter may be missing, and an empty list is
        // returned then, so waitUntil can poll from the start.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            units.add(((InvitationItemDto) adapter.getItem(i)).getUnitName());
        }
        return units;
    }

    private static int passes(String id) {
        try {
            JsonArray passes = serverState().getAsJsonArray("passes");
            int count = 0;
            for (int i = 0; i < passes.size(); i++) {
                // Every matching pass is counted, so a second opening of the same invitation would
                // give 2.
                if (id.equals(passes.get(i).getAsJsonObject().get("id").getAsString())) count++;
            }
            return count;
        } catch (Exception e) {
            // Any failure reading the server state is rethrown unchecked, so passes can be called
            // from a lambda.
            throw new RuntimeException(e);
        }
    }

    /**
     * A finger pulls the list down from its top, as a guard does to refresh. The widget calls its
     * listener when its spinner's animation ends, which happens as the spinner is drawn; Robolectric
     * draws nothing, so the test ends the animation itself.
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        long time = SystemClock.uptimeMillis();
        // The drag runs down the middle of the layout from y = 10 to y = 1000 in 40-pixel steps,
        // 25 moves in all, which is far enough to start a refresh, as asserted below.
        float x = layout.getWidth() / 2f;
        // Event times grow with y, so each move follows the down event in order, and the up event
        // comes 1100 ms after it.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(layout.isRefreshing());
        // The spinner field is private to the support library, so it is reached by reflection;
        // getDeclaredField throws NoSuchFieldException if the field is absent.
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        View circle = (View) spinner.get(layout);
        // onAnimationEnd is looked up as a public method of the spinner's runtime class; calling
        // it lets the layout run its refresh listener.
        circle.getClass().getMethod("onAnimationEnd").invoke(circle);
    }
}
