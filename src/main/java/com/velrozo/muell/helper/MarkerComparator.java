/*
 * Decides whether a map marker sits at a point of interest's coordinates, allowing a difference
 * below 0.0001 degrees on latitude and on longitude separately.
 */
package com.velrozo.muell.helper;

import com.google.android.gms.maps.model.Marker;
import com.velrozo.muell.datatypes.poi.Poi;

public class MarkerComparator {


    /**
     * Each axis is tested on its own, so the accepted area is a square, not a circle. A marker
     * 0.00005 off in latitude and 0.00009 off in longitude matches; one 0.00015 off on either axis
     * does not.
     */
    public static boolean compare(Poi poi, Marker marker) {
        double epsilonRadius = 0.0001;
        double latitudeDiff = Math.abs(poi.getCoords().latitude - marker.getPosition().latitude);
        if(latitudeDiff < epsilonRadius) {
            double longitudeDiff = Math.abs(poi.getCoords().longitude - marker.getPosition().longitude);
            if(longitudeDiff < epsilonRadius) {
                return true;
            }
        }
        return false;
    }
}
