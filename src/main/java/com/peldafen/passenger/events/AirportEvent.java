/*
 * Mutable holder of found places: the list is null until setData is called, and getData returns it
 * as stored.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.FilterPlace;

import java.util.ArrayList;

/**
 * Airports found near a position.
 */
public class AirportEvent {
    private ArrayList<FilterPlace> mData;

    public ArrayList<FilterPlace> getData() {
        return mData;
    }

    public void setData(ArrayList<FilterPlace> data) {
        mData = data;
    }
}
