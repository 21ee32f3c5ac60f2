/*
 * Supplies the rows of the main feed of ride offers. Each row turns the offer's name, seat count,
 * start and end place and date into one sentence and loads the poster's profile picture. getView
 * reuses a recycled row when it is given one, fills the row's text view from the FeedItem at that
 * position and returns the row.
 */
package at.briveria.briveria.adapter;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.briveria.briveria.R;
import at.briveria.briveria.main.FeedItem;

import java.util.List;
import java.util.Locale;

/**
 * Feed rows whose text is built in German on a German device, else in English.
 */
public class FeedListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<FeedItem> feedItems;

    public FeedListAdapter(Activity activity, List<FeedItem> feedItems) {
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
        // A recycled row already has the newsfeed_item layout, so inflation only happens when no
        // row is passed in.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.newsfeed_item, null);


        TextView infoText = convertView.findViewById(R.id.feed_item_infotext);


        FeedItem feeditem = feedItems.get(position);
        // Only the part before the first ", " of each place is shown. For example, a departure
        // "Hauptstraße 5, Wien" shows as "Hauptstraße 5", and a place with no ", " is kept whole.
        String[] atemp = feeditem.getArrival().split(", ");
        String[] dtemp = feeditem.getDeparture().split(", ");
        Log.i("FEEDLISTADAPTER", "getView: length:"+atemp.length + " " + dtemp.length);
        Log.i("FEEDLISTADAPTER", "getView: atemp" + atemp[0]);
        Log.i("FEEDLISTADAPTER", "getView: dtemp" + dtemp[0]);
        String nameBuilder = feeditem.getFirstname() + " " + feeditem.getLastname();
        String seatsBuilder = feeditem.getSeats()+"";
        String ortDep = dtemp[0];
        String ortAr = atemp[0];
        String date = feeditem.getDatestring();
        // Both sentences are parsed as HTML, so markup characters in names or places are read as
        // tags rather than shown as text.
        String infoTextBuilder1En = nameBuilder + " offers " + seatsBuilder + " seats from " + ortDep + " to " + ortAr + " on " + date;
        // The German sentence ends in "an" because the verb anbieten splits around its object.
        String infoTextBuilder1De = nameBuilder + " bietet " + seatsBuilder + " Sitze von " + ortDep + " nach " + ortAr + " am " + date + " an";
        // German for "de"; English for "en" and any other language.
        if (Locale.getDefault().getLanguage().equals("en"))
            infoText.setText(Html.fromHtml(infoTextBuilder1En));
        else if (Locale.getDefault().getLanguage().equals("de"))
            infoText.setText(Html.fromHtml(infoTextBuilder1De));
        else
            infoText.setText(Html.fromHtml(infoTextBuilder1En));
        // Uses the same 200x200 picture scheme as the other feed rows, keyed by the poster's
        // fbuid.
        DownloadImageTask.showInRow(convertView.findViewById(R.id.feed_item_profile_pic),
                "https://graph.facebook.com/" + feeditem.getFbuid() + "/picture?width=200&height=200");
        return convertView;
    }

}
