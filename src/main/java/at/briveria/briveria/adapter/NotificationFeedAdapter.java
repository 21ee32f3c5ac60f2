/*
 * Supplies notification rows that say who did what to which trip, with unread and read entries
 * shown in different layouts. getViewTypeCount and getItemViewType tell the list view there are
 * two kinds of row. getView inflates the matching layout only when no recycled row is given. Each
 * row's sentence depends on the item's action type.
 */
package at.briveria.briveria.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.briveria.briveria.R;
import at.briveria.briveria.main.FeedItem;

import java.util.List;

public class NotificationFeedAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<FeedItem> feedItems;

    public NotificationFeedAdapter(Activity activity, List<FeedItem> feedItems) {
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
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return, here 0 and 1.
        return 2;
    }

    // Unread (0) and read rows have their own layouts, so the list recycles a row only into one of
    // the same kind.
    @Override
    public int getItemViewType(int position) {
        return feedItems.get(position).getSeen() == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched once, on the first row, and reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        FeedItem feeditem = feedItems.get(position);

        Log.i("NOTIFFEEDADAPTER", "getView: "+ feeditem.getSeen() );

        // The layout is picked only when no view is recycled; a recycled view is of this item's
        // view type and so has its layout. With no recycled view, seen must be 0 (unread layout)
        // or 1, since otherwise convertView stays null.
        if(feeditem.getSeen() == 0)
        {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.notiffeed_item_unread, null);
        }
        else if (feeditem.getSeen() == 1)
        {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.notiffeed_item, null);
        }






        TextView infoText = convertView.findViewById(R.id.notif_feed_item_infotext);

        String infotext = "";
        String bigGreyInfoText = feeditem.getFirstname() + " " + feeditem.getLastname() + " ";
        // Joins departure and arrival with a localized connector, e.g. " Graz <to> Wien", which is
        // appended after the action phrase.
        String departarrive = " " + feeditem.getDeparture() + " " + activity.getString(R.string.notif_to) + " " + feeditem.getArrival();
        // Action types 1 to 6 each choose a localized phrase between the name and the trip. For
        // example, type 2 gives "Anna Berger " + the seats-accepted text + " Graz <to> Wien".
        // Types 7 and 8 show a fixed placeholder, and any other type leaves the text empty.
        if(feeditem.getActiontype()== 1)
        {
            infotext = bigGreyInfoText + activity.getString(R.string.notif_ejection) + departarrive;
        } else if (feeditem.getActiontype() == 2)
        {
            infotext = bigGreyInfoText + activity.getString(R.string.notif_seats_accepted) + departarrive;
        }else if (feeditem.getActiontype() == 3)
        {
            infotext = bigGreyInfoText + activity.getString(R.string.notif_removed) + departarrive;
        }else if (feeditem.getActiontype() == 4)
        {
            infotext = bigGreyInfoText + activity.getString(R.string.notif_updated)+ departarrive;
        }else if (feeditem.getActiontype() == 5)
        {
            infotext = bigGreyInfoText + activity.getString(R.string.notif_deleted) + departarrive;
        }else if (feeditem.getActiontype() == 6)
        {
            infotext = bigGreyInfoText + activity.getString(R.string.notif_wants_join) + departarrive;
        }else if (feeditem.getActiontype() == 7)
        {
            infotext = "NOT IMPLEMENTED YET";
        }else if (feeditem.getActiontype() == 8)
        {
            infotext = "NOT IMPLEMENTED YET";
        }
        infoText.setText(infotext);

        // Unlike the other feed adapters, the picture is keyed by getOtherFbuid rather than the
        // item's getFbuid.
        DownloadImageTask.showInRow(convertView.findViewById(R.id.notif_feed_item_profile_pic),
                "https://graph.facebook.com/" + feeditem.getOtherFbuid() + "/picture?width=200&height=200");
        return convertView;
    }
}
