/*
 * Stand-in for the geocoding service behind android.location.Geocoder, which can't be reached here
 * (under Robolectric its getFromLocationName(String, int) blocks and then throws). This Robolectric
 * shadow, registered in robolectric.properties, answers that one call from stubs/places.txt:
 * name;thoroughfare;featureName;locality;latitude;longitude a line, the name matched ignoring case,
 * an empty field giving null, no match giving an empty list.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoderPlaces {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/places.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f.length == 6 && f[0].equalsIgnoreCase(locationName.trim()) && found.size() < maxResults) {
                Address address = new Address(Locale.getDefault());
                address.setThoroughfare(f[1].isEmpty() ? null : f[1]);
                address.setFeatureName(f[2].isEmpty() ? null : f[2]);
                address.setLocality(f[3].isEmpty() ? null : f[3]);
                address.setLatitude(Double.parseDouble(f[4]));
                address.setLongitude(Double.parseDouble(f[5]));
                found.add(address);
            }
        }
        return found;
    }
}
