package d.d.b.a;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Geometry on the earth's sphere.
 */
public class GeoUtils {

    /**
     * The point distanceMeters away from from, heading degrees clockwise from north.
     */
    public static LatLng computeOffset(LatLng from, double distanceMeters, double heading) {
        return SphericalUtil.computeOffset(from, distanceMeters, heading);
    }
}
