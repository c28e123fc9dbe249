/*
 * Each constructor sets one of the two public fields and leaves the other null. The platform
 * Address is written with its full name because the model Address holds the short name here.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Address;

/**
 * An address for the order screen: either a geocoder result (mAddress) or a ready model
 * (mAddressModel).
 */
public class OrderAddressEvent {
    public android.location.Address mAddress;
    public Address mAddressModel;

    public OrderAddressEvent(android.location.Address address) {
        mAddress = address;
    }

    public OrderAddressEvent(Address addressModel) {
        mAddressModel = addressModel;
    }
}
