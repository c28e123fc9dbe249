/*
 * Keeps no fields: the backend passed to the package-private constructor is ignored, so nothing
 * here reaches the server.
 */
package com.peldafen.passenger.data.managers;

/**
 * Vehicles and vehicle types reach the app through rides (Ride.getVehicleTypes, Driver
 * activeVehicle), so this manager has no calls of its own yet.
 */
public class VehicleManager {

    VehicleManager(Backend backend) {
    }
}
