/*
 * Lets a signed-in user offer a ride by entering departure and arrival places, a date, a time, a
 * seat count and optional info, which are sent as query parameters of a create request. When a
 * place field loses focus, getAddressData starts a geocoding service. AddressResultReceiver gets
 * the result, stores the matched address text and coordinates in fields, and writes the text back
 * into the field. The static picker fragments fill toDate, toTime and the isDateSet and isTimeSet
 * flags. The offer button checks these before offerRideOnline builds the request, which
 * OfferProcessJSON runs off the main thread before reading the JSON reply.
 */
package at.briveria.briveria.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import at.briveria.briveria.R;
import at.briveria.briveria.adapter.GeocodeAddressIntentService;
import at.briveria.briveria.adapter.HTTPDataHandler;
import at.briveria.briveria.adapter.PrefUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the number picker listener so the seat picker reports each new value to
 * onValueChange.
 */
public class OfferActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {

    private String TAG = "OFFER ACTIVITY";

    private TextInputLayout inputLayoutDep, inputLayoutAr, inputLayoutDate, inputLayoutTime;
    private EditText inputDep, inputAr,inputInfo;
    /**
     * Static so the static picker fragments can write the chosen date and time into them; onCreate
     * assigns them, so they hold the views of the most recently created activity.
     */
    private static EditText inputDate,inputTime;
    private Button btnOffer;
    private LinearLayout linearLayout;

    LinearLayout linearProgress;

    /**
     * departure_string and arrival_string hold the address text from the last geocoding result of
     * each field. The offer button compares them with the current field text to tell whether a
     * field was geocoded since its last edit.
     */
    private String infoinput,departure_string,arrival_string;
    /**
     * toDate is year-month-day without zero padding, while toTime always has a two-digit hour and
     * minute plus ":00"; offerRideOnline joins the two into the takeoff parameter.
     */
    private static String toDate, toTime;

    private Toolbar toolbar;

    private PrefUtil prefUtil;
    AddressResultReceiver mResultReceiver;
    private String fbuid, accesstoken;
    private int seatsOffered;
    /**
     * Sent to the service as the fetch type; getAddressData adds the place text only when it is 1,
     * and nothing in this class changes it.
     */
    int fetchType = 1;
    /**
     * 1 is departure and 2 is arrival: the field that most recently lost focus. The receiver tells
     * the fields apart by the result's keys instead.
     */
    int inputfield = 0;
    /**
     * Set to 1 by the picker callbacks and reset to 0 in onCreate; the offer button requires both
     * to be 1.
     */
    public static int isTimeSet = 0;
    public static int isDateSet = 0;

    /**
     * Coordinates from the last geocoding result of each field; they stay 0.0 until the receiver
     * stores a result.
     */
    private double departure_Lat, departure_Lng, arrival_Lat, arrival_Lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        // the date and time have to be picked again for every new offer
        isTimeSet= 0;
        isDateSet = 0;

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.offer_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linearLayout = findViewById(R.id.offer_base);

        inputLayoutDep = findViewById(R.id.input_layout_dep);
        inputLayoutAr = findViewById(R.id.input_layout_ar);
        inputLayoutDate = findViewById(R.id.input_layout_date);
        inputLayoutTime = findViewById(R.id.input_layout_time);

        inputDep = findViewById(R.id.input_dep);
        inputAr = findViewById(R.id.input_ar);
        inputInfo = findViewById(R.id.input_info);
        inputDate = findViewById(R.id.input_date);
        inputTime = findViewById(R.id.input_time);

        inputDep.addTextChangedListener(new MyTextWatcher(inputDep));
        inputAr.addTextChangedListener(new MyTextWatcher(inputAr));
        inputInfo.addTextChangedListener(new MyTextWatcher(inputInfo));
        inputDate.addTextChangedListener(new MyTextWatcher(inputDate));
        inputTime.addTextChangedListener(new MyTextWatcher(inputTime));

        // The stored user id and access token read here are sent with every create request.
        prefUtil = new PrefUtil(this);
        fbuid = prefUtil.getFbUId();
        accesstoken = prefUtil.getToken();

        // With a null handler, onReceiveResult runs on whatever thread sends the result, which is
        // why the receiver wraps its UI work in runOnUiThread.
        mResultReceiver = new AddressResultReceiver(null);
        // Matches the picker's minimum of 1, so a picker the user never touches offers one seat.
        seatsOffered = 1;

