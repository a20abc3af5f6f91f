/*
 * Shows a failed payment's order id, date and error message, and lets the user retry by creating a
 * new order. onCreateView binds views with ButterKnife, reads the failure details from the
 * arguments and wires the retry button. While resumed, the fragment is registered on the
 * application bus. A refresh event re-runs the retry click, and a cancel event finishes any host
 * that is not GlobalActivity. A successful retry replaces the container with a PaymentFragment
 * holding the new order. A failed one restores the screen and reports the error by status code.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.events.CancelRefreshEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.pricingPlan.activity.PaymentActivity;
import com.evlazo.screens.pricingPlan.models.payment.PaymentFailed;
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderResponse;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TextViewUtils;
import com.evlazo.utils.UrlConstants;
import com.evlazo.views.SpTextViewRegular;

import java.util.ArrayList;

public class PaymentFailedFragment extends Fragment{

    @Bind(R.id.order_date)
    SpTextViewRegular orderDateSpTextViewRegular;
    @Bind(R.id.order_id)
    SpTextViewRegular orderIdSpTextViewRegular;
    @Bind(R.id.error_message)
    SpTextViewRegular errorMessageSpTextViewRegular;
    @Bind(R.id.retry_button)
    Button retryButton;
    @Bind(R.id.main)
    LinearLayout linearLayout;
    @Bind(R.id.loader)
    RelativeLayout relativeLayout;

    private String orderId;
    private PaymentFailed paymentFailed;
    /**
     * Plan ids from the arguments, sent only as an analytics property on retry.
     */
    private ArrayList<Integer> planIds;

    /**
     * Reuses the retry button's listener, so a refresh repeats the create-order request. It
     * depends on onCreateView having set that listener.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        retryButton.callOnClick();
    }

    /**
     * Finishes a standalone payment screen on cancel but leaves a GlobalActivity host running.
     */
    @Subscribe
    public void onCancelRefreshEvent(CancelRefreshEvent cancelRefreshEvent) {
        if (!(getActivity() instanceof GlobalActivity)) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means bus events reach this
        // fragment only while it is in the foreground.
        MainApplication.BUS.register(this);
    }

    @Override
    public void onPause() {
        MainApplication.BUS.unregister(this);
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast throws unless the host is a PaymentActivity.
        final PaymentActivity paymentActivity = (PaymentActivity) getActivity();
        paymentActivity.getSupportActionBar().setTitle("Payment Failed");

        View view = inflater.inflate(R.layout.fragment_payment_failed, container, false);
        ButterKnife.bind(this, view);


        // May be null; the else branch below then falls back to the current time and a generic
        // message.
        paymentFailed = (PaymentFailed) getArguments().getSerializable(PaymentFailed.TAG);

        orderId = getArguments().getString("orderId");
        planIds = (ArrayList<Integer>) getArguments().getSerializable("Plan Ids") ;

        orderIdSpTextViewRegular.setText(orderId);
        if (paymentFailed != null) {
            orderDateSpTextViewRegular.setText(TextViewUtils.timeStampInSecondsToDate(paymentFailed.getTimeStamp()));
            errorMessageSpTextViewRegular.setText(paymentFailed.getDetail());
        } else {
            // Converts milliseconds to the whole seconds the date formatter expects, for example
            // 123456 ms becomes 123.
            Long timeStamp = (long) (System.currentTimeMillis() / 1000);
            orderDateSpTextViewRegular.setText(TextViewUtils.timeStampInSecondsToDate(timeStamp));
            errorMessageSpTextViewRegular.setText("Payment Failed");
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The analytics event is sent before the request, so every retry tap is recorded
                // whatever the outcome.
                Properties props = new Properties();
                props.put("Property Plan Ids", planIds);
                SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on Payment Retry", props);

                // Hides the content and shows the loader while the request runs. Only the error
                // path switches them back, because success replaces this fragment.
                linearLayout.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.VISIBLE);
                // Retry resends the exact request body the host activity was started with, taken
                // from its intent extra.
                String createOrderRequestString = getActivity().getIntent().getStringExtra("create_order_string");
                SimpleHttpAgent<CreateOrderResponse> httpAgent
                        = new SimpleHttpAgent<CreateOrderResponse>(getActivity(), UrlConstants.CREATE_ORDER, new ResponseListener<CreateOrderResponse>() {
                    @Override
                    public void response(CreateOrderResponse response) {
                        // The new order response is passed to the payment fragment by argument,
                        // and the fragment takes this one's place in the container.
                        PaymentActivity.PaymentFragment fragment = new PaymentActivity.PaymentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(CreateOrderResponse.TAG, response);
                        fragment.setArguments(bundle);

                        getActivity().getSupportFragmentManager()
                                .beginTransaction().replace(R.id.container, fragment).commit();
                    }
                }, new ContextErrorListener() {
                    // Restores the content view first, so the user can retry again after any
                    // failure.
                    @Override
                    public void handleError(int statusCode, String message) {
                        linearLayout.setVisibility(View.VISIBLE);
                        relativeLayout.setVisibility(View.GONE);
                        // 408 is a timeout, 0 means no network
                        if (statusCode == 408 || statusCode == 0)
                            NoNetDialogFragment.checkAndShow(getActivity().getSupportFragmentManager());
                        else if (statusCode == 500)
                            ApiFatiFragment.checkAndShow(getActivity().getFragmentManager());
                        else
                            Toast.makeText(getActivity(), "api error while creating order", Toast.LENGTH_SHORT).show();

                    }
                },CreateOrderResponse.class);
                // POST sends the stored body. The result arrives in one of the two listeners
                // above.
                httpAgent.post(createOrderRequestString);
            }
        });
        return view;
    }
}
