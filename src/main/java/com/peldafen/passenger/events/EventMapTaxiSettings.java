/*
 * The no-argument constructor leaves both flags false, which means the map draws the taxis. The
 * boolean constructor sets only the remove flag, and dontDraw is the only flag with a setter.
 */
package com.peldafen.passenger.events;

/**
 * Tells the map (sticky) whether to draw the taxis around: dontDraw stops drawing, removetaxis
 * also takes the drawn taxis off the map; with neither the map draws them.
 */
public class EventMapTaxiSettings {
    private boolean mDontDraw;
    private boolean mRemoveTaxis;

    public EventMapTaxiSettings() {
    }

    public EventMapTaxiSettings(boolean removeTaxis) {
        mRemoveTaxis = removeTaxis;
    }

    public boolean dontDraw() {
        return mDontDraw;
    }

    public void setDontDraw(boolean dontDraw) {
        mDontDraw = dontDraw;
    }

    public boolean removetaxis() {
        return mRemoveTaxis;
    }
}
