package com.velrozo.muell.helper;

import com.google.android.gms.maps.model.Marker;
import com.velrozo.muell.datatypes.poi.Poi;

public class MarkerComparator {


    /**
     * True only when both latitude and longitude differ by strictly less than 0.0001 degrees.
     */
    public static boolean compare(Poi poi, Marker marker) {
        double epsilonRadius = 0.0001;
        double diff1 = Math.abs(poi.getCoords().latitude - marker.getPosition().latitude);
        if(diff1 < epsilonRadius) {
            double diff2 = Math.abs(poi.getCoords().longitude - marker.getPosition().longitude);
            if(diff2 < epsilonRadius) {
                return true;
            }
        }
        return false;
    }
}
