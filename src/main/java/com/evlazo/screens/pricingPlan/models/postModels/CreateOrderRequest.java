/*
 * Holds the data for an order-creation request: an optional coupon code, an attempt id, a sale
 * price and the chosen plans. It is filled either through the four-argument constructor or field
 * by field with setters, and no value is checked, so any field may stay null.
 */
package com.evlazo.screens.pricingPlan.models.postModels;

import com.evlazo.screens.pricingPlan.models.Plan;

import java.math.BigDecimal;
import java.util.List;

/*ID and Price of the selected subject/units/Price
in json array.*/
public class CreateOrderRequest {

    private String couponCode;
    private Long attemptId;
    private BigDecimal salePrice;
    private List<Plan> plans;

    /**
     * The no-argument constructor leaves all four fields null until the setters run.
     */
    public CreateOrderRequest() {
    }

    public CreateOrderRequest(String couponCode, Long attemptId, BigDecimal salePrice, List<Plan> plans) {
        this.couponCode = couponCode;
        this.attemptId = attemptId;
        this.salePrice = salePrice;
        // The list reference is kept as passed, not copied, so later edits to the caller's list
        // show up here; setPlans stores its argument the same way.
        this.plans = plans;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public Long getAttemptId() {
        return attemptId;
    }

    public void setAttemptId(Long attemptId) {
        this.attemptId = attemptId;
    }

    public BigDecimal getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }

    public List<Plan> getPlans() {
        return plans;
    }

    public void setPlans(List<Plan> plans) {
        this.plans = plans;
    }
}
