package at.briveria.briveria.adapter;

import android.app.Activity;

import at.briveria.briveria.main.FeedItem;

import java.util.List;

/**
 * Search result rows: the driver's name, and the date.
 */
public class SearchFeedAdapter extends ProfileFeedAdapter {

    public SearchFeedAdapter(Activity activity, List<FeedItem> feedItems) {
        super(activity, feedItems);
    }

    @Override
    protected String title(FeedItem feeditem) {
        return feeditem.getFirstname() + " " + feeditem.getLastname();
    }
}
