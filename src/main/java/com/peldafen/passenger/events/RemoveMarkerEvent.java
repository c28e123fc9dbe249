/*
 * Holds one public flag fixed at construction, with the same meaning as AddMarkerEvent's pickup
 * flag.
 */
package com.peldafen.passenger.events;

/**
 * Removes the pickup (true) or destination (false) marker from the map.
 */
public class RemoveMarkerEvent {
    public boolean mPickupLocation;

    public RemoveMarkerEvent(boolean pickupLocation) {
        mPickupLocation = pickupLocation;
    }
}
