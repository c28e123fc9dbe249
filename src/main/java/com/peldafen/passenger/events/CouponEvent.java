/*
 * Carries the discounted price and the coupon id to listeners once a coupon has been applied.
 */
package com.peldafen.passenger.events;

/**
 * Indicates a coupon has been selected and applied
 */
public class CouponEvent {
    private float mDiscountedPrice;
    private String mCouponId;
    private boolean mUseCoupon;

    public float getDiscountedPrice() {
        return mDiscountedPrice;
    }

    public CouponEvent(float discountedPrice, String couponId) {
        mDiscountedPrice = discountedPrice;
        mCouponId = couponId;
        // The only constructor sets this flag to true and there is no setter, so every instance
        // reports isUseCoupon() as true.
        mUseCoupon = true;
    }

    public String getCouponId() {
        return mCouponId;
    }

    public boolean isUseCoupon() {
        return mUseCoupon;
    }
}
