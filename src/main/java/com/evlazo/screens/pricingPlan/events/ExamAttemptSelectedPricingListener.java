/*
 * Callback the host activity implements to receive the exam attempt chosen in the pricing attempt
 * dialog.
 */
package com.evlazo.screens.pricingPlan.events;

import com.evlazo.database.tables.ExamAttempt;

public interface ExamAttemptSelectedPricingListener
{
    void onExamAttemptSelected(ExamAttempt selectedAttempt);
}
