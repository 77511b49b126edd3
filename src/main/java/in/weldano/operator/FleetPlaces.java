/*
 * Turns a latitude and longitude into a road name and a short place label, caching answers and
 * answering each request at most once. lookup checks the input, serves fresh cache hits directly,
 * then races a geocoder request against a ten-second main-thread timer through a shared
 * AtomicBoolean. On API 33 and later the platform's asynchronous listener is used; older versions
 * run the blocking call on a small thread pool. resolve picks up to two distinct area names, and
 * close stops pending work and empties the cache.
 */
package in.weldano.operator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class FleetPlaces {
    private static final long TIMEOUT_MS = 10_000;
    private static final long TTL_MS = 10 * 60_000;
    private final Context context;
    /**
     * Keys are coordinates rounded to five decimals, so points that round alike share one of the
     * 64 entries.
     */
    private final LruCache<String, Place> cache = new LruCache<>(64);
    /**
     * Two threads plus eight queued tasks; an eleventh concurrent lookup is rejected and answered
     * with nulls.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8));
    private final Handler timer = new Handler(Looper.getMainLooper());
    private volatile boolean closed;

    interface Callback {
        void resolved(String road, String place);
    }

    FleetPlaces(Context context) {
        this.context = context.getApplicationContext();
    }

    void lookup(double latitude, double longitude, Callback callback) {
        if (closed || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return;
        // For example, 12.9716 and 77.5946 become "12.97160,77.59460"; Locale.US keeps the decimal
        // point fixed.
        String key = String.format(Locale.US, "%.5f,%.5f", latitude, longitude);
        Place cached = cache.get(key);
        // Entries older than ten minutes are skipped and fetched again, but stay in the cache
        // until replaced or evicted.
        if (cached != null && SystemClock.elapsedRealtime() - cached.created < TTL_MS) {
            callback.resolved(cached.road, cached.place);
            return;
        }
        // The callback is answered once: by the geocoder result or by the timeout, whichever comes first.
        AtomicBoolean answered = new AtomicBoolean();
        // Posted on the main looper, so a timeout always answers on the main thread, while
        // geocoder results may arrive on other threads.
        Runnable onTimeout = () -> {
            if (!closed && answered.compareAndSet(false, true)) callback.resolved(null, null);
        };
        timer.postDelayed(onTimeout, TIMEOUT_MS);
        Callback finish = (road, place) -> {
            if (closed || !answered.compareAndSet(false, true)) return;
            timer.removeCallbacks(onTimeout);
            // Only results carrying some text are cached, so a failed lookup is retried on the
            // next call.
            if (road != null || place != null) cache.put(key, new Place(road, place));
            callback.resolved(road, place);
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1,
                        new Geocoder.GeocodeListener() {
                            @Override
                            public void onGeocode(List<Address> addresses) {
                                resolve(addresses, finish);
                            }

                            @Override
                            public void onError(String error) {
                                finish.resolved(null, null);
                            }
                        });
            } catch (Exception ignored) {
                finish.resolved(null, null);
            }
            return;
        }
        try {
            worker.execute(() -> {
                try {
                    if (Geocoder.isPresent()) {
                        resolve(new Geocoder(context, Locale.getDefault())
                                .getFromLocation(latitude, longitude, 1), finish);
                    } else finish.resolved(null, null);
                } catch (Exception ignored) {
                    finish.resolved(null, null);
                }
            });
        } catch (RejectedExecutionException ignored) {
            finish.resolved(null, null);
        }
    }

    private static void resolve(List<Address> addresses, Callback callback) {
        if (addresses == null || addresses.isEmpty()) {
            callback.resolved(null, null);
            return;
        }
        Address address = addresses.get(0);
        String road = clean(address.getThoroughfare());
        LinkedHashSet<String> areas = new LinkedHashSet<>();
        for (String value : new String[]{address.getSubLocality(), address.getLocality(),
                address.getSubAdminArea()}) {
            String cleaned = clean(value);
            // Names equal to the road, ignoring case, are skipped, and the set drops repeats: a
            // sub-locality and locality both named "Fort" give one entry.
            if (cleaned != null && !cleaned.equalsIgnoreCase(road == null ? "" : road)) areas.add(cleaned);
            if (areas.size() == 2) break;
        }
        // The admin area is used only when no other area name survived.
        if (areas.isEmpty() && clean(address.getAdminArea()) != null) areas.add(clean(address.getAdminArea()));
        callback.resolved(road, areas.isEmpty() ? null : String.join(", ", areas));
    }

    private static String clean(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    void close() {
        // Set first so that in-flight geocoder results and the timeout deliver nothing, and later
        // lookup calls return at once.
        closed = true;
        timer.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        cache.evictAll();
    }

    private static final class Place {
        final String road;
        final String place;
        /**
         * elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the
         * ten-minute age check is not thrown off by clock adjustments.
         */
        final long created = SystemClock.elapsedRealtime();

        Place(String road, String place) {
            this.road = road;
            this.place = place;
        }
    }
}
