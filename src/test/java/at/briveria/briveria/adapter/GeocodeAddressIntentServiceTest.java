/*
 * Runs GeocodeAddressIntentService under Robolectric with an intent that carries a mode, a fetch
 * type, departure and arrival names and a ResultReceiver, then checks the result code and bundle
 * the service sends back. The geocode helper builds that intent, starts the service, and blocks
 * until the receiver has written a code; each test then reads the shared code and data fields. As
 * these tests expect, mode 1 resolves both places and reports 2 on success or 1 when a place is
 * unknown, while mode 2 resolves one place and reports 0 on success.
 */
package at.briveria.briveria.adapter;

import static at.briveria.briveria.AppHost.await;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeocodeAddressIntentServiceTest {
    /**
     * Prefix for every extra and result key; it must match what the service reads and writes, or
     * the extras go unseen and every getString returns null.
     */
    private static final String KEY = "com.sample.foo.simplelocationapp.";
    /**
     * -1 is the "no answer yet" value that geocode waits on. It is volatile because a
     * ResultReceiver built with a null handler runs onReceiveResult on the sending thread, not the
     * test thread.
     */
    private volatile int code = -1;
    private volatile Bundle data;

    private void geocode(int mode, String departure, String arrival) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeocodeAddressIntentService.class)
                .putExtra("mode", mode).putExtra(KEY + "FETCH_TYPE_EXTRA", 1)
                .putExtra(KEY + "LOCATION_NAME_DATA_EXTRA_DEP", departure)
                .putExtra(KEY + "LOCATION_NAME_DATA_EXTRA_AR", arrival)
                .putExtra(KEY + "RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // data is written before code, so once await sees code change from -1 the
                        // bundle is already visible to the test thread.
                        data = resultData;
                        code = resultCode;
                    }
                });
        // startCommand(0, 1) passes no flags and start id 1 to onStartCommand, which hands the
        // intent to the service's own work.
        Robolectric.buildService(GeocodeAddressIntentService.class, intent).create().startCommand(0, 1);
        await(() -> code != -1);
    }

    @Test
    public void bothPlacesGiveTheirCoordinates() throws Exception {
        // The lower-case "graz" still resolves, so matching does not depend on case.
        geocode(1, "Stephansplatz 1", "graz");
        assertEquals(2, code);
        assertEquals("48.2085 16.3731", data.getString(KEY + "RESULT_DATA_KEY_DEP"));
        assertEquals("47.0707 15.4395", data.getString(KEY + "RESULT_DATA_KEY_AR"));
        assertNotNull(data.getParcelable(KEY + "RESULT_ADDRESS_DEP"));
        assertNotNull(data.getParcelable(KEY + "RESULT_ADDRESS_AR"));
    }

    @Test
    public void aMissingPlaceIsNotFound() throws Exception {
        // One unknown place fails the whole call with code 1, and the departure slot holds "Not
        // Found" even though the departure itself exists.
        geocode(1, "Stephansplatz 1", "Atlantis");
        assertEquals(1, code);
        assertEquals("Not Found", data.getString(KEY + "RESULT_DATA_KEY_DEP"));
        assertNull(data.getParcelable(KEY + "RESULT_ADDRESS_DEP"));
    }

    @Test
    public void singleUnknownPlaceIsNotFound() throws Exception {
        // In mode 2 only the arrival name is used, but a failure is still reported under the
        // departure key.
        geocode(2, null, "Atlantis");
        assertEquals(1, code);
        assertEquals("Not Found", data.getString(KEY + "RESULT_DATA_KEY_DEP"));
    }

    @Test
    public void singlePlaceWithoutFeatureNameIsStreetAndTown() throws Exception {
        // A place with no feature name comes back as "street, town" under the arrival key.
        geocode(2, null, "Ringstraße");
        assertEquals(0, code);
        assertEquals("Ringstraße, Wien", data.getString(KEY + "RESULT_DATA_KEY_AR"));
    }
}
