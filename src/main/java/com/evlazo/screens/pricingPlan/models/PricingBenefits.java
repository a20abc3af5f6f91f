/*
 * Holds one benefits text; unlike its neighbours it is not Serializable.
 */
package com.evlazo.screens.pricingPlan.models;

public class PricingBenefits {
    private String pricingBenefits;

    public String getPricingBenefits() {
        return pricingBenefits;
    }

    public void setPricingBenefits(String pricingBenefits) {
        this.pricingBenefits = pricingBenefits;
    }
}
