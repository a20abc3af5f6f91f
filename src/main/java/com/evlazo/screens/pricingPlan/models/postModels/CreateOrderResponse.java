/*
 * Carries the reply to an order request: a numeric id, a PayU payload object and the PayU URL
 * string, exposed through plain getters and setters.
 */
package com.evlazo.screens.pricingPlan.models.postModels;

import java.io.Serializable;

/*response object
It contains the details of payUPayload and payUUrl.*/
public class CreateOrderResponse implements Serializable {

    /**
     * Resolves to the simple class name, CreateOrderResponse.
     */
    public static final String TAG = CreateOrderResponse.class.getSimpleName();

    private Integer id;
    /**
     * Java serialization of an instance with a non-null payload succeeds only if PayUPayload is
     * Serializable as well.
     */
    private PayUPayload payUPayload;
    private String payUUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public PayUPayload getPayUPayload() {
        return payUPayload;
    }

    public void setPayUPayload(PayUPayload payUPayload) {
        this.payUPayload = payUPayload;
    }

    public String getPayUUrl() {
        return payUUrl;
    }

    public void setPayUUrl(String payUUrl) {
        this.payUUrl = payUUrl;
    }
}
