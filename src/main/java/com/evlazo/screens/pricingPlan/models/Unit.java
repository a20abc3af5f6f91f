package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

/**
 * A unit of a subject as the pricing API returns it; unit plans point to it by unitId.
 */
public class Unit implements Serializable {

    private Integer id;
    private UnitStat unitStat;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public UnitStat getUnitStat() {
        return unitStat;
    }

    public void setUnitStat(UnitStat unitStat) {
        this.unitStat = unitStat;
    }
}
