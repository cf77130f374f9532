// Stand-in for the Baidu map SDK offline-map manager (a map SDK that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Offline maps for a small fixed city list, kept in memory for the process. A started download
 * gains 20% a second (by the clock, checked every second on the main looper) until it is finished; every change is reported to the
 * listener as type 0 with the city id. One city starts out downloaded with a newer version
 * available (update), so the update path can be taken.
 */
public class MKOfflineMap {
    /**
     * Only this type is ever sent here, while the SDK also reports other types, such as new
     * offline packages and version updates.
     */
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final MKOLSearchRecord[] CITIES = {
            new MKOLSearchRecord(1, "北京市", 98 * 1024 * 1024 / 10),
            new MKOLSearchRecord(2, "上海市", 76 * 1024 * 1024 / 10),
            new MKOLSearchRecord(3, "广州市", 59 * 1024 * 1024 / 10),
            new MKOLSearchRecord(4, "深圳市", 512 * 1024),
    };
    private static final Map<Integer, MKOLUpdateElement> local = new LinkedHashMap<Integer, MKOLUpdateElement>();
    /** Downloads in progress: city id -> {uptime when (re)started, ratio then}. */
    private static final Map<Integer, long[]> started = new HashMap<Integer, long[]>();

    static {
        MKOLUpdateElement e = element(CITIES[3]);
        e.ratio = 100;
        e.status = MKOLUpdateElement.FINISHED;
        e.update = true;
        local.put(e.cityID, e);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    private static MKOLUpdateElement element(MKOLSearchRecord r) {
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = r.cityID;
        e.cityName = r.cityName;
        return e;
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (MKOLSearchRecord r : CITIES) {
            list.add(r);
        }
        return list;
    }

    /** The local maps, or null when there are none. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return local.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(local.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return local.get(cityID);
    }

    public boolean start(int cityID) {
        MKOLUpdateElement e = local.get(cityID);
        if (e == null) {
            for (MKOLSearchRecord r : CITIES) {
                if (r.cityID == cityID) {
                    e = element(r);
                    local.put(cityID, e);
                }
            }
            if (e == null) {
                return false;
            }
        }
        if (e.status == MKOLUpdateElement.DOWNLOADING || (e.ratio >= 100 && !e.update)) {
            return false;
        }
        if (e.ratio >= 100) {
            e.ratio = 0;
            e.update = false;
        }
        e.status = MKOLUpdateElement.DOWNLOADING;
        changed(cityID);
        step(e);
        return true;
    }

    /** The ratio now: 20% for each second since the download was (re)started. */
    private static int ratioNow(MKOLUpdateElement e) {
        long[] since = started.get(e.cityID);
        if (since == null) {
            return e.ratio;
        }
        return (int) Math.min(100, since[1] + 20 * ((SystemClock.uptimeMillis() - since[0]) / 1000));
    }

    private void step(final MKOLUpdateElement e) {
        started.put(e.cityID, new long[] {SystemClock.uptimeMillis(), e.ratio});
        handler.removeCallbacksAndMessages(e);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (e.status != MKOLUpdateElement.DOWNLOADING || local.get(e.cityID) != e) {
                    return;
                }
                e.ratio = ratioNow(e);
                if (e.ratio == 100) {
                    e.status = MKOLUpdateElement.FINISHED;
                    started.remove(e.cityID);
                } else {
                    handler.postDelayed(this, e, 1000);
                }
                changed(e.cityID);
            }
        }, e, 1000);
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement e = local.get(cityID);
        if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
            return false;
        }
        e.ratio = ratioNow(e);
        e.status = MKOLUpdateElement.SUSPENDED;
        started.remove(cityID);
        handler.removeCallbacksAndMessages(e);
        changed(cityID);
        return true;
    }

    /**
     * Only the in-memory entry is dropped, while the SDK also deletes the city's downloaded map
     * data.
     */
    public boolean remove(int cityID) {
        started.remove(cityID);
        if (local.remove(cityID) == null) {
            return false;
        }
        changed(cityID);
        return true;
    }

    public void destroy() {
        listener = null;
        for (MKOLUpdateElement e : local.values()) {
            if (e.status == MKOLUpdateElement.DOWNLOADING) {
                e.ratio = ratioNow(e);
                e.status = MKOLUpdateElement.SUSPENDED;
                started.remove(e.cityID);
            }
            handler.removeCallbacksAndMessages(e);
        }
    }

    private void changed(int cityID) {
        if (listener != null) {
            listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
        }
    }
}
