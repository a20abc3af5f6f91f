/*
 * Supplies rows for a list view of subject plans, reusing inflated rows through a holder stored as
 * each row's tag. Each row shows the plan name, its list price and its struck-through maximum
 * retail price, both rounded up to whole units and tagged through TextViewUtils. A checkbox on the
 * row reflects the plan's checked state. The checkbox and the row share one click listener
 * supplied by the caller. The checkbox carries the holder as its tag, and the holder also records
 * the plan and its position, so that listener can find the clicked plan.
 */
package com.evlazo.screens.pricingPlan.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlazo.R;
import com.evlazo.screens.pricingPlan.models.formatters.SubjectPlan;
import com.evlazo.screens.pricingPlan.viewHolder.SubjectLevelPricingPlanViewHolder;
import com.evlazo.utils.TextViewUtils;

import java.math.RoundingMode;
import java.util.List;

public class PricingListAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<SubjectPlan> subjectPlans;
	private View.OnClickListener subjectClicklistener;

	public PricingListAdapter(final Context context, final int textViewResourceId, final List<SubjectPlan> subjectPlans, View.OnClickListener subjectClickListener) {
		// The superclass is given no items; the count and the items come from subjectPlans through
		// the overrides below.
		super(context, textViewResourceId);
		this.context = context;
		this.subjectPlans = subjectPlans;
		inflater = LayoutInflater.from(context);
		this.subjectClicklistener = subjectClickListener;
	}

	@Override
	public View getView(final int groupPosition, View convertView,
	                    final ViewGroup parent) {

		View view = convertView;
		SubjectLevelPricingPlanViewHolder subjectPlanViewholder;
		// A fresh row is inflated only when no recycled view is passed in; otherwise the holder
		// saved in the recycled view's tag is reused.
		if (view == null) {

			view = inflater.inflate(R.layout.plan_item, null);

			subjectPlanViewholder = SubjectLevelPricingPlanViewHolder
					.getInstance(view);
			view.setTag(subjectPlanViewholder);
		} else {
			subjectPlanViewholder = (SubjectLevelPricingPlanViewHolder) view
					.getTag();
		}
		final SubjectPlan subjectPlan = subjectPlans.get(groupPosition);
		if (subjectPlan != null) {
			subjectPlanViewholder.setPlan(subjectPlan.getSubjectPlan());
			subjectPlanViewholder.getCheckBox().setTag(subjectPlanViewholder);
			subjectPlanViewholder.getNameSpTextViewRegular().setText(subjectPlan.getSubjectPlan().getName());
			subjectPlanViewholder.setGroup(groupPosition);
			// setScale(0, RoundingMode.UP) rounds away from zero, so a price of 199.01 shows as
			// 200 while 199.00 stays 199.
			subjectPlanViewholder.getDiscountedPriceSpTextViewRegular().setText(TextViewUtils.addRsTag(context,
					String.valueOf(subjectPlan
							.getSubjectPlan()
							.getListPrice()
							.setScale(0, RoundingMode.UP))));
			subjectPlanViewholder.getRealPriceSpTextViewRegular().setText(TextViewUtils.addRsTag(context,
					String.valueOf(subjectPlan
							.getSubjectPlan()
							.getMaxRetailPrice()
							.setScale(0, RoundingMode.UP))));
			// The strike-through flag is OR-ed into the existing flags rather than replacing them,
			// so any other paint flags on the view are kept.
			subjectPlanViewholder.getRealPriceSpTextViewRegular().setPaintFlags(subjectPlanViewholder.getRealPriceSpTextViewRegular().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			// The checkbox is reset from the model on every bind, so a recycled row does not keep
			// the previous plan's tick.
			subjectPlanViewholder.getCheckBox().setChecked(subjectPlan.getSubjectPlan().isCheckedState());
			subjectPlanViewholder.getCheckBox().setOnClickListener(this.subjectClicklistener);
			subjectPlanViewholder.getView().setOnClickListener(this.subjectClicklistener);
		}

		return view;
	}


	@Override
	public int getCount() {
		return subjectPlans.size();
	}

	@Override
	public Object getItem(final int index) {
		return subjectPlans.get(index);
	}

}
