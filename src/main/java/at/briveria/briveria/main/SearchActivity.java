package at.briveria.briveria.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import at.briveria.briveria.R;
import at.briveria.briveria.adapter.GeocodeAddressIntentService;
import at.briveria.briveria.adapter.HTTPDataHandler;
import at.briveria.briveria.adapter.PrefUtil;
import at.briveria.briveria.adapter.SearchFeedAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextInputLayout enterLayout, exitLayout;
    private EditText enter, exit;
    private Button btnSearch;
    private CheckBox cbox;
    private Boolean isOebbChecked = false;
    private boolean enterSet = false, exitSet = false;

    private int inputfield = 1;   // whether address is fetched for departure (1) or arrival (2)
    private String enterString, exitString;
    private double enterLat, enterLng, exitLat, exitLng;
    private boolean readyToSearch = false;
    private int searchMode = 0; // modes: (0) both cities, (1) enter city, (2) exit city
    AddressResultReceiver mResultReceiver;
    private SearchFeedAdapter adapter;
    private ListView listView;
    private List<FeedItem> itemList;
    private FeedItem item;
    int fetchType = 1;
    private PrefUtil prefUtil;
    private Uri uri;
    private String fbuid, accesstoken;

    private String TAG = "SEARCHACTIVITY";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enterLayout = findViewById(R.id.search_input_layout_enter);
        exitLayout = findViewById(R.id.search_input_layout_exit);
        enter = findViewById(R.id.search_input_enter);
        exit = findViewById(R.id.search_input_exit);
        btnSearch = findViewById(R.id.btn_search);
        cbox = findViewById(R.id.checkbox_oebb);

        enter.addTextChangedListener(new MyTextWatcher(enter));
        exit.addTextChangedListener(new MyTextWatcher(exit));

        prefUtil = new PrefUtil(SearchActivity.this);
        fbuid = prefUtil.getFbUId();
        accesstoken = prefUtil.getToken();

        listView = findViewById(android.R.id.list);
        itemList = new ArrayList<FeedItem>();
        adapter = new SearchFeedAdapter(this, itemList);
        listView.setAdapter(adapter);

        // A null Handler makes onReceiveResult run on whichever thread sends the result instead of
        // the main thread. That is why the receiver wraps every field update and search in
        // runOnUiThread.
        mResultReceiver = new AddressResultReceiver(null);

        // search button click event
        btnSearch.setOnClickListener(new View.OnClickListener() {

            // A click with neither field set does nothing.
            @Override
            public void onClick(View v) {

                // if both fields are set -> direct search
                if(enterSet && exitSet) {
                    // The stored coordinates are used as they are; both fields were geocoded.
                    executeSearch();
                } else if(!enterSet && exitSet) {
                    // get address coordinates of enter and start search
                    inputfield = 1;
                    // searchMode makes the receiver start the search as soon as this field's
                    // coordinates arrive; the receiver then resets it.
                    searchMode = 1;
                    getAddressData(inputfield);
                } else if(enterSet && !exitSet) {
                    // get address coordinates of exit and start search
                    inputfield = 2;
                    searchMode = 2;
                    getAddressData(inputfield);
                }
            }
        });


        // get address coordinates of enter after losing focus
        enter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    // The receiver tells the fields apart by the result's keys, so the other field
                    // may lose focus before this result returns. enterSet is set there, once
                    // coordinates exist.
                    inputfield = 1;
                    getAddressData(inputfield);
                }
            }
        });

        // get address coordinates of exit after losing focus
        exit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    inputfield = 2;
                    getAddressData(inputfield);
                }
            }

        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedItem item = (FeedItem) adapter.getItem(position);
                int rideid = item.getRideid();
                openDetails(listView, view, position, id, rideid);
            }
        });


    }

    public void openDetails(ListView l, View v, int position, long id, int rideid) {
        // Offline, the tap is ignored without any feedback.
        if (isNetworkConnected()){
            FeedItem item = (FeedItem) adapter.getItem(position);
            Intent intent = new Intent(this, DetailsActivity.class);
            intent.putExtra("item", item);
            intent.putExtra("rideid", rideid);
            startActivity(intent);
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as connected.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    // check box click event
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        switch(view.getId()) {
            case R.id.checkbox_oebb:
                // Only the flag changes here. executeSearch picks its path from the flag the next
                // time it runs.
                if (checked) {
                    isOebbChecked = true;
                    Toast.makeText(this, "mit OEBB", Toast.LENGTH_SHORT).show();
                }
                else {
                    isOebbChecked = false;
                    Toast.makeText(this, "normal", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // build and open URL based on current search parameters
    public void executeSearch() {
        if(isOebbChecked) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("www.carpool-service.example")
                    .path("/lara/public/search/oebb")
                    .appendQueryParameter("fbuid", fbuid)
                    .appendQueryParameter("fbaccesstoken", accesstoken)
                    .appendQueryParameter("enter_lat", String.valueOf(enterLat))
                    .appendQueryParameter("enter_lng", String.valueOf(enterLng))
                    .appendQueryParameter("enter_string", String.valueOf(enterString))
                    .appendQueryParameter("exit_lat", String.valueOf(exitLat))
                    .appendQueryParameter("exit_lng", String.valueOf(exitLng))
                    .appendQueryParameter("exit_string", String.valueOf(exitString))
                    .appendQueryParameter("curr_date", getCurrDate())
                    .appendQueryParameter("curr_time", getCurrTime());
            Uri uri = builder.build();
            new SearchProcessJSON().execute(String.valueOf(uri));

            // feedback
            Toast.makeText(this, "Search ÖBB", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "executeSearch: " + uri.getPath());

        } else {
            Uri.Builder builder = new Uri.Builder();
            // Coordinates go out as Java double strings, e.g. 48.2 becomes "48.2".
            builder.scheme("https")
                    .authority("www.carpool-service.example")
                    .path("/lara/public/search")
                    .appendQueryParameter("fbuid", fbuid)
                    .appendQueryParameter("fbaccesstoken", accesstoken)
                    .appendQueryParameter("enter_lat", String.valueOf(enterLat))
                    .appendQueryParameter("enter_lng", String.valueOf(enterLng))
                    .appendQueryParameter("exit_lat", String.valueOf(exitLat))
                    .appendQueryParameter("exit_lng", String.valueOf(exitLng));
            Uri uri = builder.build();

            // The request runs on a background thread through the AsyncTask. execute must be
            // called from the UI thread, which holds here because the receiver posts its calls
            // through runOnUiThread.
            new SearchProcessJSON().execute(String.valueOf(uri));

            // feedback
            Toast.makeText(this, "Search NO ÖBB", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "executeSearch: " + uri.getPath());
        }

    }

    // get current date from calendar
    private String getCurrDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. There is no zero padding: the 5th of March
        // gives "5.3." followed by the year.
        String retDate = (calendar.get(Calendar.DAY_OF_MONTH)) + "." + (calendar.get(Calendar.MONTH)+1) + "." + calendar.get(Calendar.YEAR);
        Log.i("SEARCH", "getCurrDate: (Calendar)" + retDate);
        return retDate;
    }

    // get current time from calendar
    private String getCurrTime() {
        Calendar calendar = Calendar.getInstance();
        String minS;

        int min = calendar.get(Calendar.MINUTE);
        // Only the minutes are padded; hour and second are not. So 9:05:07 becomes "9:05:7".
        if(min < 10) {
            minS = String.valueOf(min);
            minS = "0" + minS;
        } else {
            minS = String.valueOf(min);
        }

        String retTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + minS + ":" + calendar.get(Calendar.SECOND);
        Log.i(TAG, "getCurrTime: " + retTime);

        return retTime;
    }

    // validate enter textfield
    private boolean validateEnter() {
        boolean valid = false;

        // Whitespace-only input counts as empty here, while getAddressData rejects only a
        // zero-length field.
        if(enter.getText().toString().trim().isEmpty()) {
            enterLayout.setError("Bitte geben Sie eine Adresse (oder Bahnhof) an");
            // Clearing the field from code also ends up here, which the receiver does for
            // "noaddress". Taking focus then can make the other field lose focus and start its
            // geocoding.
            enter.requestFocus();
        } else {
            enterLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    // validate exit textfield
    private boolean validateExit() {
        boolean valid = false;

        if(exit.getText().toString().trim().isEmpty()) {
            exitLayout.setError("Bitte geben Sie eine Adresse (oder Bahnhof) an");
            // Same as validateEnter: taking focus here can make the departure field lose focus and
            // start its geocoding.
            exit.requestFocus();
        } else {
            exitLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings_search) {
            Toast.makeText(this, getString(R.string.action_settings_search), Toast.LENGTH_SHORT).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *  Start the geocoding service for the departure (1) or arrival (2) input field.
     */
    public void getAddressData(int inputf) {

        // Departure and arrival text go under separate keys, and the receiver reads the matching
        // DEP or AR result keys.
        Intent intent = new Intent(this, GeocodeAddressIntentService.class);
        intent.putExtra("mode", 2);
        /*
         * An object of the ResultReceiver class is passed to the intent.
         * The intent service uses this object to send the result back to the
         * activity.
         */
        intent.putExtra("com.sample.foo.simplelocationapp.RECEIVER", mResultReceiver);
        intent.putExtra("com.sample.foo.simplelocationapp.FETCH_TYPE_EXTRA", fetchType);
        // For user input we pass the value of the input field to the Intent Service as an
        // extra to the Intent
        if (fetchType == 1) {
            // if departure input
            if(inputf == 1) {
                // An empty field starts no service, so no result arrives. A search waiting on
                // searchMode then does not run.
                if (enter.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.fetch_address), Toast.LENGTH_LONG).show();
                    return;
                }
                intent.putExtra(
                        "com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_DEP",
                        enter.getText().toString());
                Log.d("OfferActivity", "Dep input: " + enter.getText());
            }
            // if arrival input
            if(inputf == 2) {
                if (exit.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.fetch_address), Toast.LENGTH_LONG).show();
                    return;
                }
                intent.putExtra(
                        "com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_AR",
                        exit.getText().toString());
                Log.d("OfferActivity", "Ar input: " + exit.getText());
            }
        }

        Log.e("DetailsActivity", "GetAddressData: Starting Service");

        startService(intent);
    }

    // class fetching JSON object for filtered search
    private class SearchProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Only the first URL is used.
            String urlString = strings[0];
            HTTPDataHandler hh = new HTTPDataHandler();
            return hh.GetHTTPData(urlString);
        }

        @Override
        protected void onPostExecute(String stream) {
            // A null stream leaves the current list and view unchanged.
            if (stream != null) {
                try {
                    // The list is cleared before parsing. If any entry throws, the loop stops; the
                    // adapter is told of the cleared or partly filled list in every case (finally
                    // below).
                    if (itemList != null) {
                        itemList.clear();
                    }
                    JSONObject reader = new JSONObject(stream);
                    String jsontype = reader.getString("type");
                    if (jsontype.equals("feed")) {
                        JSONArray feedArray = reader.getJSONArray("feed");

                        for (int i = 0; i < feedArray.length(); i++) {
                            FeedItem item = new FeedItem();
                            JSONObject feed = (JSONObject) feedArray.get(i);
                            int rideid = feed.getInt("rideid");
                            int availableseats = feed.getInt("availableseats");
                            String takeoff = feed.getString("takeoff");
                            long departure_lat = feed.getLong("departure_lat");
                            long departure_lng = feed.getLong("departure_lng");
                            String departure_place = feed.getString("departure_string");
                            long arrival_lat = feed.getLong("arrival_lat");
                            long arrival_lng = feed.getLong("arrival_lng");
                            String arrival_place = feed.getString("arrival_string");
                            long user_id = feed.getLong("user_id");
                            String firstname = feed.getString("firstname");
                            String lastname = feed.getString("lastname");
                            int role = feed.getInt("role");

                            //reformatting the date
                            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.GERMAN);
                            // HH is the 0–23 hour, so a midnight takeoff shows as 00. A malformed
                            // takeoff throws ParseException and ends the loop like a JSON error.
                            // Example: "yyyy-MM-dd 14:30:00" is shown as "dd.MM.yyyy, 14:30", with
                            // the seconds dropped.
                            Date newDate = newFormat.parse(takeoff);
                            newFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMAN);

                            String newDateStr = newFormat.format(newDate);


                            item.setFirstname(firstname);
                            item.setLastname(lastname);
                            item.setDatestring(newDateStr);
                            item.setRideid(rideid);

                            itemList.add(item);

                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Any other type is only logged, and the list stays cleared.
                        Log.d("PROFILE PROCESSJ Error", "type NOT feed");
                        Log.d("PROFILE PROCESSJ Value", "type = "+jsontype);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver for data sent from GeocodeAddressIntentService.
     */
    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {
        /**
         * Create a new ResultReceiver to receive results. The Handler must already be
         * attached to a Looper, or null for the main thread.
         */
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * This method is called when the GeocodeAddressIntentService returns an address (or an error code)
         * @param resultCode Returned by GeocodeAddressIntentService: 0 on success, otherwise an error code
         * @param resultData Bundle holding the address and its display string
         */
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {

            // Non-zero result codes are ignored. The field text and stored coordinates stay as
            // they were.
            if (resultCode == 0) {

                // if departure input: only its result carries the departure keys
                if(resultData.containsKey("com.sample.foo.simplelocationapp.RESULT_ADDRESS_DEP")) {
                    // Get the address
                    final Address addressdep = resultData.getParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_DEP");

                    // Display the address in the input field
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // Put the locality into the address field
                            enterString = resultData.getString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_DEP");
                            // Coordinates are stored before the "noaddress" check, so they are
                            // replaced even when the field text is then cleared.
                            enterLat = addressdep.getLatitude();
                            enterLng = addressdep.getLongitude();

                            if (enterString.equals("noaddress")) {
                                Toast.makeText(SearchActivity.this, getString(R.string.enter_address), Toast.LENGTH_LONG).show();
                                enter.setText("");
                            } else {
                                enter.setText(enterString);
                                enterSet = true;
                            }

                            // The search starts only after this field's coordinates above are
                            // stored, so it sends the new values rather than the old ones.
                            if(searchMode == 1) {
                                searchMode = 0;
                                executeSearch();
                            }

                        }
                    });

                // if arrival input
                } else if(resultData.containsKey("com.sample.foo.simplelocationapp.RESULT_ADDRESS_AR")) {
                    // Get the address and set on UI
                    final Address addressar = resultData.getParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_AR");

                    // Display the address in the input field
                    runOnUiThread(new Runnable() {

                        public void run() {

                            // Put the locality into the address field
                            exitString = resultData.getString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_AR");
                            exitLat = addressar.getLatitude();
                            exitLng = addressar.getLongitude();

                            if (exitString.equals("noaddress")) {
                                Toast.makeText(SearchActivity.this, getString(R.string.enter_address), Toast.LENGTH_LONG).show();
                                exit.setText("");
                            } else {
                                exit.setText(exitString);
                                exitSet = true;
                            }

                            // As above, the coordinates are stored before the search reads them.
                            if(searchMode == 2) {
                                searchMode = 0;
                                executeSearch();
                            }

                        }
                    });
                }


            } // end of SUCCESS
        } // end of onReceiveResult
    }

    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {
            // The validators' boolean results are discarded. Validation only shows or clears the
            // error and never blocks a search.
            switch (view.getId()) {
                case R.id.search_input_enter:
                    validateEnter();
                    break;
                case R.id.search_input_exit:
                    validateExit();
                    break;
            }
        }
    }

}
