/*
 * Stand-in for Adyen Checkout 2.x's CardValidatorImpl. Not the library's code: written for this
 * project from how the app calls it. Number validation is done for real: the separator is dropped,
 * the length must be one the estimated brand issues (12 to 19 for an unknown brand), and the Luhn
 * check digit must match.
 */
package com.adyen.checkout.core.card.internal;

import com.adyen.checkout.core.card.CardType;
import com.adyen.checkout.core.card.CardValidator;

import java.util.List;

public final class CardValidatorImpl implements CardValidator {

    private final char numberSeparator;

    /** The expiry-date separator is only used by date validation, which the app does itself. */
    public CardValidatorImpl(char numberSeparator, char expiryDateSeparator) {
        this.numberSeparator = numberSeparator;
    }

    @Override
    public ValidationResult validateNumber(String number) {
        String digits = number == null ? "" : number.replace(String.valueOf(numberSeparator), "");
        if (digits.isEmpty()) {
            return new ValidationResult(Validity.PARTIAL);
        }
        if (!digits.matches("[0-9]+")) {
            return new ValidationResult(Validity.INVALID);
        }
        List<CardType> types = CardType.estimate(digits);
        boolean lengthFits = false;
        int maxLength = 0;
        if (types.isEmpty()) {
            lengthFits = digits.length() >= 12 && digits.length() <= 19;
            maxLength = 19;
        }
        for (CardType type : types) {
            for (int length : type.getLengths()) {
                lengthFits |= length == digits.length();
                maxLength = Math.max(maxLength, length);
            }
        }
        if (lengthFits && luhn(digits)) {
            return new ValidationResult(Validity.VALID);
        }
        return new ValidationResult(digits.length() < maxLength ? Validity.PARTIAL : Validity.INVALID);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
