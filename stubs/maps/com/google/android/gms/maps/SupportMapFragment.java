// Plain stand-in for the Google Maps SDK, which cannot render here: it keeps what the app gives it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Shows an empty view and hands out one GoogleMap. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> waiting = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
    }

    /** Calls back right away when the view exists, else once it has been created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }
}
