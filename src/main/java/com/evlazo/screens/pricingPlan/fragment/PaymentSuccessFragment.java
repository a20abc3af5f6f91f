/*
 * Shows the receipt for a successful payment and sends the user to the dashboard. onCreateView
 * reads a PaymentSuccess from the arguments and fills the table rows. Timestamps are in seconds
 * and are formatted by TextViewUtils. It hides the coupon row when the discount is zero, then
 * stripes the remaining visible rows. The dashboard button posts PaymentSuccessEvent on the
 * application bus, then opens GlobalActivity on the dashboard and finishes the payment activity.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.pricingPlan.activity.PaymentActivity;
import com.evlazo.screens.pricingPlan.events.PaymentSuccessEvent;
import com.evlazo.screens.pricingPlan.models.payment.PaymentSuccess;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TextViewUtils;

public class PaymentSuccessFragment extends Fragment {
    TableLayout tableLayout;
    TextView orderDateTextView;
    TextView orderIdTextView;
    TextView billToTextView;
    TextView planNameTextView;
    TextView startDateTextView;
    TextView endDateTextView;
    TextView couponDiscountTextView;
    TextView priceTextView;
    Button dashBoardButton;
    TableRow couponTableRow;

    private PaymentSuccess paymentSuccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast throws unless the host is a PaymentActivity.
        final PaymentActivity paymentActivity = (PaymentActivity) getActivity();
        paymentActivity.getSupportActionBar().setTitle("Payment Success");

        // Must be present in the arguments under PaymentSuccess.TAG, because every row below reads
        // from it.
        paymentSuccess = (PaymentSuccess) getArguments().getSerializable(PaymentSuccess.TAG);

        View view = inflater.inflate(R.layout.fragment_payment_success, container, false);
        tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
        orderDateTextView = (TextView) view.findViewById(R.id.order_date);
        orderIdTextView = (TextView) view.findViewById(R.id.order_id);
        billToTextView = (TextView) view.findViewById(R.id.bill_to);
        planNameTextView = (TextView) view.findViewById(R.id.plan_name);
        startDateTextView = (TextView) view.findViewById(R.id.start_date);
        endDateTextView = (TextView) view.findViewById(R.id.end_date);
        couponDiscountTextView = (TextView) view.findViewById(R.id.coupon_discount);
        priceTextView = (TextView) view.findViewById(R.id.price);
        dashBoardButton = (Button) view.findViewById(R.id.dashboard_button);
        couponTableRow = (TableRow) view.findViewById(R.id.coupon_table_row);

        // Order, start and end dates are all second-based timestamps turned into text by the same
        // helper.
        orderDateTextView.setText(TextViewUtils.timeStampInSecondsToDate(paymentSuccess.getOrderDate()));
        orderIdTextView.setText(paymentSuccess.getOrderNumber());
        billToTextView.setText(paymentSuccess.getBillTo());
        planNameTextView.setText(paymentSuccess.getProductInfo());
        startDateTextView.setText(TextViewUtils.timeStampInSecondsToDate(paymentSuccess.getSubscriptionStartDate()));
        endDateTextView.setText(TextViewUtils.timeStampInSecondsToDate(paymentSuccess.getSubscriptionEndDate()));
        couponDiscountTextView.setText(String.valueOf(paymentSuccess.getCouponDiscount().toString()));
        priceTextView.setText(String.valueOf(paymentSuccess.getSalePrice().toString()));

        dashBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The anonymous click listener, not the fragment, is registered around the post.
                // Otto delivers the post on the calling thread, so bus subscribers handle the
                // event before the activity switch below.
                MainApplication.BUS.register(this);
                MainApplication.BUS.post(new PaymentSuccessEvent());
                MainApplication.BUS.unregister(this);
                Intent intent = new Intent(getActivity(), GlobalActivity.class);
                // The extra tells GlobalActivity to open its dashboard entry.
                intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                // CLEAR_TOP brings an existing GlobalActivity in the task to the front by removing
                // activities above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                // Finishing the payment activity keeps the back button from returning to the
                // receipt.
                getActivity().finish();
            }
        });

        //to hide coupon row if coupon discount is zero
        if (paymentSuccess.getCouponDiscount().intValue() == 0) {
            couponTableRow.setVisibility(View.GONE);
        }

        // Runs after the coupon row may be hidden, so the stripes skip it. With rows A, coupon and
        // C, A gets the dark color and C white.
        rearrangeTableRowBackgroundColors(tableLayout);


        return view;
    }

    //alternates background colors across the visible table rows
    private void rearrangeTableRowBackgroundColors(TableLayout tableLayout) {
        int dark = ContextCompat.getColor(getActivity(), R.color.plan_bg_dark);
        int white = ContextCompat.getColor(getActivity(), R.color.white);
        int color = dark;
        int countTableRow = tableLayout.getChildCount();
        // Only visible TableRow children change the color. A gone row or any other child type
        // leaves the next row with the same color it would have had.
        for (int i = 0; i < countTableRow; i++) {
            View view = tableLayout.getChildAt(i);
            if ((view instanceof TableRow) && (view.getVisibility() == View.VISIBLE)) {
                view.setBackgroundColor(color);
                color = (color == dark) ? white : dark;
            }
        }
    }

}
