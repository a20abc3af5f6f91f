/*
 * Mutable holder for a coupon code and four money amounts: a plan price, a plan discount, a coupon
 * discount and a plan sale price. It has no logic. Every field starts null and changes only
 * through its setter, so readers must allow for null amounts.
 */
package com.evlazo.screens.pricingPlan.models.coupon;

import java.math.BigDecimal;

public class CouponResponse {

    private String couponCode;
    /**
     * BigDecimal keeps amounts exact, but equals also compares scale, so price comparisons should
     * use compareTo.
     */
    private BigDecimal planPrice;
    private BigDecimal planDiscount;
    private BigDecimal couponDiscount;
    private BigDecimal planSalePrice;

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public BigDecimal getPlanPrice() {
        return planPrice;
    }

    public void setPlanPrice(BigDecimal planPrice) {
        this.planPrice = planPrice;
    }

    public BigDecimal getPlanDiscount() {
        return planDiscount;
    }

    public void setPlanDiscount(BigDecimal planDiscount) {
        this.planDiscount = planDiscount;
    }

    public BigDecimal getCouponDiscount() {
        return couponDiscount;
    }

    public void setCouponDiscount(BigDecimal couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public BigDecimal getPlanSalePrice() {
        return planSalePrice;
    }

    public void setPlanSalePrice(BigDecimal planSalePrice) {
        this.planSalePrice = planSalePrice;
    }
}
