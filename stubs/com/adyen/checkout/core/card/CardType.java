/*
 * Stand-in for Adyen Checkout 2.x's CardType. Not the library's code: written for this project from
 * how the app calls it. estimate() matches the number's leading digits against each brand's
 * published prefix ranges (a partly typed number matches every range it could still fall in), so
 * more than one brand can come back, or none.
 */
package com.adyen.checkout.core.card;

import java.util.ArrayList;
import java.util.List;

public enum CardType {
    VISA("visa", new String[]{"4-4"}, 13, 16, 19),
    MASTERCARD("mc", new String[]{"51-55", "2221-2720"}, 16),
    AMERICAN_EXPRESS("amex", new String[]{"34-34", "37-37"}, 15),
    DINERS("diners", new String[]{"300-305", "36-36", "38-39"}, 14, 15, 16, 17, 18, 19),
    DISCOVER("discover", new String[]{"6011-6011", "644-649", "65-65"}, 16, 17, 18, 19),
    JCB("jcb", new String[]{"3528-3589"}, 16, 17, 18, 19),
    UNIONPAY("cup", new String[]{"62-62"}, 16, 17, 18, 19),
    MAESTRO("maestro", new String[]{"50-50", "56-69"}, 12, 13, 14, 15, 16, 17, 18, 19);

    private final String txVariant;
    private final String[] ranges;
    private final int[] lengths;

    CardType(String txVariant, String[] ranges, int... lengths) {
        this.txVariant = txVariant;
        this.ranges = ranges;
        this.lengths = lengths;
    }

    public String getTxVariant() {
        return txVariant;
    }

    /** The number lengths this brand issues. */
    public int[] getLengths() {
        return lengths;
    }

    /** The brands the number (separators and spaces ignored) may belong to, best guesses first. */
    public static List<CardType> estimate(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        List<CardType> result = new ArrayList<>();
        if (digits.isEmpty()) {
            return result;
        }
        for (CardType type : values()) {
            for (String range : type.ranges) {
                if (inRange(digits, range)) {
                    result.add(type);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean inRange(String digits, String range) {
        String[] bounds = range.split("-");
        int n = Math.min(digits.length(), bounds[0].length());
        long prefix = Long.parseLong(digits.substring(0, n));
        return prefix >= Long.parseLong(bounds[0].substring(0, n))
                && prefix <= Long.parseLong(bounds[1].substring(0, n));
    }
}
