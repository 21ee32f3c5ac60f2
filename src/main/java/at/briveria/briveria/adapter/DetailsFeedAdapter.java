/*
 * Backs a list view with FeedItem rows, each showing who has how many seats next to a profile
 * picture. The list view asks getCount and getItem for data and getView for each row, and getView
 * reuses a recycled row view when it is given one.
 */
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

public class DetailsFeedAdapter extends BaseAdapter{
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The caller's list itself, so each getView call reflects its current contents.
     */
    private List<FeedItem> feedItems;

    public DetailsFeedAdapter(Activity activity, List<FeedItem> feedItems) {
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
        // The position doubles as the id, so ids do not stay with an item when items are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched once, on the first row, and reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.detailsfeed_item, null);


        TextView infoText = convertView.findViewById(R.id.detailsfeed_item_infotext);


        FeedItem feeditem = feedItems.get(position);
        String has = activity.getString(R.string.has);
        String seats = activity.getString(R.string.seats);
        String from = activity.getString(R.string.from);
        String to = activity.getString(R.string.to);
        String nameBuilder = feeditem.getFirstname() + " " + feeditem.getLastname();
        String seatsInfoBuilder  = feeditem.getSeats() + " " + seats;
        String detailsInfoBuilder = from + " " + feeditem.getDeparture() + " " + to + " " + feeditem.getArrival();
        // Builds text like "Anna Berger <has> 3 <seats>", with the linking words from string
        // resources so they follow the device language.
        infoText.setText(nameBuilder + " " + has + " " + seatsInfoBuilder);

        // The row shows the 200x200 picture for the item's fbuid, downloaded when the row gets a new one.
        DownloadImageTask.showInRow(convertView.findViewById(R.id.detailsfeeditem_profilepic),
                "https://graph.facebook.com/" + feeditem.getFbuid() + "/picture?width=200&height=200");
        return convertView;
    }

}
