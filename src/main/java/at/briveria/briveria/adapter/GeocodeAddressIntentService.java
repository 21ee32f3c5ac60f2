/*
 * Turns typed place names into geocoded addresses on the IntentService worker thread and sends
 * them back through a ResultReceiver passed in the intent. The "mode" extra picks the job. Mode 2
 * looks up one field, departure or arrival, and returns a street-style text line. Mode 1 looks up
 * both fields and returns each as a "latitude longitude" string. Each lookup asks the platform
 * Geocoder for at most one match in the default locale. A success is sent with code 0 for one
 * field or code 2 for both, and a failed lookup is sent with code 1.
 */
package at.briveria.briveria.adapter;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeAddressIntentService extends IntentService {
    private static final String TAG = "GEO_ADDY_SERVICE";
    /**
     * Set from the intent's receiver extra before any result is sent. Every deliver method sends
     * through it, so it must be read first.
     */
    protected ResultReceiver resultReceiver;

    public GeocodeAddressIntentService() {
        super("GeocodeAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "onHandleIntent");
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addressesdep = null;
        List<Address> addressesar = null;
        String errorMessage = "";
        // Says which single field mode 2 looks up: 1 for departure, 2 for arrival, and 0 for
        // neither.
        int inputfield = 0;



        Log.i(TAG, "onHandleIntent: " + intent.getIntExtra("mode",0));

        // Only modes 1 and 2 are handled. A missing mode extra reads as 0 and, like any other
        // value, makes the service do nothing.
        if (intent.getIntExtra("mode", 0) == 2) {



            int fetchType = intent.getIntExtra("com.sample.foo.simplelocationapp.FETCH_TYPE_EXTRA", 0);
            Log.e(TAG, "fetchType == " + fetchType);
            if (fetchType == 1) {
                String namedep = intent.getStringExtra("com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_DEP");
                String namear = intent.getStringExtra("com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_AR");

                // The field whose name is absent is the one not being asked for. A missing arrival
                // name means look up departure, and a missing departure name means look up
                // arrival. The second check runs last, so if both names are missing arrival wins.
                // If both names are present, inputfield stays 0 and no result is sent.
                if(namear == null) {inputfield = 1;}
                if(namedep == null) {inputfield = 2;}

                try {
                    if (inputfield == 1) {
                        addressesdep = geocoder.getFromLocationName(namedep, 1);
                        Log.d("GEOCODE_2_DEP", "Adresse Dep: " + addressesdep);
                    }
                    if(inputfield == 2) {
                        addressesar = geocoder.getFromLocationName(namear, 1);
                        Log.d("GEOCODE_2_AR", "Adresse Ar: " + addressesar);
                    }

                } catch (IOException e) {
                    // A failed Geocoder call leaves the list null, so the not-found branch below
                    // sends code 1 with this message instead of "Not Found".
                    errorMessage = "Service not available";
                    Log.e(TAG, errorMessage, e);
                }
            } else {
                // In mode 2 inputfield is still 0 here, so with an unknown fetch type no result is
                // sent at all.
                errorMessage = "Unknown Type";
                Log.e(TAG, errorMessage);
            }
            resultReceiver = intent.getParcelableExtra("com.sample.foo.simplelocationapp.RECEIVER");


            if (inputfield == 1) {
                if (addressesdep == null || addressesdep.size() == 0) {
                    // An earlier error message takes precedence over the generic not-found text.
                    if (errorMessage.isEmpty()) {
                        errorMessage = "Not Found";
                        Log.e(TAG, errorMessage);
                    }
                    // The failure carries only the message, in the departure text slot. Both
                    // addresses and the arrival text are null.
                    deliverResultToReceiver(1, errorMessage, null, null, null);
                } else {
                    // Logs the address lines of each match; the result itself uses only the first
                    // match.
                    for (Address addressdep : addressesdep) {
                        String outputAddressdep = "";
                        for (int i = 0; i < addressdep.getMaxAddressLineIndex(); i++) {
                            outputAddressdep += " --- " + addressdep.getAddressLine(i);
                        }

                        Log.e(TAG, outputAddressdep);
                    }
                    Address addressdep = addressesdep.get(0);
                    ArrayList<String> addressFragmentsdep = new ArrayList<String>();

                    // Street plus feature name when there is one and they differ. For example,
                    // thoroughfare "Hauptstraße", feature "5" and locality "Wien" give
                    // "Hauptstraße 5, Wien".
                    if (addressdep.getFeatureName() != null && !addressdep.getFeatureName().equals(addressdep.getThoroughfare()) && (addressdep.getThoroughfare() != null)) {
                        addressFragmentsdep.add(addressdep.getThoroughfare() + " " + addressdep.getFeatureName() + ", " + addressdep.getLocality());
                    } else if (addressdep.getThoroughfare() != null) {
                        addressFragmentsdep.add(addressdep.getThoroughfare() + ", " + addressdep.getLocality());
                    } else {
                        // Without a street the text is the literal "noaddress", and the receiver
                        // gets it as a normal code-0 result.
                        addressFragmentsdep.add("noaddress");
                    }
                    Log.i(TAG, "DEP Address Found");
                    // The fragment list has exactly one entry, so the join returns it without any
                    // line separator.
                    deliverDepResultToReceiver(0,
                            TextUtils.join(System.getProperty("line.separator"),
                                    addressFragmentsdep), addressdep);
                }
            } else if (inputfield == 2) {
                if (addressesar == null || addressesar.size() == 0) {
                    if (errorMessage.isEmpty()) {
                        errorMessage = "Not Found";
                        Log.e(TAG, errorMessage);
                    }
                    deliverResultToReceiver(1, errorMessage, null, null, null);
                } else {
                    for (Address addressar : addressesar) {
                        String outputAddressar = "";
                        for (int i = 0; i < addressar.getMaxAddressLineIndex(); i++) {
                            outputAddressar += " --- " + addressar.getAddressLine(i);
                        }

                        Log.e(TAG, outputAddressar);
                    }
                    Address addressar = addressesar.get(0);
                    ArrayList<String> addressFragmentsar = new ArrayList<String>();

                    // Applies the same street-and-number rule as for departure above.
                    if (addressar.getFeatureName() != null && !addressar.getFeatureName().equals(addressar.getThoroughfare()) && (addressar.getThoroughfare() != null)) {
                        addressFragmentsar.add(addressar.getThoroughfare() + " " + addressar.getFeatureName() + ", " + addressar.getLocality());
                    } else if (addressar.getThoroughfare() != null) {
                        addressFragmentsar.add(addressar.getThoroughfare() + ", " + addressar.getLocality());
                    } else {
                        addressFragmentsar.add("noaddress");
                    }
                    Log.i(TAG, "AR Address Found");
                    // Arrival results use code 0 like departure results. The receiver tells them
                    // apart only by which bundle keys are set.
                    deliverArResultToReceiver(0,
                            TextUtils.join(System.getProperty("line.separator"),
                                    addressFragmentsar), addressar);
                }
            }
        } else if(intent.getIntExtra("mode", 0) == 1){



            int fetchType = intent.getIntExtra("com.sample.foo.simplelocationapp.FETCH_TYPE_EXTRA", 0);
            Log.e(TAG, "fetchType == " + fetchType);
            if (fetchType == 1) {
                String namedep = intent.getStringExtra("com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_DEP");
                String namear = intent.getStringExtra("com.sample.foo.simplelocationapp.LOCATION_NAME_DATA_EXTRA_AR");

                // Both names are looked up in one try block. An IOException on departure therefore
                // skips the arrival lookup, and the whole request fails with "Service not
                // available".
                try {
                    addressesdep = geocoder.getFromLocationName(namedep, 1);
                    Log.d("adresses", "Adresse Dep: " + addressesdep);
                    addressesar = geocoder.getFromLocationName(namear, 1);
                    Log.d("adresses", "Adresse Ar: " + addressesar);
                } catch (IOException e) {
                    errorMessage = "Service not available";
                    Log.e(TAG, errorMessage, e);
                }
            } else {
                errorMessage = "Unknown Type";
                Log.e(TAG, errorMessage);
            }
            resultReceiver = intent.getParcelableExtra("com.sample.foo.simplelocationapp.RECEIVER");

            // Both lookups must return a match. If either list is empty, the request fails as a
            // whole with code 1.
            if (addressesdep == null || addressesdep.size()==0 || addressesar == null || addressesar.size()==0 ) {
                if (errorMessage.isEmpty()) {
                    errorMessage = "Not Found";
                    Log.e(TAG, errorMessage);
                }
                deliverResultToReceiver(1, errorMessage, null, null, null);
            } else {
                for (Address addressdep : addressesdep) {
                    String outputAddressdep = "";
                    for (int i = 0; i < addressdep.getMaxAddressLineIndex(); i++) {
                        outputAddressdep += " --- " + addressdep.getAddressLine(i);
                    }

                    Log.e(TAG, outputAddressdep);
                }
                Address addressdep = addressesdep.get(0);
                ArrayList<String> addressFragmentsdep = new ArrayList<String>();
                // Coordinates are written as latitude, space, longitude. For example, 48.2082 and
                // 16.3738 give "48.2082 16.3738".
                addressFragmentsdep.add(addressdep.getLatitude()+" "+addressdep.getLongitude());

                Log.i(TAG, "DEP LatLng Found");


                for (Address addressar : addressesar) {
                    String outputAddressar = "";
                    for (int i = 0; i < addressar.getMaxAddressLineIndex(); i++) {
                        outputAddressar += " --- " + addressar.getAddressLine(i);
                    }

                    Log.e(TAG, outputAddressar);
                }
                Address addressar = addressesar.get(0);
                ArrayList<String> addressFragmentsar = new ArrayList<String>();
                addressFragmentsar.add(addressar.getLatitude()+" "+addressar.getLongitude());

                Log.i(TAG, "AR LatLng Found");
                // Code 2 marks a two-field result, with departure and arrival each under its own
                // text and address keys.
                deliverResultToReceiver(2,
                        TextUtils.join(System.getProperty("line.separator"),
                                addressFragmentsdep), addressdep,
                        TextUtils.join(System.getProperty("line.separator"),
                                addressFragmentsar), addressar);
            }

        }


    }

    /**
     * Writes all four keys even when their values are null, as in every failure call.
     */
    private void deliverResultToReceiver(int resultCode, String messagedep, Address addressdep, String messagear, Address addressar) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_DEP", addressdep);
        bundle.putString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_DEP", messagedep);
        bundle.putParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_AR", addressar);
        bundle.putString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_AR", messagear);
        resultReceiver.send(resultCode, bundle);
    }

    /**
     * Sends only the departure keys, so the arrival keys are absent rather than null.
     */
    private void deliverDepResultToReceiver(int resultCode, String messagedep, Address addressdep) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_DEP", addressdep);
        bundle.putString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_DEP", messagedep);
        resultReceiver.send(resultCode, bundle);
    }

    /**
     * Mirrors the departure sender and carries only the arrival keys.
     */
    private void deliverArResultToReceiver(int resultCode, String messagear, Address addressar) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.sample.foo.simplelocationapp.RESULT_ADDRESS_AR", addressar);
        bundle.putString("com.sample.foo.simplelocationapp.RESULT_DATA_KEY_AR", messagear);
        resultReceiver.send(resultCode, bundle);
    }
}
