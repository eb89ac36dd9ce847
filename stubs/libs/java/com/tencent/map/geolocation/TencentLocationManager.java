// Stand-in for the Tencent location SDK (com.tencent.map.geolocation.TencentLocationManager):
// takes the device's last known location from android.location.LocationManager, names it (the
// first address) and the places near it (the others) through android.location.Geocoder on a
// background thread, and reports once to the listener on the main thread (error 404 "no location"
// when there is nothing to report).
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TencentLocationManager {

    private static final String TAG = "TencentLocation";
    private static TencentLocationManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<TencentLocationListener> listeners =
            Collections.synchronizedSet(new HashSet<TencentLocationListener>());

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /** Returns 0 (accepted); the answer comes later through the listener. */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        listeners.add(listener);
        final Location last = lastKnownLocation();
        if (last == null) {
            deliver(listener, null, 404, "no location");
            return 0;
        }
        // One lookup answers each call, so the listener hears once and the request's options go
        // unread. The Tencent SDK instead keeps reporting at the request's interval until
        // removeUpdates.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                try {
                    addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(last.getLatitude(), last.getLongitude(), 10);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "geocoder failed", e);
                }
                if (addresses == null || addresses.isEmpty()) {
                    deliver(listener, null, 404, "no location");
                } else {
                    deliver(listener, new Place(addresses), 0, "ok");
                }
            }
        }, TAG).start();
        return 0;
    }

    /** No answer reaches listener after this. */
    public void removeUpdates(TencentLocationListener listener) {
        listeners.remove(listener);
    }

    private void deliver(final TencentLocationListener listener, final TencentLocation location,
                         final int error, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(location, error, reason);
                }
            }
        });
    }

    /** The newest last known location of the enabled providers, or null. */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission", e);
        }
        return best;
    }

    private static String nameOf(Address address) {
        if (address.getFeatureName() != null && !address.getFeatureName().isEmpty()) {
            return address.getFeatureName();
        }
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            return address.getAddressLine(0);
        }
        return "";
    }

    private static class Place implements TencentLocation {
        private final String name;
        private final List<TencentPoi> pois = new ArrayList<>();

        Place(List<Address> addresses) {
            name = nameOf(addresses.get(0));
            for (Address address : addresses.subList(1, addresses.size())) {
                final String poiName = nameOf(address);
                pois.add(new TencentPoi() {
                    @Override
                    public String getName() {
                        return poiName;
                    }
                });
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<TencentPoi> getPoiList() {
            return pois;
        }
    }
}
