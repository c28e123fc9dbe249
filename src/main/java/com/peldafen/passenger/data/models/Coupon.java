/*
 * Plain data holder for a coupon as read from the backend. Every value, including the amount, is
 * kept as a string behind getters and setters, and the id and persistence come from Model.
 */
package com.peldafen.passenger.data.models;

public class Coupon extends Model {

    /**
     * Kept as text; no numeric parsing or validation happens here.
     */
    private String amount;

    private String code;

    private String couponId;

    private String discountType;

    private String type;

    public String getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getType() {
        return type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setType(String type) {
        this.type = type;
    }
}
