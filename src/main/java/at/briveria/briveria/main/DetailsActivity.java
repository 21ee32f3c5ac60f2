package at.briveria.briveria.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.briveria.briveria.R;
import at.briveria.briveria.adapter.DetailsFeedAdapter;
import at.briveria.briveria.adapter.HTTPDataHandler;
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
 * Details of one ride: departure, arrival, takeoff, free seats and info, the accepted passengers,
 * and a button that asks the driver for one seat. The driver (role 1) gets no button.
 */
public class DetailsActivity extends AppCompatActivity {

    private final String TAG = "DetailsActivity";
    private TextView rdep, rarr, rtoff, rseats, rinfo;
    private List<FeedItem> itemList;
    private DetailsFeedAdapter adapter;
    private String fbuid, accesstoken;
    private int rideid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        PrefUtil prefUtil = new PrefUtil(this);
        fbuid = prefUtil.getFbUId();
        accesstoken = prefUtil.getToken();

        // left column: bold labels, as in the ride dialogs
        int[] leftIds = {R.id.details_left_dep, R.id.details_left_arr, R.id.details_left_takeoff,
                R.id.details_left_seats, R.id.details_left_info};
        int[] hints = {R.string.details_hint_dep, R.string.details_hint_arr, R.string.details_hint_takeoff,
                R.string.details_hint_seats, R.string.details_hint_info};
        for (int i = 0; i < leftIds.length; i++) {
            TextView left = findViewById(leftIds[i]);
            left.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            left.setText(getString(hints[i]));
        }

        rdep = findViewById(R.id.details_right_dep);
        rarr = findViewById(R.id.details_right_arr);
        rtoff = findViewById(R.id.details_right_takeoff);
        rseats = findViewById(R.id.details_right_seats);
        rinfo = findViewById(R.id.details_right_info);

        // what the calling list already knows is shown until the ride's info has loaded
        Intent intent = getIntent();
        FeedItem item = (FeedItem) intent.getSerializableExtra("item");
        rideid = intent.getIntExtra("rideid", 0);
        rdep.setText(item.getDeparture());
        rarr.setText(item.getArrival());
        rtoff.setText(item.getDatestring());
        rseats.setText(String.valueOf(intent.getIntExtra("seats", item.getSeats())));

        itemList = new ArrayList<FeedItem>();
        adapter = new DetailsFeedAdapter(this, itemList);
        ((ListView) findViewById(R.id.details_list)).setAdapter(adapter);

        Button btn = findViewById(R.id.details_btn_book);
        if (intent.getIntExtra("role", 0) == 1) {
            btn.setVisibility(View.GONE);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BookProcessJSON().execute(String.valueOf(buildUri("/lara/public/book")
                        .appendQueryParameter("seats", "1").build()));
            }
        });

        new DetailsProcessJSON().execute(String.valueOf(buildUri("/lara/public/details/info").build()));
    }

    private Uri.Builder buildUri(String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.carpool.example")
                .path(path)
                .appendQueryParameter("fbuid", fbuid)
                .appendQueryParameter("fbaccesstoken", accesstoken)
                .appendQueryParameter("rideid", String.valueOf(rideid));
        return builder;
    }

    private class DetailsProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return new HTTPDataHandler().GetHTTPData(strings[0]);
        }

        @Override
        protected void onPostExecute(String stream) {
            if (stream != null) {
                try {
                    JSONObject reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");
                    if (jsontype.equals("info")) {
                        JSONObject info = reader.getJSONObject("info");
                        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                        Date newDate = newFormat.parse(info.getString("takeoff"));
                        newFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);

                        rdep.setText(info.getString("departure_string"));
                        rarr.setText(info.getString("arrival_string"));
                        rtoff.setText(newFormat.format(newDate));
                        rseats.setText(String.valueOf(info.getInt("availableseats")));
                        rinfo.setText(info.getString("info"));

                        // the accepted passengers
                        itemList.clear();
                        JSONArray feedArray = reader.getJSONArray("feed");
                        for (int i = 0; i < feedArray.length(); i++) {
                            JSONObject feed = feedArray.getJSONObject(i);
                            FeedItem item = new FeedItem();
                            item.setFirstname(feed.getString("firstname"));
                            item.setLastname(feed.getString("lastname"));
                            item.setFbuid(feed.getLong("user_id"));
                            item.setSeats(feed.getInt("seats"));
                            item.setDeparture(feed.getString("departure_string"));
                            item.setArrival(feed.getString("arrival_string"));
                            itemList.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Log.i(TAG, "onPostExecute: " + reader.getString("errortext"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class BookProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return new HTTPDataHandler().GetHTTPData(strings[0]);
        }

        @Override
        protected void onPostExecute(String stream) {
            if (stream != null) {
                try {
                    JSONObject reader = new JSONObject(stream);
                    if (reader.getString("type").equals("book") && reader.getInt("success") == 1) {
                        Toast.makeText(DetailsActivity.this, getString(R.string.book_success), Toast.LENGTH_SHORT).show();
                    } else if (reader.optString("errortext").equals("Ride was deleted")) {
                        Toast.makeText(DetailsActivity.this, getString(R.string.notif_accept_reply_ride_deleted), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DetailsActivity.this, getString(R.string.book_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
