/*
 * Checks OfferActivity, opened from the news button of MainActivity: places are geocoded when
 * their field loses focus or when the offer button is pressed, date and time come from picker
 * dialogs, the seat count from a NumberPicker, and a finished offer shows up in another user's
 * news. The setup presses the button five times so that the fifth opening goes through the
 * interstitial, and builds the activity from the last started intent. Geocoding runs in a started
 * service that runGeocoder has to run before its result appears. The offer button checks the
 * fields in order and stops at the first problem.
 */
package at.briveria.briveria.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import at.briveria.briveria.AppHost;
import at.briveria.briveria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferActivityTest extends AppHost {
    /**
     * Built by openFromNews before each test.
     */
    private OfferActivity offer;

    @Before
    public void openFromNews() throws Exception {
        MainActivity main = launch(ANNA);
        await(() -> fragment(main, NewsFragment.class) != null);
        // The loop runs at least once, so intent is set before use.
        Intent intent = null;
        for (int press = 1; press <= 5; press++) { // the 5th through the interstitial
            main.findViewById(R.id.fab).performClick();
            intent = nextStarted();
            assertEquals(OfferActivity.class.getName(), intent.getComponent().getClassName());
        }
        offer = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return offer.findViewById(id);
    }

    /** Types a place and moves the focus on, which geocodes it. */
    private void typePlace(int id, String place, int nextId) throws Exception {
        field(id).setText(place);
        field(id).requestFocus();
        field(nextId).requestFocus();
        runGeocoder(offer);
    }

    private void pickDate() {
        field(R.id.input_date).performClick();
        // Lets the click open the picker dialog before it is read as the latest dialog.
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 0 is the first month and 5 the day.
        date.updateDate(NEXT_YEAR, 0, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickTime() {
        field(R.id.input_time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:30 on the 24-hour clock.
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void offeredRideShowsInAnotherUsersNews() throws Exception {
        typePlace(R.id.input_dep, "stephansplatz 1", R.id.input_ar);
        // The lower-case entry is replaced by the geocoded "street, town" form.
        await(() -> field(R.id.input_dep).getText().toString().equals("Stephansplatz 1, Wien"));
        typePlace(R.id.input_ar, "Graz", R.id.input_info);
        // A town alone is rejected with a toast and the field is cleared, so only a street address
        // is accepted.
        await(() -> "Please enter a street address".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", field(R.id.input_ar).getText().toString());
        // Setting text without moving focus starts no geocoding, so the place is geocoded by the
        // offer button instead.
        field(R.id.input_ar).setText("Hauptplatz 1"); // and the offer tapped while the field has focus
        pickDate();
        pickTime();
        // The date field has no zero padding, while the time field pads to two digits.
        assertEquals("5.1." + NEXT_YEAR, field(R.id.input_date).getText().toString());
        assertEquals("08:30", field(R.id.input_time).getText().toString());
        NumberPicker seats = offer.findViewById(R.id.offer_number_picker);
        assertEquals(10, seats.getMaxValue());
        // Calling onValueChange directly sets 3 seats without scrolling the picker.
        offer.onValueChange(seats, 1, 3);

        // This first press only geocodes the arrival; the offer is sent by the second press, once
        // both places are resolved.
        offer.findViewById(R.id.btn_book).performClick();
        runGeocoder(offer);
        await(() -> field(R.id.input_ar).getText().toString().equals("Hauptplatz 1, Graz"));
        offer.findViewById(R.id.btn_book).performClick();
        await(offer::isFinishing);
        assertEquals("Ride offered", ShadowToast.getTextOfLatestToast());
        // An empty info field is stored as "-".
        assertTrue(call(ANNA, "/details/info?rideid=1").contains("\"info\":\"-\""));

        // BEN sees ANNA's new ride, since a user's news lists other users' rides.
        MainActivity main = launch(BEN);
        ListView list = list(main, NewsFragment.class);
        await(() -> list.getCount() == 1);
        assertEquals("Anna Berger offers 3 seats from Stephansplatz 1 to Hauptplatz 1 on 05.01." + NEXT_YEAR + ", 08:30",
                row(list, 0, R.id.feed_item_infotext));
    }

    @Test
    public void checksFieldsDateAndTimeBeforeSending() throws Exception {
        // Each press stops at the first missing input, in this order: departure, arrival, date,
        // time.
        offer.findViewById(R.id.btn_book).performClick();
        assertEquals("Enter a departure", ((TextInputLayout) offer.findViewById(R.id.input_layout_dep)).getError());
        field(R.id.input_dep).setText("Wien");
        offer.findViewById(R.id.btn_book).performClick();
        assertEquals("Enter an arrival", ((TextInputLayout) offer.findViewById(R.id.input_layout_ar)).getError());
        field(R.id.input_ar).setText("Graz");
        offer.findViewById(R.id.btn_book).performClick();
        assertEquals("Please pick a date", ShadowToast.getTextOfLatestToast());
        pickDate();
        offer.findViewById(R.id.btn_book).performClick();
        assertEquals("Please pick a time", ShadowToast.getTextOfLatestToast());
        // None of the failed checks finishes the activity.
        assertFalse(offer.isFinishing());

        // places geocoded by the offer button itself, then no answer from the backend: the
        // button can be pressed again
        pickTime();
        field(R.id.input_dep).setText("Stephansplatz 1");
        field(R.id.input_ar).setText("Hauptplatz 1");
        // Leaving the "Wien" field earlier queued a geocode; clearing it keeps runGeocoder from
        // running that stale one instead.
        shadowOf(offer.getApplication()).clearStartedServices(); // "Wien" lost focus above
        // Each press geocodes one unresolved place, the departure first and then the arrival.
        offer.findViewById(R.id.btn_book).performClick();
        runGeocoder(offer);
        await(() -> field(R.id.input_dep).getText().toString().equals("Stephansplatz 1, Wien"));
        offer.findViewById(R.id.btn_book).performClick();
        runGeocoder(offer);
        await(() -> field(R.id.input_ar).getText().toString().equals("Hauptplatz 1, Graz"));
        backend.stop();
        offer.findViewById(R.id.btn_book).performClick();
        drainTasks();
        // With the backend stopped, the failed send must enable the button again so the offer can
        // be retried.
        assertTrue(offer.findViewById(R.id.btn_book).isEnabled());
    }
}
