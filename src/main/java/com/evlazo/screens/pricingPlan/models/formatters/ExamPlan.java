/*
 * Wraps an exam-level plan with its content duration and with the image URL that matches the
 * device density, and orders such plans for display.
 */
package com.evlazo.screens.pricingPlan.models.formatters;

import com.evlazo.screens.pricingPlan.models.Image;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.utils.MainApplication;

import java.io.Serializable;

public class ExamPlan implements Serializable, Comparable<ExamPlan> {

    public static final String TAG = ExamPlan.class.getSimpleName();

    private Plan plan;
    private Integer contentDuration;
    private String imageUrl;

    public ExamPlan(Plan plan, Integer contentDuration) {
        this.plan = plan;
        this.contentDuration = contentDuration;
        // The first image whose type equals MainApplication.getDpi() wins. With no images or no
        // match, imageUrl stays null.
        if (plan.getImages() != null) {
            for (Image image : plan.getImages()) {
                if (image.getType().equals(MainApplication.getDpi())) {
                    this.imageUrl = image.getUrl();
                    break;
                }
            }
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Plan getPlan() {
        return plan;
    }

    public Integer getContentDuration() {
        return contentDuration;
    }

    @Override
    public int compareTo(ExamPlan another) {
        int v = plan.getListPrice().compareTo(another.getPlan().getListPrice());
        if (v == 0) {
            v = plan.getMaxRetailPrice().compareTo(another.getPlan().getMaxRetailPrice());
            if (v == 0) {
                v = plan.getName().compareTo(another.getPlan().getName());
            } else {
                v = (-1) * v;
            }
        }
        return v;
    }
}
