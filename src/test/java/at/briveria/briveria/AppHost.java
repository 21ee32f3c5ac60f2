package at.briveria.briveria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.briveria.briveria.adapter.GeocodeAddressIntentService;
import at.briveria.briveria.adapter.HTTPDataHandler;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

/** Shared by the tests and the start: the backend stand-in, sign-in and waiting for the app. */
public class AppHost {
    public static final String[] USERS = {"1001;token-anna;Anna;Berger", "1002;token-ben;Ben;Gruber"};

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
        Profile.setCurrentProfile(new Profile(f[0], f[2], null, f[3], f[2] + " " + f[3], null));
    }

    /** A request of the signed-in user straight to the stand-in, e.g. to set up what others did. */
    public static String call(String user, String pathAndQuery) {
        String[] f = user.split(";");
        return new HTTPDataHandler().GetHTTPData("https://backend.example/lara/public" + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "fbuid=" + f[0] + "&fbaccesstoken=" + f[1]);
    }

    /** Runs the main looper until the condition holds (AsyncTasks and services run on real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Runs the geocoding service that the activity asked for, the way the host starts services. */
    public static void runGeocoder(Activity activity) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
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
