/*
 * Connects the payment-timed-out fragment's fields to its views. bind looks up each required view
 * by resource id in the given source, casts it to the field's type and stores it on the target.
 * unbind sets those same six fields back to null.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.evlazo.R;
import com.evlazo.views.SpTextViewRegular;

public class PaymentTimedOutFragment$$ViewBinder<T extends com.evlazo.screens.pricingPlan.fragment.PaymentTimedOutFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted string names the target field, so a lookup or cast failure can say which field it
   * was for. bind has to finish before the fragment touches any of these fields.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.order_date, "field 'orderDateSpTextViewRegular'");
    target.orderDateSpTextViewRegular = finder.castView(view, R.id.order_date, "field 'orderDateSpTextViewRegular'");
    view = finder.findRequiredView(source, R.id.order_id, "field 'orderIdSpTextViewRegular'");
    target.orderIdSpTextViewRegular = finder.castView(view, R.id.order_id, "field 'orderIdSpTextViewRegular'");
    view = finder.findRequiredView(source, R.id.error_message, "field 'errorMessageSpTextViewRegular'");
    target.errorMessageSpTextViewRegular = finder.castView(view, R.id.error_message, "field 'errorMessageSpTextViewRegular'");
    view = finder.findRequiredView(source, R.id.retry_button, "field 'retryButton'");
    target.retryButton = finder.castView(view, R.id.retry_button, "field 'retryButton'");
    view = finder.findRequiredView(source, R.id.main, "field 'linearLayout'");
    target.linearLayout = finder.castView(view, R.id.main, "field 'linearLayout'");
    view = finder.findRequiredView(source, R.id.loader, "field 'relativeLayout'");
    target.relativeLayout = finder.castView(view, R.id.loader, "field 'relativeLayout'");
  }

  /**
   * unbind clears exactly the fields that bind set, so the target holds no view references after
   * it runs.
   */
  @Override public void unbind(T target) {
    target.orderDateSpTextViewRegular = null;
    target.orderIdSpTextViewRegular = null;
    target.errorMessageSpTextViewRegular = null;
    target.retryButton = null;
    target.linearLayout = null;
    target.relativeLayout = null;
  }
}
