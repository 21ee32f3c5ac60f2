package at.briveria.briveria.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's data and the screen height, stored by MainActivity and read by the screens.
 */
public class PrefUtil {
    private SharedPreferences prefs;

    public PrefUtil(Context context) {
        prefs = context.getSharedPreferences("briveria", Context.MODE_PRIVATE);
    }

    public void saveAccessToken(String fbuid, String token) {
        prefs.edit().putString("fbuid", fbuid).putString("token", token).apply();
    }

    public void saveName(String name) {
        prefs.edit().putString("name", name).apply();
    }

    public void savePicLink(String picLink) {
        prefs.edit().putString("piclink", picLink).apply();
    }

    public void saveHeight(int height) {
        prefs.edit().putString("height", String.valueOf(height)).apply();
    }

    public void saveUrl(String url) {
        prefs.edit().putString("url", url).apply();
    }

    public String getFbUId() { return prefs.getString("fbuid", null); }

    public String getToken() { return prefs.getString("token", null); }

    public String getName() { return prefs.getString("name", null); }

    public String getPicLink() { return prefs.getString("piclink", null); }

    public String getHeight() { return prefs.getString("height", null); }
}
