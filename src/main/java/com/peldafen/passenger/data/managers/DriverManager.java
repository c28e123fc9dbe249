/*
 * Holds no state: the package-private constructor takes the backend but does not keep it.
 */
package com.peldafen.passenger.data.managers;

/**
 * Drivers reach the app inside rides (Ride.getDriver), so this manager has no calls of its own yet.
 */
public class DriverManager {

    DriverManager(Backend backend) {
    }
}
