/*
 * Stand-in for Adyen Checkout 2.x's EncryptedCard. Not the library's code: written for this project
 * from how the app calls it. Holds the fields made by the stand-in CardEncryptorImpl.
 */
package com.adyen.checkout.core.card;

public final class EncryptedCard {

    private final String encryptedNumber;
    private final String encryptedExpiryMonth;
    private final String encryptedExpiryYear;
    private final String encryptedSecurityCode;

    public EncryptedCard(String encryptedNumber, String encryptedExpiryMonth, String encryptedExpiryYear,
                         String encryptedSecurityCode) {
        this.encryptedNumber = encryptedNumber;
        this.encryptedExpiryMonth = encryptedExpiryMonth;
        this.encryptedExpiryYear = encryptedExpiryYear;
        this.encryptedSecurityCode = encryptedSecurityCode;
    }

    public String getEncryptedNumber() {
        return encryptedNumber;
    }

    public String getEncryptedExpiryMonth() {
        return encryptedExpiryMonth;
    }

    public String getEncryptedExpiryYear() {
        return encryptedExpiryYear;
    }

    public String getEncryptedSecurityCode() {
        return encryptedSecurityCode;
    }
}
