/*
 * Checks NotificationFragment, the second tab of MainActivity: a driver answering a booking
 * request through its dialog, the passenger then seeing the answer, the empty notice, a reply
 * arriving after the fragment is gone, and an unreachable backend. The notifications helper
 * launches a user's MainActivity, selects the tab and stores the activity in the static main
 * field, which the tests then use to reach the fragment. The accept helper taps the first row and
 * picks Accept from the dialog that opens.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest extends AppHost {
    /**
     * Static so the static helpers can set it; each call to notifications replaces it, so it
     * always points at the latest launched user.
     */
    private static MainActivity main;

    private static ListView notifications(String user) throws Exception {
        main = launch(user);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        return list(main, NotificationFragment.class);
    }

    /** Taps the first row, which opens the dialog, and picks its first item, Accept. */
    private static AlertDialog accept(ListView list) {
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        return dialog;
    }

    @Test
    public void driverAcceptsRequestAndPassengerIsTold() throws Exception {
        offerRide(ANNA, 3);
        call(BEN, "/book?rideid=1&seats=1");
        ListView list = notifications(ANNA);
        await(() -> list.getCount() == 1);
        // A row built fresh for an unread notification has a background set; read rows have none.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(row.getBackground());
        assertEquals("Ben Gruber wants to join your ride from Stephansplatz 1, Wien to Hauptplatz 1, Graz",
                row(list, 0, R.id.notif_feed_item_infotext));

        AlertDialog dialog = accept(list);
        ListView options = dialog.getListView();
        // Three options, with Accept first at position 0.
        assertEquals(3, options.getCount());
        assertEquals("Decline", options.getItemAtPosition(1));
        assertEquals("Show ride", options.getItemAtPosition(2));
        await(() -> "Your answer was sent".equals(ShadowToast.getTextOfLatestToast()));
        // Answering marks the notification seen, clears its badge and records that a decision was
        // made.
        assertTrue(call(ANNA, "/notif?page=0").contains("\"seen\":1,\"badge\":0,\"decision_made\":1"));

        // the list still shows the request undecided: a second answer is refused
        accept(list);
        await(() -> "Your answer could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        // once refreshed, the row that was unread is recycled into the read layout
        ((SwipeRefreshLayout.OnRefreshListener) fragment(main, NotificationFragment.class)).onRefresh();
        // The existing child view is reused by the refresh, so the read layout must clear the
        // background the unread layout set.
        await(() -> list.getChildCount() == 1 && list.getChildAt(0).getBackground() == null);

        // Launches BEN's activity and replaces main.
        ListView passenger = notifications(BEN);
        await(() -> passenger.getCount() == 1);
        assertEquals("Anna Berger accepted your seats for the ride from Stephansplatz 1, Wien to Hauptplatz 1, Graz",
                row(passenger, 0, R.id.notif_feed_item_infotext));
        // Clears the dialog from ANNA's session, so a null below means this tap opened no dialog.
        ShadowDialog.reset();
        shadowOf(passenger).performItemClick(0);
        assertNull(ShadowDialog.getLatestDialog());
        // A reply notice opens ride 1 directly instead of a dialog.
        assertEquals(1, nextStarted().getIntExtra("rideid", 0));
    }

    @Test
    public void noNotificationsShowsInfoText() throws Exception {
        ListView list = notifications(ANNA);
        View info = ((View) list.getParent().getParent()).findViewById(R.id.notif_tv);
        await(() -> info.getVisibility() == View.VISIBLE);
    }

    @Test
    public void replyAfterLeavingIsDropped() throws Exception {
        offerRide(ANNA, 3);
        call(BEN, "/book?rideid=1&seats=1");
        ListView list = notifications(ANNA);
        await(() -> list.getCount() == 1);
        accept(list);
        Fragment fragment = fragment(main, NotificationFragment.class);
        // Removing the fragment right after answering means the reply arrives when there is no
        // fragment left.
        main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        drainTasks();
        // No toast is shown for a reply that arrives after the fragment has left.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableBackendStopsTheSpinner() throws Exception {
        // Stopping the backend before launch makes the first notification load fail.
        backend.stop();
        notifications(ANNA);
        SwipeRefreshLayout swipe = fragment(main, NotificationFragment.class).getView().findViewById(R.id.notif_base_swipe);
        drainTasks();
        // The failed load must still stop the refresh spinner.
        await(() -> !swipe.isRefreshing());
    }
}
