/*
 * Keys a pair of group and child indexes by the text "group"+i+"child"+j, so (1, 12) gives
 * "group1child12"; equals and hashCode compare only that text.
 */
package com.evlazo.screens.pricingPlan;

public class GroupChild {
    private String gc;

    public GroupChild(int i, int j) {
        gc = "group"+i+"child"+j;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupChild that = (GroupChild) o;

        if (gc != null ? !gc.equals(that.gc) : that.gc != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return gc.hashCode();
    }
}
