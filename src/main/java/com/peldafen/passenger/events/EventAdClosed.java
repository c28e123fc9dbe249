package com.peldafen.passenger.events;

/**
 * Posted (sticky) when the advertisement is closed.
 */
public class EventAdClosed {
}
