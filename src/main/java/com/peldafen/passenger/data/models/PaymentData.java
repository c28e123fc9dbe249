/*
 * Wraps a payment record whose details sit in a loosely typed data map, and derives display values
 * from that map: brand, masked number, expiry, holder name, type and on-account status. Nested
 * entries such as card, bank, user, paypal and debtor may arrive as either a HashMap or a
 * JSONObject, so most getters check the runtime type and read each shape separately. The derived
 * getters return null when the entries they need are absent, and a JSONException raised while
 * reading a JSONObject is printed and turned into null. paymentMethodId, status and userId are
 * plain fields kept apart from the map.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentData extends Model {

    /**
     * Raw payment details keyed by section name. Every derived getter dereferences this map, so
     * setData must run before any of them is called.
     */
    private HashMap<String, Object> data;
    private String paymentMethodId;
    /**
     * Kept apart from the "status" entry inside data, which is the one getOnAccountStatus and
     * getType read.
     */
    private String status;
    private String userId;

    /**
     * Prefers a top-level "brand" entry. Otherwise, for a bank entry, it returns the bank's
     * "logo", or its "bankName" when Utils.isNull rejects the logo. A JSONObject bank whose lookup
     * throws is logged and ends in null, and so does a bank entry of any other type.
     */
    @Transient
    public String getBrand() {
        if (!Utils.isNull(data.get("brand")))
            return ((String) data.get("brand"));
        else if (!Utils.isNull(data.get("bank"))) {
            if (data.get("bank") instanceof HashMap) {
                if (!Utils.isNull(((HashMap) data.get("bank")).get("logo")))
                    return ((String) ((HashMap) data.get("bank")).get("logo"));
                else
                    return ((String) ((HashMap) data.get("bank")).get("bankName"));
            } else if (data.get("bank") instanceof JSONObject) {
                try {
                    if (!Utils.isNull(((JSONObject) data.get("bank")).getString("logo")))
                        return (((JSONObject) data.get("bank")).getString("logo"));
                    else
                        return (((JSONObject) data.get("bank")).getString("bankName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * A card is preferred over a bank. A card's "number" is placed after three groups of
     * asterisks, so number "4242" gives "**** **** **** 4242". For a bank, the regex replaces
     * every word character that has at least four more word characters after it with '*', so iban
     * "AB12CD34" becomes "****CD34". Which branch runs depends on whether either entry is a
     * JSONObject or a HashMap.
     */
    @Transient
    public String getCardNumber() {
        if (data.get("card") instanceof JSONObject || data.get("bank") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    return String.format("**** **** **** %s", ((JSONObject) data.get("card")).getString("number"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (data.get("bank") != null && !((JSONObject) data.get("bank")).isNull("iban")) {

                try {
                    return ((JSONObject) data.get("bank")).getString("iban").replaceAll("\\w(?=\\w{4})", "*");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null)
                return String.format("**** **** **** %s", (String) ((HashMap) data.get("card")).get("number"));
            else if (data.get("bank") != null && ((HashMap) data.get("bank")).get("iban") != null)
                return ((String) ((HashMap) data.get("bank")).get("iban")).replaceAll("\\w(?=\\w{4})", "*");
        }

        return null;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    /**
     * Joins the card's "expiryMonth" and "expiryYear" with a slash, month first. Without a card
     * entry of either supported type it returns null. In the HashMap form, a missing key is
     * formatted as the text "null".
     */
    @Transient
    public String getExpireDate() {
        if (data.get("card") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    return String.format("%s/%s", ((JSONObject) data.get("card")).getString("expiryMonth"),
                            ((JSONObject) data.get("card")).get("expiryYear"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } else if (data.get("card") instanceof HashMap) {
            if (data.get("card") != null)
                return String.format("%s/%s", ((HashMap) data.get("card")).get("expiryMonth"),
                        ((HashMap) data.get("card")).get("expiryYear"));
        }

        return null;
    }

    /**
     * For a card the owner is "holderName". For a bank it is "ownerName", falling back to the
     * "user" entry's first_name and last_name joined by a space. The paypal "paypalEmail" and then
     * the debtor "holderName" are tried only when neither card nor bank is a JSONObject or a
     * HashMap.
     */
    @Transient
    public String getHolderName() {
        if (data.get("card") instanceof JSONObject || data.get("bank") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    return ((JSONObject) data.get("card")).getString("holderName");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (data.get("bank") != null) {
                try {
                    if (!Utils.isNull(((JSONObject) data.get("bank")).getString("ownerName")))
                        return ((JSONObject) data.get("bank")).getString("ownerName");
                    else if (!Utils.isNull(data.get("user")))
                        return String.format("%s %s",
                                ((JSONObject) data.get("user")).getString("first_name"),
                                ((JSONObject) data.get("user")).getString("last_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null)
                return (String) ((HashMap) data.get("card")).get("holderName");
            else if (data.get("bank") != null) {
                if (!Utils.isNull(((HashMap) data.get("bank")).get("ownerName")))
                    return (String) ((HashMap) data.get("bank")).get("ownerName");
                else if (!Utils.isNull(data.get("user")))
                    return String.format("%s %s", ((HashMap) data.get("user")).get("first_name"), ((HashMap) data.get("user")).get("last_name"));
            }
        } else {
            // paypal and debtor are read as HashMap or JSONObject values.
            if (!Utils.isNull(data.get("paypal")))
                return data.get("paypal") instanceof JSONObject ? ((JSONObject) data.get("paypal")).optString("paypalEmail", null) : (String) ((HashMap) data.get("paypal")).get("paypalEmail");
            else if (!Utils.isNull(data.get("debtor")))
                return data.get("debtor") instanceof JSONObject ? ((JSONObject) data.get("debtor")).optString("holderName", null) : (String) ((HashMap) data.get("debtor")).get("holderName");
        }

        return null;
    }

    @Transient
    public String getLabel() {
        return (String) data.get("label");
    }

    /**
     * Reads the "status" entry of data, not the status field, and returns null when Utils.isNull
     * rejects it.
     */
    @Transient
    public String getOnAccountStatus() {
        if (!Utils.isNull(data.get("status")))
            return (String) data.get("status");
        else
            return null;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Classifies by the first present entry in the order card, bank, status, paypal. A map holding
     * both card and bank therefore reports "card", and a "status" entry is reported as "account".
     * Returns null when none of these is present, which includes a map holding only a debtor
     * entry.
     */
    @Transient
    public String getType() {
        if (!Utils.isNull(data.get("card")))
            return "card";
        else if (!Utils.isNull(data.get("bank")))
            return "bank";
        else if (!Utils.isNull(data.get("status")))
            return "account";
        else if (!Utils.isNull(data.get("paypal")))
            return "paypal";

        return null;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Stores the given map reference itself. The derived getters read it on each call, so later
     * changes to the passed map show up in their results.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
