/*
 * Holds a pick-up and a drop point, each with coordinates, a time of day and a notification
 * distance that starts at DEFAULT_DISTANCE. Coordinates go in as doubles but are stored as text.
 * They are parsed back through Utils.parseDouble whenever they are read.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PickDropModel implements Serializable {

    public static final int DEFAULT_DISTANCE = 1000;

    private LocationTimeModel pick_up;
    private LocationTimeModel drop;

    public LocationTimeModel getPickup() {
        // When pick_up is null this returns a new LocationTimeModel that is not stored, so edits
        // made to it are lost. getDrop behaves the same way for drop.
        return pick_up == null ? new LocationTimeModel() : pick_up;
    }

    public LocationTimeModel getDrop() {
        return drop == null ? new LocationTimeModel() : drop;
    }

    public static class LocationTimeModel implements Serializable {

        private String lat;
        private String lng;
        private Time time;
        /**
         * Starts at DEFAULT_DISTANCE (1000) and changes only through setNotifyAround, whose
         * parameter name gives meters as the unit.
         */
        private int notify_around = DEFAULT_DISTANCE;

        public int getNotify_around() {
            return notify_around;
        }

        public void setNotifyAround(int meter) {
            notify_around = meter;
        }

        public LatLng getLatLng() {
            return new LatLng(getLat(), getLng());
        }

        public double getLat() {
            // Parses the stored text, passing 0 as the second argument to Utils.parseDouble.
            // setLat(12.5) stores "12.5", which reads back here as 12.5.
            return Utils.parseDouble(lat, 0);
        }

        public void setLat(double lat) {
            this.lat = String.valueOf(lat);
        }

        /**
         * Returns the raw stored text, which is null until lat has been set.
         */
        public String getLatString() {
            return lat;
        }

        public double getLng()
        {
            return Utils.parseDouble(lng, 0);
        }

        public void setLng(double lng) {
            this.lng = String.valueOf(lng);
        }

        public Time getTime() {
            return time;
        }

        public void setTime(Time time) {
            this.time = time;
        }

        public static class Time implements Serializable {

            private int hours;
            private int minutes;

            public int getHours() {
                return hours;
            }

            public void setHours(int hours) {
                this.hours = hours;
            }

            public int getMinutes() {
                return minutes;
            }

            public void setMinutes(int minutes) {
                this.minutes = minutes;
            }

        }

    }

}
