// Stand-in for the Google Maps SDK (not usable here: it needs Google Play services and a map renderer).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
