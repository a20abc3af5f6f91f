/*
 * Carries three amounts (total to pay, coupon discount, total saving) as a Serializable bundle;
 * nothing here computes or checks them, so whoever fills it keeps the relation among the three.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;
import java.math.BigDecimal;

public class BigDecimalValues implements Serializable {
    /**
     * BigDecimal keeps exact decimals; compare with compareTo, since equals also weighs scale,
     * making 10.0 and 10.00 unequal.
     */
    private BigDecimal totalPriceToPay;
    private BigDecimal couponDiscountDecimal;
    private BigDecimal totalSaveDecimal;

    public BigDecimal getTotalPriceToPay() {
        return totalPriceToPay;
    }

    public void setTotalPriceToPay(BigDecimal totalPriceToPay) {
        this.totalPriceToPay = totalPriceToPay;
    }

    public BigDecimal getCouponDiscountDecimal() {
        return couponDiscountDecimal;
    }

    public void setCouponDiscountDecimal(BigDecimal couponDiscountDecimal) {
        this.couponDiscountDecimal = couponDiscountDecimal;
    }
    public BigDecimal getTotalSaveDecimal() {
        return totalSaveDecimal;
    }

    public void setTotalSaveDecimal(BigDecimal totalSaveDecimal) {
        this.totalSaveDecimal = totalSaveDecimal;
    }
}
