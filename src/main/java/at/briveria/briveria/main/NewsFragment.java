/*
 * Shows a swipe-to-refresh list of ride feed entries loaded from the server, and counts taps so
 * that interstitial ads appear between navigation steps. onCreateView builds the feed URL from the
 * stored user id and token, starts a ProcessJSON task and binds itemList to a FeedListAdapter. The
 * task fetches the body in the background, then refills that same list on the main thread and
 * notifies the adapter. onRefresh reruns the task with the same static URL. A tap on an entry
 * passes the details ad counter and then openListItem, which starts DetailsActivity; the floating
 * button passes the offer ad counter and then opens OfferActivity.
 */
package at.briveria.briveria.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.briveria.briveria.R;
import at.briveria.briveria.adapter.FeedListAdapter;
import at.briveria.briveria.adapter.HTTPDataHandler;
import at.briveria.briveria.adapter.PrefUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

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
 * Implementing OnRefreshListener lets the swipe layout call onRefresh directly once onCreateView
 * registers this fragment.
 */
public class NewsFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "NewsFragment";
    private FeedListAdapter adapter;
    private ListView listView;
    /**
     * The adapter is built on this exact list instance, and ProcessJSON clears and refills it in
     * place; assigning a new list later would leave the adapter showing the old one.
     */
    private List<FeedItem> itemList;
    private FeedItem item;
    private Context con;
    private String fuid;
    static String acctoken;
    private int role;

    private SwipeRefreshLayout swipeRefreshLayout;
    private int running = 0;
    private List<Integer> seatsArray = new ArrayList<Integer>();
    /**
     * Parallel to the feed, indexed by entry position; openListItem reads ride ids from here by
     * the tapped position.
     */
    private List<Integer> rideidArray = new ArrayList<Integer>();

    private TextView rdep,rarr,rtoff,rseats,rinfo;
    private PrefUtil prefUtil;

    FragmentManager manager;
    LinearLayout linlaHeaderProgress;

    /**
     * Static, so all instances share it; onRefresh reuses the value built in the latest
     * onCreateView.
     */
    private static String urlString;
    private CoordinatorLayout coordinatorLayout;
    FloatingActionButton fab;
    InterstitialAd mOfferInterstitialAd;
    InterstitialAd mDetailsInterstitialAd;
    /**
     * clickMax is set to 5 in onCreateView; the two counters below are tracked separately, one for
     * the offer button and one for list taps.
     */
    int clickMax;
    int countOfferClicks;
    int countDetailsClicks;
    private TextView infoTv;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        prefUtil = new PrefUtil(getActivity());
        Integer.parseInt(prefUtil.getHeight());
        coordinatorLayout = v.findViewById(R.id.news_base);
        infoTv = v.findViewById(R.id.news_info_tv);

        AdView mAdView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner ad is requested once each time the view is created.
        mAdView.loadAd(adRequest);

        // START ADMOB BLOCK FÜR INTERSTITIAL
        countOfferClicks = 0;
        countDetailsClicks = 0;
        clickMax = 5;

        mOfferInterstitialAd = new InterstitialAd(getContext());
        mOfferInterstitialAd.setAdUnitId(getString(R.string.interstitial_offer_ad_unit_id));
        // Set once; when the ad closes it first loads the next ad and then opens OfferActivity, so
        // the press that triggered the ad still reaches the offer screen.
        mOfferInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewOfferInterstitial();
                openOfferRide();
            }
        });
        // Loading starts now so that isLoaded can already be true by the time the count reaches
        // clickMax.
        requestNewOfferInterstitial();

        mDetailsInterstitialAd = new InterstitialAd(getContext());
        mDetailsInterstitialAd.setAdUnitId(getString(R.string.interstitial_details_ad_unit_id));
        // No listener is set here; onListItemClick sets one on every tap.
        requestNewDetailsInterstitial();
        //END ADMOB BLOCK

        fuid = prefUtil.getFbUId();
        acctoken = prefUtil.getToken();
        // page=0 is fixed, so both the first load and every refresh fetch the first page.
        urlString = "https://www.carpool.example/lara/public/news?fbuid=" + fuid + "&fbaccesstoken=" + acctoken + "&page=0";
        Log.i(TAG, "NEWSFEED ooohhhohohohh: fbuid=" + fuid);

        prefUtil.saveUrl(urlString);

        itemList = new ArrayList<FeedItem>();
        // The task starts before the adapter exists, but onPostExecute runs later on the main
        // thread, after onCreateView has returned, so adapter, listView and swipeRefreshLayout are
        // assigned by then.
        new ProcessJSON().execute(urlString);

        adapter = new FeedListAdapter(getActivity(), itemList);
        swipeRefreshLayout = v.findViewById(R.id.news_base_swipe);
        listView = v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        //Button
        con = v.getContext();
        fab = v.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            countOfferClicks = countOfferClicks + 1;

            // The ad is tried once the count reaches clickMax. The count returns to 0 only when
            // the ad is actually shown, so until then every press tries again.
            if (countOfferClicks>=clickMax) {
                if (mOfferInterstitialAd.isLoaded()){
                    countOfferClicks = 0;
                    mOfferInterstitialAd.show();
                } else {
                    openOfferRide();
                }
            } else {
                openOfferRide();
            }
            }
        });

        //REHRESHLAYOUT
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting delays setRefreshing(true) until the layout is attached; the spinner covers the
        // first load and is stopped in onPostExecute.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                }
        );
        return v;
    }

    @Override
    public void onRefresh() {
        // The result replaces the list's contents rather than appending to them.
        new ProcessJSON().execute(urlString);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // interstitialadmob: jeden clickMax-ten Klick eine Anzeige zeigen
        mDetailsInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewDetailsInterstitial();
                openListItem(l,v,position,id);
            }
        });

        // With clickMax 5, taps 1 to 4 open the item at once. Tap 5 shows the ad and resets the
        // count if the ad is loaded; if not, the item opens, the count stays at 5 and tap 6 tries
        // again.
        countDetailsClicks = countDetailsClicks + 1;

        if (countDetailsClicks>=clickMax) {
            if (mDetailsInterstitialAd.isLoaded()) {
                countDetailsClicks = 0;
                mDetailsInterstitialAd.show();
            } else {
                openListItem(l,v,position,id);
            }
        } else {
            openListItem(l,v,position,id);
        }
    }

    public void openListItem(ListView l, View v, int position, long id) {
        // When offline, an indefinite snackbar offers a retry that calls this method again with
        // the same arguments, so connectivity is checked afresh on each retry.
        if (isNetworkConnected()) {
            // The ride id comes from rideidArray rather than from the item, which carries no ride
            // id. The role is the tapped ride's.
            FeedItem item = (FeedItem) adapter.getItem(position);
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("item", item);
            // This works because position matches the feed index that ProcessJSON used when
            // filling rideidArray.
            intent.putExtra("rideid", rideidArray.get(position));
            intent.putExtra("role", item.getRole());
            startActivity(intent);
        } else {
            Snackbar s1 = Snackbar
                    .make(coordinatorLayout, R.string.no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.sb_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openListItem(l,v,position,id);
                        }
                    });
            s1.show();
        }
    }

    private void openOfferRide() {
        Intent intent = new Intent(getActivity(), OfferActivity.class);
        startActivity(intent);
    }

    // METHODEN FÜR INTERSTITIALADMOB
    private void requestNewOfferInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mOfferInterstitialAd.loadAd(adRequest);
    }

    private void requestNewDetailsInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mDetailsInterstitialAd.loadAd(adRequest);
    }

    /**
     * Diese Methode prüft, ob eine Internetverbindung besteht
     *
     * @return Returns true wenn es sich online ist und umgekehrt
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network; a connection that is still
        // being set up counts as online.
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Builds a dialog from the activity_details layout: the left column gets bold hint labels and,
     * of the right column, only seats is filled in. The button just dismisses the dialog.
     */
    private void displayRideDetailDialog(FeedItem item, int singleRideId, int seats) {
        Dialog dialog = new Dialog(getContext());

        prefUtil = new PrefUtil(getActivity());
        fuid = prefUtil.getFbUId();
        acctoken = prefUtil.getToken();

        final String s = "https://www.carpool.example/lara/public/details/info?fbuid=" + fuid + "&fbaccesstoken=" + acctoken + "&rideid=" + singleRideId;

        dialog.setContentView(R.layout.activity_details);

        TextView ldep = dialog.findViewById(R.id.details_left_dep);
        ldep.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView larr = dialog.findViewById(R.id.details_left_arr);
        larr.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView ltoff = dialog.findViewById(R.id.details_left_takeoff);
        ltoff.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView lseats = dialog.findViewById(R.id.details_left_seats);
        lseats.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        TextView linfo = dialog.findViewById(R.id.details_left_info);
        linfo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        rdep = dialog.findViewById(R.id.details_right_dep);
        rarr = dialog.findViewById(R.id.details_right_arr);
        rtoff = dialog.findViewById(R.id.details_right_takeoff);
        rseats = dialog.findViewById(R.id.details_right_seats);
        rinfo = dialog.findViewById(R.id.details_right_info);
        Button btn = dialog.findViewById(R.id.details_btn_book);

        ldep.setText(getString(R.string.details_hint_dep));
        larr.setText(getString(R.string.details_hint_arr));
        ltoff.setText(getString(R.string.details_hint_takeoff));
        lseats.setText(getString(R.string.details_hint_seats));
        linfo.setText(getString(R.string.details_hint_info));


        // String.valueOf is needed because setText(int) would treat the number as a string
        // resource id.
        rseats.setText(String.valueOf(seats));

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The inner class can use the local dialog because it is never reassigned.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class ProcessJSON extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread, so the network call does not block the UI; the raw body goes
         * to onPostExecute unchanged.
         */
        protected String doInBackground(String... strings) {
            String urlString = strings[0]; // URL to call
            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }

        protected void onPostExecute(final String stream) {
            Log.d("NEWSFEEDUPDATE: ", "YES: THE NEWSFEED IS LOADING 1");
            // On null the list keeps its old entries.
            if (stream != null) {
                try {
                    Log.d("NEWSFEEDUPDATE: ", "YES: THE NEWSFEED IS LOADING 1");
                    if (itemList!=null) {
                        // The list is cleared before parsing, so a response that fails to parse
                        // leaves it empty or only partly refilled.
                        itemList.clear();
                    }
                    JSONObject reader = new JSONObject(stream);

                    // getString throws JSONException when "type" is absent; that is caught below,
                    // and the list stays cleared.
                    String jsontype = reader.getString("type");
                    // Check if feed exist and show errormessage if not
                    if (jsontype.equals("feed")) {
                        infoTv.setVisibility(View.GONE);
                        // Get the list of json object
                        JSONArray feedArray = reader.getJSONArray("feed");
                        // Looping throw the array
                        for (int i = 0; i < feedArray.length(); i++) {
                            FeedItem item = new FeedItem();
                            // Make json object that represents each item in the array
                            JSONObject feed = (JSONObject) feedArray.get(i);
                            // Get every value that we want store
                            String first = feed.getString("firstname");
                            String last = feed.getString("lastname");
                            long uid = feed.getLong("user_id");
                            int seatsInt = feed.getInt("availableseats");
                            String ariv = feed.getString("arrival_string");
                            String dep = feed.getString("departure_string");
                            String takeo = feed.getString("takeoff");
                            // add(i, …) inserts rather than replaces, so after each load the first
                            // n entries are this load's ids in feed order, with older ones shifted
                            // behind them. For example, a load of [7, 9] followed by a load of [3]
                            // gives [3, 7, 9], and position 0 maps to 3.
                            rideidArray.add(i, feed.getInt("rideid")); // Insert into the array - rideid
                            seatsArray.add(i, seatsInt);

                            // Each item keeps its own ride's role for DetailsActivity.
                            role = feed.getInt("role");

                            // kk means hours 1–24, so a takeoff of "24:00:00" parses; midnight is
                            // printed as 00:00. For example, "yyyy-MM-dd 14:30:45" becomes
                            // "dd.MM.yyyy, 14:30", with the seconds dropped.
                            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                            // A takeoff in another format throws ParseException, which ends the
                            // loop; entries added before it stay in the list.
                            Date newDate = newFormat.parse(takeo);
                            newFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);
                            String newDateStr = newFormat.format(newDate);

                            // Set in item objects
                            item.setFbuid(uid);
                            item.setFirstname(first);
                            item.setLastname(last);
                            item.setSeats(seatsInt);
                            item.setArrival(ariv);
                            item.setDeparture(dep);
                            item.setDatestring(newDateStr);
                            item.setRole(role);
                            // Add item to array
                            itemList.add(item);
                        }
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d("NEWSFEEDUPDATE: ", "YES: THE NEWSFEED IS LOADING 2");
                    } else {
                        Log.d("NEWSFEEDUPDATE: ", "NO: THE NEWSFEED IS NOT LOADING");
                        // A body with neither "feed" type nor "errortext" throws JSONException
                        // here.
                        String errMsg = reader.getString("errortext");
                        Log.i(TAG, "onPostExecute: " + errMsg);
                        // Compared literally with the server's errortext. Any other text leaves
                        // the info text hidden.
                        if(errMsg.equals("No rides available")){
                            infoTv.setVisibility(View.VISIBLE);
                            Log.i(TAG, "onPostExecute: NoNewRides");
                            swipeRefreshLayout.setRefreshing(false);
                        } else if (errMsg.equals("Insufficient parameters")){
                            Log.i(TAG, "onPostExecute: Ins.Params");
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } catch (final JSONException e) {
                    // Parsing stops at the first bad entry, and any items added before it remain
                    // visible.
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    // The list was cleared and maybe partly refilled, so the adapter is told in
                    // every case.
                    adapter.notifyDataSetChanged();
                }
            }
            // This also runs when stream is null and for unrecognised error texts, so the spinner
            // stops after every load attempt.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
