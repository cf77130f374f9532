// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** An icon given by a drawable resource id. */
public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    Drawable getDrawable(Context context) {
        if (resourceId == 0) {
            return null;
        }
        try {
            return context.getResources().getDrawable(resourceId, null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
