/*
 * Serializable holder of a single company id string, null until set.
 */
package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * A company that can supply a vehicle type (VehicleType.getSupplier).
 */
public class Supplier implements Serializable {
    private String companyId;

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}
