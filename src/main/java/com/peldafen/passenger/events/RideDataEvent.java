/*
 * Plain carrier of a ride with its driver and vehicle in public fields. One constructor assigns
 * all three, and each is kept as given rather than copied.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;

/**
 * New data of the active ride; driver and vehicle may be null.
 */
public class RideDataEvent {
    public Ride mRide;
    public Driver mDriver;
    public Vehicle mVehicle;

    public RideDataEvent(Ride ride, Driver driver, Vehicle vehicle) {
        mRide = ride;
        mDriver = driver;
        mVehicle = vehicle;
    }
}