        // Losing focus on a place field is the usual trigger for geocoding; the offer button only
        // geocodes a field whose text still differs from the stored result.
        inputDep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "onFocusChange: DEP");
                    inputfield = 1;
                    getAddressData(inputfield);
                }
            }
        });

        inputAr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.i(TAG, "onFocusChange: AR");
                    inputfield = 2;
                    getAddressData(inputfield);
                }
            }
        });

        NumberPicker np = findViewById(R.id.offer_number_picker);
        // Seats range from 1 to 10; without wrapping, scrolling stops at either end instead of
        // jumping from 10 back to 1.
        np.setMaxValue(10);
        np.setMinValue(1);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        // Tapping the date field opens a dialog fragment whose callback fills the static field,
        // toDate and the flag.
        inputDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dateFragment = new DatePickerFragment();
                dateFragment.show(getSupportFragmentManager(), "datePicker");

            }
        });

        inputTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment timeFragment = new TimePickerFragment();
                timeFragment.show(getSupportFragmentManager(), "timePicker");
            }
        });

        btnOffer = findViewById(R.id.btn_book);
        btnOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && short-circuits: when departure is blank, validateAr is not called, so
                // only the departure error shows and takes focus.
                if(validateDep() && validateAr()) {
                    // Date and time are checked through the flags, not through the text of their
                    // fields.
                    if(isDateSet ==1 && isTimeSet ==1){
                        // A place whose text was not geocoded yet, e.g. in the field that still
                        // has focus, is geocoded now; the offer goes out on a later tap.
                        if (!inputDep.getText().toString().equals(departure_string)) {
                            inputfield = 1;
                            getAddressData(inputfield);
                            return;
                        }
                        if (!inputAr.getText().toString().equals(arrival_string)) {
                            inputfield = 2;
                            getAddressData(inputfield);
                            return;
                        }
                        // Empty info becomes "-", so the request always carries a non-empty info
                        // parameter.
                        infoinput = inputInfo.getText().toString();
                        if (infoinput.length() == 0) {
                            infoinput = "-";
                        }
                        offerRideOnline();
                    }else{
                        // Only one toast shows; when both are missing, the date message is the one
                        // shown.
                        if(isDateSet ==0) {
                            Toast.makeText(OfferActivity.this, getString(R.string.set_date), Toast.LENGTH_SHORT).show();
                        }
                        else if(isTimeSet ==0) {
                            Toast.makeText(OfferActivity.this, getString(R.string.set_time), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
        });
    }



    /**
     * Sends the offer only when a network is available. Otherwise it shows an indefinite snackbar
     * whose RETRY action calls this method again, repeating the network check.
     */
    public void offerRideOnline() {
        if (isNetworkConnected()) {
            // For example, picking day 7 of the third month and 9:05 gives YYYY-3-7 09:05:00.
            String datetime = toDate + " " + toTime;
            Uri.Builder builder = new Uri.Builder();
            // Uri.Builder percent-encodes each query value, so spaces in place names and in the
            // date-time are escaped.
            builder.scheme("https")
                    .authority("www.carpool.example")
                    .path("/lara/public/ride/create")
                    .appendQueryParameter("fbuid", fbuid)
                    .appendQueryParameter("fbaccesstoken", accesstoken)
                    .appendQueryParameter("seats", String.valueOf(seatsOffered))
                    .appendQueryParameter("departure_lat", String.valueOf(departure_Lat))
                    .appendQueryParameter("departure_lng", String.valueOf(departure_Lng))
                    .appendQueryParameter("departure_string", departure_string)
                    .appendQueryParameter("arrival_lat", String.valueOf(arrival_Lat))
                    .appendQueryParameter("arrival_string", arrival_string)
                    .appendQueryParameter("arrival_lng", String.valueOf(arrival_Lng))
                    .appendQueryParameter("info", infoinput)
                    .appendQueryParameter("takeoff", datetime);
            Uri uri = builder.build();

            // the query holds the access token, so only the path is logged
            Log.d(TAG, "URI: " + uri.getPath());
            // Stops a second tap from sending a duplicate create request while one is in flight;
            // onPostExecute enables the button again.
            btnOffer.setEnabled(false);
            new OfferProcessJSON().execute(String.valueOf(uri));

        } else {
            Snackbar snackbar = Snackbar
                    .make(linearLayout, R.string.no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            offerRideOnline();
                        }
                    });
            snackbar.show();
        }
    }

    /**
     * Treats a network that is still connecting as connected, and returns false when there is no
     * active network.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The picker is the only place seatsOffered changes after onCreate sets it to 1.
        seatsOffered = newVal;
    }


    /**
     * Does the HTTP call in doInBackground, off the main thread, and handles the reply in
     * onPostExecute, back on the main thread.
     */
    private class OfferProcessJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String urlString = strings[0];
            Log.d("Offerride URL: ", Uri.parse(urlString).getPath());

            HTTPDataHandler hh = new HTTPDataHandler();
            // Whatever GetHTTPData returns goes unchanged to onPostExecute; for null,
            // onPostExecute only enables the button.
            return hh.GetHTTPData(urlString);
        }

        protected void onPostExecute(String stream) {
            // Enabled before any branch runs, so a null body, a non-JSON body and a failed create
            // all leave the button usable again.
            btnOffer.setEnabled(true);

            if (stream != null) {
                try {
                    JSONObject reader = new JSONObject(stream);
                    // The reply must be a JSON object with a string "type"; a missing key or a
                    // body that is not JSON throws JSONException and leads to the failure toast.
                    String jsontype = reader.getString("type");

                    if (jsontype.equals("create")) {
                        int suc = reader.getInt("success");
                        Log.d("success: ", String.valueOf(suc));

                        // Only success 1 counts; any other number shows the failure toast and
                        // keeps the form filled so the user can tap again.
                        if (suc == 1) {

                            Toast.makeText(OfferActivity.this, getString(R.string.offer_success), Toast.LENGTH_SHORT).show();
                            ProfileFragment profileFragment = new ProfileFragment();
                            profileFragment.onRefresh();
                            // Closing the activity returns to the previous screen once the create
                            // succeeded.
                            OfferActivity.this.finish();

                        }  else{
                            Toast.makeText(OfferActivity.this, getString(R.string.offer_fail), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // A type other than "create" is only logged; the user sees no message.
                        Log.d("OFFER Error", "type NOT create");
                        Log.d("OFFER Value", "type = " + jsontype);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(OfferActivity.this, getString(R.string.offer_fail), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    //****************** validations

    private class MyTextWatcher implements TextWatcher {
        /**
         * The watched field; afterTextChanged picks the matching validator by its id.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Re-validates the edited field on every change, so clearing a field shows its error at
         * once and moves focus to it.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_dep:
                    validateDep();
                    break;
                case R.id.input_ar:
                    validateAr();
                    break;
                case R.id.input_date:
                    validateDate();
                    break;
                case R.id.input_time:
                    validateTime();
                    break;
            }
        }
    }

    /**
     * Returns true for any text that is not blank after trimming; on blank text it sets the error
     * and focuses the field. The other three validators follow the same pattern for their own
     * field.
     */
    private boolean validateDep() {
        boolean valid = false;
        if (inputDep.getText().toString().trim().isEmpty()) {
            inputLayoutDep.setError(getString(R.string.err_dep));
            inputDep.requestFocus();
        } else {
            inputLayoutDep.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    private boolean validateAr() {
        boolean valid = false;
        if (inputAr.getText().toString().trim().isEmpty()) {
            inputLayoutAr.setError(getString(R.string.err_ar));
            inputAr.requestFocus();
        } else {
            inputLayoutAr.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    private boolean validateDate() {
        boolean valid = false;
        if (inputDate.getText().toString().trim().isEmpty()) {
            inputLayoutDate.setError(getString(R.string.err_date));
            inputDate.requestFocus();
        } else {
            inputLayoutDate.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    private boolean validateTime() {
        boolean valid = false;
        if (inputTime.getText().toString().trim().isEmpty()) {
            inputLayoutTime.setError(getString(R.string.err_time));
            inputTime.requestFocus();
        } else {
            inputLayoutTime.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Static so the fragment can be recreated without an activity instance; it reaches the
     * activity only through the static fields.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            isTimeSet = 1;
            String hour, min;
            // Pads to two digits, e.g. 9:05 gives toTime 09:05:00 and the field text 09:05.
            if(hourOfDay<10)
                hour = "0" + String.valueOf(hourOfDay);
            else hour = String.valueOf(hourOfDay);
            if(minute<10)
                min = "0" + String.valueOf(minute);
            else min = String.valueOf(minute);

            toTime =  hour+ ":" + min + ":00";
            inputTime.setText(hour + ":" + min);
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The dialog opens on today's date; DatePickerDialog months are 0-based.
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
            dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000); // prohibit the past
            return dpd;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            isDateSet = 1;
            // monthOfYear is 0-based, hence the +1, and nothing is padded. For example, day 7 of
            // the third month gives YYYY-3-7 for the request and 7.3.YYYY in the field.
            toDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth ;
            inputDate.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
        }
    }

    // geocoder

    public void getAddressData(int inputf) {
        // Builds the intent for the geocoding service with mode 2, the receiver for the reply, the
        // fetch type and the text of the field chosen by inputf (1 departure, 2 arrival). An empty
        // field shows a toast and starts nothing.
        Intent intent = new Intent(this, GeocodeAddressIntentService.class);

        int mode = 2;
        intent.putExtra("mode", mode);

        intent.putExtra("com.sample.foo.simplelocationapp.RECEIVER", mResultReceiver);
        intent.putExtra("com.sample.foo.simplelocationapp.FETCH_TYPE_EXTRA", fetchType);

        if (fetchType == 1) {
            if(inputf == 1) {
                // Checks raw length rather than trimmed text, so text of only spaces is still sent
                // to the service.
                if (inputDep.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.fetch_address), Toast.LENGTH_LONG).show();
                    return;
                }
                intent.putExtra("com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_DEP", inputDep.getText().toString());
                Log.d("OfferActivity", "Dep input: " + inputDep.getText());
            }

            if(inputf == 2) {
                if (inputAr.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.fetch_address), Toast.LENGTH_LONG).show();
                    return;
                }
                intent.putExtra("com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_AR", inputAr.getText().toString());
                Log.d("OfferActivity", "Ar input: " + inputAr.getText());
            }

        }

        Log.e("DetailsActivity", "GetAddressData: Starting Service");
        // Returns at once; the result arrives later through mResultReceiver.
        startService(intent);
    }

    /**
     * The receiver travels in the intent extras; the lint warning about a missing CREATOR is
     * silenced here.
     */
    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            // Display the address string sent from the intent service.
            if(resultCode == 0) {

                // Only a departure result carries the departure keys.
                if(resultData.containsKey("com.sample.foo.simplelocationapp.RESULT_ADDRESS_DEP")) {
                    final Address addressdep = resultData.getParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_DEP");
                    // The fields and views are changed inside runOnUiThread because this callback
                    // may run off the main thread.
                    OfferActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            departure_string = resultData.getString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_DEP");
                            departure_Lat = addressdep.getLatitude();
                            departure_Lng = addressdep.getLongitude();

                            Log.i(TAG, "runDEP: dep_string: " + departure_string);
                            // On "noaddress" the field is cleared, which makes validateDep fail
                            // through the watcher, so no offer goes out until a real place is
                            // entered.
                            if (departure_string.equals("noaddress")) {
                                Toast.makeText(OfferActivity.this, getString(R.string.enter_address), Toast.LENGTH_LONG).show();
                                inputDep.setText("");
                            } else {
                                // Writing the matched text back makes the field equal
                                // departure_string, which is how the offer button knows this field
                                // was geocoded; the write also re-runs validateDep through the
                                // watcher.
                                inputDep.setText(departure_string);
                            }
                        }
                    });
                }else if(resultData.containsKey("com.sample.foo.simplelocationapp.RESULT_ADDRESS_AR")) {
                    final Address addressar = resultData.getParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_AR");
                    OfferActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            arrival_string = resultData.getString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_AR");
                            arrival_Lat = addressar.getLatitude();
                            arrival_Lng = addressar.getLongitude();

                            // Same handling as departure: "noaddress" clears the field, and any
                            // other text is written back so the field matches arrival_string.
                            if (arrival_string.equals("noaddress")) {
                                Toast.makeText(OfferActivity.this, getString(R.string.enter_address), Toast.LENGTH_LONG).show();
                                inputAr.setText("");
                            } else {
                                inputAr.setText(arrival_string);
                            }
                        }
                    });

                }
            }
        }
    }
}
