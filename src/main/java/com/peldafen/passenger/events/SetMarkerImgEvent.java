/*
 * Each constructor sets one field. The int constructor boxes the resource id, while the boolean
 * constructor leaves resId null, and that null tells the two uses apart.
 */
package com.peldafen.passenger.events;

/**
 * Sets the image of the centre pin (resId), or hides or shows it.
 */
public class SetMarkerImgEvent {
    public Integer resId;
    public boolean hideMarker;

    public SetMarkerImgEvent(int resId) {
        this.resId = resId;
    }

    public SetMarkerImgEvent(boolean hideMarker) {
        this.hideMarker = hideMarker;
    }
}
