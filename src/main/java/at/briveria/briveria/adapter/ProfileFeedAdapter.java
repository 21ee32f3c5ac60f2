package at.briveria.briveria.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.briveria.briveria.R;
import at.briveria.briveria.main.FeedItem;

import java.util.List;

/**
 * Rows of the user's own rides: departure → arrival, and the date. SearchFeedAdapter changes the title.
 */
public class ProfileFeedAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<FeedItem> feedItems;

    public ProfileFeedAdapter(Activity activity, List<FeedItem> feedItems) {
        this.activity = activity;
        this.feedItems = feedItems;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return feedItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.textfeed_item, null);

        FeedItem feeditem = feedItems.get(position);
        ((TextView) convertView.findViewById(R.id.textfeed_item_title))
                .setText(title(feeditem));
        ((TextView) convertView.findViewById(R.id.textfeed_item_date)).setText(feeditem.getDatestring());
        return convertView;
    }

    protected String title(FeedItem feeditem) {
        return feeditem.getDeparture() + " → " + feeditem.getArrival();
    }
}
