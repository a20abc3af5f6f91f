/*
 * Binds the six views of PaymentFailedFragment to its package-private fields, and clears them
 * again. ButterKnife.bind in that fragment finds this binder by its class name and calls bind with
 * the inflated view. Each field is looked up by resource id and cast to the field's declared type.
 * The quoted field description goes into the error message when a view is missing. unbind sets
 * every field back to null.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.evlazo.R;
import com.evlazo.views.SpTextViewRegular;

public class PaymentFailedFragment$$ViewBinder<T extends PaymentFailedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the layout lacks the id, so a layout
    // without any of these views fails here.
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
   * Drops the view references so the fragment holds no views once unbound.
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
