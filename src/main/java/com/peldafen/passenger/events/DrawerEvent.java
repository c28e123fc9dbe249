/*
 * Carries one public boolean chosen at construction.
 */
package com.peldafen.passenger.events;

/**
 * Opens (true) or closes (false) the navigation drawer.
 */
public class DrawerEvent {
    public boolean mOpen;

    public DrawerEvent(boolean open) {
        mOpen = open;
    }
}
