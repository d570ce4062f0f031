// Stand-in for the Google Maps SDK (not usable here: it needs Google Play services and a map renderer).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private String mTitle;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setRotation(float rotation) {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
    }
}
