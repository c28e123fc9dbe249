package com.peldafen.passenger.events;

/**
 * Asks the hosting activity to confirm and close the app.
 */
public class CloseAppEvent {
}
