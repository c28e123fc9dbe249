package com.peldafen.passenger.events;

/**
 * Tells the activity that the server could not be reached.
 */
public class NoNetworkEvent {
}
