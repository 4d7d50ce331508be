package com.velrozo.muell.datatypes.poi;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * The answer of poi_with_types (the lists poi and poi_types) and also one centre of that list
 * (id, name, type, description, coords and the types it belongs to).
 */
public class Poi {
    private List<Poi> poi;
    private List<PoiType> poi_types;
    private String id;
    private String name;
    private String type;
    private String description;
    private LatLng coords;

    public List<Poi> getPoi() {
        return poi;
    }

    public List<PoiType> getPoi_types() {
        return poi_types;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public LatLng getCoords() {
        return coords;
    }
}
