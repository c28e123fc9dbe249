package com.peldafen.passenger.data.models;

/**
 * The duration in traffic part of an Eta: value in seconds, text for display.
 */
public class DurationInTraffic extends Duration {
}
