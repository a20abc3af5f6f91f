/*
 * Event with no data, posted on the application bus when the dashboard button is pressed after a
 * successful payment.
 */
package com.evlazo.screens.pricingPlan.events;

public class PaymentSuccessEvent {
}
