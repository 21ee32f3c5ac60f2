/*
 * Shows the signed-in user's ride notifications in a pull-to-refresh list, loaded from a web
 * service with the user id and access token kept in PrefUtil. onCreateView builds the feed request
 * and starts NotifProcessJSON, which parses the JSON reply on the main thread and refills the
 * itemList shared with the adapter. Tapping an undecided item of action type 6 opens a dialog to
 * accept, decline or view it, and any other tap opens DetailsActivity directly; in both cases an
 * unseen item is reported as seen. Each of the three AsyncTask subclasses fetches one URL through
 * HTTPDataHandler in the background and reads the reply in onPostExecute. Details open only when a
 * network is available; otherwise a Snackbar offers a retry.
 */
package at.briveria.briveria.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.briveria.briveria.R;
import at.briveria.briveria.adapter.HTTPDataHandler;
import at.briveria.briveria.adapter.NotificationFeedAdapter;
import at.briveria.briveria.adapter.PrefUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is built over itemList, and every change to that list is followed by
 * notifyDataSetChanged so the ListView redraws.
 */
public class NotificationFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = "NotificationFragment";
    /**
     * Read once in onCreateView and appended as query parameters to every request this fragment
     * sends, so the server can identify the user.
     */
    private String fbuid,fbaccesstoken;
    private PrefUtil prefUtil;
    private List<FeedItem> itemList;
    private NotificationFeedAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The feed request, built once in onCreateView with page fixed to 0, and reused by every
     * refresh.
     */
    private Uri uri;
    private ListView listView;
    private CoordinatorLayout coordinatorLayout;
    private TextView infoTv;
    /**
     * The base layout and its text start hidden and become visible only when the feed reply is the
     * "No new notifications" error.
     */
    private RelativeLayout infoTvBase;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Credentials are read before the URI is built, because the builder copies their current
        // values into the query string.
        View v = inflater.inflate(R.layout.fragment_notification, container, false);
        prefUtil = new PrefUtil(getActivity());
        fbuid = prefUtil.getFbUId();
        fbaccesstoken = prefUtil.getToken();

        //InfoTextView
        infoTvBase = v.findViewById(R.id.notif_tv_base);
        infoTv = v.findViewById(R.id.notif_tv);
        infoTv.setVisibility(View.GONE);

        //base layout and SwipeRefreshLayout
        coordinatorLayout = v.findViewById(R.id.notification_base);
        swipeRefreshLayout = v.findViewById(R.id.notif_base_swipe);

        //building URL
        Uri.Builder builder = new Uri.Builder();
        // Uri.Builder percent-encodes each query value, so a token containing reserved characters
        // still reaches the server as one parameter.
        builder.scheme("https").authority("www.rideshare.example").path("/lara/public/notif")
                .appendQueryParameter("fbuid",fbuid).appendQueryParameter("fbaccesstoken",fbaccesstoken).appendQueryParameter("page","0");
        uri = builder.build();
        // getPath returns only the path, so the token in the query string does not appear in this
        // log line.
        Log.i(TAG, "onCreateView: "+ uri.getPath());

        // The list must exist before the adapter is created, since the adapter is given this same
        // list object.
        itemList = new ArrayList<>();
        adapter = new NotificationFeedAdapter(getActivity(),itemList);

        // The URI is passed as a String because the task's doInBackground reads strings[0] as its
        // URL.
        new NotifProcessJSON().execute(String.valueOf(uri));

        //Set Adapter at "listView" - "layoutWise"
        listView = v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        //Set SwipeListener and refresh + get new data
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting delays the call until the view is attached to the window; the runnable turns the
        // spinner on and starts a fetch with the same URI, and the spinner is turned off again by
        // NotifProcessJSON's onPostExecute.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                new NotifProcessJSON().execute(String.valueOf(uri));

            }
        });

        return v;
    }

    //handling of Items in Notification List, dependant on Actiontype
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Options are filled only for action type 6. For any other type the list stays empty, but
        // then the condition below is false, so the empty dialog is never shown and details open
        // directly.
        super.onListItemClick(l, v, position, id);
        // The clicked row's object is the FeedItem that NotifProcessJSON added to itemList.
        FeedItem item = (FeedItem)l.getItemAtPosition(position);
        int actionType = item.getActiontype();
        List<String> li = new ArrayList<String>();

        //acceptOption is only relevant for Actiontype 6: "accept_decline"
        if (actionType ==6){
            li.add(getString(R.string.notif_dialog_accept));
            li.add(getString(R.string.notif_dialog_denie));
            li.add(getString(R.string.notif_dialog_show));
        }

        //options passed to AlertDialog as Array
        final CharSequence[] options = li.toArray(new String[li.size()]);
        // Copied into final locals so the dialog listener can still read them after this method
        // has returned.
        final int seats = item.getSeats();
        final int rideid = item.getRideid();
        final int notifid= item.getNotifid();

        //buildung dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Here the parameter named item is the index into options, not the FeedItem. Choices are
        // matched by comparing label text to the string resources, so the three labels must differ
        // for each branch to be reachable.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                //go to detailpage
                if(options[item].equals(getString(R.string.notif_dialog_show))){
                    openDetails(l,v,position,id, rideid, seats);
                }

                //get/set URI for replying to driver (accept_decline)
                if(options[item].equals(getString(R.string.notif_dialog_accept))) {
                    Uri.Builder builder = new Uri.Builder();
                    // Accept and decline send the same request to book/handle and differ only in
                    // the accept parameter, true here and false below.
                    builder.scheme("https").authority("www.rideshare.example").path("/lara/public/book/handle")
                            .appendQueryParameter("fbuid",fbuid).appendQueryParameter("fbaccesstoken",fbaccesstoken)
                            .appendQueryParameter("notifid",String.valueOf(notifid)).appendQueryParameter("accept","true");
                    Uri uri = builder.build();
                    // The reply is shown as a Toast by SeatsAcceptedProcessJSON; the list itself
                    // is not reloaded after answering.
                    new SeatsAcceptedProcessJSON().execute(String.valueOf(uri));
                    Log.i(TAG, "onClick URI: "+ uri.getPath());

                }
                //get/set URI for replying to driver (accept_decline)
                if(options[item].equals(getString(R.string.notif_dialog_denie))){
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https").authority("www.rideshare.example").path("/lara/public/book/handle")
                            .appendQueryParameter("fbuid",fbuid).appendQueryParameter("fbaccesstoken",fbaccesstoken)
                            .appendQueryParameter("notifid",String.valueOf(notifid)).appendQueryParameter("accept","false");
                    Uri uri = builder.build();
                   new SeatsAcceptedProcessJSON().execute(String.valueOf(uri));
                }

            }
        });
        // The dialog is built on every click but shown only in the first branch below.
        final AlertDialog alert = builder.create();
        // Example: an action type 6 item with decmade 0 shows the dialog; the same type with
        // decmade 1, or any other type, skips it and opens details.
        if (item.getDecmade() == 0 && actionType ==6){
            alert.show();
            //set feeditem "seen"
            if (item.getSeen() == 0) {
                Uri.Builder builder2 = new Uri.Builder();
                builder2.scheme("https").authority("www.rideshare.example").path("/lara/public/notif/seen")
                        .appendQueryParameter("fbuid", fbuid).appendQueryParameter("fbaccesstoken", fbaccesstoken)
                        .appendQueryParameter("notifid", String.valueOf(notifid));
                Uri uri2 = builder2.build();
                new SetSeenProcessJSON().execute(String.valueOf(uri2));
            }
        }else{
            // Viewing an item counts as seeing it, so the seen report below is sent here too.
            openDetails(l,v,position,id, rideid, seats);
            if (item.getSeen() == 0) {
                Uri.Builder builder2 = new Uri.Builder();
                builder2.scheme("https").authority("www.rideshare.example").path("/lara/public/notif/seen")
                        .appendQueryParameter("fbuid", fbuid).appendQueryParameter("fbaccesstoken", fbaccesstoken)
                        .appendQueryParameter("notifid", String.valueOf(notifid));
                Uri uri2 = builder2.build();
                new SetSeenProcessJSON().execute(String.valueOf(uri2));
            }
        }

        adapter.notifyDataSetChanged();
    }

    //get new data by refresh
    @Override
    public void onRefresh() {
        // SwipeRefreshLayout shows its own spinner for a swipe; this fetch reuses the page 0 URI,
        // and its onPostExecute stops the spinner.
        new NotifProcessJSON().execute(String.valueOf(uri));
    }

    //open Item in "Ride-Details"
    public void openDetails(ListView l, View v, int position, long id, int rideid, int seats){
        //Snackbar if network is gone and retry-Button
        if (isNetworkConnected() == true) {

            // The item is looked up again by position through the adapter, which reads the same
            // itemList the click handler used.
            FeedItem item = (FeedItem)adapter.getItem(position);

            //pack values as extra and start detail-intent
            Intent intent = new Intent (getActivity(), DetailsActivity.class);
            // This putExtra overload requires FeedItem to be Serializable or Parcelable;
            // DetailsActivity receives it together with the ride id and seat count.
            intent.putExtra("item",item);
            intent.putExtra("rideid",rideid);
            intent.putExtra("seats",seats);
            startActivity(intent);

        }else{
            // An indefinite Snackbar stays until its action is tapped or it is dismissed. Retry
            // calls openDetails again with the same arguments, so while there is still no network
            // another Snackbar is shown.
            Snackbar s1 = Snackbar.make(coordinatorLayout, R.string.no_internet, Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.sb_retry), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetails(l,v,position,id, rideid, seats);
                }
            });s1.show();
        }

    }

    //Check NetworkConnection
    public boolean isNetworkConnected() {

        // getContext is null when the fragment is not attached, so this check is only valid while
        // it is on screen.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network; a network that is still connecting
        // counts as connected.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    //set seen Notification
    private class SetSeenProcessJSON extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... strings) {
            // Only the first URL argument is fetched; onPostExecute skips a null result.
            String urlString = strings[0];
            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }

        //{"type":"success","success":{"success":1}}
        @Override
        protected void onPostExecute(String stream) {
            // A reply only produces log output here, with no change to the list or the screen. A
            // missing type or success key throws JSONException, which is caught and printed.
            if (stream != null) {
                try {
                    JSONObject reader;
                    reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");
                    Log.i(TAG, "onPostExecute: "+jsontype);
                    if (jsontype.equals("success")){
                        JSONObject success = reader.getJSONObject("success");
                        int successbool = success.getInt("success");
                        if(successbool == 1){
                            Log.i(TAG, "onPostExecute: SetSeen successful");
                        }else{
                            Log.i(TAG, "onPostExecute: SetSeen Failed");
                        }
                    }else{
                        Log.d("NOTIF Error", "type NOT success");
                        Log.d("NOTIF Value", "type = " + jsontype);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }
    }

    //Set Notification accepted/denied
    private class SeatsAcceptedProcessJSON extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... strings) {
            // The request runs off the main thread; the JSON reply is read in onPostExecute, which
            // runs on the main thread.
            String urlString = strings[0];
            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }

        @Override
        protected void onPostExecute(String stream) {
            // A reply that arrives after the user left the screen has nowhere to show.
            if (stream != null && isAdded()) {
                try {
                    JSONObject reader;
                    reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");
                    Log.i(TAG, "onPostExecute: "+jsontype);
                    // The same Toast is shown for both accept and decline, because the reply type
                    // is checked only for "accept".
                    if (jsontype.equals("accept")){
                        Toast.makeText(getContext(),getString(R.string.notif_accept_reply_succes),Toast.LENGTH_SHORT).show();
                    }else{
                        // Any other reply type must carry errortext or a JSONException is thrown.
                        // Error texts other than the two matched below show no Toast.
                        String errMsg = reader.getString("errortext");
                        Log.i(TAG, "onPostExecute: "+errMsg);
                        if (errMsg.equals("Ride was deleted")){
                            Toast.makeText(getContext(),getString(R.string.notif_accept_reply_ride_deleted),Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "onPostExecute: Ride deleted");
                        }else if(errMsg.equals("Insufficient parameters")){
                            Toast.makeText(getContext(),getString(R.string.notif_accept_reply_fail),Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "onPostExecute: Ins.Params");
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }
    }

    //load notification feed
    private class NotifProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Returns the raw reply for the URL built in onCreateView; a null result skips parsing
            // but still stops the spinner.
            String urlString = strings[0];
            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }

        @Override
        protected void onPostExecute(String stream) {
            if(stream != null){
                try {
                    // The list is cleared before the response type is checked, so an error reply
                    // leaves it empty. A missing key or bad date part way through the loop leaves
                    // it partly filled. The adapter is told in every case (finally below).
                    if (itemList != null) {
                        itemList.clear();
                    }

                    JSONObject reader;
                    reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");
                    Log.i(TAG, "onPostExecute: "+jsontype);
                    if (jsontype.equals("feed")){
                        infoTvBase.setVisibility(View.GONE);
                        infoTv.setVisibility(View.GONE);
                        JSONArray feedArray = reader.getJSONArray("feed");
                        // Every entry must contain all fourteen keys read below; the first missing
                        // key ends the loop through the JSONException handler.
                        for (int i = 0; i<feedArray.length();i++){
                            FeedItem item = new FeedItem();
                            JSONObject feed = (JSONObject) feedArray.get(i);

                            //get necessary values from JSON
                            String dep_string = feed.getString("departure_string");
                            String arr_string = feed.getString("arrival_string");
                            int id = feed.getInt("id");
                            long  myFbuid = feed.getLong("user_id");
                            int actionType = feed.getInt("actionType");
                            String createDateOld = feed.getString("createDate");
                            long otherFbuid = feed.getLong("otheruserid");
                            int rideid =feed.getInt("rideid");
                            int seen = feed.getInt("seen");
                            int badge = feed.getInt("badge");
                            int dec_made = feed.getInt("decision_made");
                            String fname = feed.getString("firstname");
                            String lname = feed.getString("lastname");
                            int role = feed.getInt("role");

                            Log.i(TAG, "onPostExecute SEEN: "+seen);
                            // convert date to intelligible form
                            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                            // A createDate that does not match the pattern throws ParseException,
                            // which skips the remaining entries.
                            Date newDate = newFormat.parse(createDateOld);

                            SimpleDateFormat newFormat1 = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);
                            String createDateNew = newFormat1.format(newDate);

                            //set Elements in feeditem
                            item.setDeparture(dep_string);
                            item.setArrival(arr_string);
                            item.setNotifid(id);
                            item.setFbuid(myFbuid);
                            item.setActiontype(actionType);
                            item.setDatestring(createDateNew);
                            item.setOtherFbuid(otherFbuid);
                            item.setRideid(rideid);
                            item.setSeen(seen);
                            item.setBadge(badge);
                            item.setDecmade(dec_made);
                            item.setFirstname(fname);
                            item.setLastname(lname);
                            item.setRole(role);

                            //add item to list
                            itemList.add(item);

                        }

                        //pass iteminfo to list entry
                        adapter.notifyDataSetChanged();

                        //remove swipeRef
                        swipeRefreshLayout.setRefreshing(false);

                    }else{
                        // An error reply is expected to carry errortext; without it a
                        // JSONException leaves the cleared list empty.
                        String errMsg = reader.getString("errortext");
                        Log.i(TAG, "onPostExecute: "+errMsg);
                        if(errMsg.equals("No new notifications")){
                            // The info text starts hidden in onCreateView; a later feed hides it again.
                            infoTvBase.setVisibility(View.VISIBLE);
                            infoTv.setVisibility(View.VISIBLE);
                            Log.i(TAG, "onPostExecute: NoNewNotifs");
                            swipeRefreshLayout.setRefreshing(false);
                        }else if(errMsg.equals("Insufficient parameters")){
                            Log.i(TAG, "onPostExecute: Ins.Params");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    adapter.notifyDataSetChanged();
                }
            }
            // Whatever the reply, or none, the spinner stops.
            swipeRefreshLayout.setRefreshing(false);
        }
    }


}
