/*
 * Pairs a coupon code with the plans it should apply to. Instances come only from getInstance,
 * which stores both arguments as given, so later changes to the passed list show through getPlans.
 */
package com.evlazo.screens.pricingPlan.models.coupon;

import com.evlazo.screens.pricingPlan.models.Plan;

import java.util.List;

public class ApplyCouponRequest {

    private String couponCode;
    private List<Plan> plans;

    public static ApplyCouponRequest getInstance(String couponCode, List<Plan> plans) {
        return new ApplyCouponRequest(couponCode, plans);
    }

    private ApplyCouponRequest(String couponCode, List<Plan> plans) {
        this.couponCode = couponCode;
        this.plans = plans;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public List<Plan> getPlans() {
        return plans;
    }
}
