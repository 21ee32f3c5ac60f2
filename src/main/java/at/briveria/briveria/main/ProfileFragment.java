/*
 * Shows the signed-in user's profile: name and picture from stored preferences, counts of rides
 * offered and taken, and a pull-to-refresh list of the user's rides. onCreateView reads the user
 * id and token from PrefUtil, builds two HTTPS request URIs and starts two background tasks. One
 * task fills the counters; the other refills itemList, which the ProfileFeedAdapter displays. Each
 * task fetches text off the UI thread through HTTPDataHandler and then parses the JSON in
 * onPostExecute, branching on its "type" field. Tapping a row looks up the ride id stored at the
 * same position and opens DetailsActivity, or offers a retry when offline.
 */
package at.briveria.briveria.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.briveria.briveria.R;
import at.briveria.briveria.adapter.DownloadImageTask;
import at.briveria.briveria.adapter.HTTPDataHandler;
import at.briveria.briveria.adapter.PrefUtil;
import at.briveria.briveria.adapter.ProfileFeedAdapter;

import com.facebook.FacebookSdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener{

    private final String TAG = "ProfileFragment";


    /**
     *  Variable Definition
     */
    private ImageView imageViewRound;
    private TextView userName;
    private TextView noFeed;

    private PrefUtil prefUtil;

    private TextView ridesOffered;
    private TextView ridesTaken;
    private TextView offeredNumber;
    private TextView takenNumber;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Read once from PrefUtil in onCreateView and sent as query parameters in each request URI.
     */
    private String fbuid;
    private String accessToken;
    private Uri uri;
    /**
     * Kept as a field so onRefresh can reissue exactly the same page-0 feed request built in
     * onCreateView.
     */
    private Uri uri2;

    private List<FeedItem> itemList;
    private ProfileFeedAdapter adapter;
    private FeedItem item;

    private ListView listView;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Ride ids indexed by list row, filled by ProcessJSON and read by position in onListItemClick.
     */
    private List<Integer> rideid = new ArrayList<Integer>();

    private List<Integer> seatsArray = new ArrayList<Integer>();


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        Activity act = getActivity();


        // The SDK is initialized with the application context rather than the activity.
        FacebookSdk.sdkInitialize(act.getApplicationContext());
        prefUtil = new PrefUtil(act);

        Integer.parseInt(prefUtil.getHeight());

        //Snackbar
        coordinatorLayout = v.findViewById(R.id.profile_base);

        fbuid = prefUtil.getFbUId();
        accessToken =  prefUtil.getToken();

        imageViewRound = v.findViewById(R.id.profilePicView);
        String profileImgUrl = prefUtil.getPicLink();
        // The image view is handed to the task, which runs in the background and applies its
        // result to that view.
        new DownloadImageTask(imageViewRound).execute(profileImgUrl);

        userName = v.findViewById(R.id.profile_username);
        String name = prefUtil.getName();
        userName.setText(name);

        swipeRefreshLayout = v.findViewById(R.id.profile_base_swipe);
        noFeed = v.findViewById(R.id.profile_no_feed);




        // Uri.Builder percent-encodes the appended query values, so characters such as & or = in
        // the token do not break the query string.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.carpool.example")
                .path("/lara/public/profile/info")
                .appendQueryParameter("fbuid", fbuid)
                .appendQueryParameter("fbaccesstoken", accessToken);
        uri = builder.build();

        // The result is applied in onPostExecute on the main thread, which is busy with this
        // method until it returns. offeredNumber and takenNumber are therefore assigned before the
        // counters are written, even though they are looked up below this call.
        new UserInfoProcessJSON().execute(String.valueOf(uri));

        ridesOffered = v.findViewById(R.id.profile_rides_offered);
        ridesOffered.setText(getString(R.string.profile_offered));

        offeredNumber = v.findViewById(R.id.profile_offered_number);

        ridesTaken = v.findViewById(R.id.profile_rides_taken);
        ridesTaken.setText(getString(R.string.profile_taken));

        takenNumber = v.findViewById(R.id.profile_taken_number);


        // This list object is shared: the adapter is built on it, and ProcessJSON clears and
        // refills it in place before notifying the adapter. Replacing it with a new list would
        // leave the adapter showing the old one.
        itemList = new ArrayList<>();

        Uri.Builder builder2 = new Uri.Builder();
        builder2.scheme("https")
                .authority("www.carpool.example")
                .path("/lara/public/profile/feed")
                .appendQueryParameter("fbuid", fbuid)
                .appendQueryParameter("fbaccesstoken", accessToken)
                .appendQueryParameter("page", "0");
        // Only page 0 of the feed is ever requested, both here and on refresh.
        uri2 = builder2.build();

        Log.i(TAG, "PROFILE FEED: " + uri2.getPath());

        new ProcessJSON().execute(String.valueOf(uri2));

        adapter = new ProfileFeedAdapter(getActivity(), itemList);

        listView = v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        // show the loading animation until the first data has arrived
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });



        return v;
    }




    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);


        // Requires the feed to have loaded: a position with no stored ride id throws
        // IndexOutOfBoundsException.
        final int rid = rideid.get(position);

        openDetails(l, v, position, id, rid);

    }




    /**
     * Opens the ride details only when a network is available. Otherwise an indefinite Snackbar
     * offers a retry, whose action calls this method again with the same arguments. If the device
     * is still offline, a new Snackbar appears, so the user can retry as often as needed.
     */
    public void openDetails(ListView l, View v, int position, long id, int rideid ) {
        if (isNetworkConnected()){
            // The item is taken from the adapter at the clicked position and passed along with the
            // ride id from the parallel list.
            final FeedItem item = (FeedItem) adapter.getItem(position);
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("item", item);
            intent.putExtra("rideid", rideid);
            startActivity(intent);
        } else {

            Snackbar s1 = Snackbar.make(coordinatorLayout, R.string.no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.sb_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openDetails(l, v, position, id, rideid);
                        }
                    });
            s1.show();
        }

    }






    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // connected only if there is an active network that is connected or connecting
        return ni != null && ni.isConnectedOrConnecting();
    }



    /**
     * Only the feed is reloaded; the offered and taken counters keep the values from the first
     * request.
     */
    @Override
    public void onRefresh() {
        new ProcessJSON().execute(String.valueOf(uri2));
    }






    /**
     * Builds a dialog with four bold labels on the left and four empty value views on the right,
     * then shows it at once. DetailsProcessJSON fills the value views when the details response
     * for rideId arrives.
     */
    private void displayRideDetailDialog(FeedItem item, int rideId){
        Dialog dialog = new Dialog(getContext());

        // Re-reads the user id and token from preferences, overwriting the fields set in
        // onCreateView.
        prefUtil = new PrefUtil(getActivity());
        fbuid = prefUtil.getFbUId();
        accessToken =  prefUtil.getToken();

        String urlStrng = "https://www.carpool.example/lara/public/details/info" +
                "?fbuid=" + fbuid +
                "&fbaccesstoken=" + accessToken +
                "&rideid=" + rideId;

        Log.i(TAG, "displayRideDetailDialog: rideid=" + rideId);

        dialog.setTitle("Details");
        dialog.setContentView(R.layout.dialog_profile_ride_details);

        TextView ldep = dialog.findViewById(R.id.details_left_dep);
        ldep.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView larr = dialog.findViewById(R.id.details_left_arr);
        larr.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView ltoff = dialog.findViewById(R.id.details_left_takeoff);
        ltoff.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView linfo = dialog.findViewById(R.id.details_left_info);
        linfo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Stored in fields rather than locals because the background task fills them later;
        // opening another dialog reassigns them to the new dialog's views.
        rdep = dialog.findViewById(R.id.details_right_dep);
        rarr = dialog.findViewById(R.id.details_right_arr);
        rtoff = dialog.findViewById(R.id.details_right_takeoff);
        rinfo = dialog.findViewById(R.id.details_right_info);


        ldep.setText(getString(R.string.details_hint_dep));
        larr.setText(getString(R.string.details_hint_arr));
        ltoff.setText(getString(R.string.details_hint_takeoff));
        linfo.setText(getString(R.string.details_hint_info));

        new DetailsProcessJSON().execute(urlStrng);

        dialog.show();
    }

    /**
     * Expects a response with type "info" and an "info" object holding departure_string,
     * arrival_string, takeoff and info, all read as strings.
     */
    private class DetailsProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String urlString = strings[0];

            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }


        //Wenn Dateien geladen wurden
        @Override
        protected void onPostExecute(String stream) {
            if(stream != null){
                try {
                    JSONObject reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");

                    if (jsontype.equals("info")){
                        JSONObject feedObject = reader.getJSONObject("info");

                        //Item Daten werden geladen
                        String depStr = feedObject.getString("departure_string");
                        String arrStr = feedObject.getString("arrival_string");
                        String takeo = feedObject.getString("takeoff");
                        String info = feedObject.getString("info");

                        // Same takeoff conversion as in the feed. All four views are set only
                        // after parsing succeeds, so a ParseException or a missing key leaves
                        // every value empty.
                        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                        Date newDate = newFormat.parse(takeo);
                        SimpleDateFormat newFormat1 = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);
                        String newDateStr = newFormat1.format(newDate);

                        rdep.setText(depStr);
                        rarr.setText(arrStr);
                        rtoff.setText(newDateStr);
                        rinfo.setText(info);

                        // This also stops the profile screen's refresh spinner, which these
                        // details do not otherwise affect.
                        swipeRefreshLayout.setRefreshing(false);


                    }else{
                        Log.d("PROFILE DETAILS Error", "type NOT info");
                        Log.d("PROFILE DETAILS Value", "type = " + jsontype);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }




    private TextView rdep;
    private TextView rarr;
    private TextView rtoff;
    private TextView rinfo;

    /**
     * Loads the ride feed. A response of type "feed" carries a "feed" array whose objects have
     * arrival_string, departure_string, takeoff and an integer rideid. Any other type is treated
     * as an error and must carry "errortext".
     */
    private class ProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String urlString = strings[0];

            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }


        //Wenn Dateien geladen wurden
        @Override
        protected void onPostExecute(String stream) {
            if(stream != null){
                try {
                    // The list is emptied as soon as any non-null response arrives, before its
                    // type is checked. An error response therefore also clears the rows shown,
                    // and the adapter is told in every case (finally below).
                    if (itemList != null) {
                        itemList.clear();
                    }

                    JSONObject reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");

                    if (jsontype.equals("feed")){
                        // Hides the empty-state text left over from an earlier empty response.
                        noFeed.setVisibility(View.GONE);
                        JSONArray feedArray = reader.getJSONArray("feed");

                        // An exception on any element aborts the loop. Items added before it stay
                        // in the list and are shown through the finally block.
                        for (int i = 0; i < feedArray.length(); i++){
                            FeedItem item = new FeedItem();
                            JSONObject feed = (JSONObject) feedArray.get(i);
                            //Item Daten werden geladen
                            String ariv = feed.getString("arrival_string");
                            String dep = feed.getString("departure_string");
                            String takeo = feed.getString("takeoff");
                            // Stored at index i so that it lines up with row i of itemList, which
                            // onListItemClick relies on.
                            rideid.add(i, feed.getInt("rideid"));

                            // The takeoff string is reformatted: fields are reordered to
                            // day.month.year and seconds are dropped. HH is the 0-23 hour, so
                            // midnight is shown as 00.
                            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                            Date newDate = newFormat.parse(takeo);
                            SimpleDateFormat newFormat1 = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);
                            String newDateStr = newFormat1.format(newDate);

                            item.setArrival(ariv);
                            item.setDeparture(dep);
                            item.setDatestring(newDateStr);



                            itemList.add(item);
                        }

                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);

                    }else{
                        Log.d("PROFILE PROCESSJ Error", "type NOT feed");
                        Log.d("PROFILE PROCESSJ Value", "type = " + jsontype);

                        // getString throws if "errortext" is absent; the finally below still stops
                        // the spinner.
                        String errMsg = reader.getString("errortext");

                        Log.d("PROFILE PROCESSJ Errmsg", "ErrMsg: " + errMsg);


                        // Only this exact server text shows the empty-state message; any other
                        // error leaves the list empty with no message.
                        if(errMsg.equals("All rides empty")){
                            Log.d("PROFILE PROCESSJ Errmsg", "It worked");
                            noFeed.setVisibility(View.VISIBLE);
                            noFeed.setText("Du hast aktuell keine Aktivitäten");
                        }

                        swipeRefreshLayout.setRefreshing(false);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }






    /**
     * Fills the ride counters from a response of type "profile" whose "profile" object holds
     * "offered" and "taken". Both values are shown as the text returned by getString.
     */
    private class UserInfoProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String urlString = strings[0];

            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }


        //Wenn Dateien geladen wurden
        @Override
        protected void onPostExecute(String stream) {
            if(stream != null){
                try {
                    JSONObject reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");

                    if (jsontype.equals("profile")){
                        JSONObject object = reader.getJSONObject("profile");

                        offeredNumber.setText(object.getString("offered"));
                        takenNumber.setText(object.getString("taken"));

                        // This can stop the spinner before the feed response has arrived.
                        swipeRefreshLayout.setRefreshing(false);

                    }else{
                        Log.d("PROFILE USERINFO Error", "type NOT feed");
                        Log.d("PROFILE USERINFO Value", "type = " + jsontype);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }




}
