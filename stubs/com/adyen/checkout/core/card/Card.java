/*
 * Stand-in for Adyen Checkout 2.x's Card (the card data the shopper typed). Not the library's code:
 * written for this project from how the app calls it.
 */
package com.adyen.checkout.core.card;

public final class Card {

    private final String number;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String securityCode;

    private Card(Builder builder) {
        number = builder.number;
        expiryMonth = builder.expiryMonth;
        expiryYear = builder.expiryYear;
        securityCode = builder.securityCode;
    }

    /** The number as typed, separators included. */
    public String getNumber() {
        return number;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }

    /** The four-digit year. */
    public Integer getExpiryYear() {
        return expiryYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public static final class Builder {
        private String number;
        private Integer expiryMonth;
        private Integer expiryYear;
        private String securityCode;

        public Builder setNumber(String number) {
            this.number = number;
            return this;
        }

        public Builder setExpiryDate(int month, int year) {
            expiryMonth = month;
            expiryYear = year;
            return this;
        }

        public Builder setSecurityCode(String securityCode) {
            this.securityCode = securityCode;
            return this;
        }

        public Card build() {
            return new Card(this);
        }
    }
}
