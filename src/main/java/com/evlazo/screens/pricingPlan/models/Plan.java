/*
 * Describes one purchasable plan: its two prices, remark, popularity, status, access level, the
 * subject, exam and unit ids it relates to, and images. Identity rests on id alone, since equals
 * and hashCode use nothing else, so two plans with the same id match in sets and maps whatever
 * their other fields hold. compareTo gives a price-based sort order, checkedState is a selection
 * flag outside identity and toString, and PlanImageMixin lets a Jackson mapper leave images out.
 */
package com.evlazo.screens.pricingPlan.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Plan implements Serializable, Comparable<Plan> {

    private Integer id;
    private String name;
    private BigDecimal maxRetailPrice;
    private BigDecimal listPrice;
    private String remark;
    private Boolean popular;
    private Status status;
    private PlanAccessLevelEnum accessLevel;
    private Integer subjectId;
    private Integer examId;
    private Integer unitId;
    private ArrayList<Image> images;
    /**
     * Primitive, so it starts false; it is not part of equals, hashCode or toString, so toggling
     * it never changes a plan's identity.
     */
    private boolean checkedState;

    public boolean isCheckedState() {
        return checkedState;
    }

    public void setCheckedState(boolean checkedState) {
        this.checkedState = checkedState;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getMaxRetailPrice() {
        return maxRetailPrice;
    }

    public void setMaxRetailPrice(BigDecimal maxRetailPrice) {
        this.maxRetailPrice = maxRetailPrice;
    }

    public BigDecimal getListPrice() {
        return listPrice;
    }

    public void setListPrice(BigDecimal listPrice) {
        this.listPrice = listPrice;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getPopular() {
        return popular;
    }

    public void setPopular(Boolean popular) {
        this.popular = popular;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public PlanAccessLevelEnum getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(PlanAccessLevelEnum accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Integer getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public Integer getExamId() {
        return examId;
    }

    public void setExamId(Integer examId) {
        this.examId = examId;
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Plan) {
            Plan plan = (Plan) obj;
            // Compares ids only and calls getId on the other plan, so that plan needs a non-null
            // id; equal ids make plans equal even if prices or names differ.
            return plan.getId().equals(this.id);
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Unboxes id, so id must be non-null; keep it unchanged while the plan is in a HashSet or
        // is a HashMap key, or lookups will miss it.
        return this.id;
    }

    @Override
    public String toString() {
        return "Plan{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", maxRetailPrice=" + maxRetailPrice +
                ", listPrice=" + listPrice +
                ", remark='" + remark + '\'' +
                ", popular=" + popular +
                ", status=" + status +
                ", accessLevel=" + accessLevel +
                ", subjectId=" + subjectId +
                ", examId=" + examId +
                ", unitId=" + unitId +
                ", images=" + images +
                '}';
    }

    @Override
    public int compareTo(Plan another) {
        // List price ascending comes first, so 100 sorts before 200; listPrice, maxRetailPrice and
        // name must all be non-null. On a tie in list price, plans go by max retail price
        // descending, then by name ascending. Example: two plans both listed at 100 with MRPs 150
        // and 200 give -1, which is flipped to 1, so the 200 plan sorts first.
        int status = this.getListPrice().compareTo(another.getListPrice());
        if (status == 0) {
            status = this.getMaxRetailPrice().compareTo(another.getMaxRetailPrice());
            if (status == 0) {
                status = this.getName().compareTo(another.getName());
            } else {
                // BigDecimal.compareTo returns only -1, 0 or 1, so negating it reverses the MRP
                // order without overflow.
                status *= -1;
            }
        }
        return status;
    }

    public interface PlanImageMixin {

        @JsonIgnore
        ArrayList<Image> getImages();

    }
}
