/*
 * Asks the user for a coupon code and posts it, together with the plans currently selected on the
 * plans screen, to the apply-coupon endpoint. The APPLY button starts disabled and is enabled only
 * while the field has text. Its click handler is attached in onShow rather than through the
 * builder, so a rejected code leaves the dialog open with an error under the field. A successful
 * response is stored and the dialog dismisses itself; onDismiss then passes the response and the
 * typed code back through the RenderListView callback, which must be set through setRenderListView
 * before APPLY is pressed.
 */
package com.evlazo.screens.pricingPlan.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.pricingPlan.fragment.PlansFragment;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.screens.pricingPlan.models.coupon.ApplyCouponRequest;
import com.evlazo.screens.pricingPlan.models.coupon.CouponResponse;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;

import java.util.AbstractMap;
import java.util.ArrayList;

public class CouponDialog extends DialogFragment {
	
	private EditText editText;
	private Button positiveButton;
	private ProgressDialog couponLoaderProgressDialog;
	/**
	 * Stays null until a request succeeds; onDismiss relies on it to tell a successful apply from
	 * a cancel.
	 */
	private CouponResponse couponResponse;
	private PlansFragment.RenderListView renderListView;
	private TextInputLayout textInputLayout;
	
	public void setRenderListView(PlansFragment.RenderListView renderListView) {
		this.renderListView = renderListView;
	}
	
	public CouponResponse getCouponResponse() {
		return couponResponse;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling, or closing after only failed attempts, leaves couponResponse null, so
		// nothing is reported back.
		if (couponResponse != null)
			renderListView.onCouponApplied(couponResponse, editText.getText().toString());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_apply_coupon, null);
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		editText = (EditText) view.findViewById(R.id.input);
		textInputLayout = (TextInputLayout)view.findViewById(R.id.input_layout);
		builder.setView(view)
				// Add action buttons
				.setPositiveButton("APPLY", null)
				.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Hide the soft keyboard
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				});


		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			
			@Override
			public void afterTextChanged(Editable s) {
				// positiveButton is only assigned in onShow, so text changes made before the
				// dialog is shown are ignored here, and onShow starts the button disabled.
				if (s.length() > 0 && positiveButton != null) {
					positiveButton.setEnabled(true);
				} else {
					if (positiveButton != null)
						positiveButton.setEnabled(false);
				}
			}
		});


		
		final AlertDialog alertDialog = builder.create();
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

				positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// The button begins disabled even if the field already holds text, until the next
				// edit triggers afterTextChanged.
				positiveButton.setEnabled(false);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

						// The progress dialog is indeterminate and cancelable, as set by the last
						// two arguments.
						couponLoaderProgressDialog = ProgressDialog.show(getActivity(), "Applying Coupon", "Please wait ...", true, true);

						SimpleHttpAgent<CouponResponse> couponResponseSimpleHttpAgentBuilder = new SimpleHttpAgent<>(getActivity(), UrlConstants.APPLY_COUPON, new ResponseListener<CouponResponse>() {
							@Override
							public void response(CouponResponse responseObject) {
								Properties properties = new Properties();
								properties.put("Property Coupon code", editText.getText().toString());
								SegmentIOUtils.sendClickEvent(getActivity(), "Used Coupon", properties);
								couponLoaderProgressDialog.dismiss();
								// Stored before dismiss() so that onDismiss finds it and reports
								// the applied coupon back.
								couponResponse = responseObject;
								// getActivity() can return null if the fragment was detached while
								// the request ran, and the toast would then throw.
								try{
								Toast.makeText(getActivity(), "Coupon applied successfully", Toast.LENGTH_SHORT).show();
								}catch(Exception e){
									//ignore
								}
								dismiss();
							}
						}, new ContextErrorListener() {
							@Override
							public void handleError(int errorCode, String error) {
								Properties properties = new Properties();
								properties.put("Property Coupon code", editText.getText().toString());
								SegmentIOUtils.sendClickEvent(getActivity(), "Used Invalid Coupon", properties);
								couponLoaderProgressDialog.dismiss();
								// On an error the dialog stays open with the message shown under
								// the field, so the user can edit the code and press APPLY again.
								textInputLayout.setError("Invalid coupon code");
							}
						}, CouponResponse.class);
						// The selected plans are copied from the set into a list to build the
						// request body.
						ArrayList<Plan> plans = new ArrayList<>();
						for (Plan plan : renderListView.getSelectedPlanHashSet()) {
							plans.add(plan);
						}
						ApplyCouponRequest applyCouponRequest = ApplyCouponRequest.getInstance(editText.getText().toString(), plans);
						// Plan.PlanImageMixin is registered as a mix-in for Plan, so each plan in
						// the JSON body is written with that mix-in's settings rather than with
						// Plan's own.
						String data = JsonHandler.stringifyMixIn(applyCouponRequest, new AbstractMap.SimpleEntry<Class<?>, Class<?>>(Plan.class,
								Plan.PlanImageMixin.class));
						// The post is sent only after both callbacks are in place; the response or
						// error handler above then closes the progress dialog.
						couponResponseSimpleHttpAgentBuilder.post(data);

					}
				});
			}
		});
		
		
		return alertDialog;
	}
}
