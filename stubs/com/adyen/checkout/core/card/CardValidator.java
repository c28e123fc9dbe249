/*
 * Stand-in for Adyen Checkout 2.x's CardValidator. Not the library's code: written for this project
 * from how the app calls it (validateNumber and the result's validity).
 */
package com.adyen.checkout.core.card;

public interface CardValidator {

    ValidationResult validateNumber(String number);

    enum Validity {
        /** Complete and correct. */
        VALID,
        /** Correct so far, but not complete yet. */
        PARTIAL,
        /** Wrong: more typing cannot make it correct. */
        INVALID
    }

    final class ValidationResult {
        private final Validity validity;

        public ValidationResult(Validity validity) {
            this.validity = validity;
        }

        public Validity getValidity() {
            return validity;
        }
    }
}
