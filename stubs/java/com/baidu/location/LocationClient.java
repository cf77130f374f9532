// Stand-in for the Baidu location SDK (a device location service that cannot be had here): only the members this app calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the listeners the phone's last known location from Android's LocationManager (GPS first,
 * then network, then passive), on the main thread after start() and then every scan span. The
 * coordinates are passed on as the phone gives them. No fix known: nothing is delivered.
 */
public class LocationClient {
    private static boolean agreePrivacy;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            Location fix = lastKnown();
            if (fix != null) {
                // The phone's coordinates go to the listeners unchanged, whatever type setCoorType
                // named. The Baidu SDK instead returns coordinates in the requested system, such
                // as bd09ll.
                BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy());
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                    l.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    /** Throws unless setAgreePrivacy(true) was called first, as the SDK requires. */
    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new Exception("privacy agreement not given: call LocationClient.setAgreePrivacy(true) first");
        }
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(deliver);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    private Location lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null) {
                    return l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
            }
        }
        return null;
    }
}
