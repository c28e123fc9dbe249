package com.peldafen.passenger.events;

/**
 * Marker for a forward step in the order flow.
 */
public class OrderNextEvent {
}
