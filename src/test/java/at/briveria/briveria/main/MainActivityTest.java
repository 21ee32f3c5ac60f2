/*
 * Checks what MainActivity does at start in three cases: signed in, offline, and without a
 * Facebook access token. Signed in, it shows three tabs whose pages are the news, notification and
 * profile fragments, it saves the user's id, token, name, picture link and a height in PrefUtil,
 * and the search menu item starts SearchActivity. Offline, it starts OfflineActivity and finishes
 * itself. Without a token, it starts the Facebook login activity.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;
import at.briveria.briveria.adapter.PrefUtil;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void signedInShowsTabsStoresUserAndOpensSearch() throws Exception {
        MainActivity main = launch(ANNA);

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText());
        assertEquals("Notifications", tabs.getTabAt(1).getText());
        assertEquals("Profile", tabs.getTabAt(2).getText());
        ViewPager pager = main.findViewById(R.id.viewpager);
        // instantiateItem asks the pager adapter for the page's fragment, so each position's
        // fragment type can be checked without swiping.
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof NotificationFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof ProfileFragment);

        PrefUtil prefs = new PrefUtil(main);
        // This id is the one other tests expect as otheruserid in notifications sent by ANNA.
        assertEquals("1001", prefs.getFbUId());
        assertEquals("token-anna", prefs.getToken());
        assertEquals("Anna Berger", prefs.getName());
        // The picture link is built from the same id, with a fixed 200 by 200 size.
        assertEquals("https://graph.facebook.com/1001/picture?width=200&height=200", prefs.getPicLink());
        // The height is stored as a string; parseInt throws if it is not numeric, and it must be
        // positive.
        assertTrue(Integer.parseInt(prefs.getHeight()) > 0);

        // Calling onOptionsItemSelected with a fake item skips inflating and opening the menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineOpensOfflineActivity() {
        offline();
        MainActivity main = launch(ANNA);
        assertEquals(OfflineActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The activity finishes so that going back from the offline screen does not return to it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutTokenAsksFacebookToLogIn() {
        signIn(ANNA);
        // Prefs hold a signed-in user, but with no current token the activity has to ask Facebook
        // to log in.
        AccessToken.setCurrentAccessToken(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
