/*
 * Checks DetailsActivity: the ride fields and passenger list it loads, booking a seat from it, and
 * hiding the book button for the driver. Before each test BEN offers 3 seats, which becomes ride 1
 * on the fresh backend. In the first test CLARA books 2 of those seats and BEN accepts before ANNA
 * opens the ride from her news list, so the activity is built from the intent the list tap
 * started. Fields load asynchronously, so the test waits for the last one before checking the
 * rest.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest extends AppHost {

    @Before
    public void start() throws Exception {
        offerRide(BEN, 3);
    }

    /**
     * The cast fails with ClassCastException if id is not a TextView.
     */
    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRideAndPassengersAndBooksASeat() throws Exception {
        // notifid=1 is CLARA's booking request, the first notification on a fresh backend.
        call(CLARA, "/book?rideid=1&seats=2");
        call(BEN, "/book/handle?notifid=1&accept=true");
        MainActivity main = launch(ANNA);
        ListView list = list(main, NewsFragment.class);
        await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Building the activity from the intent the tap started opens it exactly as the list
        // would.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, nextStarted()).setup().get();

        // The info text arrives with the loaded details, so once it shows, the other fields are
        // filled too.
        await(() -> text(details, R.id.details_right_info).equals("Bring snacks"));
        // 3 seats offered minus CLARA's accepted 2 leaves 1.
        assertEquals("1", text(details, R.id.details_right_seats));
        assertEquals("Departure", text(details, R.id.details_left_dep));
        assertEquals("Stephansplatz 1, Wien", text(details, R.id.details_right_dep));
        assertEquals("Hauptplatz 1, Graz", text(details, R.id.details_right_arr));
        assertEquals("05.01." + NEXT_YEAR + ", 08:30", text(details, R.id.details_right_takeoff));
        ListView passengers = details.findViewById(R.id.details_list);
        assertEquals("Clara Huber has 2 seats", row(passengers, 0, R.id.detailsfeed_item_infotext));

        details.findViewById(R.id.details_btn_book).performClick();
        await(() -> "Seat requested".equals(ShadowToast.getTextOfLatestToast()));
        // The request reaches the driver as an action-6 notification from user 1001, the id
        // MainActivityTest shows ANNA is stored with.
        assertTrue(call(BEN, "/notif?page=0").contains("\"otheruserid\":1001,\"actionType\":6"));
        // A second request for the same ride is refused with a different toast.
        details.findViewById(R.id.details_btn_book).performClick();
        await(() -> "This ride cannot be booked".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void driverGetsNoBookButton() {
        signIn(BEN);
        // Role 1 and an empty FeedItem are enough for the activity to treat the viewer as the
        // driver.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("item", new FeedItem()).putExtra("rideid", 1).putExtra("role", 1);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.details_btn_book).getVisibility());
    }
}
