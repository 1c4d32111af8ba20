// Stand-in for the Maps SDK's com.google.android.gms.maps.SupportMapFragment (play-services-maps): an
// androidx Fragment whose plain view the map fills with its markers, open info window and lines (see
// GoogleMap); the map goes to the getMapAsync callbacks once the view exists, later on the main
// thread; then the map reports its first camera position.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions options = new GoogleMapOptions();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(view, options);
        deliver(map, true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /**
     * Unlike the Maps SDK, which throws IllegalStateException off the main thread, this stub
     * accepts a call from any thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) {
            deliver(map, false);
        }
    }

    private void deliver(GoogleMap ready, boolean firstLayout) {
        handler.post(() -> {
            if (map != ready) {
                return;
            }
            List<OnMapReadyCallback> waiting = new ArrayList<>(callbacks);
            callbacks.clear();
            for (OnMapReadyCallback callback : waiting) {
                callback.onMapReady(ready);
            }
            if (firstLayout) {
                ready.cameraChanged();
            }
        });
    }
}
