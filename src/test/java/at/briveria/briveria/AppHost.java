package at.briveria.briveria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.briveria.briveria.adapter.GeocodeAddressIntentService;
import at.briveria.briveria.adapter.HTTPDataHandler;
import at.briveria.briveria.main.MainActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

/**
 * Shared by the tests and the start: the backend stand-in, sign-in and waiting for the app. A test
 * class that extends it gets a stand-in of its own with USERS for each test.
 */
public class AppHost {
    public static final String ANNA = "1001;token-anna;Anna;Berger", BEN = "1002;token-ben;Ben;Gruber",
            CLARA = "1003;token-clara;Clara;Huber";
    public static final String[] USERS = {ANNA, BEN, CLARA};

    protected BackendStub backend;

    @Before
    public void startStandIn() throws IOException {
        backend = startBackend(USERS);
    }

    @After
    public void stopStandIn() {
        backend.stop();
    }

    /** Starts the backend stand-in on a free port with these users and points the app at it. */
    public static BackendStub startBackend(String... users) throws IOException {
        File file = File.createTempFile("users", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(users));
        BackendStub backend = new BackendStub(0, file.getPath());
        System.setProperty("backend.url", backend.url());
        return backend;
    }

    /** Signs in a user ("fbuid;token;first;last") as the Facebook SDK would after a login. */
    public static void signIn(String user) {
        String[] f = user.split(";");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(new AccessToken(f[1], FacebookSdk.getApplicationId(), f[0],
                null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile(f[0], f[2], "", f[3], f[2] + " " + f[3], Uri.parse("https://www.facebook.com/" + f[0])));
    }

    /** A request of the signed-in user straight to the stand-in, e.g. to set up what others did. */
    public static String call(String user, String pathAndQuery) {
        String[] f = user.split(";");
        return new HTTPDataHandler().GetHTTPData("https://backend.example/lara/public" + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "fbuid=" + f[0] + "&fbaccesstoken=" + f[1]);
    }

    public static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /** The user offers a ride from Stephansplatz 1, Wien to Hauptplatz 1, Graz on 5 January next year, 08:30. */
    public static void offerRide(String user, int seats) {
        offerRide(user, seats, "08:30");
    }

    public static void offerRide(String user, int seats, String time) {
        call(user, new Uri.Builder().path("/ride/create").appendQueryParameter("seats", String.valueOf(seats))
                .appendQueryParameter("departure_lat", "48.2085").appendQueryParameter("departure_lng", "16.3731")
                .appendQueryParameter("departure_string", "Stephansplatz 1, Wien")
                .appendQueryParameter("arrival_lat", "47.0707").appendQueryParameter("arrival_lng", "15.4383")
                .appendQueryParameter("arrival_string", "Hauptplatz 1, Graz")
                .appendQueryParameter("info", "Bring snacks")
                .appendQueryParameter("takeoff", NEXT_YEAR + "-1-5 " + time + ":00").build().toString());
    }

    /** Signs the user in and launches the app as the launcher does. */
    public static MainActivity launch(String user) {
        signIn(user);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The list of the fragment of this class in the main screen's tabs, once it exists. */
    public static ListView list(MainActivity main, Class<?> fragmentClass) throws Exception {
        await(() -> fragment(main, fragmentClass) != null);
        return fragment(main, fragmentClass).getView().findViewById(android.R.id.list);
    }

    public static Fragment fragment(MainActivity main, Class<?> fragmentClass) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /** The text of row i of a list. */
    public static String row(ListView list, int i, int textId) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the AsyncTasks started so far have run, and then their onPostExecute. */
    public static void drainTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle();
    }

    public static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (AsyncTasks and services run on real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Runs the geocoding service that the activity asked for, the way the host starts services. */
    public static void runGeocoder(Activity activity) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        while (intent.getComponent() == null) {
            intent = shadowOf(activity.getApplication()).getNextStartedService(); // the Facebook SDK's come first
        }
        Robolectric.buildService(GeocodeAddressIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The first view under root that shows this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
