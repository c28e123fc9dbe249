/*
 * Carries a map centre together with a square RectangularBounds built around it, for place
 * searches.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.maps.android.SphericalUtil;

public class BoundsEvent {

    public RectangularBounds bounds;
    public LatLng center;

    public BoundsEvent(LatLng latLng) {
        // Each corner lies 100 km times √2, about 141 km, from the centre along bearings 225°
        // (south-west) and 45° (north-east), so the box reaches roughly 100 km in each direction.
        bounds = RectangularBounds.newInstance(
                SphericalUtil.computeOffset(latLng, 100000 * Math.sqrt(2.0), 225),
                SphericalUtil.computeOffset(latLng, 100000 * Math.sqrt(2.0), 45));
        center = latLng;
    }
}
