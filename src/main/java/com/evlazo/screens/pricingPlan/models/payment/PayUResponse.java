package com.evlazo.screens.pricingPlan.models.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * PayU's answer to a payment, built from the hidden fields of PayU's post-back form and passed on
 * to the backend, which checks hash and records the order. The fields are PayU's names; form
 * fields not listed here are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayUResponse {

    public String mihpayid;
    public String mode;
    public String status;
    public String unmappedstatus;
    public String key;
    public String txnid;
    public String amount;
    public String addedon;
    public String productinfo;
    public String firstname;
    public String lastname;
    public String email;
    public String phone;
    public String udf1;
    public String udf2;
    public String udf3;
    public String udf4;
    public String udf5;
    public String hash;
    public String field9;
    public String error;
    public String error_Message;
    public String PG_TYPE;
    public String bank_ref_num;
    public String bankcode;
    public String issuing_bank;
    public String card_type;

    public String getTxnid() {
        return txnid;
    }
}
