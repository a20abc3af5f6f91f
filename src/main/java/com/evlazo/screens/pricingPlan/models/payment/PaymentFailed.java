package com.evlazo.screens.pricingPlan.models.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Why a payment failed: read from the backend's error answer, or made locally when PayU gave no
 * answer. timeStamp is in epoch seconds. Other fields of the error answer are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentFailed implements Serializable {

    public static final String TAG = PaymentFailed.class.getSimpleName();

    private long timeStamp;
    private String detail;

    public PaymentFailed() {
    }

    public PaymentFailed(long timeStamp, String detail) {
        this.timeStamp = timeStamp;
        this.detail = detail;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
