package at.briveria.briveria.adapter;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.briveria.briveria.R;
import at.briveria.briveria.main.FeedItem;
import at.briveria.briveria.main.OfflineActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The row rules: the news text in English and German, the notification text by action type and layout by seen flag. */
@RunWith(RobolectricTestRunner.class)
public class FeedRowsTest {
    private final Activity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static FeedItem item(int actionType, int seen) {
        FeedItem item = new FeedItem();
        item.setFirstname("Ben");
        item.setLastname("Gruber");
        item.setSeats(2);
        item.setDeparture("Stephansplatz 1, Wien");
        item.setArrival("Graz");
        item.setDatestring("05.01.2030, 08:30");
        item.setActiontype(actionType);
        item.setSeen(seen);
        return item;
    }

    private static String text(BaseAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void newsRowInEnglishAndGerman() {
        FeedListAdapter adapter = new FeedListAdapter(activity, Arrays.asList(item(0, 0)));
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Ben Gruber offers 2 seats from Stephansplatz 1 to Graz on 05.01.2030, 08:30",
                text(adapter, 0, R.id.feed_item_infotext));
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Ben Gruber bietet 2 Sitze von Stephansplatz 1 nach Graz am 05.01.2030, 08:30 an",
                text(adapter, 0, R.id.feed_item_infotext));
        Locale.setDefault(Locale.FRENCH); // any other language gets English
        assertEquals("Ben Gruber offers 2 seats from Stephansplatz 1 to Graz on 05.01.2030, 08:30",
                text(adapter, 0, R.id.feed_item_infotext));
    }

    @Test
    public void notificationTextByActionTypeAndLayoutBySeen() {
        NotificationFeedAdapter adapter = new NotificationFeedAdapter(activity, Arrays.asList(
                item(1, 1), item(2, 1), item(3, 1), item(4, 1), item(5, 1), item(6, 0), item(7, 1), item(9, 1)));
        String[] expected = {"declined your request for the ride from", "accepted your seats for the ride from",
                "removed you from the ride from", "updated the ride from", "deleted the ride from",
                "wants to join your ride from"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("Ben Gruber " + expected[i] + " Stephansplatz 1, Wien to Graz",
                    text(adapter, i, R.id.notif_feed_item_infotext));
        }
        assertEquals("NOT IMPLEMENTED YET", text(adapter, 6, R.id.notif_feed_item_infotext));
        assertEquals("", text(adapter, 7, R.id.notif_feed_item_infotext));

        View unread = adapter.getView(5, null, null);
        View read = adapter.getView(0, null, null);
        assertNotNull(unread.getBackground());
        assertNull(read.getBackground());
    }
}
