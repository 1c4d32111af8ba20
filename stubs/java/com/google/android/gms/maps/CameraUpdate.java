// Stand-in for the Maps SDK's com.google.android.gms.maps.CameraUpdate (play-services-maps): a move
// that the map turns into its new camera position when it applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {
    final Function<GoogleMap, CameraPosition> move;

    CameraUpdate(Function<GoogleMap, CameraPosition> move) {
        this.move = move;
    }
}
