/*
 * Checks NewsFragment in MainActivity: its ride list, pull to refresh, opening details, the
 * interstitial ad shown every fifth offer press and every fifth details tap, the empty notice, the
 * offline snackbar, and the picture placeholder. The list shows other users' rides only, so rides
 * offered by ANNA never appear in her own feed. Rides get ids in the order offered, and
 * notification ids in the order sent, on a fresh backend. The fragment's ad fields and click
 * counters are reached directly to control when an ad counts as loaded.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest extends AppHost {

    @Test
    public void listsOtherUsersRidesRefreshesAndOpensDetails() throws Exception {
        offerRide(BEN, 3);
        // ANNA's own ride is left out of her feed, so the count stays 1.
        offerRide(ANNA, 2);
        MainActivity main = launch(ANNA);
        ListView list = list(main, NewsFragment.class);
        await(() -> list.getCount() == 1);
        assertEquals("Ben Gruber offers 3 seats from Stephansplatz 1 to Hauptplatz 1 on 05.01." + NEXT_YEAR + ", 08:30",
                row(list, 0, R.id.feed_item_infotext));

        // the row's picture is downloaded and set
        await(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0)
                .findViewById(R.id.feed_item_profile_pic)).getDrawable() instanceof BitmapDrawable);

        // pull to refresh reloads; Anna now rides along on Ben's ride, not on Clara's
        offerRide(CLARA, 1);
        // ANNA's request on ride 1, BEN's, is notification 1; after BEN accepts, her role on that
        // ride becomes 2, as the loop below checks.
        call(ANNA, "/book?rideid=1&seats=1");
        call(BEN, "/book/handle?notifid=1&accept=true");
        SwipeRefreshLayout swipe = main.findViewById(R.id.news_base_swipe);
        ((SwipeRefreshLayout.OnRefreshListener) fragment(main, NewsFragment.class)).onRefresh();
        // Waiting for the spinner too makes sure the refresh has finished and not only that rows
        // have arrived.
        await(() -> list.getCount() == 2 && !swipe.isRefreshing());

        // every tap opens the details, the 5th through the interstitial
        for (int tap = 1; tap <= 5; tap++) {
            shadowOf(list).performItemClick(0);
            Intent details = nextStarted();
            assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(1, details.getIntExtra("rideid", 0));
            assertEquals("Ben", ((FeedItem) details.getSerializableExtra("item")).getFirstname());
            assertEquals(2, details.getIntExtra("role", -1));
        }

        // an ad not ready on the 5th press or tap is shown on the next one
        NewsFragment news = (NewsFragment) fragment(main, NewsFragment.class);
        // Fresh, unloaded ads replace the fragment's own, so the fifth press and tap find no ad
        // ready and the counters are not reset.
        news.mOfferInterstitialAd = new InterstitialAd(main);
        news.mDetailsInterstitialAd = new InterstitialAd(main);
        for (int press = 1; press <= 5; press++) {
            main.findViewById(R.id.fab).performClick();
            shadowOf(list).performItemClick(0);
        }
        // With both ads loaded, the sixth press and tap show the ad that was held back, and both
        // counters go back to 0.
        news.mOfferInterstitialAd.loadAd(null);
        news.mDetailsInterstitialAd.loadAd(null);
        main.findViewById(R.id.fab).performClick();
        shadowOf(list).performItemClick(0);
        assertEquals(0, news.countOfferClicks);
        assertEquals(0, news.countDetailsClicks);
    }

    @Test
    public void noRidesShowsInfoText() throws Exception {
        MainActivity main = launch(ANNA);
        // With no rides to list, the info text is made visible in place of the list.
        View info = fragment(main, NewsFragment.class).getView().findViewById(R.id.news_info_tv);
        await(() -> info.getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineTapShowsRetrySnackbar() throws Exception {
        offerRide(BEN, 3);
        MainActivity main = launch(ANNA);
        ListView list = list(main, NewsFragment.class);
        await(() -> list.getCount() == 1);
        // Going offline after the list has loaded makes the next tap check the connection instead
        // of opening details.
        offline();
        shadowOf(list).performItemClick(0);
        await(() -> findText(main.findViewById(R.id.news_base), "No internet connection") != null);
        assertNotNull(findText(main.findViewById(R.id.news_base), "Retry"));
        // No activity is started while offline.
        assertNull(nextStarted());
    }

    @Test
    public void unreachablePictureKeepsPlaceholder() throws Exception {
        offerRide(BEN, 3);
        offerRide(CLARA, 1);
        MainActivity main = launch(ANNA);
        ListView list = list(main, NewsFragment.class);
        await(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(0)
                .findViewById(R.id.feed_item_profile_pic)).getDrawable() instanceof BitmapDrawable);
        // Stopping the backend makes every later picture download fail.
        backend.stop();
        View row = list.getAdapter().getView(0, null, list);
        // Passing row 0 as the convert view makes the adapter reuse the view that already holds
        // BEN's downloaded bitmap for CLARA's row.
        View recycled = list.getAdapter().getView(1, list.getChildAt(0), list); // Ben's row, now Clara's
        // Lets the failed downloads finish, so any bitmap they would set is in place before the
        // checks.
        drainTasks();
        ImageView picture = row.findViewById(R.id.feed_item_profile_pic);
        // A GradientDrawable is the placeholder; the recycled row must lose BEN's bitmap rather
        // than keep showing it.
        assertTrue(picture.getDrawable() instanceof GradientDrawable);
        picture = recycled.findViewById(R.id.feed_item_profile_pic);
        assertTrue(picture.getDrawable() instanceof GradientDrawable);
    }
}
