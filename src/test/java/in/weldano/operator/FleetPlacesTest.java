/*
 * Checks FleetPlaces lookups against a Robolectric shadow Geocoder that always answers with one
 * stored address, or none, and counts its calls. Each test builds FleetPlaces on the test
 * application, stores an address with answer, then calls lookup. The lookup helper waits for the
 * callback by idling the main looper. The first test pins how road and place are picked from the
 * address fields. The second pins caching, retrying empty answers, rejecting an out-of-range
 * latitude and silence after close.
 */
package in.weldano.operator;

import static org.junit.Assert.*;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FleetPlacesTest.StoredGeocoder.class)
public class FleetPlacesTest {
    /** Test geocoder: every Geocoder answers with the one stored address and counts its calls. */
    @Implements(Geocoder.class)
    public static class StoredGeocoder {
        /**
         * Static, so every Geocoder shares it, as do both test classes that install this shadow.
         * It is reset to null before each test here, which makes the geocoder answer with an empty
         * list.
         */
        static Address address;
        static int calls;

        static void answer(String road, String subLocality, String locality, String subAdminArea, String adminArea) {
            address = new Address(Locale.US);
            address.setThoroughfare(road); address.setSubLocality(subLocality); address.setLocality(locality);
            address.setSubAdminArea(subAdminArea); address.setAdminArea(adminArea);
            // Resetting the count here means calls counts only the lookups made after this address
            // was stored.
            calls = 0;
        }

        /**
         * Replaces the listener form of getFromLocation, and calls the listener at once on the
         * calling thread.
         */
        @Implementation protected void getFromLocation(double latitude, double longitude, int count, Geocoder.GeocodeListener listener) {
            calls++;
            List<Address> found = new ArrayList<>();
            if (address != null) found.add(address);
            listener.onGeocode(found);
        }
    }

    private String[] answer;

    @Before public void reset() { answer = null; StoredGeocoder.address = null; }

    private String[] lookup(FleetPlaces places, double latitude, double longitude) {
        // Cleared first so a lookup that never calls back returns null rather than the previous
        // result.
        answer = null;
        places.lookup(latitude, longitude, (road, place) -> answer = new String[]{road, place});
        // Idling runs whatever was posted to the main thread, so a result delivered there is in
        // answer before this returns.
        ShadowLooper.idleMainLooper();
        return answer;
    }

    @Test public void resolveTakesStreetAndTwoDistinctAreasSkippingTheRoad() {
        FleetPlaces places = new FleetPlaces(RuntimeEnvironment.getApplication());
        // Expects the padded road trimmed and the subLocality that repeats the road in another
        // case dropped. It also expects the repeated Kala Ghoda given once and Maharashtra left
        // out.
        StoredGeocoder.answer(" Fort ", "fort", "Kala Ghoda", "Kala Ghoda", "Maharashtra");
        assertArrayEquals(new String[]{"Fort", "Kala Ghoda"}, lookup(places, 18.93, 72.83));
        StoredGeocoder.answer(null, "Colaba", "Mumbai", "Mumbai City", "Maharashtra");
        assertArrayEquals(new String[]{null, "Colaba, Mumbai"}, lookup(places, 18.91, 72.81));
        // The blank subLocality, the null locality and the subAdminArea equal to the road leave
        // only the admin area as the place.
        StoredGeocoder.answer("NH 48", " ", null, "NH 48", "Gujarat");
        assertArrayEquals(new String[]{"NH 48", "Gujarat"}, lookup(places, 22.3, 73.2));
    }

    @Test public void cacheServesRepeatsButRetriesEmptyAnswers() {
        FleetPlaces places = new FleetPlaces(RuntimeEnvironment.getApplication());
        // No address is stored yet, so the empty answer still calls back, with both values null.
        assertArrayEquals(new String[]{null, null}, lookup(places, 12.9716, 77.5946));
        StoredGeocoder.answer("MG Road", null, "Bengaluru", null, null);
        // The same coordinates reach the geocoder again, so the empty answer was not cached. The
        // next lookup, a millionth of a degree away, is then served from cache.
        assertArrayEquals(new String[]{"MG Road", "Bengaluru"}, lookup(places, 12.9716, 77.5946));
        assertArrayEquals(new String[]{"MG Road", "Bengaluru"}, lookup(places, 12.971601, 77.594601));
        // One call in all since answer reset the count: the first MG Road lookup, not the cached
        // repeat.
        assertEquals(1, StoredGeocoder.calls);
        // A latitude of 91 is out of range and gets no callback at all. After close, no lookup
        // calls back either.
        assertNull(lookup(places, 91, 0));
        places.close();
        assertNull(lookup(places, 12.9716, 77.5946));
    }
}
