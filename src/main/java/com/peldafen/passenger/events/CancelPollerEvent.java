package com.peldafen.passenger.events;

/**
 * Stops the ride poller of the ActiveRideFragment, e.g. after cancelling the ride.
 */
public class CancelPollerEvent {
}
