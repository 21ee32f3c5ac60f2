package at.briveria.briveria;

import static at.briveria.briveria.AppHost.*;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.briveria.briveria.main.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

/**
 * The start (README): runs the app in its host, Robolectric, against the backend stand-in with
 * stubs/users.txt, its first user signed in, and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStub backend = startBackend(Files.readAllLines(Paths.get("stubs/users.txt")).toArray(new String[0]));
        signIn(Files.readAllLines(Paths.get("stubs/users.txt")).get(0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        TextView info = main.findViewById(R.id.news_info_tv);
        await(() -> list.getCount() > 0 || info.getVisibility() == View.VISIBLE);

        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("News: " + ((TextView) row.findViewById(R.id.feed_item_infotext)).getText());
        }
        if (info.getVisibility() == View.VISIBLE) {
            System.out.println("News: " + info.getText());
        }
        backend.stop();
    }
}
