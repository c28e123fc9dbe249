/*
 * Stand-in for Adyen Checkout 2.x's CardDetails (the card fields sent with a payment). Not the
 * library's code: written for this project from how the app calls it. The stand-in payment handler
 * only reads the number and the holder name; the other fields are accepted and not kept.
 */
package com.adyen.checkout.core.model;

public final class CardDetails {

    private final String encryptedCardNumber;
    private final String holderName;

    private CardDetails(Builder builder) {
        encryptedCardNumber = builder.encryptedCardNumber;
        holderName = builder.holderName;
    }

    public String getEncryptedCardNumber() {
        return encryptedCardNumber;
    }

    public String getHolderName() {
        return holderName;
    }

    public static final class Builder {
        private String encryptedCardNumber;
        private String holderName;

        public Builder setEncryptedCardNumber(String encryptedCardNumber) {
            this.encryptedCardNumber = encryptedCardNumber;
            return this;
        }

        public Builder setEncryptedExpiryMonth(String encryptedExpiryMonth) {
            return this;
        }

        public Builder setEncryptedExpiryYear(String encryptedExpiryYear) {
            return this;
        }

        public Builder setEncryptedSecurityCode(String encryptedSecurityCode) {
            return this;
        }

        public Builder setHolderName(String holderName) {
            this.holderName = holderName;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            return this;
        }

        public Builder setStoreDetails(boolean storeDetails) {
            return this;
        }

        public CardDetails build() {
            return new CardDetails(this);
        }
    }
}
