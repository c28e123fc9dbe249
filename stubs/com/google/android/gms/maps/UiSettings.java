/*
 * Stand-in for UiSettings of the Google Play services maps library. Its host (Google Play services
 * on a device) and the map renderer do not exist here, so the settings are only kept. Own code.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * Values are stored but never read; the library's is...Enabled getters are absent.
     */
    private boolean mIndoorLevelPicker = true;
    private boolean mMapToolbar = true;
    private boolean mTiltGestures = true;
    private boolean mRotateGestures = true;
    private boolean mMyLocationButton = true;

    UiSettings() {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPicker = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }
}
