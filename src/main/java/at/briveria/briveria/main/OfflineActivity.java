/*
 * Shows the screen defined by the offline layout; the activity adds no logic, state or listeners
 * of its own.
 */
package at.briveria.briveria.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.briveria.briveria.R;

public class OfflineActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

    }
}
