/*
 * Backs a RecyclerView list of exam attempts inside the pricing selection dialog. Each row shows
 * an attempt's name and its numeric id. Tapping a row hands that attempt to the listener and then
 * closes the dialog that owns the list.
 */
package com.evlazo.screens.pricingPlan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.screens.pricingPlan.events.ExamAttemptSelectedPricingListener;
import com.evlazo.screens.pricingPlan.fragment.ExamAttemptSelectionPricingDialog;
import com.evlazo.screens.pricingPlan.viewHolder.ExamAttemptPricingViewHolder;

import java.util.ArrayList;

public class ExamAttemptPricingAdapter extends RecyclerView.Adapter<ExamAttemptPricingViewHolder> {
	private Context context;
	private ArrayList<ExamAttempt> examAttempts;
	private ExamAttemptSelectedPricingListener listener;
	private ExamAttemptSelectionPricingDialog dialog;

	public ExamAttemptPricingAdapter(Context context, ArrayList<ExamAttempt> examAttempts, ExamAttemptSelectedPricingListener listener, ExamAttemptSelectionPricingDialog dialog) {
		this.context = context;
		this.examAttempts = examAttempts;
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public ExamAttemptPricingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.exam_attempt_item, parent, false);
		ExamAttemptPricingViewHolder examAttemptViewHolder = new ExamAttemptPricingViewHolder(v);
		return examAttemptViewHolder;
	}

	@Override
	public void onBindViewHolder(ExamAttemptPricingViewHolder holder, int position) {
		final ExamAttempt examAttempt = examAttempts.get(position);
		// Null entries are skipped, so a recycled row keeps the text and click handler from its
		// previous binding.
		if (examAttempt != null) {
			holder.getExamAttemptView().setText(examAttempt.getName());
			holder.getExamAttemptIdView()
					.setText(String.valueOf(examAttempt.getId()));
			holder.getMainView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is told before the dialog is dismissed, so it receives the
					// attempt while the dialog is still showing.
					listener.onExamAttemptSelected(examAttempt);
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// Null entries are counted too, so every slot in the list gets a row even when it is left
		// unbound.
		return examAttempts.size();
	}
}
