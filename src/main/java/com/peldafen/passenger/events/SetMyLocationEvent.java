package com.peldafen.passenger.events;

/**
 * Moves the map to the current location.
 */
public class SetMyLocationEvent {
}
