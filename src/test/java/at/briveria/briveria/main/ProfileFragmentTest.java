/*
 * Checks ProfileFragment, the third tab of MainActivity: the user's name, offered and taken
 * counts, the list of their rides with titles and times, the profile picture, the empty notice,
 * and the offline snackbar. profileOf launches a user, selects the tab, and keeps the fragment's
 * view in profile for the text helper and the checks. Rides get ids in the order offered, and
 * notifications in the order sent, on a fresh backend.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends AppHost {
    /**
     * Set by profileOf; null until it has been called.
     */
    private View profile;

    private ListView profileOf(String user) throws Exception {
        MainActivity main = launch(user);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView list = list(main, ProfileFragment.class);
        profile = fragment(main, ProfileFragment.class).getView();
        return list;
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserCountsAndRides() throws Exception {
        // ANNA offers ride 1, BEN offers ride 2 at 00:15, and ANNA's accepted request on ride 2
        // gives her one offered and one taken ride.
        offerRide(ANNA, 2);
        offerRide(BEN, 3, "00:15");
        call(ANNA, "/book?rideid=2&seats=1");
        call(BEN, "/book/handle?notifid=1&accept=true");
        ListView list = profileOf(ANNA);
        // Waiting on the taken count as well as the rows makes sure the counts have loaded too.
        await(() -> list.getCount() == 2 && text(R.id.profile_taken_number).equals("1"));
        assertEquals("Anna Berger", text(R.id.profile_username));
        assertEquals("1", text(R.id.profile_offered_number));
        assertEquals("Stephansplatz 1, Wien → Hauptplatz 1, Graz", row(list, 0, R.id.textfeed_item_title));
        // The 00:15 ride comes first, ahead of the 08:30 one, so rows are ordered by departure
        // time.
        assertEquals("05.01." + NEXT_YEAR + ", 00:15", row(list, 0, R.id.textfeed_item_date));
        assertEquals("05.01." + NEXT_YEAR + ", 08:30", row(list, 1, R.id.textfeed_item_date));
        // the profile picture is downloaded and set
        await(() -> ((ImageView) profile.findViewById(R.id.profilePicView)).getDrawable() instanceof BitmapDrawable);

        shadowOf(list).performItemClick(0);
        // Row 0 is BEN's ride 2, so the tap opens ride 2.
        assertEquals(2, nextStarted().getIntExtra("rideid", 0));
    }

    @Test
    public void noRidesShowsNotice() throws Exception {
        profileOf(ANNA);
        await(() -> profile.findViewById(R.id.profile_no_feed).getVisibility() == View.VISIBLE);
        // With no rides, this notice is made visible instead of the list.
        assertEquals("Du hast aktuell keine Aktivitäten", text(R.id.profile_no_feed));
    }

    @Test
    public void offlineTapShowsRetrySnackbar() throws Exception {
        offerRide(ANNA, 2);
        ListView list = profileOf(ANNA);
        await(() -> list.getCount() == 1);
        offline();
        // Going offline after the list has loaded makes the tap show a snackbar instead of opening
        // the ride.
        shadowOf(list).performItemClick(0);
        await(() -> findText(profile, "Retry") != null);
        assertNotNull(findText(profile, "No internet connection"));
        assertNull(nextStarted());
    }
}
