/*
 * Checks SearchActivity, opened from the search menu item of MainActivity, with BEN's ride offered
 * before each test. Places are geocoded into "street, town" form when their field loses focus, or
 * when search is pressed if a place is still unresolved; a search then lists matching rides, and a
 * tapped result opens its ride. Each geocode runs in a started service that runGeocoder must run
 * before the field changes. Clearing a field shows an error, and the ÖBB checkbox and settings
 * item answer with toasts.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppHost {
    private SearchActivity search;

    @Before
    public void openFromMenu() throws Exception {
        // BEN's ride is ride 1, the only one a search can find.
        offerRide(BEN, 3);
        MainActivity main = launch(ANNA);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        search = Robolectric.buildActivity(SearchActivity.class, nextStarted()).setup().get();
    }

    private EditText field(int id) {
        return search.findViewById(id);
    }

    /** Types a place and moves the focus on, which geocodes it. */
    private void typePlace(int id, String place, int nextId) throws Exception {
        field(id).setText(place);
        field(id).requestFocus();
        search.findViewById(nextId).requestFocus();
        runGeocoder(search);
        await(() -> !field(id).getText().toString().equals(place));
    }

    @Test
    public void searchesGeocodedPlacesAndOpensResult() throws Exception {
        // both places are left before either is geocoded
        field(R.id.search_input_enter).setText("Stephansplatz 1");
        // Leaving both fields starts two geocodes, so runGeocoder is called twice to finish both.
        field(R.id.search_input_enter).requestFocus();
        field(R.id.search_input_exit).requestFocus();
        field(R.id.search_input_exit).setText("Hauptplatz 1");
        search.findViewById(R.id.btn_search).requestFocus();
        runGeocoder(search);
        runGeocoder(search);
        await(() -> field(R.id.search_input_enter).getText().toString().equals("Stephansplatz 1, Wien")
                && field(R.id.search_input_exit).getText().toString().equals("Hauptplatz 1, Graz"));
        search.findViewById(R.id.btn_search).performClick();
        ListView list = search.findViewById(android.R.id.list);
        await(() -> list.getCount() == 1);
        // Search results are titled with the driver's name, not the route.
        assertEquals("Ben Gruber", row(list, 0, R.id.textfeed_item_title));
        assertEquals("05.01." + NEXT_YEAR + ", 08:30", row(list, 0, R.id.textfeed_item_date));
        shadowOf(list).performItemClick(0);
        assertEquals(1, nextStarted().getIntExtra("rideid", 0));

        // a search that finds nothing empties the list
        typePlace(R.id.search_input_exit, "Landstraße 1", R.id.btn_search);
        search.findViewById(R.id.btn_search).performClick();
        await(() -> list.getCount() == 0);
    }

    @Test
    public void oebbSearchGeocodesTheMissingPlaceFirst() throws Exception {
        typePlace(R.id.search_input_enter, "Stephansplatz 1", R.id.search_input_exit);
        field(R.id.search_input_exit).setText("Hauptplatz 1");
        search.findViewById(R.id.checkbox_oebb).performClick();
        assertEquals("mit OEBB", ShadowToast.getTextOfLatestToast());
        // The arrival was set without losing focus, so this press geocodes it first and then runs
        // the search.
        search.findViewById(R.id.btn_search).performClick();
        runGeocoder(search);
        ListView list = search.findViewById(android.R.id.list);
        await(() -> list.getCount() == 1);
        assertEquals("Search ÖBB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsShowErrorsAndSettingsToasts() {
        // The error appears when the text changes to empty, so the field is filled and then
        // cleared; a field that starts empty shows none.
        field(R.id.search_input_enter).setText("x");
        field(R.id.search_input_enter).setText("");
        assertEquals("Bitte geben Sie eine Adresse (oder Bahnhof) an",
                ((TextInputLayout) search.findViewById(R.id.search_input_layout_enter)).getError());
        field(R.id.search_input_exit).setText("x");
        field(R.id.search_input_exit).setText("");
        assertNotNull(((TextInputLayout) search.findViewById(R.id.search_input_layout_exit)).getError());
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_search));
        assertEquals("Settings", ShadowToast.getTextOfLatestToast());
    }
}
