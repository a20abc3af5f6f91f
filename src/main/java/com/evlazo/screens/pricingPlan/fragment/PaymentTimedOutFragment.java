/*
 * Shows a failed-payment screen and lets the user retry creating the order. The screen shows the
 * order id, the current date and a message chosen from the error code in the arguments. A retry
 * posts the create-order request string stored in the host activity's intent. On success it
 * replaces the container with a PaymentActivity.PaymentFragment carrying the response; on failure
 * it restores the form and shows a dialog or a toast depending on the status. While the fragment
 * is resumed it listens on the application bus, so a refresh event repeats the retry and a cancel
 * event may finish the host.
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
import com.evlazo.screens.pricingPlan.models.postModels.CreateOrderResponse;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TextViewUtils;
import com.evlazo.utils.UrlConstants;
import com.evlazo.views.SpTextViewRegular;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PaymentTimedOutFragment extends Fragment {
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

    /**
     * Filled from the arguments in onCreateView and shown in the order id view.
     */
    private String orderId;
    /**
     * A value of 0 selects the "No Net Connection" message; any other value selects "Request Timed
     * Out".
     */
    private Integer errorCode;
    /**
     * Only sent as an analytics property when a retry is clicked.
     */
    private ArrayList<Integer> planIds;


    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events arrive only while the
        // fragment is resumed, which is after onCreateView has bound the views they use.
        MainApplication.BUS.register(this);
    }

    @Override
    public void onPause() {
        MainApplication.BUS.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        // callOnClick runs the same listener as a real tap, so a bus-driven refresh also sends the
        // retry analytics event and a new request.
        retryButton.callOnClick();
    }

    @Subscribe
    public void onCancelRefreshEvent(CancelRefreshEvent cancelRefreshEvent) {
        // When the host is a GlobalActivity, the cancel event is ignored and the screen stays
        // open.
        if (!(getActivity() instanceof GlobalActivity)) {
            getActivity().finish();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a PaymentActivity; any other host throws a
        // ClassCastException here.
        PaymentActivity paymentActivity = (PaymentActivity) getActivity();
        paymentActivity.getSupportActionBar().setTitle("Payment Timed Out");
        View view = inflater.inflate(R.layout.fragment_payment_timed_out, container, false);
        ButterKnife.bind(this, view);

        orderId = getArguments().getString("orderId");
        // Bundle.getInt returns 0 when the key is absent, so a missing error code shows the "No
        // Net Connection" text.
        errorCode = getArguments().getInt("error_code");
        planIds = (ArrayList<Integer>) getArguments().getSerializable("Plan Ids");

        orderIdSpTextViewRegular.setText(orderId);
        // Milliseconds are divided by 1000 to give whole seconds; for example 1,500,000,000,123 ms
        // becomes 1,500,000,000.
        orderDateSpTextViewRegular.setText(TextViewUtils.timeStampInSecondsToDate(System.currentTimeMillis() / 1000));
        if (errorCode.equals(0)) {
            errorMessageSpTextViewRegular.setText("No Net Connection");
        } else {
            errorMessageSpTextViewRegular.setText("Request Timed Out");
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Properties properties = new Properties();
                properties.put("Property Plan Ids", planIds);
                SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on Payment Retry", properties);
                // The form is hidden and the loader shown while the request runs; handleError
                // reverses this, and success replaces the whole fragment.
                linearLayout.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.VISIBLE);

                // The request body comes from the host activity's intent extra, not from this
                // fragment's arguments.
                String requestString = getActivity().getIntent().getStringExtra("create_order_string");
                SimpleHttpAgent<CreateOrderResponse> createOrderAgent = new SimpleHttpAgent<>(getActivity(), UrlConstants.CREATE_ORDER, new ResponseListener<CreateOrderResponse>() {

                    @Override
                    public void response(CreateOrderResponse createOrderResponse) {
                        // The new payment fragment receives the response under
                        // CreateOrderResponse.TAG, and the commit replaces whatever occupies
                        // R.id.container, including this fragment.
                        PaymentActivity.PaymentFragment paymentFragment = new PaymentActivity.PaymentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(CreateOrderResponse.TAG, createOrderResponse);
                        paymentFragment.setArguments(bundle);

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, paymentFragment).commit();

                    }
                }, new ContextErrorListener() {

                    @Override
                    public void handleError(int status, String cause) {
                        linearLayout.setVisibility(View.VISIBLE);
                        relativeLayout.setVisibility(View.GONE);
                        // Status 0 and 408 both count as no network. A 500 shows its dialog
                        // through the platform fragment manager rather than the support one. Every
                        // other status only shows a toast.
                        switch (status) {
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            case 0:
                                NoNetDialogFragment.checkAndShow(getActivity().getSupportFragmentManager());
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                ApiFatiFragment.checkAndShow(getActivity().getFragmentManager());
                                break;
                            default:
                                Toast.makeText(getActivity(), "api error while creating order", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }, CreateOrderResponse.class);
                // Posting sends requestString as the body; the outcome arrives through one of the
                // two listeners above.
                createOrderAgent.post(requestString);
            }
        });

        return view;
    }


}
