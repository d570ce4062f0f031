// Stand-in for the Google Maps SDK (not usable here: it needs Google Play services and a map renderer).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
