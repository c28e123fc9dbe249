/*
 * Plain data holder for a name and a phone number, each read and written through bean accessors
 * and null until set.
 */
package com.peldafen.passenger.data.models;

/**
 * The company of the logged-in user (GET users/:id/company), cached as JSON in the preferences.
 */
public class Company extends Model {
    private String name;
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
